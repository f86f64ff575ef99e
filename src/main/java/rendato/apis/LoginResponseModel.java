/*
 * Gson sets both fields by reflection from the matching keys; with no setters, the object is only
 * read after parsing.
 */
package rendato.apis;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the login reply: "success" or "error" in status, the reason in message.
 */
public class LoginResponseModel {

    @SerializedName("status")
    String status;

    @SerializedName("message")
    String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
