/*
 * Recipe submenu that keeps the screen on and lets the user open the item editor or the recipe
 * list from button handlers.
 */
package com.telnemex.appbalanca;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class MenuReceitasActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_receitas);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void itens(View v) {
        startActivity(new Intent(MenuReceitasActivity.this, AddItemActivity.class));
    }

    public void receitas(View v) {
        startActivity(new Intent(MenuReceitasActivity.this, ListarReceitasActivity.class));
    }

    /**
     * Finishes only this activity, returning to the screen that opened it.
     */
    public void voltar(View v) {
        finish();
    }

}
