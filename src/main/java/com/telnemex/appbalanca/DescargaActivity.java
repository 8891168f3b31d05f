/*
 * Mirrors a scale in unload mode. While the screen is resumed, it polls the scale every 300 ms by
 * sending "80,80,1,C" through a new Client. A Server on port 6554 is given mainHandler, whose
 * callback is handleMessage. Each reply resets the miss counter n and goes to atualiza, which
 * fills the lot, total and partial views, or stops polling when the mode is not 2. Ten polls
 * without a reply stop the loop and raise a dialog that restarts it. onResume starts the server
 * and the loop, and onPause closes the server and removes the pending poll.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import conn.Client;
import conn.Server;

public class DescargaActivity extends AppCompatActivity implements Handler.Callback {

    TextView tv_total, tv_parcial, tv_lote;
    LinearLayout ll;
    Button bt_prox;

    /**
     * Routes Server messages to handleMessage. It and the polling handler both use the main
     * looper, so n, the views and the loop are only touched on the UI thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper(), this);
    /**
     * Carries only the polling runnable, so removeCallbacks on it leaves server messages alone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Polls sent since the last reply. handleMessage sets it back to 0, and the runnable gives up
     * when it reaches 10.
     */
    int n;
    Server ser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_descarga);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initViews(); // Iniciar visualização do app.

        // Política de thread para todos os acessos.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll turns off every StrictMode check for this thread, so blocking calls made on it
        // are not reported.
        StrictMode.setThreadPolicy(policy);
    }

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Trace: the runs at 0, 300 … 2700 ms each raise n from 0 to 10 and send a poll. The
            // run at 3000 ms sees 10 and shows the alert, so about 3 s without a reply ends the
            // loop.
            if (n == 10) {
                handler.removeCallbacks(runnable);
                alerta();
            } else {
                n++;
                Client client = new Client("80,80,1,C");
                client.start();
                // Rescheduling itself keeps a single chain going, and removeCallbacks(runnable)
                // cancels its pending step.
                handler.postDelayed(this, 300);
            }
        }
    };

    // Cria alerta de erro quando o server não responde após timeout do runnable.
    private void alerta() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Erro de conexão");
        alert.setMessage("Verifique o wi-fi e a balança. Pressione ok para continuar.");
        alert.setCancelable(false);
        // Restarts polling with a fresh count, replacing a loop that a resume may have started.
        // postAtTime takes an uptime instant, and 500 is already past, so the runnable runs at once.
        alert.setPositiveButton("ok", (dialogInterface, i) -> {
            n = 0;
            handler.removeCallbacks(runnable);
            handler.postAtTime(runnable, 500);
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        // The buttons exist only once the dialog is shown, so the color is set after show().
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

    // Cria alerta de atenção quando balança não está em modo descarga.
    private void alertaModo() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Atenção");
        alert.setMessage("A balança não está em modo descarga. Volte ao menu e escolha o modo descarga para espelhar em seu aparelho.");
        alert.setCancelable(false);
        // Finishing is the only way out, because the dialog cannot be cancelled and atualiza has
        // already stopped polling.
        alert.setPositiveButton("ok", (dialogInterface, i) -> finish());
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

    // Manejador de mensagens recebidas do servidor
    @Override
    public boolean handleMessage(@NonNull Message message) {
        String data = (String) message.obj;
        // Any message counts as a reply, even one atualiza does not recognise, so it keeps the
        // counter from reaching 10.
        n = 0;
        atualiza(data);
        return false;
    }

    // Atualiza dados recebidos da balança
    private void atualiza(String recebido) {
        // Expected reply: "80,80,mode,order,lot,total,partial"; a shorter reply is not read.
        String[] separa = recebido.split(",");
        // Example: "80,80,2,3,L1 ,5400,-120" shows lot "L1", total 5400 and partial 120 on the red
        // background.
        if (separa.length > 6 && separa[0].equals("80") && separa[1].equals("80")) {
            int modo = Integer.parseInt(separa[2]);
            // Polling stops before the dialog opens, so the miss counter cannot raise the
            // connection alert on top of it.
            if (modo != 2) {
                handler.removeCallbacks(runnable);
                alertaModo();
                return;
            }
            int ordem = Integer.parseInt(separa[3]);
            String lote = separa[4].trim();
            // Orders above 15 hide the advance button and replace the lot text with "CONCLUÍDO";
            // an order of 15 still shows the lot.
            if (ordem > 15) {
                bt_prox.setVisibility(View.INVISIBLE);
                lote = "CONCLUÍDO";
            }
            tv_lote.setText(lote);
            tv_total.setText(separa[5]);
            int parcial = Integer.parseInt(separa[6]);
            // Zero and negative partials are shown without sign on the red background, e.g. -120
            // shows 120 and 0 shows 0, both red; positive values use the normal background.
            if (parcial <= 0) {
                parcial *= -1;
                ll.setBackgroundResource(R.drawable.back_red);
            } else {
                ll.setBackgroundResource(R.drawable.background);
            }
            tv_parcial.setText(String.valueOf(parcial));
        }
        // A "91,91" reply confirms the advance sent by proximo.
        if (separa.length > 1 && separa[0].equals("91") && separa[1].equals("91")) {
            Toast.makeText(this, "Lote avançado.", Toast.LENGTH_SHORT).show();
        }
        // Runs for every message, recognised or not, so any reply re-enables the button that
        // proximo disabled.
        bt_prox.setEnabled(true);
    }

    // Avança o lote.
    public void proximo(View view) {
        // Sends the advance command once; the button stays disabled until the next server message
        // reaches atualiza.
        Client client = new Client("91,91,1,C");
        client.start();
        bt_prox.setEnabled(false);
    }

    // Instancia componentes visuais da activity.
    private void initViews() {
        bt_prox = findViewById(R.id.bt_prox);
        tv_lote = findViewById(R.id.tv_lote_descarga);
        tv_parcial = findViewById(R.id.tv_peso_parcial_descarga);
        tv_total = findViewById(R.id.tv_peso_total_descarga);
        ll = findViewById(R.id.ll_parcial_desc);
    }

    // Alerta de saída da activity.
    public void sair(View v) {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
        mDialog.setTitle("ATENÇÃO");
        mDialog.setMessage("TEM CERTEZA QUE DESEJA SAIR?");
        mDialog.setPositiveButton("SIM", (dialog, which) -> finish());
        mDialog.setNegativeButton("NÃO", (dialog, which) -> dialog.dismiss());
        AlertDialog alert = mDialog.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(Color.DKGRAY);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

    // Controle de activity resume
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A new Server is made on each resume. If it fails, the error is only printed and
            // polling still starts, so the loop ends in the connection alert.
            ser = new Server(6554, mainHandler);
            ser.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // postAtTime expects an uptime instant, and 1000 ms of uptime is already past, so the
        // first poll runs as soon as the main queue reaches it.
        handler.postAtTime(runnable, 1000);
    }

    // Controle de activity pause
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (ser != null) {
                // Closing frees port 6554 for the next resume or for another screen's Server.
                ser.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ends the poll chain, so no commands are sent while the screen is not in front.
        handler.removeCallbacks(runnable);
    }

}
