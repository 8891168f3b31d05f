/*
 * Shows each lot on two lines: its name, then its animal count and its weight to one decimal, in
 * kilograms.
 */
package adapters;

import models.Lote;

public class LoteAdapter extends ListaAdapter<Lote> {
    @Override
    protected String texto(Lote lote) {
        return lote.getNome() + "\n" + lote.getAnimais() + " ANIMAIS - " + String.format("%.1f", lote.getPeso()).replaceAll(",", ".") + " Kg";
    }
}
