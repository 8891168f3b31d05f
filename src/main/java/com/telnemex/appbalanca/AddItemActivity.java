/*
 * Shows the stored Item records in a list and lets the user add a new one or rename one through a
 * dialog. onResume opens the default Realm and starts an async query for items with id above 0,
 * sorted by id. Its change listener hands each result set to the adapter, so a save made in the
 * dialog reaches the list without a manual refresh. Tapping a row sets editar and item before
 * showDialog runs, and the save handler reads both. onPause removes the Realm's change listeners
 * and closes it.
 */
package com.telnemex.appbalanca;

import adapters.ItemAdapter;

import android.app.Dialog;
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
import models.Item;

public class AddItemActivity extends AppCompatActivity {

    ListView lv_additem;
    private Realm realm;
    private ItemAdapter adapter;
    private boolean editar;
    private Item item;
    // Kept in a field: Realm tells a listener only while its results are still referenced.
    private RealmResults<Item> itens;
    /**
     * Runs when the async query first completes and again after commits that change matching
     * items, such as the save in showDialog.
     */
    private RealmChangeListener<RealmResults<Item>> realmChangeListener = itens -> adapter.setData(itens);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initViews();

        adapter = new ItemAdapter();
        lv_additem.setAdapter(adapter);

        // The flag and the chosen item must be set before showDialog, which uses them to prefill
        // the name and to choose between renaming and creating.
        lv_additem.setOnItemClickListener((parent, view, position, id) -> {
            editar = true;
            item = (Item) parent.getItemAtPosition(position);
            showDialog();
        });


    }

    public void initViews() {
        lv_additem = findViewById(R.id.lv_addlote);
    }

    public void showDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setTitle("NOVO ITEM");
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_alert_add);

        EditText nome = dialog.findViewById(R.id.nome);

        if(editar) {
            nome.setText(item.getNome());
            nome.setSelection(nome.getText().length());
        }

        Button salvar = dialog.findViewById(R.id.salvar);
        Button voltar = dialog.findViewById(R.id.voltar);
        LinearLayout ll_lote = dialog.findViewById(R.id.ll_lote);
        // The dialog layout also carries the lote fields; an item has only a name, so that block
        // is hidden.
        ll_lote.setVisibility(View.GONE);

        voltar.setOnClickListener(v -> dialog.dismiss());

        salvar.setOnClickListener(v -> {
            // A name that is empty after trimming is rejected, and so is one for which verifica
            // returns true.
            if(nome.getText().toString().trim().length() > 0) {
                if(!new FiltroTexto().verifica(nome.getText().toString().trim())) {
                    RealmResults<Item> res = realm.where(Item.class).findAll();
                    realm.beginTransaction();

                    if(editar) {
                        editar = false;
                    } else {
                        // The new id is one more than the number of Item rows, ids of every value
                        // counted, e.g. 4 rows give id 5.
                        long i = res.size() + 1;
                        item = realm.createObject(Item.class);
                        item.setId(i);
                    }

                    // The untrimmed text is stored, so leading or trailing spaces that passed the
                    // check are kept.
                    item.setNome(nome.getText().toString());
                    realm.commitTransaction();
                    dialog.dismiss();

                    Toast.makeText(this, "Item salvo!", Toast.LENGTH_SHORT).show();

                } else {
                    nome.setError("remova os caracteres especiais/acentos");
                }
            } else {
                nome.setError("digite o nome");
            }
        });

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();
    }

    public void voltar(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new instance on each resume pairs with the close in onPause.
        realm = Realm.getDefaultInstance();
        itens = realm.where(Item.class)
                .sort("id")
                .greaterThan("id", 0)
                .findAllAsync();
        itens.addChangeListener(realmChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        realm.removeAllChangeListeners();
        realm.close();
    }
}
