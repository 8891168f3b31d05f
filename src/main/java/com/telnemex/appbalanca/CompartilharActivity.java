/*
 * Moves the app's Realm records (Item, Lote, Receita, Trato, Carga, Descarga) between this device
 * and a remote portal or a JSON file, and can wipe the whole database. Export reads every record
 * with id above 0 and flattens each Carga and Descarga into Aux objects holding parallel arrays.
 * It then concatenates one JSON text, writes it to a timestamped file, and either uploads it to a
 * chosen panel or offers it through a share chooser. Import takes the same JSON from the portal or
 * from a picked file, updates existing catalogue records by id, and inserts only Cargas and
 * Descargas newer than the last stored one. Heavy work runs on a fresh single-thread executor and
 * returns to the UI through a main-looper Handler. The fields progressDialog, res, x, dispositivo
 * and uri carry state between dialogs, callbacks and those background tasks.
 */
package com.telnemex.appbalanca;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import conn.NetworkHandler;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.Carga;
import models.CargaAux;
import models.Descarga;
import models.DescargaAux;
import models.Item;
import models.Lote;
import models.Painel;
import models.Receita;
import models.Trato;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import services.PainelService;
import services.ShareService;

/**
 * Buttons in the layout call the public methods that take a View; each of those starts one of the
 * flows described above.
 */
public class CompartilharActivity extends AppCompatActivity {
    /**
     * The "APP" preferences file, from which this class reads and writes the keys "dispositivo",
     * "token" and "email".
     */
    SharedPreferences sharedPreferences;
    /**
     * Device name stamped into every exported CargaAux and DescargaAux; it starts as the saved
     * value or "MEU CELULAR", and is replaced when the user confirms the name dialog.
     */
    String dispositivo;
    /**
     * Result message shared between a background task and the main-thread post that follows it;
     * the import tasks set it to success text or "Erro: " plus the exception message.
     * exportar_arquivo starts it at "Arquivo gerado", and exportar(Painel) writes it only when
     * writing the file fails.
     */
    String res;
    /**
     * Static, so all instances share these services; carregarAPI replaces both each time onCreate
     * runs.
     */
    public static ShareService api_share = null;
    public static PainelService api_painel = null;
    /**
     * Spinner for whichever network or background operation is running; each response or failure
     * branch cancels it, so a new operation simply replaces the reference.
     */
    ProgressDialog progressDialog;
    /**
     * Index of the panel checked in the chooser built by alertaList; it is reset to 0 each time
     * the list opens, changed by single-choice clicks and read when OK is pressed.
     */
    int x=0;
    /**
     * Request code that lets onActivityResult tell the file chooser's result apart from other
     * results.
     */
    private static final int ACTIVITY_CHOOSE_FILE = 1;
    /**
     * Content URI of the file picked for import; onActivityResult sets it on the main thread
     * before importar_arquivo reads it on the worker thread.
     */
    Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compartilhar);
        // All token, email and device-name reads in this class go through this one preferences
        // file.
        sharedPreferences = getSharedPreferences("APP", MODE_PRIVATE);
        dispositivo = sharedPreferences.getString("dispositivo", "MEU CELULAR");
        // Must run before any button handler, because getPaineis, exportar(Painel) and
        // importar(Painel) call the static services it builds.
        carregarAPI();
    }

    /**
     * Builds one Retrofit instance on AppBalanca.base_url with a Gson converter and the OkHttp
     * client from NetworkHandler; both service interfaces are created from it, so they share the
     * base URL and client.
     */
    private void carregarAPI() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppBalanca.base_url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(NetworkHandler.getUnsafeOkHttpClient()).build();

        api_painel = retrofit.create(PainelService.class);
        api_share = retrofit.create(ShareService.class);
    }

    /**
     * Formats epoch milliseconds as "dd-MM-yyyy" in the device's default time zone, dropping the
     * time of day; for example 0 gives "01-01-1970" on a UTC device. converteData parses this
     * format back to local midnight.
     */
    public String converteLongToData(long s){
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
        Date d = new Date(s);
        return f.format(d);
    }

    /**
     * Fetches the panels of the logged-in user and opens the chooser; exp is passed through to
     * alertaList, where true leads to exportar(Painel) and false to importar(Painel).
     */
    public void getPaineis(boolean exp) {
        String token = sharedPreferences.getString("token", "");
        // With no saved token the request is never made and the login screen opens instead.
        if (token.equals("")){
            startActivity(new Intent(this, LoginActivity.class));
        }
        else{
            // show is a static method of ProgressDialog, so calling it through this field works
            // even while the field is still null; the returned indeterminate, cancelable dialog
            // becomes the field's value.
            progressDialog = progressDialog.show(this, "Aguarde.", "Buscando painéis...", true,true);
            String email = sharedPreferences.getString("email","");
            // The saved email selects the user and the token goes in an Authorization-style
            // "Bearer " header; an empty email is sent as is.
            Call<List<Painel>> call = api_painel.paineis(email,"Bearer " + token);
            call.enqueue(new Callback<List<Painel>>() {
                @Override
                public void onResponse(Call<List<Painel>> call, Response<List<Painel>> response) {

                    // Codes 200 and 201 count as success here and in the other portal callbacks.
                    if (response.code()<=201) {
                        List<Painel> r = response.body();
                        if (r != null) {
                            // An empty list ends the flow with a message, because the chooser
                            // needs at least one panel to preselect index 0.
                            if (r.size()<1){
                                alerta("Usuário não possui painel.");
                            }
                            else {
                                // The chooser opens before the spinner is cancelled below, so the
                                // spinner closes while the list stays on screen.
                                alertaList(r,exp);
                            }

                        } else {
                            // Reached when a success code comes with no body, so the message ends
                            // with "null".
                            alerta("Erro ao buscar dados do portal.\n" + response.body());
                        }

                    } else {
                        // A 401 means the token was rejected; the spinner is cancelled here and
                        // the return skips the shared cancel below.
                        if (response.code()==401){
                            progressDialog.cancel();
                            startActivity(new Intent(CompartilharActivity.this, LoginActivity.class));
                            return;
                        }
                        else if (response.code()>401){
                            alerta("Erro ao buscar dados do portal.\n" + response.code());
                        }
                    }
                    progressDialog.cancel();
                }

                @Override
                public void onFailure(Call<List<Painel>> call, Throwable t) {
                    // Network errors and conversion errors both arrive here, and the Throwable's
                    // message is shown to the user.
                    progressDialog.cancel();
                    alerta("Erro ao buscar painéis. Verifique a conexão com a internet.\n"+ t.getMessage());
                }


            });
        }
    }
    /**
     * Builds the export file on a worker thread, as exportar_arquivo does, then uploads it to the
     * given panel from the main thread.
     */
    public void exportar(Painel painel){
        progressDialog= progressDialog.show(this, "Aguarde.", "Exportando...", true,true);
        // A new executor per call; shutdown at the end still lets this one queued task finish,
        // after which the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Posting through a Handler on the main looper brings the upload and the dialogs back to
        // the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // A Realm instance belongs to the thread that opened it, so it is opened and closed
            // inside this task.
            Realm realm = Realm.getDefaultInstance();
            // The id > 0 filter leaves out records with id 0 or below, including the id-0 Lote
            // that importar_arquivo uses as padding.
            RealmResults<Item> item = realm.where(Item.class).greaterThan("id",0).findAll();
            RealmResults<Lote> lote = realm.where(Lote.class).greaterThan("id",0).findAll();
            RealmResults<Receita> receita = realm.where(Receita.class).greaterThan("id",0).findAll();
            RealmResults<Trato> trato = realm.where(Trato.class).greaterThan("id",0).findAll();
            RealmResults<Carga> carga = realm.where(Carga.class).greaterThan("id",0).findAll();
            RealmResults<Descarga> descarga = realm.where(Descarga.class).greaterThan("id",0).findAll();

            // Each Carga's items list and its four parallel lists are copied into arrays that
            // share one index. The j-th entry of iditem, hora_inicial, hora_final, peso_car and
            // peso_rec describes the same item; for example, a carga with 3 items yields five
            // arrays of length 3.
            List<CargaAux> cargaAux = new ArrayList<>();
            for (int i = 0; i < carga.size(); i++) {
                CargaAux carga_aux = new CargaAux();
                // Empty-array defaults mean a carga with no items exports empty arrays instead of
                // null.
                int[] itens_int = {};
                int[] pesos_car_int ={};
                int[] pesos_rec_int ={};
                String[] hr_ini_string ={};
                String[] hr_fim_string ={};
                carga_aux.setId(carga.get(i).getId());
                // The trato and receita links must be set on every stored Carga, because their ids
                // are read without a null check.
                carga_aux.setIdtrato(carga.get(i).getTrato().getId());
                carga_aux.setIdreceita(carga.get(i).getReceita().getId());
                // Dates travel as "dd-MM-yyyy" text, so the time of day in the stored millis is
                // not exported.
                carga_aux.setData(converteLongToData(carga.get(i).getData()));
                carga_aux.setDispositivo(dispositivo);
                for (int j = 0; j < carga.get(i).getItems().size(); j++) {
                    // The arrays are sized from the items count on the first pass. The parallel
                    // lists are read at the same index, so each must hold at least as many entries
                    // as items, or get(j) throws.
                    if (j==0){
                        itens_int = new int[carga.get(i).getItems().size()];
                        pesos_car_int = new int[carga.get(i).getItems().size()];
                        pesos_rec_int = new int[carga.get(i).getItems().size()];
                        hr_ini_string = new String[carga.get(i).getItems().size()];
                        hr_fim_string = new String[carga.get(i).getItems().size()];
                    }
                    // Item ids are narrowed from long to int for CargaAux, whereas Descarga keeps
                    // its lote ids as long below.
                    itens_int[j] = (int) carga.get(i).getItems().get(j).getId();
                    hr_ini_string[j] = carga.get(i).getHora_inicial().get(j);
                    hr_fim_string[j] = carga.get(i).getHora_final().get(j);
                    pesos_car_int[j] = carga.get(i).getPesos_car().get(j);
                    pesos_rec_int[j] = carga.get(i).getPesos_rec().get(j);
                }
                carga_aux.setHora_inicial(hr_ini_string);
                carga_aux.setHora_final(hr_fim_string);
                carga_aux.setIditem(itens_int);
                carga_aux.setPeso_car(pesos_car_int);
                carga_aux.setPeso_rec(pesos_rec_int);
                cargaAux.add(carga_aux);
            }

            // Same flattening for each Descarga, keyed on its lotes list, with animais as an extra
            // parallel array and the trato as its only link.
            List<DescargaAux> descargaAux = new ArrayList<>();
            for (int i = 0; i < descarga.size(); i++) {
                DescargaAux descarga_aux = new DescargaAux();
                long[] lotes_des = {};
                int[] pesos_car ={};
                int[] pesos_des ={};
                int[] animais ={};
                String[] hr_ini_des ={};
                String[] hr_fim_des ={};
                descarga_aux.setId(descarga.get(i).getId());
                // Only the trato link is exported for a Descarga, so it must be non-null on every
                // stored record.
                descarga_aux.setIdtrato(descarga.get(i).getTrato().getId());
                descarga_aux.setData(converteLongToData(descarga.get(i).getData()));
                descarga_aux.setDispositivo(dispositivo);
                // As with cargas, the animais, hour and weight lists must each be at least as long
                // as lotes.
                for (int j = 0; j < descarga.get(i).getLotes().size(); j++) {
                    if (j==0){
                        lotes_des = new long[descarga.get(i).getLotes().size()];
                        pesos_car = new int[descarga.get(i).getLotes().size()];
                        pesos_des = new int[descarga.get(i).getLotes().size()];
                        animais = new int[descarga.get(i).getLotes().size()];
                        hr_ini_des = new String[descarga.get(i).getLotes().size()];
                        hr_fim_des = new String[descarga.get(i).getLotes().size()];
                    }
                    lotes_des[j] = descarga.get(i).getLotes().get(j).getId();
                    animais[j] = descarga.get(i).getAnimais().get(j);
                    hr_ini_des[j] = descarga.get(i).getHora_inicial().get(j);
                    hr_fim_des[j] = descarga.get(i).getHora_final().get(j);
                    pesos_car[j] = descarga.get(i).getPesos_car().get(j);
                    pesos_des[j] = descarga.get(i).getPesos_des().get(j);
                }
                descarga_aux.setHora_inicial(hr_ini_des);
                descarga_aux.setHora_final(hr_fim_des);
                descarga_aux.setIdlote(lotes_des);
                descarga_aux.setAnimais(animais);
                descarga_aux.setPeso_car(pesos_car);
                descarga_aux.setPeso_des(pesos_des);
                descargaAux.add(descarga_aux);
            }

            // File names use day-month-year, an underscore, then hour:minute:second, so two
            // exports within the same second write to the same file.
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy'_'HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            String d = f.format(date);
            String filename;
            // From API 30 the file goes under the app-specific external files directory; on older
            // versions it goes under the root of shared external storage. Both paths use an "App
            // Balanca" folder.
            if(Build.VERSION.SDK_INT >=30) {
                filename = getExternalFilesDir(null).getAbsolutePath() + "/App Balanca/"+d+".json";
            }
            else{
                filename = Environment.getExternalStorageDirectory() + "/App Balanca/"+d+".json";
            }
            // The six arrays are joined by string concatenation, relying on toString of each
            // result set and of the Aux lists to produce JSON arrays. The keys here are the ones
            // importar(String) and importar_arquivo look up.
            String texto = "{\"itens\":"+item.toString() + ",\"lotes\":" + lote.toString() + ",\"receitas\":"
                    +receita.toString() + ",\"tratos\":" + trato.toString() + ",\"cargas\":"
                    +cargaAux.toString() + ",\"descargas\":" +descargaAux.toString() +"}";
            // Closed only after the toString calls, because managed Realm objects can no longer be
            // read once their Realm is closed.
            realm.close();
            File file = new File(filename);
            // On the first export the "App Balanca" folder does not exist yet, so the parent
            // directories are created before writing.
            if(! file.exists()){
                file.getParentFile().mkdirs();
            }
            try(FileWriter writer = new FileWriter(file)){
                writer.append(texto);
                writer.flush();
            }catch (Exception e){
                e.printStackTrace();
                res = "Erro: "+e.getMessage();
            }

            handler.post(()->{

                // The token is read again at upload time, so a login done since the panel list was
                // fetched is used.
                String token = sharedPreferences.getString("token", "");
                // The file's bytes become the body of a multipart part named "file" carrying the
                // file's name; the panel id is passed as a separate argument to exportar_.
                RequestBody requestFile = RequestBody.create(
                        MediaType.parse("multipart/form-data"),
                        file
                );

                MultipartBody.Part body =
                        MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                Call<ResponseBody> call = api_share.exportar_("Bearer " + token,painel.getId(),body);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Codes 200 and 201 confirm the upload, and the shared cancel below closes
                        // the spinner.
                        if (response.code()<=201) {
                            alerta("Exportação concluída.");
                        } else {
                            // Codes 400 and above 401 show the raw response description, 401 sends
                            // the user to log in, and codes from 202 to 399 just close the
                            // spinner.
                            if (response.code()==400){
                                alerta("Erro ao enviar dados ao portal.\n"+response.toString());
                            }
                            else if (response.code()==401){
                                progressDialog.cancel();
                                startActivity(new Intent(CompartilharActivity.this, LoginActivity.class));
                                return;
                            }
                            else if (response.code()>401){
                                alerta("Erro ao enviar dados ao portal.\n"+ response.toString());
                            }
                        }
                        progressDialog.cancel();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        progressDialog.cancel();
                        alerta("Erro ao exportar. Verifique a conexão com a internet.\n"+ t.getMessage());
                    }

                });
            });
        });
        // Called right after execute, so the executor accepts no more tasks but finishes the one
        // already queued.
        executor.shutdown();
    }

    /**
     * Export-to-portal button handler; it asks for the device name first, because that name is
     * stamped into every exported carga and descarga.
     */
    public void exportar(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dispositivo);
        EditText et = dialog.findViewById(R.id.nome);
        // Prefilled with the current name, so confirming without edits keeps it.
        et.setText(dispositivo);
        Button nao = dialog.findViewById(R.id.voltar);
        Button sim = dialog.findViewById(R.id.ok);

        nao.setOnClickListener(v -> dialog.cancel());
        sim.setOnClickListener(v -> {
            // Only a non-blank trimmed name is accepted; a blank entry marks the field with an
            // error and leaves the dialog open.
            if (et.getText().toString().trim().length() > 0){
                dispositivo = et.getText().toString().trim();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("dispositivo", dispositivo);
                // apply saves asynchronously, but the in-memory field is already updated, so the
                // export that follows uses the new name.
                editor.apply();
                getPaineis(true);
                dialog.cancel();
            }
            else{
                et.setError("Digite o nome");
            }

        });
        // getWindow can be null before the dialog is attached, hence the check before sizing it
        // full width and as tall as its content.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        }

        dialog.show();
    }

    /**
     * Import-from-portal button handler; false makes the panel chooser call importar(Painel).
     */
    public void importar(View v){
        getPaineis(false);
    }

    /**
     * Downloads the chosen panel's JSON and hands the whole text to importar(String).
     */
    public void importar(Painel painel){
        progressDialog= progressDialog.show(this, "Aguarde.", "Importando...", true,true);
        String token = sharedPreferences.getString("token", "");
        Call<ResponseBody> call = api_share.importar("Bearer " + token,painel.getId());
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code()<=201) {
                    if(response.body() != null) {
                        try{
                            // On success the spinner stays open, because importar(String) cancels
                            // it once the database work is done.
                            importar(response.body().string());
                        }catch (IOException e){
                            progressDialog.cancel();
                            alerta("Erro ao importar." + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    else{
                        progressDialog.cancel();
                        alerta("Erro ao receber dados do portal.");
                    }
                } else {
                    // Any code other than 200, 201 or 401 is shown with its number.
                    if (response.code()==401){
                        progressDialog.cancel();
                        startActivity(new Intent(CompartilharActivity.this, LoginActivity.class));
                        return;
                    }
                    else {
                        progressDialog.cancel();
                        alerta("Erro ao receber dados do portal.\n"+ response.code());
                    }
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.cancel();
                alerta("Erro ao importar. Verifique a conexão com a internet.\n"+ t.getMessage());
            }

        });
    }

    /**
     * Parses the six JSON arrays and applies them to Realm on a worker thread, then reports res in
     * a dialog. Catalogue records are only updated, never created; cargas and descargas are only
     * inserted.
     */
    public void importar(String texto){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Gson gson = new Gson();
            try{
                // TypeTokens keep the generic element types, which Gson needs to build typed lists
                // from JSON arrays.
                Type collectionTypeItem = new TypeToken<List<Item>>() {}.getType();
                Type collectionTypeLote = new TypeToken<List<Lote>>() {}.getType();
                Type collectionTypeReceita = new TypeToken<List<ReceitaAux>>() {}.getType();
                Type collectionTypeTrato = new TypeToken<List<TratoAux>>() {}.getType();
                Type collectionTypeCarga = new TypeToken<List<CargaAux>>(){}.getType();
                Type collectionTypeDescarga = new TypeToken<List<DescargaAux>>(){}.getType();
                // The text must be a JSON object; anything else throws, and the catch turns it
                // into "Erro: " text. A missing key yields a null array, Gson returns null for it,
                // and the size() call below then throws into the same catch.
                JsonObject json = JsonParser.parseString(texto).getAsJsonObject();
                JsonArray jitens = json.getAsJsonObject().getAsJsonArray("itens");
                JsonArray jlotes = json.getAsJsonObject().getAsJsonArray("lotes");
                JsonArray jreceitas = json.getAsJsonObject().getAsJsonArray("receitas");
                JsonArray jtratos = json.getAsJsonObject().getAsJsonArray("tratos");
                JsonArray jcargas = json.getAsJsonObject().getAsJsonArray("cargas");
                JsonArray jdescargas = json.getAsJsonObject().getAsJsonArray("descargas");

                List<Item> itens = gson.fromJson(jitens, collectionTypeItem);
                List<Lote> lotes = gson.fromJson(jlotes, collectionTypeLote);
                List<ReceitaAux> receitas_aux = gson.fromJson(jreceitas, collectionTypeReceita);
                List<TratoAux> tratos_aux = gson.fromJson(jtratos, collectionTypeTrato);
                List<CargaAux> cargas_aux = gson.fromJson(jcargas, collectionTypeCarga);
                List<DescargaAux> descargas_aux = gson.fromJson(jdescargas, collectionTypeDescarga);

                Realm realm = Realm.getDefaultInstance();
                //ITENS
                for (int i = 0; i < itens.size(); i++) {
                    Item item = realm.where(Item.class).equalTo("id", itens.get(i).getId()).findFirst();
                    if (item != null) {
                        realm.beginTransaction();
                        item.setNome(itens.get(i).getNome());
                        realm.commitTransaction();
                    }
                }
                //LOTES
                for (int i = 0; i < lotes.size(); i++) {
                    Lote lote = realm.where(Lote.class).equalTo("id", lotes.get(i).getId()).findFirst();
                    if (lote != null) {
                        realm.beginTransaction();
                        lote.setNome(lotes.get(i).getNome());
                        lote.setAnimais(lotes.get(i).getAnimais());
                        lote.setPeso(lotes.get(i).getPeso());
                        realm.commitTransaction();
                    }
                }
                //RECEITAS
                for (int i = 0; i < receitas_aux.size(); i++) {
                    RealmList<Item> items = new RealmList<>();
                    RealmList<Double> pesos = new RealmList<>();
                    for (int j = 0; j < receitas_aux.get(i).items.length; j++) {
                        Item item = realm.where(Item.class).equalTo("id", receitas_aux.get(i).items[j]).findFirst();
                        items.add(item);
                        pesos.add(receitas_aux.get(i).pesos[j]);
                    }
                    // The lists are built before the receita lookup, so they are discarded when
                    // that receita id is not stored locally.
                    Receita receita = realm.where(Receita.class).equalTo("id", receitas_aux.get(i).id).findFirst();
                    if (receita != null) {
                        realm.beginTransaction();
                        receita.setNome(receitas_aux.get(i).nome);
                        receita.setPesos(pesos);
                        receita.setItems(items);
                        realm.commitTransaction();
                    }
                }
                //TRATOS
                for (int i = 0; i < tratos_aux.size(); i++) {
                    RealmList<Lote> lotess = new RealmList<>();
                    for (int j = 0; j < tratos_aux.get(i).lotes.length; j++) {
                        Lote lote = realm.where(Lote.class).equalTo("id", tratos_aux.get(i).lotes[j]).findFirst();
                        lotess.add(lote);
                    }
                    Receita receita = realm.where(Receita.class).equalTo("id", tratos_aux.get(i).receita).findFirst();
                    Trato trato = realm.where(Trato.class).equalTo("id", tratos_aux.get(i).id).findFirst();
                    if (trato != null) {
                        realm.beginTransaction();
                        trato.setNome(tratos_aux.get(i).nome);
                        trato.setReceita(receita);
                        trato.setLotes(lotess);
                        realm.commitTransaction();
                    }
                }
                //CARGAS
                RealmList<Carga> cargas = new RealmList<>();
                RealmList<String> hora_inicial = new RealmList<>();
                RealmList<String> hora_final = new RealmList<>();
                RealmList<Item> items = new RealmList<>();
                RealmList<Integer> pesos_rec = new RealmList<>();
                RealmList<Integer> pesos_car = new RealmList<>();
                Carga carga = new Carga();
                // -1 marks that no carga has been started yet, so the first accepted row opens one
                // without flushing anything.
                long id_anterior=-1;
                long ultimo_id=0;
                RealmResults<Carga> c = realm.where(Carga.class).findAll();
                if (c.size()>0){
                    // The high-water mark is the id of the last Carga in the unsorted findAll
                    // result, and rows at or below it are treated as already imported.
                    ultimo_id = c.last().getId();
                }
                for (int i = 0; i < cargas_aux.size(); i++) {
                    if (cargas_aux.get(i).getId()> ultimo_id && cargas_aux.get(i).getIdtrato()!=0){
                        if (id_anterior != cargas_aux.get(i).getId()) {
                            // A new id closes the carga being built: its lists are attached and it
                            // is queued before a new one starts.
                            if (id_anterior != -1){
                                carga.setItems(items);
                                carga.setHora_final(hora_final);
                                carga.setHora_inicial(hora_inicial);
                                carga.setPesos_rec(pesos_rec);
                                carga.setPesos_car(pesos_car);
                                cargas.add(carga);
                            }

                            carga = new Carga();
                            carga.setId(cargas_aux.get(i).getId());
                            Trato trato = realm.where(Trato.class).equalTo("id",cargas_aux.get(i).getIdtrato()).findFirst();
                            Receita receita = realm.where(Receita.class).equalTo("id",cargas_aux.get(i).getIdreceita()).findFirst();
                            carga.setTrato(trato);
                            carga.setReceita(receita);
                            // converteData turns the "dd-MM-yyyy" text back into local-midnight
                            // millis, or 0 if it cannot be parsed.
                            carga.setData(converteData(cargas_aux.get(i).getData()));
                            // Fresh lists are needed so the carga just queued keeps its own
                            // entries.
                            hora_inicial = new RealmList<>();
                            hora_final = new RealmList<>();
                            items = new RealmList<>();
                            pesos_rec = new RealmList<>();
                            pesos_car = new RealmList<>();
                        }
                        // The arrays in a row are read at the same index as iditem, so each must
                        // be at least as long as iditem, or the row throws and the whole import
                        // reports an error.
                        for (int j = 0; j < cargas_aux.get(i).getIditem().length; j++) {
                            Item item = realm.where(Item.class).equalTo("id", cargas_aux.get(i).getIditem()[j]).findFirst();
                            items.add(item);
                            pesos_rec.add(cargas_aux.get(i).getPeso_rec()[j]);
                            pesos_car.add(cargas_aux.get(i).getPeso_car()[j]);
                            hora_inicial.add(cargas_aux.get(i).getHora_inicial()[j]);
                            hora_final.add(cargas_aux.get(i).getHora_final()[j]);
                        }
                        id_anterior = cargas_aux.get(i).getId();
                    }
                }
                // After the loop, the carga still being built is added only if at least one row
                // was accepted; with none, id_anterior stays -1 and nothing is queued.
                carga.setItems(items);
                carga.setHora_final(hora_final);
                carga.setHora_inicial(hora_inicial);
                carga.setPesos_rec(pesos_rec);
                carga.setPesos_car(pesos_car);
                if (id_anterior != -1) cargas.add(carga);
                // All new cargas are written in one transaction, so a failure here stores none of
                // them.
                realm.beginTransaction();
                realm.insert(cargas);
                realm.commitTransaction();

                //DESCARGAS
                RealmList<Descarga> descargas = new RealmList<>();
                RealmList<String> hora_inicial_des = new RealmList<>();
                RealmList<String> hora_final_des = new RealmList<>();
                RealmList<Lote> lotess = new RealmList<>();
                RealmList<Integer> animais = new RealmList<>();
                RealmList<Integer> pesos_car_des = new RealmList<>();
                RealmList<Integer> pesos_des = new RealmList<>();
                Descarga descarga = new Descarga();
                // The counters are reset so the descarga pass starts with no open record and its
                // own last id.
                id_anterior=-1;
                ultimo_id=0;
                RealmResults<Descarga> d = realm.where(Descarga.class).findAll();
                if (d.size()>0){
                    ultimo_id = d.last().getId();
                }
                for (int i = 0; i < descargas_aux.size(); i++) {
                    if (descargas_aux.get(i).getId()> ultimo_id && descargas_aux.get(i).getIdtrato()!=0){
                        if (id_anterior != descargas_aux.get(i).getId()) {
                            if (id_anterior != -1){
                                descarga.setLotes(lotess);
                                descarga.setHora_inicial(hora_inicial_des);
                                descarga.setHora_final(hora_final_des);
                                descarga.setPesos_car(pesos_car_des);
                                descarga.setPesos_des(pesos_des);
                                descarga.setAnimais(animais);
                                descargas.add(descarga);
                            }
                            descarga = new Descarga();
                            descarga.setId(descargas_aux.get(i).getId());
                            Trato trato = realm.where(Trato.class).equalTo("id",descargas_aux.get(i).getIdtrato()).findFirst();
                            descarga.setTrato(trato);
                            descarga.setData(converteData(descargas_aux.get(i).getData()));
                            hora_inicial_des = new RealmList<>();
                            hora_final_des = new RealmList<>();
                            lotess = new RealmList<>();
                            animais = new RealmList<>();
                            pesos_car_des = new RealmList<>();
                            pesos_des = new RealmList<>();
                        }
                        // Each row's animais, weight and hour arrays are read at the lote index,
                        // so they must be at least as long as idlote.
                        for (int j = 0; j < descargas_aux.get(i).getIdlote().length; j++) {
                            Lote lote = realm.where(Lote.class).equalTo("id", descargas_aux.get(i).getIdlote()[j]).findFirst();
                            lotess.add(lote);
                            animais.add(descargas_aux.get(i).getAnimais()[j]);
                            pesos_des.add(descargas_aux.get(i).getPeso_des()[j]);
                            pesos_car_des.add(descargas_aux.get(i).getPeso_car()[j]);
                            hora_inicial_des.add(descargas_aux.get(i).getHora_inicial()[j]);
                            hora_final_des.add(descargas_aux.get(i).getHora_final()[j]);
                        }
                        id_anterior = descargas_aux.get(i).getId();
                    }
                }

                descarga.setLotes(lotess);
                descarga.setAnimais(animais);
                descarga.setHora_inicial(hora_inicial_des);
                descarga.setHora_final(hora_final_des);
                descarga.setPesos_car(pesos_car_des);
                descarga.setPesos_des(pesos_des);
                // As with cargas, the last descarga is queued only if some row was accepted.
                if (id_anterior != -1) descargas.add(descarga);
                realm.beginTransaction();
                realm.insert(descargas);
                realm.commitTransaction();
                realm.close();

                // Reached only when every step above finished without an exception.
                res="Importação feita.";

            }catch (Exception e){
                e.printStackTrace();
                res = "Erro: "+e.getMessage();
            }

            // Runs on the main thread; it closes the spinner left open by importar(Painel) and
            // shows res.
            handler.post(() -> {
                progressDialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(CompartilharActivity.this);
                builder.setMessage(res).setTitle("Atenção");
                builder.setPositiveButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.show();
                // Buttons exist only after show(), so they are styled afterwards.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.DKGRAY);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.LTGRAY);
            });
        });
        executor.shutdown();
    }

    /**
     * Lists the panels by their toString text with the first one preselected. OK passes the
     * checked panel to exportar(Painel) when exp is true, or to importar(Painel) otherwise.
     */
    public void alertaList(List<Painel> painels, boolean exp) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Selecione o painel:");
        String[] items = new String[painels.size()];
        int i = 0;
        // Reset so a previous choice cannot carry over to a shorter list.
        x =0;
        for (Painel p: painels) {
            items[i] = p.toString();
            i++;
        }
        // Each click only records the index; nothing runs until OK is pressed.
        alertDialog.setSingleChoiceItems(items, x, (dialog, which) -> x =which);
        alertDialog.setPositiveButton("OK", (dialog, which) -> {
            Painel painel = painels.get(x);
            if (exp){
                exportar(painel);
            }
            else{
                importar(painel);
            }

        });

        // Cancel just closes the list and starts nothing.
        alertDialog.setNegativeButton("CANCELAR", (dialog, which) -> {
        });

        // LOGIN lets the user switch accounts and fetch a different panel list.
        alertDialog.setNeutralButton("LOGIN", (dialog, which) ->
                startActivity(new Intent(this, LoginActivity.class))
        );

        AlertDialog alert = alertDialog.create();
        alert.show();
        // getButton returns null until the dialog has been shown, so the buttons are styled after
        // show().
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.DKGRAY);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.LTGRAY);
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).setBackgroundColor(Color.DKGRAY);
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.LTGRAY);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.DKGRAY);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.LTGRAY);
    }

    /**
     * Plain message dialog used by the network callbacks, styled like the other dialogs.
     */
    public void alerta(String texto){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Atenção");
        alertDialog.setMessage(texto);

        alertDialog.setPositiveButton("OK", null);

        AlertDialog alert = alertDialog.create();
        alert.show();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.DKGRAY);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.LTGRAY);

    }

    /**
     * Export-to-file button handler; the same device-name prompt as exportar(View), followed by a
     * local file export instead of an upload.
     */
    public void exportar_arquivo(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dispositivo);
        EditText et = dialog.findViewById(R.id.nome);
        et.setText(dispositivo);
        Button nao = dialog.findViewById(R.id.voltar);
        Button sim = dialog.findViewById(R.id.ok);

        nao.setOnClickListener(v -> dialog.cancel());
        sim.setOnClickListener(v -> {
            if (et.getText().toString().trim().length() > 0){
                dispositivo = et.getText().toString().trim();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("dispositivo", dispositivo);
                editor.apply();
                // The name is saved before the export starts, so the background task reads the
                // updated dispositivo.
                exportar_arquivo();
                dialog.cancel();
            }
            else{
                et.setError("Digite o nome");
            }

        });

        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        }

        dialog.show();

    }

    /**
     * Builds the same JSON file as exportar(Painel) without uploading it, then shows the result
     * through alerta(res, filename), which offers a share chooser.
     */
    public void exportar_arquivo(){

        progressDialog= progressDialog.show(this, "Aguarde.", "Processando...", true,true);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            Realm realm = Realm.getDefaultInstance();
            RealmResults<Item> item = realm.where(Item.class).greaterThan("id",0).findAll();
            RealmResults<Lote> lote = realm.where(Lote.class).greaterThan("id",0).findAll();
            RealmResults<Receita> receita = realm.where(Receita.class).greaterThan("id",0).findAll();
            RealmResults<Trato> trato = realm.where(Trato.class).greaterThan("id",0).findAll();
            RealmResults<Carga> carga = realm.where(Carga.class).greaterThan("id",0).findAll();
            RealmResults<Descarga> descarga = realm.where(Descarga.class).greaterThan("id",0).findAll();

            List<CargaAux> cargaAux = new ArrayList<>();
            for (int i = 0; i < carga.size(); i++) {
                CargaAux carga_aux = new CargaAux();
                int[] itens_int = {};
                int[] pesos_car_int ={};
                int[] pesos_rec_int ={};
                String[] hr_ini_string ={};
                String[] hr_fim_string ={};
                carga_aux.setId(carga.get(i).getId());
                carga_aux.setIdtrato(carga.get(i).getTrato().getId());
                carga_aux.setIdreceita(carga.get(i).getReceita().getId());
                carga_aux.setData(converteLongToData(carga.get(i).getData()));
                carga_aux.setDispositivo(dispositivo);
                for (int j = 0; j < carga.get(i).getItems().size(); j++) {
                    if (j==0){
                        itens_int = new int[carga.get(i).getItems().size()];
                        pesos_car_int = new int[carga.get(i).getItems().size()];
                        pesos_rec_int = new int[carga.get(i).getItems().size()];
                        hr_ini_string = new String[carga.get(i).getItems().size()];
                        hr_fim_string = new String[carga.get(i).getItems().size()];
                    }
                    itens_int[j] = (int) carga.get(i).getItems().get(j).getId();
                    hr_ini_string[j] = carga.get(i).getHora_inicial().get(j);
                    hr_fim_string[j] = carga.get(i).getHora_final().get(j);
                    pesos_car_int[j] = carga.get(i).getPesos_car().get(j);
                    pesos_rec_int[j] = carga.get(i).getPesos_rec().get(j);
                }
                carga_aux.setHora_inicial(hr_ini_string);
                carga_aux.setHora_final(hr_fim_string);
                carga_aux.setIditem(itens_int);
                carga_aux.setPeso_car(pesos_car_int);
                carga_aux.setPeso_rec(pesos_rec_int);
                cargaAux.add(carga_aux);
            }

            List<DescargaAux> descargaAux = new ArrayList<>();
            for (int i = 0; i < descarga.size(); i++) {
                DescargaAux descarga_aux = new DescargaAux();
                long[] lotes_des = {};
                int[] pesos_car ={};
                int[] pesos_des ={};
                int[] animais ={};
                String[] hr_ini_des ={};
                String[] hr_fim_des ={};
                descarga_aux.setId(descarga.get(i).getId());
                descarga_aux.setIdtrato(descarga.get(i).getTrato().getId());
                descarga_aux.setData(converteLongToData(descarga.get(i).getData()));
                descarga_aux.setDispositivo(dispositivo);
                for (int j = 0; j < descarga.get(i).getLotes().size(); j++) {
                    if (j==0){
                        lotes_des = new long[descarga.get(i).getLotes().size()];
                        pesos_car = new int[descarga.get(i).getLotes().size()];
                        pesos_des = new int[descarga.get(i).getLotes().size()];
                        animais = new int[descarga.get(i).getLotes().size()];
                        hr_ini_des = new String[descarga.get(i).getLotes().size()];
                        hr_fim_des = new String[descarga.get(i).getLotes().size()];
                    }
                    lotes_des[j] = descarga.get(i).getLotes().get(j).getId();
                    animais[j] = descarga.get(i).getAnimais().get(j);
                    hr_ini_des[j] = descarga.get(i).getHora_inicial().get(j);
                    hr_fim_des[j] = descarga.get(i).getHora_final().get(j);
                    pesos_car[j] = descarga.get(i).getPesos_car().get(j);
                    pesos_des[j] = descarga.get(i).getPesos_des().get(j);
                }
                descarga_aux.setHora_inicial(hr_ini_des);
                descarga_aux.setHora_final(hr_fim_des);
                descarga_aux.setIdlote(lotes_des);
                descarga_aux.setAnimais(animais);
                descarga_aux.setPeso_car(pesos_car);
                descarga_aux.setPeso_des(pesos_des);
                descargaAux.add(descarga_aux);
            }

            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy'_'HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            String d = f.format(date);
            String filename;
            if(Build.VERSION.SDK_INT >=30) {
                filename = getExternalFilesDir(null).getAbsolutePath() + "/App Balanca/"+d+".json";
            }
            else{
                filename = Environment.getExternalStorageDirectory() + "/App Balanca/"+d+".json";
            }
            // Set before writing so that a write failure below replaces it with error text, which
            // alerta(res, filename) checks for.
            res="Arquivo gerado";

            // The keys here match the lookups in importar_arquivo, which reads this file back.
            String texto = "{\"itens\":"+item.toString() + ",\"lotes\":" + lote.toString() + ",\"receitas\":"
                    +receita.toString() + ",\"tratos\":" + trato.toString() + ",\"cargas\":"
                    +cargaAux.toString() + ",\"descargas\":" +descargaAux.toString() +"}";
            realm.close();
            File file = new File(filename);
            if(! file.exists()){
                file.getParentFile().mkdirs();
            }
            try(FileWriter writer = new FileWriter(file)){
                writer.append(texto);
                writer.flush();
            }catch (Exception e){
                e.printStackTrace();
                res = "Erro: "+e.getMessage();
            }

            // filename is a local that is never reassigned after being set, so the lambda can
            // capture it to pass the same path to the share step.
            handler.post(()->{
                progressDialog.cancel();
                alerta(res,filename);
            });
        });
        executor.shutdown();
    }

    /**
     * Opens the system chooser for any openable document; the choice arrives in onActivityResult
     * under ACTIVITY_CHOOSE_FILE.
     */
    public void importar_arquivo (View v){
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFile.setType("*/*");
        Intent intent = Intent.createChooser(chooseFile, "Escolha um arquivo JSON");
        startActivityForResult(intent, ACTIVITY_CHOOSE_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, or a result for another request code, leaves uri unchanged and imports
        // nothing.
        if (requestCode == ACTIVITY_CHOOSE_FILE && resultCode == RESULT_OK) {
            uri = data.getData();
            importar_arquivo();
        }
    }

    /**
     * Imports a picked JSON file with the same steps as importar(String), with two differences:
     * cargas and descargas with idtrato 0 are accepted, and trato lotes lists are padded to 15
     * entries.
     */
    public void importar_arquivo(){
        progressDialog= progressDialog.show(this, "Aguarde.", "Processando...", true,true);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            StringBuilder result = new StringBuilder();
            Gson gson = new Gson();
            // Opened before the try so the cleanup after the catch can reach the instance even
            // when parsing or a write fails.
            Realm realm = Realm.getDefaultInstance();
            try(InputStream ler = getContentResolver().openInputStream(uri)){
                // Read to the end as UTF-8, the charset that exportar_arquivo writes on Android.
                Reader leitor = new InputStreamReader(ler, StandardCharsets.UTF_8);
                int current;
                // Reads one character at a time until the reader returns -1; the file is decoded
                // fully in memory before parsing.
                while ((current = leitor.read()) != -1){
                    result.append((char) current);
                }

                Type collectionTypeItem = new TypeToken<List<Item>>() {}.getType();
                Type collectionTypeLote = new TypeToken<List<Lote>>() {}.getType();
                Type collectionTypeReceita = new TypeToken<List<ReceitaAux>>() {}.getType();
                Type collectionTypeTrato = new TypeToken<List<TratoAux>>() {}.getType();
                Type collectionTypeCarga = new TypeToken<List<CargaAux>>(){}.getType();
                Type collectionTypeDescarga = new TypeToken<List<DescargaAux>>(){}.getType();
                // The same six keys written by exportar_arquivo are expected; a missing key leads
                // to a null list and the error message, as in importar(String).
                JsonObject json = JsonParser.parseString(result.toString()).getAsJsonObject();
                JsonArray jitens = json.getAsJsonObject().getAsJsonArray("itens");
                JsonArray jlotes = json.getAsJsonObject().getAsJsonArray("lotes");
                JsonArray jreceitas = json.getAsJsonObject().getAsJsonArray("receitas");
                JsonArray jtratos = json.getAsJsonObject().getAsJsonArray("tratos");
                JsonArray jcargas = json.getAsJsonObject().getAsJsonArray("cargas");
                JsonArray jdescargas = json.getAsJsonObject().getAsJsonArray("descargas");

                List<Item> itens = gson.fromJson(jitens, collectionTypeItem);
                List<Lote> lotes = gson.fromJson(jlotes, collectionTypeLote);
                List<ReceitaAux> receitas_aux = gson.fromJson(jreceitas, collectionTypeReceita);
                List<TratoAux> tratos_aux = gson.fromJson(jtratos, collectionTypeTrato);
                List<CargaAux> cargas_aux = gson.fromJson(jcargas, collectionTypeCarga);
                List<DescargaAux> descargas_aux = gson.fromJson(jdescargas, collectionTypeDescarga);


                //ITENS
                for (int i = 0; i < itens.size(); i++) {
                    Item item = realm.where(Item.class).equalTo("id", itens.get(i).getId()).findFirst();
                    if (item != null) {
                        realm.beginTransaction();
                        item.setNome(itens.get(i).getNome());
                        realm.commitTransaction();
                    }
                }
                //LOTES
                for (int i = 0; i < lotes.size(); i++) {
                    Lote lote = realm.where(Lote.class).equalTo("id", lotes.get(i).getId()).findFirst();
                    if (lote != null) {
                        realm.beginTransaction();
                        lote.setNome(lotes.get(i).getNome());
                        lote.setAnimais(lotes.get(i).getAnimais());
                        lote.setPeso(lotes.get(i).getPeso());
                        realm.commitTransaction();
                    }
                }
                //RECEITAS
                for (int i = 0; i < receitas_aux.size(); i++) {
                    RealmList<Item> items = new RealmList<>();
                    RealmList<Double> pesos = new RealmList<>();
                    for (int j = 0; j < receitas_aux.get(i).items.length; j++) {
                        Item item = realm.where(Item.class).equalTo("id", receitas_aux.get(i).items[j]).findFirst();
                        items.add(item);
                        pesos.add(receitas_aux.get(i).pesos[j]);
                    }
                    Receita receita = realm.where(Receita.class).equalTo("id", receitas_aux.get(i).id).findFirst();
                    if (receita != null) {
                        realm.beginTransaction();
                        receita.setNome(receitas_aux.get(i).nome);
                        receita.setPesos(pesos);
                        receita.setItems(items);
                        realm.commitTransaction();
                    }
                }
                //TRATOS
                for (int i = 0; i < tratos_aux.size(); i++) {
                    RealmList<Lote> lotess = new RealmList<>();
                    for (int j = 0; j < tratos_aux.get(i).lotes.length; j++) {
                        Lote lote = realm.where(Lote.class).equalTo("id", tratos_aux.get(i).lotes[j]).findFirst();
                        lotess.add(lote);
                    }
                    // completa a lista com o lote de id 0 até 15 posições
                    if (lotess.size()<15) {
                        // For example, a trato with 4 lotes in the file gets 11 copies of the id-0
                        // lote, for 15 in all; a list already at 15 or more is left as it is.
                        int tam = 15 - lotess.size();
                        for (int j = 0; j < tam; j++) {
                            Lote lote = realm.where(Lote.class).equalTo("id", 0).findFirst();
                            lotess.add(lote);
                        }
                    }

                    Receita receita = realm.where(Receita.class).equalTo("id", tratos_aux.get(i).receita).findFirst();
                    Trato trato = realm.where(Trato.class).equalTo("id", tratos_aux.get(i).id).findFirst();
                    if (trato != null) {
                        realm.beginTransaction();
                        trato.setNome(tratos_aux.get(i).nome);
                        trato.setReceita(receita);
                        trato.setLotes(lotess);
                        realm.commitTransaction();
                    }
                }
                //CARGAS
                RealmList<Carga> cargas = new RealmList<>();
                RealmList<String> hora_inicial = new RealmList<>();
                RealmList<String> hora_final = new RealmList<>();
                RealmList<Item> items = new RealmList<>();
                RealmList<Integer> pesos_rec = new RealmList<>();
                RealmList<Integer> pesos_car = new RealmList<>();
                Carga carga = new Carga();
                long id_anterior=-1;
                long ultimo_id=0;
                RealmResults<Carga> c = realm.where(Carga.class).findAll();
                if (c.size()>0){
                    ultimo_id = c.last().getId();
                }
                for (int i = 0; i < cargas_aux.size(); i++) {
                    // Unlike the portal import, there is no idtrato check, so rows with idtrato 0
                    // are taken and their trato lookup may find no record.
                    if (cargas_aux.get(i).getId()> ultimo_id){
                        if (id_anterior != cargas_aux.get(i).getId()) {
                            if (id_anterior != -1){
                                carga.setItems(items);
                                carga.setHora_final(hora_final);
                                carga.setHora_inicial(hora_inicial);
                                carga.setPesos_rec(pesos_rec);
                                carga.setPesos_car(pesos_car);
                                cargas.add(carga);
                            }

                            carga = new Carga();
                            carga.setId(cargas_aux.get(i).getId());
                            Trato trato = realm.where(Trato.class).equalTo("id",cargas_aux.get(i).getIdtrato()).findFirst();
                            Receita receita = realm.where(Receita.class).equalTo("id",cargas_aux.get(i).getIdreceita()).findFirst();
                            carga.setTrato(trato);
                            carga.setReceita(receita);
                            carga.setData(converteData(cargas_aux.get(i).getData()));
                            hora_inicial = new RealmList<>();
                            hora_final = new RealmList<>();
                            items = new RealmList<>();
                            pesos_rec = new RealmList<>();
                            pesos_car = new RealmList<>();
                        }
                        // The arrays in a row must be at least as long as iditem, as in
                        // importar(String).
                        for (int j = 0; j < cargas_aux.get(i).getIditem().length; j++) {
                            Item item = realm.where(Item.class).equalTo("id", cargas_aux.get(i).getIditem()[j]).findFirst();
                            items.add(item);
                            pesos_rec.add(cargas_aux.get(i).getPeso_rec()[j]);
                            pesos_car.add(cargas_aux.get(i).getPeso_car()[j]);
                            hora_inicial.add(cargas_aux.get(i).getHora_inicial()[j]);
                            hora_final.add(cargas_aux.get(i).getHora_final()[j]);
                        }
                        id_anterior = cargas_aux.get(i).getId();
                    }
                }
                carga.setItems(items);
                carga.setHora_final(hora_final);
                carga.setHora_inicial(hora_inicial);
                carga.setPesos_rec(pesos_rec);
                carga.setPesos_car(pesos_car);
                if (id_anterior != -1) cargas.add(carga);
                realm.beginTransaction();
                realm.insert(cargas);
                realm.commitTransaction();

                //DESCARGAS
                RealmList<Descarga> descargas = new RealmList<>();
                RealmList<String> hora_inicial_des = new RealmList<>();
                RealmList<String> hora_final_des = new RealmList<>();
                RealmList<Lote> lotess = new RealmList<>();
                RealmList<Integer> animais = new RealmList<>();
                RealmList<Integer> pesos_car_des = new RealmList<>();
                RealmList<Integer> pesos_des = new RealmList<>();
                Descarga descarga = new Descarga();
                id_anterior=-1;
                ultimo_id=0;
                RealmResults<Descarga> d = realm.where(Descarga.class).findAll();
                if (d.size()>0){
                    ultimo_id = d.last().getId();
                }
                for (int i = 0; i < descargas_aux.size(); i++) {
                    // Only the id high-water mark filters descarga rows here; idtrato is not
                    // checked.
                    if (descargas_aux.get(i).getId()> ultimo_id){
                        if (id_anterior != descargas_aux.get(i).getId()) {
                            if (id_anterior != -1){
                                descarga.setLotes(lotess);
                                descarga.setHora_inicial(hora_inicial_des);
                                descarga.setHora_final(hora_final_des);
                                descarga.setPesos_car(pesos_car_des);
                                descarga.setPesos_des(pesos_des);
                                descarga.setAnimais(animais);
                                descargas.add(descarga);
                            }
                            descarga = new Descarga();
                            descarga.setId(descargas_aux.get(i).getId());
                            Trato trato = realm.where(Trato.class).equalTo("id",descargas_aux.get(i).getIdtrato()).findFirst();
                            descarga.setTrato(trato);
                            descarga.setData(converteData(descargas_aux.get(i).getData()));
                            hora_inicial_des = new RealmList<>();
                            hora_final_des = new RealmList<>();
                            lotess = new RealmList<>();
                            animais = new RealmList<>();
                            pesos_car_des = new RealmList<>();
                            pesos_des = new RealmList<>();
                        }
                        for (int j = 0; j < descargas_aux.get(i).getIdlote().length; j++) {
                            Lote lote = realm.where(Lote.class).equalTo("id", descargas_aux.get(i).getIdlote()[j]).findFirst();
                            lotess.add(lote);
                            animais.add(descargas_aux.get(i).getAnimais()[j]);
                            pesos_des.add(descargas_aux.get(i).getPeso_des()[j]);
                            pesos_car_des.add(descargas_aux.get(i).getPeso_car()[j]);
                            hora_inicial_des.add(descargas_aux.get(i).getHora_inicial()[j]);
                            hora_final_des.add(descargas_aux.get(i).getHora_final()[j]);
                        }
                        id_anterior = descargas_aux.get(i).getId();
                    }
                }

                descarga.setLotes(lotess);
                descarga.setAnimais(animais);
                descarga.setHora_inicial(hora_inicial_des);
                descarga.setHora_final(hora_final_des);
                descarga.setPesos_car(pesos_car_des);
                descarga.setPesos_des(pesos_des);
                if (id_anterior != -1) descargas.add(descarga);
                realm.beginTransaction();
                realm.insert(descargas);
                realm.commitTransaction();

                res="Importação feita.";

            }catch (Exception e){
                e.printStackTrace();
                res = "Erro: "+e.getMessage();
            }
            // If an exception left a write transaction open, it is rolled back before the instance
            // closes.
            if (realm.isInTransaction()) realm.cancelTransaction();
            realm.close();

            // Closes the spinner from importar_arquivo and shows the success or error text.
            handler.post(() -> {
                progressDialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(CompartilharActivity.this);
                builder.setMessage(res).setTitle("Atenção");
                builder.setPositiveButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.DKGRAY);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.LTGRAY);
            });
        });
        executor.shutdown();
    }

    /**
     * Shows the export result; OK opens a share chooser for the file only when the message does
     * not contain "Erro".
     */
    public void alerta(String res,String filename){
        AlertDialog.Builder builder = new AlertDialog.Builder(CompartilharActivity.this);
        builder.setMessage(res).setTitle("Atenção");
        builder.setPositiveButton("OK", (dialog, which) -> {
            if (!res.contains("Erro")){
                Intent sendIntent = new Intent();
                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared for the app, whose paths must cover the export folder, or getUriForFile
                // throws.
                Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(filename));
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Grants the receiving app read access to the content URI, since it cannot open
                // the file path directly.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                // Sent as text/plain even though the content is JSON, so text-sharing targets
                // appear in the chooser.
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, "Escolha uma opção de envio");
                startActivity(shareIntent);
            }

        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.DKGRAY);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.LTGRAY);
    }

    /**
     * Parses "dd-MM-yyyy" into local-midnight millis, the inverse of converteLongToData. Text that
     * cannot be parsed is logged and gives 0. Parsing is lenient by default, so an out-of-range
     * day rolls into the next month instead of failing.
     */
    public long converteData(String s){
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
        try {
            Date d = f.parse(s);
            return d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Factory-reset dialog: the typed text must equal the code shown in the message before every
     * object in the default Realm is deleted.
     */
    public void resetar(View v) {
        AlertDialog.Builder mDialog;
        mDialog = new AlertDialog.Builder(this);
        mDialog.setTitle("ATENÇÃO");
        mDialog.setMessage("DESEJA RESTAURAR OS DADOS DO APLICATIVO (DADOS DE FÁBRICA)?\nISSO APAGARÁ TODOS OS DADOS DO APLICATIVO.\nSENHA: 1234\n\n");
        EditText text = new EditText(this);
        text.setTextSize(24);
        text.setBackgroundResource(R.drawable.background);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setHint("Digite a senha 1234");
        mDialog.setView(text);
        mDialog.setPositiveButton("SIM", (dialog, which) -> {
            String res ="Restauração em andamento.";
            // An empty field gives "Digite a senha!", a wrong code gives "Senha incorreta!", and a
            // match deletes the data; a Toast shows the resulting text in all three cases.
            if (text.getText().toString().length()>0) {
                if (text.getText().toString().equals("1234")) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    // deleteAll removes every object of every class in one transaction, including
                    // the id-0 lote used as padding.
                    realm.deleteAll();
                    realm.commitTransaction();
                    realm.close();

                    AlertDialog.Builder mmDialog;
                    mmDialog = new AlertDialog.Builder(this);
                    mmDialog.setTitle("ATENÇÃO");
                    // Not cancelable, so the user must press OK, which closes this screen and
                    // starts MainActivity.
                    mmDialog.setCancelable(false);
                    mmDialog.setMessage("OS DADOS FORAM RESTAURADOS, FECHE O APLICATIVO E REABRA-O.");

                    mmDialog.setPositiveButton("OK", (dialogg, whichh) -> {
                        finish();
                        startActivity(new Intent(this, MainActivity.class));
                    });

                    AlertDialog dialogg = mmDialog.create();
                    dialogg.show();
                    dialogg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);

                } else {
                    res = "Senha incorreta!";
                }
            }
            else{
                res = "Digite a senha!";
            }
            Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
        });
        mDialog.setNegativeButton("NÃO", (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = mDialog.create();
        dialog.show();
        // Like the other dialogs, the buttons are styled only after show(), with the confirm
        // button in red.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.DKGRAY);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.RED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);

    }

    /**
     * Back button handler; it just finishes the activity, leaving any running background task to
     * complete on its own.
     */
    public void voltar(View v){
        finish();
    }
}
