/*
 * Initialises Realm once at app start, before any screen opens a Realm, and holds the server URL
 * and scale IP as shared statics.
 */
package com.telnemex.appbalanca;

import android.app.Application;

import io.realm.Realm;

public class AppBalanca extends Application {

      public static String base_url = "https://servidor.example:4444/";
      public static String ip_balanca = "192.168.4.1";

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }
}
