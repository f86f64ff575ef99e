/*
 * Gson model shared by the tutorial lookup and the tutorial update; a field stays null when its
 * key is missing from the JSON.
 */
package com.boot.download;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the tutorial reply: status, and the user's flag ("1" once the tutorial is done;
 * may be absent).
 */
public class TutorialResponse {

    @SerializedName("status")
    String status;

    @SerializedName("flag")
    String flag;

    public String getStatus() {
        return status;
    }

    public String getFlag() {
        return flag;
    }
}
