/*
 * Retrofit sends username and robot as query parameters to api/parameters and parses the reply as
 * ParameterAPIResponse.
 */
package rendato.apis;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The user's parameter records for a robot.
 */
public interface ParameterAPI {

    @GET("api/parameters")
    Call<ParameterAPIResponse> get_parameter(@Query("username") String username, @Query("robot") String robot);
}
