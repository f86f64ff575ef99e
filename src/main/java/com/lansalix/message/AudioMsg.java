/*
 * Encodes and decodes a message of audio frames with the same layout as AttributionMsg: a header
 * of type, size, loop and frame count, then each frame's length, time and data bytes. packbytes
 * writes each frame's data as it is. It stops before the frame that would take the frame bytes
 * past 100, and it sets seqCount and size to what it wrote. unpackbytes reads that layout back,
 * taking every field width from ByteUtils for the type already set.
 */
package com.lansalix.message;

import comm.rendato.app_bluetooth.comm.CommSerializable;
import android.support.annotation.Keep;

import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

@Keep
public class AudioMsg implements CommSerializable {

    /**
     * Total byte count set by packbytes; setSize writes this same field.
     */
    int size;       //size of packet
    int type;       //type of byte data
    int loop;       //number of loops
    int seqCount;   //sequence count
    /**
     * packbytes reads the first seqCount entries, so the count must not exceed the list size.
     */
    ArrayList<AudioFrame> seq = new ArrayList<AudioFrame>();   // data per sequence
    byte[] data;
    private static String TAG = "AudioMsg";

    public AudioMsg() {
    }

    /**
     * Replaces the frames with the one given and sets seqCount to 1.
     */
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
     * Shares tx's frame list itself, because setSeq here does not copy. It applies tx's seqCount
     * rather than the list size.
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
     * Keeps the caller's list and leaves seqCount unchanged, unlike AttributionMsg.setSeq, which
     * copies and recounts.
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

    /**
     * The field width comes from the type already set. Each frame reads a length, a time and that
     * many data bytes. A frame header past the array end, a negative length or a length past the
     * end throws IllegalArgumentException.
     */
    @Override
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

        seq = new ArrayList<>();
        for (int i = 0; i < getSeqCount(); i++) {
            if (start + 2 * fieldSize > tmp.length) {
                throw new IllegalArgumentException("Frame header exceeds message size");
            }
            AudioFrame f = new AudioFrame();
            f.setLength(ByteUtils.fromBytes(tmp, start, fieldSize));
            start += fieldSize;
            f.setTime(ByteUtils.fromBytes(tmp, start, fieldSize));
            start += fieldSize;
            if (f.getLength() < 0 || f.getLength() > tmp.length - start) {
                throw new IllegalArgumentException("Frame length exceeds message size");
            }
            byte[] cmd1 = new byte[f.getLength()];
            System.arraycopy(tmp, start, cmd1, 0, cmd1.length);
            // Decodes with the platform default charset, matching getBytes in packbytes.
            f.setData(new String(cmd1));
            start += cmd1.length;
            seq.add(f);
            Log.e(TAG, "TTS is " + f.getLength() + ":" + f.getData() + ":" + f.getTime() + "");

        }
    }

    /**
     * Unlike AttributionMsg, each frame's text is only its data, and the limit is 100 frame bytes.
     * Example: if convertToBytes returns 2 bytes per field, frames with 40 data bytes take 44
     * each. The second frame brings the total to 88 and the third to 132, so the third is dropped
     * and seqCount is left at 2.
     */
    @Override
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
            AudioFrame f = seq.get(i);
            // The length field is the byte count of the frame's encoded text, as written below.
            value = f.getData().getBytes().length;
            Log.e(TAG, "getLength IS is " + value);
            clr = ByteUtils.convertToBytes(value);
            barray.add(clr);
            frameBytes = frameBytes + clr.length;
            partlen = partlen + clr.length;

            value = f.getTime();
            Log.e(TAG, "getTime IS is " + value);
            clr = ByteUtils.convertToBytes(value);
            barray.add(clr);
            frameBytes = frameBytes + clr.length;
            partlen = partlen + clr.length;

            String str = f.getData();
            Log.e(TAG, "getData IS is " + value);
            clr = str.getBytes();
            barray.add(clr);
            frameBytes = frameBytes + clr.length;
            partlen = partlen + clr.length;
            // The frame that crosses the limit ends the loop and is left out of packedFrames and
            // of the bytes.
            if (frameBytes > 100) {
                frameBytes = frameBytes - partlen;
                barray.subList(barray.size() - 3, barray.size()).clear();
                break;
            }
            packedFrames++;
        }
        // len sums the frames, seqCount and loop; getBaseSize adds room for the type and size
        // fields inserted next.
        len = len + frameBytes;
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

        // Sized from getDatasize and filled in list order: type, size, loop, seqCount, then the
        // frames.
        byte[] cmdBytes = new byte[getDatasize()];
        for (Integer p = 0; p < barray.size(); p++) {
            byte[] cmd = barray.get(p);
            System.arraycopy(cmd, 0, cmdBytes, index, cmd.length);
            index = index + cmd.length;
        }

        return cmdBytes;
    }

    public int getBaseSize() {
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
