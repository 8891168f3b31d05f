/*
 * Shows each item in the list by its name alone.
 */
package adapters;

import models.Item;

public class ItemAdapter extends ListaAdapter<Item> {
    @Override
    protected String texto(Item item) {
        return item.getNome();
    }
}
