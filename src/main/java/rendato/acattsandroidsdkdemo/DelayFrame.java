/*
 * Gson model of one delay frame, with JSON keys named as the fields. setData also sets length, so
 * the two never need to be set separately.
 */
package rendato.acattsandroidsdkdemo;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A DelayFrame is part of a delay message: the delay in milliseconds, as text in data.
 */
@Keep
public class DelayFrame {
    @SerializedName("id")
    int id;
    @SerializedName("length")
    int length; //length of data
    @SerializedName("time")
    int time;
    @SerializedName("data")
    String data;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setData(String data) {
        // As in TTSFrame, length follows the character count of data.
        this.data = data;
        // For data "delay=1000" this gives length 10. The count is of UTF-16 characters, not
        // bytes.
        setLength(this.data.length());
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
