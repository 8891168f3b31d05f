/*
 * Reads and writes the scale's advanced settings over the network. While the screen is resumed, a
 * Server on port 6554 passes each received text to mainHandler, which runs handleMessage and
 * atualiza on the main thread. A reply tagged 60,60 fills the five fields and the switch. salvar
 * sends the edited values back as one 61,61 command through a Client. onPause closes the server
 * that onResume opened.
 */
package com.telnemex.appbalanca;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import conn.Client;
import conn.Server;

public class AjustesAvancadosActivity extends AppCompatActivity implements Handler.Callback {

    EditText et_intervalo_peso, et_porcento_beep, et_numero_medias, et_descarga_beep, et_kg_seg;
    Button voltar, salvar;
    Switch s_troca;
    int intervalo_peso, porcento_beep, numero_medias, descarga_beep, kg_seg;
    Server ser;
    /**
     * Bound to the main looper with this activity as callback, so messages posted from the
     * server's thread can update views.
     */
    public android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper(), this);
    private android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes_avancados);

        et_intervalo_peso = findViewById(R.id.et_intervalo_ajustes);
        et_porcento_beep = findViewById(R.id.et_porcento_ajustes);
        et_numero_medias = findViewById(R.id.et_numero_ajustes);
        et_descarga_beep = findViewById(R.id.et_descarga_ajustes);
        et_kg_seg = findViewById(R.id.et_mistura_ajustes);
        s_troca = findViewById(R.id.switch_troca_ajustes);
        voltar = findViewById(R.id.btn_voltar_ajustes);
        salvar = findViewById(R.id.btn_salvar_ajustes);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.obj is expected to be the received text; returning false lets the Handler run its
        // own handleMessage as well.
        String data = (String) msg.obj;
        atualiza(data);
        return false;
    }

    /**
     * A reply tagged "60,60" carries the current settings in fields 2 to 6 and the switch in
     * field 7; other tags are ignored.
     */
    private void atualiza(String recebido) {
        String[] separa = recebido.split(",");

        // A 60,60 reply needs at least eight comma-separated fields, since index 7 is read.
        if (separa[0].equals("60") && separa[1].equals("60")) {
            et_intervalo_peso.setText(separa[2]);
            et_porcento_beep.setText(separa[3]);
            et_numero_medias.setText(separa[4]);
            et_descarga_beep.setText(separa[5]);
            et_kg_seg.setText(separa[6]);
            // The switch comes in field 7, after the five values, as salvar sends it.
            s_troca.setChecked(Integer.parseInt(separa[7]) == 1);
        }
    }

    public void salvar(View v) {
        // All five fields must hold text; parseInt then throws a NumberFormatException for text
        // that is not an integer.
        if (et_intervalo_peso.getText().length() > 0 && et_porcento_beep.getText().length() > 0
                && et_numero_medias.getText().length() > 0 && et_descarga_beep.getText().length() > 0
                && et_kg_seg.getText().length() > 0) {

            intervalo_peso = Integer.parseInt(et_intervalo_peso.getText().toString());
            porcento_beep = Integer.parseInt(et_porcento_beep.getText().toString());
            numero_medias = Integer.parseInt(et_numero_medias.getText().toString());
            descarga_beep = Integer.parseInt(et_descarga_beep.getText().toString());
            kg_seg = Integer.parseInt(et_kg_seg.getText().toString());

            // For example, values 10, 20, 3, 5 and 40 with the switch on send
            // 61,61,10,20,3,5,40,1,1,C.
            new Client("61,61," + intervalo_peso + "," + porcento_beep + "," + numero_medias +
                    "," + descarga_beep + "," + kg_seg + "," + (s_troca.isChecked() ? 1 : 0) + ",1,C").start();
        } else {
            Toast.makeText(this, "Preencha os campos.", Toast.LENGTH_SHORT).show();
        }
    }

    public void voltar(View v) {
        finish();
    }

    @Override protected void onResume() {
        super.onResume();
        try {
            // Replies arrive on port 6554; if opening it fails, the failure is only logged.
            ser = new Server(6554, mainHandler);
            ser.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.postAtTime(runnable, 1000);
    }

    @Override public void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable);
        try {
            // ser is null if server creation threw on the first onResume.
            if (ser != null)
                ser.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
