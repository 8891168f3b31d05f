/*
 * Loads one text manual from the app's assets, decodes it as UTF-8 into the screen's TextView, and
 * shows a not-found message when the asset cannot be opened; voltar only closes the screen.
 */
package com.telnemex.appbalanca;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows the manual chosen in MainActivity.manuais; the int extra "manual" (0-4) picks the document
 * in assets/manuais.
 */
public class InstrucoesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instrucoes);
        TextView tv_manual = findViewById(R.id.tv_manual);
        // When the extra is missing the value is 0, so manuais/0.txt is opened.
        int manual = getIntent().getIntExtra("manual", 0);
        try (InputStream in = getAssets().open("manuais/" + manual + ".txt")) {
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            tv_manual.setText(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            tv_manual.setText("Manual não encontrado.");
        }
    }

    public void voltar(View v) {
        finish();
    }
}
