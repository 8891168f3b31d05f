/*
 * Sends the items, lotes, receitas and tratos stored in Realm to a panel one record at a time, and
 * moves to the next record only after the panel echoes the current one back. Each send button sets
 * the shared index i and a last index, then posts a retry Runnable on the main-looper handler that
 * resends the current record on a fixed tick. The all button chains the four phases. Replies
 * posted to mainHandler reach handleMessage and then atualiza, which zeroes erro, checks the echo
 * and either moves i on or ends the phase. When a phase ends, the time is stored in
 * SharedPreferences and shown as the last send. The Server that feeds mainHandler is created in
 * onResume and closed in onPause.
 */
package com.telnemex.appbalanca;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import conn.Client;
import conn.Server;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import models.Item;
import models.Lote;
import models.Receita;
import models.Trato;

/**
 * Implements Handler.Callback so mainHandler can hand panel replies to handleMessage. Activity
 * callbacks, click handlers and every Handler here use the main looper, so i, erro and n_ordem are
 * read and written from that one thread.
 */
public class EnviarDadosActivity extends AppCompatActivity implements Handler.Callback {
    TextView tv_aguarde, tv_itens, tv_lotes, tv_receitas, tv_tratos, tv_todos;
    List<Item> items;
    List<Lote> lotes;
    List<Receita> receitas;
    List<Trato> tratos;
    Realm realm;
    /**
     * Index of the record being sent, shared by all four phases and read as list.get(i). Every
     * shown flow starts it at 1 or at the dialog's start value, which is at least 1, so index 0 is
     * never sent.
     */
    int i;
    SharedPreferences datas;
    EditText inicio_dados, fim_dados;
    public static final String data_itens = "enviar_dataItensKey";
    public static final String data_lotes = "enviar_dataLotesKey";
    public static final String data_receitas = "enviar_dataReceitasKey";
    public static final String data_tratos = "enviar_dataTratosKey";
    public static final String data_todos = "enviar_dataTodosKey";
    boolean boolean_itens = true;
    boolean boolean_lotes = false;
    boolean boolean_receitas = false;
    boolean boolean_tratos = false;
    boolean boolean_todos = false;
    private Dialog mDialog;
    Server ser;
    /**
     * Tick counter of the running send loop. atualiza zeroes it on every reply, so the next tick
     * sends at once and the give-up limit starts over.
     */
    int erro = 0;

    /**
     * Runs the four send loops. removeCallbacks on it stops a loop, and onDestroy clears it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Given to the Server so its messages are handled by handleMessage on the main thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper(), this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enviar_dados);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lifts the StrictMode thread checks, so network or disk work started from click handlers
        // and handler callbacks on the main thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        tv_itens = findViewById(R.id.tv_itens_enviar);
        tv_lotes = findViewById(R.id.tv_lotes_enviar);
        tv_receitas = findViewById(R.id.tv_receitas_enviar);
        tv_tratos = findViewById(R.id.tv_tratos_enviar);
        tv_todos = findViewById(R.id.tv_todos_enviar);
        datas = getSharedPreferences("APP", Context.MODE_PRIVATE);

        // Each key holds the formatted time of the last completed send of that kind. A label stays
        // as the layout sets it until its key exists.
        if (datas.contains(data_itens)) {
            tv_itens.setVisibility(View.VISIBLE);
            tv_itens.setText("ÚLTIMO ENVIO: " + datas.getString(data_itens, ""));
        }
        if (datas.contains(data_lotes)) {
            tv_lotes.setVisibility(View.VISIBLE);
            tv_lotes.setText("ÚLTIMO ENVIO: " + datas.getString(data_lotes, ""));
        }
        if (datas.contains(data_receitas)) {
            tv_receitas.setVisibility(View.VISIBLE);
            tv_receitas.setText("ÚLTIMO ENVIO: " + datas.getString(data_receitas, ""));
        }
        if (datas.contains(data_tratos)) {
            tv_tratos.setVisibility(View.VISIBLE);
            tv_tratos.setText("ÚLTIMO ENVIO: " + datas.getString(data_tratos, ""));
        }
        if (datas.contains(data_todos)) {
            tv_todos.setVisibility(View.VISIBLE);
            tv_todos.setText("ÚLTIMO ENVIO: " + datas.getString(data_todos, ""));
        }
        realm = Realm.getDefaultInstance();
    }

    /**
     * Only String payloads are handled. Returning false in both cases lets the Handler's own
     * handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (!(msg.obj instanceof String)) {
            return false;
        }
        String data = (String) msg.obj;
        atualiza(data);
        return false;
    }

    /**
     * Expects a reply such as "51,51,3,...", where the first two fields name the message type and,
     * for receitas and tratos, the third field is the echoed index. erro is cleared before any
     * check, so even a short or unknown reply restarts the running loop's give-up count.
     */
    private void atualiza(String recebido) {
        erro = 0;
        String[] separa = recebido.split(",");
        if (separa.length < 2) {
            return;
        }

        // Item echo. The index in the reply is not compared, so any 21 reply confirms item i. With
        // 16 stored items, i goes from 1 to 15 and the fifteenth reply makes i 16, which ends the
        // phase. The bound is items.size(), while the total in the label is fixed at 15.
        if (separa[0].equals("21") && separa[1].equals("21")) {

            if (++i >= items.size()) {
                handler.removeCallbacks(runnableItems);
                if (!boolean_todos) {
                    closeDialog();
                    // Stored and shown as day-month-year with 24-hour time.
                    SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date date = new Date(System.currentTimeMillis());
                    String d = f.format(date);
                    SharedPreferences.Editor editor = datas.edit();
                    editor.putString(data_itens, d);
                    editor.apply();
                    tv_itens.setVisibility(View.VISIBLE);
                    tv_itens.setText("ÚLTIMO ENVIO: " + d);
                }
                if (boolean_todos) {
                    boolean_itens = false;
                    boolean_lotes = true;
                    i = 1;
                    todos();
                }
                return;

            } else {
                // Nothing is sent here. The still-running runnableItems sends the new item i on
                // its next tick because erro is now 0.
                String numero = Integer.toString(i);
                tv_aguarde.setText("Enviando Item: " + numero + "/15");

            }
        }

        if (separa[0].equals("31") && separa[1].equals("31")) {

            // lotes_size is the inclusive last index. With a range of 3 to 5, replies move i to 4,
            // then 5, then 6, and 6 ends the phase.
            if (++i > lotes_size) {
                handler.removeCallbacks(runnableLotes);
                if (!boolean_todos) {
                    closeDialog();
                    SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date date = new Date(System.currentTimeMillis());
                    String d = f.format(date);
                    SharedPreferences.Editor editor = datas.edit();
                    editor.putString(data_lotes, d);
                    editor.apply();
                    tv_lotes.setVisibility(View.VISIBLE);
                    tv_lotes.setText("ÚLTIMO ENVIO: " + d);
                }
                if (boolean_todos) {
                    boolean_lotes = false;
                    boolean_receitas = true;
                    i = 1;
                    todos();
                }
                return;

            } else {
                String numero = Integer.toString(i);
                String tot_lotes = Integer.toString(lotes_size);
                tv_aguarde.setText("Enviando Lote: " + numero + "/" + tot_lotes);
            }
        }

        // Recipes use two messages per record: 42 carries the name and 41 carries the 30 item and
        // weight values. The panel must echo both before the index moves on. Each echo counts
        // only in its own step (n_ordem), so a late echo of the other message moves nothing.
        if (separa[0].equals("41") && separa[1].equals("41") && boolean_receitas && n_ordem == 0) {

            // A reply whose index differs from i, or has none and so gives -1, does not confirm
            // this record. The values message is resent after 150 ms and i stays put.
            if (indiceRecebido(separa) != i) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Client c = new Client("41,41," + i + "," + Arrays.toString(receita_dados).replace("[", "").replace("]", "").replace(" ", "") + "," + 1 + ",C");
                    c.start();
                }, 150);
            } else if (++i <= receitas_size) {
                // The next recipe starts with its name again. The delayed lambda reads the fields
                // i and receita_dados when it runs, 150 ms later, not when it is posted.
                n_ordem = 1;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Client c = new Client("42,42," + i + "," + receitas.get(i).getNome() + "," + 1 + ",C");
                    c.start();
                    tv_aguarde.setText("Enviando Receita: " + i + "/" + receitas_size);
                }, 150);

            } else {
                // Every recipe up to receitas_size is confirmed. Clearing boolean_receitas makes
                // late 41 or 42 echoes fall through both recipe branches.
                n_ordem = 1;
                handler.removeCallbacks(runnableReceitas);
                boolean_receitas = false;
                if (!boolean_todos) {
                    closeDialog();
                    SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date date = new Date(System.currentTimeMillis());
                    String d = f.format(date);
                    SharedPreferences.Editor editor = datas.edit();
                    editor.putString(data_receitas, d);
                    editor.apply();
                    tv_receitas.setVisibility(View.VISIBLE);
                    tv_receitas.setText("ÚLTIMO ENVIO: " + d);
                } else {
                    boolean_tratos = true;
                    i = 1;
                    todos();
                }
            }
        }

        if (separa[0].equals("42") && separa[1].equals("42") && boolean_receitas && n_ordem == 1) {

            // The name echo is for another index, so the name of recipe i is sent again.
            if (indiceRecebido(separa) != i) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Client c = new Client("42,42," + i + "," + receitas.get(i).getNome() + "," + 1 + ",C");
                    c.start();
                }, 150);
            } else if (i <= receitas_size) {

                // Pairs of item id and weight (in tenths) for the 15 recipe slots
                int z = 0;
                // Item y goes to slots 2y and 2y+1. The cast truncates, so weights 2.5 and 2.57
                // both become 25. Each recipe needs at least 15 items and 15 weights, or get(y)
                // throws.
                receita_dados = new int[30];
                for (int y = 0; y < 15; y++) {
                    receita_dados[z] = (int) receitas.get(i).getItems().get(y).getId();
                    z++;
                    receita_dados[z] = (int) (receitas.get(i).getPesos().get(y) * 10);
                    z++;

                }
                // Switching to step 0 before sending means only a 41 echo can now advance the
                // record. runnableReceitas, whose erro was just reset, also sends this 41 on its
                // next tick.
                n_ordem = 0;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Client c = new Client("41,41," + i + "," + Arrays.toString(receita_dados).replace("[", "").replace("]", "").replace(" ", "") + "," + 1 + ",C");
                    c.start();
                }, 150);
            }
        }


        // As with items, lotes and receitas, record i is tratos.get(i); index 0 holds trato 0.
        if (separa[0].equals("51") && separa[1].equals("51") && boolean_tratos) {

            // The echo is for another index, so trato i is resent with the lote ids already in
            // long_lotes.
            if (indiceRecebido(separa) != i) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Client c = new Client("51,51," + i + "," + tratos.get(i).getNome() + "," + tratos.get(i).getReceita().getId() + ","
                            + Arrays.toString(long_lotes).replace("[", "").replace("]", "").replace(" ", "") + "," + 1 + ",C");
                    c.start();
                }, 150);
            } else if (++i <= tratos_size) {

                // long_lotes is rebuilt for the new trato before its send, because runnableTrato
                // only reads it. Each trato needs at least 15 lotes.
                long_lotes = new long[15];
                for (int y = 0; y < 15; y++) {
                    long_lotes[y] = tratos.get(i).getLotes().get(y).getId();
                }
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Client c = new Client("51,51," + i + "," + tratos.get(i).getNome() + "," + tratos.get(i).getReceita().getId() + ","
                            + Arrays.toString(long_lotes).replace("[", "").replace("]", "").replace(" ", "") + "," + 1 + ",C");
                    c.start();
                }, 150);
                tv_aguarde.setText("Enviando Trato: " + i + "/" + tratos_size);

            } else {
                // closeDialog is called here whether or not boolean_todos is set, so the restart
                // alert also closes a full send, which ends with this phase.
                handler.removeCallbacks(runnableTrato);
                closeDialog();
                SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                Date date = new Date(System.currentTimeMillis());
                String d = f.format(date);
                SharedPreferences.Editor editor = datas.edit();
                editor.putString(data_tratos, d);
                tv_tratos.setVisibility(View.VISIBLE);
                tv_tratos.setText("ÚLTIMO ENVIO: " + d);
                boolean_tratos = false;
                // A full send stamps all five labels with the same time, because the earlier
                // phases skipped their own stamps while boolean_todos was set.
                if (boolean_todos) {
                    editor.putString(data_itens, d);
                    editor.putString(data_lotes, d);
                    editor.putString(data_receitas, d);
                    editor.putString(data_todos, d);
                    tv_itens.setVisibility(View.VISIBLE);
                    tv_lotes.setVisibility(View.VISIBLE);
                    tv_receitas.setVisibility(View.VISIBLE);
                    tv_todos.setVisibility(View.VISIBLE);
                    tv_itens.setText("ÚLTIMO ENVIO: " + d);
                    tv_lotes.setText("ÚLTIMO ENVIO: " + d);
                    tv_receitas.setText("ÚLTIMO ENVIO: " + d);
                    tv_todos.setText("ÚLTIMO ENVIO: " + d);
                }
                // A single apply writes every key put above.
                editor.apply();
            }
        }
    }

    /**
     * Returns the third field as an int, or -1 when it is missing or not a number. -1 never equals
     * i, which is at least 1 in the shown flows, so such replies always cause a resend.
     */
    private int indiceRecebido(String[] separa) {
        if (separa.length < 3) {
            return -1;
        }
        try {
            return Integer.parseInt(separa[2]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Inclusive last index of each phase. The range dialog sets them, and enviarTodos resets them
     * to 15.
     */
    int lotes_size = 15;
    int receitas_size = 15;
    int tratos_size = 15;

    /**
     * Sends items from index 1 without a range dialog. The end comes from the number of stored
     * items, not from a size field.
     */
    public void enviarItems(View v) {
        boolean_todos = false;
        erro = 0;
        openDialog();
        items = realm.where(Item.class).findAll();
        i = 1;

        handler.post(runnableItems);
    }

    // Resends every 5 ticks until the panel answers; gives up after 35 ticks
    private Runnable runnableItems = new Runnable() {
        @Override
        public void run() {
            // When 35 ticks pass with no reply, the loop stops and the progress dialog closes
            // without the restart alert. Resetting boolean_itens to true puts it back to its
            // initial value.
            if (erro >= 35) {
                closeDialog2();
                handler.removeCallbacks(runnableItems);
                boolean_itens = true;
                Toast.makeText(EnviarDadosActivity.this, "Erro! Tente enviar novamente.", Toast.LENGTH_SHORT).show();
            } else {
                // Sends on ticks 0, 5, 10 and so on up to 30. At 150 ms per tick that is seven
                // attempts about 750 ms apart, and the loop gives up about 5.25 s after the last
                // reply.
                if (erro == 0 || (erro == 5 || erro == 10 || erro == 15 || erro == 20 || erro == 25 || erro == 30)) {
                    Client c = new Client("21,21," + i + "," + items.get(i).getNome() + "," + 1 + ",C");
                    c.start();
                }
                erro++;
                handler.postDelayed(runnableItems, 150);
            }
        }
    };

    /**
     * Opens the range dialog only. The lotes loop starts from that dialog's OK button.
     */
    public void enviarLotes(View v) {
        boolean_todos = false;
        erro = 0;
        openDialogDados(1);
    }

    /**
     * Sends the name, the weight in tenths and the animal count of lote i, with the same timing
     * and limit as runnableItems. The cast truncates, so a weight of 48.75 is sent as 487.
     */
    private Runnable runnableLotes = new Runnable() {
        @Override
        public void run() {
            if (erro >= 35) {
                closeDialog2();
                handler.removeCallbacks(runnableLotes);
                boolean_lotes = false;
                Toast.makeText(EnviarDadosActivity.this, "Erro! Tente enviar novamente.", Toast.LENGTH_SHORT).show();
            } else {
                if (erro == 0 || (erro == 5 || erro == 10 || erro == 15 || erro == 20 || erro == 25 || erro == 30)) {
                    Client c = new Client("31,31," + i + "," + lotes.get(i).getNome() + "," + (int) (lotes.get(i).getPeso() * 10) + "," + lotes.get(i).getAnimais() + "," + 1 + ",C");
                    c.start();
                }
                erro++;
                handler.postDelayed(runnableLotes, 150);
            }
        }
    };

    /**
     * Item id and weight pairs of the current recipe. They are built just before a 41 message is
     * sent and reused when it is resent.
     */
    private int[] receita_dados;
    /**
     * Which recipe message is awaited: 1 for the name (42), 0 for the values (41).
     */
    int n_ordem;

    public void enviarReceitas(View v) {
        boolean_todos = false;
        erro = 0;
        openDialogDados(2);
    }

    /**
     * Lote ids of the current trato, sent with every 51 message. They must be built before
     * runnableTrato first runs.
     */
    private long[] long_lotes;

    public void enviarTratos(View v) {
        boolean_todos = false;
        erro = 0;
        openDialogDados(3);
    }

    /**
     * Loads the list and posts the loop of each phase whose flag is set. It uses the current i, so
     * callers set i and the flags before calling it.
     */
    private void todos() {
        if (boolean_itens) {
            items = realm.where(Item.class).findAll();
            handler.post(runnableItems);
        }
        if (boolean_lotes) {
            lotes = realm.where(Lote.class).findAll();
            handler.post(runnableLotes);
        }
        if (boolean_receitas) {
            receitas = realm.where(Receita.class).findAll();
            // Recipes start with the name message, as in the range dialog.
            n_ordem = 1;
            handler.post(runnableReceitas);
        }
        if (boolean_tratos) {
            tratos = realm.where(Trato.class).findAll();
            long_lotes = new long[15];
            // The first trato's lote ids are built here because runnableTrato only reads
            // long_lotes.
            for (int y = 0; y < 15; y++) {
                long_lotes[y] = tratos.get(i).getLotes().get(y).getId();
            }
            handler.post(runnableTrato);
        }
    }

    /**
     * Resets every phase range to 1 to 15 and starts with items. The progress dialog opens before
     * the posted runnable runs, because handler.post defers it on this looper, so tv_aguarde
     * exists before any reply arrives.
     */
    public void enviarTodos(View v) {
        boolean_todos = true;
        boolean_itens = true;
        erro = 0;
        i = 1;
        lotes_size = 15;
        receitas_size = 15;
        tratos_size = 15;
        todos();
        openDialog();

    }


    /**
     * Ticks every 500 ms, so sends are about 2.5 s apart and the loop gives up after about 17.5 s
     * without a reply. It sends whichever message n_ordem points to, and sends nothing once i is
     * past receitas_size.
     */
    private Runnable runnableReceitas = new Runnable() {
        @Override
        public void run() {
            if (erro >= 35) {
                closeDialog2();
                handler.removeCallbacks(runnableReceitas);
                boolean_receitas = false;
                Toast.makeText(EnviarDadosActivity.this, "Erro! Tente enviar novamente.", Toast.LENGTH_SHORT).show();
            } else {
                if (i <= receitas_size && (erro == 0 || (erro == 5 || erro == 10 || erro == 15 || erro == 20 || erro == 25 || erro == 30))) {
                    if (n_ordem == 0) {
                        int z = 0;
                        receita_dados = new int[30];
                        for (int y = 0; y < 15; y++) {
                            receita_dados[z] = (int) receitas.get(i).getItems().get(y).getId();
                            z++;
                            receita_dados[z] = (int) (receitas.get(i).getPesos().get(y) * 10);
                            z++;

                        }
                        Client c4 = new Client("41,41," + i + "," + Arrays.toString(receita_dados).replace("[", "").replace("]", "").replace(" ", "") + "," + 1 + ",C");
                        c4.start();
                    }
                    if (n_ordem == 1) {
                        Client c3 = new Client("42,42," + i + "," + receitas.get(i).getNome() + "," + 1 + ",C");
                        c3.start();
                    }
                }
                erro++;
                handler.postDelayed(runnableReceitas, 500);
            }
        }
    };

    /**
     * Sends the name, the recipe id and the 15 lote ids of trato i. long_lotes must already belong
     * to trato i because it is not rebuilt here.
     */
    private Runnable runnableTrato = new Runnable() {
        @Override
        public void run() {
            if (erro >= 35) {
                closeDialog2();
                handler.removeCallbacks(runnableTrato);
                boolean_tratos = false;
                Toast.makeText(EnviarDadosActivity.this, "Erro! Tente enviar novamente.", Toast.LENGTH_SHORT).show();
            } else {
                if (erro == 0 || (erro == 5 || erro == 10 || erro == 15 || erro == 20 || erro == 25 || erro == 30)) {
                    Client c5 = new Client("51,51," + i + "," + tratos.get(i).getNome() + "," + tratos.get(i).getReceita().getId() + ","
                            + Arrays.toString(long_lotes).replace("[", "").replace("]", "").replace(" ", "") + "," + 1 + ",C");
                    c5.start();
                }
                erro++;
                handler.postDelayed(runnableTrato, 150);
            }
        }
    };


    /**
     * dado picks the phase: 1 for lotes, 2 for receitas, 3 for tratos. Both fields start at the
     * full range of 1 to 15.
     */
    public void openDialogDados(int dado) {
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.selecionar_envio);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inicio_dados = mDialog.findViewById(R.id.inicio_dados);
        fim_dados = mDialog.findViewById(R.id.fim_dados);
        inicio_dados.setText(String.valueOf(1));
        fim_dados.setText(String.valueOf(15));
        Button x = mDialog.findViewById(R.id.x);
        Button ok = mDialog.findViewById(R.id.ok);

        x.setOnClickListener(view -> closeDialog2());

        // The checks run in order and stop at the first that fails: empty fields, start greater
        // than end, then each bound outside 1 to 15. For example, start 9 and end 4 puts the error
        // on the end field.
        ok.setOnClickListener(view -> {
            // The layout's input type keeps the fields numeric; an emptied field is refused first.
            if (inicio_dados.getText().toString().isEmpty()) {
                inicio_dados.setError("O dado inicial deve ser no mínimo 1 e no máximo 15");
            } else if (fim_dados.getText().toString().isEmpty()) {
                fim_dados.setError("O dado final deve ser no mínimo 1 e no máximo 15");
            } else if (Integer.parseInt(inicio_dados.getText().toString()) > Integer.parseInt(fim_dados.getText().toString())) {
                fim_dados.setError("O dado final deve ser maior ou igual ao dado inicial.");
            } else if (Integer.parseInt(inicio_dados.getText().toString()) < 1 || Integer.parseInt(inicio_dados.getText().toString()) > 15) {
                inicio_dados.setError("O dado inicial deve ser no mínimo 1 e no máximo 15");
            } else if (Integer.parseInt(fim_dados.getText().toString()) < 1 || Integer.parseInt(fim_dados.getText().toString()) > 15) {
                fim_dados.setError("O dado final deve ser no mínimo 1 e no máximo 15");
            } else {
                // The range dialog is dismissed before openDialog replaces mDialog. Both dialogs
                // use that field, and the later close calls can only dismiss the current one.
                if (dado == 1) {
                    closeDialog2();
                    openDialog();
                    lotes = realm.where(Lote.class).findAll();
                    i = Integer.parseInt(inicio_dados.getText().toString());
                    lotes_size = Integer.parseInt(fim_dados.getText().toString());
                    handler.post(runnableLotes);
                }
                if (dado == 2) {
                    boolean_receitas = true;
                    closeDialog2();
                    openDialog();
                    receitas = realm.where(Receita.class).findAll();
                    i = Integer.parseInt(inicio_dados.getText().toString());
                    receitas_size = Integer.parseInt(fim_dados.getText().toString());
                    n_ordem = 1;
                    handler.post(runnableReceitas);
                }
                if (dado == 3) {
                    boolean_tratos = true;
                    closeDialog2();
                    openDialog();
                    tratos = realm.where(Trato.class).findAll();
                    i = Integer.parseInt(inicio_dados.getText().toString());
                    tratos_size = Integer.parseInt(fim_dados.getText().toString());
                    // Built here for the first trato of the range because runnableTrato only reads
                    // long_lotes.
                    long_lotes = new long[15];
                    for (int y = 0; y < 15; y++) {
                        long_lotes[y] = tratos.get(i).getLotes().get(y).getId();
                    }
                    handler.post(runnableTrato);
                }
            }
        });
        mDialog.show();

    }

    /**
     * Replaces mDialog with the progress dialog and sets tv_aguarde, which atualiza writes
     * progress into. It must run before the first reply arrives.
     */
    public void openDialog() {
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.layout_dialog);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tv_aguarde = mDialog.findViewById(R.id.tv_aguarde);
        mDialog.show();
    }

    /**
     * Dismisses the current dialog without any message. It is used on a timeout and on cancel.
     */
    public void closeDialog2() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Used when a phase completes. It dismisses the progress dialog, then shows an alert asking
     * for the panel to be restarted. The local builder shadows the mDialog field.
     */
    public void closeDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
        mDialog.setTitle("ATENÇÃO");
        mDialog.setMessage("DESLIGUE E RELIGUE O PAINEL PARA QUE OS DADOS SEJAM CARREGADOS CORRETAMENTE.");
        mDialog.setPositiveButton("OK", null);
        AlertDialog dialog = mDialog.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.DKGRAY);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.LTGRAY);
    }

    /**
     * Opens AtualizarActivity only when the typed text equals the password shown in the message.
     * The toast reports the outcome in every case, including success.
     */
    public void atualizarPainel(View v) {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
        mDialog.setTitle("ATENÇÃO");
        mDialog.setMessage("DESEJA ATUALIZAR O SOFTWARE DO PAINEL?" +
                "\nAO DIGITAR A SENHA 1234 NO CAMPO ABAIXO, ESCOLHA O ARQUIVO .BIN, CLIQUE EM ENVIAR E AGUARDE A FINALIZAÇÃO DO PROCESSO." +
                "\nOBS: NECESSÁRIO ESTAR CONECTADO AO WI-FI DO PAINEL.\n");
        EditText text = new EditText(this);
        text.setTextSize(24);
        text.setBackgroundResource(R.drawable.background);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setHint("Digite a senha 1234");
        mDialog.setView(text);

        mDialog.setPositiveButton("SIM", (dialog1, which) -> {
            String res = "Senha correta.";
            if (text.getText().toString().length() > 0) {
                if (text.getText().toString().equals("1234")) {
                    Intent i = new Intent(this, AtualizarActivity.class);
                    startActivity(i);
                } else {
                    res = "Senha incorreta!";
                }
            } else {
                res = "Digite a senha!";
            }
            Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
        });

        mDialog.setNegativeButton("NÃO", (dialog1, which) -> {
            dialog1.dismiss();
        });
        AlertDialog dialog = mDialog.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.DKGRAY);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

    /**
     * When the password matches, sends the 11 message that asks the panel to restore its factory
     * data. No echo is awaited for it.
     */
    public void restaurar(View v) {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
        mDialog.setTitle("ATENÇÃO");
        mDialog.setMessage("DESEJA RESTAURAR OS DADOS DO PAINEL (DADOS DE FÁBRICA)?\nISSO APAGARÁ TODOS OS DADOS DO PAINEL." +
                "\nSENHA: 1234\n\n");
        EditText text = new EditText(this);
        text.setTextSize(24);
        text.setBackgroundResource(R.drawable.background);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setHint("Digite a senha 1234");
        mDialog.setView(text);

        mDialog.setPositiveButton("SIM", (dialog1, which) -> {

            String res = "Restauração em andamento.";
            if (text.getText().toString().length() > 0) {
                if (text.getText().toString().equals("1234")) {
                    Client c2 = new Client("11,11,1,C");
                    c2.start();
                } else {
                    res = "Senha incorreta!";
                }
            } else {
                res = "Digite a senha!";
            }

            Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
        });
        // An empty listener is enough because the dialog closes itself when a button is pressed.
        mDialog.setNegativeButton("NÃO", (dialog1, which) -> {
        });

        AlertDialog dialog = mDialog.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.DKGRAY);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.LTGRAY);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.DKGRAY);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.LTGRAY);
    }

    /**
     * A new Server is built on every resume and given mainHandler so its messages reach
     * handleMessage. A failure to start it is only logged.
     */
    @Override
    protected void onResume() {
        try {
            ser = new Server(6554, mainHandler);
            ser.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    /**
     * Closes the Server built in onResume. Any send loop on handler is not stopped here.
     */
    @Override
    public void onPause() {
        try {
            if (ser != null) {
                ser.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // realm was opened in onCreate. Results read from it must not be used after this, so the
        // send loops stop first.
        handler.removeCallbacksAndMessages(null);
        realm.close();

    }

    /**
     * Finishes the activity. onDestroy then clears the loops and closes realm.
     */
    public void voltar(View v) {
        finish();
    }
}
