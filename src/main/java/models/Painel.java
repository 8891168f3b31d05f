/*
 * Gson target for a painel entry. The JSON key nome fills propriedade.
 */
package models;

import com.google.gson.annotations.SerializedName;

public class Painel {
    @SerializedName("id")
    long id;

    @SerializedName("numero")
    String numero;

    @SerializedName("nome")
    String propriedade;

    @SerializedName("apelido")
    String apelido;

    public long getId() {
        return id;
    }

    public String getNumero() {
        return numero;
    }

    public String getPropriedade() {
        return propriedade;
    }

    public String getApelido() {
        return apelido;
    }

    @Override
    public String toString() {
        // Shows the number and the apelido on one line and propriedade on the next; for example,
        // numero 12 and apelido A give "12 (A)" followed by a line break and the property name.
        return numero+" ("+apelido+")"+"\n"+propriedade;
    }
}
