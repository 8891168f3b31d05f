/*
 * Main menu that exchanges comma-separated text commands with the scale over sockets. On each
 * resume it opens a Server on port 6554 that reports to mainHandler, and it closes the Server on
 * pause. The carga, descarga, status and manual actions send a command through a Client, then set
 * bloq to ignore further taps and clear recebeu. handleMessage passes each reply to atualiza,
 * which sets recebeu and opens the matching screen or dialog, and a check posted two seconds later
 * warns if no reply came and clears bloq. On first run, or when no Item exists, the user picks 15
 * or 40 recipes and criarBd rebuilds the Realm database.
 */
package com.telnemex.appbalanca;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WAKE_LOCK;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import conn.Client;
import conn.Server;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;

import models.Item;
import models.Lote;
import models.Receita;
import models.Trato;

public class MainActivity extends AppCompatActivity implements Handler.Callback {

    //socket
    Server ser;

    /**
     * Cleared before each command and set by atualiza only when a matching reply is parsed; the
     * two-second check reads it to decide whether to warn about the connection.
     */
    boolean recebeu = false;
    /**
     * True from sending a command until its two-second check runs, so repeated taps send nothing
     * and start no second timer.
     */
    boolean bloq = false;

    ImageButton imageButton8;

    //preferencias
    SharedPreferences sharedPreferences;

    /**
     * 0 until a recipe count is chosen, then 1 for 15 recipes or 2 for 40; atualiza uses it to
     * decide how many fields a status reply must carry.
     */
    int versao_balanca = 0;

    /**
     * Bound to the main looper with this activity as callback, so messages sent to it from any
     * thread are handled in handleMessage on the UI thread, where activities and dialogs can be
     * started.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper(), this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        imageButton8 = findViewById(R.id.imageButton8);

        //permissoes de acesso
        Dexter.withContext(this).withPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, INTERNET,ACCESS_WIFI_STATE,ACCESS_NETWORK_STATE,ACCESS_FINE_LOCATION,WAKE_LOCK).withListener(new MultiplePermissionsListener() {
            // The report is not inspected, so the activity continues the same way whether
            // permissions are granted or denied.
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {

            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {

            }
        }).check();

        sharedPreferences = getSharedPreferences("APP",MODE_PRIVATE);

        //banco de dados
        versao_balanca = sharedPreferences.getInt("versao_balanca",0);

        Realm realm = Realm.getDefaultInstance();

        // Asks for the recipe count when no version was saved or when the Item table is empty; the
        // dialog cannot be cancelled, so a choice must be made and criarBd runs from its click.
        if(versao_balanca == 0 || realm.where(Item.class).findAll().size() < 1) {

            //*****************************COR DE FUNDO PERSONALIZADA DO ALERTDIALOG***************************
            ContextThemeWrapper cw = new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(cw);
            builder.setCancelable(false);
            builder.setTitle("QUANTAS RECEITAS A SUA BALANÇA POSSUI?");
            String[] itens;
            itens = new String[]{"15 receitas", "40 receitas"};
            builder.setItems(itens, (dialog,which)->{

                int quantidade, versao;
                // Choice 0 maps to 15 recipes and version 1, choice 1 to 40 recipes and version 2.
                quantidade = which==0?15:40;
                versao = which==0?1:2;

                criarBd(quantidade,versao);
            });
            AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ListView listView = dialog.getListView();
            listView.setDivider(new ColorDrawable(Color.LTGRAY));
            listView.setDividerHeight(3);
            dialog.show();
            //************************************************************************************************
        }
        // This instance served only the Item check; criarBd runs later from the dialog click and
        // opens its own instance.
        realm.close();

        //acesso ao grafico protegido por senha (toque longo)
        imageButton8.setOnLongClickListener(view -> {
            //caixa de dialogo
            android.app.AlertDialog.Builder mDialog = new android.app.AlertDialog.Builder(MainActivity.this);
            //titulo dialogo
            mDialog.setTitle("ATENÇÃO");
            //mensagem do dialogo
            mDialog.setMessage("DIGITE A SENHA PARA ACESSAR:\n\n");

            final EditText text = new EditText(MainActivity.this);
            text.setTextSize(24);
            text.setBackgroundResource(R.drawable.background);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setHint("Digite a senha");
            mDialog.setView(text);

            //implementando parametro
            mDialog.setPositiveButton("SIM", (dialog,which)->{
                String res = "Senha correta.";
                // Empty input shows a prompt, a non-matching entry shows an error, and only an
                // exact match with the fixed string opens MultiLineChartActivity; a toast appears
                // in every case.
                if(text.getText().toString().length() > 0) {
                    if (text.getText().toString().equals("2251")) {
                        startActivity(new Intent(MainActivity.this, MultiLineChartActivity.class));
                    } else
                        res = "Senha incorreta!";
                } else
                    res = "Digite a senha!";
                Toast.makeText(MainActivity.this, res, Toast.LENGTH_SHORT).show();
            });
            //botao cancelar
            mDialog.setNegativeButton("NÃO", (dialog,which)->{
                //cancelar dialogo
                dialog.dismiss();
            });
            //criar dialogo
            android.app.AlertDialog dialog = mDialog.create();
            //exibir dialogo
            dialog.show();
            // panels colors
            dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.DKGRAY);
            dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
            // Panels colors
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });

    }

    /**
     * Wipes every Realm object and creates records with ids 0 to quantidade inclusive, so 15
     * recipes yield 16 each of Item, Lote, Receita and Trato, with id 0 named NENHUM, then stores
     * versao in preferences and in versao_balanca.
     */
    private void criarBd(int quantidade, int versao) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        // The delete is committed in its own transaction before anything is created, so the
        // rebuild always starts from an empty database.
        realm.deleteAll();
        realm.commitTransaction();

        RealmList<Item> items = new RealmList<>();
        RealmList<Lote> lotes = new RealmList<>();
        RealmList<Trato> tratos = new RealmList<>();
        RealmList<Receita> receitas = new RealmList<>();
        RealmList<Double> pesos = new RealmList<>();
        RealmList<Item> items2 = new RealmList<>();
        RealmList<Lote> lotes2 = new RealmList<>();

        Receita receita0 = new Receita();
        // Fifteen zero weights; this same list is later set on every Receita.
        for(int i = 0; i < 15; i++) {
            pesos.add(0.0);
        }

        realm.beginTransaction();

        // The bound is inclusive: for quantidade 40 the loop runs 41 times, ids 0 to 40.
        for(int i = 0; i <= quantidade; i++) {
            if(i == 0) {
                Item item = realm.createObject(Item.class);
                item.setId(i);
                item.setNome("NENHUM");
                items.add(item);

                Lote lote = realm.createObject(Lote.class);
                lote.setId(i);
                lote.setNome("NENHUM");
                lote.setAnimais(0);
                lote.setPeso(0.0);
                lotes.add(lote);

                Receita receita = realm.createObject(Receita.class);
                receita.setId(i);
                receita.setNome("NENHUM");
                // items2 and lotes2 receive fifteen references to the NENHUM item and lote only on
                // this pass, and every later Receita and Trato is given these same lists.
                for(int j = 0; j < 15; j++) {
                    lotes2.add(lote);
                    items2.add(item);
                }
                receita.setPesos(pesos);
                receita.setItems(items2);
                receitas.add(receita);
                // Kept so every Trato, including those built on later passes, points to the id 0
                // Receita.
                receita0 = receita;

                Trato trato = realm.createObject(Trato.class);
                trato.setId(i);
                trato.setNome("NENHUM");
                trato.setReceita(receita0);
                trato.setLotes(lotes2);
                tratos.add(trato);
            }else {
                Item item = realm.createObject(Item.class);
                item.setId(i);
                // Ids below 10 get a leading zero, e.g. 7 becomes ITEM 07 while 12 stays ITEM 12;
                // Trato names are not padded.
                item.setNome("ITEM " + (i<10?("0"+i):i));
                items.add(item);

                Lote lote = realm.createObject(Lote.class);
                lote.setId(i);
                lote.setNome("LOTE " + (i<10?("0"+i):i));
                lote.setAnimais(0);
                lote.setPeso(0.0);
                lotes.add(lote);

                Receita receita = realm.createObject(Receita.class);
                receita.setId(i);
                receita.setNome("RECEITA " + (i<10?("0"+i):i));
                receita.setItems(items2);
                receita.setPesos(pesos);
                receitas.add(receita);

                Trato trato = realm.createObject(Trato.class);
                trato.setId(i);
                trato.setNome("TRATO "+i);
                trato.setReceita(receita0);
                trato.setLotes(lotes2);
                tratos.add(trato);
            }
        }

        // All four lists are written inside the same transaction as the created objects, so one
        // commit persists the whole set.
        realm.insert(items);
        realm.insert(lotes);
        realm.insert(tratos);
        realm.insert(receitas);
        realm.commitTransaction();
        realm.close();

        // Preferences are written only after the Realm commit, so if the rebuild throws first, the
        // next launch still sees version 0 and asks again.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("versao_balanca", versao);
        editor.apply();
        versao_balanca = versao;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The cast assumes msg.obj is a String; any other type throws ClassCastException, and a
        // null obj is ignored by atualiza.
        String data = (String) msg.obj;
        atualiza(data);
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

    /**
     * Matches the first two fields of a reply against four known code pairs; null input, fewer
     * than two fields or an unknown pair returns without setting recebeu, so the pending check
     * will warn about the connection.
     */
    private void atualiza(String recebido) {
        if(recebido == null)
            return;
        String[] separa = recebido.split(",");
        if(separa.length < 2)
            return;
        //carga
        if(separa[0].equals("92") && separa[1].equals("93") && separa.length > 2) {
            int n;
            try {
                // A non-numeric third field returns early without setting recebeu.
                n = Integer.parseInt(separa[2]);
            } catch (NumberFormatException e) {
                return;
            }
            recebeu = true;
            // A third field of 1 opens the trato list in carga mode, 2 opens CargaActivity
            // directly, any other number shows an alert; e.g. "92,93,2" opens CargaActivity.
            if(n == 1) {
                Intent intent = new Intent(MainActivity.this, ListarTratoActivity.class);
                intent.putExtra("carga", true);
                startActivity(intent);
            }else {
                if(n == 2)
                    startActivity(new Intent(MainActivity.this, CargaActivity.class));
                else
                    alerta("Não é possível iniciar carga! Edite o trato para carga.");
            }
        }

        //descarga
        if(separa[0].equals("93") && separa[1].equals("93") && separa.length > 2) {
            int n;
            try {
                n = Integer.parseInt(separa[2]);
            } catch (NumberFormatException e) {
                return;
            }
            recebeu = true;
            // Any positive count opens DescargaActivity, while 0 or a negative count shows the
            // alert asking to edit the trato.
            if (n > 0)
                startActivity(new Intent(MainActivity.this, DescargaActivity.class));
            else
                alerta("Não é possível iniciar descarga! Edite o trato usado na última carga.");
        }

        //status
        if(separa[0].equals("10") && separa[1].equals("10") && separa.length > (versao_balanca == 2 ? 5 : 4)) {
            // Version 2 replies need at least six fields because index 5 holds the entry count;
            // other versions need five; a shorter reply skips this branch and leaves recebeu
            // false.
            recebeu = true;
            String res;
            if(versao_balanca == 2)
                res = "Horímetro: "+separa[2]+" Hrs"+"\nNº Série: "+separa[3]+"\nVersão: "+separa[4]+"\nNº Entradas: "+separa[5];
            else
                res = "Horímetro: "+separa[2]+" Hrs"+"\nNº Série: "+separa[3]+"\nVersão: "+separa[4];
            alerta2(res);
        }

        //modo manual
        if(separa[0].equals("124") && separa[1].equals("124")) {
            // This reply needs no fields beyond the two codes.
            recebeu = true;
            startActivity(new Intent(MainActivity.this, ModoManualActivity.class));
        }
    }

    /**
     * Shows the status text in a large, horizontally centred view with no title; the leading
     * newline adds space above it.
     */
    private void alerta2(String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        final TextView text = new TextView(this);
        text.setText("\n"+message);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setTextSize(24);
        builder.setView(text);
        builder.setPositiveButton("OK", null);
        android.app.AlertDialog dialog = builder.create();
        dialog.show();

        // Dialog buttons exist only after show(), so the colour is set afterwards.
        Button b = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(Color.WHITE);
    }

    /**
     * Titled warning dialog used for rejected replies and connection timeouts.
     */
    private void alerta(String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Atenção");
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        android.app.AlertDialog dialog = builder.create();
        dialog.show();

        Button b = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(Color.WHITE);
    }

    /**
     * Sends the carga request and arms a two-second timeout, while the reply arrives separately
     * through handleMessage and atualiza.
     */
    public void carga(View v) {

        if(!bloq) {
            //aguarda nova resposta
            recebeu = false;
            //bloqueia
            bloq = true;

            Client c = new Client("92,93,1,C");
            c.start();

            // If recebeu is still false when this runs, the connection warning is shown; bloq is
            // cleared either way, so the buttons work again after two seconds.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if(!recebeu) {
                    alerta("Verifique a conexão com a balança.");
                }
                //desbloqueia
                bloq = false;
            }, 2000);
        }
    }

    /**
     * Unlike the other commands, the request and the bloq lock start only when the V10 notice is
     * confirmed, so dismissing the notice sends nothing.
     */
    public void manual(View v) {
        if(!bloq) {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("Atenção");
            builder.setMessage("Função disponível para balanças V10");
            builder.setPositiveButton("OK", (dialog,which)->{
                //aguarda nova resposta
                recebeu = false;
                //bloqueia
                bloq = true;

                Client c = new Client("124,124,1,C");
                c.start();

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if(!recebeu) {
                        alerta("Verifique a conexão com a balança.");
                    }
                    //desbloqueia
                    bloq = false;
                }, 2000);
            });
            android.app.AlertDialog dialog = builder.create();
            dialog.show();

            Button b = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            b.setTextColor(Color.WHITE);
        }
    }

    /**
     * Same send-and-timeout pattern as carga, using the descarga code.
     */
    public void descarga(View v) {
        if(!bloq) {
            //aguarda nova resposta
            recebeu = false;
            //bloqueia
            bloq = true;

            Client c = new Client("93,93,1,C");
            c.start();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if(!recebeu) {
                    alerta("Verifique a conexão com a balança.");
                }
                //desbloqueia
                bloq = false;
            }, 2000);
        }
    }

    public void ajustes(View v) {
        startActivity(new Intent(MainActivity.this, AjustesActivity.class));
    }

    /**
     * Same send-and-timeout pattern; a valid reply is shown by alerta2 rather than opening a
     * screen.
     */
    public void status(View v) {
        if(!bloq) {
            //aguarda nova resposta
            recebeu = false;
            //bloqueia
            bloq = true;

            Client c = new Client("10,10,1,C");
            c.start();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if(!recebeu) {
                    alerta("Verifique a conexão com a balança.");
                }
                //desbloqueia
                bloq = false;
            }, 2000);
        }
    }

    /**
     * The chosen index, 0 to 4 in list order, is passed as the manual extra to InstrucoesActivity.
     */
    public void manuais(View v) {

        //*****************************COR DE FUNDO PERSONALIZADA DO ALERTDIALOG***************************
        ContextThemeWrapper cw = new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        builder.setCancelable(true);
        builder.setTitle("Escolha o manual:");
        String[] itens = new String[]{"Aplicativo","Balança V9.0","Balança V9.1 - 1.3","Balança V9.1 - 2.0","Balança V9.1 - 2.2"};
        builder.setItems(itens, (dialog,which)->{
            Intent it = new Intent(MainActivity.this, InstrucoesActivity.class);
            it.putExtra("manual",which);
            startActivity(it);
        });
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(Color.LTGRAY));
        listView.setDividerHeight(3);
        dialog.show();
        //************************************************************************************************

    }

    public void relatorio(View v) {
        startActivity(new Intent(MainActivity.this, RelatorioActivity.class));
    }

    public void voltar(View v) {
        // Closes this activity and every activity below it in the same task.
        finishAffinity();
    }

    @Override
    protected void onResume() {
        try {
            // A new Server is created on every resume and closed in onPause, so the port is
            // listened on only while this screen is in the foreground; a failure to start is only
            // logged.
            ser = new Server(6554, mainHandler);
            ser.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            // The null check covers the case where the Server constructor threw before ser was
            // ever assigned.
            if(ser != null) {
                ser.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

}
