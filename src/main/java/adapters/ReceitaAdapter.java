/*
 * Shows each recipe by its name alone, one line of text per row.
 */
package adapters;

import models.Receita;

public class ReceitaAdapter extends ListaAdapter<Receita> {
    @Override
    protected String texto(Receita receita) {
        return receita.getNome();
    }
}
