package com.lansalix.message;

import comm.rendato.app_bluetooth.comm.CommSerializable;
import android.support.annotation.Keep;

import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

/**
 * Same packet layout as AttributionMsg, but the frame text is data alone and the packing limit is
 * 100 bytes.
 */
@Keep
public class AudioMsg implements CommSerializable {

    int size;       //size of packet
    int type;       //type of byte data
    int loop;       //number of loops
    int seqCount;   //sequence count
    ArrayList<AudioFrame> seq = new ArrayList<AudioFrame>();   // data per sequence
    byte[] data;
    private static String TAG = "AudioMsg";

    public AudioMsg() {
    }

    public void playFrame(AudioFrame tx) {
        seq = new ArrayList<AudioFrame>();
        seq.add(tx);
        setSeqCount(seq.size());
    }

    public int getType() {
        return type;
    }

    public void setType(int _type) {
        type = _type;
    }

    /**
     * The frame list ends up shared with tx, because setSeq stores the list itself.
     */
    public void setAudioMsg(AudioMsg tx) {
        setLoop(tx.getLoop());
        setSeq(tx.getSeq());
        setType(tx.getType());
        setDatasize(tx.getDatasize());
        setSeqCount(tx.getSeqCount());
    }

    public int getLoop() {
        return loop;
    }

    public void setLoop(int loop1) {
        loop = loop1;
    }

    public int getSeqCount() {
        return seqCount;
    }

    public void setSeqCount(int seqCount1) {
        seqCount = seqCount1;
    }

    public ArrayList<AudioFrame> getSeq() {
        return seq;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here. seqCount is not
     * updated.
     */
    public void setSeq(ArrayList<AudioFrame> seq1) {
        seq = seq1;
    }

    public int getDatasize() {
        return size;
    }

    public void setDatasize(int _size) {
        size = _size;
    }

    @Override
    public void unpackbytes(byte[] tmp) {
        Integer start = 0;
        int l1 = ByteUtils.getByteSize(type);

        setType(ByteUtils.fromBytes(tmp, start, l1));
        start += l1;

        setDatasize(ByteUtils.fromBytes(tmp, start, l1));
        start += l1;

        setLoop(ByteUtils.fromBytes(tmp, start, l1));
        start += l1;
        setSeqCount(ByteUtils.fromBytes(tmp, start, l1));
        start += l1;
        Log.e(TAG, "TTS is " + getType() + ":" + getDatasize() + ":" + getLoop() + ":" + getSeqCount() + ":");

        seq = new ArrayList<>();
        for (int i = 0; i < getSeqCount(); i++) {
            if (start + 2 * l1 > tmp.length) {
                throw new IllegalArgumentException("Frame header exceeds message size");
            }
            AudioFrame f = new AudioFrame();
            f.setLength(ByteUtils.fromBytes(tmp, start, l1));
            start += l1;
            f.setTime(ByteUtils.fromBytes(tmp, start, l1));
            start += l1;
            if (f.getLength() < 0 || f.getLength() > tmp.length - start) {
                throw new IllegalArgumentException("Frame length exceeds message size");
            }
            byte[] cmd1 = new byte[f.getLength()];
            System.arraycopy(tmp, start, cmd1, 0, cmd1.length);
            f.setData(new String(cmd1));
            start += cmd1.length;
            seq.add(f);
            Log.e(TAG, "TTS is " + f.getLength() + ":" + f.getData() + ":" + f.getTime() + "");

        }
    }

    @Override
    public byte[] packbytes() {
        ArrayList<byte[]> barray = new ArrayList<byte[]>();
        Integer l1;
        byte[] clr;
        int len = 0;
        int seqCount1 = 0;
        int packedFrames = 0;
        l1 = seqCount1;

        for (int i = 0; i < getSeqCount(); i++) {
            int partlen = 0;
            AudioFrame f = seq.get(i);
            // The length field is the byte count of the frame's encoded text, as written below.
            l1 = f.getData().getBytes().length;
            Log.e(TAG, "getLength IS is " + l1);
            clr = ByteUtils.convertToBytes(l1);
            barray.add(clr);
            seqCount1 = seqCount1 + clr.length;
            partlen = partlen + clr.length;

            l1 = f.getTime();
            Log.e(TAG, "getTime IS is " + l1);
            clr = ByteUtils.convertToBytes(l1);
            barray.add(clr);
            seqCount1 = seqCount1 + clr.length;
            partlen = partlen + clr.length;

            String str = f.getData();
            Log.e(TAG, "getData IS is " + l1);
            clr = str.getBytes();
            barray.add(clr);
            seqCount1 = seqCount1 + clr.length;
            partlen = partlen + clr.length;
            // The frame that crosses the limit ends the loop and is left out of packedFrames and
            // of the bytes.
            if (seqCount1 > 100) {
                seqCount1 = seqCount1 - partlen;
                barray.subList(barray.size() - 3, barray.size()).clear();
                break;
            }
            packedFrames++;
        }
        len = len + seqCount1;
        setSeqCount(packedFrames);// if is divided
        l1 = packedFrames;
        Log.e(TAG, "getSeqCount IS is " + l1);
        clr = ByteUtils.convertToBytes(l1);
        // Inserted at index 0 in reverse order, so the final order is type, size, loop, seqCount,
        // frames.
        barray.add(0, clr);
        len = len + clr.length;

        l1 = getLoop();
        Log.e(TAG, "getLoop IS is " + l1);
        clr = ByteUtils.convertToBytes(l1);
        barray.add(0, clr);
        len = len + clr.length;

        setDatasize(getBaseSize() + len);

        l1 = getDatasize();
        Log.e(TAG, "getDatasize IS is " + l1);
        clr = ByteUtils.convertToBytes(l1);
        barray.add(0, clr);
        len = len + clr.length;

        l1 = getType();
        Log.e(TAG, "getType IS is " + l1);
        clr = ByteUtils.convertToBytes(l1);
        barray.add(0, clr);
        len = len + clr.length;

        Integer index = 0;

        byte[] cmdBytes = new byte[getDatasize()];
        for (Integer p = 0; p < barray.size(); p++) {
            byte[] cmd = barray.get(p);
            System.arraycopy(cmd, 0, cmdBytes, index, cmd.length);
            index = index + cmd.length;
        }

        return cmdBytes;
    }

    public int getBaseSize() {
        // Covers the type and size fields prepended after size is computed.
        return ByteUtils.getByteSize(type) * 2;
    }

    @Override
    public Integer getSize() {
        // Five field widths; the size stored by packbytes stays.
        return ByteUtils.getByteSize(type) * 5;
    }

    @Override
    public void setSize(Integer _size) {
        size = _size;
    }

    @Override
    public void unpackbytes(byte[] tmp, Integer start) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
