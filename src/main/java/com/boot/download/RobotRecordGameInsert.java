/*
 * Retrofit form POST to the insert path of robot_game, with the reply parsed into
 * RobotRecordGameInsertResponse. It carries the whole record: a game range with a minimum and a
 * maximum, a failure cause and the image count. Ints are sent as decimal text, and Retrofit leaves
 * a null String field out of the body.
 */
package com.boot.download;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Adds the robot's record of a game it has none for yet; field names are the record's JSON keys.
 */
public interface RobotRecordGameInsert {

    @FormUrlEncoded
    @POST("api/robot_game/insert")
    Call<RobotRecordGameInsertResponse> downloadfile(@Field("robot_id") String robotId, @Field("iGameId") String iGameId,
                                                     @Field("GameVersion") String gameVersion, @Field("iVersion") String iVersion,
                                                     @Field("status") String status, @Field("GameRangeMin") int gameRangeMin,
                                                     @Field("GameRangeMax") int gameRangeMax,
                                                     @Field("failure_cause") String failureCause,
                                                     @Field("No_Images") int noImages);
}
