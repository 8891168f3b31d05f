/*
 * Mirrors the scale's manual mode on the phone and sends its commands. While the activity is
 * resumed, a Server on port 6554 is given mainHandler, and a runnable on the main looper polls
 * with "125,125,1,C" every 200 ms. Ten polls in a row with no reply stop the polling and raise a
 * connection alert. atualiza splits each comma-separated reply by its leading code: 125 refreshes
 * the display and the controls, while 126, 127, 129, 130 and 132 acknowledge button commands with
 * a toast. The command handlers disable a button and send a code, and the next reply of any kind
 * re-enables it.
 */
package com.telnemex.appbalanca;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import conn.Client;
import conn.Server;

public class ModoManualActivity extends AppCompatActivity implements Handler.Callback {

    ImageButton bt_ant, bt_prox, bt_troca_modo, bt_salvar, bt_confirmar, bt_tara, bt_lock;
    EditText et_peso;
    TextView tv_item, tv_parcial, tv_total;
    /**
     * Copy of the scale's lock flag, taken from field 8 of each 125 reply.
     */
    boolean lock = false;

    /**
     * Created and started in onResume and closed in onPause, so each resume gets a new instance.
     */
    Server ser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modo_manual);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //manter a tela ligada

        //libera uso de redes
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        initViews();

    }


    /**
     * ordem and modo hold the last order number and mode (0 carregamento, 1 descarregamento) seen
     * in a 125 reply; n counts polls sent since the last reply.
     */
    int ordem = 0, modo = 0, n;


    /**
     * Any message counts as a reply, whatever its content: n returns to 0, so the poll's ten-miss
     * limit starts over. msg.obj must be a non-null String, or the cast or the split fails.
     */
    @Override
    public boolean handleMessage(Message msg) {
        n = 0;
        String data = (String) msg.obj;
        atualiza(data);
        return false;
    }

    /**
     * Bound to the main looper, so handleMessage, and with it every view change in atualiza, runs
     * on the UI thread whichever thread posts to it.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper(), this);

    /**
     * Expects at least two comma-separated fields. A 125 reply with manual mode on needs fields 0
     * through 8, with fields 3, 4 and 7 as integers, or the indexing or parseInt throws.
     */
    private void atualiza(String recebido) {

        String[] separa = recebido.split(",");



        if(separa[0].equals("125") && separa[1].equals("125")) {

            if(separa[2].equals("0")){ //se a balança não está em modo manual, avisa e encerra a activity
                // Polling stops first, so no further 125 polls are sent while the alert, which
                // ends the activity on ok, is showing.
                handler.removeCallbacks(runnable);
                alertaModo();
                return;
            } else {

                // The weight field (5) is loaded only when the order number or the mode changes,
                // so a value the user is typing survives the periodic polls. For example, replies
                // with order 3 leave et_peso untouched until order 4 arrives.
                int _ordem = Integer.parseInt(separa[4]);
                if (_ordem != ordem || modo != Integer.parseInt(separa[3])) {
                    ordem = _ordem;
                    et_peso.setText(separa[5]);
                    // This test must come before modo is updated below, because it compares
                    // against the previous mode.
                    if (modo != Integer.parseInt(separa[3])) {
                        Toast.makeText(this, "Trocou de modo.", Toast.LENGTH_SHORT).show();
                    }
                }

                // Any field 3 other than "0" is treated as mode 1; tare is offered only in mode 0.
                if (separa[3].equals("0")) { //carregamento
                    modo = 0;
                    bt_troca_modo.setImageResource(R.drawable.carga_manual);
                    tv_item.setText("ITEM " + separa[4] + ": " + separa[5] + "Kg");

                    bt_tara.setVisibility(View.VISIBLE);

                } else { //descarregamento
                    modo = 1;
                    bt_troca_modo.setImageResource(R.drawable.descarga_manual);
                    tv_item.setText("LOTE " + separa[4] + ": " + separa[5] + "Kg");

                    bt_tara.setVisibility(View.INVISIBLE);

                }

                tv_total.setText(separa[6]);


                // A partial at zero or below is shown as its absolute value in red. For example,
                // -35 shows 35 in red, 0 shows 0 in red, and 12 shows 12 in white.
                int parcial = Integer.parseInt(separa[7]);
                boolean bloq_ = false;

                if (parcial <= 0) {
                    parcial *= -1;
                    bloq_ = true;
                    tv_parcial.setTextColor(Color.RED);
                } else {
                    tv_parcial.setTextColor(Color.WHITE);
                }

                tv_parcial.setText(String.valueOf(parcial));

                // Assigns and tests in one step: lock becomes true only when field 8 is "1". While
                // locked, every command button except tare and lock is hidden, and both weights
                // turn yellow, overriding the red set above.
                if (lock = separa[8].equals("1")) {

                    bt_confirmar.setVisibility(View.INVISIBLE);
                    bt_troca_modo.setVisibility(View.INVISIBLE);
                    bt_salvar.setVisibility(View.INVISIBLE);
                    bt_prox.setVisibility(View.INVISIBLE);
                    bt_ant.setVisibility(View.INVISIBLE);

                    tv_parcial.setTextColor(Color.YELLOW);
                    tv_total.setTextColor(Color.YELLOW);

                } else {

                    bt_confirmar.setVisibility(View.VISIBLE);
                    bt_troca_modo.setVisibility(View.VISIBLE);
                    bt_salvar.setVisibility(View.VISIBLE);
                    bt_prox.setVisibility(View.VISIBLE);
                    bt_ant.setVisibility(View.VISIBLE);

                    // When unlocked, the red of a non-positive partial is kept, and the total
                    // always goes back to white.
                    if (!bloq_) {
                        tv_parcial.setTextColor(Color.WHITE);
                    }
                    tv_total.setTextColor(Color.WHITE);
                }
            }
        } else if(separa[0].equals("126") && separa[1].equals("126")) {

            Toast.makeText(this, "Peso confirmado.", Toast.LENGTH_SHORT).show();

        } else if(separa[0].equals("127") && separa[1].equals("127")) {

            Toast.makeText(this, "Peso salvo.", Toast.LENGTH_SHORT).show();


        } else if(separa[0].equals("129") && separa[1].equals("129")) {



            Toast.makeText(this, "Avançou " + ((modo==0)?"item.":"lote."), Toast.LENGTH_SHORT).show();


        } else if(separa[0].equals("130") && separa[1].equals("130")) {


            Toast.makeText(this, "Tarar feito.", Toast.LENGTH_SHORT).show();


        } else if(separa[0].equals("132") && separa[1].equals("132")) {


            Toast.makeText(this, "Voltou " + ((modo==0)?"item.":"lote."), Toast.LENGTH_SHORT).show();


        }


        // Runs for every reply, including each 125 poll answer and unrecognized codes, so a button
        // disabled by its command handler comes back with the next reply.
        bt_tara.setEnabled(true);
        bt_lock.setEnabled(true);
        bt_prox.setEnabled(true);
        bt_salvar.setEnabled(true);
        bt_confirmar.setEnabled(true);
        bt_ant.setEnabled(true);

    }

    private void initViews() {

        bt_troca_modo = findViewById(R.id.btn_troca_modo);
        et_peso = findViewById(R.id.et_manual_peso);
        tv_item = findViewById(R.id.tv_manual_item);
        tv_parcial = findViewById(R.id.tv_peso_parcial_manual);
        tv_total = findViewById(R.id.tv_peso_total_manual);
        bt_tara = findViewById(R.id.bt_tarar_manual);
        bt_prox = findViewById(R.id.bt_prox_manual);
        bt_lock = findViewById(R.id.bt_lock_manual);
        bt_confirmar = findViewById(R.id.bt_confirmar_manual);
        bt_salvar = findViewById(R.id.bt_salvar_manual);
        bt_ant = findViewById(R.id.bt_ant_manual);

    }

    /**
     * Parses the entered text as an integer and sends "126,126,<text>,1,C" only for values from 0
     * to 9999; the button stays disabled until a reply arrives. For example, "10000" gets the
     * range error, while "" or "12.5" throw NumberFormatException and get the invalid-weight
     * error.
     */
    public void confirmar(View v){ //confirmar peso

        try {
            if (Integer.parseInt(et_peso.getText().toString()) >= 0 && Integer.parseInt(et_peso.getText().toString()) <= 9999) {
                bt_confirmar.setEnabled(false);
                new Client("126," + "126," + et_peso.getText().toString() + ",1,C").start();
            } else {
                et_peso.setError("Informe um peso entre 0 e 9999 Kg");
                Toast.makeText(this, "Informe um peso válido entre 0 e 9999.", Toast.LENGTH_SHORT).show();

            }
        } catch (NumberFormatException e){
            et_peso.setError("Informe um peso válido");
            Toast.makeText(this, "Informe um peso válido.", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Same check and the same errors as confirmar, but it sends code 127 and disables bt_salvar.
     */
    public void salvarPeso(View view) { //salvar peso

        try {
            if (Integer.parseInt(et_peso.getText().toString()) >= 0 && Integer.parseInt(et_peso.getText().toString()) <= 9999) {
                bt_salvar.setEnabled(false);
                new Client("127," + "127," + et_peso.getText().toString() + ",1,C").start();
            } else {
                et_peso.setError("Informe um peso entre 0 e 9999 Kg");
                Toast.makeText(this, "Informe um peso válido entre 0 e 9999.", Toast.LENGTH_SHORT).show();

            }
        } catch (NumberFormatException e){
            et_peso.setError("Informe um peso válido");
            Toast.makeText(this, "Informe um peso válido.", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Sends code 128 and disables bt_prox. atualiza has no case for a 128 reply, so the switch
     * shows up in the next 125 reply as a mode change with its toast.
     */
    public void trocaModo(View view) { //troca entre carregamento e descarregamento

        bt_prox.setEnabled(false);
        new Client("128,128,1,C").start();

    }

    public void prox(View view) { //avança item/lote

        bt_prox.setEnabled(false);
        new Client("129,129,1,C").start();

    }

    public void tarar(View view) { //realiza tara

        bt_tara.setEnabled(false);
        new Client("130,130,1,C").start();

    }

    /**
     * Sends code 131. The resulting lock state is read back from field 8 of later 125 replies,
     * since atualiza has no case for 131.
     */
    public void lock(View view) { //bloqueia os controles

        bt_lock.setEnabled(false);
        new Client("131,131,1,C").start();

    }

    public void anterior(View view) { //volta ao item/lote anterior

        bt_ant.setEnabled(false);
        new Client("132,132,1,C").start();

    }

    private void alerta(){ //alerta quando não há conexão entre celular e balança

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Erro de conexão");
        builder.setMessage("Verifique o wi-fi e a balança. Pressione ok para continuar.");
        builder.setCancelable(false);

        // ok clears the miss count and restarts polling. The dialog is not cancelable, so ok is
        // the only way out.
        builder.setPositiveButton("ok", (dialog, id) -> {
            n = 0;
            handler.removeCallbacks(runnable);
            // postAtTime takes an absolute uptime in ms, and 500 ms of uptime has long passed, so
            // the poll runs at once.
            handler.postAtTime(runnable, 500);
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the button only once the dialog is shown, so the color is set after
        // show().
        Button a = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        a.setTextColor(Color.WHITE);

    }

    private void alertaModo(){ //alerta quando a balança não está em modo manual

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Atenção");
        builder.setMessage("A balança não está em modo manual. Volte ao menu e escolha o modo manual para espelhar em seu aparelho.");
        builder.setCancelable(false);

        // ok closes the activity; the dialog is not cancelable, so nothing else dismisses it.
        builder.setPositiveButton("ok", (dialog, id) -> finish());

        AlertDialog dialog = builder.create();
        dialog.show();

        Button a = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        a.setTextColor(Color.WHITE);

    }

    /**
     * Drives the polling on the main thread. It is separate from mainHandler, which only receives
     * replies.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Each run with n below 10 sends a 125 poll and reschedules itself 200 ms later, and
            // replies reset n. With no replies, runs one to ten raise n to 10, and the eleventh
            // run, about 2 s after the first, stops polling and shows the alert.
            if(n == 10){

                handler.removeCallbacks(runnable);
                alerta();

            } else {

                ++n;
                new Client("125,125,1,C").start();
                handler.postDelayed(this, 200);
            }
        }
    };


    @Override
    protected void onResume(){

        super.onResume();

        try {
            // The server starts before polling so the first replies have a listener. A failure
            // here is only logged, and polling starts anyway.
            ser = new Server(6554, mainHandler);
            ser.start();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        handler.postAtTime(runnable,500);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing the pending poll means no poll runs while paused; onResume creates a fresh
        // Server and restarts polling.
        handler.removeCallbacks(runnable);

        try {
            if(ser!=null){
                ser.close();
            }
        } catch (Exception ignored){
            ignored.printStackTrace();
        }
    }

    public void sair(View v){

        // Asks for confirmation: SIM ends the activity, and NÃO only closes the dialog.
        AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
        mDialog.setTitle("ATENÇÃO");
        mDialog.setMessage("TEM CERTEZA QUE DESEJA SAIR?");

        mDialog.setPositiveButton("SIM",((dialog, which) -> finish()));
        mDialog.setNegativeButton("NÃO",((dialog, which) -> dialog.dismiss()));
        AlertDialog dialog = mDialog.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.DKGRAY);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

}
