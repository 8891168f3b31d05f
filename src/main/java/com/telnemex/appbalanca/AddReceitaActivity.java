/*
 * Edits the slots of one Receita, each pairing a weight with an Item. The slots are held in memory
 * as ItemAux entries in items_aux and shown through adapter_lista. onCreate opens the Realm and
 * loads the choosable items (id above 0) and the id 0 item used for emptied slots. When an
 * idreceita above 0 is passed, it also copies that receita's first 15 weights and items into
 * items_aux. Tapping a row records its position and the list size, then dialog offers edit, move,
 * remove or back; edit hands over to dialogEditar through the shared pos and d_peso fields.
 * Nothing reaches Realm until salvar writes the slots back in their current order.
 */
package com.telnemex.appbalanca;

import adapters.ItemAuxAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import models.Item;
import models.ItemAux;
import models.Receita;

public class AddReceitaActivity extends AppCompatActivity {

    private Realm realm;
    private Receita receita;
    private List<ItemAux> items_aux = new ArrayList<>();
    List<Item> items;
    ListView lv;
    TextView tv_nome;
    ItemAuxAdapter adapter_lista;
    ItemAux itemAux_atual;
    String nome;
    /**
     * Index into items of the choice selected in dialogEditar; the edit button sets it before that
     * dialog opens.
     */
    long pos = 0;
    /**
     * Weight being edited in dialogEditar; its steppers update it and its OK button reads it.
     */
    double d_peso = 0;
    Item item_nenhum;
    /**
     * The tapped row and the list size, set on each tap and read by dialog and dialogEditar.
     */
    int posicao;
    int tamanho;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_receita);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initViews();

        nome = getIntent().getStringExtra("nome");
        tv_nome.setText("RECEITA: " + nome);

        // Defaults to 0 when the extra is absent; then no receita is loaded and items_aux starts
        // empty.
        long idreceita = getIntent().getLongExtra("idreceita", 0);

        realm = Realm.getDefaultInstance();
        items = realm.where(Item.class)
                .greaterThan("id", 0)
                .findAll();

        // The id 0 item marks an empty slot; remove puts it in place of a slot's item.
        item_nenhum = realm.where(Item.class)
                .equalTo("id", 0)
                .findFirst();

        if(idreceita>0) {
            receita = realm.where(Receita.class).equalTo("id", idreceita).findFirst();

            // Reads exactly 15 entries from each list, pairing weight i with item i.
            for (int i = 0; i < 15; i++) {
                items_aux.add(new ItemAux(receita.getPesos().get(i), receita.getItems().get(i)));
            }
        }

        popularLista();

        lv.setOnItemClickListener((parent, view, position, id) -> {
            itemAux_atual = (ItemAux) parent.getItemAtPosition(position);
            posicao = position;
            tamanho = parent.getCount();
            dialog();
        });

    }

    private void initViews() {
        tv_nome = findViewById(R.id.tv_nome_receita);
        lv = findViewById(R.id.lista_addreceita);
    }

    private void dialogEditar() {
        ContextThemeWrapper cw = new ContextThemeWrapper(this, R.style.AlertDialogTheme );
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        builder.setTitle("Selecione um item e digite o peso:");
        builder.setCancelable(false);

        // The names follow the order of items, so an index chosen in the list is also an index
        // into items.
        String[] nomes = new String[items.size()];
        int j = 0;
        for (Item item:items) {
            nomes[j] = item.getNome();
            j++;
        }
        // pos preselects the slot's current item, and each tap stores the new choice for OK to
        // read.
        builder.setSingleChoiceItems(nomes, (int)pos, (dialog, which) -> {
            pos = which;
        });

        builder.setNegativeButton("CANCELAR",  null);
        // OK reads pos and d_peso rather than the views. Because d_peso already holds the slot's
        // weight, pressing OK without stepping keeps it, e.g. 2.5 stays 2.5. A weight of 0 leaves
        // the slot unchanged.
        builder.setPositiveButton("OK", (dialog, which) -> {
            Item item_atual = items.get((int) pos);
            if(d_peso == 0) {
                Toast.makeText(this, "Peso do item deve ser maior que zero.", Toast.LENGTH_SHORT).show();
            } else {

                ItemAux i1 = new ItemAux(d_peso, item_atual);
                // The slot at the row tapped before dialog opened is replaced with a new pairing.
                items_aux.set(posicao, i1);
                adapter_lista.setData(items_aux);

                Toast.makeText(this, "Item '" + item_atual.getNome() + "' alterado.", Toast.LENGTH_SHORT).show();
            }
        });

        View customLayout = getLayoutInflater().inflate(R.layout.ll_edita_receita, null);
        builder.setView(customLayout);
        TextView peso = customLayout.findViewById(R.id.ll_peso);
        peso.setText(String.format("%.1f", d_peso).replaceAll(",", "."));
        Button pmenos1 = customLayout.findViewById(R.id.ll_pmenos1);
        Button pmenos01 = customLayout.findViewById(R.id.ll_pmenos01);
        Button pmais1 = customLayout.findViewById(R.id.ll_pmais1);
        Button pmais01 = customLayout.findViewById(R.id.ll_pmais01);

        // Each stepper updates both d_peso and the shown text, clamping at 0 and swapping a locale
        // comma for a dot so the next parse works.
        pmenos1.setOnClickListener(v -> {
            double valor = Double.parseDouble(peso.getText().toString()) - 1;
            if(valor < 0) {
                valor = 0;
            }
            d_peso = valor;
            peso.setText(String.format("%.1f", valor).replaceAll(",", "."));
        });

        pmenos01.setOnClickListener(v -> {
            double valor = Double.parseDouble(peso.getText().toString()) - 0.1;
            if(valor < 0) {
                valor = 0;
            }
            d_peso = valor;
            peso.setText(String.format("%.1f", valor).replaceAll(",", "."));
        });

        pmais1.setOnClickListener(v -> {
            double valor = Double.parseDouble(peso.getText().toString()) + 1;
            d_peso = valor;
            peso.setText(String.format("%.1f", valor).replaceAll(",", "."));
        });

        pmais01.setOnClickListener(v -> {
            double valor = Double.parseDouble(peso.getText().toString()) + 0.1;
            d_peso = valor;
            peso.setText(String.format("%.1f", valor).replaceAll(",", "."));
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // The item list would take the dialog's whole height and hide the steppers and buttons.
        dialog.getListView().getLayoutParams().height = getResources().getDisplayMetrics().heightPixels / 2;
    }

    private void dialog() {
        Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_editar_receita);

        Button edita = dialog.findViewById(R.id.editar);
        Button cima = dialog.findViewById(R.id.mover_cima);
        Button baixo = dialog.findViewById(R.id.mover_baixo);
        Button remove = dialog.findViewById(R.id.remover);
        Button voltar = dialog.findViewById(R.id.voltar);

        // Move buttons are hidden where a swap would leave the list: with 15 rows, row 0 loses up
        // and row 14 loses down; a single row loses both.
        if(tamanho<2) {
            cima.setVisibility(View.GONE);
            baixo.setVisibility(View.GONE);
        }

        if(posicao+1 == 1) {
            cima.setVisibility(View.GONE);
        }

        if(posicao+1==tamanho) {
            baixo.setVisibility(View.GONE);
        }

        // pos and d_peso must be set before dialogEditar builds its choice list and weight text
        // from them; the action dialog closes once the editor is open.
        edita.setOnClickListener(v -> {
            ItemAux aux = items_aux.get(posicao);
            // pre-select the item in the choice list by its place there
            if (aux.getItem().getId() > 0) {
                // Item ids may have gaps, so the item is looked up in items. An id 0 slot falls
                // back to the first choice.
                pos = items.indexOf(aux.getItem());
            } else {
                pos = 0;
            }

            d_peso = aux.getPeso();
            dialogEditar();
            dialog.dismiss();
        });

        // Swaps the tapped slot with the next one, e.g. down on row 3 exchanges slots 3 and 4;
        // cima does the same with the previous slot.
        baixo.setOnClickListener(v -> {
            ItemAux aux = items_aux.get(posicao);
            items_aux.set(posicao, items_aux.get(posicao+1));
            items_aux.set(posicao+1, aux);
            adapter_lista.setData(items_aux);
            dialog.dismiss();
        });

        cima.setOnClickListener(v -> {
            ItemAux aux = items_aux.get(posicao);
            items_aux.set(posicao, items_aux.get(posicao-1));
            items_aux.set(posicao-1, aux);
            adapter_lista.setData(items_aux);
            dialog.dismiss();
        });

        remove.setOnClickListener(v -> {
            // The slot is kept with weight 0 and the id 0 item instead of being deleted, so the
            // slot count stays the same.
            items_aux.set(posicao, new ItemAux(0, item_nenhum));
            adapter_lista.setData(items_aux);
            dialog.dismiss();
        });

        voltar.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void popularLista() {
        adapter_lista = new ItemAuxAdapter();
        adapter_lista.setData(items_aux);
        lv.setAdapter(adapter_lista);
    }

    public void salvar(View v) {
        // New lists are built from items_aux in its current order, so moves made on screen decide
        // the stored order. The local items shadows the field, which stays untouched.
        RealmList<Double> pesos = new RealmList<>();
        RealmList<Item> items = new RealmList<>();

        for(ItemAux i:items_aux) {
            pesos.add(i.getPeso());
            items.add(i.getItem());
        }

        // Weights, items and name are replaced together in one transaction.
        realm.beginTransaction();
        receita.setPesos(pesos);
        receita.setItems(items);
        receita.setNome(nome);
        realm.commitTransaction();

        Toast.makeText(AddReceitaActivity.this, "Receita salva.", Toast.LENGTH_SHORT).show();
        finish();
    }

    public void voltar(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The instance from onCreate serves the screen until it is gone, pauses included.
        realm.close();
    }
}
