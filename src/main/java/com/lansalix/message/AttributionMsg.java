/*
 * Encodes and decodes a message of attribution frames as a byte array. The array has a header of
 * type, size, loop and frame count, then, for each frame, its length, its time and its text.
 * packbytes joins each frame's data, dsp and attribution with tildes. It stops before the frame
 * that would take the frame bytes past 2000, and it rewrites seqCount and size to match what it
 * wrote. unpackbytes reads the same layout back but keeps each frame's whole text in data, without
 * splitting it at the tildes.
 */
package com.lansalix.message;

import comm.rendato.app_bluetooth.comm.CommSerializable;
import android.support.annotation.Keep;

import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AttributionMsg implements CommSerializable {
    private static final String TAG = "AttributionMsg";
    /**
     * Total byte count of the packed message, set by packbytes; setSize writes this same field.
     */
    @SerializedName("size")
    int size;       //size of packet
    @SerializedName("type")
    int type;       //type of byte data
    @SerializedName("loop")
    int loop;       //number of loops
    @SerializedName("seqCount")
    int seqCount;   //sequence count
    /**
     * Frames in send order. packbytes reads only the first seqCount of them, so the count must not
     * exceed the list size.
     */
    @SerializedName("seq")
    ArrayList<AttributionFrame> seq = new ArrayList<AttributionFrame>();   // data per sequence
    byte[] data;

    @Keep
    public AttributionMsg() {
    }

    /**
     * Replaces the frames with the single given frame and sets seqCount to 1.
     */
    @Keep
    public void playFrame(AttributionFrame tx) {
        seq = new ArrayList<AttributionFrame>();
        seq.add(tx);
        setSeqCount(seq.size());
    }

    /**
     * Copies loop, frames, type, size and count from tx. The frames list is new but shares its
     * frame objects. tx's seqCount is applied last, so a tx with three frames and seqCount 2
     * leaves seqCount 2.
     */
    @Keep
    public void setTTSMsg(AttributionMsg tx) {
        setLoop(tx.getLoop());
        setSeq(tx.getSeq());
        setType(tx.getType());
        setDatasize(tx.getDatasize());
        setSeqCount(tx.getSeqCount());
    }

    @Keep
    public int getLoop() {
        return loop;
    }

    @Keep
    public void setLoop(int loop1) {
        loop = loop1;
    }

    @Keep
    public int getSeqCount() {
        return seqCount;
    }

    @Keep
    public void setSeqCount(int seqCount1) {
        seqCount = seqCount1;
    }

    @Keep
    public ArrayList<AttributionFrame> getSeq() {
        return seq;
    }

    /**
     * Two type widths: the room packbytes reserves for the type and size fields it inserts last.
     */
    @Keep
    public int getBaseSize() {
        return ByteUtils.getByteSize(type) * 2;
    }

    /**
     * Copies into a new list, so later changes to seq1 do not reach this message, though the
     * frames are shared; seqCount becomes the list size.
     */
    @Keep
    public void setSeq(ArrayList<AttributionFrame> seq1) {
        seq = new ArrayList<AttributionFrame>();
        for (int i = 0; i < seq1.size(); i++) {
            seq.add(i, seq1.get(i));
        }
        setSeqCount(seq1.size());
    }

    @Keep
    public int getDatasize() {
        return size;
    }

    @Keep
    public void setDatasize(int _size) {
        size = _size;
    }

    /**
     * The width comes from the type set before the call, not from the type read out of tmp, so
     * both sides must agree on it. With width 2, the header fills bytes 0 to 7, the first frame's
     * length and time sit at 8 and 10, and its text starts at 12. A frame header past the array
     * end, a negative length or a length past the end throws IllegalArgumentException.
     */
    @Override
    @Keep
    public void unpackbytes(byte[] tmp) {
        Integer start = 0;
        int fieldSize = ByteUtils.getByteSize(type);

        setType(ByteUtils.fromBytes(tmp, start, fieldSize));
        start += fieldSize;

        setDatasize(ByteUtils.fromBytes(tmp, start, fieldSize));
        start += fieldSize;

        setLoop(ByteUtils.fromBytes(tmp, start, fieldSize));
        start += fieldSize;
        setSeqCount(ByteUtils.fromBytes(tmp, start, fieldSize));
        start += fieldSize;
        Log.e(TAG, "TTS is " + getType() + ":" + getDatasize() + ":" + getLoop() + ":" + getSeqCount() + ":");
        seq = new ArrayList<AttributionFrame>();
        for (int i = 0; i < getSeqCount(); i++) {
            if (start + 2 * fieldSize > tmp.length) {
                throw new IllegalArgumentException("Frame header exceeds message size");
            }
            AttributionFrame f = new AttributionFrame();
            f.setLength(ByteUtils.fromBytes(tmp, start, fieldSize));
            start += fieldSize;
            f.setTime(ByteUtils.fromBytes(tmp, start, fieldSize));
            start += fieldSize;
            if (f.getLength() < 0 || f.getLength() > tmp.length - start) {
                throw new IllegalArgumentException("Frame length exceeds message size");
            }
            byte[] cmd1 = new byte[f.getLength()];
            System.arraycopy(tmp, start, cmd1, 0, cmd1.length);
            // Decodes with the platform default charset, the same charset getBytes uses in
            // packbytes.
            f.setData(new String(cmd1));
            start += cmd1.length;
            seq.add(f);
            Log.e(TAG, "TTS is " + f.getLength() + ":" + f.getData() + ":" + f.getTime() + "");
        }
    }

    /**
     * Frames are written first, then the header is inserted at the front in reverse, giving type,
     * size, loop, seqCount and then the frames. After the call, getSeqCount reports how many
     * frames went out, and any frames past that remain in seq.
     */
    @Override
    @Keep
    public byte[] packbytes() {
        ArrayList<byte[]> barray = new ArrayList<byte[]>();
        Integer value;
        byte[] clr;
        int len = 0;
        int frameBytes = 0;
        int packedFrames = 0;
        value = frameBytes;

        for (int i = 0; i < getSeqCount(); i++) {
            int partlen = 0;
            AttributionFrame f = seq.get(i);
            // One byte for the tilde between data and dsp; the tilde before the attribution is the
            // + 1 below.
            int baseSize = 1; //for ~
            if (f.getData_dsp() != null) {
                if ((f.getData_dsp()).length() > 0) {
                    baseSize = baseSize + (f.getData_dsp()).getBytes().length;
                }
            }
            if (f.getAttribution() != null) {
                if (f.getAttribution().length() > 0) {
                    baseSize = baseSize + (f.getAttribution()).getBytes().length;
                }
            }
            // Adds up to the encoded length of the text built below. For data "ab", dsp "x" and
            // attribution "yz", this gives 1+1+2+2+1 = 7, which is the length of "ab~x~yz".
            value = baseSize + f.getData().getBytes().length + 1;




            Log.e(TAG, "getPattern IS is " + value);
            clr = ByteUtils.convertToBytes(value);
            barray.add(clr);
            frameBytes = frameBytes + clr.length;
            partlen = partlen + clr.length;

            value = f.getTime();
            Log.e(TAG, "getRate IS is " + value);
            clr = ByteUtils.convertToBytes(value);
            barray.add(clr);
            frameBytes = frameBytes + clr.length;
            partlen = partlen + clr.length;


            // Empty and null dsp or attribution both still get their tilde, so a frame with data
            // ab and neither gives ab~~, which is four bytes.
            String str = "";
            if (f.getData_dsp() != null) {
                if ((f.getData_dsp()).length() > 0) {
                    str = f.getData() + "~" + f.getData_dsp();
                } else {
                    str = f.getData() + "~";

                }
            } else {
                str = f.getData() + "~";
            }
            if (f.getAttribution() != null) {
                if (f.getAttribution().length() > 0) {
                    str = str + "~" + f.getAttribution();
                } else {
                    str = str + "~";

                }
            } else {
                str = str + "~";
            }


            Log.e(TAG, "getColor IS is " + str);
            clr = str.getBytes();

            barray.add(clr);
            frameBytes = frameBytes + clr.length;
            partlen = partlen + clr.length;


            // The frame that crosses the limit ends the loop and is left out of packedFrames and
            // of the bytes.
            if (frameBytes > 2000) {
                frameBytes = frameBytes - partlen;
                barray.subList(barray.size() - 3, barray.size()).clear();
                break;
            }
            packedFrames++;
        }
        len = len + frameBytes;
        // From here on, seqCount counts only the packed frames: with 5 frames where the fourth
        // crosses 2000 bytes, it becomes 3.
        setSeqCount(packedFrames);// if is divided
        value = packedFrames;
        Log.e(TAG, "getSeqCount IS is " + value);
        clr = ByteUtils.convertToBytes(value);
        barray.add(0, clr);
        len = len + clr.length;

        value = getLoop();
        Log.e(TAG, "getLoop IS is " + value);
        clr = ByteUtils.convertToBytes(value);
        barray.add(0, clr);
        len = len + clr.length;

        // len covers the frames, seqCount and loop; getBaseSize adds the type and size fields that
        // are inserted next.
        setDatasize(getBaseSize() + len);

        value = getDatasize();
        Log.e(TAG, "getDatasize IS is " + value);
        clr = ByteUtils.convertToBytes(value);
        barray.add(0, clr);
        len = len + clr.length;

        value = getType();
        Log.e(TAG, "getType IS is " + value);
        clr = ByteUtils.convertToBytes(value);
        barray.add(0, clr);
        len = len + clr.length;

        Integer index = 0;

        // Every piece is copied in list order into an array of exactly getDatasize() bytes.
        byte[] cmdBytes = new byte[getDatasize()];
        for (Integer p = 0; p < barray.size(); p++) {
            byte[] cmd = barray.get(p);
            System.arraycopy(cmd, 0, cmdBytes, index, cmd.length);
            index = index + cmd.length;
        }

        return cmdBytes;
    }

    @Keep
    public int getType() {
        return type;
    }

    @Keep
    public void setType(int _type) {
        type = _type;
    }

    @Override
    @Keep
    public Integer getSize() {
        // Five field widths; the size stored by packbytes stays.
        return ByteUtils.getByteSize(type) * 5;
    }

    @Override
    @Keep
    public void setSize(Integer _size) {
        size = _size;
    }

    @Override
    @Keep
    public void unpackbytes(byte[] tmp, Integer start) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
