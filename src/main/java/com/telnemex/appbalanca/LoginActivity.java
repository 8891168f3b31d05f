/*
 * Checks the two fields, then sends them as a LoginRequest through a LoginService that Retrofit
 * builds on AppBalanca.base_url, using Gson and NetworkHandler's client. The call is asynchronous.
 * On an accepted reply, the first LoginResponse's token and email are saved and the screen closes.
 * Otherwise a toast appears and the user stays on this screen.
 */
package com.telnemex.appbalanca;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import conn.NetworkHandler;

import java.util.List;

import models.LoginRequest;
import models.LoginResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import services.LoginService;

/**
 * Signs in to the panel server; the token and email it answers are kept in prefs "APP", where
 * CompartilharActivity reads them, and the user goes back to the sharing screen.
 */
public class LoginActivity extends AppCompatActivity {

    EditText et_email, et_senha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        et_email = findViewById(R.id.et_email);
        et_senha = findViewById(R.id.et_senha);
    }

    public void entrar(View v) {
        // The email is trimmed but the password is not, so spaces inside the password are sent as
        // typed.
        String email = et_email.getText().toString().trim();
        String senha = et_senha.getText().toString();
        // Checks stop at the first empty field, so only one error shows at a time and no request
        // is made.
        if (email.isEmpty()) {
            et_email.setError("Digite o e-mail");
            return;
        }
        if (senha.isEmpty()) {
            et_senha.setError("Digite a senha");
            return;
        }
        // A new Retrofit instance and service proxy are built on every tap.
        LoginService api = new Retrofit.Builder()
                .baseUrl(AppBalanca.base_url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(NetworkHandler.getUnsafeOkHttpClient()).build()
                .create(LoginService.class);
        api.login(new LoginRequest(email, senha)).enqueue(new Callback<List<LoginResponse>>() {
            @Override
            public void onResponse(Call<List<LoginResponse>> call, Response<List<LoginResponse>> response) {
                List<LoginResponse> r = response.body();
                // A reply counts as success only with a code of 201 or lower and a non-empty list
                // body. A 200 with an empty list is reported as wrong credentials.
                if (response.code() <= 201 && r != null && !r.isEmpty()) {
                    SharedPreferences.Editor editor = getSharedPreferences("APP", MODE_PRIVATE).edit();
                    editor.putString("token", r.get(0).getToken());
                    editor.putString("email", r.get(0).getEmail());
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a screen that reads them after finish sees the new token.
                    editor.apply();
                    Toast.makeText(LoginActivity.this, "Login feito.", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, "E-mail ou senha incorretos.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<LoginResponse>> call, Throwable t) {
                // Network errors, or a body Gson cannot turn into the list, end up here instead of
                // in onResponse.
                Toast.makeText(LoginActivity.this, "Erro ao entrar. Verifique a conexão com a internet.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void voltar(View v) {
        finish();
    }
}
