/*
 * Serializes an image animation request into one byte message: a header of type, datasize, image
 * type, loop count and sequence count, followed by a frame number and a rate for each entry of
 * seq. packbytes encodes the frames first, then prepends the header fields one at a time. It
 * computes datasize from the bytes gathered so far plus getBaseSize, which accounts for the type
 * and datasize fields added after that point. seq has no initial list, so setSeq or setImageMsg
 * must run before packbytes or display. Neither unpackbytes form fills any field.
 */
package rendato.acattsandroidsdkdemo;

import comm.rendato.app_bluetooth.comm.CommSerializable;
import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

public class ImageMsg implements CommSerializable {

    private static String TAG = "ImageMsg";

    int type;
    /**
     * Backs both getDatasize and setSize, and packbytes overwrites it on every call; getSize never
     * reads it.
     */
    int size;

    ArrayList<ImageFrame> seq;

    int imagetype;
    int loop;
    int seqCount;
    byte[] data;

    public static int IMAGE_TYPE_1 = 0;
    public static int IMAGE_TYPE_2 = 1;
    public static int IMAGE_TYPE_3 = 2;

    /**
     * Copies the header fields and the frame list from tx. setSeq stores tx's list itself, so
     * later edits to tx's frames show up here too, and data is not copied.
     */
    public void setImageMsg(ImageMsg tx) {
        this.setLoop(tx.getLoop());
        this.setSeq(tx.getSeq());
        this.setType(tx.getType());
        this.setDatasize(tx.getDatasize());
        this.setSeqCount(tx.getSeqCount());
        this.setImagetype(tx.getImagetype());
    }

    @Override
    public void unpackbytes(byte[] b) {

    }

    /**
     * Counts the two fields prepended after datasize is computed (datasize itself and type), taken
     * as twice the encoded width of type.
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


        int frameBytes = 0;
        // A mismatch is only logged and packing goes on with seqCount frames. A count above
        // seq.size() makes seq.get throw, and frames past the count are left out.
        if (getSeqCount() != seq.size()) {
            Log.e(TAG, "seqcount:" + getSeqCount() + "\tseq size:" + seq.size());
        }

        for (int i = 0; i < getSeqCount(); i++) {
            ImageFrame f = seq.get(i);

            x = f.getFrame();
            Log.e(TAG, "ImageFrame IS is " + x);
            tmp = ByteUtils.convertToBytes(x);
            barray.add(tmp);
            frameBytes += tmp.length;


            x = f.getRate();
            Log.e(TAG, "ImageFrame IS is " + x);
            tmp = ByteUtils.convertToBytes(x);
            barray.add(tmp);
            frameBytes += tmp.length;
        }
        length += frameBytes;

        // Header fields are prepended in reverse, so the message starts with type, datasize, imagetype, loop, seqCount
        x = getSeqCount();
        Log.e(TAG, "getSeqCount IS is " + x);
        tmp = ByteUtils.convertToBytes(x);
        barray.add(0, tmp);
        length += tmp.length;

        x = getLoop();
        Log.e(TAG, "getLoop IS is " + x);
        tmp = ByteUtils.convertToBytes(x);
        barray.add(0, tmp);
        length += tmp.length;


        x = getImagetype();
        Log.e(TAG, "getImagetype IS is " + x);
        tmp = ByteUtils.convertToBytes(x);
        barray.add(0, tmp);
        length += tmp.length;

        // Runs before datasize and type join barray, so length covers only the frames plus
        // imagetype, loop and seqCount. For example, if every encoding and getByteSize(type) were
        // 4 bytes, one frame gives 8 + 12 = 20, and adding a base of 8 gives a datasize of 28.
        setDatasize(getBaseSize() + length);

        x = getDatasize();
        Log.e(TAG, "getDatasize IS is " + x);
        tmp = ByteUtils.convertToBytes(x);
        barray.add(0, tmp);
        length += tmp.length;

        x = getType();
        Log.e(TAG, "getType IS is " + x);
        tmp = ByteUtils.convertToBytes(x);
        barray.add(0, tmp);
        length += tmp.length;


        Integer dindex = 0;
        // The buffer is sized from datasize, not from the list contents. The copy fits exactly
        // only when the datasize and type encodings together take getBaseSize bytes: more would
        // run past fileBytes and fewer would leave zero bytes at the end.
        byte[] fileBytes = new byte[getDatasize()];
        for (Integer i = 0; i < barray.size(); i++) {
            byte[] b = barray.get(i);
            System.arraycopy(b, 0, fileBytes, dindex, b.length);
            dindex += b.length;
        }

        return fileBytes;

    }

    /**
     * Logs the header and then each frame, walking seqCount entries as packbytes does, so seq must
     * hold at least that many.
     */
    public void display() {
        Log.e(TAG, "type:" + getType() + "\tsize:" + getSize() + "\tImageTYPE:" + getImagetype() + "\tLoop:" + getLoop());

        Log.e(TAG, "seqcount:" + getSeqCount());
        for (int i = 0; i < getSeqCount(); i++) {

            Log.e(TAG, i + ") frame:" + getSeq().get(i).getFrame() + "\tid:" + getSeq().get(i).getId() + "\trate" + getSeq().get(i).getRate());
        }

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

    public ArrayList<ImageFrame> getSeq() {
        return seq;
    }

    public void setSeq(ArrayList<ImageFrame> seq) {
        this.seq = seq;
    }

    /**
     * Returns five encoded type-widths, whatever the frames or the datasize set by packbytes.
     */
    @Override
    public Integer getSize() {

        return ByteUtils.getByteSize(type) * 5;
    }

    /**
     * Writes the same field as setDatasize, which the next packbytes call replaces.
     */
    @Override
    public void setSize(Integer s) {
        this.size = s;
    }

    @Override
    public void unpackbytes(byte[] tmp, Integer start) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getImagetype() {
        return imagetype;
    }

    public void setImagetype(int s) {
        this.imagetype = s;
    }

    public int getDatasize() {
        return size;
    }

    public void setDatasize(int datasize) {
        this.size = datasize;
    }


}
