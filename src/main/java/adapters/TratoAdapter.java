/*
 * Shows each trato by its name alone, one line of text per row.
 */
package adapters;

import models.Trato;

public class TratoAdapter extends ListaAdapter<Trato> {
    @Override
    protected String texto(Trato trato) {
        return trato.getNome();
    }
}
