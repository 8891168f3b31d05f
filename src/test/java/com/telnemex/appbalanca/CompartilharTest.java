/*
 * Robolectric tests of CompartilharActivity and LoginActivity, run against a real HTTPS panel
 * server that is started once per class as a separate JVM process. Before each test, setUp clears
 * state with limpar, points AppBalanca.base_url at the local server and builds a fresh 15-recipe
 * database; tearDown calls fechar. The tests log in to store a token in the "APP" preferences and
 * seed extra records with editar. They export those records either to the server or to a shared
 * JSON file, wipe the data with resetar, import it back and check the result with conferir. Each
 * import is run twice, and conferir's single carga and descarga show that repeating an import does
 * not duplicate records.
 */
package com.telnemex.appbalanca;

import static com.telnemex.appbalanca.Apoio.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import models.Carga;
import models.Descarga;
import models.Item;
import models.Lote;
import models.Receita;
import models.Trato;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing with the panel server stand-in: login, export, import, file and reset. */
@RunWith(RobolectricTestRunner.class)
public class CompartilharTest {
    /**
     * The server process is shared by all tests of the class: iniciarServidor starts it and
     * pararServidor destroys it.
     */
    private static Process servidor;

    @BeforeClass
    public static void iniciarServidor() throws Exception {
        // The server's classpath is the compiled classes plus the dependency list from
        // target/classpath.txt, joined with ':'. The file's text is trimmed so that a trailing
        // newline does not become part of the last entry.
        String cp = "target/classes:" + new String(Files.readAllBytes(Paths.get("target/classpath.txt")), StandardCharsets.UTF_8).trim();
        File log = new File("target/painel-teste.log");
        // The arguments are the user file, the port the app calls and the keystore path. stderr is
        // merged into the log, so the readiness line can be read from that one file.
        servidor = new ProcessBuilder("java", "-cp", cp, "painel.ServidorPainel", "stubs/painel/usuarios.txt", "18443", "target/painel-teste.p12")
                .redirectErrorStream(true).redirectOutput(log).start();
        // The server gets 20 seconds to write its readiness line. The log is re-read every 100 ms,
        // and the assertion fails class setup once the deadline has passed.
        long fim = System.currentTimeMillis() + 20000;
        while (!new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("painel em")) {
            assertTrue(System.currentTimeMillis() < fim);
            Thread.sleep(100);
        }
        // The app checks the server's certificate: this JVM trusts the stand-in's own.
        System.setProperty("javax.net.ssl.trustStore", "target/painel-teste.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "painel");
    }

    @AfterClass
    public static void pararServidor() {
        // Process.destroy only signals the process; the test does not wait for it to exit.
        servidor.destroy();
    }

    @Before
    public void setUp() {
        limpar();
        // Points the app at the local server, on the same port passed to the process in
        // iniciarServidor.
        AppBalanca.base_url = "https://127.0.0.1:18443/";
        criarBd(15);
    }

    @After
    public void tearDown() {
        fechar();
    }

    /**
     * This is the same preferences file where the app keeps token, email and device name. The
     * tests read it directly to check what login and export saved.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("APP", Context.MODE_PRIVATE);
    }

    /**
     * Fills in and submits the login form. The wait ends when the login activity finishes or when
     * the wrong-password toast shows, so callers can then check preferences. ShadowToast.reset
     * runs first so that a toast from an earlier call cannot end the wait.
     */
    private static void entrar(String email, String senha) {
        ShadowToast.reset();
        LoginActivity login = abrir(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_senha)).setText(senha);
        login.entrar(null);
        esperar(() -> login.isFinishing() || "E-mail ou senha incorretos.".equals(toast()));
    }

    /**
     * Presses the positive button, then calls idle so that the click's follow-up work has run
     * before the caller checks the outcome.
     */
    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The device-name dialog of exportar and exportar_arquivo, answered with OK. */
    private static void dispositivo() {
        Dialog d = dialogo();
        ((EditText) d.findViewById(R.id.nome)).setText("TRATOR 2");
        d.findViewById(R.id.ok).performClick();
        idle();
    }

    /** An edited item, lote, recipe and trato, and one carga and descarga. */
    private static void editar() {
        // Reuses the TransferenciaTest edits, then adds records that refer to the trato, receita,
        // item and lote those edits left.
        TransferenciaTest.editar();
        Realm realm = Realm.getDefaultInstance();
        // Carga 7 links trato 2, receita 4 and item 3. Each of its lists holds one entry to match
        // its single item: 250 received, 260 loaded, and a start and end time.
        Carga carga = new Carga();
        carga.setId(7);
        carga.setTrato(realm.where(Trato.class).equalTo("id", 2).findFirst());
        carga.setReceita(realm.where(Receita.class).equalTo("id", 4).findFirst());
        carga.setData(new java.util.Date(2026 - 1900, 11, 10).getTime());
        carga.setItems(lista(realm.where(Item.class).equalTo("id", 3).findFirst()));
        carga.setPesos_rec(lista(250));
        carga.setPesos_car(lista(260));
        carga.setHora_inicial(lista("09:00"));
        carga.setHora_final(lista("09:05"));
        // The descarga shares the carga's trato and time and serves lote 2 with 12 animals. Of the
        // 260 loaded, 255 are unloaded, and conferir later checks those values.
        Descarga descarga = new Descarga();
        descarga.setId(8);
        descarga.setTrato(carga.getTrato());
        descarga.setData(carga.getData());
        descarga.setLotes(lista(realm.where(Lote.class).equalTo("id", 2).findFirst()));
        descarga.setAnimais(lista(12));
        descarga.setPesos_car(lista(260));
        descarga.setPesos_des(lista(255));
        descarga.setHora_inicial(lista("10:00"));
        descarga.setHora_final(lista("10:04"));
        // Both records are written in a single transaction.
        realm.beginTransaction();
        realm.insert(Arrays.asList(carga, descarga));
        realm.commitTransaction();
    }

    /**
     * Expects exactly one carga and one descarga carrying the values editar stored, so an import
     * that duplicated rows or lost a list fails here. MILHO is the name item 3 has after editar.
     */
    private static void conferir() {
        TransferenciaTest.conferir();
        Realm realm = Realm.getDefaultInstance();
        List<Carga> cargas = realm.where(Carga.class).findAll();
        assertEquals(1, cargas.size());
        assertEquals(7, cargas.get(0).getId());
        assertEquals(2, cargas.get(0).getTrato().getId());
        assertEquals("MILHO", cargas.get(0).getItems().get(0).getNome());
        assertEquals(Arrays.asList(260), cargas.get(0).getPesos_car());
        List<Descarga> descargas = realm.where(Descarga.class).findAll();
        assertEquals(1, descargas.size());
        assertEquals(Arrays.asList(255), descargas.get(0).getPesos_des());
        assertEquals(Arrays.asList(12), descargas.get(0).getAnimais());
    }

    /** IMPORTAR, then the panel at this position of the list. */
    private static void importarPainel(CompartilharActivity c, int posicao) {
        // The cast gives the null argument the View type.
        c.importar((android.view.View) null);
        // The panel list dialog appears only after an asynchronous step, so this waits until the
        // latest alert dialog has a list view.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog paineis = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking a row selects that panel; OK then starts the import.
        paineis.getListView().performItemClick(null, posicao, posicao);
        ok(paineis);
    }

    /** Waits for this import's own end, its progress dialog closed. */
    private static void importado(CompartilharActivity c) {
        // The progress dialog is checked as well, so that the alert left by an earlier import
        // cannot end the wait early.
        esperar(() -> !c.progressDialog.isShowing() && "Importação feita.".equals(alerta()));
    }

    /**
     * Runs the app's reset with "1234" typed into the prompt, then checks that no item is left. It
     * confirms the next alert and checks that the activity finishes toward MainActivity. It then
     * closes and rebuilds the default database, so later steps see names such as ITEM 03 rather
     * than the edited ones.
     */
    private static void resetar(CompartilharActivity c) {
        c.resetar(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("1234");
        ok(d);
        assertEquals(0, Realm.getDefaultInstance().where(Item.class).findAll().size());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(c.isFinishing());
        assertEquals(MainActivity.class.getName(), proxima(c).getComponent().getClassName());
        fechar();
        criarBd(15);
    }

    @Test
    public void semTokenAbreOLoginQueRecusaSenhaErradaEGuardaOToken() {
        // Without a stored token, importar goes straight to the login screen without any wait.
        CompartilharActivity c = abrir(CompartilharActivity.class);
        c.importar((android.view.View) null);
        assertEquals(LoginActivity.class.getName(), proxima(c).getComponent().getClassName());

        LoginActivity login = abrir(LoginActivity.class);
        // An empty e-mail is refused before any request is made, as the field error shows.
        login.entrar(null);
        assertEquals("Digite o e-mail", ((EditText) login.findViewById(R.id.et_email)).getError());
        // A wrong password leaves the token empty.
        entrar("produtor@fazenda.com", "errada");
        assertEquals("", prefs().getString("token", ""));
        entrar("produtor@fazenda.com", "senha123");
        assertFalse(prefs().getString("token", "").isEmpty());
        // The token is stored without a "Bearer" prefix.
        assertFalse(prefs().getString("token", "").startsWith("Bearer"));
        assertEquals("produtor@fazenda.com", prefs().getString("email", ""));

        // The server does not know this token, so importar has to reach the server and, when the
        // server refuses, open the login screen. That is why the test waits here instead of
        // checking at once.
        prefs().edit().putString("token", "desconhecido").commit();
        c.importar((android.view.View) null);
        esperar(() -> {
            Intent it = proxima(c);
            return it != null && it.getComponent().getClassName().equals(LoginActivity.class.getName());
        });
    }

    @Test
    public void exportarResetarEImportarDoPainelTrazemOsDadosDeVolta() {
        // Export needs the token that this login stores.
        entrar("produtor@fazenda.com", "senha123");
        editar();
        CompartilharActivity c = abrir(CompartilharActivity.class);
        c.exportar((android.view.View) null);
        dispositivo();
        // The name typed into the device dialog is kept in preferences.
        assertEquals("TRATOR 2", prefs().getString("dispositivo", ""));
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog paineis = ShadowAlertDialog.getLatestAlertDialog();
        // Each row puts the panel label and the farm on two lines.
        assertEquals("PN-0007 (Misturador 1)\nFAZENDA BOA VISTA", paineis.getListView().getAdapter().getItem(0).toString());
        // The export goes to the second panel, and the imports below use that same row. The first
        // panel, which receives nothing in this test, is used for the failure path.
        paineis.getListView().performItemClick(null, 1, 1);
        ok(paineis);
        esperar(() -> "Exportação concluída.".equals(alerta()));

        // Everything is wiped and rebuilt, so the records can come back only from the server.
        resetar(c);
        assertEquals("ITEM 03", Realm.getDefaultInstance().where(Item.class).equalTo("id", 3).findFirst().getNome());

        CompartilharActivity c2 = abrir(CompartilharActivity.class);
        for (int vez = 0; vez < 2; vez++) {
            importarPainel(c2, 1);
            importado(c2);
            conferir();
        }

        // Importing from the first panel must end in the error alert with the progress dialog
        // closed.
        importarPainel(c2, 0);
        esperar(() -> String.valueOf(alerta()).startsWith("Erro ao receber dados do portal."));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(c2.progressDialog.isShowing());
    }

    @Test
    public void arquivoExportadoECompartilhadoERestauradoAoImportar() throws Exception {
        editar();
        // An accented name and a recipe of sixteen items, as an import from the portal may bring.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Item item = realm.where(Item.class).equalTo("id", 5).findFirst();
        item.setNome("SILAGEM ÚMIDA");
        Receita receita = realm.where(Receita.class).equalTo("id", 6).findFirst();
        RealmList<Item> itens = new RealmList<>();
        itens.addAll(receita.getItems());
        // Item 5 is appended as a sixteenth entry, one more than the 15 slots of a built recipe.
        // Its weight, 16.5, goes in the parallel weights list.
        itens.add(item);
        RealmList<Double> pesos = new RealmList<>();
        pesos.addAll(receita.getPesos());
        pesos.add(16.5);
        // New lists are set on the managed recipe so that its item and weight fields are replaced
        // inside the transaction.
        receita.setItems(itens);
        receita.setPesos(pesos);
        realm.commitTransaction();
        CompartilharActivity c = abrir(CompartilharActivity.class);
        c.exportar_arquivo((android.view.View) null);
        dispositivo();
        esperar(() -> "Arquivo gerado".equals(alerta()));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // After OK, the app starts a chooser that wraps an ACTION_SEND. Its stream is a content
        // URI under the app's FileProvider authority, not a file path.
        Intent escolha = proxima(c);
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.telnemex.appbalanca.provider", uri.getAuthority());
        // Exactly one JSON file is written, in an "App Balanca" folder under the app's external
        // files dir. It carries item names and the device name typed above.
        File[] arquivos = new File(c.getExternalFilesDir(null), "App Balanca").listFiles();
        assertEquals(1, arquivos.length);
        String json = new String(Files.readAllBytes(arquivos[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"nome\":\"MILHO\"") && json.contains("\"dispositivo\":\"TRATOR 2\""));

        resetar(c);
        CompartilharActivity c2 = abrir(CompartilharActivity.class);
        c2.importar_arquivo((android.view.View) null);
        // importar_arquivo starts a request for a file. The test answers that request with the
        // exported URI.
        Intent pedido = proxima(c2);
        for (int vez = 0; vez < 2; vez++) {
            // The same URI is delivered twice, and the second import must not duplicate any
            // record.
            shadowOf(c2).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(uri));
            importado(c2);
            conferir();
        }
        // The accented name, and the sixteenth recipe entry with 16.5 kg, survive the round trip
        // through the file.
        assertEquals("SILAGEM ÚMIDA", Realm.getDefaultInstance().where(Item.class).equalTo("id", 5).findFirst().getNome());
        receita = Realm.getDefaultInstance().where(Receita.class).equalTo("id", 6).findFirst();
        assertEquals(16, receita.getItems().size());
        assertEquals(16.5, receita.getPesos().get(15), 0.001);
        // getUriForFile throws for a path outside the provider's configured folders. So a file in
        // the "App Balanca" folder of public storage must also map to a content URI.
        File antigo = new File(Environment.getExternalStorageDirectory(), "App Balanca/x.json");
        assertEquals("content", FileProvider.getUriForFile(c, "com.telnemex.appbalanca.provider", antigo).getScheme());
    }
}
