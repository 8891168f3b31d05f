/*
 * Realm-persisted unload record tied to a Trato, holding a long data value, start and end time
 * lists, a list of Lote records, and integer lists for two kinds of weight and for animais. It has
 * only accessors and a logging toString. DescargaAux has matching fields in flat form: plain
 * arrays, lote ids and a String date.
 */
package models;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Descarga extends RealmObject {
    private long id;
    private Trato trato;
    /**
     * Stored as a long here; DescargaAux holds the date as a String.
     */
    private long data;
    private RealmList<String> hora_inicial, hora_final;
    private RealmList<Lote> lotes;
    private RealmList<Integer> pesos_car, pesos_des;
    private RealmList<Integer> animais;

    /**
     * Realm needs a public no-argument constructor. Every list stays null until its setter is
     * called.
     */
    public Descarga() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    /**
     * Returns the stored list itself, so adding or removing Lote entries through it changes this
     * Descarga.
     */
    public RealmList<Lote> getLotes() {
        return lotes;
    }

    public void setLotes(RealmList<Lote> lotes) {
        this.lotes = lotes;
    }

    public RealmList<Integer> getPesos_car() {
        return pesos_car;
    }

    public void setPesos_car(RealmList<Integer> pesos_car) {
        this.pesos_car = pesos_car;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public RealmList<Integer> getPesos_des() {
        return pesos_des;
    }

    public void setPesos_des(RealmList<Integer> pesos_des) {
        this.pesos_des = pesos_des;
    }

    public RealmList<Integer> getAnimais() {
        return animais;
    }

    public void setAnimais(RealmList<Integer> animais) {
        this.animais = animais;
    }

    /**
     * The output is meant for logging, not JSON. Each Lote entry prints through Lote.toString as a
     * JSON object inside this text.
     */
    @Override
    public String toString() {
        return "Descarga{" +
                "id=" + id +
                ", trato=" + trato +
                ", data=" + data +
                ", hora_inicial=" + hora_inicial +
                ", hora_final=" + hora_final +
                ", lotes=" + lotes +
                ", pesos_car=" + pesos_car +
                ", pesos_des=" + pesos_des +
                '}';
    }
}
