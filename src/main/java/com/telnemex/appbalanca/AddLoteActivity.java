/*
 * Lists stored Lote records and lets the user create or edit one through a dialog with a name, an
 * animal count and a weight. Step buttons change the count and weight by parsing the shown text,
 * applying the step and writing the result back, so the TextViews hold the values until save.
 * onResume opens the default Realm and an async query whose listener refreshes the adapter after
 * commits. onPause removes the Realm's change listeners and closes it. A row tap sets editar and
 * lote before showDialog, which prefills from them and later decides between updating that lote
 * and creating a new one.
 */
package com.telnemex.appbalanca;

import adapters.LoteAdapter;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import models.FiltroTexto;
import models.Lote;

public class AddLoteActivity extends AppCompatActivity {

    ListView lv_addlote;
    private Realm realm;
    private LoteAdapter adapter;
    private boolean editar;
    private Lote lote;
    // Kept in a field: Realm tells a listener only while its results are still referenced.
    private RealmResults<Lote> lotes;
    /**
     * Runs when the async query first completes and again after commits that change matching
     * lotes, such as the save in showDialog.
     */
    private RealmChangeListener<RealmResults<Lote>> realmChangeListener = lotes -> adapter.setData(lotes);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_lote);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initViews();

        adapter = new LoteAdapter();
        lv_addlote.setAdapter(adapter);

        // The flag and the chosen lote must be set before showDialog, which uses them to prefill
        // and to choose between updating and creating.
        lv_addlote.setOnItemClickListener((parent, view, position, id) -> {
            editar = true;
            lote = (Lote) parent.getItemAtPosition(position);

            showDialog();
        });
    }

    public void showDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setTitle("NOVO LOTE");
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_alert_add);

        EditText nome = dialog.findViewById(R.id.nome);
        TextView animais = dialog.findViewById(R.id.animais);
        TextView peso = dialog.findViewById(R.id.peso);

        if(editar) {
            nome.setText(lote.getNome());
            nome.setSelection(nome.getText().length());
            // Prefilled in the same text forms the steppers parse: a plain integer and a number
            // with one decimal and a dot.
            animais.setText(String.valueOf(lote.getAnimais()));
            // "%.1f" follows the default locale, which may write a comma, e.g. 2.5 as "2,5"; the
            // comma becomes a dot again because Double.parseDouble in the steppers and on save
            // takes only a dot.
            peso.setText(String.format("%.1f", lote.getPeso()).replaceAll(",", "."));
        }

        Button salvar = dialog.findViewById(R.id.salvar);
        Button voltar = dialog.findViewById(R.id.voltar);
        Button amenos1 = dialog.findViewById(R.id.amenos1);
        Button amenos10 = dialog.findViewById(R.id.amenos10);
        Button amais1 = dialog.findViewById(R.id.amais1);
        Button amais10 = dialog.findViewById(R.id.amais10);
        Button pmenos1 = dialog.findViewById(R.id.pmenos1);
        Button pmenos01 = dialog.findViewById(R.id.pmenos01);
        Button pmais1 = dialog.findViewById(R.id.pmais1);
        Button pmais01 = dialog.findViewById(R.id.pmais01);

        // Minus steps clamp at 0, e.g. 7 minus 10 gives 0; plus steps have no upper bound.
        amenos1.setOnClickListener(v -> {
            int valor = Integer.parseInt(animais.getText().toString()) - 1;
            if(valor < 0) {
                valor = 0;
            }
            animais.setText(String.valueOf(valor));
        });

        amenos10.setOnClickListener(v -> {
            int valor = Integer.parseInt(animais.getText().toString()) - 10;
            if(valor < 0) {
                valor = 0;
            }
            animais.setText(String.valueOf(valor));
        });

        amais1.setOnClickListener(v -> {
            int valor = Integer.parseInt(animais.getText().toString()) + 1;
            animais.setText(String.valueOf(valor));
        });

        amais10.setOnClickListener(v -> {
            int valor = Integer.parseInt(animais.getText().toString()) + 10;
            animais.setText(String.valueOf(valor));
        });

        // The weight steppers follow the count ones: subtraction clamps at 0.0, addition is
        // unbounded.
        pmenos1.setOnClickListener(v -> {
            double valor = Double.parseDouble(peso.getText().toString()) - 1;
            if(valor < 0) {
                valor = 0;
            }
            peso.setText(String.format("%.1f", valor).replaceAll(",", "."));
        });

        pmenos01.setOnClickListener(v -> {
            // Rounding to one decimal at each step keeps float error out of the text: 0.3 minus
            // 0.1 is about 0.19999 in double but is shown, and later parsed, as 0.2.
            double valor = Double.parseDouble(peso.getText().toString()) - 0.1;
            if(valor < 0) {
                valor = 0;
            }
            peso.setText(String.format("%.1f", valor).replaceAll(",", "."));
        });

        pmais1.setOnClickListener(v -> {
            double valor = Double.parseDouble(peso.getText().toString()) + 1;
            peso.setText(String.format("%.1f", valor).replaceAll(",", "."));
        });

        pmais01.setOnClickListener(v -> {
            double valor = Double.parseDouble(peso.getText().toString()) + 0.1;
            peso.setText(String.format("%.1f", valor).replaceAll(",", "."));
        });

        voltar.setOnClickListener(v -> dialog.dismiss());

        salvar.setOnClickListener(v -> {
            if(nome.getText().toString().trim().length() > 0) {
                if(!new FiltroTexto().verifica(nome.getText().toString().trim())) {
                    // Both values must be above zero, so the 0 that the minus buttons clamp to
                    // cannot be saved.
                    if (Integer.parseInt(animais.getText().toString()) > 0 && Double.parseDouble(peso.getText().toString())>0) {
                        // Rows are counted before the transaction opens; a new lote gets count
                        // plus one, e.g. 3 lotes give id 4.
                        RealmResults<Lote> res = realm.where(Lote.class).findAll();
                        realm.beginTransaction();

                        // On edit the lote taken from the list is changed in place inside the
                        // transaction, and the flag is reset afterwards.
                        if (editar) {
                            editar = false;
                        } else {
                            long i = res.size() + 1;
                            lote = realm.createObject(Lote.class);
                            lote.setId(i);
                        }

                        // The name is stored untrimmed, while the count and weight are parsed
                        // again from the views.
                        lote.setNome(nome.getText().toString());
                        lote.setAnimais(Integer.parseInt(animais.getText().toString()));
                        lote.setPeso(Double.parseDouble(peso.getText().toString()));

                        realm.commitTransaction();
                        dialog.dismiss();

                        Toast.makeText(this, "Lote salvo!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Número de animais e o peso devem ser maior que zero!", Toast.LENGTH_SHORT).show();
                    }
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

    public void initViews() {
        lv_addlote = findViewById(R.id.lv_addlote);
    }

    public void voltar(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new instance on each resume pairs with the close in onPause.
        realm = Realm.getDefaultInstance();
        lotes = realm.where(Lote.class)
                .sort("id")
                .greaterThan("id", 0)
                .findAllAsync();
        lotes.addChangeListener(realmChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        realm.removeAllChangeListeners();
        realm.close();
    }
}
