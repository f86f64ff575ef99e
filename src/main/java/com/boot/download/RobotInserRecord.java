/*
 * Retrofit form POST to the update path of robot_game, with the reply parsed into
 * RobotInsertResponse. Unlike the insert in RobotRecordGameInsert, it sends no range maximum and
 * no failure cause, and the two int fields go out as their decimal text.
 */
package com.boot.download;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Updates the robot's record of a game after an update; field names are the record's JSON keys.
 */
public interface RobotInserRecord {

    @FormUrlEncoded
    @POST("api/robot_game/update")
    Call<RobotInsertResponse> downloadfile(@Field("robot_id") String robotId, @Field("iGameId") String iGameId,
                                           @Field("GameVersion") String gameVersion, @Field("iVersion") String iVersion,
                                           @Field("status") String status, @Field("GameRangeMin") int gameRangeMin,
                                           @Field("No_Images") int noImages);
}
