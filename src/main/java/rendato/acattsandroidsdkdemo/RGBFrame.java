/*
 * Gson model of one frame in an rx sequence, with JSON keys matching the field names. The frame in
 * const_blue reads as id 0, time 20, color 8, pattern 1 and rate 75. It only carries values;
 * nothing here checks their ranges.
 */
package rendato.acattsandroidsdkdemo;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * An RGBFrame is part of an RGB message: a colour shown in a pattern at a rate for a time.
 */
@Keep
public class RGBFrame {
    @SerializedName("id")
    int id;
    @SerializedName("time")
    int time;
    @SerializedName("color")
    int color;
    @SerializedName("pattern")
    int pattern;
    @SerializedName("rate")
    int rate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getPattern() {
        return pattern;
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }
}
