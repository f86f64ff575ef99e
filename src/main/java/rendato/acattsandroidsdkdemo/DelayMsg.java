/*
 * Turns a list of DelayFrame entries, each a time value with a text payload, into one byte array
 * and parses such an array back. packbytes writes type, total size, loop and frame count, then for
 * each frame its payload byte length, its time and the payload bytes. unpackbytes reads the fields
 * in that order, each getByteSize(type) bytes wide. packbytes stops adding frames once their bytes
 * pass 300, and it rewrites seqCount and size to describe what it actually wrote.
 */
package rendato.acattsandroidsdkdemo;

import comm.rendato.app_bluetooth.comm.CommSerializable;
import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

public class DelayMsg implements CommSerializable {
    private static final String TAG = "DelayMsg";

    int type;
    int size;
    int loop;
    /**
     * Frame count used by packing and unpacking; every method that replaces seq sets it, and
     * packbytes can lower it below seq.size() when it drops frames.
     */
    int seqCount;
    ArrayList<DelayFrame> seq = new ArrayList<DelayFrame>();
    byte data[];


    /**
     * Replaces the whole sequence with this one frame, so seqCount becomes 1.
     */
    public void playFrame(DelayFrame f) {
        seq = new ArrayList<DelayFrame>();
        seq.add(f);
        setSeqCount(seq.size());
        return;
    }

    /**
     * Copies the header values and the frame list from tx; setSeq builds a new list, but the
     * DelayFrame objects themselves are shared with tx.
     */
    public void setTTSMsg(DelayMsg tx) {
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

    public ArrayList<DelayFrame> getSeq() {
        return seq;
    }

    /**
     * Copies tmp item by item into a new list, so later adds or removes on tmp do not change this
     * message; seqCount follows tmp.size().
     */
    public void setSeq(ArrayList<DelayFrame> tmp) {
        seq = new ArrayList<DelayFrame>();
        for (int i = 0; i < tmp.size(); ++i) {
            seq.add(i, tmp.get(i));
        }
        setSeqCount(tmp.size());
    }

    /**
     * Counts two fields of getByteSize(type) bytes, which packbytes adds to the bytes of all other
     * parts to get the total size.
     */
    public int getBaseSize() {
        return 2 * ByteUtils.getByteSize(type);
    }

    public int getDatasize() {
        return size;
    }

    public void setDatasize(int datasize) {
        size = datasize;
    }

    @Override
    public void unpackbytes(byte[] b) {
        Integer index = 0;
        DelayFrame f;
        // The field width comes from the type already set on this object, because the type is only
        // read from b on the next line.
        int fieldSize = ByteUtils.getByteSize(type);

        setType(ByteUtils.fromBytes(b, index, fieldSize));
        index += fieldSize;
        setDatasize(ByteUtils.fromBytes(b, index, fieldSize));
        index += fieldSize;
        setLoop(ByteUtils.fromBytes(b, index, fieldSize));
        index += fieldSize;

        setSeqCount(ByteUtils.fromBytes(b, index, fieldSize));
        index += fieldSize;

        Log.e(TAG, "TTS is " + getType() + ":" + getDatasize() + ":" + getLoop() + ":" + getSeqCount() + ":");
        seq = new ArrayList<DelayFrame>();
        for (int i = 0; i < getSeqCount(); ++i) {
            // Both the length and the time field must fit before they are read; otherwise the
            // message is rejected rather than read past the end.
            if (index + 2 * fieldSize > b.length) {
                throw new IllegalArgumentException("truncated delay frame at index " + i);
            }
            f = new DelayFrame();

            f.setLength(ByteUtils.fromBytes(b, index, fieldSize));
            index += fieldSize;
            f.setTime(ByteUtils.fromBytes(b, index, fieldSize));
            index += fieldSize;
            // Checked after the two fields, against the bytes still left, so a negative or
            // oversized length throws instead of failing inside arraycopy.
            if (f.getLength() < 0 || f.getLength() > b.length - index) {
                throw new IllegalArgumentException("invalid delay frame length " + f.getLength());
            }
            byte[] tmp = new byte[f.getLength()];
            System.arraycopy(b, index, tmp, 0, tmp.length);
            // Decoded with the platform default charset, the same one getBytes() uses in
            // packbytes.
            f.setData(new String(tmp));
            index += tmp.length;

            seq.add(f);
            Log.e(TAG, "TTS is " + f.getLength() + ":" + f.getData() + ":" + f.getTime());
        }
    }


    @Override
    public byte[] packbytes() {
        int length = 0, i;


        byte[] tmp;
        ArrayList<byte[]> barray = new ArrayList<byte[]>();
        DelayFrame f;
        int frameBytes = 0;
        int packedFrames = 0, partlen;
        Integer x;
        for (i = 0; i < getSeqCount(); ++i) {
            partlen = 0;
            f = seq.get(i);
            // The length field holds the payload's byte count in the default charset, which
            // matches the bytes written at the third step, not the number of characters.
            x = f.getData().getBytes().length;
            Log.e(TAG, "getPattern IS is " + x);
            tmp = ByteUtils.convertToBytes(x);
            barray.add(tmp);
            frameBytes = frameBytes + tmp.length;
            partlen = partlen + tmp.length;

            x = f.getTime();
            Log.e(TAG, "getRate IS is " + x);
            tmp = ByteUtils.convertToBytes(x);
            barray.add(tmp);
            frameBytes = frameBytes + tmp.length;
            partlen = partlen + tmp.length;

            String s = f.getData();
            Log.e(TAG, "getColor IS is " + s);
            tmp = s.getBytes();
            barray.add(tmp);
            frameBytes = frameBytes + tmp.length;
            partlen = partlen + tmp.length;

            // frames beyond 300 bytes of payload are dropped
            if (frameBytes > 300) {
                // The frame that crossed the limit is removed: its size comes off frameBytes and
                // its three arrays come off the list. For example, frames of 120, 120 and 90 bytes
                // keep only the first two.
                frameBytes -= partlen;
                barray.subList(barray.size() - 3, barray.size()).clear();
                break;
            }

            packedFrames++;
        }
        length = length + frameBytes;
        // The count in the header becomes the number of frames actually written, and this object's
        // seqCount is changed to match.
        setSeqCount(packedFrames);
        x = packedFrames;
        Log.e(TAG, "getSeqCount IS is " + x);
        tmp = ByteUtils.convertToBytes(x);
        // Header parts are inserted at index 0 in reverse order, so the final order is type, size,
        // loop, count, then the frames.
        barray.add(0, tmp);
        length = length + tmp.length;


        x = getLoop();
        Log.e(TAG, "getLoop IS is " + x);
        tmp = ByteUtils.convertToBytes(x);
        barray.add(0, tmp);
        length = length + tmp.length;

        // With 4-byte fields, two frames with payloads of 5 and 3 bytes give frameBytes
        // (4+4+5)+(4+4+3)=24, length 24+4+4=32, and a size of 8+32=40.
        setDatasize(getBaseSize() + length);
        x = getDatasize();
        Log.e(TAG, "getDatasize IS is " + x);
        tmp = ByteUtils.convertToBytes(x);
        barray.add(0, tmp);
        length = length + tmp.length;

        x = getType();
        Log.e(TAG, "getType IS is " + x);
        tmp = ByteUtils.convertToBytes(x);
        barray.add(0, tmp);
        length = length + tmp.length;


        Integer dindex = 0;

        // The output is sized from getDatasize, and the parts are then copied in one after
        // another.
        byte[] fileBytes = new byte[getDatasize()];
        for (Integer byteIndex = 0; byteIndex < barray.size(); ++byteIndex) {
            byte[] b = barray.get(byteIndex);
            System.arraycopy(b, 0, fileBytes, dindex, b.length);
            dindex += b.length;
        }
        return fileBytes;


    }

    @Override
    public void unpackbytes(byte[] tmp, Integer start) {
        // Reading from an offset is not available, and any call throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }


    public int getType() {
        return type;
    }

    public void setType(int _type) {
        this.type = _type;
    }

    @Override
    public Integer getSize() {
        // Five fields of getByteSize(type) bytes; any value set through setDatasize stays.
        return ByteUtils.getByteSize(type) * 5;
    }

    @Override
    public void setSize(Integer s) {

        size = s;
    }

}
