/*
 * Retrofit call that posts a form-encoded nome to the item's path under a painel and returns an
 * Item.
 */
package services;

import models.Item;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ItemService {
    @FormUrlEncoded
    @POST("/itens/{painel}/{item}")
    Call<Item> updateItem(@Field("nome") String nome, @Path("painel") String painel, @Path("item") int item);
}
