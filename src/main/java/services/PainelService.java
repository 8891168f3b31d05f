/*
 * Retrofit call that fetches the Painel list for an email, sending the caller's token verbatim as
 * the Authorization header.
 */
package services;

import java.util.List;

import models.Painel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface PainelService {
    @GET("api/painels-app/{email}")
    Call<List<Painel>> paineis(@Path("email") String email, @Header("Authorization") String access_token);
}
