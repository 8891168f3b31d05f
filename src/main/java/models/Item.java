/*
 * Realm-persisted item with an id and a nome. toString emits it as a JSON object, for example
 * {"id":3,"nome":"abc"}; the nome is quoted without escaping, and a null nome prints as "null".
 */
package models;

import io.realm.RealmObject;

public class Item extends RealmObject {
    private long id;
    private String nome;

    public Item() {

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

    @Override
    public String toString() {
        return "{" +
                "\"id\":" + id +
                ",\"nome\":" + "\"" + nome + "\"" +
                '}';
    }
}
