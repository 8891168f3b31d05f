/*
 * Builds a fixed set of Realm records (two cargas on consecutive days and one descarga on the
 * first day), then drives RelatorioActivity to write the report as PDF or CSV and reads the file
 * back to check its rows and totals. Each test goes through three helpers in turn: gerar types the
 * two dates, triggers the report and picks the file type; arquivo checks the resulting view intent
 * and finds the written file; texto extracts its text. setUp rebuilds the database and opens a
 * fresh activity before every test.
 */
package com.telnemex.appbalanca;

import static com.telnemex.appbalanca.Apoio.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The report of cargas and descargas between two dates, as PDF and CSV. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RelatorioTest {
    /**
     * Opened anew in setUp after the records are committed, so each test starts from the same
     * data.
     */
    private RelatorioActivity relatorio;

    @Before
    public void setUp() throws Exception {
        // Starts from an empty store; criarBd(15) then supplies the tratos, receitas, items and
        // lotes that the lookups below fetch by id.
        limpar();
        criarBd(15);
        Realm realm = Realm.getDefaultInstance();
        // Only midnight times are parsed, so each record sits at the start of its day; parsing
        // uses the default time zone.
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        realm.beginTransaction();
        // Carga 1 has two items whose times share a boundary, since the first ends when the second
        // starts; carga 2 has one item on the next day.
        realm.insert(Arrays.asList(
                carga(realm, 1, f.parse("10-12-2026 00:00").getTime(), new long[]{1, 2}, new Integer[]{500, 300}, new Integer[]{505, 296}, "08:00", "08:12", "08:20"),
                carga(realm, 2, f.parse("11-12-2026 00:00").getTime(), new long[]{3}, new Integer[]{250}, new Integer[]{260}, "09:00", "09:05")));
        Descarga descarga = new Descarga();
        descarga.setId(1);
        descarga.setTrato(realm.where(Trato.class).equalTo("id", 1).findFirst());
        descarga.setData(f.parse("10-12-2026 00:00").getTime());
        // Two lotes with 40 and 12 animals; the parallel lists below hold one entry per lote in
        // the same order (400/398 and 350/351).
        descarga.setLotes(lista(realm.where(Lote.class).equalTo("id", 1).findFirst(), realm.where(Lote.class).equalTo("id", 2).findFirst()));
        descarga.setAnimais(lista(40, 12));
        descarga.setPesos_car(lista(400, 350));
        descarga.setPesos_des(lista(398, 351));
        descarga.setHora_inicial(lista("09:00", "09:10"));
        descarga.setHora_final(lista("09:10", "09:20"));
        realm.insert(Arrays.asList(descarga));
        realm.commitTransaction();
        // Opened only after the commit, so the screen works on the committed records.
        relatorio = abrir(RelatorioActivity.class);
    }

    @After
    public void tearDown() {
        fechar();
    }

    /**
     * Builds an unmanaged carga whose trato and receita share its id. horas holds one more time
     * than there are items: starts take all but the last, ends all but the first. For example,
     * "08:00","08:12","08:20" give starts 08:00, 08:12 and ends 08:12, 08:20. An empty horas makes
     * copyOfRange throw.
     */
    private static Carga carga(Realm realm, long id, long data, long[] itens, Integer[] rec, Integer[] car, String... horas) {
        Carga carga = new Carga();
        carga.setId(id);
        carga.setTrato(realm.where(Trato.class).equalTo("id", id).findFirst());
        carga.setReceita(realm.where(Receita.class).equalTo("id", id).findFirst());
        carga.setData(data);
        RealmList<Item> lista = new RealmList<>();
        for (long i : itens) lista.add(realm.where(Item.class).equalTo("id", i).findFirst());
        carga.setItems(lista);
        carga.setPesos_rec(lista(rec));
        carga.setPesos_car(lista(car));
        carga.setHora_inicial(lista(Arrays.copyOfRange(horas, 0, horas.length - 1)));
        carga.setHora_final(lista(Arrays.copyOfRange(horas, 1, horas.length)));
        return carga;
    }

    /** Types the dates, presses gerar and picks the file type (0 PDF, 1 CSV); gives what was opened. */
    private Intent gerar(String inicio, String fim, int tipo) {
        ((EditText) relatorio.findViewById(R.id.in_date)).setText(inicio);
        ((EditText) relatorio.findViewById(R.id.in_datef)).setText(fim);
        // Passes null for the clicked view; the latest dialog is then read as a list dialog whose
        // rows are the file types.
        relatorio.gerar(null);
        ListView lista = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position and id are both the type index, so 0 picks the first row and 1 the second.
        lista.performItemClick(null, tipo, tipo);
        idle();
        // The intent the activity started after the pick; the error test expects null here when no
        // file is made.
        return proxima(relatorio);
    }

    /**
     * Checks that the intent views a Uri of the app's provider, maps the Uri's last path segment
     * back to the report folder under external files, and fails if no file is there.
     */
    private File arquivo(Intent visualizar) {
        assertEquals(Intent.ACTION_VIEW, visualizar.getAction());
        Uri uri = visualizar.getData();
        assertEquals("com.telnemex.appbalanca.provider", uri.getAuthority());
        File arquivo = new File(relatorio.getExternalFilesDir(null), "App Agross Mixer/" + uri.getLastPathSegment());
        assertTrue(arquivo.getPath(), arquivo.exists());
        return arquivo;
    }

    /** The text of a PDF's pages, or of a CSV as it is. */
    private static String texto(File arquivo) throws Exception {
        // Any name not ending in .pdf is read whole as UTF-8 text.
        if (!arquivo.getName().endsWith(".pdf")) {
            return new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8);
        }
        PdfReader leitor = new PdfReader(arquivo.getPath());
        StringBuilder texto = new StringBuilder();
        // PdfReader numbers pages from 1; the newline after each page keeps rows from adjacent
        // pages apart.
        for (int p = 1; p <= leitor.getNumberOfPages(); p++) {
            texto.append(PdfTextExtractor.getTextFromPage(leitor, p)).append('\n');
        }
        return texto.toString();
    }

    @Test
    public void datasAparecemComCargasEOSeletorAsPreenche() {
        Spinner tipo = relatorio.findViewById(R.id.spin_relatorio);
        // The date rows stay hidden until a report type is selected in the spinner.
        assertEquals(View.GONE, relatorio.findViewById(R.id.ll2ad).getVisibility());
        tipo.setSelection(1);
        idle();
        assertEquals(View.VISIBLE, relatorio.findViewById(R.id.ll2ad).getVisibility());
        assertEquals(View.VISIBLE, relatorio.findViewById(R.id.ll2xc).getVisibility());
        EditText inicio = relatorio.findViewById(R.id.in_date);
        inicio.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 11 is the twelfth month; the field then shows day
        // and month without leading zeros.
        picker.updateDate(2026, 11, 9);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("9-12-2026", inicio.getText().toString());
    }

    @Test
    public void pdfTrazAsCargasADescargaEOsTotais() throws Exception {
        // The range covers both days, so both cargas and the descarga appear.
        File pdf = arquivo(gerar("9-12-2026", "11-12-2026", 0));
        assertTrue(pdf.getName().endsWith(".pdf"));
        String t = texto(pdf);
        assertTrue(t, t.contains("RELATÓRIO DE TRATOS ENTRE 9-12-2026 E 11-12-2026"));
        // Item rows read received, loaded, loaded minus received, the two times and the minutes:
        // 505 - 500 = 5, and 08:00 to 08:12 is 12 minutes. The next row gives 296 - 300 = -4 and 8
        // minutes.
        assertTrue(t, t.contains("ITEM 01 500 505 5 08:00 08:12 12"));
        assertTrue(t, t.contains("ITEM 02 300 296 -4 08:12 08:20 8"));
        // The carga total sums the rows: 500 + 300 = 800 and 505 + 296 = 801, a difference of 1,
        // spanning 08:00 to 08:20 for 20 minutes.
        assertTrue(t, t.contains("TOTAL 800 801 1 08:00 08:20 20"));
        assertTrue(t, t.contains("ITEM 03 250 260 10 09:00 09:05 5"));
        assertTrue(t, t.contains("LOTE 01 400 398 -2 40 09:00 09:10 10"));
        // The descarga total also sums animals: 400 + 350 = 750, 398 + 351 = 749, 749 - 750 = -1,
        // and 40 + 12 = 52.
        assertTrue(t, t.contains("TOTAL 750 749 -1 52 09:00 09:20 20"));
        // Grand line: 801 + 260 = 1061 loaded and 749 unloaded; 45 equals the 20, 5 and 20 minutes
        // of the three records.
        assertTrue(t, t.contains("1061 749 45"));
    }

    @Test
    public void csvTrazOsMesmosNumeros() throws Exception {
        // Starting on the first record's day checks that the start date is inclusive.
        File csv = arquivo(gerar("10-12-2026", "11-12-2026", 1));
        assertEquals("relatorio-tratos.csv", csv.getName());
        String t = texto(csv);
        // CSV dates use slashes and a zero-padded day, unlike the typed form, and every row ends
        // in a newline.
        assertTrue(t, t.contains(",,,CARGA,TRATO: TRATO 1,RECEITA: RECEITA 01,10/12/2026\n"));
        assertTrue(t, t.contains("10/12/2026,08:00,08:12,ITEM 01,500,505,5,12\n"));
        // Descarga rows carry the animal count before the minutes.
        assertTrue(t, t.contains("10/12/2026,09:00,09:10,LOTE 01,400,398,-2,40,10\n"));
        assertTrue(t, t.contains("10/12/2026,08:00,08:20,TOTAL,800,801,1,20\n"));
        assertTrue(t, t.contains("11/12/2026,09:00,09:05,TOTAL,250,260,10,5\n"));
        assertTrue(t, t.contains("10/12/2026,09:00,09:20,TOTAL,750,749,-1,52,20\n"));
        // The file ends with the grand totals and no trailing newline.
        assertTrue(t, t.endsWith(",,,1061,749,45"));
    }

    @Test
    public void umSoDiaNaoTrazODiaSeguinte() throws Exception {
        // With the same start and end day, the range still includes that day but not the following
        // one.
        String t = texto(arquivo(gerar("10-12-2026", "10-12-2026", 0)));
        assertFalse(t, t.contains("ITEM 03"));
        // Without the second carga, the grand line drops to 801 loaded and 40 minutes (20 + 20).
        assertTrue(t, t.contains("801 749 40"));
        t = texto(arquivo(gerar("10-12-2026", "10-12-2026", 1)));
        assertFalse(t, t.contains("11/12/2026"));
        assertTrue(t, t.endsWith(",,,801,749,40"));
    }

    @Test
    public void datasInvertidasOuSemRegistrosAvisam() {
        // An end before the start gives no file for either type, only a warning.
        assertNull(gerar("11-12-2026", "10-12-2026", 0));
        assertEquals("A data final deve ser posterior ou igual à data inicial.", toast());
        assertNull(gerar("11-12-2026", "10-12-2026", 1));
        assertEquals("A data final deve ser posterior ou igual à data inicial.", toast());
        // A range with no records warns with both dates zero-padded, unlike how they were typed.
        assertNull(gerar("1-1-2025", "2-1-2025", 1));
        assertEquals("Não há registros de tratos entre 01-01-2025 e 02-01-2025!", toast());
    }
}
