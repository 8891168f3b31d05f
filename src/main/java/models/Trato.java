/*
 * Realm-persisted record that ties a name and one Receita to a list of Lote objects. toString
 * builds its JSON by hand and takes the lotes field from lotesJson.
 */
package models;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Arrays;

public class Trato extends RealmObject{
    long id;
    RealmList<Lote> lotes;
    String nome;
    Receita receita;

    public Trato(){
        // Starts with an empty list so lotesJson and toString can read its size before any Lote is
        // added.
        lotes = new RealmList<>();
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

    public RealmList<Lote> getLotes() {
        return lotes;
    }

    public void setLotes(RealmList<Lote> lotes) {
        this.lotes = lotes;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    @Override
    public String toString(){
        // Reads the id straight from receita, so receita must be set before this is called.
        return "{" +
                "\"id\":" + id +
                ",\"receita\":" + receita.getId() +
                ",\"lotes\":" + lotesJson() +
                ",\"nome\":\"" + nome + "\"" +
                '}';
    }

    // Lote ids as a compact JSON array, padded with zeros to at least 15 entries
    public String lotesJson(){
        // Two lotes with ids 4 and 9 give [4,9,0,0,0,0,0,0,0,0,0,0,0,0,0], with each long id cast
        // to int.
        int[] lotes_array = new int[Math.max(15, lotes.size())];

        for (int i = 0; i < lotes.size(); i++) {
            lotes_array[i] = (int) lotes.get(i).getId();
        }
        // Arrays.toString puts a space after each comma, and this step strips those spaces.
        return Arrays.toString(lotes_array).replaceAll(" ", "");
    }
}
