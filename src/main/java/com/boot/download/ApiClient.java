/*
 * Keeps one shared Retrofit instance so every service interface in this package talks to the same
 * host. setHost stores the URL and drops the cached client, and getClient builds a new one on its
 * next call. setHost must run before the first getClient, because the builder takes host as its
 * base URL.
 */
package com.boot.download;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The one Retrofit client for the server. setHost gives the server's base URL; the client is
 * built on first use and built again after the host changes. Scalars come before Gson so a
 * Call<String> gets the raw body.
 */
public class ApiClient {

    private static String host;
    private static Retrofit retrofit = null;

    public static synchronized void setHost(String baseUrl) {
        host = baseUrl;
        retrofit = null;
    }

    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(host)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * Each call makes a new service from the current client, so a service made before a later
     * setHost keeps the old host.
     */
    public static <S> S createService(Class<S> serviceClass) {
        return getClient().create(serviceClass);
    }
}
