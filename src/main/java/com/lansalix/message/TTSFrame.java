/*
 * Holds one frame of a TTS message: data text, optional dsp text, a time value and a length, with
 * JSON names set by the SerializedName annotations.
 */
package com.lansalix.message;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A TTSFrame is part of a TTS message
 */
@Keep
public class TTSFrame {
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
     * Sets length to the character count of data, replacing any earlier setLength value, so null
     * data throws.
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
