/*
 * Gson target for a login reply: the JSON keys token and email fill the fields, which have only
 * getters.
 */
package models;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    @SerializedName("token")
    String token;

    @SerializedName("email")
    String email;

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }
}
