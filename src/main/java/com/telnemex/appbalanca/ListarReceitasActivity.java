/*
 * Lists the stored Receita records and lets the user pick one to continue in AddReceitaActivity.
 * On each resume it opens the default Realm and starts an async query for records with id above 0,
 * sorted by id. The change listener pushes each result set into ReceitaAdapter. A tap stores the
 * record and builds the Intent, and showDialog lets the name be edited and checked before that
 * Intent is started. onPause removes the listeners and closes the Realm opened in onResume.
 */
package com.telnemex.appbalanca;

import adapters.ReceitaAdapter;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import models.FiltroTexto;
import models.Receita;

public class ListarReceitasActivity extends AppCompatActivity {

    Realm realm;
    Receita receita;
    ListView lv_receitas;
    ReceitaAdapter adapter;
    /**
     * Built by the list tap and started by the dialog, so showDialog relies on the tap having set
     * it first.
     */
    Intent i;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listar_receitas);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initViews(); // Iniciar visualização do app.

        adapter = new ReceitaAdapter();
        lv_receitas.setAdapter(adapter);
        lv_receitas.setOnItemClickListener((adapterView, view, i, l) -> {
            receita = (Receita) adapterView.getItemAtPosition(i);
            // The lambda's i is the row position, so the Intent field is reached through this.i.
            this.i = new Intent(this, AddReceitaActivity.class);
            // The dialog overwrites this "nome" extra with the edited text before the Intent
            // starts.
            this.i.putExtra("nome", receita.getNome());
            this.i.putExtra("idreceita", receita.getId());
            showDialog();
        });
    }

    // Cria Dialog de nova receita
    public void showDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setTitle("NOVA RECEITA");
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_alert_add);

        EditText nome = dialog.findViewById(R.id.nome);
        nome.setText(receita.getNome());
        nome.setSelection(nome.getText().length());
        Button salvar = dialog.findViewById(R.id.salvar);
        salvar.setText("CONTINUAR");
        Button voltar = dialog.findViewById(R.id.voltar);
        LinearLayout ll_lote = dialog.findViewById(R.id.ll_lote);

        ll_lote.setVisibility(View.GONE);

        voltar.setOnClickListener(v -> dialog.dismiss());
        salvar.setOnClickListener(v -> {
            // Both checks use the trimmed text, but the extra keeps the raw entry: " A1 " passes
            // as "A1" and is sent with its spaces.
            if (nome.getText().toString().trim().length() > 0) {
                // When verifica returns true the name is rejected with the special-characters
                // error; only false lets it through.
                if (!new FiltroTexto().verifica(nome.getText().toString().trim())) {
                    dialog.dismiss();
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
        lv_receitas = findViewById(R.id.lv_listar_receitas);
    }

    // Retorna para a activity anterior
    public void voltar(View v) {
        finish();
    }

    // Kept in a field: Realm tells a listener only while its results are still referenced.
    private RealmResults<Receita> receitaRealmResults;
    private RealmChangeListener<RealmResults<Receita>> realmChangeListener = receitas -> {
        // The first async load also reaches this listener, so with no records the toast appears on
        // each resume.
        if (receitas.size() < 1) {
            Toast.makeText(this, "Não há receita criada!", Toast.LENGTH_SHORT).show();
        }
        adapter.setData(receitas);
    };

    // Controle de activity resume
    @Override
    protected void onResume() {
        super.onResume();
        realm = Realm.getDefaultInstance();
        receitaRealmResults = realm
                .where(Receita.class)
                .sort("id")
                .greaterThan("id", 0)
                .findAllAsync();
        receitaRealmResults.addChangeListener(realmChangeListener);
     }

    // Controle de activity pause
    @Override
    protected void onPause() {
        super.onPause();
        // Removes every listener on this Realm, including the one on receitaRealmResults, before
        // closing, so none fires on a closed instance.
        realm.removeAllChangeListeners();
        realm.close();
    }

}
