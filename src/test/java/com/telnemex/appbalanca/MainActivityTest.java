/*
 * Robolectric tests of MainActivity: the first-start dialog, the database criarBd builds for 15 or
 * 40 recipes, the manuals list, the chart password and the plain navigation buttons. setUp only
 * clears state with limpar, so every test that needs data calls criarBd itself, and tearDown calls
 * fechar. versao reads versao_balanca from the "APP" preferences, which the 15-recipe build leaves
 * at 1 and the 40-recipe build at 2.
 */
package com.telnemex.appbalanca;

import static com.telnemex.appbalanca.Apoio.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.realm.Realm;

import java.util.List;

import models.Item;
import models.Lote;
import models.Receita;
import models.Trato;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        limpar();
    }

    @After
    public void tearDown() {
        fechar();
    }

    private static int versao() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("APP", Context.MODE_PRIVATE).getInt("versao_balanca", 0);
    }

    @Test
    public void primeiroInicioConstroiOBancoDe15ReceitasEODialogoNaoVolta() {
        // With no database yet, opening the activity shows the first-start dialog. The test then
        // builds the database through criarBd rather than through the dialog.
        MainActivity main = abrir(MainActivity.class);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        criarBd(15);

        Realm realm = Realm.getDefaultInstance();
        List<Item> itens = realm.where(Item.class).sort("id").findAll();
        // There are 16 items: NENHUM at id 0, then ITEM 01 to ITEM 15.
        assertEquals(16, itens.size());
        assertEquals("NENHUM", itens.get(0).getNome());
        assertEquals("ITEM 01", itens.get(1).getNome());
        assertEquals("ITEM 15", itens.get(15).getNome());
        assertEquals("LOTE 07", realm.where(Lote.class).equalTo("id", 7).findFirst().getNome());
        assertEquals("RECEITA 15", realm.where(Receita.class).equalTo("id", 15).findFirst().getNome());
        assertEquals("TRATO 3", realm.where(Trato.class).equalTo("id", 3).findFirst().getNome());
        // Each built recipe has 15 item slots.
        assertEquals(15, realm.where(Receita.class).equalTo("id", 4).findFirst().getItems().size());
        assertEquals(1, versao());

        // Once the database exists, a second start shows no dialog.
        ShadowDialog.reset();
        abrir(MainActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void quarentaReceitasGuardaAVersao2() {
        criarBd(40);
        Realm realm = Realm.getDefaultInstance();
        // With 40 recipes there are 41 tratos and 41 receitas, and versao becomes 2.
        assertEquals(41, realm.where(Trato.class).findAll().size());
        assertEquals(41, realm.where(Receita.class).findAll().size());
        assertEquals("ITEM 40", realm.where(Item.class).equalTo("id", 40).findFirst().getNome());
        assertEquals(2, versao());
    }

    @Test
    public void manuaisAbreOManualEscolhido() {
        criarBd(15);
        MainActivity main = abrir(MainActivity.class);
        main.manuais(null);
        ListView lista = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 3 starts InstrucoesActivity with the int extra manual set to 3, and that screen
        // shows the text of the chosen manual.
        lista.performItemClick(lista, 3, 3);
        Intent it = proxima(main);
        assertEquals(InstrucoesActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(3, it.getIntExtra("manual", -1));

        InstrucoesActivity instrucoes = abrir(InstrucoesActivity.class, it);
        String texto = ((TextView) instrucoes.findViewById(R.id.tv_manual)).getText().toString();
        assertTrue(texto, texto.contains("Balança V9.1 - 2.0"));
        instrucoes.voltar(null);
        assertTrue(instrucoes.isFinishing());
    }

    private void senhaDoGrafico(MainActivity main, String senha) {
        // A long click on the chart button opens a password prompt whose custom view is the
        // EditText.
        main.findViewById(R.id.imageButton8).performLongClick();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(senha);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void graficoPedeASenha2251() {
        criarBd(15);
        MainActivity main = abrir(MainActivity.class);
        senhaDoGrafico(main, "1111");
        assertEquals("Senha incorreta!", toast());
        // A wrong password starts no activity; an empty one gets its own toast.
        assertNull(proxima(main));
        senhaDoGrafico(main, "");
        assertEquals("Digite a senha!", toast());
        senhaDoGrafico(main, "2251");
        assertEquals(MultiLineChartActivity.class.getName(), proxima(main).getComponent().getClassName());
    }

    @Test
    public void relatorioAjustesESair() {
        criarBd(15);
        MainActivity main = abrir(MainActivity.class);
        main.relatorio(null);
        assertEquals(RelatorioActivity.class.getName(), proxima(main).getComponent().getClassName());
        main.ajustes(null);
        assertEquals(AjustesActivity.class.getName(), proxima(main).getComponent().getClassName());
        main.voltar(null);
        assertTrue(main.isFinishing());
    }
}
