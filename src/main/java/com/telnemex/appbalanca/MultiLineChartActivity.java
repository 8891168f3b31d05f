/*
 * Plots live readings from the scale in a scrolling line chart. After the user confirms the start
 * dialog, a runnable on the main looper calls client with "150,150,1,C" every 150 ms. client waits
 * on UDP for the reply and posts it to atualiza on the main thread. atualiza advances the sample
 * counter x and passes field 12 to the adc series and field 14 to the weight series. add keeps a
 * point only for the series whose toggle is on and only while pause is off. The two series toggles
 * exclude each other, and onPause stops polling until the dialog is confirmed again.
 */
package com.telnemex.appbalanca;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiLineChartActivity extends AppCompatActivity {

    GraphView graphView;
    ToggleButton tg_adc, tg_peso, tg_pause, tg_pesomom, tg_ps1, tg_ps2, tg_ps3, tg_ps4, tg_ps5, tg_ps6, tg_ps7, tg_ps8, tg_ps9, tg_ps10;
    LineGraphSeries<DataPoint> peso, mediaadc, ps1, ps2, ps3, ps4, ps5, ps6, ps7, ps8, ps9, ps10, pesomomento;
    /**
     * portasmart is both the local port bound for sending and the destination port on the scale;
     * portaplaca is the local port the reply is awaited on.
     */
    int portasmart = 5554, portaplaca = 6554;
    /**
     * Read once when the activity is constructed, so a later change to AppBalanca.ip_balanca is
     * not seen here.
     */
    String serverAddress = AppBalanca.ip_balanca;
    /**
     * Sample counter used as the x coordinate. It advances on every 150 reply, paused or not, so
     * points appended after a pause leave a gap.
     */
    double x = 0;
    /**
     * first turns true once the user starts polling, which makes onResume ask again after a pause.
     */
    boolean first = false, pause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_line_chart);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //manter a tela ligada

        //libera uso de redes
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        initViews();
    }

    private void atualiza(String recebido){

        String[] separa = recebido.split(",");

        // Only replies whose first two fields are 150 are plotted. They need at least 15 fields,
        // with fields 12 and 14 as integers, or the indexing or parseLong throws.
        if(separa[0].equals("150") && separa[1].equals("150")){

            x++;

            add(Long.parseLong(separa[12]),mediaadc,tg_adc, "adc");
            add(Long.parseLong(separa[14]),peso,tg_peso,"peso");

        }
    }

    private void add(Long v, LineGraphSeries<DataPoint> dt, ToggleButton tg, String nome){
        if (tg.isChecked() && !tg_pause.isChecked()) {
            // appendData keeps at most 100 points, dropping the oldest, and scrolls to the newest
            // one.
            dt.appendData(new DataPoint(x, v), true, 100);
        }
    }

    private void initViews() {

        graphView = findViewById(R.id.idGraphView);
        graphView.setTitle("Gráfico");
        graphView.setTitleColor(Color.WHITE);
        graphView.setTitleTextSize(32);

        mediaadc = new LineGraphSeries<DataPoint>();
        peso = new LineGraphSeries<DataPoint>();

        mediaadc.setTitle("adc");
        mediaadc.setColor(Color.GREEN);

        peso.setTitle("peso");
        peso.setColor(Color.RED);

        // Only the weight series starts on the chart; mediaadc is added when tg_adc is checked.
        graphView.addSeries(peso);

        graphView.getLegendRenderer().setVisible(true); //mostrar legenda da linha
        graphView.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.BOTTOM); //alinha legenda embaixo
        graphView.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL); //aparencia  do grafico

        //grafico roda automaticamente
        Viewport viewport = graphView.getViewport();
        // A fixed x window 100 wide, matching the 100-point limit in add, so the chart follows the
        // newest 100 samples.
        viewport.setXAxisBoundsManual(true);
        viewport.setMinX(0);
        viewport.setMaxX(100);

        viewport.setScrollable(true);
        viewport.setScalable(true);

        tg_adc = findViewById(R.id.tg_adc);
        tg_peso = findViewById(R.id.tg_peso);
        tg_pause = findViewById(R.id.tg_pause);

        tg_peso.setTextColor(Color.RED);

        // Checking one series toggle shows its series and unchecks the other; unchecking one
        // checks the other. For example, checking tg_adc adds mediaadc, removes peso and unchecks
        // tg_peso. tg_peso's listener then removes peso again and calls tg_adc.setChecked(true),
        // which fires nothing because tg_adc is already checked. So exactly one of the two stays
        // on.
        tg_adc.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if(isChecked) {

                graphView.addSeries(mediaadc);
                graphView.removeSeries(peso);
                tg_peso.setTextColor(Color.WHITE);
                tg_peso.setChecked(false);

            } else {
                graphView.removeSeries(mediaadc);
                tg_peso.setChecked(true);
            }

            tg_adc.setTextColor(isChecked?Color.GREEN:Color.WHITE);

        });

        tg_peso.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if(isChecked) {

                graphView.removeSeries(mediaadc);
                graphView.addSeries(peso);
                tg_adc.setTextColor(Color.WHITE);
                tg_adc.setChecked(false);

            } else {
                graphView.removeSeries(peso);
                tg_adc.setChecked(true);
            }

            tg_peso.setTextColor(isChecked?Color.RED:Color.WHITE);

        });

        // Only recolors the toggle; add reads its checked state on each sample.
        tg_pause.setOnCheckedChangeListener((buttonView, isChecked) -> tg_pause.setTextColor(isChecked?Color.GREEN:Color.WHITE));

        // Shown during onCreate. onResume shows it again only once first is true, so it is not
        // doubled on the first resume.
        openDialog();

    }

    /**
     * Each call opens a new executor, which ends with its task, and sockets of its own; it sends
     * from port 5554 to the scale and waits 500 ms on port 6554 for the reply. A call that
     * overlaps a waiting one cannot bind the port; that exception is only logged, and the waiting
     * call keeps its socket and its reply.
     */
    private void client(String str){ //envia um comando para a balança e recebe a resposta

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            DatagramSocket smart_socket = null, placa_socket = null;

            try {

                smart_socket = new DatagramSocket(portasmart);
                InetAddress IPAddress = InetAddress.getByName(serverAddress);
                smart_socket.setReuseAddress(true);

                byte[] send_data = str.getBytes();

                DatagramPacket send_packet = new DatagramPacket(send_data, str.length(), IPAddress, portasmart);

                smart_socket.send(send_packet); //envia um comando para a balança
                smart_socket.close();

                //resposta
                byte[] receiveData = new byte[254];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                placa_socket = new DatagramSocket(portaplaca);
                // receive throws after 500 ms without a reply; the exception is logged, and
                // finally closes both sockets.
                placa_socket.setSoTimeout(500);

                //recebe resposta da balança
                placa_socket.receive(receivePacket);

                //resposta recebida sem erro, executa atualiza()
                if( receivePacket != null ) {
                    // Views may only be touched on the UI thread, so the reply text is posted to
                    // the main looper.
                    handler.post(() -> atualiza(new String(receivePacket.getData())));
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                try {
                    // The send socket is closed on a failed send too, so port 5554 is free again.
                    if (smart_socket != null) {
                        smart_socket.close();
                    }
                    if (placa_socket != null) {
                        placa_socket.close();
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

            }
        });
        executor.shutdown();
    }

    private void openDialog() {

        AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
        mDialog.setTitle("ATENÇÃO");
        mDialog.setCancelable(false);
        mDialog.setMessage("INICIAR PROCESSO?");

        // The dialog cannot be cancelled and SIM is its only button, so polling begins only here.
        mDialog.setPositiveButton("SIM", (dialog, which) -> {
            handler.post(runnable);
            dialog.dismiss();

            first = true;
        });

        AlertDialog dialog = mDialog.create();
        dialog.show();

        Button a = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        a.setTextColor(Color.WHITE);

    }

    /**
     * Created while the activity is constructed on the main thread, so it uses the main looper,
     * where the polling runs and reschedules.
     */
    private final Handler handler = new Handler();

    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // A new send starts every 150 ms whether or not the previous one has got its reply.
            client("150,150,1,C");
            handler.postDelayed(this, 150);
        }
    };

    @Override
    protected void onResume(){

        try {
            // Polling was stopped in onPause, so the dialog is needed to restart it. Before the
            // first confirmation it is skipped, because onCreate already showed it.
            if (first) {
                openDialog();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        super.onResume();

    }

    @Override
    protected void onPause() {

        try {
            // Removes the pending poll so no more sends start; a client call already waiting
            // finishes on its own thread.
            handler.removeCallbacks(runnable);
        } catch (Exception e){
            e.printStackTrace();
        }

        super.onPause();

    }
}
