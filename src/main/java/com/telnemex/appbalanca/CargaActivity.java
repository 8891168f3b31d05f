/*
 * Mirrors the scale's loading mode on the phone and sends the operator's commands. onResume opens
 * a Server on port 6554 and starts a poll that sends 80,80,1,C every 300 ms. Each reply reaches
 * handleMessage on the main thread, resets the miss counter n, and lets atualiza redraw item,
 * total and partial weight. Button handlers disable a button and send one command, and the next
 * incoming message of any kind re-enables the buttons. Ten polls in a row without a reply stop the
 * poll and show an error dialog, and a reply reporting another mode ends the screen.
 */
package com.telnemex.appbalanca;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import conn.Client;
import conn.Server;

public class CargaActivity extends AppCompatActivity implements Handler.Callback {

    Server ser;
    TextView tv_item, tv_parcial, tv_total;
    Button bt_tarar, bt_prox, bt_lock, bt_avanca, bt_volta;
    LinearLayout ll;

    /**
     * Receives the server's messages on the main thread, while handler only schedules the poll.
     */
    public android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper(), this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each run counts one unanswered poll; on reaching ten, which is about three seconds at 300
     * ms, it stops and alerts instead of sending.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (n == 10) {
                handler.removeCallbacks(runnable);
                alerta();
            } else {
                n++;
                new Client("80,80,1,C").start();
                handler.postDelayed(this, 300);
            }
        }
    };
    /**
     * Polls sent since the last received message; handleMessage and the alert's OK both reset it.
     */
    int n;

    /**
     * Last lock state reported by the scale; the 94 acknowledgement reads it before the next
     * status updates it.
     */
    boolean lock = false;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carga);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();

        // Lifts all StrictMode checks on this thread, so disk or network work done on the main
        // thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    private void alerta() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Erro de conexão");
        builder.setMessage("Verifique o wi-fi e a balança. Pressione ok para continuar.");
        builder.setCancelable(false);

        builder.setPositiveButton("ok", (dialog, id) -> {
            // OK restarts polling from a zero count.
            n = 0;
            handler.removeCallbacks(runnable);
            handler.postAtTime(runnable, 500);
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        Button aPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        aPositive.setTextColor(Color.WHITE);
    }

    private void alertaModo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Atenção");
        builder.setMessage("A balança não está em modo carga. Volte ao menu e escolha o modo carga para espelhar em seu aparelho.");
        builder.setCancelable(false);

        // The screen cannot mirror another mode, so OK closes it.
        builder.setPositiveButton("ok", (dialog, id) -> {
            finish();
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        Button aPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        aPositive.setTextColor(Color.WHITE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any message, whether a status or an acknowledgement, counts as a reply for the timeout.
        n = 0;
        String data = (String) msg.obj;
        atualiza(data);
        return false;
    }

    private void atualiza(String recebido) {
        String[] separa = recebido.split(",");

        // A status needs at least nine fields, as index 8 is read: mode in field 2, item order in
        // 3, item name in 4, total in 5, partial in 6 and lock in 8.
        if (separa.length > 8 && separa[0].equals("80") && separa[1].equals("80")) {

            int modo = Integer.parseInt(separa[2]);

            if (modo == 1) {

                int ordem = Integer.parseInt(separa[3]);

                String item = separa[4].trim();
                // An order above 15 means all items are done; tare is offered only on the first
                // item.
                if (ordem > 15) {
                    bt_lock.setVisibility(View.INVISIBLE);
                    bt_tarar.setVisibility(View.INVISIBLE);
                    bt_prox.setVisibility(View.INVISIBLE);
                    item = "CONCLUÍDO";
                } else {
                    if (ordem > 1) bt_tarar.setVisibility(View.INVISIBLE);
                    else bt_tarar.setVisibility(View.VISIBLE);
                }

                tv_item.setText(item);
                tv_total.setText(separa[5]);

                int parcial = Integer.parseInt(separa[6]);
                // A zero or negative partial is shown as its absolute value on red; for example,
                // -35 shows as 35 on a red background.
                if (parcial <= 0) {
                    parcial = parcial * (-1);
                    ll.setBackgroundResource(R.drawable.back_red);
                } else {
                    ll.setBackgroundResource(R.drawable.background);
                }
                tv_parcial.setText(String.valueOf(parcial));

                lock = Integer.parseInt(separa[8]) == 1;

                // While locked, next is hidden and both weights turn yellow; when unlocked, next
                // returns only while the order is 15 or less.
                if (lock) {
                    bt_prox.setVisibility(View.INVISIBLE);
                    tv_parcial.setTextColor(Color.YELLOW);
                    tv_total.setTextColor(Color.YELLOW);
                } else {
                    if (ordem <= 15) bt_prox.setVisibility(View.VISIBLE);
                    tv_parcial.setTextColor(Color.WHITE);
                    tv_total.setTextColor(Color.WHITE);
                }
            } else {
                // Any mode other than 1 stops polling before the dialog asks the user to leave.
                handler.removeCallbacks(runnable);
                alertaModo();
            }
        }

        if (separa.length > 1 && separa[0].equals("90") && separa[1].equals("90"))
            Toast.makeText(this, "'Tarar' feito.", Toast.LENGTH_SHORT).show();

        if (separa.length > 1 && separa[0].equals("91") && separa[1].equals("91"))
            Toast.makeText(this, "Item concluido.", Toast.LENGTH_SHORT).show();

        // lock still holds the state from before the toggle, so false means lock was just turned
        // on.
        if (separa.length > 1 && separa[0].equals("94") && separa[1].equals("94"))
            Toast.makeText(this, !lock ? "Lock ativado." : "Lock desativado.", Toast.LENGTH_SHORT).show();

        if (separa.length > 1 && separa[0].equals("133") && separa[1].equals("133"))
            Toast.makeText(this, "Avançou item.", Toast.LENGTH_SHORT).show();

        if (separa.length > 1 && separa[0].equals("134") && separa[1].equals("134"))
            Toast.makeText(this, "Voltou item.", Toast.LENGTH_SHORT).show();

        // Re-enables the buttons a command disabled once any message arrives.
        bt_tarar.setEnabled(true);
        bt_lock.setEnabled(true);
        bt_prox.setEnabled(true);
    }

    public void prox(View view) {
        bt_prox.setEnabled(false);
        new Client("91,91,1,C").start();
    }

    public void tarar(View view) {
        bt_tarar.setEnabled(false);
        new Client("90,90,1,C").start();
    }

    public void lock(View view) {
        bt_lock.setEnabled(false);
        new Client("94,94,1,C").start();
    }

    /**
     * Both item-step handlers disable the lock button, which the next incoming message re-enables.
     */
    public void avancaItem(View view) {
        bt_lock.setEnabled(false);
        new Client("133,133,1,C").start();
    }

    public void voltaItem(View view) {
        bt_lock.setEnabled(false);
        new Client("134,134,1,C").start();
    }

    private void initViews() {
        tv_item = findViewById(R.id.tv_item_carga);
        tv_parcial = findViewById(R.id.tv_peso_parcial_carga);
        tv_total = findViewById(R.id.tv_peso_total_carga);
        bt_tarar = findViewById(R.id.bt_tarar);
        bt_prox = findViewById(R.id.bt_prox);
        bt_lock = findViewById(R.id.bt_lock);
        ll = findViewById(R.id.ll_parcial_car);
    }

    /**
     * Asks before leaving; only SIM finishes the activity, and NÃO just closes the dialog.
     */
    public void sair(View v) {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
        mDialog.setTitle("ATENÇÃO");
        mDialog.setMessage("TEM CERTEZA QUE DESEJA SAIR?");
        mDialog.setPositiveButton("SIM", (dialog, which) -> finish());

        mDialog.setNegativeButton("NÃO", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = mDialog.create();

        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.DKGRAY);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A new server is opened on each resume and closed in onPause; if opening fails, the
            // failure is only logged.
            ser = new Server(6554, mainHandler);
            ser.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the poll loop, which then reschedules itself every 300 ms.
        handler.postAtTime(runnable, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling and closes the server, undoing both steps of onResume.
        handler.removeCallbacks(runnable);
        try {
            if (ser != null)
                ser.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
