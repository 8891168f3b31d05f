/*
 * Pushes the local Realm records for items, lots, recipes and tratos to a panel over UDP as a
 * chain of text packets, each acknowledged before the next one is built. A button handler stores
 * the first packet in pacote and posts runnable, which calls client every 500 ms. client sends the
 * packet, waits briefly for a reply on a second port, and passes the reply to atualiza on the main
 * thread. atualiza reads the echoed command code, stops the resend loop, then either builds the
 * group's next packet or ends the group, and saves the finish time in SharedPreferences so
 * onCreate can show it on a later visit. The enviar_todos flag links the four groups into one run;
 * the screen also guards a panel software update and a factory reset behind a typed password.
 */
package com.telnemex.appbalanca;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.realm.Realm;
import io.realm.RealmList;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.Item;
import models.Lote;
import models.Receita;
import models.Trato;

public class EnviarDadosNvsActivity extends AppCompatActivity {
    /**
     * Preferences file "APP", which holds the last completed send time of each group under the
     * keys declared below.
     */
    SharedPreferences datas;
    TextView tv_itens, tv_lotes, tv_receitas, tv_tratos, tv_todos;
    /**
     * Counts sends of the current packet that got no reply. It is reset to 0 whenever a new packet
     * starts or an acknowledgement arrives.
     */
    int erro = 0;
    /**
     * True only during a full send. atualiza then chains from the end of one group to the start of
     * the next instead of closing.
     */
    boolean enviar_todos = false;
    /**
     * Created while the activity is constructed on the main thread, so runnable and its reposts
     * run there, as do atualiza's changes to erro and pacote.
     */
    private final Handler handler = new Handler();
    // Resends the current packet every 500 ms until the panel answers or 10 attempts fail
    Runnable runnable = new Runnable() {
        public void run() {
            // erro is checked before sending, so the packet goes out for erro 0 through 10 and the
            // failure dialog appears on the eleventh pass, about 5.5 s after the first send.
            if (erro > 10) {
                closeDialog();
                handler.removeCallbacks(runnable);
                AlertDialog d = new AlertDialog.Builder(EnviarDadosNvsActivity.this)
                        .setTitle("NÃO FOI POSSÍVEL CONECTAR-SE!")
                        .setMessage("VERIFIQUE A CONEXÃO E TENTE NOVAMENTE.")
                        .setCancelable(false)
                        .setPositiveButton("Tentar novamente", (dialog, which) -> {
                            dialog.cancel();
                            // pacote is left unchanged, so a retry resends the stage that failed
                            // rather than restarting the group; openDialog also points tv_aguarde
                            // at the new dialog.
                            openDialog();
                            erro = 0;
                            handler.post(runnable);
                        })
                        .create();
                d.show();
                d.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.BLACK);
                d.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
            }
            else {
                // client returns at once; a reply, if any, comes later through atualiza, which
                // removes the repost queued just below.
                client(pacote);
                erro++;
                handler.postDelayed(this, 500);
            }
        }
    };
    Dialog mDialog;
    /**
     * Keys for each group's last completed send. data_todos is written only when a full send
     * reaches the final acknowledgement.
     */
    private static final String data_itens = "enviar_dataItensKey";
    private static final String data_lotes = "enviar_dataLotesKey";
    private static final String data_receitas = "enviar_dataReceitasKey";
    private static final String data_tratos = "enviar_dataTratosKey";
    private static final String data_todos = "enviar_dataTodosKey";
    Realm realm;
    TextView tv_aguarde;
    /**
     * The packet being sent: a three-digit command code written twice, a comma, then the payload
     * from one of the list builders.
     */
    String pacote;
    /**
     * portasmart is both the local port bound for sending and the destination port on the panel;
     * replies are awaited on local port portaplaca.
     */
    int portasmart = 5554, portaplaca = 6554;
    /**
     * Read once when the instance is built, so a later reassignment of AppBalanca.ip_balanca
     * reaches only a new instance of this screen.
     */
    String serverAddress = AppBalanca.ip_balanca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enviar_dados_nvs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Turns off every StrictMode thread check for the main thread, so disk or network calls
        // made there are not flagged or penalized.
        StrictMode.ThreadPolicy policy = new  StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        tv_itens = findViewById(R.id.tv_itens_enviar);
        tv_lotes = findViewById(R.id.tv_lotes_enviar);
        tv_receitas = findViewById(R.id.tv_receitas_enviar);
        tv_tratos = findViewById(R.id.tv_tratos_enviar);
        tv_todos = findViewById(R.id.tv_todos_enviar);
        datas = getSharedPreferences("APP", 0);
        // Each label is changed only when its key exists, so a group that was never sent keeps the
        // visibility the layout gives it.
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
        // Opened here and closed in onDestroy. Realm instances belong to the thread that opened
        // them, and every list builder that queries this one runs on the main thread, from dialog
        // buttons or from atualiza.
        realm = Realm.getDefaultInstance();
    }

    /**
     * Acts only when the reply's first two fields are the same code from 114 to 123; any other
     * reply is ignored and the resend loop keeps running. Each match resets erro, cancels the
     * pending resend and either posts the next packet at once or ends the group with closeDialog2.
     * Groups chain 114, then 115, 116, 117, then 118, 119, 120, then 121, 122, 123; a group's last
     * code moves on to the next group only when enviar_todos is set.
     */
    private void atualiza(String recebido) {
        // The string spans the whole 32-byte buffer, so unused zero bytes stay in the last field.
        // The code therefore has to be followed by a comma for the second field to equal it
        // exactly, as in "114,114,1".
        String[] separa = recebido.split(",");
        if (separa[0].equals("114") && separa[1].equals("114")) {
            erro = 0;
            handler.removeCallbacks(runnable);
            // In an items-only send the group ends here; in a full send it goes on with the same
            // first packet that enviarLotes would send.
            if (enviar_todos) {
                tv_aguarde.setText("Enviando nomes dos lotes");
                pacote = "115,115," + nomesLotes() + ";";
                handler.post(runnable);
            }
            else {
                closeDialog2();
            }
            // The time is saved after the next packet is posted, but post only queues runnable, so
            // the first send of that packet happens after this method returns.
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            final String d = f.format(date);
            SharedPreferences.Editor editor = datas.edit();
            editor.putString(data_itens, d);
            editor.apply();
            tv_itens.setVisibility(View.VISIBLE);
            tv_itens.setText("ÚLTIMO ENVIO: " + d);
        }
        else if (separa[0].equals("115") && separa[1].equals("115")) {
            erro = 0;
            handler.removeCallbacks(runnable);
            tv_aguarde.setText("Enviando pesos dos lotes");
            // The three lot packets number their entries with the same index i over the same
            // query, so weights and animal counts line up with the names by index.
            pacote = "116,116," + pesosLotes() + ",";
            handler.post(runnable);
        }
        else if (separa[0].equals("116") && separa[1].equals("116")) {
            erro = 0;
            handler.removeCallbacks(runnable);
            tv_aguarde.setText("Enviando número de animais dos lotes");
            pacote = "117,117," + animaisLotes() + ",";
            handler.post(runnable);
        }
        else if (separa[0].equals("117") && separa[1].equals("117")) {
            erro = 0;
            handler.removeCallbacks(runnable);
            if (enviar_todos) {
                tv_aguarde.setText("Enviando nomes das receitas");
                pacote = "118,118," + nomesReceitas() + ";";
                handler.post(runnable);
            }
            else {
                // Lots-only send ends after the animal counts; the lots timestamp below is saved
                // in either case.
                closeDialog2();
            }
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            final String d = f.format(date);
            SharedPreferences.Editor editor = datas.edit();
            editor.putString(data_lotes, d);
            editor.apply();
            tv_lotes.setVisibility(View.VISIBLE);
            tv_lotes.setText("ÚLTIMO ENVIO: " + d);
        }
        else if (separa[0].equals("118") && separa[1].equals("118")) {
            erro = 0;
            handler.removeCallbacks(runnable);
            tv_aguarde.setText("Enviando itens das receitas");
            // Recipe item and weight payloads end with a period, not the comma or semicolon used
            // by the other packets.
            pacote = "119,119," + itensReceitas() + ".";
            handler.post(runnable);
        }
        else if (separa[0].equals("119") && separa[1].equals("119")) {
            erro = 0;
            handler.removeCallbacks(runnable);
            tv_aguarde.setText("Enviando pesos das receitas");
            pacote = "120,120," + pesosReceitas() + ".";
            handler.post(runnable);
        }
        else if (separa[0].equals("120") && separa[1].equals("120")) {
            erro = 0;
            handler.removeCallbacks(runnable);
            if (enviar_todos) {
                tv_aguarde.setText("Enviando nomes dos tratos");
                pacote = "121,121," + nomesTratos() + ";";
                handler.post(runnable);
            }
            else {
                closeDialog2();
            }
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            final String d = f.format(date);
            SharedPreferences.Editor editor = datas.edit();
            editor.putString(data_receitas, d);
            editor.apply();
            tv_receitas.setVisibility(View.VISIBLE);
            tv_receitas.setText("ÚLTIMO ENVIO: " + d);
        }
        else if (separa[0].equals("121") && separa[1].equals("121")) {
            erro = 0;
            handler.removeCallbacks(runnable);
            tv_aguarde.setText("Enviando receitas dos tratos");
            pacote = "122,122," + receitasTratos() + ",";
            handler.post(runnable);
        }
        else if (separa[0].equals("122") && separa[1].equals("122")) {
            erro = 0;
            handler.removeCallbacks(runnable);
            tv_aguarde.setText("Enviando lotes dos tratos");
            pacote = "123,123," + lotesTratos() + ".";
            handler.post(runnable);
        }
        else if (separa[0].equals("123") && separa[1].equals("123")) {
            erro = 0;
            handler.removeCallbacks(runnable);
            // The trato group is always the last stage, so the run ends here whichever button
            // started it.
            closeDialog2();
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            final String d = f.format(date);
            SharedPreferences.Editor editor = datas.edit();
            // A full send stores data_todos and data_tratos through one editor with the same time,
            // so both labels show the same moment.
            if (enviar_todos) {
                editor.putString(data_todos, d);
            }
            editor.putString(data_tratos, d);
            editor.apply();
            tv_tratos.setVisibility(View.VISIBLE);
            tv_tratos.setText("ÚLTIMO ENVIO: " + d);
            if (enviar_todos) {
                tv_todos.setVisibility(View.VISIBLE);
                tv_todos.setText("ÚLTIMO ENVIO: " + d);
            }
        }
    }

    /**
     * Items button: after the warning is confirmed, sends only the items group. Like the other
     * send buttons, it first dismisses any progress dialog left from an earlier run.
     */
    public void enviarItems(View v) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ATENÇÃO");
        builder.setCancelable(false);
        builder.setMessage("PARA COMUNICAR-SE COM O PAINEL É NECESSÁRIO O MESMO ESTAR NO MODO DE SINCRONIZAR DADOS.\nPARA ATIVAR O MODO ENTRE EM AJUSTES -> SINCRONIZAR DADOS.\nOS DADOS DO PAINEL SERÃO SUBSTITUIDOS.");
        builder.setPositiveButton("OK", (dialog1, which) -> {
            enviar_todos = false;
            openDialog();
            tv_aguarde.setText("Enviando nomes dos itens");
            // erro is reset before the first post so the new packet gets the full number of
            // attempts.
            erro = 0;
            pacote = "114,114," + nomesItens() + ";";
            handler.post(runnable);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

    public void enviarLotes(View v) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ATENÇÃO");
        builder.setCancelable(false);
        builder.setMessage("PARA COMUNICAR-SE COM O PAINEL É NECESSÁRIO O MESMO ESTAR NO MODO DE SINCRONIZAR DADOS.\nPARA ATIVAR O MODO ENTRE EM AJUSTES -> SINCRONIZAR DADOS.\nOS DADOS DO PAINEL SERÃO SUBSTITUIDOS.");
        builder.setPositiveButton("OK", (dialog1, which) -> {
            enviar_todos = false;
            openDialog();
            tv_aguarde.setText("Enviando nomes dos lotes");
            erro = 0;
            pacote = "115,115," + nomesLotes() + ";";
            handler.post(runnable);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

    public void enviarReceitas(View v) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ATENÇÃO");
        builder.setCancelable(false);
        builder.setMessage("PARA COMUNICAR-SE COM O PAINEL É NECESSÁRIO O MESMO ESTAR NO MODO DE SINCRONIZAR DADOS.\nPARA ATIVAR O MODO ENTRE EM AJUSTES -> SINCRONIZAR DADOS.\nOS DADOS DO PAINEL SERÃO SUBSTITUIDOS.");
        builder.setPositiveButton("OK", (dialog1, which) -> {
            enviar_todos = false;
            openDialog();
            tv_aguarde.setText("Enviando nomes das receitas");
            erro = 0;
            pacote = "118,118," + nomesReceitas() + ";";
            handler.post(runnable);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

    public void enviarTratos(View v) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ATENÇÃO");
        builder.setCancelable(false);
        builder.setMessage("PARA COMUNICAR-SE COM O PAINEL É NECESSÁRIO O MESMO ESTAR NO MODO DE SINCRONIZAR DADOS.\nPARA ATIVAR O MODO ENTRE EM AJUSTES -> SINCRONIZAR DADOS.\nOS DADOS DO PAINEL SERÃO SUBSTITUIDOS.");
        builder.setPositiveButton("OK", (dialog1, which) -> {
            enviar_todos = false;
            openDialog();
            tv_aguarde.setText("Enviando nomes dos tratos");
            erro = 0;
            pacote = "121,121," + nomesTratos() + ";";
            handler.post(runnable);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

    /**
     * Same start as enviarItems but with enviar_todos set, so atualiza chains all four groups from
     * this first packet.
     */
    public void enviarTodos(View v) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ATENÇÃO");
        builder.setCancelable(false);
        builder.setMessage("PARA COMUNICAR-SE COM O PAINEL É NECESSÁRIO O MESMO ESTAR NO MODO DE SINCRONIZAR DADOS.\nPARA ATIVAR O MODO ENTRE EM AJUSTES -> SINCRONIZAR DADOS.\nOS DADOS DO PAINEL SERÃO SUBSTITUIDOS.");
        builder.setPositiveButton("OK", (dialog1, which) -> {
            enviar_todos = true;
            openDialog();
            tv_aguarde.setText("Enviando nomes dos itens");
            erro = 0;
            pacote = "114,114," + nomesItens() + ";";
            handler.post(runnable);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

    /**
     * Builds the items payload: each entry is its index, a colon and the name right-padded with
     * spaces to 15 characters. For names "Milho" and "Soja" the result is "0:Milho" plus 10
     * spaces, then "1:Soja" plus 11 spaces. An empty table yields an empty payload.
     */
    private String nomesItens() {
        List<Item> items = realm.where(Item.class).findAll();
        String itensString = "";
        for (int i = 0; i < items.size(); i++) {
            String nome = items.get(i).getNome();
            // Padding is counted on the bare name before the index prefix, so entries from index
            // 10 on are one character longer. A name of 15 or more characters gets a negative
            // size, so it is neither padded nor cut.
            int size = 15 - nome.length();
            nome = i + ":" + nome;
            for (int j = 0; j < size; j++) {
                nome = nome + " ";
            }
            itensString = itensString + nome;
        }
        return itensString;
    }

    /**
     * Same layout as nomesItens, over the Lote records in query order.
     */
    private String nomesLotes() {
        List<Lote> lotes = realm.where(Lote.class).findAll();
        String lotesString = "";
        for (int i = 0; i < lotes.size(); i++) {
            String nome = lotes.get(i).getNome();
            int size = 15 - nome.length();
            nome = i + ":" + nome;
            for (int j = 0; j < size; j++) {
                nome = nome + " ";
            }
            lotesString = lotesString + nome;
        }
        return lotesString;
    }

    /**
     * Each entry is index, colon, weight, semicolon. The weight is multiplied by 10.0, so it is
     * joined as a double: a weight of 12.5 becomes "0:125.0;".
     */
    private String pesosLotes() {
        List<Lote> lotes = realm.where(Lote.class).findAll();
        String lotesString = "";
        for (int i = 0; i < lotes.size(); i++) {
            String nome = i + ":" + (lotes.get(i).getPeso() * 10.0) + ";";
            lotesString = lotesString + nome;
        }
        return lotesString;
    }

    /**
     * Each entry is index, colon, animal count, semicolon over the same Lote query, for example
     * "0:40;1:35;".
     */
    private String animaisLotes() {
        List<Lote> lotes = realm.where(Lote.class).findAll();
        String lotesString = "";
        for (int i = 0; i < lotes.size(); i++) {
            String nome = i + ":" + lotes.get(i).getAnimais() + ";";
            lotesString = lotesString + nome;
        }
        return lotesString;
    }

    /**
     * Same layout as nomesItens, over the Receita records.
     */
    private String nomesReceitas() {
        List<Receita> receitas = realm.where(Receita.class).findAll();
        String receitasString = "";
        for (int i = 0; i < receitas.size(); i++) {
            String nome = receitas.get(i).getNome();
            int size = 15 - nome.length();
            nome = i + ":" + nome;
            for (int j = 0; j < size; j++) {
                nome = nome + " ";
            }
            receitasString = receitasString + nome;
        }
        return receitasString;
    }

    /**
     * Each recipe gives "_", its index, a colon and 15 item ids; the first 14 ids end with a comma
     * and the last with a semicolon. Every recipe's item list needs at least 15 entries, since
     * get(j) is read for j from 0 to 14.
     */
    private String itensReceitas() {
        List<Receita> receitas = realm.where(Receita.class).findAll();
        String receitasString = "";
        for (int i = 0; i < receitas.size(); i++) {
            RealmList<Item> itens = receitas.get(i).getItems();
            String nome = "_" + i + ":";
            for (int j = 0; j < 15; j++) {
                if (j < 14) {
                    nome = nome + itens.get(j).getId() + ",";
                }
                else {
                    nome = nome + itens.get(j).getId() + ";";
                }
            }
            receitasString = receitasString + nome;
        }
        return receitasString;
    }

    /**
     * Same framing as itensReceitas, with each weight multiplied by 10 and cast to int, which
     * truncates: 1.25 gives 12 and 2.0 gives 20. Each recipe needs at least 15 weights.
     */
    private String pesosReceitas() {
        List<Receita> receitas = realm.where(Receita.class).findAll();
        String receitasString = "";
        for (int i = 0; i < receitas.size(); i++) {
            RealmList<Double> pesos = receitas.get(i).getPesos();
            String nome = "_" + i + ":";
            for (int j = 0; j < 15; j++) {
                if (j < 14) {
                    nome = nome + (int)(pesos.get(j) * 10) + ",";
                }
                else {
                    nome = nome + (int)(pesos.get(j) * 10) + ";";
                }
            }
            receitasString = receitasString + nome;
        }
        return receitasString;
    }

    /**
     * Same layout as nomesItens, over the Trato records.
     */
    private String nomesTratos() {
        List<Trato> tratos = realm.where(Trato.class).findAll();
        String tratosString = "";
        for (int i = 0; i < tratos.size(); i++) {
            String nome = tratos.get(i).getNome();
            int size = 15 - nome.length();
            nome = i + ":" + nome;
            for (int j = 0; j < size; j++) {
                nome = nome + " ";
            }
            tratosString = tratosString + nome;
        }
        return tratosString;
    }

    /**
     * Same framing as itensReceitas, using the ids of each trato's lots; each trato needs at least
     * 15 lots in its list.
     */
    private String lotesTratos() {
        List<Trato> tratos = realm.where(Trato.class).findAll();
        String tratosString = "";
        for (int i = 0; i < tratos.size(); i++) {
            RealmList<Lote> lotes = tratos.get(i).getLotes();
            String nome = "_" + i + ":";
            for (int j = 0; j < 15; j++) {
                if (j < 14) {
                    nome = nome + lotes.get(j).getId() + ",";
                }
                else {
                    nome = nome + lotes.get(j).getId() + ";";
                }
            }
            tratosString = tratosString + nome;
        }
        return tratosString;
    }

    /**
     * One entry per trato: index, colon, the id of its recipe and a semicolon, for example "0:7;".
     * Every trato needs a recipe set for getId to be read.
     */
    private String receitasTratos() {
        List<Trato> tratos = realm.where(Trato.class).findAll();
        String tratosString = "";
        for (int i = 0; i < tratos.size(); i++) {
            String nome = i + ":" + tratos.get(i).getReceita().getId() + ";";
            tratosString = tratosString + nome;
        }
        return tratosString;
    }

    /**
     * Opens AtualizarActivity only when the typed text equals the expected password. res starts as
     * the success text and is replaced on an empty or wrong entry, so exactly one toast shows
     * whichever branch runs.
     */
    public void atualizarPainel(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ATENÇÃO");
        builder.setMessage("DESEJA ATUALIZAR O SOFTWARE DO PAINEL?\n" +
                "AO DIGITAR A SENHA 1234 NO CAMPO ABAIXO, ESCOLHA O ARQUIVO .BIN, CLIQUE EM ENVIAR E AGUARDE A FINALIZAÇÃO DO PROCESSO.\n" +
                "OBS: NECESSÁRIO ESTAR CONECTADO AO WI-FI DO PAINEL.\n");
        final EditText text = new EditText(this);
        text.setTextSize(24);
        text.setBackgroundResource(R.drawable.background);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setHint("Digite a senha 1234");
        builder.setView(text);
        builder.setPositiveButton("SIM", (dialog1, which) -> {
            String res = "Senha correta.";
            if (text.getText().toString().length() > 0) {
                if (text.getText().toString().equals("1234")) {
                    startActivity(new Intent(this, AtualizarActivity.class));
                }
                else {
                    res = "Senha incorreta!";
                }
            }
            else {
                res = "Digite a senha!";
            }
            Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton("NÃO", (dialog1, which) -> dialog1.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(Color.DKGRAY);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

    /**
     * Sends the reset command once, with no resend loop or progress dialog, after the same kind of
     * password check as atualizarPainel.
     */
    public void restaurar(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ATENÇÃO");
        builder.setMessage("DESEJA RESTAURAR OS DADOS DO PAINEL (DADOS DE FÁBRICA)?\n" +
                "ISSO APAGARÁ TODOS OS DADOS DO PAINEL.\n" +
                "SENHA: 1234\n\n");
        final EditText text = new EditText(this);
        text.setTextSize(24);
        text.setBackgroundResource(R.drawable.background);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setHint("Digite a senha 1234");
        builder.setView(text);
        builder.setPositiveButton("SIM", (dialog1, which) -> {
            String res = "Restauração em andamento.";
            if (text.getText().toString().length() > 0) {
                if (text.getText().toString().equals("1234")) {
                    // client still hands any reply to atualiza; unless its first two fields form a
                    // matching code from 114 to 123, that changes no state or label.
                    client("11,11,1,C");
                }
                else {
                    res = "Senha incorreta!";
                }
            }
            else {
                res = "Digite a senha!";
            }
            Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton("NÃO", (dialog1, which) -> dialog1.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(Color.DKGRAY);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

    /**
     * Builds a fresh progress dialog on every call and points tv_aguarde at its text view, so
     * openDialog must run before any stage text is set.
     */
    public void openDialog() {
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.layout_dialog);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so it stays up during the loop until closeDialog or closeDialog2
        // dismisses it.
        mDialog.setCancelable(false);
        tv_aguarde = mDialog.findViewById(R.id.tv_aguarde);
        mDialog.show();
    }

    /**
     * Used when the attempts run out: hides progress without the success message.
     */
    public void closeDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Used when a group or a full run ends: hides progress and shows the confirmation.
     */
    public void closeDialog2() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ATENÇÃO");
        builder.setMessage("DADOS ENVIADOS.");
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

    /**
     * Back button: finishing leads to onDestroy, which stops the loop and closes Realm.
     */
    public void voltar(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The send loop stops with the screen, before the instance that it reads is closed.
        handler.removeCallbacksAndMessages(null);
        realm.close();
    }

    // Sends the packet to the panel over UDP and hands its reply to atualiza on the main thread
    private void client(String mensagem) {
        // A new single-thread executor is created for every packet and ends with it. Socket work
        // stays off the main thread, and the reply is handed back through a main-looper handler.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // Each send has its own sockets and packets, so overlapping sends never touch another
            // send's socket or buffer.
            DatagramSocket smart_socket = null, placa_socket = null;
            try {
                // The local port is fixed, so every packet leaves from portasmart; if that port is
                // still bound, the constructor throws and this attempt is skipped, leaving the
                // next tick to retry.
                smart_socket = new DatagramSocket(portasmart);
                InetAddress IPAddress = InetAddress.getByName(serverAddress);
                smart_socket.setReuseAddress(true);
                byte[] send_data = mensagem.getBytes();
                // The packet length is the byte count, so accented names go out whole.
                DatagramPacket send_packet = new DatagramPacket(send_data, send_data.length, IPAddress, portasmart);
                smart_socket.send(send_packet);
                // The send socket is closed before the reply socket opens; the second close in the
                // finally block does nothing on an already-closed socket.
                smart_socket.close();

                byte[] receiveData = new byte[32];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                placa_socket = new DatagramSocket(portaplaca);
                // Waits at most 500 ms, the same as the resend interval; a timeout throws, is
                // logged below and posts nothing.
                placa_socket.setSoTimeout(500);
                placa_socket.receive(receivePacket);
                if (receivePacket != null) {
                    handler.post(() -> {
                        // Decoded with the platform's default charset before atualiza splits it.
                        String recebido = new String(receivePacket.getData());
                        atualiza(recebido);
                    });
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Both sockets are closed even after a failure or a timeout, so the next attempt
                // can bind ports 5554 and 6554 again.
                try {
                    if (smart_socket != null) {
                        smart_socket.close();
                    }
                    if (placa_socket != null) {
                        placa_socket.close();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // shutdown lets the queued task run to the end and then ends the thread; it accepts no
        // further tasks.
        executor.shutdown();
    }
}
