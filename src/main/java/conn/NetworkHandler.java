package conn;

import okhttp3.OkHttpClient;

/**
 * HTTP client for the panel server. Its certificate and host name are checked against the
 * authorities that the device trusts, as OkHttp does by default.
 */
public class NetworkHandler {
    /**
     * A new client on each call, with OkHttp's default settings.
     */
    public static OkHttpClient getUnsafeOkHttpClient() {
        return new OkHttpClient();
    }
}
