/*
 * Retrofit GET service that asks for a robot's games by robot id, sent as a query parameter, and
 * parses the reply into GameStatusResponse.
 */
package com.boot.download;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The games of a robot, each with the robot's own record of it.
 */
public interface GameStatusAPI {

    @GET("api/game_status")
    Call<GameStatusResponse> downloadfile(@Query("robot_id") String robotId);
}
