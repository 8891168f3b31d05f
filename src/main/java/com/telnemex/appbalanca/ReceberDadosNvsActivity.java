/*
 * Pulls the scale panel's stored data into the local Realm database over UDP, one request at a
 * time, and records when each kind of data was last received. A button handler asks the user to
 * confirm, sets the request in pacote and starts runnable, which sends that request through client
 * every 350 ms until a reply arrives or the tries run out. client sends on port 5554, listens on
 * 6554 and hands the reply to atualiza on the main thread. atualiza picks a branch by the reply's
 * first two comma fields, saves the payload through the salvar methods and sets the next request.
 * Names, weights and links overwrite existing Item, Receita, Lote and Trato rows in query order,
 * while Carga and Descarga rows are cleared and rebuilt record by record. In all-data mode the
 * replies chain from 100 through 113 in one run.
 */
package com.telnemex.appbalanca;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.realm.Realm;
import io.realm.RealmList;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.Carga;
import models.Descarga;
import models.Item;
import models.Lote;
import models.Receita;
import models.Trato;

/**
 * Holds the state of one transfer: the request being repeated, the miss counter, the record number
 * for cargas and descargas, and the flags for chaining and for the one-time clear.
 */
public class ReceberDadosNvsActivity extends AppCompatActivity {
    Realm realm;
    Dialog mDialog;
    /**
     * Preferences file "APP" that holds the last-receipt timestamps under the keys below; onCreate
     * shows each key that is present.
     */
    SharedPreferences datas;
    /**
     * Keys for the per-kind timestamps that atualiza writes when a kind finishes; data_todos is
     * written only when a full run reaches 113.
     */
    private static final String data_itens = "receber_dataItensKey";
    private static final String data_lotes = "receber_dataLotesKey";
    private static final String data_receitas = "receber_dataReceitasKey";
    private static final String data_tratos = "receber_dataTratosKey";
    private static final String data_cargas = "receber_dataCargasKey";
    private static final String data_descargas = "receber_dataDescargasKey";
    private static final String data_todos = "receber_dataTodosKey";
    /**
     * Message view inside the waiting dialog; it is null until openDialog first runs and is
     * replaced each time a new dialog is built.
     */
    TextView tv_aguarde;
    TextView tv_itens;
    TextView tv_lotes;
    TextView tv_receitas;
    TextView tv_tratos;
    TextView tv_cargas;
    TextView tv_descargas;
    TextView tv_todos;
    /**
     * Number of ticks sent since the last handled reply; the runnable gives up once it passes 30,
     * and each handled reply resets it to 0.
     */
    int erro = 0;
    /**
     * Record number sent in the 110 and 112 requests; it starts at 1 and rises by one per record
     * received, so the third carga request is "110,110,3,1,C".
     */
    int id_Atual = 1;
    /**
     * True while a full run chains every kind; it decides whether a finishing branch asks for the
     * next kind or closes the dialog.
     */
    boolean receber_todos = false;
    /**
     * Set once the old Carga or Descarga rows are deleted in this run, so later records of the
     * same run are added instead of wiping the earlier ones; reset at the start and at the end
     * reply.
     */
    boolean deletou_registro = false;
    /**
     * Request that the runnable resends on every tick; atualiza replaces it with the next step, so
     * a running loop picks up the new value on its next tick.
     */
    String pacote;
    /**
     * Bound to the looper of the thread that constructs the activity, so the polling loop runs on
     * the same thread that opens realm.
     */
    private final Handler handler = new Handler();
    /**
     * Polling loop: each run sends pacote once and reschedules itself after 350 ms; it stops only
     * when atualiza, the give-up path or onDestroy removes it.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Makes 31 sends, with erro going from 0 to 30, over about 31 × 350 ms ≈ 10.9 s; the
            // tick that finds erro at 31 shows the failure alert instead of sending.
            if(erro > 30){
                closeDialog();
                handler.removeCallbacks(runnable);
                AlertDialog.Builder alerta = new AlertDialog.Builder(ReceberDadosNvsActivity.this);
                alerta.setTitle("NÃO FOI POSSÍVEL CONECTAR-SE!");
                alerta.setMessage("ENTRE NA TELA DE SINCRONIZAR DADOS NA BALANÇA PARA COMUNICAR, VERIFIQUE A CONEXÃO E TENTE NOVAMENTE.");
                alerta.setCancelable(false);
                // Retrying keeps pacote and id_Atual, so a run that stalled partway resends the
                // same step instead of starting over.
                alerta.setPositiveButton("Tentar novamente", (dialog, which) -> {
                    dialog.cancel();
                    openDialog();
                    erro = 0;
                    handler.post(runnable);
                });
                AlertDialog d = alerta.create();
                d.show();
                // getButton returns the button only after show(), which is why the styling comes
                // after it.
                d.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.BLACK);
                d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
            }else {
                // Sends before counting, so erro equals the number of sends still unanswered.
                client(pacote);
                erro++;
                handler.postDelayed(this, 350);
            }
        }
    };
    /**
     * Local port the request is sent from, and also the panel port it is sent to; replies are read
     * on portaplaca.
     */
    int portasmart = 5554;
    int portaplaca = 6554;
    /**
     * Panel address, read from AppBalanca.ip_balanca once, when the activity object is built.
     */
    String serverAddress = AppBalanca.ip_balanca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receber_dados_nvs);
        // Keeps the display on, so the device stays awake through transfers that can take many
        // seconds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lifts StrictMode's thread checks for the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        tv_itens = findViewById(R.id.tv_itens_receber);
        tv_lotes = findViewById(R.id.tv_lotes_receber);
        tv_receitas = findViewById(R.id.tv_receitas_receber);
        tv_tratos = findViewById(R.id.tv_tratos_receber);
        tv_cargas = findViewById(R.id.tv_cargas_receber);
        tv_descargas = findViewById(R.id.tv_descargas_receber);
        tv_todos = findViewById(R.id.tv_todos_receber);
        datas = getSharedPreferences("APP", Context.MODE_PRIVATE);
        // Each kind's label appears only after a timestamp for it has been saved.
        if(datas.contains(data_itens)){
            tv_itens.setVisibility(View.VISIBLE);
            tv_itens.setText("ÚLTIMO RECEBIMENTO: " + datas.getString(data_itens, ""));
        }
        if(datas.contains(data_lotes)){
            tv_lotes.setVisibility(View.VISIBLE);
            tv_lotes.setText("ÚLTIMO RECEBIMENTO: " + datas.getString(data_lotes, ""));
        }
        if(datas.contains(data_receitas)){
            tv_receitas.setVisibility(View.VISIBLE);
            tv_receitas.setText("ÚLTIMO RECEBIMENTO: " + datas.getString(data_receitas, ""));
        }
        if(datas.contains(data_tratos)){
            tv_tratos.setVisibility(View.VISIBLE);
            tv_tratos.setText("ÚLTIMO RECEBIMENTO: " + datas.getString(data_tratos, ""));
        }
        if(datas.contains(data_cargas)){
            tv_cargas.setVisibility(View.VISIBLE);
            tv_cargas.setText("ÚLTIMO RECEBIMENTO: " + datas.getString(data_cargas, ""));
        }
        // Realm instance for this thread; every salvar method uses it from atualiza on the main
        // thread, and onDestroy closes it.
        realm = Realm.getDefaultInstance();
        if(datas.contains(data_descargas)){
            tv_descargas.setVisibility(View.VISIBLE);
            tv_descargas.setText("ÚLTIMO RECEBIMENTO: " + datas.getString(data_descargas, ""));
        }
        if(datas.contains(data_todos)){
            tv_todos.setVisibility(View.VISIBLE);
            tv_todos.setText("ÚLTIMO RECEBIMENTO: " + datas.getString(data_todos, ""));
        }
    }
    /**
     * Like the other receber handlers, this one shows a non-cancelable warning first and starts
     * the transfer only on OK; it dismisses any waiting dialog left open beforehand.
     */
    public void receberItems(View v){
        if(mDialog != null){
            mDialog.dismiss();
        }
        AlertDialog.Builder mDialog1 = new AlertDialog.Builder(this);
        mDialog1.setTitle("ATENÇÃO");
        mDialog1.setCancelable(false);
        mDialog1.setMessage("PARA COMUNICAR-SE COM O PAINEL É NECESSÁRIO O MESMO ESTAR NO MODO DE SINCRONIZAR DADOS.\nPARA ATIVAR O MODO ENTRE EM AJUSTES -> SINCRONIZAR DADOS.\nOS DADOS DO APP SERÃO SUBSTITUIDOS.");
        // openDialog must run before tv_aguarde is set, because it creates the view that the text
        // goes into.
        mDialog1.setPositiveButton("OK", (dialog1, which) -> {
            receber_todos = false;
            openDialog();
            tv_aguarde.setText("Recebendo nomes dos itens");
            erro = 0;
            // Item-name request; the "100,100,…" reply goes to salvarItens and finishes this kind
            // in a single step.
            pacote = "100,100,1,C";
            handler.post(runnable);
        });
        AlertDialog dialog = mDialog1.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }
    /**
     * Receitas need three replies, chained by atualiza: names (101), item ids (102) and weights
     * (103).
     */
    public void receberReceitas(View v){
        if(mDialog != null){
            mDialog.dismiss();
        }
        AlertDialog.Builder mDialog1 = new AlertDialog.Builder(this);
        mDialog1.setTitle("ATENÇÃO");
        mDialog1.setCancelable(false);
        mDialog1.setMessage("PARA COMUNICAR-SE COM O PAINEL É NECESSÁRIO O MESMO ESTAR NO MODO DE SINCRONIZAR DADOS.\nPARA ATIVAR O MODO ENTRE EM AJUSTES -> SINCRONIZAR DADOS.\nOS DADOS DO APP SERÃO SUBSTITUIDOS.");
        mDialog1.setPositiveButton("OK", (dialog1, which) -> {
            receber_todos = false;
            openDialog();
            tv_aguarde.setText("Recebendo nomes das receitas");
            erro = 0;
            pacote = "101,101,1,C";
            handler.post(runnable);
        });
        AlertDialog dialog = mDialog1.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }
    /**
     * Lotes need names (104), weights (105) and animal counts (106).
     */
    public void receberLotes(View v){
        if(mDialog != null){
            mDialog.dismiss();
        }
        AlertDialog.Builder mDialog1 = new AlertDialog.Builder(this);
        mDialog1.setTitle("ATENÇÃO");
        mDialog1.setCancelable(false);
        mDialog1.setMessage("PARA COMUNICAR-SE COM O PAINEL É NECESSÁRIO O MESMO ESTAR NO MODO DE SINCRONIZAR DADOS.\nPARA ATIVAR O MODO ENTRE EM AJUSTES -> SINCRONIZAR DADOS.\nOS DADOS DO APP SERÃO SUBSTITUIDOS.");
        mDialog1.setPositiveButton("OK", (dialog1, which) -> {
            receber_todos = false;
            openDialog();
            tv_aguarde.setText("Recebendo nomes dos lotes");
            erro = 0;
            pacote = "104,104,1,C";
            handler.post(runnable);
        });
        AlertDialog dialog = mDialog1.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }
    /**
     * Tratos need names (107), receita ids (108) and lote ids (109).
     */
    public void receberTratos(View v){
        if(mDialog != null){
            mDialog.dismiss();
        }
        AlertDialog.Builder mDialog1 = new AlertDialog.Builder(this);
        mDialog1.setTitle("ATENÇÃO");
        mDialog1.setCancelable(false);
        mDialog1.setMessage("PARA COMUNICAR-SE COM O PAINEL É NECESSÁRIO O MESMO ESTAR NO MODO DE SINCRONIZAR DADOS.\nPARA ATIVAR O MODO ENTRE EM AJUSTES -> SINCRONIZAR DADOS.\nOS DADOS DO APP SERÃO SUBSTITUIDOS.");
        mDialog1.setPositiveButton("OK", (dialog1, which) -> {
            receber_todos = false;
            openDialog();
            tv_aguarde.setText("Recebendo nomes dos tratos");
            erro = 0;
            pacote = "107,107,1,C";
            handler.post(runnable);
        });
        AlertDialog dialog = mDialog1.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }
    /**
     * Cargas come one record per request, numbered from 1, until the panel answers 111.
     */
    public void receberCargas(View v){
        if(mDialog != null){
            mDialog.dismiss();
        }
        AlertDialog.Builder mDialog1 = new AlertDialog.Builder(this);
        mDialog1.setTitle("ATENÇÃO");
        mDialog1.setCancelable(false);
        mDialog1.setMessage("PARA COMUNICAR-SE COM O PAINEL É NECESSÁRIO O MESMO ESTAR NO MODO DE SINCRONIZAR DADOS.\nPARA ATIVAR O MODO ENTRE EM AJUSTES -> SINCRONIZAR DADOS.\nOS DADOS DO APP SERÃO SUBSTITUIDOS.");
        mDialog1.setPositiveButton("OK", (dialog1, which) -> {
            // Cleared so that the first record of this run deletes the stored cargas.
            deletou_registro = false;
            receber_todos = false;
            openDialog();
            tv_aguarde.setText("Recebendo cargas");
            id_Atual = 1;
            erro = 0;
            pacote = "110,110," + id_Atual + ",1,C";
            handler.post(runnable);
        });
        AlertDialog dialog = mDialog1.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }
    /**
     * Descargas follow the same numbered scheme with 112 and end at 113.
     */
    public void receberDescargas(View v){
        if(mDialog != null){
            mDialog.dismiss();
        }
        AlertDialog.Builder mDialog1 = new AlertDialog.Builder(this);
        mDialog1.setTitle("ATENÇÃO");
        mDialog1.setCancelable(false);
        mDialog1.setMessage("PARA COMUNICAR-SE COM O PAINEL É NECESSÁRIO O MESMO ESTAR NO MODO DE SINCRONIZAR DADOS.\nPARA ATIVAR O MODO ENTRE EM AJUSTES -> SINCRONIZAR DADOS.\nOS DADOS DO APP SERÃO SUBSTITUIDOS.");
        mDialog1.setPositiveButton("OK", (dialog1, which) -> {
            deletou_registro = false;
            receber_todos = false;
            openDialog();
            tv_aguarde.setText("Recebendo descargas");
            id_Atual = 1;
            erro = 0;
            pacote = "112,112," + id_Atual + ",1,C";
            handler.post(runnable);
        });
        AlertDialog dialog = mDialog1.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }
    /**
     * Starts the chain at item names with receber_todos set, so each finishing branch requests the
     * next kind, from 100 through 113.
     */
    public void receberTodos(View v){
        if(mDialog != null){
            mDialog.dismiss();
        }
        AlertDialog.Builder mDialog1 = new AlertDialog.Builder(this);
        mDialog1.setTitle("ATENÇÃO");
        mDialog1.setCancelable(false);
        mDialog1.setMessage("PARA COMUNICAR-SE COM O PAINEL É NECESSÁRIO O MESMO ESTAR NO MODO DE SINCRONIZAR DADOS.\nPARA ATIVAR O MODO ENTRE EM AJUSTES -> SINCRONIZAR DADOS.\nOS DADOS DO APP SERÃO SUBSTITUIDOS.");
        mDialog1.setPositiveButton("OK", (dialog1, which) -> {
            receber_todos = true;
            openDialog();
            tv_aguarde.setText("Recebendo nomes dos itens");
            erro = 0;
            pacote = "100,100,1,C";
            handler.post(runnable);
        });
        AlertDialog dialog = mDialog1.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }
    /**
     * Dispatches a reply by its first two comma fields, which echo the request code; a reply that
     * matches no branch is ignored, erro is not reset, and the loop keeps resending the same
     * request.
     */
    private void atualiza(String recebido){
        // The payload is separa[2], the text between the second and third commas; replies whose
        // payload contains commas (102, 103, 109) are passed whole instead.
        String separa[] = recebido.split(",");
        if(separa[0].equals("100") && separa[1].equals("100")) {
            erro = 0;
            // Removing the pending tick before posting again keeps a single loop running for the
            // next request.
            handler.removeCallbacks(runnable);
            salvarItens(separa[2]);
            if(receber_todos){
                pacote = "101,101,1,C";
                handler.post(runnable);
            }else{
                closeDialog2();
            }
            // The timestamp is written only after the save has returned; a parse failure throws
            // before this point.
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            String d = f.format(date);
            SharedPreferences.Editor editor = datas.edit();
            editor.putString(data_itens, d);
            editor.apply();
            tv_itens.setVisibility(View.VISIBLE);
            tv_itens.setText("ÚLTIMO RECEBIMENTO: " + d);
        }else if(separa[0].equals("101") && separa[1].equals("101")){
            erro = 0;
            handler.removeCallbacks(runnable);
            // Names only; receitas are not finished until 103 arrives, so there is no timestamp
            // yet.
            salvarReceitas(separa[2], 1);
            pacote = "102,102,1,C";
            handler.post(runnable);
            tv_aguarde.setText("Recebendo itens das receitas");
        }else if(separa[0].equals("102") && separa[1].equals("102")){
            erro = 0;
            handler.removeCallbacks(runnable);
            // Passed whole because the id lists contain commas; salvarReceitas cuts the header
            // itself.
            salvarReceitas(recebido, 2);
            pacote = "103,103,1,C";
            handler.post(runnable);
            tv_aguarde.setText("Recebendo pesos das receitas");
        }else if(separa[0].equals("103") && separa[1].equals("103")){
            erro = 0;
            handler.removeCallbacks(runnable);
            salvarReceitas(recebido, 3);
            if(receber_todos){
                pacote = "104,104,1,C";
                handler.post(runnable);
            }else{
                closeDialog2();
            }
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            String d = f.format(date);
            SharedPreferences.Editor editor = datas.edit();
            editor.putString(data_receitas, d);
            editor.apply();
            tv_receitas.setVisibility(View.VISIBLE);
            tv_receitas.setText("ÚLTIMO RECEBIMENTO: " + d);
        }else if(separa[0].equals("104") && separa[1].equals("104")){
            // Lotes run from 104 to 106 in the same way as receitas, with weights and animal
            // counts each waiting for their own reply.
            erro = 0;
            handler.removeCallbacks(runnable);
            salvarLotes(separa[2], 1);
            pacote = "105,105,1,C";
            handler.post(runnable);
            tv_aguarde.setText("Recebendo pesos dos lotes");
        }else if(separa[0].equals("105") && separa[1].equals("105")){
            erro = 0;
            handler.removeCallbacks(runnable);
            salvarLotes(separa[2], 2);
            pacote = "106,106,1,C";
            handler.post(runnable);
            tv_aguarde.setText("Recebendo número de animais dos lotes");
        }else if(separa[0].equals("106") && separa[1].equals("106")){
            erro = 0;
            handler.removeCallbacks(runnable);
            salvarLotes(separa[2], 3);
            if(receber_todos){
                pacote = "107,107,1,C";
                handler.post(runnable);
            }else{
                closeDialog2();
            }
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            String d = f.format(date);
            SharedPreferences.Editor editor = datas.edit();
            editor.putString(data_lotes, d);
            editor.apply();
            tv_lotes.setVisibility(View.VISIBLE);
            tv_lotes.setText("ÚLTIMO RECEBIMENTO: " + d);
        }else if(separa[0].equals("107") && separa[1].equals("107")){
            // Tratos run from 107 to 109; the 108 and 109 steps look up stored receitas and lotes
            // by id, which a full run has already received.
            erro = 0;
            handler.removeCallbacks(runnable);
            salvarTratos(separa[2], 1);
            pacote = "108,108,1,C";
            handler.post(runnable);
            tv_aguarde.setText("Recebendo receitas dos tratos");
        }else if(separa[0].equals("108") && separa[1].equals("108")){
            erro = 0;
            handler.removeCallbacks(runnable);
            salvarTratos(separa[2], 2);
            pacote = "109,109,1,C";
            handler.post(runnable);
            tv_aguarde.setText("Recebendo lotes dos tratos");
        }else if(separa[0].equals("109") && separa[1].equals("109")){
            erro = 0;
            handler.removeCallbacks(runnable);
            salvarTratos(recebido, 3);
            if(receber_todos){
                deletou_registro = false;
                id_Atual = 1;
                pacote = "110,110," + id_Atual + ",1,C";
                handler.post(runnable);
            }else{
                closeDialog2();
            }
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            String d = f.format(date);
            SharedPreferences.Editor editor = datas.edit();
            editor.putString(data_tratos, d);
            editor.apply();
            tv_tratos.setVisibility(View.VISIBLE);
            tv_tratos.setText("ÚLTIMO RECEBIMENTO: " + d);
        }else if(separa[0].equals("110") && separa[1].equals("110")){
            // Only the first record of a run clears the table; without the flag, each record would
            // delete the ones before it.
            if(!deletou_registro){
                realm.beginTransaction();
                realm.delete(Carga.class);
                realm.commitTransaction();
                deletou_registro = true;
            }
            erro = 0;
            handler.removeCallbacks(runnable);
            salvarCarga(separa[2]);
            tv_aguarde.setText("Recebendo carga " + id_Atual);
            id_Atual++;
            pacote = "110,110," + id_Atual + ",1,C";
            handler.post(runnable);
        }else if(separa[0].equals("111") && separa[1].equals("111")){
            // No record came in this run: the panel holds no carga, and the old ones are cleared
            // all the same, as the first record would have done.
            if(!deletou_registro){
                realm.beginTransaction();
                realm.delete(Carga.class);
                realm.commitTransaction();
            }
            deletou_registro = false;
            erro = 0;
            // The callbacks stay in place here: the loop already scheduled sends the 112 request
            // on its next tick, with erro reset to 0.
            if(receber_todos){
                id_Atual = 1;
                pacote = "112,112," + id_Atual + ",1,C";
            }else{
                handler.removeCallbacks(runnable);
                closeDialog2();
            }
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            String d = f.format(date);
            SharedPreferences.Editor editor = datas.edit();
            editor.putString(data_cargas, d);
            editor.apply();
            tv_cargas.setVisibility(View.VISIBLE);
            tv_cargas.setText("ÚLTIMO RECEBIMENTO" + d);
        }else if(separa[0].equals("112") && separa[1].equals("112")){
            // Descarga records arrive as 112 replies, one per number, in the same pattern as
            // cargas.
            if(!deletou_registro){
                realm.beginTransaction();
                realm.delete(Descarga.class);
                realm.commitTransaction();
                deletou_registro = true;
            }
            erro = 0;
            handler.removeCallbacks(runnable);
            salvarDescarga(separa[2]);
            tv_aguarde.setText("Recebendo descarga " + id_Atual);
            id_Atual++;
            pacote = "112,112," + id_Atual + ",1,C";
            handler.post(runnable);
        }else if(separa[0].equals("113") && separa[1].equals("113")){
            // No descarga came in this run, so the old ones are cleared anyway.
            if(!deletou_registro){
                realm.beginTransaction();
                realm.delete(Descarga.class);
                realm.commitTransaction();
            }
            deletou_registro = false;
            erro = 0;
            handler.removeCallbacks(runnable);
            // This is the end of descargas and of a full run alike, so the dialog always closes
            // here.
            closeDialog2();
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            String d = f.format(date);
            SharedPreferences.Editor editor = datas.edit();
            editor.putString(data_descargas, d);
            // A full run stamps the all-data label with the same time as descargas.
            if(receber_todos){
                editor.putString(data_todos, d);
            }
            editor.apply();
            tv_descargas.setVisibility(View.VISIBLE);
            tv_descargas.setText("ÚLTIMO RECEBIMENTO" + d);
            if(receber_todos){
                tv_todos.setVisibility(View.VISIBLE);
                tv_todos.setText("ÚLTIMO RECEBIMENTO" + d);
            }
        }
    }
    /**
     * Names arrive as ':'-separated chunks padded to 15 characters. Chunks shorter than 15 are
     * skipped, and the rest rename existing Item rows in query order; names beyond the row count
     * are dropped and no rows are created. For example, a padded "MILHO" chunk followed by a
     * padded "SOJA" chunk renames the first two items to "MILHO" and "SOJA".
     */
    private void salvarItens(String _itens){
        String separa[] = _itens.split(":");
        List<Item> items = realm.where(Item.class).findAll();
        int id = 0;
        realm.beginTransaction();
        for (String s : separa) {
            if (s.length() < 15) {
                continue;
            }
            if (id >= items.size()) {
                break;
            }
            // Only the first 15 characters count; trim removes the padding and any other
            // characters up to space.
            items.get(id).setNome(s.substring(0, 15).trim());
            id++;
        }
        realm.commitTransaction();
    }
    /**
     * _index picks the step: 1 for names, 2 for item lists, 3 for weights. Each step walks
     * receitas in query order, so the panel's order is matched to the order of the stored rows.
     */
    private void salvarReceitas(String _receitas, int _index){
        if(_index == 1) {
            String separa[] = _receitas.split(":");
            List<Receita> receitas = realm.where(Receita.class).findAll();
            int id = 0;
            realm.beginTransaction();
            for (String s : separa) {
                if (s.length() < 15) {
                    continue;
                }
                if (id >= receitas.size()) {
                    break;
                }
                receitas.get(id).setNome(s.substring(0, 15).trim());
                id++;
            }
            realm.commitTransaction();
        }else if(_index == 2){
            // After the header is cut, segments are ';'-separated, each shaped "label:id,id,…".
            // The last segment, after the final ';', is never read; it also holds the unused rest
            // of the 4096-byte buffer.
            String separa[] = _receitas.replace("102,102,_", "_").split(";");
            List<Receita> receitas = realm.where(Receita.class).findAll();
            realm.beginTransaction();
            for(int i = 0; i < separa.length - 1 && i < receitas.size(); i++){
                RealmList<Item> it = new RealmList<>();
                // indexOf returns -1 when there is no ':', so idx becomes 0 and the whole segment
                // is read as the list.
                int idx = separa[i].indexOf(":") + 1;
                String s_ = separa[i].substring(idx);
                String [] s = s_.split(",");
                for(String value: s){
                    // An id with no row gives null from findFirst; a non-numeric id throws, and
                    // the handler in client cancels the transaction and retries.
                    Item item = realm.where(Item.class).equalTo("id", Long.parseLong(value)).findFirst();
                    it.add(item);
                }
                // Replaces the receita's item list rather than appending to it.
                receitas.get(i).setItems(it);
            }
            realm.commitTransaction();
        }else if(_index == 3){
            String separa[] = _receitas.replace("103,103,_", "_").split(";");
            List<Receita> receitas = realm.where(Receita.class).findAll();
            realm.beginTransaction();
            for(int i = 0; i < separa.length - 1 && i < receitas.size(); i++){
                RealmList<Double> it = new RealmList<>();
                int idx = separa[i].indexOf(":") + 1;
                String s_ = separa[i].substring(idx);
                String [] s = s_.split(",");
                for(String value: s){
                    // Weights arrive in tenths: "125" becomes 12.5.
                    it.add(Double.parseDouble(value)/10);
                }
                receitas.get(i).setPesos(it);
            }
            realm.commitTransaction();
        }
    }
    /**
     * Same three-step scheme for lotes: names, weights in tenths and animal counts, matched to
     * rows by position.
     */
    private void salvarLotes(String _lotes, int _index){
        if(_index == 1) {
            String separa[] = _lotes.split(":");
            List<Lote> lotes = realm.where(Lote.class).findAll();
            int id = 0;
            realm.beginTransaction();
            for (String s : separa) {
                if (s.length() < 15) {
                    continue;
                }
                if (id >= lotes.size()) {
                    break;
                }
                lotes.get(id).setNome(s.substring(0, 15).trim());
                id++;
            }
            realm.commitTransaction();
        }else if(_index == 2){
            String separa[] = _lotes.split(";");
            List<Lote> lotes = realm.where(Lote.class).findAll();
            int id = 0;
            realm.beginTransaction();
            // Each segment is "label:value", and the number after ':' is the value; for example,
            // "x:4500" sets peso to 450.0.
            for(int i = 0; i < separa.length - 1; i++){
                int idx = separa[i].indexOf(":") + 1;
                if (id >= lotes.size()) {
                    break;
                }
                lotes.get(id).setPeso(Double.parseDouble(separa[i].substring(idx))/10);
                id++;
            }
            realm.commitTransaction();
        }else if(_index == 3){
            String separa[] = _lotes.split(";");
            List<Lote> lotes = realm.where(Lote.class).findAll();
            int id = 0;
            realm.beginTransaction();
            for(int i = 0; i < separa.length - 1; i++){
                int idx =  separa[i].indexOf(":") + 1;
                if (id >= lotes.size()) {
                    break;
                }
                // Animal counts are parsed as whole numbers; a value with a decimal point throws
                // NumberFormatException.
                lotes.get(id).setAnimais(Integer.parseInt(separa[i].substring(idx)));
                id++;
            }
            realm.commitTransaction();
        }
    }
    private void salvarTratos(String _tratos, int _index){
        if(_index == 1) {
            String separa[] = _tratos.split(":");
            List<Trato> tratos = realm.where(Trato.class).findAll();
            int id = 0;
            realm.beginTransaction();
            for (String s : separa) {
                if (s.length() < 15) {
                    continue;
                }
                if (id >= tratos.size()) {
                    break;
                }
                tratos.get(id).setNome(s.substring(0, 15).trim());
                id++;
            }
            realm.commitTransaction();
        }else if(_index == 2){
            String separa[] = _tratos.split(";");
            List<Trato> tratos = realm.where(Trato.class).findAll();
            int id = 0;
            realm.beginTransaction();
            for (int i = 0; i < separa.length - 1; i++){
                int idx = separa[i].indexOf(":") + 1;
                // The receita is looked up by id before the bound check, and an id with no row
                // passes null to setReceita.
                Long id_r = Long.parseLong(separa[i].substring(idx));
                Receita r = realm.where(Receita.class).equalTo("id", id_r).findFirst();
                if (id >= tratos.size()) {
                    break;
                }
                tratos.get(id).setReceita(r);
                id++;
            }
            realm.commitTransaction();
        }else if(_index == 3) {
            // The header is cut as in salvarReceitas; each segment lists one trato's lote ids and
            // replaces its lote list.
            String separa[] = _tratos.replace("109,109,_", "_").split(";");
            List<Trato> tratos = realm.where(Trato.class).findAll();
            realm.beginTransaction();
            for (int i = 0; i < separa.length - 1 && i < tratos.size(); i++) {
                RealmList<Lote> lo = new RealmList<>();
                int idx = separa[i].indexOf(":") + 1;
                String[] s = separa[i].substring(idx).split(",");
                for (String value : s) {
                    Lote lote = realm.where(Lote.class).equalTo("id", Long.parseLong(value)).findFirst();
                    lo.add(lote);
                }
                tratos.get(i).setLotes(lo);
            }
            realm.commitTransaction();
        }
    }
    /**
     * Builds one Carga from a ';'-separated record: carga id, trato id, receita id, date, then one
     * "item:" field per item, with the part after the last ';' skipped. Item fields are
     * '.'-separated; for example, "item:3.08.15.08.20.500.498" gives item 3, start 08:15, end
     * 08:20, pesos_rec 500 and pesos_car 498.
     */
    private void salvarCarga(String _carga){
        String separa[] = _carga.split(";");
        RealmList<Carga> cargas = new RealmList<>();
        Carga carga = new Carga();
        RealmList<String> hora_inicial = new RealmList<>();
        RealmList<String> hora_final = new RealmList<>();
        RealmList<Item> items = new RealmList<>();
        RealmList<Integer> pesos_rec = new RealmList<>();
        RealmList<Integer> pesos_car = new RealmList<>();
        // Fields are read by position, so the order carga, trato, receita, data is required; a
        // field with the wrong prefix keeps that prefix and its number parse throws.
        for(int i = 0; i < separa.length - 1; i++){
            if(i == 0){
                carga.setId(Long.parseLong(separa[i].replace("carga:","")));
            }
            else if(i == 1){
                Trato trato = realm.where(Trato.class).equalTo("id", Long.parseLong(separa[i].replace("trato:",""))).findFirst();
                carga.setTrato(trato);
            }
            else if(i == 2){
                Receita receita = realm.where(Receita.class).equalTo("id",  Long.parseLong(separa[i].replace("receita:",""))).findFirst();
                carga.setReceita(receita);
            }
            else if(i == 3){
                // Stored as epoch milliseconds; an unreadable date becomes 0.
                carga.setData(converteData(separa[i].replace("data:","")));
            }
            else{
                String[] separa2 = separa[i].replace("item:","").split("\\.");
                Item item = realm.where(Item.class).equalTo("id",  Long.parseLong(separa2[0])).findFirst();
                items.add(item);
                // hours and minutes arrive as separate fields when the record has 7 parts
                if(separa2.length > 6){
                    pesos_rec.add(Integer.parseInt(separa2[5]));
                    pesos_car.add(Integer.parseInt(separa2[6]));
                    hora_inicial.add(separa2[1] + ":" + separa2[2]);
                    hora_final.add(separa2[3] + ":" + separa2[4]);
                }else{
                    // Five-part form with the times already joined, for example
                    // "3.08:15.08:20.500.498".
                    pesos_rec.add(Integer.parseInt(separa2[3]));
                    pesos_car.add(Integer.parseInt(separa2[4]));
                    hora_inicial.add(separa2[1]);
                    hora_final.add(separa2[2]);
                }
            }
        }
        carga.setPesos_car(pesos_car);
        carga.setPesos_rec(pesos_rec);
        carga.setItems(items);
        carga.setHora_inicial(hora_inicial);
        carga.setHora_final(hora_final);
        cargas.add(carga);
        realm.beginTransaction();
        // Inserted in its own transaction, so each record is committed before the next one is
        // requested.
        realm.insert(cargas);
        realm.commitTransaction();
    }
    /**
     * Builds one Descarga: descarga id, trato id, date, then one "lote:<id>.animais:<n>.…" field
     * per lote. For example, "lote:2.animais:40.09.00.09.05.1000.950" gives lote 2, 40 animals,
     * 09:00 to 09:05, pesos_car 1000 and pesos_des 950.
     */
    private void salvarDescarga(String _descarga){
        String separa[] = _descarga.split(";");
        RealmList<Descarga> descargas = new RealmList<>();
        Descarga descarga = new Descarga();
        RealmList<String> hora_inicial = new RealmList<>();
        RealmList<String> hora_final = new RealmList<>();
        RealmList<Lote> lotes = new RealmList<>();
        RealmList<Integer> animais = new RealmList<>();
        RealmList<Integer> pesos_des = new RealmList<>();
        RealmList<Integer> pesos_car = new RealmList<>();
        for(int i = 0; i < separa.length - 1; i++){
            if(i == 0){
                descarga.setId(Long.parseLong(separa[i].replace("descarga:","")));
            }
            else if(i == 1){
                Trato trato = realm.where(Trato.class).equalTo("id", Long.parseLong(separa[i].replace("trato:",""))).findFirst();
                descarga.setTrato(trato);
            }
            else if(i == 2){
                descarga.setData(converteData(separa[i].replace("data:","")));
            }
            else{
                String[] separa2 = separa[i].replace("lote:","").replace("animais:","").split("\\.");
                Lote lote = realm.where(Lote.class).equalTo("id",  Long.parseLong(separa2[0])).findFirst();
                lotes.add(lote);
                animais.add(Integer.parseInt(separa2[1]));
                // hours and minutes arrive as separate fields when the record has 8 parts
                if(separa2.length > 7){
                    // In both forms pesos_car is read from the field before pesos_des.
                    pesos_des.add(Integer.parseInt(separa2[7]));
                    pesos_car.add(Integer.parseInt(separa2[6]));
                    hora_inicial.add(separa2[2] + ":" + separa2[3]);
                    hora_final.add(separa2[4] + ":" + separa2[5]);
                }else{
                    pesos_des.add(Integer.parseInt(separa2[5]));
                    pesos_car.add(Integer.parseInt(separa2[4]));
                    hora_inicial.add(separa2[2]);
                    hora_final.add(separa2[3]);
                }
            }
        }
        descarga.setAnimais(animais);
        descarga.setPesos_car(pesos_car);
        descarga.setPesos_des(pesos_des);
        descarga.setLotes(lotes);
        descarga.setHora_inicial(hora_inicial);
        descarga.setHora_final(hora_final);
        descargas.add(descarga);
        realm.beginTransaction();
        realm.insert(descargas);
        realm.commitTransaction();
    }
    /**
     * Parses day/month/year text in the device's time zone into epoch milliseconds for midnight of
     * that day; returns 0 when parsing fails.
     */
    public long converteData(String s){
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date d = f.parse(s);
            return d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Builds a new waiting dialog each time and points tv_aguarde at its text view; it is not
     * cancelable, so only closeDialog, closeDialog2 or a new receber call removes it.
     */
    public void openDialog(){
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.layout_dialog);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setCancelable(false);
        tv_aguarde = mDialog.findViewById(R.id.tv_aguarde);
        mDialog.show();
    }
    /**
     * Dismisses the waiting dialog without a message; the give-up path uses it.
     */
    public void closeDialog(){
        if(mDialog != null){
            mDialog.dismiss();
        }
    }
    /**
     * Dismisses the waiting dialog and tells the user the data arrived; each branch that ends a
     * run calls it.
     */
    public void closeDialog2(){
        if(mDialog != null){
            mDialog.dismiss();
        }
        AlertDialog.Builder mDialog1 = new AlertDialog.Builder(this);
        mDialog1.setTitle("ATENÇÃO");
        mDialog1.setMessage("DADOS RECEBIDOS.");
        mDialog1.setPositiveButton("OK", null);
        AlertDialog dialog = mDialog1.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }
    /**
     * Button handler that leaves the screen; onDestroy then stops the polling.
     */
    public void voltar(View v){
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling stops with the screen, before the instance that it saves into is closed.
        handler.removeCallbacksAndMessages(null);
        realm.close();
    }

    // Sends the request over UDP and waits briefly for the panel's reply, handled on the main thread
    private void client(String dados) {
        // A fresh single-thread executor for each tick; shutdown after submitting lets its thread
        // end once the task finishes, so ticks can overlap when a wait lasts longer than 350 ms.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // This local handler targets the main looper and shadows the field, which is why the catch
        // below names ReceberDadosNvsActivity.this.handler.
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Each tick has its own sockets and packet, so a later tick never closes an earlier
            // tick's socket or replaces the reply that it hands on.
            DatagramSocket smart_socket = null, placa_socket = null;
            try {
                // Binding the fixed port 5554 fails while another tick still holds it; the
                // exception lands in the catch below and the tick only counts as a miss.
                smart_socket = new DatagramSocket(portasmart);
                InetAddress IPAddress = InetAddress.getByName(serverAddress);
                smart_socket.setReuseAddress(true);
                byte[] send_data = dados.getBytes();
                // The request goes to the panel's address on the same port number it is sent from.
                DatagramPacket send_packet = new DatagramPacket(send_data, dados.length(), IPAddress, portasmart);
                smart_socket.send(send_packet);
                smart_socket.close();
                // Replies are read into 4096 bytes; a longer datagram loses its excess.
                byte[] receiveData = new byte[4096];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                // Replies are heard on a separate port, 6554. While a previous tick's socket is
                // still waiting up to 500 ms, this bind fails and that tick only counts as an
                // error; the waiting tick keeps its reply.
                placa_socket = new DatagramSocket(portaplaca);
                // A wait longer than 500 ms throws SocketTimeoutException, which is caught below,
                // and nothing is posted.
                placa_socket.setSoTimeout(500);
                placa_socket.receive(receivePacket);
                if (receivePacket != null) {
                    handler.post(() -> {
                        try {
                            // Parsing runs on the main thread, where the Realm instance was
                            // opened.
                            atualiza(new String(receivePacket.getData()));
                        } catch (RuntimeException e) {
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            e.printStackTrace();
                            ReceberDadosNvsActivity.this.handler.removeCallbacks(runnable);
                            ReceberDadosNvsActivity.this.handler.postDelayed(runnable, 350);
                        }
                    });
                }
            }catch (Exception e) {
                e.printStackTrace();
            }finally {
                try {
                    // The send socket is closed after a failed send too, so later ticks can bind
                    // port 5554.
                    if (smart_socket != null) {
                        smart_socket.close();
                    }
                    if (placa_socket != null) {
                        placa_socket.close();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        executor.shutdown();
    }
}
