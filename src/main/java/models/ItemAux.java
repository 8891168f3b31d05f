package models;

/**
 * One slot of a recipe being edited: the item and its weight.
 */
public class ItemAux {
    /**
     * Both fields are set only in the constructor; another weight means a new ItemAux.
     */
    private final double peso;
    private final Item item;

    public ItemAux(double peso, Item item) {
        this.peso = peso;
        this.item = item;
    }

    public double getPeso() {
        return peso;
    }

    public Item getItem() {
        return item;
    }
}
