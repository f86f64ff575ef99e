/*
 * Gson model that holds only the status key of the stats reply; Gson skips any other keys in the
 * JSON.
 */
package com.boot.download;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the server's reply: "success" or "error" in status.
 */
public class StatsUpdateResponse {

    @SerializedName("status")
    String status;

    public String getStatus() {
        return status;
    }
}
