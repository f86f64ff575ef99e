/*
 * Retrofit form POST of one stats report for a robot, with the reply parsed into
 * StatsUpdateResponse. Every parameter is a String, so no number formatting happens here; motor
 * run time, battery and temperature reach the server exactly as the text the caller passes in.
 */
package com.boot.download;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Uploads the robot's stats; the values are sent as the strings Stats makes of them. Stats sends
 * "1" as status and "0" in the four extra fields.
 */
public interface StatsUpdate {

    @FormUrlEncoded
    @POST("api/stats")
    Call<StatsUpdateResponse> update(@Field("robot_id") String robotId, @Field("iMotorRunTime") String iMotorRunTime,
                                     @Field("battery") String battery, @Field("temperature") String temperature,
                                     @Field("status") String status, @Field("extra1") String extra1,
                                     @Field("extra2") String extra2, @Field("extra3") String extra3,
                                     @Field("extra4") String extra4);
}
