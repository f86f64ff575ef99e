/*
 * Retrofit form POST that sends the user's email to the same tutorial path the lookup reads, with
 * the reply parsed as TutorialResponse.
 */
package com.boot.download;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Marks the user's tutorial as done.
 */
public interface TutorialUpdate {

    @FormUrlEncoded
    @POST("api/tutorial")
    Call<TutorialResponse> update(@Field("email") String email);
}
