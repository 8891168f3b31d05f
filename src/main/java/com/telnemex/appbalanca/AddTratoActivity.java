/*
 * Edits one feed round (trato): it loads the round by the id passed in the intent, lets the user
 * reorder, replace or blank out its lots, lets them pick a recipe, and writes the result back. The
 * lots are copied into lotes_aux, a plain working list that every dialog edits by index and that
 * the list adapter redisplays. The stored trato stays untouched until salvar runs one Realm
 * transaction. A row tap records posicao and tamanho, which dialog and dialogEditar then read. The
 * Realm opened in onCreate is closed in onDestroy.
 */
package com.telnemex.appbalanca;

import adapters.LoteAdapter;
import adapters.ReceitaAdapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import models.Lote;
import models.Receita;
import models.Trato;

public class AddTratoActivity extends AppCompatActivity {

    private Realm realm;
    /**
     * Working copy of the trato's lots in display order; every move, replace and remove edits this
     * list, and only salvar copies it back to the trato.
     */
    private List<Lote> lotes_aux = new ArrayList<>();
    /**
     * Lots with id above 0, in query order; it backs the pick list in dialogEditar, so an index
     * chosen there is an index into this list.
     */
    List<Lote> lotes;
    private Trato trato;
    TextView tv_nome;
    Spinner spin_receita;
    Receita receita;
    ListView lv;
    Button voltar, salvar;
    LoteAdapter lista_lote_adapter;
    /**
     * Lot with id 0, which remove puts into a slot so the slot stays and the list keeps its
     * length.
     */
    Lote lote_nenhum;
    String nome;
    /**
     * Index into lotes of the pick-list choice; it is set by the edit button and again by each tap
     * in the pick list.
     */
    long pos = 0;
    /**
     * Row index and row count of the last tapped list row; the click listener sets both before
     * dialog opens.
     */
    int posicao, tamanho;
    long idtrato;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_trato);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tv_nome = findViewById(R.id.tv_nome_trato);
        spin_receita = findViewById(R.id.spin_receita_trato);
        lv = findViewById(R.id.lista_addtrato);

        nome = getIntent().getStringExtra("nome");
        tv_nome.setText("TRATO: " + nome);

        idtrato = getIntent().getLongExtra("idtrato", 0);

        realm = Realm.getDefaultInstance();

        // findFirst returns null when no trato has this id, so the intent must carry the id of an
        // existing trato; the extra defaults to 0.
        trato = realm.where(Trato.class).equalTo("id", idtrato).findFirst();

        lotes_aux.addAll(trato.getLotes());
        lotes = realm.where(Lote.class).greaterThan("id", 0).findAll();
        lote_nenhum = realm.where(Lote.class).equalTo("id", 0).findFirst();

        popularLista();

        lv.setOnItemClickListener((parent, view, position, id) -> {
            posicao = position;
            tamanho = parent.getCount();
            dialog();
        });

        voltar = findViewById(R.id.btn_voltar_trato);
        salvar = findViewById(R.id.btn_salvar_trato);


        List<Receita> receitas = realm.where(Receita.class).findAll();
        // With no recipes the spinner gets no adapter, so no selection fires and receita stays
        // null.
        if (!receitas.isEmpty()) {
            ReceitaAdapter adapter = new ReceitaAdapter();
            adapter.setData(receitas);
            spin_receita.setAdapter(adapter);
        } else
            Toast.makeText(this, "Cadastre receitas primeiro.", Toast.LENGTH_SHORT).show();

        spin_receita.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // receita always follows the spinner, and salvar stores whatever it holds.
                receita = (Receita) adapterView.getItemAtPosition(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Selects the spinner row whose index equals the stored recipe's id.
        spin_receita.setSelection((int) trato.getReceita().getId());
    }

    private void popularLista() {
        lista_lote_adapter = new LoteAdapter();
        lista_lote_adapter.setData(lotes_aux);
        lv.setAdapter(lista_lote_adapter);

    }

    private void dialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_editar_receita);
        Button edita, cima, baixo, remove, voltar;

        edita = dialog.findViewById(R.id.editar);
        cima = dialog.findViewById(R.id.mover_cima);
        baixo = dialog.findViewById(R.id.mover_baixo);
        remove = dialog.findViewById(R.id.remover);
        voltar = dialog.findViewById(R.id.voltar);

        // With one row neither move applies. For example, posicao 0 of tamanho 3 hides only up,
        // and posicao 2 of 3 hides only down.
        if (tamanho < 2) {
            cima.setVisibility(View.GONE);
            baixo.setVisibility(View.GONE);
        }
        if (posicao + 1 == 1) cima.setVisibility(View.GONE);
        if (posicao + 1 == tamanho) baixo.setVisibility(View.GONE);

        edita.setOnClickListener(v -> {
            // The preselected choice is the lot's place in the pick list, which holds ids above 0
            // (ids may have gaps); the "none" lot maps to index 0.
            Lote aux = lotes_aux.get(posicao);
            if (aux.getId() > 0)
                pos = lotes.indexOf(aux);
            else pos = 0;

            dialog.dismiss();
            dialogEditar();
        });

        baixo.setOnClickListener(v -> {
            Lote lote_aux = lotes_aux.get(posicao);
            // Swaps rows posicao and posicao+1; the down button is hidden on the last row, so
            // posicao+1 stays in range.
            lotes_aux.set(posicao, lotes_aux.get(posicao + 1));
            lotes_aux.set(posicao + 1, lote_aux);

            lista_lote_adapter.setData(lotes_aux);

            dialog.dismiss();
        });

        cima.setOnClickListener(v -> {
            Lote lote_aux = lotes_aux.get(posicao);
            // Swaps rows posicao and posicao-1; the up button is hidden on the first row, so
            // posicao-1 stays in range.
            lotes_aux.set(posicao, lotes_aux.get(posicao - 1));
            lotes_aux.set(posicao - 1, lote_aux);

            lista_lote_adapter.setData(lotes_aux);

            dialog.dismiss();
        });

        remove.setOnClickListener(v -> {
            lotes_aux.set(posicao, lote_nenhum);
            lista_lote_adapter.setData(lotes_aux);

            dialog.dismiss();
        });

        voltar.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void dialogEditar() {
        ContextThemeWrapper cw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);

        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        builder.setTitle("Selecione um lote:");
        builder.setCancelable(false);

        String nomes[] = new String[lotes.size()];
        int j = 0;
        for (Lote i : lotes) {
            nomes[j] = i.getNome();
            j++;
        }

        // The checked row starts at pos and each tap overwrites pos, so OK uses the last tap,
        // while CANCELAR leaves the list unchanged.
        builder.setSingleChoiceItems(nomes, (int) pos, (dialog, which) -> pos = which);

        builder.setNegativeButton("CANCELAR", null);

        builder.setPositiveButton("OK", (dialog, which) -> {
            // Replaces the tapped row with the chosen lot; for example, pos 2 puts the third lot
            // of lotes into slot posicao.
            Lote lote = lotes.get((int) pos);
            lotes_aux.set(posicao, lote);

            lista_lote_adapter.setData(lotes_aux);

            Toast.makeText(this, "Lote '" + lote.getNome() + "' adicionado.", Toast.LENGTH_SHORT).show();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void salvar(View v) {
        // Builds a RealmList from the working list in its current order, including any "none"
        // slots.
        RealmList<Lote> lotes = new RealmList<>();
        lotes.addAll(lotes_aux);

        // Lots, recipe and name are written in one transaction so they commit together.
        realm.beginTransaction();

        trato.setLotes(lotes);
        trato.setReceita(receita);
        trato.setNome(nome);

        realm.commitTransaction();
        Toast.makeText(this, "Trato salvo.", Toast.LENGTH_SHORT).show();
        finish();
    }

    public void voltar(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm opened in onCreate; the trato and lot objects read from it are not used
        // after this.
        realm.close();
    }
}
