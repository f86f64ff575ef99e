/*
 * Gson-mapped holder for a version-check reply, keeping the status, result and version strings
 * exactly as the JSON sends them.
 */
package com.boot.download;

import com.google.gson.annotations.SerializedName;

public class AppVersionReponse {

    @SerializedName("status")
    String status;

    @SerializedName("result")
    String result;

    @SerializedName("version")
    String version;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The message accessors read and write the JSON "result" field; the class has no separate
     * message field.
     */
    public String getMessage() {
        return result;
    }

    public void setMessage(String message) {
        this.result = message;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
