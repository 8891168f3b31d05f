/*
 * Plain holder of an id, a name, a receita number and a zero-filled 15-slot lotes array.
 */
package com.telnemex.appbalanca;

class TratoAux {

    public long id;
    public String nome;
    public int receita;
    public int[] lotes;

    public TratoAux(){

        lotes = new int[15];

    }
}
