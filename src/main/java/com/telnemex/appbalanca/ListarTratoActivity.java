/*
 * Lists stored Trato records and, depending on the "carga" extra, either asks the scale to start
 * loading the tapped record or opens it for editing in AddTratoActivity. In load mode a tap sends
 * "92,92,<id>,1,C" through a Client. The Server on port 6554 passes the reply through mainHandler
 * to handleMessage and atualiza, which opens CargaActivity or shows an alert. If no reply arrives
 * within 1000 ms, tracked by recebeu, a connection alert appears. The Realm query, its listener
 * and the server are opened in onResume and released in onPause.
 */
package com.telnemex.appbalanca;

import adapters.TratoAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import conn.Client;
import conn.Server;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import models.FiltroTexto;
import models.Trato;

public class ListarTratoActivity extends AppCompatActivity implements Handler.Callback {

    Realm realm;
    Trato trato;
    ListView lv_tratos;
    TratoAdapter adapter;
    Intent i;
    /**
     * recebeu is cleared before each load request and set by a "92,92" reply. The click lambda,
     * the delayed check and atualiza all run on the main thread.
     */
    boolean carga, recebeu = false;
    Server server;
    public Handler mainHandler = new Handler(Looper.getMainLooper(), this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listar_trato);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initViews(); // Iniciar visualização do app.

        // Without the extra the screen opens in edit mode.
        carga = getIntent().getBooleanExtra("carga", false);
        adapter = new TratoAdapter();
        lv_tratos.setAdapter(adapter);
        lv_tratos.setOnItemClickListener((adapterView, view, i, l) -> {
            trato = (Trato) adapterView.getItemAtPosition(i);
            if (carga) {
                recebeu = false;
                // Example: the record with id 7 sends "92,92,7,1,C".
                Client client = new Client("92,92," + trato.getId() + ",1,C");
                client.start();
                final Handler handler = new Handler(Looper.getMainLooper());
                // One second after the request, the alert shows only if no "92,92" reply has set
                // recebeu in the meantime.
                handler.postDelayed(() -> { if (!recebeu) alerta("Verifique a conexão com a balança.");}, 1000);
            }
            else {
                // Edit mode builds the Intent first, because the dialog's CONTINUAR button starts
                // this field.
                this.i = new Intent(this, AddTratoActivity.class);
                this.i.putExtra("nome", trato.getNome());
                this.i.putExtra("idtrato", trato.getId());
                showDialog();
            }
        });
    }

    // Cria alerta de erro.
    private void alerta(String mensagem) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Atenção");
        alert.setMessage(mensagem);
        // The empty handler leaves the button with nothing to do but dismiss the dialog.
        alert.setPositiveButton("ok", (dialogInterface, i) -> {
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    // Manejador de mensagens recebidas do servidor
    @Override
    public boolean handleMessage(@NonNull Message message) {
        String data = (String) message.obj;
        atualiza(data);
        return false;
    }

    // Validação do trato.
    private void atualiza(String recebido) {
        String[] separa = recebido.split(",");
        if (separa[0].equals("92") && separa[1].equals("92")) {
            recebeu = true;
            // The third field decides: "92,92,3" starts the load, while "92,92,0" or a negative
            // value shows the edit alert.
            int n = Integer.parseInt(separa[2]);
            if (n > 0) iniciaCarga();
            else alerta("Não é possível iniciar carga! Edite seu trato.");
        }
    }

    // Inicia activity de carga.
    public void iniciaCarga() {
        // finish() only marks this screen for closing, so startActivity still runs and returning
        // from CargaActivity skips this list.
        finish();
        Intent i = new Intent(this, CargaActivity.class);
        startActivity(i);
    }

    // Cria Dialog de edição de trato
    public void showDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setTitle("NOVO TRATO");
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_alert_add);

        EditText nome = dialog.findViewById(R.id.nome);
        nome.setText(trato.getNome());
        nome.setSelection(nome.getText().length());
        Button salvar = dialog.findViewById(R.id.salvar);
        salvar.setText("CONTINUAR");
        Button voltar = dialog.findViewById(R.id.voltar);
        LinearLayout ll_lote = dialog.findViewById(R.id.ll_lote);

        ll_lote.setVisibility(View.GONE);

        voltar.setOnClickListener(v -> dialog.dismiss());
        salvar.setOnClickListener(v -> {
            // The name must be non-empty after trimming and must not be flagged by FiltroTexto,
            // whose verifica returning true rejects it.
            if (nome.getText().toString().trim().length() > 0) {
                if (!new FiltroTexto().verifica(nome.getText().toString().trim())) {
                    dialog.dismiss();
                    // Replaces the name extra set at the tap with the edited, untrimmed text.
                    i.putExtra("nome", nome.getText().toString());
                    startActivity(i);
                } else nome.setError("remova os caracteres especiais/acentos");
            } else nome.setError("digite o nome");
        });

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    // Instancia componentes visuais da activity.
    private void initViews() {
        lv_tratos = findViewById(R.id.lv_listar_tratos);
    }

    // Retorna para a activity anterior.
    public void voltar(View v) {
        finish();
    }

    // Kept in a field: Realm tells a listener only while its results are still referenced.
    private RealmResults<Trato> tratoRealmResults;
    private RealmChangeListener<RealmResults<Trato>> realmChangeListener = tratos -> {
        // With no records, the first async load already triggers this toast.
        if (tratos.size() < 1) {
            Toast.makeText(this, "Não há trato criado!", Toast.LENGTH_SHORT).show();
        }
        adapter.setData(tratos);
    };

    // Controle de activity resume
    @Override
    protected void onResume() {
        super.onResume();
        realm = Realm.getDefaultInstance();
        tratoRealmResults = realm
                .where(Trato.class)
                .sort("id")
                .greaterThan("id", 0)
                .findAllAsync();
        tratoRealmResults.addChangeListener(realmChangeListener);

        try {
            // A failure here is only printed, so later load requests end in the 1000 ms connection
            // alert.
            server = new Server(6554, mainHandler);
            server.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Controle de activity pause
    @Override
    protected void onPause() {
        super.onPause();
        // Every listener on the Realm is removed before closing, so the result listener cannot
        // fire after pause.
        realm.removeAllChangeListeners();
        realm.close();

        try {
            if (server != null) {
                // Frees port 6554 for the next resume or for another screen's Server.
                server.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
