/*
 * Realm-persisted recipe that holds items and, index for index, their pesos. toString writes JSON
 * with fixed-width id and weight arrays built by itemsJson and pesosJson.
 */
package models;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Arrays;

public class Receita extends RealmObject {
    private long id;
    private String nome;
    private RealmList<Double> pesos;
    private RealmList<Item> items;

    /**
     * Both lists start empty, so itemsJson and pesosJson can call size without a null check until
     * a setter replaces a list.
     */
    public Receita() {
        this.pesos= new RealmList<>();
        this.items= new RealmList<>();
    }

    @Override
    public String toString() {
        return "{" +
                "\"id\":" + id +
                ",\"nome\":" + "\"" + nome + "\"" +
                ",\"items\":" + itemsJson() +
                ",\"pesos\":" + pesosJson() +
                '}';
    }

    public String itemsJson(){
        // At least 15 entries, so unused slots print as 0; with more than 15 items the array
        // grows to fit them all.
        int[] items_array= new int[Math.max(15, getItems().size())];

        // Ids are cast to int. For example, items with ids 4 and 9 give [4,9,0,0,...] with 15
        // entries in all.
        for (int i=0; i< getItems().size(); i++){
            items_array[i]=(int) getItems().get(i).getId();
        }

        return Arrays.toString(items_array).replaceAll(" ", "");
    }

    public String pesosJson(){
        // The length and the loop come from items, not from pesos. pesos must hold at least as
        // many entries as items or get throws, and any extra pesos are not printed. For example,
        // pesos {2.5,1.0} for two items give [2.5,1.0,0.0,...], padded to 15 entries.
        double[] pesos_array= new double[Math.max(15, getItems().size())];

        for (int i=0; i< getItems().size(); i++){
            pesos_array[i]= getPesos().get(i);
        }

        return Arrays.toString(pesos_array).replaceAll(" ", "");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public RealmList<Double> getPesos() {
        return pesos;
    }

    public void setPesos(RealmList<Double> pesos) {
        this.pesos = pesos;
    }

    public RealmList<Item> getItems() {
        return items;
    }

    public void setItems(RealmList<Item> items) {
        this.items = items;
    }
}
