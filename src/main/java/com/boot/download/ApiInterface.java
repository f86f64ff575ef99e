/*
 * Retrofit service that posts the user's credentials, the app version, the game id and the robot
 * id as a form, and has Gson parse the reply into DownloadResponse.
 */
package com.boot.download;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The download record of one game for one robot: file URL, hash, size and type.
 */
public interface ApiInterface {

    @FormUrlEncoded
    @POST("api/download")
    Call<DownloadResponse> downloadfile(@Field("username") String username, @Field("password") String password,
                                        @Field("version") String version, @Field("game_id") String gameId,
                                        @Field("robot_id") String robotId);
}
