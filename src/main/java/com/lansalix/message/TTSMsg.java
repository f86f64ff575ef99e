/*
 * Holds one text-to-speech message: a header of type, data size, loop count and frame count,
 * followed by frames that each carry a length, a time value and text. packbytes lays these out in
 * a single byte array, sizing the frames first and then putting the header fields in front.
 * unpackbytes reads the same layout back into the fields and new TTSFrame objects. The fields also
 * carry Gson names, so a message can come from JSON as well as from bytes. seqCount is meant to
 * match the size of seq; playFrame, setSeq and unpackbytes keep the two in step.
 */
package com.lansalix.message;

import comm.rendato.app_bluetooth.comm.CommSerializable;
import android.support.annotation.Keep;

import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TTSMsg implements CommSerializable {

    private final static String TAG = "TTSMsg";
    @SerializedName("seq")
    ArrayList<TTSFrame> seq = new ArrayList<TTSFrame>();
    byte[] data;

    @SerializedName("loop")
    int loop;
    @SerializedName("seqCount")
    int seqCount;

    @SerializedName("size")
    int size;
    @SerializedName("type")
    int type;

    @Keep
    public TTSMsg() {
    }

    /**
     * Replaces any existing frames with just this one, so seqCount becomes 1.
     */
    @Keep
    public void playFrame(TTSFrame f) {
        seq = new ArrayList<TTSFrame>();
        seq.add(f);
        setSeqCount(seq.size());
    }

    /**
     * Copies every header field and the frame list from msg; setSeq builds a new list, but the
     * TTSFrame objects themselves stay shared with msg.
     */
    @Keep
    public void setTTSMsg(TTSMsg msg) {
        setLoop(msg.getLoop());
        setSeq(msg.getSeq());
        setType(msg.getType());
        setDatasize(msg.getDatasize());
        setSeqCount(msg.getSeqCount());
    }

    @Keep
    public int getLoop() {
        return loop;
    }

    @Keep
    public void setLoop(int loop) {
        this.loop = loop;
    }

    @Keep
    public int getSeqCount() {
        return seqCount;
    }

    @Keep
    public void setSeqCount(int seqCount) {
        this.seqCount = seqCount;
    }

    @Keep
    public ArrayList<TTSFrame> getSeq() {
        return seq;
    }

    /**
     * Width of the type and data-size fields together; packbytes adds it because those two fields
     * are put in front only after the data size is known.
     */
    @Keep
    public int getBaseSize() {
        return ByteUtils.getByteSize(type) * 2;
    }

    /**
     * Copies the frame references into a fresh list, so later changes to the caller's list do not
     * reach this message; frames must not be null.
     */
    @Keep
    public void setSeq(ArrayList<TTSFrame> frames) {
        seq = new ArrayList<TTSFrame>();
        for (int i = 0; i < frames.size(); i++) {
            seq.add(i, frames.get(i));
        }
        setSeqCount(frames.size());
    }

    @Keep
    public int getDatasize() {
        return size;
    }

    @Keep
    public void setDatasize(int datasize) {
        size = datasize;
    }

    @Override
    @Keep
    public void unpackbytes(byte[] b) {
        // dindex is an Integer passed by value, so fromBytes cannot advance it; each read is
        // followed by a manual step of fieldSize.
        Integer dindex = 0;
        // The field width comes from the type value held before unpacking, because the incoming
        // type has not been read yet.
        final int fieldSize = ByteUtils.getByteSize(type);
        setType(ByteUtils.fromBytes(b, dindex, fieldSize));
        dindex += fieldSize;
        setDatasize(ByteUtils.fromBytes(b, dindex, fieldSize));
        dindex += fieldSize;
        setLoop(ByteUtils.fromBytes(b, dindex, fieldSize));
        dindex += fieldSize;
        setSeqCount(ByteUtils.fromBytes(b, dindex, fieldSize));

        dindex += fieldSize;

        Log.e(TAG, "TTS is " + getType() + ":" + getDatasize() + ":" + getLoop() + ":" + getSeqCount() + ":");

        // Frames are rebuilt from scratch. Each frame needs room for two header fields and then a
        // length that fits in the bytes that remain; otherwise IllegalArgumentException stops the
        // decode, leaving seq partly filled.
        seq = new ArrayList<TTSFrame>();
        for (int i = 0; i < getSeqCount(); i++) {
            TTSFrame f = new TTSFrame();
            byte[] tmp;
            if (b.length - dindex < 2 * fieldSize) {
                throw new IllegalArgumentException("TTS frame header exceeds message size at frame " + i);
            }
            f.setLength(ByteUtils.fromBytes(b, dindex, fieldSize));
            dindex += fieldSize;
            f.setTime(ByteUtils.fromBytes(b, dindex, fieldSize));
            dindex += fieldSize;
            if (f.getLength() < 0 || f.getLength() > b.length - dindex) {
                throw new IllegalArgumentException("TTS frame length out of range: " + f.getLength());
            }
            tmp = new byte[f.getLength()];
            System.arraycopy(b, dindex, tmp, 0, tmp.length);
            // new String uses the platform default charset, as getBytes() does in packbytes; a
            // '~'-joined text stays whole in data and is not split back into data_dsp here.
            f.setData(new String(tmp));
            dindex += tmp.length;
            seq.add(f);
            Log.e(TAG, "TTS is " + f.getLength() + ":" + f.getData() + ":"
                    + f.getTime());

        }

    }

    @Override
    @Keep
    public byte[] packbytes() {
        // Frame entries are collected in barray first so their total size is known; the header is
        // then inserted at the front, giving type, data size, loop, seqCount, frames. seqCount
        // must not exceed seq.size(), or seq.get throws.
        byte[] tmp;
        Integer dindex = 0;
        ArrayList<byte[]> barray = new ArrayList<byte[]>();

        dindex = 0;

        int i = 0;
        for (i = 0; i < getSeqCount(); i++) {
            int partlen = 0;
            int textLength = 0;
            TTSFrame f = seq.get(i);
            if (f.getData_dsp() != null) {
                if (f.getData_dsp().length() > 0) {
                    // The extra byte is the '~' that joins data and data_dsp below; both texts
                    // count in encoded bytes, as getBytes() writes them.
                    textLength = f.getData().getBytes().length + f.getData_dsp().getBytes().length + 1;
                } else {
                    textLength = f.getData().getBytes().length;
                }
            } else {
                textLength = f.getData().getBytes().length;
            }

            Log.e(TAG, "getPattern IS is " + textLength);
            // Each frame is written as length, then time, then text bytes, the same order
            // unpackbytes reads them in.
            tmp = ByteUtils.convertToBytes(textLength);
            barray.add(tmp);
            dindex += tmp.length;
            partlen = partlen + tmp.length;
            int pause = f.getTime();
            Log.e(TAG, "getRate IS is " + pause);
            tmp = ByteUtils.convertToBytes(pause);
            barray.add(tmp);
            dindex = dindex + tmp.length;
            partlen = partlen + tmp.length;

            // Builds the text whose length was counted above: data "hi" with data_dsp "ok" gives
            // "hi~ok", five bytes, matching textLength 5. A null or empty data_dsp sends data
            // alone.
            String text = "";
            if (f.getData_dsp() != null) {
                if (f.getData_dsp().length() > 0) {
                    text = f.getData() + "~" + f.getData_dsp();
                } else {
                    text = f.getData();
                }
            } else {
                text = f.getData();
            }

            Log.e(TAG, "getColor IS is " + text);
            tmp = text.getBytes();
            barray.add(tmp);
            dindex = dindex + tmp.length;
            partlen = partlen + tmp.length;

            // frames past the 2000 byte limit are left out
            if (dindex > 2000) {
                // Undo this frame: its three entries are the last in barray and partlen is their
                // combined length. The 2000 limit counts frame bytes only, not the header fields.
                dindex -= partlen;
                barray.subList(barray.size() - 3, barray.size()).clear();
                break;
            }

        }

        // i is the number of frames kept: seqCount when all of them fit, or the index of the frame
        // that crossed the limit and was removed.
        setSeqCount(i);

        Log.e(TAG, "getSeqCount IS is " + getSeqCount());
        tmp = ByteUtils.convertToBytes(getSeqCount());
        // add(0, ...) prepends, so the header entries are inserted last field first.
        barray.add(0, tmp);
        dindex = dindex + tmp.length;

        Log.e(TAG, "getLoop IS is " + getLoop());
        tmp = ByteUtils.convertToBytes(getLoop());
        barray.add(0, tmp);
        dindex = dindex + tmp.length;

        // dindex now counts the frames plus the seqCount and loop fields, and getBaseSize adds
        // room for the type and data-size fields inserted next. If every field is w bytes, one
        // "hi~ok" frame gives (2w + 5) + 2w + 2w = 6w + 5.
        size = dindex + getBaseSize();
        setDatasize(size);
        Log.e(TAG, "getDatasize IS is " + getDatasize());
        tmp = ByteUtils.convertToBytes(getDatasize());
        barray.add(0, tmp);
        dindex += tmp.length;


        Log.e(TAG, "getType IS is " + getType());
        tmp = ByteUtils.convertToBytes(getType());
        barray.add(0, tmp);

        dindex = dindex + tmp.length;

        dindex = 0;
        // The buffer is sized from the data size, so the copy below fits only when the type and
        // data-size entries together take getBaseSize() bytes.
        byte[] b = new byte[getDatasize()];
        for (Integer j = 0; j < barray.size(); j++) {
            tmp = barray.get(j);
            System.arraycopy(tmp, 0, b, dindex, tmp.length);
            dindex += tmp.length;
        }
        return b;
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
        // A fixed header size five fields wide; the stored data size stays.
        return ByteUtils.getByteSize(type) * 5;
    }

    /**
     * Sets the stored data size, the same field setDatasize writes, not the header size that
     * getSize returns.
     */
    @Override
    @Keep
    public void setSize(Integer _size) {
        size = _size;
    }

    @Override
    @Keep
    public void unpackbytes(byte[] tmp, Integer index) {
        throw new UnsupportedOperationException("Not supported yet.");

    }
}
