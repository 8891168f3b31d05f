/*
 * Opens the system chooser, keeps the Uri it returns, reads that file whole into memory and
 * uploads it with OkHttp to /update on AppBalanca.ip_balanca. The chosen Uri is state shared by
 * the methods. onActivityResult sets it, enviar stops while it is still null, and alerta uses its
 * last path segment to put the label back. While an upload runs, the send button is disabled and
 * the label shows progress. Both OkHttp callbacks return to the UI thread through alerta, which
 * enables the button again and shows the outcome.
 */
package com.telnemex.appbalanca;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Panel software update: the user picks the .bin file and ENVIAR posts it, as multipart form
 * data, to the panel at the scale's address, over the panel's Wi-Fi.
 */
public class AtualizarActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult compares against, so only the chooser's own result is
     * taken.
     */
    private static final int ACTIVITY_CHOOSE_FILE = 1;
    /**
     * Stays null until a pick succeeds, and enviar checks for that before anything reads it.
     */
    Uri uri;
    TextView tv_arquivo;
    Button bt_enviar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atualizar);
        tv_arquivo = findViewById(R.id.tv_arquivo);
        bt_enviar = findViewById(R.id.bt_enviar);
    }

    public void escolher(View v) {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is offered, so the picker does not limit the choice to .bin files; only
        // the prompt asks for one.
        chooseFile.setType("*/*");
        startActivityForResult(Intent.createChooser(chooseFile, "Escolha o arquivo .BIN"), ACTIVITY_CHOOSE_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or another request code, leaves the earlier uri and its label as they
        // were.
        if (requestCode == ACTIVITY_CHOOSE_FILE && resultCode == RESULT_OK) {
            uri = data.getData();
            tv_arquivo.setText(uri.getLastPathSegment());
        }
    }

    public void enviar(View v) {
        if (uri == null) {
            Toast.makeText(this, "Escolha o arquivo .BIN.", Toast.LENGTH_SHORT).show();
            return;
        }
        byte[] arquivo;
        // try-with-resources closes the stream even when a read fails.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies up to 8192 bytes per read until read returns -1 at end of stream. For
            // example, a 20000-byte file arrives as 8192, 8192 and 3616 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            arquivo = out.toByteArray();
        } catch (IOException e) {
            alerta("NÃO FOI POSSÍVEL LER O ARQUIVO.");
            return;
        }
        // The multipart form part is named update and takes the file's last path segment as its
        // filename.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("update", uri.getLastPathSegment(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), arquivo))
                .build();
        Request request = new Request.Builder().url("http://" + AppBalanca.ip_balanca + "/update").post(body).build();
        // The button is disabled before the call is queued, so a second tap cannot start a
        // parallel upload; alerta enables it again.
        bt_enviar.setEnabled(false);
        tv_arquivo.setText("ENVIANDO, AGUARDE...");
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> alerta("FALHA AO ENVIAR O ARQUIVO. VERIFIQUE A CONEXÃO COM O WI-FI DO PAINEL."));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The 2xx check is read before close, and close releases the connection without
                // reading the body.
                boolean ok = response.isSuccessful();
                response.close();
                // OkHttp runs callbacks on its own thread, so the dialog and view changes are
                // posted to the UI thread.
                runOnUiThread(() -> alerta(ok ? "ATUALIZAÇÃO CONCLUÍDA." : "O PAINEL RECUSOU O ARQUIVO."));
            }
        });
    }

    /**
     * Every path that reaches this method has a non-null uri. On the read-error path the button
     * was never disabled, so enabling it changes nothing.
     */
    private void alerta(String mensagem) {
        bt_enviar.setEnabled(true);
        tv_arquivo.setText(uri.getLastPathSegment());
        new AlertDialog.Builder(this).setTitle("ATENÇÃO").setMessage(mensagem).setPositiveButton("OK", null).show();
    }

    public void voltar(View v) {
        finish();
    }
}
