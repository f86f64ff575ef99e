/*
 * Retrofit declarations: loginAPI posts email, password, key and flag as form fields and parses
 * the reply as LoginResponseModel, while appConfiguration sends email and key as query parameters
 * and returns the body as text.
 */
package rendato.apis;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The account calls: login and the app's configuration.
 */
public interface mikoAPIInterface {

    @FormUrlEncoded
    @POST("api/login")
    Call<LoginResponseModel> loginAPI(@Field("email") String email, @Field("password") String password,
                                      @Field("key") String key, @Field("flag") String flag);

    @GET("api/app_configuration")
    Call<String> appConfiguration(@Query("email") String email, @Query("key") String key);
}
