/*
 * Carries an integer code (0 by default), a boolean status (false by default), a string and a byte
 * array, each read and written through a plain getter and setter with no checks; the byte array is
 * stored and returned as the same reference.
 */
package rendato.acattsandroidsdkdemo;

public class AndroidUnityData{

    private int code=0;
    private boolean status;
    private String data;
    private byte[] bdata;


    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public byte[] getBdata() {
        return bdata;
    }

    public void setBdata(byte[] bdata) {
        this.bdata = bdata;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }




}
