/*
 * Retrofit GET service that sends the package name as a query parameter and parses the reply into
 * AppVersionReponse.
 */
package com.boot.download;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The latest published version of an app package.
 */
public interface AppVersionGet {

    @GET("api/app_version")
    Call<AppVersionReponse> get(@Query("package") String packageName);
}
