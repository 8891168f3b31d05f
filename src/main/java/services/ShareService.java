/*
 * Retrofit calls for painel JSON. importar posts an id form field to create-json, and exportar_
 * uploads one multipart part to the painel's json-app path. Both return the raw ResponseBody.
 */
package services;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface ShareService {
    @FormUrlEncoded
    @POST("api/create-json")
    Call<ResponseBody> importar(@Header("Authorization") String auth, @Field("id") long id);

    @Multipart
    @POST("api/painels/json-app/{id}")
    Call<ResponseBody> exportar_(@Header("Authorization") String auth, @Path("id") long id,
                                @Part MultipartBody.Part share);
}
