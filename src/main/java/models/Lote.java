/*
 * Realm-persisted lote with an id, a nome, an animal count and a double peso. toString writes it
 * as a JSON object, which Descarga's toString embeds for each entry of its lotes list.
 */
package models;

import io.realm.RealmObject;

public class Lote  extends RealmObject {
    long id;
    String nome;
    private int animais;
    private double peso;

    public Lote() {

    }

    public double getPeso() {
        return peso;
    }

    public void setPeso(double peso) {
        this.peso = peso;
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

    public int getAnimais() {
        return animais;
    }

    public void setAnimais(int animais) {
        this.animais = animais;
    }

    @Override
    public String toString() {
        // For example, id 2, nome "A", 40 animais and peso 12.5 give
        // {"id":2,"nome":"A","animais":40,"peso":12.5}. Because peso is a double, 300 prints as
        // 300.0, and values of ten million or more use E notation.
        return "{" +
                "\"id\":" + id +
                ",\"nome\":" + "\"" + nome + "\"" +
                ",\"animais\":" + animais +
                ",\"peso\":" + peso +
                '}';
    }
}
