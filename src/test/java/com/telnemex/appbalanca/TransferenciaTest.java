/*
 * Drives the 15-recipe send and receive screens against the simulated scale, whose '<- ' log lines
 * show what reached it. The main flow has four steps: editar changes stored records, a send
 * carries them to the scale, the database is rebuilt, and a receive must bring the edits back, as
 * conferir and conferirRegistros check. TransferenciaNvsTest reuses the same fixture and checks.
 * Other tests cover receiving when the scale has no records, receiving cargas and descargas one
 * kind at a time, range validation, errors without a scale, and restore, password and panel-update
 * handling.
 */
package com.telnemex.appbalanca;

import static com.telnemex.appbalanca.Apoio.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmList;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import models.Carga;
import models.Descarga;
import models.Item;
import models.Lote;
import models.Receita;
import models.Trato;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sending to and receiving from the 15-recipe scale. */
@RunWith(RobolectricTestRunner.class)
public class TransferenciaTest {
    /**
     * State lines in the simulator's format. A carga line is id;trato;receita;date, then
     * item/start/end/receitado/carregado for each item. A descarga line is id;trato;date, then
     * lote/animals/start/end/carregado/descarregado for each lote. The first carga becomes two
     * 60,60 lines, one per item.
     */
    static final String[] REGISTROS = {
            "modo=parado",
            "carga=1;1;1;10-12-2026;1/08:00/08:12/500/505;2/08:12/08:20/300/296",
            "carga=2;2;4;11-12-2026;3/09:00/09:05/250/260",
            "descarga=1;1;10-12-2026;1/40/09:00/09:10/400/398;2/12/09:10/09:20/350/351"};

    @Before
    public void setUp() {
        limpar();
    }

    @After
    public void tearDown() throws Exception {
        fechar();
        pararBalanca();
    }

    /** The edits of the other jobs: an item, a lote, a recipe slot, a trato slot and the last trato. */
    static void editar() {
        // All edits share one transaction, and each relies on criarBd having made the ids it looks
        // up.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Item.class).equalTo("id", 3).findFirst().setNome("MILHO");
        Lote lote = realm.where(Lote.class).equalTo("id", 2).findFirst();
        lote.setAnimais(12);
        lote.setPeso(350.5);
        Receita receita = realm.where(Receita.class).equalTo("id", 4).findFirst();
        RealmList<Item> itens = new RealmList<>();
        // The list is copied, slot 1 is replaced with item 3, and the copy is set back; the weight
        // list gets the matching slot set to 25.0 the same way.
        itens.addAll(receita.getItems());
        itens.set(1, realm.where(Item.class).equalTo("id", 3).findFirst());
        RealmList<Double> pesos = new RealmList<>();
        pesos.addAll(receita.getPesos());
        pesos.set(1, 25.0);
        receita.setItems(itens);
        receita.setPesos(pesos);
        // Trato 2 gets lote 2 in its first slot and receita 4, tying the edited lote and recipe
        // together.
        Trato trato = realm.where(Trato.class).equalTo("id", 2).findFirst();
        RealmList<Lote> lotes = new RealmList<>();
        lotes.addAll(trato.getLotes());
        lotes.set(0, lote);
        trato.setLotes(lotes);
        trato.setReceita(receita);
        // Id 15 is the last slot on a 15-recipe scale, so sending it exercises the upper end of
        // the range.
        realm.where(Trato.class).equalTo("id", 15).findFirst().setNome("ULTIMO");
        realm.commitTransaction();
    }

    /** The same edits, found again after the database was rebuilt and the data received. */
    static void conferir() {
        Realm realm = Realm.getDefaultInstance();
        // Item 4 was never edited; its default name shows that untouched records also come back.
        assertEquals("MILHO", realm.where(Item.class).equalTo("id", 3).findFirst().getNome());
        assertEquals("ITEM 04", realm.where(Item.class).equalTo("id", 4).findFirst().getNome());
        Lote lote = realm.where(Lote.class).equalTo("id", 2).findFirst();
        assertEquals(12, lote.getAnimais());
        assertEquals(350.5, lote.getPeso(), 0.001);
        Receita receita = realm.where(Receita.class).equalTo("id", 4).findFirst();
        // Slot 1 holds the edit; slot 0 was not edited and is expected to hold item id 0.
        assertEquals(3, receita.getItems().get(1).getId());
        assertEquals(25.0, receita.getPesos().get(1), 0.001);
        assertEquals(0, receita.getItems().get(0).getId());
        Trato trato = realm.where(Trato.class).equalTo("id", 2).findFirst();
        assertEquals(2, trato.getLotes().get(0).getId());
        assertEquals(4, trato.getReceita().getId());
        // Trato 1 was not edited and keeps its default name.
        assertEquals("TRATO 1", realm.where(Trato.class).equalTo("id", 1).findFirst().getNome());
        assertEquals("ULTIMO", realm.where(Trato.class).equalTo("id", 15).findFirst().getNome());
    }

    /** The two cargas and the descarga of REGISTROS, as stored. */
    static void conferirRegistros() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // Sorted by id so the check does not depend on arrival order.
        List<Carga> cargas = realm.where(Carga.class).sort("id").findAll();
        assertEquals(2, cargas.size());
        Carga carga = cargas.get(0);
        assertEquals(1, carga.getTrato().getId());
        assertEquals(1, carga.getReceita().getId());
        // The stored date is midnight of the record's day in the default time zone.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").parse("10-12-2026").getTime(), carga.getData());
        assertEquals(Arrays.asList("ITEM 01", "ITEM 02"), Arrays.asList(carga.getItems().get(0).getNome(), carga.getItems().get(1).getNome()));
        assertEquals(Arrays.asList(500, 300), carga.getPesos_rec());
        assertEquals(Arrays.asList(505, 296), carga.getPesos_car());
        assertEquals(Arrays.asList("08:00", "08:12"), carga.getHora_inicial());
        assertEquals(Arrays.asList("08:12", "08:20"), carga.getHora_final());
        // The second carga is checked only for its receita and loaded weight, 4 and 260 from
        // REGISTROS.
        assertEquals(4, cargas.get(1).getReceita().getId());
        assertEquals(Arrays.asList(260), cargas.get(1).getPesos_car());
        List<Descarga> descargas = realm.where(Descarga.class).findAll();
        assertEquals(1, descargas.size());
        Descarga descarga = descargas.get(0);
        // The descarga's lotes, animals, weights and start times keep the order given in
        // REGISTROS.
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(descarga.getLotes().get(0).getId(), descarga.getLotes().get(1).getId()));
        assertEquals(Arrays.asList(40, 12), descarga.getAnimais());
        assertEquals(Arrays.asList(400, 350), descarga.getPesos_car());
        assertEquals(Arrays.asList(398, 351), descarga.getPesos_des());
        assertEquals(Arrays.asList("09:00", "09:10"), descarga.getHora_inicial());
    }

    @Test
    public void enviarTodosEReceberTodosTrazemOsMesmosDados() throws Exception {
        balanca(REGISTROS);
        criarBd(15);
        editar();
        EnviarDadosActivity enviar = abrir(EnviarDadosActivity.class);
        // Unlike the 40-recipe screen, no confirmation dialog comes first here.
        enviar.enviarTodos(null);
        TextView todos = enviar.findViewById(R.id.tv_todos_enviar);
        rodar(150, () -> todos.getVisibility() == View.VISIBLE);
        assertTrue(todos.getText().toString().startsWith("ÚLTIMO ENVIO: "));
        assertEquals("DESLIGUE E RELIGUE O PAINEL PARA QUE OS DADOS SEJAM CARREGADOS CORRETAMENTE.", alerta());
        // Trato 15 reached the scale as a tag 51 record named ULTIMO; the 0 after the name is the
        // receita field, which the simulator stores as that trato's recipe.
        assertTrue(log().contains("<- 51,51,15,ULTIMO,0,"));
        fechar();

        // After the fresh database, the scale answers each read tag (20, 30, 40, 50) from what
        // tags 21, 31, 41, 42 and 51 stored.
        limpar();
        criarBd(15);
        ReceberDadosActivity receber = abrir(ReceberDadosActivity.class);
        receber.receberTodos(null);
        TextView recebidos = receber.findViewById(R.id.tv_todos_receber);
        rodar(150, () -> recebidos.getVisibility() == View.VISIBLE);
        assertTrue(recebidos.getText().toString().startsWith("ÚLTIMO RECEBIMENTO: "));
        conferir();
        conferirRegistros();
    }

    @Test
    public void receberTodosSemCargasNemDescargasGuardaORestante() throws Exception {
        // An idle scale with no carga or descarga lines, so 60,61 and 70,71 both answer 0.
        balanca("modo=parado");
        criarBd(15);
        editar();
        EnviarDadosActivity enviar = abrir(EnviarDadosActivity.class);
        enviar.enviarTodos(null);
        rodar(150, () -> enviar.findViewById(R.id.tv_todos_enviar).getVisibility() == View.VISIBLE);
        fechar();

        limpar();
        criarBd(15);
        ReceberDadosActivity receber = abrir(ReceberDadosActivity.class);
        receber.receberTodos(null);
        rodar(150, () -> receber.findViewById(R.id.tv_todos_receber).getVisibility() == View.VISIBLE);
        assertEquals("DADOS RECEBIDOS.", alerta());
        // Everything except cargas and descargas still arrives and is stored.
        conferir();
        // The scale said it has none, so no carga or descarga was asked for.
        assertFalse(log().contains("<- 60,60,") || log().contains("<- 70,70,"));
    }

    @Test
    public void cargasEDescargasRecebidasUmaAUma() throws Exception {
        balanca(REGISTROS);
        criarBd(15);
        ReceberDadosActivity receber = abrir(ReceberDadosActivity.class);
        // One request kind at a time: the simulator answers 60,60,n with its n-th line, and
        // 60,60,0 past the last.
        receber.receberCargas(null);
        rodar(150, () -> "Cargas importadas.".equals(toast()));
        receber.receberDescargas(null);
        rodar(150, () -> receber.findViewById(R.id.tv_descargas_receber).getVisibility() == View.VISIBLE);
        conferirRegistros();
        // A second carga receive finds the same records already stored and imports nothing new.
        receber.receberCargas(null);
        rodar(150, () -> "Nenhuma carga nova para importar.".equals(toast()));
    }

    /**
     * Fills the range dialog's start and end fields, then presses its ok button.
     */
    private static void intervalo(String inicio, String fim) {
        Dialog d = dialogo();
        ((EditText) d.findViewById(R.id.inicio_dados)).setText(inicio);
        ((EditText) d.findViewById(R.id.fim_dados)).setText(fim);
        d.findViewById(R.id.ok).performClick();
    }

    /**
     * The error text set on a field of the current dialog, or null when none is set.
     */
    private static CharSequence erro(int id) {
        return ((EditText) dialogo().findViewById(id)).getError();
    }

    @Test
    public void intervaloInvalidoEBalancaParadaDaoErro() throws Exception {
        criarBd(15);
        EnviarDadosActivity enviar = abrir(EnviarDadosActivity.class);
        enviar.enviarLotes(null);
        // Sending needs both ends between 1 and 15 and an end at least equal to the start; '0'
        // fails the start, and an empty end fails the end.
        intervalo("0", "15");
        assertEquals("O dado inicial deve ser no mínimo 1 e no máximo 15", erro(R.id.inicio_dados));
        intervalo("1", "");
        assertEquals("O dado final deve ser no mínimo 1 e no máximo 15", erro(R.id.fim_dados));
        intervalo("9", "3");
        assertEquals("O dado final deve ser maior ou igual ao dado inicial.", erro(R.id.fim_dados));
        // The x button closes the range dialog.
        dialogo().findViewById(R.id.x).performClick();
        // No scale runs in this test, so the send gets no answer and ends in an error toast.
        enviar.enviarItems(null);
        rodar(150, () -> "Erro! Tente enviar novamente.".equals(toast()));

        ReceberDadosActivity receber = abrir(ReceberDadosActivity.class);
        receber.receberTratos(null);
        // Receiving tratos uses stricter bounds: the end must be from 2 to 15 and greater than the
        // start.
        intervalo("0", "15");
        assertEquals("O dado inicial deve ser no mínimo 1 e no máximo 15", erro(R.id.inicio_dados));
        intervalo("1", "");
        assertEquals("O dado final deve ser no mínimo 2 e no máximo 15", erro(R.id.fim_dados));
        intervalo("9", "3");
        assertEquals("O dado final deve ser maior que o dado inicial.", erro(R.id.fim_dados));
        dialogo().findViewById(R.id.x).performClick();
        receber.receberItems(null);
        rodar(150, () -> "Erro! Tente novamente.".equals(toast()));

        // Leaving while a send waits for its answers ends the send with the screen.
        EnviarDadosActivity outro = abrir(EnviarDadosActivity.class);
        outro.enviarItems(null);
        fechar();
        ShadowToast.reset();
        avancar(6000);
        assertNull(toast());
    }

    /**
     * Types into the newest alert dialog's single EditText, confirms, and lets queued work run.
     */
    private static void senha(String senha) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(senha);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void lotesDeUmIntervaloRestaurarEAtualizarPainel() throws Exception {
        balanca("modo=parado");
        criarBd(15);
        editar();
        EnviarDadosActivity enviar = abrir(EnviarDadosActivity.class);
        enviar.enviarLotes(null);
        // Only lotes 2 and 3 are sent.
        intervalo("2", "3");
        rodar(150, () -> enviar.findViewById(R.id.tv_lotes_enviar).getVisibility() == View.VISIBLE);
        // Lote 2 goes out with its 350.5 weight as 3505, ten times the value, and its 12 animals;
        // nothing past index 3 is sent.
        assertTrue(log().contains("<- 31,31,2,LOTE 02,3505,12,1,C"));
        assertFalse(log().contains("<- 31,31,4,"));

        enviar.restaurar(null);
        // A wrong password is rejected with a toast, and nothing is sent.
        senha("1");
        assertEquals("Senha incorreta!", toast());
        enviar.restaurar(null);
        // The accepted password sends 11,11, which clears every record the simulator kept.
        senha("1234");
        esperar(() -> log().contains("<- 11,11,1,C"));
        enviar.atualizarPainel(null);
        // An empty password gets its own toast.
        senha("");
        assertEquals("Digite a senha!", toast());
        enviar.atualizarPainel(null);
        senha("1234");
        assertEquals(AtualizarActivity.class.getName(), proxima(enviar).getComponent().getClassName());

        ReceberDadosActivity receber = abrir(ReceberDadosActivity.class);
        receber.receberLotes(null);
        // Lotes 2 and 3 were sent before the restore cleared them, so the scale has no answer and
        // the receive fails.
        intervalo("2", "3");
        rodar(150, () -> "Erro! Tente novamente.".equals(toast()));
    }
}
