/*
 * Builds a report of tratos from the Realm records of Carga and Descarga stamped inside a date
 * range typed into two fields, then writes it as a PDF with charts and tables or as a CSV file and
 * asks the system to open it. The spinner only shows or hides the two date rows; the report always
 * reads both kinds of record. gerar shows a blocking progress dialog and a PDF/CSV chooser, and
 * the choice runs tratosPDF on the UI thread. tratosPDF parses the fields into data_inicio and
 * data_final, folds the records into day, month and item totals held in the private nested
 * classes, draws those as off-screen charts, and closes the progress dialog on each exit path.
 */
package com.telnemex.appbalanca;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.html.WebColors;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import models.Carga;
import models.Descarga;

/**
 * Also serves as the spinner's selection listener. clicou, gerar and voltar are public methods
 * taking a View, the shape Android requires for click handlers named in a layout's onClick
 * attribute.
 */
public class RelatorioActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{
    Spinner spin;
    Button voltar;
    LinearLayout layoutFiltroInicial;
    LinearLayout layoutFiltroFinal;
    /**
     * Last entry picked in the spinner. It is compared with equals against the strings of spin_r,
     * so it holds one of those values.
     */
    Object rel_selec;
    android.app.ProgressDialog progressDialog;
    EditText txtDateI;
    EditText txtDateF;
    /**
     * Scratch date parts. They are overwritten with today's date before each use in onCreate,
     * onItemSelected and clicou, and never hold the range the user chose.
     */
    private int mYear, mMonth, mDay;
    /**
     * Parsed start and end of the range, set at the start of each report run from the two text
     * fields. The parse pattern has no time fields, so both fall on midnight in the device time
     * zone.
     */
    Date data_inicio, data_final;
    // Itens do Spinner
    String[] spin_r = new String[] {"NENHUM ", "CARGAS", "DESCARGAS"};

    // Cores das barras do gráfico
    int[] cores = new int[]{
            Color.rgb(66, 39, 124),
            Color.rgb(217, 247, 24),
            Color.rgb(242, 76, 0),
            Color.rgb(183, 62, 84),
            Color.rgb(17, 38, 16),
            Color.rgb(90, 112, 84),
            Color.rgb(160, 122, 16),
            Color.rgb(73, 11, 52),
            Color.rgb(93, 141, 155),
            Color.rgb(214, 54, 36),
            Color.rgb(28, 16, 5),
            Color.rgb(25, 214, 176),
            Color.rgb(19, 41, 99),
            Color.rgb(0, 0, 0),
            Color.rgb(216, 101, 78)};

    /**
     * Sets up the view, wires the spinner to this listener and pre-fills both date fields with
     * today's date.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relatorio);
        // The flag keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        spin = findViewById(R.id.spin_relatorio);
        voltar = findViewById(R.id.voltar);
        layoutFiltroInicial = findViewById(R.id.ll2ad);
        layoutFiltroFinal = findViewById(R.id.ll2xc);
        spin.setOnItemSelectedListener(this);
        // Setting the adapter makes the spinner report its first entry as selected once it is laid
        // out, so onItemSelected runs for "NENHUM " and hides the date rows at start.
        ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spin_r);
        spin.setAdapter(dataAdapter);

        txtDateI=findViewById(R.id.in_date);
        txtDateF=findViewById(R.id.in_datef);

        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // The ints are joined as they are, so the text is day-month-year with no zero padding. The
        // month is shifted by one from Calendar's zero-based value, so the fifth day of the third
        // month reads 5-3 followed by the year. tratosPDF parses it with the dd-MM-yyyy pattern,
        // which also accepts these shorter numbers.
        txtDateI.setText(mDay + "-" + (mMonth + 1) + "-" + mYear);
        txtDateF.setText(mDay + "-" + (mMonth + 1) + "-" + mYear);
    }

    /**
     * Shows both date rows only for CARGAS or DESCARGAS and resets both fields to today each time
     * one of those is picked. Switching between the two therefore discards a range chosen earlier.
     * Any other entry, including the leading "NENHUM " with its trailing space, hides the rows.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        rel_selec = adapterView.getItemAtPosition(i);
        if(rel_selec.equals("CARGAS") || rel_selec.equals("DESCARGAS")){
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);
            txtDateI.setText(mDay + "-" + (mMonth + 1) + "-" + mYear);
            txtDateF.setText(mDay + "-" + (mMonth + 1) + "-" + mYear);
            layoutFiltroInicial.setVisibility(View.VISIBLE);
            layoutFiltroFinal.setVisibility(View.VISIBLE);
        }else{
            layoutFiltroInicial.setVisibility(View.GONE);
            layoutFiltroFinal.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Opens a date picker for whichever date field was tapped, matched by reference, so a click
     * from any other view does nothing. The picker always starts on today, not on the date already
     * shown in the field.
     */
    public void clicou(View v){
        if (v == txtDateI) {
            final Calendar c2 = Calendar.getInstance();
            mYear = c2.get(Calendar.YEAR);
            mMonth = c2.get(Calendar.MONTH);
            mDay = c2.get(Calendar.DAY_OF_MONTH);
            // The listener writes the picked day in the same unpadded day-month-year layout that
            // onCreate uses. monthOfYear is zero-based, hence the +1.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    (view, year, monthOfYear, dayOfMonth) -> txtDateI.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year), mYear, mMonth, mDay);
            datePickerDialog.show();
        }

        if(v == txtDateF){
            final Calendar c2 = Calendar.getInstance();
            mYear = c2.get(Calendar.YEAR);
            mMonth = c2.get(Calendar.MONTH);
            mDay = c2.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog2 = new DatePickerDialog(this,
                    (view, year, monthOfYear, dayOfMonth) -> txtDateF.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year), mYear, mMonth, mDay);
            datePickerDialog2.show();
        }

    }

    public String converteLongToData(long s) {
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
        Date d = new Date(s);
        return f.format(d);
    }

    /**
     * Shows a spinner dialog that the user cannot cancel, then a full-screen list with PDF at
     * index 0 and CSV at index 1. The clicked index goes straight to tratosPDF as its format code,
     * together with the progress dialog so the generator can close it when it is done.
     */
    public void gerar(View v){
        android.app.ProgressDialog mDialog = new android.app.ProgressDialog(this);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.setMessage("Aguarde...");
        mDialog.show();
        try{
            Context cw = new ContextThemeWrapper( this, R.style.AlertDialogTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(cw);
            builder.setCancelable(true);
            builder.setTitle("Escolha o tipo de arquivo:");
            String[] itens = new String[]{"Gerar em PDF","Gerar em CSV"};
            // Picking an entry dismisses the list and runs the whole generation synchronously on
            // the UI thread. dismiss does not fire the cancel listener set below, so mDialog stays
            // on screen until tratosPDF cancels it.
            builder.setItems(itens, (dialogInterface, i) -> {
                dialogInterface.dismiss();
                tratosPDF(i,mDialog);
            });
            final AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            // MATCH_PARENT in both directions makes the chooser fill the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ListView listView = dialog.getListView();
            ColorDrawable divider =  new ColorDrawable(Color.LTGRAY);
            listView.setDivider(divider);
            // Light gray dividers, 3 pixels high, separate the two options.
            listView.setDividerHeight(3);
            dialog.show();
            // The chooser can be cancelled with back or an outside tap, and this listener then
            // closes the progress dialog. The progress dialog cannot be dismissed by the user on
            // its own, so this is its only exit when no format is chosen.
            dialog.setOnCancelListener(l -> {
                if (mDialog != null) {
                    mDialog.cancel();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this,"Erro ao gerar relatório!"+ e.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Parses an hour text with the HH:mm pattern into milliseconds on the formatter's base day.
     * Only differences between two results are meaningful: 08:15 minus 07:30 gives 2,700,000 ms,
     * which is 45 minutes. If the text does not parse, the exception is printed and the current
     * instant is returned, because d starts as new Date().
     */
    public long converteHourstoLong(String s) {
        SimpleDateFormat simpleDateFormate = new SimpleDateFormat("HH:mm");
        Date d = new Date();
        try {
            d = simpleDateFormate.parse(s);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return d.getTime();
    }

    /**
     * Formats a millisecond timestamp with seconds, in the pt-BR locale and the device time zone.
     * It is used for the emission line in the PDF header.
     */
    public String convertDataToString(long timedata) {
        Date data = new Date(timedata);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("pt", "br"));
        return df.format(data);
    }

    /**
     * Day, month and four-digit year. It is used for the date shown beside every load and unload
     * in both the PDF and the CSV.
     */
    public String convertDataToStringDia(long timedata) {
        Date data = new Date(timedata);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "br"));
        return df.format(data);
    }

    public String convertDataToStringCurta(long timedata) {
        Date data = new Date(timedata);
        DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss", new Locale("pt", "br"));
        return df.format(data);
    }

    public String convertDataToStringHora(long timedata) {
        Date data = new Date(timedata);
        DateFormat df = new SimpleDateFormat("HH:mm:ss", new Locale("pt", "br"));
        return df.format(data);
    }

    /**
     * Builds the per-day grouping key and chart label from day and month only. The key holds no
     * year, so the same day and month in two different years fall into one group.
     */
    public String convertDataToStringDiaMes(long timedata) {
        Date data = new Date(timedata);
        DateFormat df = new SimpleDateFormat("dd/MM", new Locale("pt", "br"));
        return df.format(data);
    }

    /**
     * Builds the per-month grouping key from the month and a two-digit year, so the same month in
     * different years stays apart.
     */
    public String convertDataToStringMesAno(long timedata) {
        Date data = new Date(timedata);
        DateFormat df = new SimpleDateFormat("MM/yy", new Locale("pt", "br"));
        return df.format(data);
    }

    /**
     * Handles both formats: tipo_ 0 writes the PDF, 1 writes the CSV, and any other value does
     * nothing. Both branches parse the two fields, reject an inverted range, query both record
     * kinds, stop with a toast when nothing matched, build the file and fire a view intent. It
     * runs on the UI thread, so the runOnUiThread calls inside it execute at once.
     */
    public void tratosPDF(int tipo_, android.app.ProgressDialog mDialog){
        if(tipo_ == 0) {


            try {

                // The pattern matches the day-month-year layout written into the fields, and each
                // parsed Date is midnight of that day.
                SimpleDateFormat l = new SimpleDateFormat("dd-MM-yyyy");
                String data = txtDateI.getText().toString();
                try {
                    data_inicio = l.parse(data);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String dataf = txtDateF.getText().toString();
                try {
                    data_final = l.parse(dataf);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The query window runs from midnight of the start day to the last millisecond of the
                // final day (86400000 ms is 24 h), so a report over a single day covers that whole day.
                if (data_inicio.getTime() > data_final.getTime()) {
                    // The comparison is between two midnights, so equal dates pass and give a
                    // one-day window. This return sits inside the try, so it skips the cancel that
                    // follows the catch, and the dialog is closed here instead.
                    runOnUiThread(() -> {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        if (mDialog != null) {
                            mDialog.cancel();
                        }
                        Toast.makeText(RelatorioActivity.this, "A data final deve ser posterior ou igual à data inicial.", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                // One Realm instance serves both queries and every lazy read from their results
                // while the document is built. It is closed after the document is finished, or at
                // once when nothing matched.
                Realm realm = Realm.getDefaultInstance();
                // Both ends of between are inclusive. The upper bound is the last millisecond of the
                // final date, so records stamped anywhere on the final day are included.
                RealmResults<Carga> carga = realm.where(Carga.class).between("data",data_inicio.getTime(),data_final.getTime()+86400000-1).findAll();
                RealmResults<Descarga> descarga = realm.where(Descarga.class).between("data",data_inicio.getTime(),data_final.getTime()+86400000-1).findAll();

                // A report is made when either list has rows. Only when both are empty does it
                // stop, with a toast that shows the range reformatted with the zero-padded
                // pattern.
                if(carga.size()<1 && descarga.size()<1){
                    if (mDialog != null) {
                        mDialog.cancel();
                    }
                    Toast.makeText(RelatorioActivity.this, "Não há registros de tratos entre " + l.format(data_inicio) + " e " + l.format(data_final) + "!", Toast.LENGTH_SHORT).show();
                    realm.close();
                    return;
                }

                // The file name carries the time down to the second, so separate PDF exports get
                // separate files, while two exports within the same second would share a name.
                SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy'_'HH:mm:ss");
                long time = System.currentTimeMillis();
                Date data_ = new Date(time);
                String data_completa = f.format(data_); //converte de long para string
                Document document = new Document();
                // Files go into a subfolder, with spaces in its name, of the app-specific external
                // files directory. mkdirs creates that folder when the file does not exist yet.
                String path_id = getExternalFilesDir(null).getAbsolutePath() + "/App Agross Mixer/";
                String filename = "relatorio-tratos" + data_completa + ".pdf";
                File file = new File(path_id, filename);
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                }
                try{
                    PdfWriter.getInstance(document, new FileOutputStream(file)); //Caminho do arquivo onde o PDF é salvo
                } catch (DocumentException | FileNotFoundException ex){
                    ex.printStackTrace();
                }
                document.open();

                // Suffix table for LargeValueFormatter. Index 0 applies below a thousand and each
                // further entry stands for one more factor of a thousand, so large kilogram values
                // on bars and axes are shortened.
                String[] sufixos = { "", "m", "M", "B", "T" };
                LargeValueFormatter largeValueFormatter = new LargeValueFormatter();
                largeValueFormatter.setSuffix(sufixos);

                // Header row with two columns in a 2:9 width ratio: the logo on the left, and on
                // the right the title with the range and the emission time.
                PdfPTable table = new PdfPTable(2);
                table.setWidths(new int[]{2, 9});
                table.setWidthPercentage(100f);
                // The asset is decoded and re-encoded as PNG bytes because iText's Image is built
                // from raw image bytes, not from an Android Bitmap.
                InputStream ims = getAssets().open("logo.png");
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                ims.close();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                Image image = Image.getInstance(stream.toByteArray());
                table.addCell(image);
                // The range is printed as typed in the fields, not reformatted from the parsed
                // dates, so it keeps the unpadded form.
                String texto = "RELATÓRIO DE TRATOS ENTRE " + data + " E " + dataf + "\nDATA DE EMISSÃO: " + convertDataToString(System.currentTimeMillis());
                table.addCell(new Phrase(texto));
                document.add(table);
                document.add(new Paragraph("\n"));

                // Four accumulators filled in the same loops: totals per day and per month
                // (Relatorio), a grand total per item (ItensRelatorio), and per-item day and month
                // series (ItensRelatorioDia). Each list is searched linearly by its string key and
                // new keys are appended, so entries keep the order in which records first produce
                // them.
                ArrayList<Relatorio> relatorio_dia = new ArrayList();
                ArrayList<Relatorio> relatorio_mes = new ArrayList();
                ArrayList<ItensRelatorio> itens = new ArrayList();
                ArrayList<ItensRelatorioDia> itens_dia = new ArrayList();
                // Walks every item line of every load. The item, weight and hour lists of a Carga
                // are all read with the same index j, so each must be at least as long as
                // getItems.
                for (int i = 0; i < carga.size(); i++) {
                    String data_ex = convertDataToStringDiaMes(carga.get(i).getData());
                    String data_mes_ex = convertDataToStringMesAno(carga.get(i).getData());
                    for(int j = 0 ; j < carga.get(i).getItems().size() ; j++){
                        // The minutes come from the line's two hour texts. Both are placed on the
                        // same base day, so a line that ends after midnight yields a negative
                        // count.
                        long duracao_ = converteHourstoLong(carga.get(i).getHora_final().get(j)) - converteHourstoLong(carga.get(i).getHora_inicial().get(j));
                        long duracao_minuto = TimeUnit.MILLISECONDS.toMinutes(duracao_);
                        long receitado_ = carga.get(i).getPesos_rec().get(j);
                        long carregado_ = carga.get(i).getPesos_car().get(j);
                        // Signed deviation, loaded minus prescribed: prescribed 500 and loaded 480
                        // give -20. Unlike the two weights, it is accumulated even when negative.
                        long diferenca_ = carga.get(i).getPesos_car().get(j) - carga.get(i).getPesos_rec().get(j);
                        String item_ = carga.get(i).getItems().get(j).getNome();

                        //Neste loop estamos consumindo todos os dados no relatório por item e armazenando o carregado por dia e por mês, replicando esses dados em uma estrutura (ItensRelatorioDia)
                        boolean novo_item_dia = true;
                        // Per-item day and month series. For an item already in the list, a line
                        // adds to its series only when its loaded weight is positive, so a zero or
                        // negative line adds no day or month entry at all. An unknown item always
                        // gets a new series, with one day and one month entry set to the clamped
                        // weight.
                        for(ItensRelatorioDia t : itens_dia){
                            if(t.nome.equals(item_)){
                                novo_item_dia = false;
                                if(carregado_ > 0){
                                    boolean novo_dia = true;
                                    for(DiaItens di : t.dias){
                                        if(di.dia.equals(data_ex)){
                                            di.carregado += carregado_;
                                            novo_dia = false;
                                            break;
                                        }
                                    }
                                    if(novo_dia){
                                        long carregado_ex = 0;
                                        if(carregado_ > 0){
                                            carregado_ex = carregado_;
                                        }
                                        DiaItens diaItens = new DiaItens(carregado_ex, data_ex);
                                        t.dias.add(diaItens);
                                    }
                                    boolean novo_mes = true;
                                    for(DiaItens di : t.meses){
                                        if(di.dia.equals(data_mes_ex)){
                                            di.carregado += carregado_;
                                            novo_mes = false;
                                            break;
                                        }
                                    }
                                    if(novo_mes){
                                        long carregado_ex = 0;
                                        if(carregado_ > 0){
                                            carregado_ex = carregado_;
                                        }
                                        DiaItens diaItens = new DiaItens(carregado_ex, data_mes_ex);
                                        t.meses.add(diaItens);
                                    }
                                }
                                break;
                            }
                        }

                        if(novo_item_dia){
                            //Esta estrutura ArrayList<DiaItens> 'dias/meses' vai guardar o carregado por dia e por mês
                            ArrayList<DiaItens> diasItens = new ArrayList();
                            long carregado_ex = 0;
                            if(carregado_ > 0){
                                carregado_ex = carregado_;
                            }
                            DiaItens diaItens = new DiaItens(carregado_ex, data_ex);
                            diasItens.add(diaItens);
                            ArrayList<DiaItens> mesesItens = new ArrayList();
                            long carregado_mes_ex = 0;
                            if(carregado_ > 0){
                                carregado_mes_ex = carregado_;
                            }
                            DiaItens mesItens = new DiaItens(carregado_mes_ex, data_mes_ex);
                            mesesItens.add(mesItens);
                            // The item name is the key, so two items that share a name are merged
                            // into one series.
                            ItensRelatorioDia itensRelatorioDia = new ItensRelatorioDia(item_, diasItens, mesesItens);
                            itens_dia.add(itensRelatorioDia);
                        }

                        //Neste loop estamos consumindo todos os dados no relatório por item e armazenando o carregado total do item
                        boolean novo_item = true;
                        // Grand total per item name, summing only positive loaded weights. A first
                        // line with zero or negative weight still creates the entry at 0, so that
                        // item still gets a bar in the items chart.
                        for(ItensRelatorio t : itens){
                            if(t.nome.equals(item_)){
                                novo_item = false;
                                if(carregado_ > 0){
                                    t.carregado += carregado_;
                                }
                                break;
                            }
                        }

                        if(novo_item){
                            long carregado_ex = 0;
                            if(carregado_ > 0){
                                carregado_ex = carregado_;
                            }
                            ItensRelatorio itensRelatorio = new ItensRelatorio(carregado_ex,item_);
                            itens.add(itensRelatorio);
                        }

                        //Neste loop estamos consumindo todos os dados no relatório por DIA
                        boolean novo_dia = true;
                        // Day totals keyed by dd/MM. Minutes and deviation are always added;
                        // prescribed and loaded weights only when positive. Two lines on one day
                        // with prescribed 500 and 300, loaded 480 and 320, and 10 and 5 minutes
                        // end as receitado 800, carregado 800, diferenca 0 and duracao 15.
                        for(Relatorio t : relatorio_dia){
                            if(t.dia.equals(data_ex)){
                                novo_dia = false;
                                t.duracao += duracao_minuto;
                                if(receitado_ > 0){
                                    t.receitado += receitado_;
                                }
                                if(carregado_ > 0){
                                    t.carregado += carregado_;
                                }
                                t.diferenca += diferenca_;
                                break;
                            }
                        }

                        if(novo_dia){
                            long receitado_ex = 0;
                            if(receitado_ > 0){
                                receitado_ex = receitado_;
                            }
                            long carregado_ex = 0;
                            if(carregado_ > 0){
                                carregado_ex = carregado_;
                            }

                            // A new key starts from this line's values with the same clamping. A
                            // first line loaded at -5 starts carregado at 0, while diferenca still
                            // counts the -5 against the prescribed weight.
                            Relatorio tempoMinuto = new Relatorio(duracao_minuto, receitado_ex, carregado_ex, diferenca_, data_ex);
                            relatorio_dia.add(tempoMinuto);
                        }

                        //Neste loop estamos consumindo todos os dados no relatório por MÊS

                        boolean novo_mês = true;
                        // Same rules as the day totals, keyed by MM/yy instead.
                        for(Relatorio t : relatorio_mes){
                            if(t.dia.equals(data_mes_ex)){
                                novo_mês = false;
                                t.duracao += duracao_minuto;
                                if(receitado_ > 0){
                                    t.receitado += receitado_;
                                }
                                if(carregado_ > 0){
                                    t.carregado += carregado_;
                                }
                                t.diferenca += diferenca_;
                                break;
                            }
                        }

                        if(novo_mês){
                            long receitado_ex = 0;
                            if(receitado_ > 0){
                                receitado_ex = receitado_;
                            }
                            long carregado_ex = 0;
                            if(carregado_ > 0){
                                carregado_ex = carregado_;
                            }

                            Relatorio tempoMinuto = new Relatorio(duracao_minuto, receitado_ex, carregado_ex, diferenca_, data_mes_ex);
                            relatorio_mes.add(tempoMinuto);
                        }
                    }
                }



                //Loop de todas as descargas
                for (int i = 0; i < descarga.size(); i++) {
                    // Unloads add working time only. A day or month first seen here gets zero
                    // weights, so relatorio_dia can hold days that have time but no load, and
                    // those days count toward the 31-day switch used by the charts.
                    String data_ex = convertDataToStringDiaMes(descarga.get(i).getData());
                    String data_mes_ex = convertDataToStringMesAno(descarga.get(i).getData());

                    // A Descarga's hour lists are read with the lote index, one entry per lote.
                    for(int j = 0; j < descarga.get(i).getLotes().size() ; j++){

                        long duracao_ = converteHourstoLong(descarga.get(i).getHora_final().get(j)) - converteHourstoLong(descarga.get(i).getHora_inicial().get(j));
                        long duracao_minuto = TimeUnit.MILLISECONDS.toMinutes(duracao_);

                        //Neste loop estamos consumindo todos os dados no relatório por DIA
                        boolean novo_dia = true;
                        for(Relatorio t : relatorio_dia){
                            if(t.dia.equals(data_ex)){
                                novo_dia = false;
                                t.duracao += duracao_minuto;
                                break;
                            }
                        }

                        if(novo_dia){
                            Relatorio tempoMinuto = new Relatorio(duracao_minuto, 0,0,0, data_ex);
                            relatorio_dia.add(tempoMinuto);
                        }

                        //Neste loop estamos consumindo todos os dados no relatório por MÊS
                        boolean novo_mês = true;
                        for(Relatorio t : relatorio_mes){
                            if(t.dia.equals(data_mes_ex)){
                                novo_mês = false;
                                t.duracao += duracao_minuto;
                                break;
                            }
                        }

                        if(novo_mês){
                            Relatorio tempoMinuto = new Relatorio(duracao_minuto, 0,0,0, data_mes_ex);
                            relatorio_mes.add(tempoMinuto);
                        }
                    }
                }

                //Criando o gráfico receitado por dia/carregado por dia
                if(relatorio_dia.size() > 0) {
                    String txt;
                    // More than 31 distinct day keys switch every range chart to the month totals.
                    // Records on 40 different days give bars labelled MM/yy, while records on 20
                    // days give bars labelled dd/MM. What is counted is the days that hold
                    // records, not the calendar days of the range.
                    if (relatorio_dia.size() > 31) { //Logica de DIA ou MÊS
                        txt = "TRATO RECEITADO(Kg) E CARREGADO(Kg) POR MÊS";
                    } else {
                        txt = "TRATO RECEITADO(Kg) E CARREGADO(Kg) POR DIA";
                    }
                    document.add(new Paragraph(txt));
                    // The chart view is built off-screen with the activity as its context and is
                    // never attached to a window. Only its bitmap reaches the PDF.
                    CombinedChart mChart = new CombinedChart(this);
                    Description description = mChart.getDescription();
                    description.setEnabled(false);
                    // Only the left axis is drawn, since the right one is switched off.
                    YAxis yAxisRight = mChart.getAxisRight();
                    yAxisRight.setEnabled(false);
                    mChart.setDrawGridBackground(false);
                    // Bars carry the prescribed weight and a line carries the loaded weight, both
                    // at x equal to the list index, so the label at position i names the key of
                    // entry i.
                    ArrayList<BarEntry> entries = new ArrayList<>();
                    ArrayList<Entry> entries2 = new ArrayList<>();
                    String[] labels;
                    // The label array length follows the same day or month choice as the loops
                    // below, so every index those loops write exists.
                    if (relatorio_dia.size() > 31) {
                        labels = new String[relatorio_mes.size()];
                    }else{
                        labels = new String[relatorio_dia.size()];
                    }

                    if(relatorio_dia.size() <= 31){
                        for(int i = 0 ; i < relatorio_dia.size() ; i++){
                            labels[i] = relatorio_dia.get(i).dia;
                            float receitado_f = relatorio_dia.get(i).receitado;
                            BarEntry entry0 = new BarEntry(i, receitado_f);
                            entries.add(entry0);
                            float carregado_f = relatorio_dia.get(i).carregado;
                            Entry entry1 = new Entry(i, carregado_f);
                            entries2.add(entry1);
                        }
                    }else{
                        //Loop abaixo caso tenha mais de 31 dias (inserir dados por mês)
                        for(int i = 0 ; i < relatorio_mes.size() ; i++){
                            labels[i] = relatorio_mes.get(i).dia;
                            float receitado_f = relatorio_mes.get(i).receitado;
                            BarEntry entry0 = new BarEntry(i, receitado_f);
                            entries.add(entry0);
                            float carregado_f = relatorio_mes.get(i).carregado;
                            Entry entry1 = new Entry(i, carregado_f);
                            entries2.add(entry1);
                        }
                    }


                    BarDataSet dataSet0 = new BarDataSet(entries, "Receitado");
                    dataSet0.setValueTextSize(6.5f);
                    dataSet0.setDrawValues(false);
                    IBarDataSet[] dataset = {dataSet0};
                    BarData barData = new BarData(dataset);
                    barData.setValueFormatter(largeValueFormatter);
                    LineDataSet set1;
                    String linha = "Carregado"; //Label da linha
                    set1 = new LineDataSet(entries2, linha);
                    set1.setValueTextSize(6.5f);
                    int cor = Color.rgb(255, 0, 0);
                    set1.setColor(cor);
                    // With more than 15 points the line's numbers are not printed, while the bar
                    // set never prints its numbers.
                    if (labels.length > 15) {
                        set1.setDrawValues(false);
                    }

                    set1.setCircleColor(Color.rgb(0, 0, 0));
                    set1.setCircleRadius(3f);
                    set1.setFillColor(Color.rgb(0, 0, 0));
                    ILineDataSet[] dtls ={set1};
                    LineData lineData = new LineData(dtls);
                    lineData.setValueFormatter(largeValueFormatter);

                    // CombinedData holds one data object per chart type, so the bar data and the
                    // line data are set separately and drawn on the same axes.
                    CombinedData combinedData = new CombinedData();
                    combinedData.setData(barData);
                    combinedData.setData(lineData);

                    mChart.setData(combinedData);
                    XAxis xAxis = mChart.getXAxis();
                    xAxis.setDrawGridLines(false);
                    // IndexAxisValueFormatter shows labels[i] at x value i.
                    xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
                    // setData has already computed the x range from the entries, and it is widened
                    // here by a quarter unit before the first and after the last x value.
                    xAxis.setAxisMinimum(-0.25f);
                    xAxis.setAxisMaximum(xAxis.getAxisMaximum() + 0.25f);
                    xAxis.setTextSize(8f);

                    YAxis leftAxis = mChart.getAxisLeft();
                    leftAxis.setDrawGridLines(false);
                    leftAxis.setTextSize(8f);
                    leftAxis.setValueFormatter(largeValueFormatter);

                    mChart.invalidate();

                    // A view that is not attached has no size, so the chart is measured and laid
                    // out by hand at exactly 525 by 300 pixels before getChartBitmap draws it, and
                    // the bitmap takes that size.
                    mChart.measure(
                            View.MeasureSpec.makeMeasureSpec(525,
                                    View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(300
                                    , View.MeasureSpec.EXACTLY));
                    mChart.layout(0, 0, mChart.getMeasuredWidth(),
                            mChart.getMeasuredHeight());

                    ByteArrayOutputStream streamT = new ByteArrayOutputStream();
                    Bitmap bitmap = mChart.getChartBitmap();
                    // The JPEG at quality 100 is wrapped as an iText image and added at the
                    // current position, right after the title paragraph.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamT);

                    Image myImg = Image.getInstance(streamT.toByteArray());

                    document.add(myImg);
                }

                //Criando o gráfico desvio por dia/desvio por mês
                if(relatorio_dia.size() > 0) {
                    String txt;
                    // Deviation chart: each bar is the summed loaded-minus-prescribed value of one
                    // key, so bars can fall below zero. It uses the same day or month switch as
                    // the chart above.
                    if (relatorio_dia.size() > 31) { //Logica de DIA ou MÊS
                        txt = "\nDESVIO DE CARGA POR MÊS (Kg) / CARREGADO - RECEITADO";
                    } else {
                        txt = "\nDESVIO DE CARGA POR DIA (Kg) / CARREGADO - RECEITADO";
                    }
                    document.add(new Paragraph(txt));
                    BarChart mChart = new BarChart(this);
                    Description description = mChart.getDescription();
                    description.setEnabled(false);
                    YAxis yAxisRight = mChart.getAxisRight();
                    yAxisRight.setEnabled(false);
                    mChart.setDrawGridBackground(false);
                    ArrayList<BarEntry> entries = new ArrayList<>();
                    String[] labels;
                    if (relatorio_dia.size() > 31) {
                        labels = new String[relatorio_mes.size()];
                    }else{
                        labels = new String[relatorio_dia.size()];
                    }

                    if(relatorio_dia.size() <= 31) {
                        for (int i = 0; i < relatorio_dia.size(); i++) {
                            labels[i] = relatorio_dia.get(i).dia;
                            float desvio_f = relatorio_dia.get(i).diferenca;
                            BarEntry entry0 = new BarEntry(i, desvio_f);
                            entries.add(entry0);
                        }
                    }else{
                        for(int i = 0 ; i < relatorio_mes.size() ; i++){
                            labels[i] = relatorio_mes.get(i).dia;
                            float desvio_f = relatorio_mes.get(i).diferenca;
                            BarEntry entry0 = new BarEntry(i, desvio_f);
                            entries.add(entry0);
                        }
                    }


                    BarDataSet dataSet0 = new BarDataSet(entries, "Desvio (Kg)");
                    dataSet0.setValueTextSize(6.5f);
                    dataSet0.setValueFormatter(new DefaultAxisValueFormatter(0));
                    IBarDataSet[] dataset = {dataSet0};
                    BarData bardata = new BarData(dataset);
                    bardata.setValueFormatter(largeValueFormatter);
                    mChart.setData(bardata);
                    XAxis xAxis = mChart.getXAxis();
                    xAxis.setDrawGridLines(false);
                    xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
                    xAxis.setAxisMinimum(-0.25f);
                    xAxis.setAxisMaximum(xAxis.getAxisMaximum() + 0.25f);
                    xAxis.setTextSize(8f);

                    float maxAxis = yAxisRight.getAxisMaximum();
                    float maxAxisMargin = 10f;
                    yAxisRight.setAxisMaximum(maxAxis + maxAxisMargin);
                    YAxis leftAxis = mChart.getAxisLeft();
                    leftAxis.setDrawGridLines(false);
                    // The top of the left axis is raised 10 kg above the maximum computed from the
                    // data, leaving room above the tallest bar.
                    leftAxis.setAxisMaximum(leftAxis.getAxisMaximum() + maxAxisMargin);
                    leftAxis.setTextSize(8f);
                    leftAxis.setValueFormatter(largeValueFormatter);

                    mChart.invalidate();

                    mChart.measure(
                            View.MeasureSpec.makeMeasureSpec(525,
                                    View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(300
                                    , View.MeasureSpec.EXACTLY));
                    mChart.layout(0, 0, mChart.getMeasuredWidth(),
                            mChart.getMeasuredHeight());

                    ByteArrayOutputStream streamT = new ByteArrayOutputStream();
                    Bitmap bitmap = mChart.getChartBitmap();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamT);

                    Image myImg = Image.getInstance(streamT.toByteArray());

                    document.add(myImg);
                }

                //Criando os gráficos consumo por dia/consumo por mês
                if(itens_dia.size() > 0) {
                    // Counts the items already drawn. Each item at an even index, that is the
                    // first, third and so on, is preceded by five blank lines.
                    int linha_itens_dia = 0;
                    Font font = new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD);
                    for (ItensRelatorioDia t : itens_dia) {
                        Paragraph paragraph = new Paragraph();
                        String linhas = "";
                        if(linha_itens_dia % 2 == 0){
                            linhas = "\n" + "\n"+"\n"+"\n"+"\n";
                        }
                        paragraph.add(new Phrase(linhas));
                        // The day or month choice here uses this item's own day count, so one item
                        // can show months while another shows days in the same PDF.
                        if (t.dias.size() > 31) {
                            paragraph.add(new Phrase("CONSUMO DE "));
                        }else{
                            paragraph.add(new Phrase("CONSUMO DE "));
                        }
                        // Only the item name is set in bold Helvetica; the surrounding words use
                        // the default font.
                        paragraph.add(new Phrase(t.nome, font));
                        if (t.dias.size() > 31) {
                            paragraph.add(new Phrase(" POR MÊS (Kg)"));
                        }else{
                            paragraph.add(new Phrase(" POR DIA (Kg)"));
                        }
                        document.add(paragraph);
                        BarChart mChart = new BarChart(this);
                        Description description = mChart.getDescription();
                        description.setEnabled(false);
                        YAxis yAxisRight = mChart.getAxisRight();
                        yAxisRight.setEnabled(false);
                        mChart.setDrawGridBackground(false);
                        ArrayList<BarEntry> entries = new ArrayList<>();
                        String[] labels;
                        if (t.dias.size() > 31) {
                            labels = new String[t.meses.size()];
                        }else{
                            labels = new String[t.dias.size()];
                        }

                        if(t.dias.size() <= 31){
                            for (int i = 0; i < t.dias.size(); i++) {
                                labels[i] = t.dias.get(i).dia;
                                float valor = t.dias.get(i).carregado;
                                BarEntry entry0 = new BarEntry(i, valor);
                                entries.add(entry0);
                            }
                        }else{
                            for(int i = 0 ; i < t.meses.size() ; i++){
                                labels[i] = t.meses.get(i).dia;
                                float valor = t.meses.get(i).carregado;
                                BarEntry entry0 = new BarEntry(i, valor);
                                entries.add(entry0);
                            }
                        }

                        BarDataSet dataSet0 = new BarDataSet(entries, "Consumo (Kg)");
                        dataSet0.setValueTextSize(6.5f);
                        dataSet0.setValueFormatter(new DefaultAxisValueFormatter(0));
                        IBarDataSet[] dataset = {dataSet0};
                        BarData bardata = new BarData(dataset);
                        bardata.setValueFormatter(largeValueFormatter);
                        mChart.setData(bardata);
                        XAxis xAxis = mChart.getXAxis();
                        xAxis.setDrawGridLines(false);
                        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
                        xAxis.setAxisMinimum(-0.25f);
                        xAxis.setAxisMaximum(xAxis.getAxisMaximum() + 0.25f);
                        xAxis.setTextSize(8f);

                        float maxAxis = yAxisRight.getAxisMaximum();
                        float maxAxisMargin = 10f;
                        yAxisRight.setAxisMaximum(maxAxis + maxAxisMargin);
                        YAxis leftAxis = mChart.getAxisLeft();
                        leftAxis.setDrawGridLines(false);
                        leftAxis.setAxisMaximum(leftAxis.getAxisMaximum() + maxAxisMargin);
                        leftAxis.setTextSize(8f);
                        leftAxis.setValueFormatter(largeValueFormatter);

                        mChart.invalidate();

                        mChart.measure(
                                View.MeasureSpec.makeMeasureSpec(525,
                                        View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(300
                                        , View.MeasureSpec.EXACTLY));
                        mChart.layout(0, 0, mChart.getMeasuredWidth(),
                                mChart.getMeasuredHeight());

                        ByteArrayOutputStream streamT = new ByteArrayOutputStream();
                        Bitmap bitmap = mChart.getChartBitmap();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamT);

                        Image myImg = Image.getInstance(streamT.toByteArray());

                        document.add(myImg);
                        linha_itens_dia++;
                    }
                }

                if(itens.size() > 0 && itens.size() <= 15){
                    //Com mais de 15 itens este gráfico não é gerado (há apenas 15 cores de barras)
                    document.add(new Paragraph("\n\n"+"\n"+"CONSUMO DE ITENS"));
                    // One bar set per item, each with a single entry at x equal to its index, so
                    // every bar gets its own color and a legend entry with the item name. The x
                    // axis is hidden, so the legend is what identifies the bars.
                    BarChart mChart = new BarChart(this);
                    Description description = mChart.getDescription();
                    description.setEnabled(false);
                    YAxis yAxisRight = mChart.getAxisRight();
                    yAxisRight.setEnabled(false);
                    XAxis xAxis = mChart.getXAxis();
                    xAxis.setEnabled(false);
                    mChart.setDrawGridBackground(false);
                    Legend legend = mChart.getLegend();
                    // Small legend text with word wrapping, so up to 15 names fit under the chart.
                    legend.setTextSize(6.5f);
                    legend.setFormSize(6.5f);
                    legend.setWordWrapEnabled(true);
                    legend.setXEntrySpace(3f);
                    legend.setFormToTextSpace(1f);
                    legend.setXOffset(1f);
                    ArrayList<BarDataSet> dataSets = new ArrayList<>();

                    for (int i = 0; i < itens.size(); i++) {
                        ArrayList<BarEntry> entries = new ArrayList<>();
                        float carregado_f = itens.get(i).carregado;
                        BarEntry entry0 = new BarEntry(i, carregado_f);
                        entries.add(entry0);
                        String titulo_barra = itens.get(i).nome;
                        BarDataSet dataSet00 = new BarDataSet(entries, titulo_barra);
                        dataSet00.setValueTextSize(6.5f);
                        dataSet00.setValueFormatter(new DefaultAxisValueFormatter(0));
                        // The guard above keeps i below 15, within the bounds of cores.
                        dataSet00.setColor(cores[i]);
                        dataSets.add(dataSet00);
                    }
                    BarData bardata = new BarData();
                    for (BarDataSet bD : dataSets) {
                        bardata.addDataSet(bD);
                    }
                    bardata.setValueFormatter(largeValueFormatter);
                    mChart.setData(bardata);
                    xAxis.setDrawGridLines(false);
                    xAxis.setAxisMinimum(-0.25f);
                    xAxis.setAxisMaximum(xAxis.getAxisMaximum() + 0.25f);
                    YAxis leftAxis = mChart.getAxisLeft();
                    // The left axis starts at zero so the bars rise from the baseline.
                    yAxisRight.setAxisMinimum(0);
                    leftAxis.setAxisMinimum(0);
                    leftAxis.setDrawGridLines(false);
                    leftAxis.setValueFormatter(largeValueFormatter);
                    leftAxis.setTextSize(8f);

                    mChart.invalidate();

                    mChart.measure(
                            View.MeasureSpec.makeMeasureSpec(525,
                                    View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(300
                                    , View.MeasureSpec.EXACTLY));
                    mChart.layout(0, 0, mChart.getMeasuredWidth(),
                            mChart.getMeasuredHeight());

                    ByteArrayOutputStream streamT = new ByteArrayOutputStream();
                    Bitmap bitmap = mChart.getChartBitmap();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamT);

                    Image myImg = Image.getInstance(streamT.toByteArray());

                    document.add(myImg);
                }

                //Criando o gráfico tempo por dia
                if(relatorio_dia.size() > 0) {
                    String linhas = "";
                    // itens.size() above 15 is exactly the case in which the items chart was
                    // skipped. An empty itens list also skips that chart but adds no lines here.
                    if(itens.size() > 15){
                        //Espaço extra quando o gráfico de consumo de itens não foi gerado
                        linhas = "\n" + "\n"+"\n"+"\n"+"\n";
                    }
                    String txt;
                    if (relatorio_dia.size() > 31) { //Logica de DIA ou MÊS
                        txt = "\nTEMPO DE TRABALHO POR MÊS (minutos)";
                    } else {
                        txt = "\nTEMPO DE TRABALHO POR DIA (minutos)";
                    }
                    document.add(new Paragraph(linhas+txt));
                    BarChart mChart = new BarChart(this);
                    Description description = mChart.getDescription();
                    description.setEnabled(false);
                    YAxis yAxisRight = mChart.getAxisRight();
                    yAxisRight.setEnabled(false);
                    mChart.setDrawGridBackground(false);
                    ArrayList<BarEntry> entries = new ArrayList<>();
                    String[] labels;
                    if (relatorio_dia.size() > 31) {
                        labels = new String[relatorio_mes.size()];
                    }else{
                        labels = new String[relatorio_dia.size()];
                    }

                    if(relatorio_dia.size() <= 31) {
                        for (int i = 0; i < relatorio_dia.size(); i++) {
                            labels[i] = relatorio_dia.get(i).dia;
                            // Minutes per key include both loads and unloads.
                            float tempo_f = relatorio_dia.get(i).duracao;
                            BarEntry entry0 = new BarEntry(i, tempo_f);
                            entries.add(entry0);
                        }
                    }else{
                        for(int i = 0 ; i < relatorio_mes.size() ; i++){
                            labels[i] = relatorio_mes.get(i).dia;
                            float tempo_f = relatorio_mes.get(i).duracao;
                            BarEntry entry0 = new BarEntry(i, tempo_f);
                            entries.add(entry0);
                        }
                    }


                    BarDataSet dataSet0 = new BarDataSet(entries, "Minutos");
                    dataSet0.setValueTextSize(6.5f);
                    dataSet0.setValueFormatter(new DefaultAxisValueFormatter(0));
                    IBarDataSet[] dataset = {dataSet0};
                    BarData bardata = new BarData(dataset);
                    bardata.setValueFormatter(largeValueFormatter);
                    mChart.setData(bardata);
                    XAxis xAxis = mChart.getXAxis();
                    xAxis.setDrawGridLines(false);
                    xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
                    xAxis.setAxisMinimum(-0.25f);
                    xAxis.setAxisMaximum(xAxis.getAxisMaximum() + 0.25f);
                    xAxis.setTextSize(8f);
                    float maxAxis = yAxisRight.getAxisMaximum();
                    float maxAxisMargin = 10f;
                    yAxisRight.setAxisMaximum(maxAxis + maxAxisMargin);
                    YAxis leftAxis = mChart.getAxisLeft();
                    leftAxis.setDrawGridLines(false);
                    leftAxis.setAxisMaximum(leftAxis.getAxisMaximum() + maxAxisMargin);
                    leftAxis.setTextSize(8f);
                    leftAxis.setValueFormatter(largeValueFormatter);
                    mChart.invalidate();
                    mChart.measure(
                            View.MeasureSpec.makeMeasureSpec(525,
                                    View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(300
                                    , View.MeasureSpec.EXACTLY));
                    mChart.layout(0, 0, mChart.getMeasuredWidth(),
                            mChart.getMeasuredHeight());
                    ByteArrayOutputStream streamT = new ByteArrayOutputStream();
                    Bitmap bitmap = mChart.getChartBitmap();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamT);
                    Image myImg = Image.getInstance(streamT.toByteArray());
                    document.add(myImg);
                }

                // After the charts come the detail tables: a green CARGAS banner, then for each
                // load a header row, a gray column header, one row per item and a TOTAL row.
                document.add(new Paragraph("\n"));
                //Imprimindo informações de carregado por PESO

                int car_total = 0;
                // This sums milliseconds from loads and unloads and is turned into minutes only in
                // the last summary cell.
                long minutos_totais = 0;

                float[] columnWidths = new float[]{1};
                // A single-column table used as a full-width colored banner.
                PdfPTable tableCar = new PdfPTable(columnWidths);
                tableCar.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                tableCar.setWidthPercentage(100f);
                tableCar.addCell("CARGAS");
                // Row 0 is read right after its only cell is added so that cell can be colored.
                // addCell copies the default cell's settings into each new cell.
                PdfPCell[] cellsCar = tableCar.getRow(0).getCells();
                BaseColor col = WebColors.getRGBColor("#02f702");
                for (PdfPCell cellCar : cellsCar) {
                    cellCar.setBackgroundColor(col);
                }
                document.add(tableCar);
                // With no loads the banner is still printed, followed by this note.
                if(carga.size() < 1){
                    document.add(new Paragraph("Não há registros de cargas."));
                }
                for (int i = 0; i < carga.size(); i++) {
                    String trato_n;
                    // A load with no trato shows dashes in the trato cell.
                    if(carga.get(i).getTrato() != null){
                        trato_n = carga.get(i).getTrato().getNome();
                    }else{
                        trato_n = "-----";
                    }
                    // criaRowsCarga returns a borderless four-cell row, and its cells take the
                    // banner's green.
                    PdfPTable table_cargas = criaRowsCarga(trato_n,carga.get(i).getReceita().getNome(),convertDataToStringDia(carga.get(i).getData()));
                    table_cargas.setWidthPercentage(100f);
                    PdfPCell[] cells_car = table_cargas.getRow(0).getCells();
                    for (PdfPCell cellCar : cells_car) {
                        cellCar.setBackgroundColor(col);
                    }
                    document.add(table_cargas);

                    // Loads with no items get a note paragraph instead of item rows and add
                    // nothing to the period totals.
                    if (carga.get(i).getItems().size() > 0) {
                        PdfPTable table_cargas_d = criaRowsCargaItem();
                        table_cargas_d.setWidthPercentage(100f);
                        PdfPCell[] cells_car_i = table_cargas_d.getRow(0).getCells();
                        for (PdfPCell cellCar_i : cells_car_i) {
                            cellCar_i.setBackgroundColor(BaseColor.LIGHT_GRAY);
                        }
                        document.add(table_cargas_d);
                        String total = "TOTAL", inicio = "--:--", fim = "--:--";
                        int total_rec = 0, total_car = 0, total_dif = 0;
                        long total_tempo = 0;
                        for (int j = 0; j < carga.get(i).getItems().size(); j++) {
                            // Seven width weights, equal to the seven titles from
                            // criaRowsCargaItem, so values line up under their titles. Each item
                            // row is its own one-row table.
                            float[] columnWidthsD = new float[]{2, 1, 1, 1, 1, 1, 1};
                            PdfPTable table_car_items = new PdfPTable(columnWidthsD);
                            table_car_items.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                            table_car_items.setWidthPercentage(100f);
                            table_car_items.addCell(carga.get(i).getItems().get(j).getNome());
                            table_car_items.addCell(String.valueOf(carga.get(i).getPesos_rec().get(j)));
                            table_car_items.addCell(String.valueOf(carga.get(i).getPesos_car().get(j)));
                            // The same signed deviation as in the charts: loaded minus prescribed.
                            int dif = carga.get(i).getPesos_car().get(j) - carga.get(i).getPesos_rec().get(j);
                            table_car_items.addCell(String.valueOf(dif));
                            table_car_items.addCell(carga.get(i).getHora_inicial().get(j));
                            table_car_items.addCell(carga.get(i).getHora_final().get(j));
                            long duracao_ = converteHourstoLong(carga.get(i).getHora_final().get(j)) - converteHourstoLong(carga.get(i).getHora_inicial().get(j));
                            String duracao_minuto = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(duracao_));
                            // Spans under one minute, including zero and negative ones, show <1
                            // instead of the number.
                            if(TimeUnit.MILLISECONDS.toMinutes(duracao_) < 1){
                                duracao_minuto = "<1";
                            }
                            table_car_items.addCell(duracao_minuto);
                            PdfPCell[] cells_car_items = table_car_items.getRow(0).getCells();
                            for (PdfPCell cellCar_items : cells_car_items) {
                                cellCar_items.setBorderColor(BaseColor.LIGHT_GRAY);
                            }

                            document.add(table_car_items);
                            total_rec += carga.get(i).getPesos_rec().get(j);
                            total_car += carga.get(i).getPesos_car().get(j);
                            total_dif += dif;
                            // The PDF totals sum milliseconds and convert them once, unlike the
                            // CSV branch.
                            total_tempo += duracao_;
                            // The TOTAL row shows the first item's start hour and the last item's
                            // end hour as the span of the load.
                            if(j == 0){
                                inicio = carga.get(i).getHora_inicial().get(j);
                            }
                            if(j == carga.get(i).getItems().size()-1){
                                fim = carga.get(i).getHora_final().get(j);
                            }
                        }
                        float[] columnWidthsD = new float[]{2, 1, 1, 1, 1, 1, 1};
                        PdfPTable table_car_items = new PdfPTable(columnWidthsD);
                        table_car_items.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                        table_car_items.setWidthPercentage(100f);
                        table_car_items.addCell(total);
                        table_car_items.addCell(String.valueOf(total_rec));
                        table_car_items.addCell(String.valueOf(total_car));
                        table_car_items.addCell(String.valueOf(total_dif));
                        table_car_items.addCell(inicio);
                        table_car_items.addCell(fim);
                        String duracao_minuto_total = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(total_tempo));
                        if(TimeUnit.MILLISECONDS.toMinutes(total_tempo) < 1){
                            duracao_minuto_total = "<1";
                        }
                        table_car_items.addCell(duracao_minuto_total);
                        PdfPCell[] cells_car_items = table_car_items.getRow(0).getCells();
                        for (PdfPCell cellCar_items : cells_car_items) {
                            cellCar_items.setBorderColor(BaseColor.LIGHT_GRAY);
                        }
                        document.add(table_car_items);
                        // The period totals take only loads that had items.
                        car_total += total_car;
                        minutos_totais += total_tempo;
                    } else {
                        document.add(new Paragraph("Não há registros de Itens."));
                    }
                }
                document.add(new Paragraph("\n"));
                float[] columnWidthsDes = new float[]{1};
                PdfPTable tableDes = new PdfPTable(columnWidthsDes);
                tableDes.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                tableDes.setWidthPercentage(100f);
                tableDes.addCell("DESCARGAS");
                PdfPCell[] cellsDes = tableDes.getRow(0).getCells();
                // Unloads get a pink banner. Their rows follow the same header, column titles,
                // rows and TOTAL layout, with eight columns to make room for the animals count.
                BaseColor col_d = WebColors.getRGBColor("#FF7D7D");
                for (PdfPCell cellDes : cellsDes) {
                    cellDes.setBackgroundColor(col_d);
                }
                document.add(tableDes);

                int des_total = 0;
                if(descarga.size() < 1){
                    document.add(new Paragraph("Não há registros de descargas."));
                }
                for (int i = 0; i < descarga.size(); i++) {
                    // criaRowsDescarga gives a borderless three-cell row, colored pink below.
                    PdfPTable table_descarga = criaRowsDescarga(descarga.get(i).getTrato().getNome(),convertDataToStringDia(descarga.get(i).getData()));
                    table_descarga.setWidthPercentage(100f);
                    PdfPCell[] cells_des = table_descarga.getRow(0).getCells();
                    for (PdfPCell cellDes : cells_des) {
                        cellDes.setBackgroundColor(col_d);
                    }
                    document.add(table_descarga);
                    // Unloads with no lotes get a note paragraph and add nothing to the period
                    // totals.
                    if (descarga.get(i).getLotes().size() > 0) {
                        PdfPTable table_descargas_d = criaRowsDescargaLote();
                        table_descargas_d.setWidthPercentage(100f);
                        PdfPCell[] cells_des_i = table_descargas_d.getRow(0).getCells();
                        for (PdfPCell cellDes_i : cells_des_i) {
                            cellDes_i.setBackgroundColor(BaseColor.LIGHT_GRAY);
                        }
                        document.add(table_descargas_d);
                        String total = "TOTAL", inicio = "--:--", fim = "--:--";
                        int car_total2 = 0, des_total2 = 0, dif_total = 0, animais_total = 0;
                        long total_tempo = 0;
                        for (int j = 0; j < descarga.get(i).getLotes().size(); j++) {
                            float[] columnWidthsD = new float[]{2, 1, 1, 1, 1, 1, 1, 1};
                            PdfPTable table_des_lotes = new PdfPTable(columnWidthsD);
                            table_des_lotes.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                            table_des_lotes.setWidthPercentage(100f);
                            table_des_lotes.addCell(descarga.get(i).getLotes().get(j).getNome());
                            table_des_lotes.addCell(String.valueOf(descarga.get(i).getPesos_car().get(j)));
                            table_des_lotes.addCell(String.valueOf(descarga.get(i).getPesos_des().get(j)));
                            // For unloads the deviation is unloaded minus loaded: loaded 1000 and
                            // unloaded 985 give -15.
                            int dif = descarga.get(i).getPesos_des().get(j) - descarga.get(i).getPesos_car().get(j);
                            table_des_lotes.addCell(String.valueOf(dif));
                            table_des_lotes.addCell(String.valueOf(descarga.get(i).getAnimais().get(j)));
                            table_des_lotes.addCell(descarga.get(i).getHora_inicial().get(j));
                            table_des_lotes.addCell(descarga.get(i).getHora_final().get(j));
                            long duracao_ = converteHourstoLong(descarga.get(i).getHora_final().get(j)) - converteHourstoLong(descarga.get(i).getHora_inicial().get(j));
                            String duracao_minuto = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(duracao_));
                            if(TimeUnit.MILLISECONDS.toMinutes(duracao_) < 1){
                                duracao_minuto = "<1";
                            }
                            table_des_lotes.addCell(duracao_minuto);
                            PdfPCell[] cells_des_lotes = table_des_lotes.getRow(0).getCells();
                            for (PdfPCell cellDes_lotes : cells_des_lotes) {
                                cellDes_lotes.setBorderColor(BaseColor.LIGHT_GRAY);
                            }

                            document.add(table_des_lotes);
                            // Totals for this unload. Only the unloaded weight feeds the period
                            // total, through des_total below.
                            des_total2 += descarga.get(i).getPesos_des().get(j);
                            car_total2 += descarga.get(i).getPesos_car().get(j);
                            dif_total +=dif;
                            total_tempo += duracao_;
                            animais_total += descarga.get(i).getAnimais().get(j);
                            if(j == 0){
                                inicio = descarga.get(i).getHora_inicial().get(j);
                            }
                            // The TOTAL row shows the first lote's start hour and the last lote's
                            // end hour.
                            if(j == descarga.get(i).getLotes().size()-1){
                                fim = descarga.get(i).getHora_final().get(j);
                            }
                        }
                        float[] columnWidthsD = new float[]{2, 1, 1, 1, 1, 1, 1, 1};
                        PdfPTable table_des_lotes = new PdfPTable(columnWidthsD);
                        table_des_lotes.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                        table_des_lotes.setWidthPercentage(100f);
                        table_des_lotes.addCell(total);
                        table_des_lotes.addCell(String.valueOf(car_total2));
                        table_des_lotes.addCell(String.valueOf(des_total2));
                        table_des_lotes.addCell(String.valueOf(dif_total));
                        table_des_lotes.addCell(String.valueOf(animais_total));
                        table_des_lotes.addCell(inicio);
                        table_des_lotes.addCell(fim);
                        String duracao_minuto_total = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(total_tempo));
                        if(TimeUnit.MILLISECONDS.toMinutes(total_tempo) < 1){
                            duracao_minuto_total = "<1";
                        }
                        table_des_lotes.addCell(duracao_minuto_total);
                        PdfPCell[] cells_des_lotes = table_des_lotes.getRow(0).getCells();
                        for (PdfPCell cellDes_lotes : cells_des_lotes) {
                            cellDes_lotes.setBorderColor(BaseColor.LIGHT_GRAY);
                        }
                        document.add(table_des_lotes);
                        des_total += des_total2;
                        minutos_totais+= total_tempo;
                    } else {
                        document.add(new Paragraph("Não há registros de Lotes."));
                    }
                }
                document.add(new Paragraph("\n"));
                document.add(new Paragraph("\n"));
                // Closing summary: a yellow title row and a value row in three equal columns, for
                // load kg, unload kg and minutes over the period.
                float[] columnWidthsF = new float[]{2,2,2};
                PdfPTable tableFim = new PdfPTable(columnWidthsF);
                tableFim.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                tableFim.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                tableFim.addCell("Carga no período (Kg)");
                tableFim.addCell("Descarga no período (Kg)");
                tableFim.addCell("Tempo no período (minutos)");
                tableFim.setWidthPercentage(100f);
                PdfPCell[] cellsFim = tableFim.getRow(0).getCells();
                for (PdfPCell cellFim : cellsFim) {
                    cellFim.setBackgroundColor(BaseColor.YELLOW);
                }
                document.add(tableFim);
                float[] columnWidthsFim = new float[]{2,2,2};
                PdfPTable tableFimData = new PdfPTable(columnWidthsFim);
                tableFimData.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                tableFimData.addCell(String.valueOf(car_total));
                tableFimData.addCell(String.valueOf(des_total));
                // minutos_totais holds milliseconds, so it is converted here: 5,400,000 ms prints
                // 90.
                String next_fim = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(minutos_totais));
                if(TimeUnit.MILLISECONDS.toMinutes(minutos_totais) < 1){
                    next_fim = "<1";
                }
                tableFimData.addCell(next_fim);
                tableFimData.setWidthPercentage(100f);
                PdfPCell[] cellsFimData = tableFimData.getRow(0).getCells();
                for (PdfPCell cellFim : cellsFimData) {
                    cellFim.setBorderColor(BaseColor.LIGHT_GRAY);
                }
                document.add(tableFimData);

                // Closing the document finishes writing the file before it is handed to a viewer.
                // The Realm is closed after it, once no result is read any more.
                document.close();
                realm.close();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try{
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // On N and later the file is shared through a FileProvider content URI whose
                // authority is the package name plus .provider, which must match a provider the
                // app declares, and the viewer gets read permission. Older versions get a plain
                // file URI with the PDF type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no app handles the view intent, this activity is started again with the
                    // absolute path in the extra named file. A failure there ends in a toast.
                    try {
                        Intent intent_ = new Intent(RelatorioActivity.this, RelatorioActivity.class);
                        intent_.putExtra("file", file.getAbsolutePath());
                        startActivity(intent_);
                    }catch (Exception ev){
                        Toast.makeText(RelatorioActivity.this, "Erro ao tentar abrir o PDF!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch (Exception e) {
                // Any exception while building is printed, and execution goes on to the dialog
                // cancel below.
                try {
                    e.printStackTrace();
                } catch (Exception ev) {
                    ev.printStackTrace();
                }
            }
            // Reached after success or after a caught exception. The early returns inside the try
            // cancel the dialog themselves.
            if (mDialog != null) {
                mDialog.cancel();
            }
        }
        else if(tipo_ == 1){
            // CSV branch: the same range parsing, inverted-range check and queries as the PDF
            // branch.
            SimpleDateFormat l = new SimpleDateFormat("dd-MM-yyyy");
            String data = txtDateI.getText().toString();
            try {
                data_inicio = l.parse(data);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String dataf = txtDateF.getText().toString();
            try {
                data_final = l.parse(dataf);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (data_inicio.getTime() > data_final.getTime()) {
                runOnUiThread(() -> {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    if (mDialog != null) {
                        mDialog.cancel();
                    }
                    Toast.makeText(RelatorioActivity.this, "A data final deve ser posterior ou igual à data inicial.", Toast.LENGTH_SHORT).show();
                });
                return;
            }

            Realm realm = Realm.getDefaultInstance();
            RealmResults<Carga> carga = realm.where(Carga.class).between("data",data_inicio.getTime(),data_final.getTime()+86400000-1).findAll();
            RealmResults<Descarga> descarga = realm.where(Descarga.class).between("data",data_inicio.getTime(),data_final.getTime()+86400000-1).findAll();

            // The empty-result toast goes through runOnUiThread, which runs it at once because
            // this method is already on the UI thread.
            if(carga.size()<1 && descarga.size()<1) {
                runOnUiThread(() -> {
                    if (mDialog != null) {
                        mDialog.cancel();
                    }
                    Toast.makeText(RelatorioActivity.this, "Não há registros de tratos entre " + l.format(data_inicio) + " e " + l.format(data_final) + "!", Toast.LENGTH_SHORT).show();
                });
                realm.close();
                return;
            }

            // The whole CSV is built in one string. Section and header lines start with three
            // empty cells so their labels land in the fourth column, where data rows put the item
            // or lote name after the date, start hour and end hour.
            String file_csv = "";
            int car_total=0,des_total=0;
            long minutos_totais=0;
            if(carga.size() > 0) {
                file_csv += ",,," + "CARGAS" + "\n";
                for (int i = 0; i < carga.size(); i++) {
                    String trato_n;
                    if (carga.get(i).getTrato() != null) {
                        trato_n = carga.get(i).getTrato().getNome();
                    } else {
                        trato_n = "-----";
                    }
                    // Record header: CARGA, then trato, receita and date, each in its own cell
                    // from the fourth column on.
                    file_csv += ",,," + "CARGA" + "," + "TRATO: " + trato_n + "," + "RECEITA: " + carga.get(i).getReceita().getNome() + "," + convertDataToStringDia(carga.get(i).getData()) + "\n";

                    if (carga.get(i).getItems().size() > 0) {
                        // Data rows hold date, start, end, item, prescribed, loaded, deviation and
                        // minutes. This header therefore puts ITEM over column four and TEMPO over
                        // column eight.
                        file_csv += ",,," + "ITEM" + "," + "RECEITADO (Kg)" + "," + "CARREGADO (Kg)" + "," + "DIFERENCA (Kg)" + "," + "TEMPO (minutos)" + "\n";
                        String total = "TOTAL", inicio = "--:--", fim = "--:--";
                        int total_rec = 0, total_car = 0, total_dif = 0;
                        //No CSV o tempo total é acumulado em minutos
                        long total_tempo = 0;
                        for (int j = 0; j < carga.get(i).getItems().size(); j++) {
                            int dif = carga.get(i).getPesos_car().get(j) - carga.get(i).getPesos_rec().get(j);
                            long duracao_ = converteHourstoLong(carga.get(i).getHora_final().get(j)) - converteHourstoLong(carga.get(i).getHora_inicial().get(j));
                            // Minutes are taken per line before summing, so the record total is a
                            // sum of whole minutes.
                            long tempo = TimeUnit.MILLISECONDS.toMinutes(duracao_);
                            String duracao_minuto = String.valueOf(tempo);
                            if (tempo < 1) {
                                duracao_minuto = "<1";
                            }
                            // Item and lote cells carry the name, as in the PDF. Commas inside any
                            // value are not escaped and shift the columns.
                            file_csv += convertDataToStringDia(carga.get(i).getData()) + "," + carga.get(i).getHora_inicial().get(j) + "," + carga.get(i).getHora_final().get(j) + "," + carga.get(i).getItems().get(j).getNome() + "," + String.valueOf(carga.get(i).getPesos_rec().get(j)) + "," + String.valueOf(carga.get(i).getPesos_car().get(j)) + "," + dif + "," + duracao_minuto + "\n";

                            total_rec += carga.get(i).getPesos_rec().get(j);
                            total_car += carga.get(i).getPesos_car().get(j);
                            total_dif += dif;
                            total_tempo += tempo;
                            if (j == 0) {
                                inicio = carga.get(i).getHora_inicial().get(j);
                            }
                            if (j == carga.get(i).getItems().size() - 1) {
                                fim = carga.get(i).getHora_final().get(j);
                            }
                        }
                        car_total += total_car;
                        minutos_totais += total_tempo;
                        String duracao_minuto_total = String.valueOf(total_tempo);
                        if (total_tempo < 1) {
                            duracao_minuto_total = "<1";
                        }
                        // The TOTAL row keeps the data row layout: date, first start hour, last
                        // end hour, TOTAL in the name column, then the summed columns.
                        file_csv += convertDataToStringDia(carga.get(i).getData()) + "," + inicio + "," + fim + "," + total + "," + total_rec + "," + total_car + "," + total_dif + "," + duracao_minuto_total + "\n";
                    } else {
                        file_csv += ",,," + "Nao ha registros de Itens" + "\n";
                    }
                    // A blank line separates records.
                    file_csv += "\n";
                }
            }
            if(descarga.size() > 0) {
                // An extra blank line goes between the two sections only when loads were written.
                if(carga.size() > 0) {
                    file_csv += "\n";
                }
                file_csv += ",,," + "DESCARGAS" + "\n";
                for (int i = 0; i < descarga.size(); i++) {
                    file_csv += ",,," + "DESCARGA" + "," + "TRATO: " + descarga.get(i).getTrato().getNome() + "," +convertDataToStringDia(descarga.get(i).getData())+ "\n";
                    if (descarga.get(i).getLotes().size() > 0) {
                        // Unload rows hold date, start, end, lote, loaded, unloaded, deviation,
                        // animals and minutes, lined up with this header from the fourth column.
                        file_csv += ",,," + "LOTE" + "," + "RECEITADO (Kg)" + "," + "DESCARREGADO (Kg)" + "," + "DIFERENCA (Kg)" + "," + "ANIMAIS" + "," + "TEMPO (minutos)" + "\n";
                        String total = "TOTAL", inicio = "--:--", fim = "--:--";
                        int car_total2 = 0, des_total2 = 0, dif_total = 0, animais_total = 0;
                        //No CSV o tempo total é acumulado em minutos
                        long total_tempo = 0;
                        for (int j = 0; j < descarga.get(i).getLotes().size(); j++) {
                            int dif = descarga.get(i).getPesos_des().get(j) - descarga.get(i).getPesos_car().get(j);
                            long duracao_ = converteHourstoLong(descarga.get(i).getHora_final().get(j)) - converteHourstoLong(descarga.get(i).getHora_inicial().get(j));
                            long tempo = TimeUnit.MILLISECONDS.toMinutes(duracao_);
                            String duracao_minuto = String.valueOf(tempo);
                            if (tempo < 1) {
                                duracao_minuto = "<1";
                            }
                            file_csv += convertDataToStringDia(descarga.get(i).getData()) + "," + descarga.get(i).getHora_inicial().get(j) + "," + descarga.get(i).getHora_final().get(j) + "," + descarga.get(i).getLotes().get(j).getNome() + "," + String.valueOf(descarga.get(i).getPesos_car().get(j)) + "," + String.valueOf(descarga.get(i).getPesos_des().get(j)) + "," + dif + "," + String.valueOf(descarga.get(i).getAnimais().get(j)) + "," + duracao_minuto + "\n";

                            des_total2 += descarga.get(i).getPesos_des().get(j);
                            car_total2 += descarga.get(i).getPesos_car().get(j);
                            dif_total += dif;
                            total_tempo += tempo;
                            animais_total += descarga.get(i).getAnimais().get(j);
                            if (j == 0) {
                                inicio = descarga.get(i).getHora_inicial().get(j);
                            }
                            if (j == descarga.get(i).getLotes().size() - 1) {
                                fim = descarga.get(i).getHora_final().get(j);
                            }
                        }
                        des_total += des_total2;
                        minutos_totais += total_tempo;
                        String duracao_minuto_total = String.valueOf(total_tempo);
                        if (total_tempo < 1) {
                            duracao_minuto_total = "<1";
                        }
                        file_csv += convertDataToStringDia(descarga.get(i).getData()) + "," + inicio + "," + fim + "," + total + "," + car_total2 + "," + des_total2 + "," + dif_total + "," + animais_total + "," + duracao_minuto_total + "\n";
                    } else {
                        file_csv += ",,," + "Nao ha registros de Lotes" + "\n";
                    }
                    file_csv += "\n";
                }
            }
            // Summary: titles and values in columns four to six, after three empty cells. Here
            // minutos_totais is already in minutes, and the last line has no trailing newline.
            file_csv += "\n"+"\n"+","+","+","+"Carga no periodo (Kg)"+","+"Descarga no periodo (Kg)"+","+"Tempo no periodo (minutos)"+"\n";
            file_csv += ","+","+","+car_total+","+des_total+","+minutos_totais;
            // The Realm closes before the file is written, since every value has already been
            // copied into the string.
            realm.close();
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy'_'HH:mm:ss");
            long time = System.currentTimeMillis();
            Date data_ = new Date(time);
            String data_completa = f.format(data_); //converte de long para string
            String csvData = file_csv;
            String path_id = getExternalFilesDir(null).getAbsolutePath() + "/App Agross Mixer/";
            // Fixed file name, so each CSV export replaces the previous one: FileWriter truncates
            // an existing file.
            String filename = "relatorio-tratos.csv";
            File file = new File(path_id,filename);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            // Write errors are only printed, and the view intent below is still fired.
            try{
                File csvFile = file.getAbsoluteFile();
                FileWriter fw = new FileWriter(csvFile);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write(csvData);
                bw.close();
            }catch (IOException e){
                e.printStackTrace();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The same sharing logic as the PDF, with text/plain as the type on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(file), "text/plain");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    Intent intent_ = new Intent(RelatorioActivity.this, RelatorioActivity.class);
                    intent_.putExtra("file", file.getAbsolutePath());
                    startActivity(intent_);
                }catch (Exception ev){
                    runOnUiThread(() -> Toast.makeText(RelatorioActivity.this, "Erro ao tentar abrir o CSV!", Toast.LENGTH_SHORT).show());
                }
            }
            if (mDialog != null) {
                mDialog.cancel();
            }
        }
    }

    /**
     * Builds a borderless, centered one-row table for a load's header with widths 1:2:2:2: the
     * word Carga, then trato t, receita r and date d, each with its prefix. The caller colors the
     * cells.
     */
    public PdfPTable criaRowsCarga(String t, String r, String d){
        PdfPTable table_cargas = new PdfPTable(new float[] { 1, 2, 2,2});
        table_cargas.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        table_cargas.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        table_cargas.addCell("Carga");
        table_cargas.addCell("Trato: "+t);
        table_cargas.addCell("Receita: "+r);
        table_cargas.addCell("Data: "+d);
        return table_cargas;
    }

    /**
     * Column titles for the item rows. The 2:1:1:1:1:1:1 weights must stay equal to those of the
     * item and TOTAL tables in tratosPDF, or the columns stop lining up.
     */
    public PdfPTable criaRowsCargaItem(){
        PdfPTable table_cargas_d = new PdfPTable(new float[] { 2,1,1,1,1,1,1});
        table_cargas_d.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        table_cargas_d.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        table_cargas_d.addCell("Item");
        table_cargas_d.addCell("Receitado (Kg)");
        table_cargas_d.addCell("Carregado (Kg)");
        table_cargas_d.addCell("Diferença (Kg)");
        table_cargas_d.addCell("Hora Início");
        table_cargas_d.addCell("Hora Término");
        table_cargas_d.addCell("Tempo (minutos)");
       return table_cargas_d;
    }

    /**
     * Unload header with three borderless cells in a 1:2:1 ratio: the word, trato t and date d.
     */
    public PdfPTable criaRowsDescarga(String t, String d){
        PdfPTable table_descarga = new PdfPTable(new float[] { 1, 2,1});
        table_descarga.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        table_descarga.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        table_descarga.addCell("Descarga");
        table_descarga.addCell("Trato: "+t);
        table_descarga.addCell("Data: "+d);
        return table_descarga;
    }

    /**
     * Eight column titles for lote rows, matching the weight 2 followed by seven weights of 1 used
     * in tratosPDF.
     */
    public PdfPTable criaRowsDescargaLote(){
        PdfPTable table_des_lotes = new PdfPTable(new float[] { 2,1,1,1,1,1,1,1});
        table_des_lotes.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        table_des_lotes.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        table_des_lotes.addCell("Lote");
        table_des_lotes.addCell("Receitado (Kg)");
        table_des_lotes.addCell("Descarreg. (Kg)");
        table_des_lotes.addCell("Diferença (Kg)");
        table_des_lotes.addCell("Animais");
        table_des_lotes.addCell("Hora Início");
        table_des_lotes.addCell("Hora Término");
        table_des_lotes.addCell("Tempo (minutos)");
        return table_des_lotes;
    }

    /**
     * Closes this screen.
     */
    public void voltar(View v){
        finish();
    }

    /**
     * Series of one item, keyed by name. dias holds loaded sums per dd/MM and meses holds them per
     * MM/yy, each in first-seen order, and both feed the per-item consumption charts.
     */
    private class ItensRelatorioDia{
        String nome;
        ArrayList<DiaItens> dias;
        ArrayList<DiaItens> meses;

        public ItensRelatorioDia(String nome, ArrayList<DiaItens> dias, ArrayList<DiaItens> meses) {
            this.nome = nome;
            this.dias = dias;
            this.meses = meses;
        }
    }

    /**
     * Key and loaded weight sum of one day or month in an item series. carregado only grows by
     * positive amounts.
     */
    private class DiaItens{
        String dia;
        long carregado;

        public DiaItens(long carregado, String dia) {
            this.carregado = carregado;
            this.dia = dia;
        }
    }

    /**
     * Total loaded weight of one item over the whole range, drawn as one bar in the items chart.
     */
    private class ItensRelatorio{
        long carregado;
        String nome;

        public ItensRelatorio(long carregado, String nome) {
            this.carregado = carregado;
            this.nome = nome;
        }
    }

    /**
     * Totals for one key, where dia holds a dd/MM day or an MM/yy month. duracao is whole minutes
     * from loads and unloads, receitado and carregado are sums of positive load weights, and
     * diferenca is the signed load deviation.
     */
    private class Relatorio{
        long duracao;
        long receitado;
        long carregado;
        long diferenca;
        String dia;

        public Relatorio(long duracao, long receitado, long carregado,long diferenca, String dia) {
            this.duracao = duracao;
            this.receitado = receitado;
            this.carregado = carregado;
            this.diferenca = diferenca;
            this.dia = dia;
        }
    }
}
