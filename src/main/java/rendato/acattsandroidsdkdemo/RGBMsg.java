/*
 * Serializes a sequence of RGB frames into one byte array for the CommSerializable interface; only
 * the packing direction does work here. packbytes converts each int value with
 * ByteUtils.convertToBytes and joins the pieces in this order: type, total size, loop and frame
 * count, then pattern, rate, color and time for each frame in list order. The total size is worked
 * out during packing, stored in the size field, and used to size the returned array.
 */
package rendato.acattsandroidsdkdemo;

import comm.rendato.app_bluetooth.comm.CommSerializable;
import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;
import java.util.ArrayList;

public class RGBMsg implements CommSerializable {

    
    private static String TAG = "RGBMsg";
    int type, size, seqCount, loop;
    ArrayList<RGBFrame> seq = new ArrayList<>();
    byte[] data;

    public int getType() {
        return type;
    }

    public void setType(int _type) {
        this.type = _type;
    }

    /**
     * Copies another message's fields. setSeq makes a new list that holds the same RGBFrame
     * objects, so the frames are shared. The later setSeqCount then replaces the count that setSeq
     * derived with the source's own count.
     */
    public void setRGBMsg(RGBMsg tx) {
        this.setLoop(tx.getLoop());
        this.setSeq(tx.getSeq());
        this.setType(tx.getType());
        this.setDatasize(tx.getDatasize());
        this.setSeqCount(tx.getSeqCount());
    }

    public int getLoop() {
        return loop;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public int getSeqCount() {
        return seqCount;
    }

    public void setSeqCount(int seqCount) {
        this.seqCount = seqCount;
    }

    public ArrayList<RGBFrame> getSeq() {
        return seq;
    }

    /**
     * Copies the elements into a fresh list, so later changes to seq1's list do not reach this
     * message. It also keeps seqCount equal to the list size, which packbytes depends on.
     */
    public void setSeq(ArrayList<RGBFrame> seq1) {
        this.seq = new ArrayList<RGBFrame>();
        for (int i = 0; i < seq1.size(); i++) {
            this.seq.add(i, seq1.get(i));
        }
        this.setSeqCount(seq1.size());
    }

    public int getDatasize() {
        return size;
    }

    public void setDatasize(int datasize) {
        this.size = datasize;
    }

    @Override
    public void unpackbytes(byte[] b) {
    }

    @Override
    public byte[] packbytes() 
    {
        ArrayList<byte[]> barray = new ArrayList<byte[]>();
        int length = 0, frameBytes;
        Integer dindex;

        frameBytes = 0;
        byte[] tmp;
        Integer x = 0;
        // Loops up to seqCount, not seq.size(), so seqCount must not exceed the list length or get
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < this.getSeqCount(); i++) 
        {
            RGBFrame f = this.seq.get(i);

            x = f.getPattern();

            Log.e(TAG, "getPattern IS is " + x);

            tmp = ByteUtils.convertToBytes(x);
            barray.add(tmp);
            frameBytes += tmp.length;

            x = f.getRate();

            Log.e(TAG, "getRate IS is " + x);

            tmp = ByteUtils.convertToBytes(x);
            barray.add(tmp);
            frameBytes += tmp.length;

            x = f.getColor();

            Log.e(TAG, "getColor IS is " + x);

            tmp = ByteUtils.convertToBytes(x);
            barray.add(tmp);
            frameBytes += tmp.length;

            x = f.getTime();

            Log.e(TAG, "getTime IS is " + x);

            tmp = ByteUtils.convertToBytes(x);
            barray.add(tmp);
            frameBytes += tmp.length;
        }
        length += frameBytes;

        x = this.getSeqCount();

        Log.e(TAG, "getSeqCount IS is " + x);

        tmp = ByteUtils.convertToBytes(x);
        // Header pieces are inserted at index 0 in reverse order. With two frames the final list
        // is type, size, loop and seqCount, followed by the eight frame values.
        barray.add(0, tmp);
        length += tmp.length;

        x = this.getLoop();

        Log.e(TAG, "getLoop IS is " + x);

        tmp = ByteUtils.convertToBytes(x);
        barray.add(0, tmp);
        length += tmp.length;

        // The size counts the frame bytes plus the loop and count bytes, and getBaseSize adds room
        // for the type and size values themselves. The copy loop below throws if those two pieces
        // need more than getBaseSize bytes.
        this.setDatasize(getBaseSize() + length);

        x = this.getDatasize();

        Log.e(TAG, "getDatasize IS is " + x);

        tmp = ByteUtils.convertToBytes(x);
        barray.add(0, tmp);
        length += tmp.length;

        x = this.getType();

        Log.e(TAG, "getType IS is " + x);

        tmp = ByteUtils.convertToBytes(x);
        barray.add(0, tmp);
        length += tmp.length;

        dindex = 0;
        byte fileBytes[] = new byte[this.getDatasize()];

        for (Integer i = 0; i < barray.size(); i++) {
            byte[] b = barray.get(i);
            System.arraycopy(b, 0, fileBytes, dindex, b.length);
            dindex += b.length;
        }

        return fileBytes;
    }

    public int getBaseSize() {
        return ByteUtils.getByteSize(this.type) * 2;
    }

    @Override
    public Integer getSize() {
        // Returns five times the byte size of the type value. It does not read the size field that
        // setSize writes, and packbytes overwrites that field on every call.
        return ByteUtils.getByteSize(this.type) * 5;
    }

    @Override
    public void setSize(Integer s) {
        this.size = s;
    }

    @Override
    public void unpackbytes(byte[] tmp, Integer start) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
