/*
 * Shows each recipe slot as the item name, then its weight to one decimal, with a dot for the
 * decimal mark, in kilograms.
 */
package adapters;

import models.ItemAux;

public class ItemAuxAdapter extends ListaAdapter<ItemAux> {
    @Override
    protected String texto(ItemAux itemAux) {
        return itemAux.getItem().getNome() + " - " + String.format("%.1f", itemAux.getPeso()).replaceAll(",", ".") + " Kg";
    }
}
