/*
 * Holds one frame of an attribution message: text data plus optional dsp and attribution texts, a
 * time value and a length, with JSON names set by the SerializedName annotations.
 */
package com.lansalix.message;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The AttributionFrameMessage is part of AttributionMsg
 */
@Keep
public class AttributionFrame {
    @SerializedName("id")
    int id;
    @SerializedName("length")
    int length; //length of data
    @SerializedName("time")
    int time;//rate
    @SerializedName("data")
    String data; //data
    @SerializedName("data_dsp")
    String data_dsp; //data for dsp
    @SerializedName("dsp_size")
    int dsp_size;
    @SerializedName("attribution")
    String attribution; //data for attribution

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public String getData_dsp() {
        return data_dsp;
    }

    public void setData_dsp(String data_dsp) {
        this.data_dsp = data_dsp;
    }


    public int getId() {
        return id;
    }

    public void setId(int pattern) {
        this.id = pattern;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getData() {
        return data;
    }

    /**
     * Sets length to the character count of data, so null data throws. AttributionMsg.unpackbytes
     * calls this after setLength, so the byte length it read is replaced, and packbytes writes its
     * own byte-based length instead.
     */
    public void setData(String data) {
        this.data = data;
        setLength(this.data.length());
    }

    public int getTime() {
        return time;
    }

    public void setTime(int rate) {
        this.time = rate;
    }
}
