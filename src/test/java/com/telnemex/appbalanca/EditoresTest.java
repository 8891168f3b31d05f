/*
 * Robolectric tests of the settings and recipe menus and of the editors for items, lotes, receitas
 * and tratos, each run on a freshly built 15-recipe database. The tests act as a user would: an
 * item click on a list view opens a dialog, its buttons are pressed through clicar, and results
 * are read from toasts, list rows and Realm records. Navigation is checked by reading the Intent
 * an activity started, through tela or proxima; the target activity is then opened with that
 * Intent. Recipe and trato edits go through a pause and resume before salvar, and are reopened to
 * show that the editor loads what was saved.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmList;

import models.Item;
import models.ItemAux;
import models.Lote;
import models.Receita;
import models.Trato;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings menu and the editors of items, lotes, receitas and tratos. */
@RunWith(RobolectricTestRunner.class)
public class EditoresTest {

    @Before
    public void setUp() {
        limpar();
        criarBd(15);
    }

    @After
    public void tearDown() {
        fechar();
    }

    /**
     * Returns the simple class name of the next started activity, or null if none was started.
     * getShortClassName may be relative or fully qualified, and the regex drops everything up to
     * the last dot in either case.
     */
    private static String tela(Activity a) {
        Intent it = proxima(a);
        return it == null ? null : it.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    /**
     * Clicks a dialog button, then calls idle so the effects are in place before the next
     * assertion.
     */
    private static void clicar(Dialog d, int id) {
        ((Button) d.findViewById(id)).performClick();
        idle();
    }

    /**
     * Builds the row view from the adapter rather than reading a laid-out child, so rows off
     * screen can be read too. It requires each row view to be a TextView.
     */
    private static String linha(ListView lv, int posicao) {
        ListAdapter a = lv.getAdapter();
        return ((TextView) a.getView(posicao, null, lv)).getText().toString();
    }

    @Test
    public void menuDeAjustesAbreCadaTelaPelaVersaoDaBalanca() {
        AjustesActivity ajustes = abrir(AjustesActivity.class);
        ajustes.itens(null);
        // Each call only starts an activity, and tela reads the Intent it left behind.
        assertEquals("AddItemActivity", tela(ajustes));
        ajustes.lotes(null);
        assertEquals("AddLoteActivity", tela(ajustes));
        ajustes.receitas(null);
        assertEquals("ListarReceitasActivity", tela(ajustes));
        ajustes.tratos(null);
        assertEquals("ListarTratoActivity", tela(ajustes));
        ajustes.compartilhar(null);
        assertEquals("CompartilharActivity", tela(ajustes));
        ajustes.enviar(null);
        assertEquals("EnviarDadosActivity", tela(ajustes));
        ajustes.sincronizar(null);
        assertEquals("ReceberDadosActivity", tela(ajustes));
        // With versao_balanca at 2, enviar and sincronizar open the Nvs screens instead of the
        // others.
        RuntimeEnvironment.getApplication().getSharedPreferences("APP", Context.MODE_PRIVATE).edit().putInt("versao_balanca", 2).commit();
        ajustes.enviar(null);
        assertEquals("EnviarDadosNvsActivity", tela(ajustes));
        ajustes.sincronizar(null);
        assertEquals("ReceberDadosNvsActivity", tela(ajustes));
        ajustes.voltar(null);
        assertTrue(ajustes.isFinishing());

        // The recipe menu opens the same item and recipe screens as the settings menu.
        MenuReceitasActivity menu = abrir(MenuReceitasActivity.class);
        menu.itens(null);
        assertEquals("AddItemActivity", tela(menu));
        menu.receitas(null);
        assertEquals("ListarReceitasActivity", tela(menu));
    }

    @Test
    public void itemRenomeadoApareceNaListaETextoInvalidoERecusado() {
        AddItemActivity itens = abrir(AddItemActivity.class);
        ListView lv = itens.findViewById(R.id.lv_addlote);
        idle();
        // Only 15 rows are listed, from ITEM 01 to ITEM 15, so the item NENHUM that the database
        // also holds is not shown.
        assertEquals(15, lv.getAdapter().getCount());
        assertEquals("ITEM 01", linha(lv, 0));
        assertEquals("ITEM 15", linha(lv, 14));

        // Row 2 is item 3, ITEM 03.
        lv.performItemClick(null, 2, 2);
        Dialog d = dialogo();
        EditText nome = d.findViewById(R.id.nome);
        assertEquals("ITEM 03", nome.getText().toString());
        // Text made only of blanks counts as empty.
        nome.setText("  ");
        clicar(d, R.id.salvar);
        assertEquals("digite o nome", nome.getError());
        // Punctuation is refused with the same error as accents.
        nome.setText("MILHO!");
        clicar(d, R.id.salvar);
        assertEquals("remova os caracteres especiais/acentos", nome.getError());
        // The field keeps at most 15 characters, so this 16-character text loses its last letter
        // on entry.
        nome.setText("SILAGEM DE MILHO");
        assertEquals("SILAGEM DE MILH", nome.getText().toString());
        nome.setText("MILHO");
        clicar(d, R.id.salvar);
        // Saving closes the dialog and updates both the list row and item 3 in Realm.
        assertEquals("Item salvo!", toast());
        assertFalse(d.isShowing());
        assertEquals("MILHO", linha(lv, 2));
        assertEquals("MILHO", Realm.getDefaultInstance().where(Item.class).equalTo("id", 3).findFirst().getNome());
    }

    @Test
    public void loteGuardaAnimaisEPesoDosPassos() {
        AddLoteActivity lotes = abrir(AddLoteActivity.class);
        ListView lv = lotes.findViewById(R.id.lv_addlote);
        idle();
        // Row 1 is lote 2. Saving it as built is refused, so the steps below start from zero
        // animals.
        lv.performItemClick(null, 1, 1);
        Dialog d = dialogo();
        clicar(d, R.id.salvar);
        assertEquals("Número de animais e o peso devem ser maior que zero!", toast());
        clicar(d, R.id.amais10);
        clicar(d, R.id.amais10);
        clicar(d, R.id.amenos10);
        clicar(d, R.id.amais1);
        clicar(d, R.id.amais1);
        clicar(d, R.id.amenos1);
        clicar(d, R.id.amais1);
        // From 0, the steps go 10, 20, 10, 11, 12, 11 and end at 12.
        assertEquals("12", ((TextView) d.findViewById(R.id.animais)).getText().toString());
        ((TextView) d.findViewById(R.id.peso)).setText("349.8");
        clicar(d, R.id.pmais1);
        clicar(d, R.id.pmenos1);
        for (int i = 0; i < 8; i++) clicar(d, R.id.pmais01);
        clicar(d, R.id.pmenos01);
        // From 349.8, the steps go +1 and -1 back to 349.8, then eight +0.1 give 350.6, and -0.1
        // ends at 350.5.
        assertEquals("350.5", ((TextView) d.findViewById(R.id.peso)).getText().toString());
        clicar(d, R.id.salvar);
        assertEquals("Lote salvo!", toast());
        Lote lote = Realm.getDefaultInstance().where(Lote.class).equalTo("id", 2).findFirst();
        assertEquals(12, lote.getAnimais());
        assertEquals(350.5, lote.getPeso(), 0.001);
        // The row shows the name on one line and the animals and weight on a second.
        assertEquals("LOTE 02\n12 ANIMAIS - 350.5 Kg", linha(lv, 1));

        // The dialog reopens at the saved 12. Three -10 steps give 2 and then stop at 0 instead of
        // going negative.
        lv.performItemClick(null, 1, 1);
        d = dialogo();
        for (int i = 0; i < 3; i++) clicar(d, R.id.amenos10);
        assertEquals("0", ((TextView) d.findViewById(R.id.animais)).getText().toString());
    }

    /**
     * Opens the recipe at this list position. The dialog's CONTINUAR button leads to
     * AddReceitaActivity, which is then opened with the Intent the list started.
     */
    private AddReceitaActivity abrirReceita(int posicao) {
        ListarReceitasActivity lista = abrir(ListarReceitasActivity.class);
        ListView lv = lista.findViewById(R.id.lv_listar_receitas);
        idle();
        lv.performItemClick(null, posicao, posicao);
        Dialog d = dialogo();
        assertEquals("CONTINUAR", ((Button) d.findViewById(R.id.salvar)).getText().toString());
        clicar(d, R.id.salvar);
        return abrir(AddReceitaActivity.class, proxima(lista));
    }

    /**
     * Rows of the recipe editor are ItemAux entries that hold the slot's item.
     */
    private static ItemAux slot(ListView lv, int i) {
        return (ItemAux) lv.getItemAtPosition(i);
    }

    /** A view of the dialog lies whole within the screen. */
    private static void naTela(View v) {
        // Passes only if the view has been laid out with some height and its bottom edge is no
        // lower than the screen height of the configured w360dp-h640dp-xhdpi screen.
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        assertTrue(v.getHeight() > 0 && xy[1] + v.getHeight() <= v.getResources().getDisplayMetrics().heightPixels);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void receitaEditaMoveESalvaOSlot() {
        // A new item takes the row count plus one as its id, so ids above 0 skip 16.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // FENO replaces the third entry of recipe 4, so the chooser below has to mark an item
        // outside ITEM 01 to ITEM 15.
        Item feno = realm.createObject(Item.class);
        feno.setId(17);
        feno.setNome("FENO");
        Receita quatro = realm.where(Receita.class).equalTo("id", 4).findFirst();
        RealmList<Item> itens = new RealmList<>();
        itens.addAll(quatro.getItems());
        itens.set(2, feno);
        quatro.setItems(itens);
        realm.commitTransaction();
        AddReceitaActivity receita = abrirReceita(3);
        assertEquals("RECEITA: RECEITA 04", ((TextView) receita.findViewById(R.id.tv_nome_receita)).getText().toString());
        ListView lv = receita.findViewById(R.id.lista_addreceita);
        assertEquals(15, lv.getAdapter().getCount());

        // Slot 2's chooser marks FENO at position 15, the row after ITEM 01 to ITEM 15, even
        // though its id is 17. Cancel then leaves the slot as it was.
        lv.performItemClick(null, 2, 2);
        clicar(dialogo(), R.id.editar);
        AlertDialog escolha = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(15, escolha.getListView().getCheckedItemPosition());
        escolha.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        // Slot 0 is the first, so it has no move-up button. Confirming the chooser with a zero
        // weight is refused.
        lv.performItemClick(null, 0, 0);
        Dialog slot = dialogo();
        assertEquals(android.view.View.GONE, slot.findViewById(R.id.mover_cima).getVisibility());
        clicar(slot, R.id.editar);
        escolha = ShadowAlertDialog.getLatestAlertDialog();
        escolha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Peso do item deve ser maior que zero.", toast());

        lv.performItemClick(null, 0, 0);
        clicar(dialogo(), R.id.editar);
        escolha = ShadowAlertDialog.getLatestAlertDialog();
        idle();
        // The weight buttons and OK must fit on the configured screen.
        naTela(escolha.findViewById(R.id.ll_pmais1));
        naTela(escolha.getButton(AlertDialog.BUTTON_POSITIVE));
        // Row 2 of the chooser is ITEM 03, since the rows skip NENHUM. Twenty-five +1 steps give
        // 25, +0.1 gives 25.1, and -0.1 brings it back to 25.0.
        escolha.getListView().performItemClick(null, 2, 2);
        for (int i = 0; i < 25; i++) escolha.findViewById(R.id.ll_pmais1).performClick();
        escolha.findViewById(R.id.ll_pmais01).performClick();
        escolha.findViewById(R.id.ll_pmenos01).performClick();
        escolha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Item 'ITEM 03' alterado.", toast());
        assertEquals("ITEM 03 - 25.0 Kg", linha(lv, 0));

        lv.performItemClick(null, 0, 0);
        // Moving slot 0 down swaps it with slot 1, which held NENHUM.
        clicar(dialogo(), R.id.mover_baixo);
        assertEquals("NENHUM", slot(lv, 0).getItem().getNome());
        assertEquals("ITEM 03", slot(lv, 1).getItem().getNome());

        // The edited slots must survive a pause and resume before salvar.
        pausarERetomar(receita);
        receita.salvar(null);
        assertEquals("Receita salva.", toast());
        Receita salva = Realm.getDefaultInstance().where(Receita.class).equalTo("id", 4).findFirst();
        // Recipe 4 keeps ITEM 03 at index 1 with 25.0 kg. Recipe 5 still has item 0 at its index
        // 1, which shows the save touched only recipe 4.
        assertEquals(3, salva.getItems().get(1).getId());
        assertEquals(25.0, salva.getPesos().get(1), 0.001);
        assertEquals(0, Realm.getDefaultInstance().where(Receita.class).equalTo("id", 5).findFirst().getItems().get(1).getId());

        fechar();
        // After fechar, the reopened editor shows the saved slot at position 1.
        AddReceitaActivity reaberta = abrirReceita(3);
        ListView lv2 = reaberta.findViewById(R.id.lista_addreceita);
        assertEquals("ITEM 03 - 25.0 Kg", linha(lv2, 1));
        lv2.performItemClick(null, 1, 1);
        // remover puts NENHUM with 0.0 kg back into the slot.
        clicar(dialogo(), R.id.remover);
        assertEquals("NENHUM - 0.0 Kg", linha(lv2, 1));
    }

    /**
     * Opens the trato at this list position and follows its dialog's salvar button into
     * AddTratoActivity, using the Intent the list started.
     */
    private AddTratoActivity abrirTrato(int posicao) {
        ListarTratoActivity lista = abrir(ListarTratoActivity.class);
        ListView lv = lista.findViewById(R.id.lv_listar_tratos);
        idle();
        lv.performItemClick(null, posicao, posicao);
        clicar(dialogo(), R.id.salvar);
        return abrir(AddTratoActivity.class, proxima(lista));
    }

    @Test
    public void tratoGuardaLoteEReceita() {
        AddTratoActivity trato = abrirTrato(1);
        assertEquals("TRATO: TRATO 2", ((TextView) trato.findViewById(R.id.tv_nome_trato)).getText().toString());
        ListView lv = trato.findViewById(R.id.lista_addtrato);
        Spinner receitas = trato.findViewById(R.id.spin_receita_trato);
        // Trato 2 opens with spinner position 0 selected.
        assertEquals(0, receitas.getSelectedItemPosition());

        lv.performItemClick(null, 0, 0);
        clicar(dialogo(), R.id.editar);
        AlertDialog escolha = ShadowAlertDialog.getLatestAlertDialog();
        // Row 1 of slot 0's chooser is LOTE 02.
        escolha.getListView().performItemClick(null, 1, 1);
        escolha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Lote 'LOTE 02' adicionado.", toast());
        // Moving slot 0 down and then slot 1 up puts LOTE 02 back first, which is where the saved
        // trato has it.
        lv.performItemClick(null, 0, 0);
        clicar(dialogo(), R.id.mover_baixo);
        lv.performItemClick(null, 1, 1);
        clicar(dialogo(), R.id.mover_cima);
        // Spinner position 4 is saved as receita 4, so the position matches the recipe id here.
        receitas.setSelection(4);
        idle();
        pausarERetomar(trato);
        trato.salvar(null);
        assertEquals("Trato salvo.", toast());

        Trato salvo = Realm.getDefaultInstance().where(Trato.class).equalTo("id", 2).findFirst();
        assertEquals(2, salvo.getLotes().get(0).getId());
        assertEquals(4, salvo.getReceita().getId());
        // Trato 3's first lote is still lote 0, which shows the save touched only trato 2.
        assertEquals(0, Realm.getDefaultInstance().where(Trato.class).equalTo("id", 3).findFirst().getLotes().get(0).getId());

        fechar();
        AddTratoActivity reaberto = abrirTrato(1);
        // Reopening restores both the spinner position and LOTE 02 in slot 0.
        assertEquals(4, ((Spinner) reaberto.findViewById(R.id.spin_receita_trato)).getSelectedItemPosition());
        assertEquals("LOTE 02", ((Lote) ((ListView) reaberto.findViewById(R.id.lista_addtrato)).getItemAtPosition(0)).getNome());
    }
}
