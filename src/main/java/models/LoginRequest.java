package models;

import com.google.gson.annotations.SerializedName;

/**
 * Login body written by Gson with the email and password fields.
 */
public class LoginRequest {
    @SerializedName("email")
    String email;

    /**
     * Gson writes this under the key "password", e.g. {"email":"...","password":"..."}.
     */
    @SerializedName("password")
    String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
