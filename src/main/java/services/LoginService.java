/*
 * Retrofit call that sends a LoginRequest as the request body and expects a list of LoginResponse.
 */
package services;

import java.util.List;

import models.LoginRequest;
import models.LoginResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LoginService {
    @POST("login")
    Call<List<LoginResponse>> login(@Body LoginRequest body);
}
