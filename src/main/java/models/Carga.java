/*
 * Realm-persisted load record that links a Receita and a Trato and holds a long data value, lists
 * of start and end times, a list of Item records and two integer weight lists. It has only
 * accessors and a logging toString. CargaAux has matching fields in flat form: plain arrays,
 * related records by id, and the date as a String.
 */
package models;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Carga extends RealmObject {
    private long id;
    private Receita receita;
    private Trato trato;
    /**
     * This is a long here; CargaAux holds the same field as a String.
     */
    private long data;
    private RealmList<String> hora_inicial, hora_final;
    private RealmList<Item> items;
    private RealmList<Integer> pesos_rec, pesos_car;

    /**
     * Realm needs a public no-argument constructor. Unlike Receita's, this one leaves every list
     * null until a setter is called.
     */
    public Carga() {

    }

    /**
     * Returns the stored list itself, so changes made through it change this Carga.
     */
    public RealmList<Item> getItems() {
        return items;
    }

    public void setItems(RealmList<Item> items) {
        this.items = items;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Receita getReceita() {
        return receita;
    }

    public void setReceita(Receita receita) {
        this.receita = receita;
    }

    public Trato getTrato() {
        return trato;
    }

    public void setTrato(Trato trato) {
        this.trato = trato;
    }

    public long getData() {
        return data;
    }

    public void setData(long data) {
        this.data = data;
    }

    /**
     * Returns the stored list itself, not a copy; the same holds for the other list getters.
     */
    public RealmList<String> getHora_inicial() {
        return hora_inicial;
    }

    public void setHora_inicial(RealmList<String> hora_inicial) {
        this.hora_inicial = hora_inicial;
    }

    public RealmList<String> getHora_final() {
        return hora_final;
    }

    public void setHora_final(RealmList<String> hora_final) {
        this.hora_final = hora_final;
    }


    public RealmList<Integer> getPesos_rec() {
        return pesos_rec;
    }

    public void setPesos_rec(RealmList<Integer> pesos_rec) {
        this.pesos_rec = pesos_rec;
    }

    public RealmList<Integer> getPesos_car() {
        return pesos_car;
    }

    public void setPesos_car(RealmList<Integer> pesos_car) {
        this.pesos_car = pesos_car;
    }

    /**
     * Fields are joined for logging, not for JSON. The nested Receita and the Item entries print
     * through their own toString, which produces JSON objects, inside this non-JSON text.
     */
    @Override
    public String toString() {
        return "Carga{" +
                "id=" + id +
                ", receita=" + receita +
                ", trato=" + trato +
                ", data=" + data +
                ", hora_inicial=" + hora_inicial +
                ", hora_final=" + hora_final +
                ", items=" + items +
                ", pesos_rec=" + pesos_rec +
                ", pesos_car=" + pesos_car +
                '}';
    }
}
