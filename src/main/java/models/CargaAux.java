/*
 * Flat load record that writes itself as JSON text by hand. Related records are held only by id,
 * the date as a String and the lists as Java arrays. toString builds the object field by field,
 * quoting string arrays through arraytostring and printing numeric arrays with Arrays.toString
 * with spaces removed. DescargaAux reuses arraytostring for its own time arrays.
 */
package models;

import io.realm.annotations.Ignore;

import java.util.Arrays;

public class CargaAux{
    private long id, idreceita, idtrato;
    private String data;
    private String[] hora_inicial, hora_final;
    private int[] peso_rec, peso_car, iditem;
    /**
     * There is no getter for this field; its value leaves the object only through toString.
     */
    @Ignore
    String dispositivo;

    public long getId(){
        return id;
    }

    public void setId(long id){
        this.id = id;
    }

    public long getIdreceita(){
        return idreceita;
    }

    public void setIdreceita(long idreceita){
        this.idreceita = idreceita;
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

    public int[] getIditem(){
        return iditem;
    }

    public void setIditem(int[] iditem){
        this.iditem = iditem;
    }

    public int[] getPeso_rec(){
        return peso_rec;
    }

    public void setPeso_rec(int[] peso_rec){
        this.peso_rec = peso_rec;
    }

    public int[] getPeso_car(){
        return peso_car;
    }

    public void setPeso_car(int[] peso_car){
        this.peso_car = peso_car;
    }

    public void setDispositivo(String dispositivo){
        this.dispositivo = dispositivo;
    }

    /**
     * Builds a JSON-style string array by putting each element in double quotes and joining the
     * elements with commas. For example, {"08:00","08:30"} gives ["08:00","08:30"]. A null array
     * gives [] and a null element gives "null". Characters inside elements are copied unchanged.
     */
    public String arraytostring(String[] array){
        StringBuilder s = new StringBuilder("[");
        if(array != null){
            for(int i = 0; i < array.length; i++){
                if(i > 0){
                    s.append(",");
                }
                s.append( "\"").append(array[i]).append("\"" );
            }
        }
        s.append("]");
        return s.toString();
    }

    @Override
    public String toString(){
        // Arrays.toString turns {3, 7} into "[3, 7]", and replaceAll drops the spaces to give
        // [3,7]; a null numeric array prints as the bare word null. dispositivo and data are
        // wrapped in quotes, so a null one becomes the string "null".
        return "{" +
                "\"id\":" + id +
                ",\"dispositivo\":" + "\"" + dispositivo + "\"" +
                ",\"idtrato\":" + idtrato +
                ",\"idreceita\":" + idreceita +
                ",\"data\":" + "\"" + data + "\"" +
                ",\"hora_inicial\":" + arraytostring(hora_inicial) +
                ",\"hora_final\":" + arraytostring(hora_final) +
                ",\"iditem\":" + Arrays.toString(iditem).replaceAll(" ", "") +
                ",\"peso_rec\":" + Arrays.toString(peso_rec).replaceAll(" ", "") +
                ",\"peso_car\":" + Arrays.toString(peso_car).replaceAll(" ", "") +
                '}';
    }
}
