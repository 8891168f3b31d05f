/*
 * Runs the 40-recipe send and receive screens against the simulated scale started by balanca,
 * reusing the fixture and checks of TransferenciaTest. Unlike the 15-recipe screens, each action
 * here first shows a confirmation dialog that ok() accepts. The tests cover a full round trip
 * through a rebuilt database, the replacement of local cargas, the retry message when no scale
 * answers, and the restore and panel-update flow ending in a file upload. tearDown closes the
 * screens before it stops the scale.
 */
package com.telnemex.appbalanca;

import static com.telnemex.appbalanca.Apoio.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import models.Carga;
import models.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sending to and receiving from the 40-recipe scale, and the panel update. */
@RunWith(RobolectricTestRunner.class)
public class TransferenciaNvsTest {

    @Before
    public void setUp() {
        limpar();
    }

    @After
    public void tearDown() throws Exception {
        fechar();
        pararBalanca();
    }

    /**
     * Accepts the newest alert dialog, the confirmation each send or receive action shows first,
     * and then lets queued work run.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void enviarTodosEReceberTodosTrazemOsMesmosDados() throws Exception {
        // The scale starts idle, holding the two cargas and the descarga of REGISTROS.
        balanca(TransferenciaTest.REGISTROS);
        criarBd(40);
        TransferenciaTest.editar();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // An accented name, and a last name that fills its 15 places.
        realm.where(Item.class).equalTo("id", 5).findFirst().setNome("FENO ÁGUA");
        realm.where(Item.class).equalTo("id", 40).findFirst().setNome("SILAGEM DE SOJA");
        realm.commitTransaction();
        EnviarDadosNvsActivity enviar = abrir(EnviarDadosNvsActivity.class);
        enviar.enviarTodos(null);
        ok();
        TextView todos = enviar.findViewById(R.id.tv_todos_enviar);
        rodar(100, () -> todos.getVisibility() == View.VISIBLE);
        assertEquals("DADOS ENVIADOS.", alerta());
        fechar();

        // The local database is rebuilt from scratch, so the edited data can only come back from
        // what the scale kept of the send.
        limpar();
        criarBd(40);
        ReceberDadosNvsActivity receber = abrir(ReceberDadosNvsActivity.class);
        receber.receberTodos(null);
        ok();
        TextView recebidos = receber.findViewById(R.id.tv_todos_receber);
        rodar(100, () -> recebidos.getVisibility() == View.VISIBLE);
        assertEquals("DADOS RECEBIDOS.", alerta());
        TransferenciaTest.conferir();
        TransferenciaTest.conferirRegistros();
        // These two names are checked here because conferir does not cover them.
        assertEquals("FENO ÁGUA", Realm.getDefaultInstance().where(Item.class).equalTo("id", 5).findFirst().getNome());
        assertEquals("SILAGEM DE SOJA", Realm.getDefaultInstance().where(Item.class).equalTo("id", 40).findFirst().getNome());
    }

    @Test
    public void cargasDeUmPainelSemCargasSubstituemAsDoAparelho() throws Exception {
        // The scale holds no carga, so its first record request is answered with the end tag.
        balanca("modo=parado");
        criarBd(40);
        Carga antiga = new Carga();
        antiga.setId(9);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // A bare local carga that must be gone after receiving.
        realm.insert(Arrays.asList(antiga));
        realm.commitTransaction();
        ReceberDadosNvsActivity receber = abrir(ReceberDadosNvsActivity.class);
        receber.receberCargas(null);
        ok();
        rodar(100, () -> "DADOS RECEBIDOS.".equals(alerta()));
        // Receiving from a scale with no cargas leaves none stored locally, not even the old one.
        assertEquals(0, Realm.getDefaultInstance().where(Carga.class).findAll().size());
    }

    @Test
    public void semBalancaPedeNovaTentativa() throws Exception {
        // No scale is started, so no command gets an answer.
        criarBd(40);
        EnviarDadosNvsActivity enviar = abrir(EnviarDadosNvsActivity.class);
        enviar.enviarLotes(null);
        ok();
        rodar(500, () -> "VERIFIQUE A CONEXÃO E TENTE NOVAMENTE.".equals(alerta()));
        // A second send is started and its screen is closed at once; after 6 seconds of simulated
        // time no alert appears, so the pending wait ended with the screen.
        fechar();
        EnviarDadosNvsActivity saiu = abrir(EnviarDadosNvsActivity.class);
        saiu.enviarLotes(null);
        ok();
        fechar();
        ShadowAlertDialog.reset();
        avancar(6000);
        assertNull(alerta());
        ReceberDadosNvsActivity receber = abrir(ReceberDadosNvsActivity.class);
        receber.receberCargas(null);
        ok();
        // Receiving with no scale asks the user to go to the sync screen instead.
        rodar(350, () -> String.valueOf(alerta()).startsWith("ENTRE NA TELA DE SINCRONIZAR DADOS"));
    }

    @Test
    public void restaurarEAtualizarOPainelComOArquivoEscolhido() throws Exception {
        balanca("modo=parado");
        criarBd(40);
        EnviarDadosNvsActivity enviar = abrir(EnviarDadosNvsActivity.class);
        enviar.restaurar(null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("1234");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The simulator logs each received command after '<- '. Restore sends 11,11, which also
        // clears what the scale kept of earlier sends.
        esperar(() -> log().contains("<- 11,11,1,C"));
        enviar.atualizarPainel(null);
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("1234");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The accepted password starts the update screen rather than sending anything.
        Intent it = proxima(enviar);
        assertEquals(AtualizarActivity.class.getName(), it.getComponent().getClassName());

        AtualizarActivity atualizar = abrir(AtualizarActivity.class, it);
        atualizar.enviar(null);
        // Sending before a file is chosen only shows a toast.
        assertEquals("Escolha o arquivo .BIN.", toast());
        atualizar.escolher(null);
        Intent escolha = proxima(atualizar);
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        File bin = new File("target/painel-teste.bin");
        // A 3000-byte file of zeros; after the pick, the screen shows its name.
        Files.write(bin.toPath(), new byte[3000]);
        // Feeds the chooser result back as if the user had picked this file.
        shadowOf(atualizar).receiveResult(escolha, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bin.getAbsoluteFile())));
        assertEquals("painel-teste.bin", ((TextView) atualizar.findViewById(R.id.tv_arquivo)).getText().toString());
        atualizar.enviar(null);
        esperar(() -> "ATUALIZAÇÃO CONCLUÍDA.".equals(alerta()));
        // The simulator prints the size of the first multipart part, so 3000 means the whole file
        // arrived in that part.
        assertTrue(log().contains("ATUALIZACAO 3000"));
    }
}
