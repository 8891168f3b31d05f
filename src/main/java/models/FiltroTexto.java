/*
 * Checks user text for forbidden characters and builds the warning dialog for them. verifica
 * returns true when the text contains any character of blockCharacterSet. alerta creates an
 * AlertDialog whose message lists the same characters; the message is a separate literal that must
 * be kept in step with the set by hand.
 */
package models;

import android.app.AlertDialog;
import android.content.Context;

public class FiltroTexto {
    public static final String blockCharacterSet= "âôêãõñáéóíúýÂÔÊÃÕÑÁÉÓÍÚÝÇç().,_+-~#^|$%&*!:;";

    public AlertDialog alerta(Context c){
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setMessage("Remova todos os caracteres especiais/acentos antes de salvar (âôêãõñáéóíúýÂÔÊÃÕÑÁÉÓÍÚÝÇç().,_+-~#^|$%&*!:;).")
                .setTitle("Atenção");
        // The empty listener means OK just dismisses the dialog. alerta only builds the dialog, so
        // the caller must call show.
        builder.setPositiveButton("OK", (dialog, id) -> {

        });
        return builder.create();
    }

    /**
     * For example, "Lote 1" gives false, while "Lote-1" gives true because of '-'. A null text
     * throws NullPointerException.
     */
    public boolean verifica(String texto){
        char[] characters= blockCharacterSet.toCharArray();

        for (char character : characters){
            if (texto.contains(character+"")){
                return true;
            }
        }

        return false;
    }
}
