/*
 * Robolectric tests that drive the screens mirroring the scale against the scale script started by
 * Apoio.balanca with a key=value starting state. They check what the screens display, toast and
 * alert, and which commands the script logged. Each test starts from an empty store built with 15
 * recipes, opens screens through Apoio.abrir so that fechar can tear them down, and stops the
 * script afterwards. Replies arrive on other threads, so checks wait with esperar. Screens that
 * poll on their own timers are pushed forward with avancar or rodar, which advance the looper's
 * fake time.
 */
package com.telnemex.appbalanca;

import static com.telnemex.appbalanca.Apoio.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens that mirror the scale, against the scale stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BalancaTest {

    /**
     * limpar must run first. It closes screens left from earlier tests and empties the store
     * before criarBd fills it again.
     */
    @Before
    public void setUp() {
        limpar();
        criarBd(15);
    }

    /**
     * Screens are closed before the script stops, so no listening screen outlives the test.
     */
    @After
    public void tearDown() throws Exception {
        fechar();
        pararBalanca();
    }

    private static String texto(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The one-element array lets the lambda store the Intent it polls for. esperar retries until a
     * started screen other than Dexter's appears, then its class name is returned.
     */
    private static String proximaTela(android.app.Activity a) {
        Intent[] it = new Intent[1];
        esperar(() -> (it[0] = proxima(a)) != null);
        return it[0].getComponent().getClassName();
    }

    @Test
    public void balancaParadaOfereceOsTratosEAceitaSoOTratoPronto() throws Exception {
        // The script starts with the scale stopped and with status values that the status dialog
        // should show.
        balanca("modo=parado", "tratos=2:4", "horimetro=1520", "serie=20231045", "versao=9.1", "entradas=40");
        MainActivity main = abrir(MainActivity.class);
        main.carga(null);
        // The reply comes back asynchronously, so the started screen is read only after
        // main.recebeu turns true.
        esperar(() -> main.recebeu);
        Intent it = proxima(main);
        assertEquals(ListarTratoActivity.class.getName(), it.getComponent().getClassName());
        // The trato list is opened for a load, which is marked by the carga extra.
        assertTrue(it.getBooleanExtra("carga", false));

        avancar(2000);
        main.descarga(null);
        esperar(() -> main.recebeu);
        assertEquals("Não é possível iniciar descarga! Edite o trato usado na última carga.", alerta());

        avancar(2000);
        main.status(null);
        esperar(() -> main.recebeu);
        // The status text is read from the dialog's custom TextView, not from its message.
        String status = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
        assertTrue(status, status.contains("Horímetro: 1520 Hrs") && status.contains("Nº Série: 20231045") && status.contains("Versão: 9.1"));
        // entradas=40 was set, yet no Entradas line may appear.
        assertFalse(status.contains("Entradas"));
        // MainActivity closes first, which frees its UDP port for the list screen.
        fechar();

        // The list reopens with the Intent MainActivity started, so carga stays true.
        ListarTratoActivity lista = abrir(ListarTratoActivity.class, it);
        ListView lv = lista.findViewById(R.id.lv_listar_tratos);
        idle();
        // The trato at position 2 is refused with an alert. The one at position 1 leads on to
        // CargaActivity and finishes the list.
        lv.performItemClick(null, 2, 2);
        esperar(() -> lista.recebeu);
        assertEquals("Não é possível iniciar carga! Edite seu trato.", alerta());
        lv.performItemClick(null, 1, 1);
        assertEquals(CargaActivity.class.getName(), proximaTela(lista));
        assertTrue(lista.isFinishing());
        // "<-" lines are what the script received, so this command must have been sent when the
        // trato was accepted.
        assertTrue(log().contains("<- 92,92,2,1,C"));
    }

    /**
     * No scale script is started, so every request goes unanswered.
     */
    @Test
    public void semBalancaAvisaDaConexao() throws Exception {
        MainActivity main = abrir(MainActivity.class);
        main.carga(null);
        // 300 ms of real time and 2 s of looper time pass before the connection alert is expected.
        Thread.sleep(300);
        avancar(2000);
        assertEquals("Verifique a conexão com a balança.", alerta());

        CargaActivity carga = abrir(CargaActivity.class);
        // Eleven steps of 300 ms give 3.3 s of looper time, which runs CargaActivity's polling
        // timers until it gives up with the wi-fi alert.
        for (int i = 0; i < 11; i++) avancar(300);
        assertEquals("Verifique o wi-fi e a balança. Pressione ok para continuar.", alerta());
    }

    @Test
    public void cargaEspelhaABalanca() throws Exception {
        // The scale starts in load mode with two items, so MILHO is shown first.
        balanca("modo=carga", "itens=MILHO:500,SOJA:300", "ordem=1", "total=820", "parcial=35", "lock=0");
        MainActivity main = abrir(MainActivity.class);
        main.carga(null);
        // With the scale already loading, MainActivity goes straight to CargaActivity.
        assertEquals(CargaActivity.class.getName(), proximaTela(main));
        fechar();

        CargaActivity carga = abrir(CargaActivity.class);
        // The first poll fills in the item, and the total and partial come from the same reply.
        esperar(() -> texto(carga, R.id.tv_item_carga).equals("MILHO"));
        assertEquals("820", texto(carga, R.id.tv_peso_total_carga));
        assertEquals("35", texto(carga, R.id.tv_peso_parcial_carga));
        LinearLayout ll = carga.findViewById(R.id.ll_parcial_car);
        // A partial of 35 uses the background drawable. After taring, a partial of 0 uses
        // back_red.
        assertEquals(R.drawable.background, shadowOf(ll.getBackground()).getCreatedFromResId());

        carga.tarar(null);
        esperar(() -> "'Tarar' feito.".equals(toast()));
        // Each command's toast comes first, then 300 ms of looper time lets the next poll show the
        // new state.
        avancar(300);
        esperar(() -> texto(carga, R.id.tv_peso_parcial_carga).equals("0"));
        assertEquals(R.drawable.back_red, shadowOf(ll.getBackground()).getCreatedFromResId());

        carga.lock(null);
        esperar(() -> "Lock ativado.".equals(toast()));
        avancar(300);
        TextView total = carga.findViewById(R.id.tv_peso_total_carga);
        // With lock on, the total turns yellow and bt_prox is hidden. The second lock call turns
        // it off again.
        esperar(() -> total.getCurrentTextColor() == Color.YELLOW);
        assertEquals(View.INVISIBLE, carga.findViewById(R.id.bt_prox).getVisibility());
        carga.lock(null);
        esperar(() -> "Lock desativado.".equals(toast()));

        carga.prox(null);
        esperar(() -> "Item concluido.".equals(toast()));
        avancar(300);
        esperar(() -> texto(carga, R.id.tv_item_carga).equals("SOJA"));
        // On the second item, bt_tarar is hidden.
        assertEquals(View.INVISIBLE, carga.findViewById(R.id.bt_tarar).getVisibility());
        carga.voltaItem(null);
        esperar(() -> "Voltou item.".equals(toast()));
        carga.avancaItem(null);
        esperar(() -> "Avançou item.".equals(toast()));
        carga.prox(null);
        // rodar steps 300 ms at a time until the last item is done and CONCLUÍDO appears.
        rodar(300, () -> texto(carga, R.id.tv_item_carga).equals("CONCLUÍDO"));
        fechar();

        DescargaActivity descarga = abrir(DescargaActivity.class);
        // The scale is still in load mode, so the discharge screen warns and does not mirror.
        esperar(() -> "A balança não está em modo descarga. Volte ao menu e escolha o modo descarga para espelhar em seu aparelho.".equals(alerta()));
    }

    @Test
    public void descargaEspelhaOsLotes() throws Exception {
        // The negative partial of -15 must be shown without its sign, on a back_red background.
        balanca("modo=descarga", "lotes=LOTE 01:400,LOTE 02:300", "ordem=1", "total=700", "parcial=-15");
        MainActivity main = abrir(MainActivity.class);
        main.descarga(null);
        assertEquals(DescargaActivity.class.getName(), proximaTela(main));
        fechar();

        DescargaActivity descarga = abrir(DescargaActivity.class);
        esperar(() -> texto(descarga, R.id.tv_lote_descarga).equals("LOTE 01"));
        assertEquals("700", texto(descarga, R.id.tv_peso_total_descarga));
        assertEquals("15", texto(descarga, R.id.tv_peso_parcial_descarga));
        assertEquals(R.drawable.back_red, shadowOf(descarga.findViewById(R.id.ll_parcial_desc).getBackground()).getCreatedFromResId());
        // Short replies reach the screen's listener and leave it as it was.
        try (DatagramSocket s = new DatagramSocket()) {
            // The lot advance that follows shows the listener still works after these packets.
            for (String curta : new String[]{"80,80", "91"}) {
                s.send(new DatagramPacket(curta.getBytes(), curta.length(), InetAddress.getLoopbackAddress(), 6554));
            }
        }
        descarga.proximo(null);
        esperar(() -> "Lote avançado.".equals(toast()));
        avancar(300);
        esperar(() -> texto(descarga, R.id.tv_lote_descarga).equals("LOTE 02"));
    }

    @Test
    public void modoManualConfirmaESalvaOPesoDigitado() throws Exception {
        balanca("modo=carga", "itens=MILHO:500", "ordem=3", "alvo=500", "total=900", "parcial=120", "manual_modo=0");
        MainActivity main = abrir(MainActivity.class);
        main.manual(null);
        // Confirms the dialog that manual() opens before the manual screen starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ModoManualActivity.class.getName(), proximaTela(main));
        fechar();

        ModoManualActivity manual = abrir(ModoManualActivity.class);
        // The weight field starts filled with the current target, 500.
        esperar(() -> texto(manual, R.id.tv_manual_item).equals("ITEM 1: 500Kg"));
        EditText peso = manual.findViewById(R.id.et_manual_peso);
        assertEquals("500", peso.getText().toString());

        peso.setText("12000");
        manual.confirmar(null);
        // 12000 is outside 0 to 9999 and is refused before sending, which the log check below
        // confirms.
        assertEquals("Informe um peso válido entre 0 e 9999.", toast());
        peso.setText("abc");
        // Text that is not a number is refused with its own message.
        manual.salvarPeso(null);
        assertEquals("Informe um peso válido.", toast());

        peso.setText("750");
        manual.confirmar(null);
        esperar(() -> "Peso confirmado.".equals(toast()));
        manual.salvarPeso(null);
        esperar(() -> "Peso salvo.".equals(toast()));
        // The accepted 750 reaches the scale as a command.
        assertTrue(log().contains("<- 127,127,750,1,C"));
        assertFalse(log().contains("12000"));

        manual.trocaModo(null);
        // After the mode switch, the label names LOTE 1, with 750 kg kept as the weight.
        rodar(200, () -> texto(manual, R.id.tv_manual_item).equals("LOTE 1: 750Kg"));
        assertEquals("Trocou de modo.", toast());
        assertEquals(R.drawable.descarga_manual, shadowOf(((ImageButton) manual.findViewById(R.id.btn_troca_modo)).getDrawable()).getCreatedFromResId());
        manual.prox(null);
        esperar(() -> "Avançou lote.".equals(toast()));
        avancar(200);
        esperar(() -> texto(manual, R.id.tv_manual_item).equals("LOTE 2: 750Kg"));
        manual.anterior(null);
        esperar(() -> "Voltou lote.".equals(toast()));
        manual.tarar(null);
        esperar(() -> "Tarar feito.".equals(toast()));
        manual.lock(null);
        // Locking hides the save button; rodar steps 200 ms until the next poll applies it.
        rodar(200, () -> manual.findViewById(R.id.bt_salvar_manual).getVisibility() == View.INVISIBLE);

        fechar();
        pararBalanca();
        // The script restarts in load mode, and the manual screen must then alert instead of
        // mirroring.
        balanca("modo=carga");
        ModoManualActivity fora = abrir(ModoManualActivity.class);
        esperar(() -> "A balança não está em modo manual. Volte ao menu e escolha o modo manual para espelhar em seu aparelho.".equals(alerta()));
    }

    @Test
    public void graficoPlotaOPesoDaBalanca() throws Exception {
        balanca("modo=carga", "total=1234", "adc=51200");
        // Accepts the dialog shown when the chart opens, so plotting starts.
        MultiLineChartActivity grafico = abrir(MultiLineChartActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        LineGraphSeries<?> peso = grafico.peso;
        // At most 40 rounds of 150 ms looper time and 60 ms real time, until the first point
        // arrives.
        for (int i = 0; i < 40 && peso.isEmpty(); i++) {
            avancar(150);
            Thread.sleep(60);
            idle();
        }
        assertFalse(peso.isEmpty());
        // The plotted weight peaks at the total of 1234 that the script reports.
        assertEquals(1234, peso.getHighestValueY(), 0.1);

        ((ToggleButton) grafico.findViewById(R.id.tg_adc)).setChecked(true);
        // Checking tg_adc turns tg_peso off.
        assertFalse(((ToggleButton) grafico.findViewById(R.id.tg_peso)).isChecked());
        for (int i = 0; i < 40 && grafico.mediaadc.isEmpty(); i++) {
            avancar(150);
            Thread.sleep(60);
            idle();
        }
        // The ADC series reaches the adc value of 51200.
        assertEquals(51200, grafico.mediaadc.getHighestValueY(), 0.1);

        ((ToggleButton) grafico.findViewById(R.id.tg_pause)).setChecked(true);
        // After pausing, five rounds let replies already in flight be plotted before the last x is
        // recorded.
        for (int i = 0; i < 5; i++) {
            avancar(150);
            Thread.sleep(60);
        }
        idle();
        double x = grafico.mediaadc.getHighestValueX();
        for (int i = 0; i < 5; i++) {
            avancar(150);
            Thread.sleep(60);
        }
        idle();
        // Five more rounds while paused must not add points, so the highest x stays the same.
        assertEquals(x, grafico.mediaadc.getHighestValueX(), 0);
    }

    @Test
    public void ajustesAvancadosVoltamDaBalanca() throws Exception {
        balanca("modo=parado");
        AjustesActivity ajustes = abrir(AjustesActivity.class);
        ajustes.ajustesAvancados(null);
        // Advanced settings open straight away, with no reply from the scale needed.
        assertEquals(AjustesAvancadosActivity.class.getName(), proxima(ajustes).getComponent().getClassName());

        AjustesAvancadosActivity a = abrir(AjustesAvancadosActivity.class);
        a.salvar(null);
        // An empty form is refused with a toast and nothing is sent.
        assertEquals("Preencha os campos.", toast());
        int[] campos = {R.id.et_intervalo_ajustes, R.id.et_porcento_ajustes, R.id.et_numero_ajustes, R.id.et_descarga_ajustes, R.id.et_mistura_ajustes};
        String[] valores = {"5", "10", "3", "20", "1"};
        for (int i = 0; i < 5; i++) ((EditText) a.findViewById(campos[i])).setText(valores[i]);
        Switch troca = a.findViewById(R.id.switch_troca_ajustes);
        troca.setChecked(true);
        // Sends 5, 10, 3, 20 and 1 with the switch on.
        a.salvar(null);
        // The reply is handled only when the main looper runs, after the fields are emptied.
        for (int i = 0; i < 5; i++) ((EditText) a.findViewById(campos[i])).setText("");
        troca.setChecked(false);
        // Once mistura shows 1 again, the reply has filled the form back in.
        esperar(() -> texto(a, R.id.et_mistura_ajustes).equals("1"));
        // Each field holds the value that was sent, and the switch is back on.
        for (int i = 0; i < 5; i++) assertEquals(valores[i], texto(a, campos[i]));
        assertTrue(troca.isChecked());
        // The command holds the five values in field order, then the switch's 1.
        assertTrue(log().contains("<- 61,61,5,10,3,20,1,1,1,C"));

        // The switch comes back as sent, whatever kg per second is.
        ((EditText) a.findViewById(R.id.et_mistura_ajustes)).setText("2");
        // Sent with the switch on and mistura 2. Unchecking the switch right after proves that the
        // reply turns it back on.
        a.salvar(null);
        troca.setChecked(false);
        esperar(() -> troca.isChecked());
        ((EditText) a.findViewById(R.id.et_mistura_ajustes)).setText("1");
        troca.setChecked(false);
        // Sent with the switch off and mistura 1. Checking it right after proves that the reply
        // turns it off.
        a.salvar(null);
        troca.setChecked(true);
        esperar(() -> !troca.isChecked());
    }
}
