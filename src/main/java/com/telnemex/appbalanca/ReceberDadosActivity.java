package com.telnemex.appbalanca;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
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
import io.realm.RealmList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import models.Carga;
import models.CargaAux;
import models.Descarga;
import models.DescargaAux;
import models.Item;
import models.Lote;
import models.Receita;
import models.Trato;

/**
 * Implements Handler.Callback so that mainHandler, bound to the main looper, delivers every reply
 * to handleMessage on the UI thread, where the views and the Realm instance from onCreate can be
 * used.
 */
public class ReceberDadosActivity extends AppCompatActivity implements Handler.Callback{

    /**
     * tv_aguarde belongs to the progress dialog and is only assigned in openDialog. The others
     * show the stored time of the last pull of each kind.
     */
    TextView tv_aguarde, tv_cargas, tv_descargas, tv_itens, tv_lotes, tv_receitas, tv_tratos, tv_todos;
    /**
     * Holds whichever dialog is current, either the progress dialog or the range picker, so that
     * closeDialog dismisses the right one.
     */
    private Dialog mDialog;
    /**
     * Received records wait in these unmanaged lists until a salvar method copies them into the
     * stored rows. Each one is replaced with a fresh list when its stage starts.
     */
    RealmList<Item> items;
    RealmList<Lote> lotes;
    RealmList<Receita> receitas;
    RealmList<Trato> tratos;
    /**
     * Finished carga and descarga records are collected here. A record is added only once its last
     * step is known.
     */
    List<CargaAux> cargas_aux;
    List<DescargaAux> descargas_aux;
    /**
     * The record whose steps are still arriving. It stays null until the first reply row of a
     * stage opens one.
     */
    CargaAux cargaAux;
    DescargaAux descargaAux;
    Realm realm;
    Receita receita;
    Trato trato;
    /**
     * The index sent in each request. It counts up from the first wanted record for items, lotes,
     * receitas and tratos. For cargas and descargas it starts at the count the peer reports.
     */
    long i;
    boolean boolean_itens = true, boolean_lotes = false, boolean_receitas = false, boolean_tratos = false, boolean_cargas = false, boolean_descargas = false, boolean_todos = false, tem_carga = false;
    /**
     * The range of positions a single-kind pull covers. For example, a range of 4 to 10 for lotes
     * gives inicial_size 4 and lotes_size 10.
     */
    int inicial_size, lotes_size, receitas_size, tratos_size;

    /**
     * Handed to the Server in onResume, so replies are handled on the main thread through
     * handleMessage.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper(), this);

/** STRINGS USADAS NO SALVAR E RECUPERAR OS DADOS **/
    public static final String data_itens = "receber_dataItensKey";
    public static final String data_lotes = "receber_dataLotesKey";
    public static final String data_receitas = "receber_dataReceitasKey";
    public static final String data_tratos = "receber_dataTratosKey";
    public static final String data_cargas = "receber_dataCargasKey";
    public static final String data_descargas = "receber_dataDescargasKey";
    public static final String data_todos = "receber_dataTodosKey";
    /**
     * The "APP" preferences file. It is read in onCreate and written at the end of each stage that
     * saves.
     */
    SharedPreferences datas;
    /**
     * Reused for every receita reply. Its elements are copied into a RealmList before the next
     * reply overwrites them.
     */
    Item items_array[] = new Item[15];  //ARRAY ONDE OS ITENS DA TABELA CORRELACIONAL SERÃO SALVOS (RECEITA)
    /**
     * Reused for every trato reply in the same way, with one slot for each of the 15 lote ids a
     * trato carries.
     */
    Lote lotes_array[] = new Lote[15];  //ARRAY ONDE OS LOTES DA TABELA CORRELACIONAL SERÃO SALVOS
    /**
     * The three per-step arrays of the carga being assembled, indexed by the step counter n. They
     * are replaced with new arrays whenever a new carga id starts.
     */
    int itens_int[] = new int[15];      //ARRAY COM OS ITENS GRAVADOS NA CARGA (RECEBIMENTO)
    int pesos_car_int[] = new int[15];  //ARRAY COM OS PESOS REALMENTE CARREGADO
    int pesos_rec_int[] = new int[15];  //ARRAY COM OS PESOS INFORMADOS NA RECEITA
    /**
     * Start and end times of each carga step. A null start time marks the first unused step when
     * the record is saved.
     */
    String hr_ini_string[] = new String[15], hr_fim_string[] = new String[15];  //HORAS INICIAL E FINAL
    /**
     * Per-step arrays of the descarga being assembled, filled like the carga arrays but indexed by
     * lote.
     */
    long lotes_des[] = new long[15];
    int pesos_car[] = new int[15], pesos_des[] = new int[15], animais[] = new int[15];
    String hr_ini_des[] = new String[15], hr_fim_des[] = new String[15];
    /**
     * Step index inside the current carga or descarga record. It is reset to 0 when a reply
     * carries a new record id.
     */
    int n = 0;
    /**
     * The 15 receita weights, each received as an integer count of tenths and divided by 10.0
     * here.
     */
    Double pesos_array[] = new Double[15];  // ARRAY DE PESOS DA RECEITA
    /**
     * Listens on port 6554 while the activity is resumed. It is closed in onPause.
     */
    Server ser;
    /**
     * Id of the record currently being assembled. 0 means that no record has been opened yet in
     * this stage.
     */
    int id_anterior = 0;
    /**
     * Count of 150 ms watchdog ticks since the last reply. atualiza sets it back to 0, so only
     * silence lets it grow.
     */
    int erro = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receber_dados);
        // Keeps the display on so a long transfer is not interrupted by the screen timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A permit-all thread policy lifts StrictMode's checks on the main thread, which includes
        // the network and disk checks.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        tv_itens = findViewById(R.id.tv_itens_receber);
        tv_lotes = findViewById(R.id.tv_lotes_receber);
        tv_receitas = findViewById(R.id.tv_receitas_receber);
        tv_tratos = findViewById(R.id.tv_tratos_receber);
        tv_cargas = findViewById(R.id.tv_cargas_receber);
        tv_descargas = findViewById(R.id.tv_descargas_receber);
        tv_todos = findViewById(R.id.tv_todos_receber);

        /** RECUPERA AS DATAS DOS ÚLTIMOS RECEBIMENTOS SALVAS **/
        datas = getSharedPreferences("APP", Context.MODE_PRIVATE);

        // Each label stays hidden unless that kind has been pulled before, and then it shows the
        // stored time.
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

        // The single Realm instance used by every salvar method. It is closed in onDestroy.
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
     * The watchdogs run on this handler, separate from mainHandler. This lets them be removed
     * without touching reply delivery.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /** RUNNABLES QUE ACOMPANHAM O RECEBIMENTO DE CADA TIPO DE DADO E REENVIAM O PEDIDO EM CASO DE DEMORA **/
    private Runnable runnableItems = new Runnable() {
        @Override
        public void run() {
            // The watchdog reposts itself every 150 ms. At the 10th and 20th silent tick (about
            // 1.5 s and 3 s without a reply) it resends the same request. At the 30th tick (about
            // 4.5 s) it gives up.
            if (erro < 30) {
                if (erro == 10 || erro == 20) {
                    new Client("20,20," + i + ",1,C").start();
                }
                // Items always cover a fixed 15 records, so the total is shown as 15.
                tv_aguarde.setText("Recebendo Item: " + i + "/" + 15);
                erro++;
                handler.postDelayed(runnableItems, 150);
            } else {
                // A failed item pull sets boolean_itens back to true, while the other watchdogs
                // clear their own flag on failure.
                closeDialog();
                handler.removeCallbacks(runnableItems);
                boolean_itens = true;
                Toast.makeText(ReceberDadosActivity.this, "Erro! Tente novamente.", Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Same retry rule as runnableItems, resending the lote request for the current i and showing
     * progress against lotes_size.
     */
    private Runnable runnableLotes = new Runnable() {
        @Override
        public void run() {
            if (erro < 30) {
                if (erro == 10 || erro == 20) {
                    new Client("30,30," + i + ",1,C").start();
                }
                erro++;
                tv_aguarde.setText("Recebendo Lote: " + i + "/" + lotes_size);
                handler.postDelayed(runnableLotes, 150);
            } else {
                closeDialog();
                handler.removeCallbacks(runnableLotes);
                boolean_lotes = false;
                Toast.makeText(ReceberDadosActivity.this, "Erro! Tente novamente.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same retry rule, for receitas, with progress shown against receitas_size.
     */
    private Runnable runnableReceitas = new Runnable() {
        @Override
        public void run() {
            if (erro < 30) {
                if (erro == 10 || erro == 20) {
                    new Client("40,40," + i + ",1,C").start();
                }
                tv_aguarde.setText("Recebendo Receita: " + i + "/" + receitas_size);
                erro++;
                handler.postDelayed(runnableReceitas, 150);
            } else {
                closeDialog();
                handler.removeCallbacks(runnableReceitas);
                boolean_receitas = false;
                Toast.makeText(ReceberDadosActivity.this, "Erro! Tente novamente.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same retry rule, for tratos, with progress shown against tratos_size.
     */
    private Runnable runnableTratos = new Runnable() {
        @Override
        public void run() {
            if (erro < 30) {
                if (erro == 10 || erro == 20) {
                    new Client("50,50," + i + ",1,C").start();
                }
                tv_aguarde.setText("Recebendo Trato: " + i + "/" + tratos_size);
                erro++;
                handler.postDelayed(runnableTratos, 150);
            } else {
                closeDialog();
                handler.removeCallbacks(runnableTratos);
                boolean_tratos = false;
                Toast.makeText(ReceberDadosActivity.this, "Erro! Tente novamente.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same retry rule, for carga rows. No total is shown because the stage ends when the peer
     * sends a 0 marker rather than at a known size.
     */
    private Runnable runnableCargas = new Runnable() {
        @Override
        public void run() {
            if (erro < 30) {
                if (erro == 10 || erro == 20) {
                    new Client("60,60," + i + ",1,C").start();
                }
                tv_aguarde.setText("Recebendo Carga: " + i);
                erro++;
                handler.postDelayed(runnableCargas, 150);
            } else {
                closeDialog();
                handler.removeCallbacks(runnableCargas);
                boolean_cargas = false;
                Toast.makeText(ReceberDadosActivity.this, "Erro! Tente novamente.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same retry rule, for descarga rows, which also end on a 0 marker.
     */
    private Runnable runnableDescargas = new Runnable() {
        @Override
        public void run() {
            if (erro < 30) {
                if (erro == 10 || erro == 20) {
                    new Client("70,70," + i + ",1,C").start();
                }
                tv_aguarde.setText("Recebendo Descarga: " + i);
                erro++;
                handler.postDelayed(runnableDescargas, 150);
            } else {
                closeDialog();
                handler.removeCallbacks(runnableDescargas);
                boolean_descargas = false;
                Toast.makeText(ReceberDadosActivity.this, "Erro! Tente novamente.", Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Override
    public boolean handleMessage(Message msg) {
        // The reply string travels in msg.obj. Returning false leaves the message unmarked as
        // handled.
        String data = (String) msg.obj;
        atualiza(data);

        return false;
    }


    private void atualiza (String recebido) {
        /** RECEBE OS FEEDBACKS DO CLIENT **/

        erro = 0;
        // Fields are taken by position. A reply shorter than its branch expects, or one with
        // non-numeric ids, throws here or below.
        String [] separa = recebido.split(",");

        /*************************** RECEBIMENTO DE ITEMS *******************************/
        if (separa[0].equals("20") && separa[1].equals("20")){    //RECEBIMENTO DE ITEM

            // Item reply layout: id, then name. The name is trimmed of padding.
            Item item = new Item();
            item.setId(Long.parseLong(separa[2]));     //ID DO ITEM
            item.setNome(separa[3].trim());  //NOME DO ITEM

            // A reply equal to one already held, by the model's own equality, is not added twice.
            // This can happen when a resent request and a late first reply both arrive.
            if (!items.contains(item)){ //SE AINDA NÃO CONTEM O ITEM LISTADO, ENTÃO ADICIONA PARA (SALVAR NO BD)
                items.add(item);
            }
            i++;    //SOMA MAIS UM A VARIAVEL DE SERVIDOR - QUE ELA PASSA PARA O CLIENT

            // i starts at 1, so after the 15th reply it becomes 16 and the stage ends.
            if(i > 15){ //SE CHEGAR ATÉ O FIM (após 15 voltas)
                handler.removeCallbacks(runnableItems);    //PARA O RUNNABLE

                if(!boolean_todos) { //FAZ SE A OPÇÃO NÃO FOR RECEBER TODOS (SE FOR "TODOS" VAI PULAR DIRETO PARA OS PROXIMOS!!
                    /** GRAVA O ITEM **/
                    closeDialog();  //FECHA O DIALOG DE "RECEBENDO ITEM...."
                    salvarItems(); //SALVA OS ITENS NO BD

                    //SALVA A DATA DO RECEBIMENTO
                    SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date date = new Date(System.currentTimeMillis());
                    String d = f.format(date);
                    SharedPreferences.Editor editor = datas.edit();
                    editor.putString(data_itens, d);
                    editor.apply();

                    tv_itens.setVisibility(View.VISIBLE);
                    tv_itens.setText("ÚLTIMO RECEBIMENTO: " + d);
                }
                if(boolean_todos) { //SE O BOOLEAN TODOS FOR TRUE (TEM QUE SETAR EM CADA FUNÇÃO
                    boolean_itens = false;
                    boolean_lotes = true;
                    i = 1;
                    todos();
                }
            }
            else {      //SE AINDA NÃO TERMINOU (e o i ainda está abaixo de 15) (após 1 a 14 voltas)
                // Posting to the main looper starts the next request only after this atualiza call
                // has returned.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        new Client("20,20," + i + ",1,C").start();     //CHAMA UMA NOVA VEZ A CLASSE CLIENT PRA PEGAR O PRÓXIMO ITEM
                    }
                });

            }
        }

        /*************************** RECEBIMENTO DE LOTES *******************************/
        if (separa[0].equals("30") && separa[1].equals("30")) { //RECEBE OS DADOS DE UM LOTE
            // Lote reply layout: id, name, weight in tenths, number of animals.
            Lote lote = new Lote();
            lote.setId(Long.parseLong(separa[2]));
            lote.setNome(separa[3].trim());
            // The weight is sent as an integer count of tenths: "4525" becomes 452.5.
            lote.setPeso(Integer.parseInt(separa[4]) / 10.0);
            lote.setAnimais(Integer.parseInt(separa[5]));
            if (!lotes.contains(lote)){
                lotes.add(lote);
            }
            i++;
            // The range end is inclusive. With lotes_size 10, the reply for lote 10 makes i 11 and
            // ends the stage.
            if(i > lotes_size) {    //SE JA PASSOU DA QTD DE LOTES QUE DEVE RECEBER

                handler.removeCallbacks(runnableLotes);   //TIRA O HANDLER DE REPETIR (PARA TODOS)

                if (!boolean_todos) {   //SE NÃO ESTIVER PEDINDO TODOS OS DADOS (MAS RECEBENDO SÓ LOTES), FAZ O SEGUINTE
                    salvarLotes();
                    closeDialog();

                    //SALVA A DATA DO RECEBIMENTO
                    SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date date = new Date(System.currentTimeMillis());
                    String d = f.format(date);
                    SharedPreferences.Editor editor = datas.edit();
                    editor.putString(data_lotes, d);
                    editor.apply();

                    tv_lotes.setVisibility(View.VISIBLE);
                    tv_lotes.setText("ÚLTIMO RECEBIMENTO: " + d);
                }

                if(boolean_todos) { //SE FOR TODOS OS DADOS
                    boolean_lotes = false;
                    boolean_receitas = true;
                    i = 1;
                    todos();
                }
            }
            else {
                // The next lote is requested straight from this handler, without the extra post
                // the items branch uses.
                new Client("30,30," + i + ",1,C").start();
            }
        }

        /*************************** RECEBIMENTO DE RECEITAS *******************************/
        if (separa[0].equals("40") && separa[1].equals("40")) { //RECEBE OS DADOS DE UMA RECEITA
            // Receita reply layout: id, name, then 15 pairs of item id and weight in tenths, which
            // fill fields 4 to 33.
            receita = new Receita();

            receita.setId(Long.parseLong(separa[2]));
            receita.setNome(separa[3].trim());
            // This local n shadows the step-counter field, so reading a receita leaves any carga
            // or descarga step state unchanged.
            int n = 4;
            // Every reply is read as exactly 15 pairs. An unused slot still has to arrive as a
            // parseable number.
            for (int j = 0; j < 15; j++) {     //somente a quantidade de itens q vai colocar(max = 15) - final do contador q separa o recebimento
                    Item item = new Item(); //instancia o item a ser recebido
                    item.setId(Long.parseLong(separa[n]));
                    items_array[j] = item;
                    n++;
                    pesos_array[j] = Integer.parseInt(separa[n]) / 10.0;
                    n++;
            }
            RealmList<Item> lista = new RealmList<>();
            // addAll copies the array's element references into the list, so reusing items_array
            // for the next receita does not change this one.
            lista.addAll(Arrays.asList(items_array));   //instancia o realm list a partir do array
            receita.setItems(lista);    //seta o array no objeto receita
            RealmList<Double> lista2 = new RealmList<>();
            lista2.addAll(Arrays.asList(pesos_array));
            receita.setPesos(lista2);

            if (!receitas.contains(receita)){ //SE AINDA NÃO CONTEM A RECEITA LISTADA, ENTÃO ADICIONA PARA (SALVAR NO BD)
                receitas.add(receita);
            }

            i++;
            // The end test works as for lotes, with receitas_size as the inclusive last position.
            if(i > receitas_size) {
                /** REMOVE A FUNÇÃO DE RECEBER **/
                handler.removeCallbacks(runnableReceitas);
                if(!boolean_todos) {
                    salvarReceitas();
                    closeDialog();
                    SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date date = new Date(System.currentTimeMillis());
                    String d = f.format(date);
                    SharedPreferences.Editor editor = datas.edit();
                    editor.putString(data_receitas, d);
                    editor.apply();
                    tv_receitas.setVisibility(View.VISIBLE);
                    tv_receitas.setText("ÚLTIMO RECEBIMENTO: " + d);
                }

                if(boolean_todos) {
                    boolean_receitas = false;
                    boolean_tratos = true;
                    i = 1;
                    todos();
                }
            }
            else {
                new Client("40,40," + i +",1,C").start();
            }

        }

        /*************************** RECEBIMENTO DE TRATOS *******************************/
        if (separa[0].equals("50") && separa[1].equals("50")) { //RECEBE OS DADOS DE UM TRATO
            // Trato reply layout: id, name, receita id, then 15 lote ids in fields 5 to 19.
            trato = new Trato();
            // The receita attached here carries only its id. salvarTratos later swaps it for a
            // stored row.
            Receita receita = new Receita();

            trato.setId(Long.parseLong(separa[2]));
            trato.setNome(separa[3].trim());

            receita.setId(Long.parseLong(separa[4]));
            trato.setReceita(receita);

            int n = 5;
            for (int j = 0; j < 15; j++) {     //somente a quantidade de lotes q vai colocar(max = 15) - final do contador q separa o recebimento
                Lote lote = new Lote(); //instancia o lote a ser recebido
                lote.setId(Long.parseLong(separa[n]));
                lotes_array[j] = lote;
                n++;
            }
            RealmList<Lote> lista = new RealmList<>();
            lista.addAll(Arrays.asList(lotes_array));   //instancia o realm list a partir do array
            trato.setLotes(lista);    //seta o array no objeto trato

            tratos.add(trato);

            i++;
            if(i > tratos_size) {
                /** REMOVE A FUNÇÃO DE RECEBER **/
                handler.removeCallbacks(runnableTratos);
                if(!boolean_todos) {
                    salvarTratos();
                    closeDialog();
                    SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date date = new Date(System.currentTimeMillis());
                    String d = f.format(date);
                    SharedPreferences.Editor editor = datas.edit();
                    editor.putString(data_tratos, d);
                    editor.apply();
                    tv_tratos.setVisibility(View.VISIBLE);
                    tv_tratos.setText("ÚLTIMO RECEBIMENTO: " + d);
                }
                else {
                    boolean_tratos = false;
                    boolean_cargas = true;
                    i = 1;
                    todos();
                }
            }
            else {
                new Client("50,50," + i +",1,C").start();
            }
        }

        /*************************** RECEBIMENTO DE CARGAS *******************************/
        if (separa[0].equals("60") && separa[1].equals("61")) { //RECEBE A QUANTIDADE DE CARGAS
            // Answer to "60,61,1,C": field 2 is the number of carga rows the peer holds. That
            // number becomes the first index sent.
            i = Integer.parseInt(separa[2]);     //QUANTIDADE DE REGISTROS DE CARGAS
            if (i > 0) {    //SE A QUANTIDADE DE CARGAS REGISTRADAS FOR MAIOR QUE 0
                // The watchdog is started before the first row request so silence is caught from
                // the start.
                handler.post(runnableCargas);  //RECEBIMENTO DE CARGAS
                new Client("60,60," + i + ",1,C").start();
            } else {   //SE NÃO JÁ FECHA O DIALOG
                handler.removeCallbacks(runnableCargas);
                if(!boolean_todos) {
                    Toast.makeText(ReceberDadosActivity.this, "Não há cargas registradas.", Toast.LENGTH_SHORT).show();
                    closeDialog();
                } else {
                    atualiza("60,60,0");   //SEM CARGAS: SEGUE COMO NO FIM DA LISTA, PARA AS DESCARGAS
                }
            }
        }

        /*************************** RECEBIMENTO DE DESCARGAS *******************************/
        if (separa[0].equals("70") && separa[1].equals("71")) {
            // The same count-then-rows handshake as cargas, for descargas.
            i = Integer.parseInt(separa[2]);
            if (i > 0){
                handler.post(runnableDescargas);
                new Client("70,70," + i +",1,C").start();
            } else {
                handler.removeCallbacks(runnableDescargas);
                if(!boolean_todos) {
                    Toast.makeText(ReceberDadosActivity.this, "Não há descargas registradas.", Toast.LENGTH_SHORT).show();
                    closeDialog();
                } else {
                    atualiza("70,70,0");   //SEM DESCARGAS: SEGUE COMO NO FIM DA LISTA, QUE SALVA TUDO
                }
            }
        }

        /********************************************************************************/
        if (separa[0].equals("60") && separa[1].equals("60"))   {  //RECEBIMENTO
            // A row with 0 in field 2 marks the end of the rows. The open record is then closed
            // and added, because only a new id closes one.
            if (Integer.parseInt(separa[2]) == 0) {  //Se já acabou todos adiciona a carga
                handler.removeCallbacks(runnableCargas);  //RECEBIMENTO DE CARGAS

                if(cargaAux != null) {
                    cargaAux.setHora_inicial(hr_ini_string);
                    cargaAux.setHora_final(hr_fim_string);
                    cargaAux.setIditem(itens_int);
                    cargaAux.setPeso_rec(pesos_rec_int);
                    cargaAux.setPeso_car(pesos_car_int);

                    cargas_aux.add(cargaAux);

                    if(!boolean_todos) { //SALVA APENAS QUANDO NÃO RECEBE TODOS

                        salvarCargas();
                        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        Date date = new Date(System.currentTimeMillis());
                        String d = f.format(date);
                        SharedPreferences.Editor editor = datas.edit();
                        editor.putString(data_cargas, d);
                        editor.apply();

                        tv_cargas.setVisibility(View.VISIBLE);
                        tv_cargas.setText("ÚLTIMO RECEBIMENTO: " + d);

                        closeDialog();
                    }
                }

                else if (!boolean_todos){
                    Toast.makeText(ReceberDadosActivity.this, "Não há cargas registradas.", Toast.LENGTH_SHORT).show();
                }

                handler.removeCallbacks(runnableCargas);
                if (boolean_todos) {
                    boolean_cargas = false;
                    boolean_descargas = true;
                    i = 1;
                    todos();    //SE FOR TODOS, ELE VAI RODAR AS DESCARGAS
                } else {
                    closeDialog();  //ISSO SÓ É FEITO SE NÃO FOR PARA RECEBER TODOS
                }
            }
            else {
                // Carga row layout: field 3 record id, 4 trato id, 5 receita id, 6 date, 7 and 8
                // start and end time, 9 item id, 10 receita weight, 11 loaded weight. Consecutive
                // rows with the same id are steps of one carga.
                if(id_anterior != Integer.parseInt(separa[3])){
                    // A changed id closes the previous record and adds it. For example, rows with
                    // ids 5, 5, 6 give carga 5 two steps and add it when id 6 arrives.
                    if(id_anterior != 0) {
                        cargaAux.setHora_inicial(hr_ini_string);
                        cargaAux.setHora_final(hr_fim_string);
                        cargaAux.setIditem(itens_int);
                        cargaAux.setPeso_rec(pesos_rec_int);
                        cargaAux.setPeso_car(pesos_car_int);

                        cargas_aux.add(cargaAux);
                    }
                    // Every new record starts at step 0 with empty arrays, the first of a run too,
                    // so nothing is left over from an earlier carga or descarga run.
                    n = 0;
                    itens_int = new int[15];
                    pesos_car_int = new int[15];
                    pesos_rec_int = new int[15];
                    hr_ini_string = new String[15];
                    hr_fim_string = new String[15];
                    id_anterior = Integer.parseInt(separa[3]);
                    cargaAux = new CargaAux();

                    cargaAux.setId(Integer.parseInt(separa[3]));

                    cargaAux.setIdtrato(Integer.parseInt(separa[4]));
                    cargaAux.setIdreceita(Integer.parseInt(separa[5]));

                    String data = separa[6];
                    cargaAux.setData(data);
                }

                // A record holds at most 15 steps. Any further rows with the same id are read but
                // not stored.
                if (n >= 0 && n < itens_int.length) {
                    hr_ini_string[n] = separa[7];
                    hr_fim_string[n] = separa[8];
                    itens_int[n] = Integer.parseInt(separa[9]);
                    // Weights are parsed as long and then narrowed to int.
                    pesos_rec_int[n] = (int) Long.parseLong(separa[10]);
                    pesos_car_int[n] = (int) Long.parseLong(separa[11]);
                    n++;
                }

                // i only tells the peer which row to send next. The stage ends on the 0 marker,
                // not on a count.
                i++;
                new Client("60,60," + i + ",1,C").start();     //VAI RECEBER A PRÓXIMA CARGA
            }
        }

        /*************************** RECEBIMENTO DE DESCARGAS *******************************/
        if (separa[0].equals("70") && separa[1].equals("70"))   {
            // Formats one timestamp for every key written in this branch. The editor is applied
            // once, after all the saves.
            if (Integer.parseInt(separa[2]) == 0) {  //Se já acabou todos adiciona a descarga e encerra o handler
                SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                Date date = new Date(System.currentTimeMillis());
                String d = f.format(date);
                SharedPreferences.Editor editor = datas.edit();
                // The save order matters. Receitas look up stored items, tratos look up lotes and
                // receitas, and cargas look up tratos, receitas and items, so each kind must be
                // written before the kinds that refer to it.
                if(boolean_todos) {

                    boolean_descargas = false;

                    editor.putString(data_itens, d);
                    salvarItems();

                    editor.putString(data_lotes, d);
                    salvarLotes();

                    editor.putString(data_receitas, d);
                    salvarReceitas();

                    editor.putString(data_tratos, d);
                    salvarTratos();

                    editor.putString(data_cargas, d);
                    salvarCargas();

                    editor.putString(data_todos, d);

                    tv_cargas.setVisibility(View.VISIBLE);
                    tv_itens.setVisibility(View.VISIBLE);
                    tv_lotes.setVisibility(View.VISIBLE);
                    tv_receitas.setVisibility(View.VISIBLE);
                    tv_tratos.setVisibility(View.VISIBLE);
                    tv_todos.setVisibility(View.VISIBLE);

                    tv_cargas.setText("ÚLTIMO RECEBIMENTO: " + d);
                    tv_itens.setText("ÚLTIMO RECEBIMENTO: " + d);
                    tv_lotes.setText("ÚLTIMO RECEBIMENTO: " + d);
                    tv_receitas.setText("ÚLTIMO RECEBIMENTO: " + d);
                    tv_tratos.setText("ÚLTIMO RECEBIMENTO: " + d);
                    tv_todos.setText("ÚLTIMO RECEBIMENTO: " + d);

                }
                if(descargaAux != null) {
                    descargaAux.setHora_inicial(hr_ini_des);
                    descargaAux.setHora_final(hr_fim_des);
                    descargaAux.setIdlote(lotes_des);
                    descargaAux.setAnimais(animais);
                    descargaAux.setPeso_des(pesos_des);
                    descargaAux.setPeso_car(pesos_car);

                    descargas_aux.add(descargaAux);

                    salvarDescargas();

                    editor.putString(data_descargas, d);
                    tv_descargas.setVisibility(View.VISIBLE);
                    tv_descargas.setText("ÚLTIMO RECEBIMENTO: " + d);
                }
                else if (!boolean_todos){
                    Toast.makeText(ReceberDadosActivity.this, "Não há descargas registradas.", Toast.LENGTH_SHORT).show();
                }
                // A single apply commits every key put above in one write.
                editor.apply();
                handler.removeCallbacks(runnableDescargas);
                if(boolean_todos) {
                    closeDialog2();
                }
                else {
                    closeDialog();
                }
            }
            else {
                // Descarga row layout: field 3 record id, 4 trato id, 5 date, 6 and 7 start and
                // end time, 8 lote id, 9 animals, 10 loaded weight, 11 discharged weight. It is
                // grouped by id as in cargas.
                if(id_anterior != Integer.parseInt(separa[3])){
                    if(id_anterior != 0) {
                        descargaAux.setHora_inicial(hr_ini_des);
                        descargaAux.setHora_final(hr_fim_des);
                        descargaAux.setIdlote(lotes_des);
                        descargaAux.setAnimais(animais);
                        descargaAux.setPeso_des(pesos_des);
                        descargaAux.setPeso_car(pesos_car);

                        descargas_aux.add(descargaAux);
                    }
                    n = 0;
                    lotes_des = new long[15];
                    pesos_car = new int[15];
                    pesos_des = new int[15];
                    animais = new int[15];
                    hr_ini_des = new String[15];
                    hr_fim_des = new String[15];
                    id_anterior = Integer.parseInt(separa[3]);
                    descargaAux = new DescargaAux();

                    descargaAux.setId(Integer.parseInt(separa[3]));

                    descargaAux.setIdtrato(Integer.parseInt(separa[4]));

                    String data = separa[5];
                    descargaAux.setData(data);
                }

                // As with cargas, only the first 15 steps of a record are kept.
                if (n >= 0 && n < lotes_des.length) {
                    String data = separa[6];
                    hr_ini_des[n] = data;
                    data = separa[7];
                    hr_fim_des[n] = data;
                    lotes_des[n] = Integer.parseInt(separa[8]);
                    animais[n] = Integer.parseInt(separa[9]);
                    pesos_car[n] = (int) Long.parseLong(separa[10]);
                    pesos_des[n] = (int) Long.parseLong(separa[11]);
                    n++;
                }

                i++;
                new Client("70,70," + i + ",1,C").start();     //VAI RECEBER A PRÓXIMA DESCARGA
            }
        }
    }

    /*************************** CONVERTE DATA DE STRING PARA LONG *******************************/
    public long converteData (String data) {
        // Parses a day-month-year string to epoch milliseconds at the start of that day in the
        // device time zone. It returns 0 when parsing fails.
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
        try {
            Date d = f.parse(data);
            return d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0L;
        }
    }

    /*************************** ITENS *******************************/
    public void salvarItems() {

        // Names are copied by position. The n-th stored item with id above 0 gets the name of the
        // n-th received item, and no row is created or deleted.
        List<Item> items1 = realm.where(Item.class).greaterThan("id", 0).findAll();
        realm.beginTransaction();
        for (int i = 0; i < items1.size(); i++) {
            items1.get(i).setNome(items.get(i).getNome());
        }
        realm.commitTransaction();
    }

    /**
     * Button handler for a 15-item pull. i starts at 1 and the watchdog is posted before the first
     * request so silence is counted from the start.
     */
    public void receberItems(View v) {
        boolean_todos = false;
        erro = 0;
        openDialog();
        items = new RealmList<>();  //INICIA UMA NOVA LISTA DE ITENS (APENAS PARA AGUARDAR OS DADOS, DEPOIS ESSA LISTA VAI SER SALVA NO BD)
        i = 1;
        handler.post(runnableItems);
        new Client("20,20," + i + ",1,C").start();

    }

    /*************************** LOTES *******************************/

    public void salvarLotes() {
        // Overwrites stored lotes by position. Stored position inicial_size-1 up to lotes_size-1
        // gets received lote 0 onward, so a range of 4 to 10 updates positions 3 to 9 with lotes 0
        // to 6.
        List<Lote> lotes1 = realm.where(Lote.class).greaterThan("id", 0).findAll();
        realm.beginTransaction();
        int j = 0;
        for (int i = inicial_size-1; i < lotes_size; i++){
            lotes1.get(i).setNome(lotes.get(j).getNome());
            lotes1.get(i).setAnimais(lotes.get(j).getAnimais());
            lotes1.get(i).setPeso(lotes.get(j).getPeso());
            j++;
        }
        realm.commitTransaction();
    }

    /**
     * Only opens the range picker. The pull itself starts from openDialogDados with x = 1.
     */
    public void receberLotes(View v) {
        boolean_todos = false;
        erro = 0;
        openDialogDados(1);
    }

    /*************************** RECEITAS *******************************/

    public void salvarReceitas() {
        // Overwrites stored receitas by position over the same inclusive range, setting name,
        // items and weights.
        List<Receita> receitas1 = realm.where(Receita.class).greaterThan("id", 0).findAll();
        realm.beginTransaction();
        int j = 0;
        for (int i = inicial_size-1; i < receitas_size; i++){
            receitas1.get(i).setNome(receitas.get(j).getNome());

            RealmList<Item> it = new RealmList<>();
            RealmList<Item> it2 = receitas.get(j).getItems();

            for (int k = 0; k < it2.size(); k++) {
                // Each received item holds only an id, so it is replaced by the stored Item with
                // that id. findFirst gives null when none matches.
                Item item = realm.where(Item.class).equalTo("id", it2.get(k).getId()).findFirst();
                it.add(item);
            }

            receitas1.get(i).setItems(it);
            receitas1.get(i).setPesos(receitas.get(j).getPesos());
            j++;
        }
        realm.commitTransaction();
    }

    /**
     * Opens the range picker with x = 2 for receitas.
     */
    public void receberReceitas(View v) {
        boolean_todos = false;
        erro = 0;
        openDialogDados(2);
    }

    /********************************** TRATOS **********************************/

    public void salvarTratos() {
        // Overwrites stored tratos by position over the chosen range. Their receita and lotes are
        // resolved against stored rows.
        List<Trato> tratos1 = realm.where(Trato.class).greaterThan("id", 0).findAll();
        List<Receita> receitas1 = realm.where(Receita.class).findAll();
        int j = 0;
        realm.beginTransaction();
        for (int i = inicial_size-1; i < tratos_size; i++){
            tratos1.get(i).setNome(tratos.get(j).getNome());
            // The receita is taken by position, not by query. The received receita id is used as
            // an index into all stored receitas, so id 3 picks the fourth row of that result.
            tratos1.get(i).setReceita(receitas1.get((int)tratos.get(j).getReceita().getId()));
            RealmList<Lote> lot = new RealmList<>();
            RealmList<Lote> lot2 = tratos.get(j).getLotes();

            for (int k = 0; k < lot2.size(); k++) {
                // Lote ids resolve to stored lotes the same way items do in salvarReceitas.
                Lote lote = realm.where(Lote.class).equalTo("id", lot2.get(k).getId()).findFirst();
                lot.add(lote);
            }

            tratos1.get(i).setLotes(lot);
            j++;
        }
        realm.commitTransaction();
    }

    /**
     * Opens the range picker with x = 3 for tratos.
     */
    public void receberTratos(View v) {
        boolean_todos = false;
        erro = 0;
        openDialogDados(3);
    }

/********************************** CARGAS **********************************/

    public void salvarCargas() {

        // Unlike the earlier kinds, cargas are inserted as new rows rather than overwriting
        // existing ones.
        RealmList<Carga> cargas = new RealmList<>();
        if (cargaAux != null ) {

            for (int i = 0; i < cargas_aux.size(); i++) {
                // Records whose id already exists are skipped, so pulling the same cargas again
                // adds nothing.
                if(realm.where(Carga.class).equalTo("id", cargas_aux.get(i).getId()).findAll().size() <= 0) {

                    Carga carga = new Carga();
                    RealmList<String> hora_inicial = new RealmList<>();
                    RealmList<String> hora_final = new RealmList<>();
                    RealmList<Item> items = new RealmList<>();
                    RealmList<Integer> pesos_rec = new RealmList<>();
                    RealmList<Integer> pesos_car = new RealmList<>();

                    Trato trato = realm.where(Trato.class).equalTo("id", cargas_aux.get(i).getIdtrato()).findFirst();
                    Receita receita = realm.where(Receita.class).equalTo("id", cargas_aux.get(i).getIdreceita()).findFirst();

                    carga.setId(cargas_aux.get(i).getId());
                    carga.setTrato(trato);
                    carga.setReceita(receita);
                    carga.setData(converteData(cargas_aux.get(i).getData()));

                    // Steps are copied until the first null start time, the first unused slot. A
                    // record with 3 steps fills slots 0 to 2, slot 3 is null, and 3 steps are
                    // stored.
                    for (int j = 0; j < cargas_aux.get(i).getIditem().length && cargas_aux.get(i).getHora_inicial()[j] != null; j++) {
                        Item item = realm.where(Item.class).equalTo("id", cargas_aux.get(i).getIditem()[j]).findFirst();
                        items.add(item);
                        pesos_rec.add(cargas_aux.get(i).getPeso_rec()[j]);
                        pesos_car.add(cargas_aux.get(i).getPeso_car()[j]);
                        hora_inicial.add(cargas_aux.get(i).getHora_inicial()[j]);
                        hora_final.add(cargas_aux.get(i).getHora_final()[j]);
                    }
                    carga.setPesos_car(pesos_car);
                    carga.setPesos_rec(pesos_rec);
                    carga.setItems(items);
                    carga.setHora_inicial(hora_inicial);
                    carga.setHora_final(hora_final);

                    cargas.add(carga);
                }
            }
        }
        if (cargas.size() > 0) {
            realm.beginTransaction();
            realm.insert(cargas);
            realm.commitTransaction();
            if(!boolean_todos) {
                Toast.makeText(ReceberDadosActivity.this, "Cargas importadas.", Toast.LENGTH_SHORT).show();
            }
        }
        else if (!boolean_todos){
            Toast.makeText(ReceberDadosActivity.this, "Nenhuma carga nova para importar.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Button handler for a carga pull. id_anterior is reset so the first row opens a new record,
     * and the first request asks only for the row count.
     */
    public void receberCargas (View v) {
        id_anterior = 0;
        boolean_todos = false;
        erro = 0;
        cargas_aux = new ArrayList<>();
        openDialog();
        handler.post(runnableCargas);
        new Client("60,61,1,C").start();
    }

/********************************** DESCARGAS **********************************/

    public void salvarDescargas() {

        // Builds new Descarga rows from the collected records, skipping ids already stored, just
        // as salvarCargas does for cargas.
        RealmList<Descarga> descargas = new RealmList<>();

            for (int i = 0; i < descargas_aux.size(); i++) {
                if(realm.where(Descarga.class).equalTo("id", descargas_aux.get(i).getId()).findAll().size() <= 0) {
                    Descarga descarga = new Descarga();
                    RealmList<String> hora_inicial = new RealmList<>();
                    RealmList<String> hora_final = new RealmList<>();
                    RealmList<Lote> lotes = new RealmList<>();
                    RealmList<Integer> animais = new RealmList<>();
                    RealmList<Integer> pesos_des = new RealmList<>();
                    RealmList<Integer> pesos_car = new RealmList<>();

                    Trato trato = realm.where(Trato.class).equalTo("id", descargas_aux.get(i).getIdtrato()).findFirst();
                    descarga.setId(descargas_aux.get(i).getId());
                    descarga.setTrato(trato);
                    descarga.setData(converteData(descargas_aux.get(i).getData()));

                    // Steps stop at the first null start time, as for cargas.
                    for (int j = 0; j < descargas_aux.get(i).getIdlote().length && descargas_aux.get(i).getHora_inicial()[j] != null; j++) {
                        Lote lote = realm.where(Lote.class).equalTo("id", descargas_aux.get(i).getIdlote()[j]).findFirst();
                        lotes.add(lote);
                        animais.add(descargas_aux.get(i).getAnimais()[j]);
                        pesos_des.add(descargas_aux.get(i).getPeso_des()[j]);
                        pesos_car.add(descargas_aux.get(i).getPeso_car()[j]);
                        hora_inicial.add(descargas_aux.get(i).getHora_inicial()[j]);
                        hora_final.add(descargas_aux.get(i).getHora_final()[j]);
                    }
                    descarga.setPesos_car(pesos_car);
                    descarga.setPesos_des(pesos_des);
                    descarga.setLotes(lotes);
                    descarga.setAnimais(animais);
                    descarga.setHora_inicial(hora_inicial);
                    descarga.setHora_final(hora_final);

                    descargas.add(descarga);
                }
            }
        if (descargas.size() > 0) {
            realm.beginTransaction();
            realm.insert(descargas);
            realm.commitTransaction();
            if(!boolean_todos) {
                Toast.makeText(ReceberDadosActivity.this, "Descargas importadas.", Toast.LENGTH_SHORT).show();
            }
        }
        else if(!boolean_todos){
            Toast.makeText(ReceberDadosActivity.this, "Nenhuma descarga nova para importar.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Button handler for a descarga pull, mirroring receberCargas with the "70,71" count request.
     */
    public void receberDescargas (View v) {
        id_anterior = 0;
        boolean_todos = false;
        erro = 0;
        descargas_aux = new ArrayList<>();
        openDialog();
        handler.post(runnableDescargas);
        new Client("70,71,1,C").start();
    }

    /**
     * Starts whichever stage flags are set: it clears that stage's list, posts its watchdog and
     * sends the first request. The stages clear their own flag before setting the next, so each
     * call starts one stage.
     */
    private void todos() {
        if(boolean_itens) {
            items = new RealmList<>();
            handler.post(runnableItems);
            new Client("20,20," + i + ",1,C").start();
        }
        if(boolean_lotes) {
            lotes = new RealmList<>();
            handler.post(runnableLotes);
            new Client("30,30," + i + ",1,C").start();
        }
        if(boolean_receitas) {
            receitas = new RealmList<>();
            handler.post(runnableReceitas);
            new Client("40,40," + i +",1,C").start();
        }
        if(boolean_tratos) {
            tratos = new RealmList<>();
            handler.post(runnableTratos);
            new Client("50,50," + i + ",1,C").start();
        }
        if(boolean_cargas) {
            cargas_aux = new ArrayList<>();
            handler.post(runnableCargas);
            id_anterior = 0;
            new Client("60,61,1,C").start();
        }
        if(boolean_descargas) {
            descargas_aux = new ArrayList<>();
            handler.post(runnableDescargas);
            id_anterior = 0;
            new Client("70,71,1,C").start();
        }
    }

    /**
     * Sets up a full run. Items start at 1, and lotes, receitas and tratos cover positions 1 to
     * 15.
     */
    public void receberTodos(View v) {
        boolean_todos = true;
        boolean_itens = true;
        erro = 0;

        // The other flags are assumed false here. They are cleared as each earlier stage ends or
        // when its watchdog gives up.
        i = 1;
        inicial_size = 1;
        lotes_size = 15;
        receitas_size = 15;
        tratos_size = 15;

        todos();

        openDialog();
    }

    /**
     * Asks for a start and end position before a lotes (x = 1), receitas (x = 2) or tratos (x = 3)
     * pull. The chosen values become both the first request index and the save range.
     */
    public void openDialogDados(final int x) {
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.selecionar_envio);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setCancelable(false);
        final EditText inicio_dados = mDialog.findViewById(R.id.inicio_dados);
        final EditText fim_dados = mDialog.findViewById(R.id.fim_dados);

        inicio_dados.setText(String.valueOf(1));
        fim_dados.setText(String.valueOf(15));

        Button x1 = mDialog.findViewById(R.id.x);
        Button ok = mDialog.findViewById(R.id.ok);

        x1.setOnClickListener(view -> {
            closeDialog();
        });

        ok.setOnClickListener(view -> {
            // Reset on every press. It keeps the start value only once the input passes every
            // check.
            inicial_size = 0;
            if (inicio_dados.getText().toString().isEmpty()) {
                inicio_dados.setError("O dado inicial deve ser no mínimo 1 e no máximo 15");
            } else if (fim_dados.getText().toString().isEmpty()) {
                fim_dados.setError("O dado final deve ser no mínimo 2 e no máximo 15");
            } else if (Integer.parseInt(inicio_dados.getText().toString()) > Integer.parseInt(fim_dados.getText().toString())) {
                fim_dados.setError("O dado final deve ser maior que o dado inicial.");
            } else {

                // Valid input is a start of 1 to 15 and an end of 2 to 15.
                if (Integer.parseInt(inicio_dados.getText().toString()) < 1 || Integer.parseInt(inicio_dados.getText().toString()) > 15) {

                    inicio_dados.setError("O dado inicial deve ser no mínimo 1 e no máximo 15");

                } else if (Integer.parseInt(fim_dados.getText().toString()) < 2 || Integer.parseInt(fim_dados.getText().toString()) > 15) {

                    fim_dados.setError("O dado final deve ser no mínimo 2 e no máximo 15");

                } else {

                    // The range picker is dismissed and replaced by the progress dialog before the
                    // first request, so mDialog then refers to the progress dialog.
                    if (x == 1) {
                        closeDialog();
                        openDialog();
                        lotes = new RealmList<>();  //INICIA UMA NOVA LISTA DE LOTES (APENAS PARA AGUARDAR OS DADOS, DEPOIS ESSA LISTA VAI SER SALVA NO BD)
                        // With start 4 and end 10, requests are sent for 4 through 10. The 10th
                        // reply ends the stage, and salvarLotes writes positions 3 to 9.
                        inicial_size = Integer.parseInt(inicio_dados.getText().toString());
                        i = Integer.parseInt(inicio_dados.getText().toString());
                        lotes_size = Integer.parseInt(fim_dados.getText().toString());
                        handler.post(runnableLotes);
                        new Client("30,30," + i + ",1,C").start();
                    }
                    if (x == 2) {
                        closeDialog();
                        openDialog();
                        receitas = new RealmList<>();  //INICIA UMA NOVA LISTA DE RECEITAS (APENAS PARA AGUARDAR OS DADOS, DEPOIS ESSA LISTA VAI SER SALVA NO BD)
                        inicial_size = Integer.parseInt(inicio_dados.getText().toString());
                        i = Integer.parseInt(inicio_dados.getText().toString());
                        receitas_size = Integer.parseInt(fim_dados.getText().toString());
                        handler.post(runnableReceitas);
                        new Client("40,40," + i + ",1,C").start();
                    }
                    if (x == 3) {
                        closeDialog();
                        openDialog();
                        tratos = new RealmList<>();  //INICIA UMA NOVA LISTA DE TRATOS (APENAS PARA AGUARDAR OS DADOS, DEPOIS ESSA LISTA VAI SER SALVA NO BD)
                        inicial_size = Integer.parseInt(inicio_dados.getText().toString());
                        i = Integer.parseInt(inicio_dados.getText().toString());
                        tratos_size = Integer.parseInt(fim_dados.getText().toString());
                        handler.post(runnableTratos);
                        new Client("50,50," + i + ",1,C").start();
                    }
                }
            }
        });
        mDialog.show();
    }

    /**
     * A fresh non-cancelable progress dialog each time. Its text view is what the watchdogs
     * update.
     */
    public void openDialog() {
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.layout_dialog);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setCancelable(false);
        // tv_aguarde must be set here before any watchdog tick runs, since every watchdog writes
        // to it.
        tv_aguarde = mDialog.findViewById(R.id.tv_aguarde);

        mDialog.show();
    }

    /**
     * Only the dialog currently held in mDialog is dismissed.
     */
    public void closeDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public void closeDialog2() {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        // This local builder shadows the mDialog field. Only the field's dialog was dismissed
        // above.
        AlertDialog.Builder mDialog = new AlertDialog.Builder(this);

        mDialog.setTitle("ATENÇÃO");
        mDialog.setMessage("DADOS RECEBIDOS.");

        mDialog.setPositiveButton("OK", null);

        AlertDialog dialog = mDialog.create();

        dialog.show();
        // The button is fetched after show(), because an AlertDialog creates its buttons only when
        // shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
    }

    /**
     * Back button handler. Leaving triggers onPause, which closes the Server.
     */
    public void voltar(View v){
        finish();
    }

    /**
     * A new Server on port 6554 starts on each resume, so replies are received only while the
     * activity is in the foreground. If creation fails, the error is printed and nothing arrives.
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

    @Override
    public void onPause() {
        try {
            // ser can be null when the Server could not be created in onResume.
            if (ser!= null)ser.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Releases the Realm instance opened in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reception loops stop before the instance that they save into is closed.
        handler.removeCallbacksAndMessages(null);
        realm.close();
    }
}
