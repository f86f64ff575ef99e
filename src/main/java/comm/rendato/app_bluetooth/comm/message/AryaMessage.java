/*
 * Holder for the transport layer whose package-visible fields are set only by the constructor. The
 * byte array is kept by reference, and len is stored on its own, not taken from bdata.length.
 */
package comm.rendato.app_bluetooth.comm.message;

/**
 * One message handed to the transport layer: its type, its bytes, their length and its id.
 */
public class AryaMessage {
    String type;
    byte[] bdata;
    int len;
    int id;

    public AryaMessage(String type, byte[] bdata, int len, int id) {
        this.type = type;
        this.bdata = bdata;
        this.len = len;
        this.id = id;
    }

    public int getLen() {
        return len;
    }

    public int getId() {
        return id;
    }

    public byte[] getBdata() {
        return bdata;
    }
}
