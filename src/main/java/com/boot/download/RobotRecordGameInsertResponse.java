/*
 * Gson model that holds only the status key of the insert reply; Gson skips any other keys in the
 * JSON.
 */
package com.boot.download;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the server's reply: "success" or "error" in status.
 */
public class RobotRecordGameInsertResponse {

    @SerializedName("status")
    String status;

    public String getStatus() {
        return status;
    }
}
