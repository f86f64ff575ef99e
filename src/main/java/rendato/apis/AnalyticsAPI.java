/*
 * Retrofit posts the five values as form fields to api/analytics, relative to the base URL of the
 * Retrofit instance that creates this interface.
 */
package rendato.apis;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * One analytics event; the reply is read as plain text. APIS sends "0" as flag.
 */
public interface AnalyticsAPI {

    @FormUrlEncoded
    @POST("api/analytics")
    Call<String> analytics_api(@Field("username") String username, @Field("game") String game,
                               @Field("event") String event, @Field("flag") String flag,
                               @Field("value") String value);
}
