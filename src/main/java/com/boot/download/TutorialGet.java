/*
 * Retrofit GET service that looks up the tutorial flag by the user's email, which it sends as a
 * query parameter.
 */
package com.boot.download;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The user's tutorial flag: "0" means the tutorial is still to be shown; "1" (or none) that it is done.
 */
public interface TutorialGet {

    @GET("api/tutorial")
    Call<TutorialResponse> get(@Query("email") String email);
}
