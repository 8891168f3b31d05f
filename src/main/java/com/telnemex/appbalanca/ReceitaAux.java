/*
 * Plain holder of an id, a name and two zero-filled 15-slot arrays.
 */
package com.telnemex.appbalanca;

class ReceitaAux {

    public long id;
    public String nome;
    public int[] items;
    public double[] pesos;

    public ReceitaAux(){

        items = new int[15];
        pesos = new double[15];

    }

}
