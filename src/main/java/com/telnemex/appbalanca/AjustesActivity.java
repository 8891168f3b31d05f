/*
 * Settings menu where each button handler starts one screen: items, lots, recipes, feed rounds,
 * sharing or advanced settings. Sending and syncing data pick between two sets of screens by the
 * integer versao_balanca stored in the "APP" preferences.
 */
package com.telnemex.appbalanca;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class AjustesActivity extends AppCompatActivity {
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes2);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void itens(View v) {
        startActivity(new Intent(this, AddItemActivity.class));
    }

    public void lotes(View v) {
        startActivity(new Intent(this, AddLoteActivity.class));
    }

    public void receitas(View v) {
        startActivity(new Intent(this, ListarReceitasActivity.class));
    }

    public void tratos(View v) {
        startActivity(new Intent(this, ListarTratoActivity.class));
    }

    public void voltar(View v) {
        finish();
    }

    public void enviar(View v) {
        SharedPreferences preferences = getSharedPreferences("APP", 0);
        int versao_balanca = preferences.getInt("versao_balanca", 0);
        // Versions 1 and 2 open different send screens; any other value, including the default 0
        // when the key is unset, opens nothing.
        if (versao_balanca == 1) {
            startActivity(new Intent(this, EnviarDadosActivity.class));
        } else if (versao_balanca == 2) {
            startActivity(new Intent(this, EnviarDadosNvsActivity.class));
        }
    }

    public void sincronizar(View v) {
        SharedPreferences preferences = getSharedPreferences("APP", 0);
        int versao_balanca = preferences.getInt("versao_balanca", 0);
        // Same version rule as enviar: 1 and 2 open different receive screens, and any other value
        // opens nothing.
        if (versao_balanca == 1) {
            startActivity(new Intent(this, ReceberDadosActivity.class));
        } else if (versao_balanca == 2) {
            startActivity(new Intent(this, ReceberDadosNvsActivity.class));
        }
    }

    public void compartilhar(View v) {
        startActivity(new Intent(this, CompartilharActivity.class));
    }

    public void ajustesAvancados(View v) {
        startActivity(new Intent(this, AjustesAvancadosActivity.class));
    }

}
