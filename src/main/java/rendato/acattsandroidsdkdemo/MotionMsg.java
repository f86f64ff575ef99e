/*
 * Serializes a timed motion sequence. The first seqCount frames of seq each give signed linear and
 * angular values, then time and type. A header of type, datasize, motion type, loop and seqCount
 * is then prepended in reverse so it leads the bytes. datasize is set once the body and the first
 * three header fields are counted, and getBaseSize stands for the datasize and type fields added
 * after it. The motion type appears only in the header and selects no body.
 */
package rendato.acattsandroidsdkdemo;

import comm.rendato.app_bluetooth.comm.CommSerializable;
import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

public class MotionMsg implements CommSerializable {

    private static String TAG = "MotionMsg";

    int type;
    int size;

    ArrayList<MotionFrame> seq;

    int loop;
    int seqCount;
    int motion_type;
    byte[] data;

    public static int M1 = 1;
    public static int M2 = 2;
    public static int M3 = 3;
    public static int M4 = 4;
    public static int M5 = 5;

    /**
     * Begins with an empty frame list, so packing with seqCount 0 works without setSeq.
     */
    public MotionMsg() {
        super();
        this.seq = new ArrayList<>();
    }

    /**
     * Copies loop, frames, type, datasize and seqCount from tx. The frame list becomes shared, and
     * motion_type keeps this object's value.
     */
    public void setMotionMsg(MotionMsg tx) {
        this.setLoop(tx.getLoop());
        this.setSeq(tx.getSeq());
        this.setType(tx.getType());
        this.setDatasize(tx.getDatasize());
        this.setSeqCount(tx.getSeqCount());
    }

    @Override
    public void unpackbytes(byte[] b) {

    }

    public int getMotiontype() {
        return motion_type;
    }

    public void setMotiontype(int s) {
        this.motion_type = s;
    }

    /**
     * Reserves room for datasize and type, the two fields prepended after datasize is computed, as
     * twice the encoded width of type.
     */
    public int getBaseSize() {
        return 2 * (ByteUtils.getByteSize(type));
    }

    @Override
    public byte[] packbytes() {
        byte[] tmp;
        ArrayList<byte[]> barray = new ArrayList<byte[]>();
        int length = 0;
        Integer x = 0;

        Log.e("AAA", "Sequence count " + getSeqCount() + " frames " + seq.size());

        int frameBytes = 0;
        // Reads seqCount frames regardless of seq.size(), so a larger count throws from seq.get
        // and a smaller one drops the extra frames.
        for (int i = 0; i < getSeqCount(); i++) {
            MotionFrame f = seq.get(i);

            x = f.getLinear();
            Log.e("AAA", "Linear " + x);
            // Each frame is written as linear, angular, time, type, and only the first two are
            // signed.
            tmp = ByteUtils.convertToBytesSigned(x);
            barray.add(tmp);
            frameBytes += tmp.length;

            x = f.getAngular();
            tmp = ByteUtils.convertToBytesSigned(x);
            barray.add(tmp);
            frameBytes += tmp.length;

            x = f.getTime();
            tmp = ByteUtils.convertToBytes(x);
            barray.add(tmp);
            frameBytes += tmp.length;

            x = f.getType();
            tmp = ByteUtils.convertToBytes(x);
            barray.add(tmp);
            frameBytes += tmp.length;
        }
        length += frameBytes;

        // Header fields are prepended in reverse, so the message starts with type, datasize, motion type, loop, seqCount
        tmp = ByteUtils.convertToBytes(getSeqCount());
        barray.add(0, tmp);
        length += tmp.length;

        tmp = ByteUtils.convertToBytes(getLoop());
        barray.add(0, tmp);
        length += tmp.length;

        x = getMotiontype();
        Log.e(TAG, "getMotiontype IS is " + x);
        tmp = ByteUtils.convertToBytes(x);
        barray.add(0, tmp);
        length += tmp.length;

        // length now holds the frames plus motion type, loop and seqCount. For example, two frames
        // with 4-byte encodings and getByteSize(type) of 4 give 32 + 12 + 8 = 52.
        setDatasize(getBaseSize() + length);
        tmp = ByteUtils.convertToBytes(getDatasize());
        barray.add(0, tmp);
        length += tmp.length;

        tmp = ByteUtils.convertToBytes(getType());
        barray.add(0, tmp);
        length += tmp.length;

        Integer dindex = 0;
        // The buffer length comes from datasize, so the copy fits exactly only when the datasize
        // and type encodings together take getBaseSize bytes.
        byte[] fileBytes = new byte[getDatasize()];
        for (Integer i = 0; i < barray.size(); i++) {
            byte[] b = barray.get(i);
            System.arraycopy(b, 0, fileBytes, dindex, b.length);
            dindex += b.length;
        }

        return fileBytes;

    }

    public int getType() {
        return type;
    }

    public void setType(int _type) {
        this.type = _type;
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

    public ArrayList<MotionFrame> getSeq() {
        return seq;
    }

    public void setSeq(ArrayList<MotionFrame> seq) {
        this.seq = seq;
    }

    /**
     * Always five encoded type-widths, whatever the frames.
     */
    @Override
    public Integer getSize() {

        // Leaves the datasize field, and so the packed size, as it is.
        return ByteUtils.getByteSize(type) * 5;
    }

    @Override
    public void setSize(Integer s) {
        this.size = s;
    }

    @Override
    public void unpackbytes(byte[] tmp, Integer start) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getDatasize() {
        return size;
    }

    public void setDatasize(int datasize) {
        this.size = datasize;
    }


}
