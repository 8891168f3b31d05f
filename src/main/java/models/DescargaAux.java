/*
 * Flat unload record that writes itself as JSON text by hand. It holds the trato and lotes only by
 * id, the date as a String and the lists as Java arrays. toString follows the same scheme as
 * CargaAux and borrows its arraytostring for the two time arrays.
 */
package models;

import io.realm.annotations.Ignore;

import java.util.Arrays;

public class DescargaAux{
    private long id, idtrato;
    private String data;
    private String[] hora_inicial, hora_final;
    private int[] animais, peso_car, peso_des;
    /**
     * Lote ids are long here, while CargaAux keeps item ids as int; both print the same way
     * through Arrays.toString.
     */
    private long[] idlote;
    /**
     * There is no getter; this value leaves the object only through toString.
     */
    @Ignore
    String dispositivo;

    public long getId(){
        return id;
    }

    public void setId(long id){
        this.id = id;
    }

    public long getIdtrato(){
        return idtrato;
    }

    public void setIdtrato(long idtrato){
        this.idtrato = idtrato;
    }

    public String getData(){
        return data;
    }

    public void setData(String data){
        this.data = data;
    }

    public String[] getHora_inicial(){
        return hora_inicial;
    }

    public void setHora_inicial(String[] hora_inicial){
        this.hora_inicial = hora_inicial;
    }

    public String[] getHora_final(){
        return hora_final;
    }

    public void setHora_final(String[] hora_final){
        this.hora_final = hora_final;
    }

    public int[] getAnimais(){
        return animais;
    }

    public void setAnimais(int[] animais){
        this.animais = animais;
    }

    public long[] getIdlote(){
        return idlote;
    }

    public void setIdlote(long[] idlote){
        this.idlote = idlote;
    }

    public int[] getPeso_car(){
        return peso_car;
    }

    public void setPeso_car(int[] peso_car){
        this.peso_car = peso_car;
    }

    public int[] getPeso_des(){
        return peso_des;
    }

    public void setPeso_des(int[] peso_des){
        this.peso_des = peso_des;
    }

    public void setDispositivo(String dispositivo){
        this.dispositivo = dispositivo;
    }

    /**
     * A throwaway CargaAux is created only to call arraytostring, which reads no state of its own.
     * For example, hora_inicial {"07:10"} prints as ["07:10"], and a null array prints as [].
     * Numeric arrays print without spaces, so peso_des {10, 20} gives [10,20], and a null one
     * gives the bare word null. dispositivo and data are quoted, so a null one becomes "null".
     */
    @Override
    public String toString(){
        return "{" +
                "\"id\":" + id +
                ",\"dispositivo\":" + "\"" + dispositivo + "\"" +
                ",\"idtrato\":" + idtrato +
                ",\"data\":" + "\"" + data + "\"" +
                ",\"hora_inicial\":" + new CargaAux().arraytostring(hora_inicial) +
                ",\"hora_final\":" + new CargaAux().arraytostring(hora_final) +
                ",\"idlote\":" + Arrays.toString(idlote).replaceAll(" ", "") +
                ",\"animais\":" + Arrays.toString(animais).replaceAll(" ", "") +
                ",\"peso_car\":" + Arrays.toString(peso_car).replaceAll(" ", "") +
                ",\"peso_des\":" + Arrays.toString(peso_des).replaceAll(" ", "") +
                '}';
    }
}
