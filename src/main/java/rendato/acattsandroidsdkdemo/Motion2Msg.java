/*
 * Serializes a motion command whose body depends on the motion type. M1 carries a block of control
 * tuning values, M2 a steer value, M3 one linear and angular pair taken from zonea and zoneb, and
 * M4 one linear and angular pair per frame in seq. After the body, packbytes prepends the header
 * in reverse, so the bytes begin with type, datasize, motion type, loop and seqCount. It computes
 * datasize before the last two fields are added and counts them through getBaseSize. The
 * three-argument setters fill the M1 body in groups.
 */
package rendato.acattsandroidsdkdemo;

import comm.rendato.app_bluetooth.comm.CommSerializable;
import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

public class Motion2Msg implements CommSerializable {

    private static String TAG = "MotionMsg";

    int type;
    int size;

    ArrayList<MotionFrame> seq;
    /**
     * steer is the whole M2 body, while mston, mston_flag and falst are kept through their
     * accessors but never encoded by packbytes.
     */
    public int mston, mston_flag, steer, falst;

    /**
     * kp, ki and kd open the M1 body in that order and are set together by setPID.
     */
    public int kp, ki, kd;
    /**
     * zonea and zoneb serve two bodies: in M1 they are packed with the plain encoder, and in M3
     * with the signed one as linear and angular values. target_angle is the only M1 field packed
     * signed.
     */
    public int target_angle, zonea, zoneb;
    public int positionScaleA, positionScaleB, positionScaleC;
    public int velocityScaleMove, velocityScaleStop, onewheel;

    int loop;
    int seqCount;
    int motion_type;
    byte[] data;

    /**
     * Codes compared in packbytes to pick the body. Any other motion type packs the header with an
     * empty body.
     */
    public static int M1 = 1;
    public static int M2 = 2;
    public static int M3 = 3;
    public static int M4 = 4;

    /**
     * Starts with an empty frame list, so an M4 message with seqCount 0 packs without a setSeq
     * call.
     */
    public Motion2Msg() {
        super();
        this.seq = new ArrayList<>();
    }

    public int getSteer() {
        return this.steer;
    }

    public int getMston() {
        return this.mston;
    }

    public int getMstonFlag() {
        return this.mston_flag;
    }

    public int getFalst() {
        return this.falst;
    }

    public void setSteer(int x) {
        this.steer = x;
    }

    public void setMston(int x) {
        this.mston = x;
    }

    public void setMstonFlag(int x) {
        this.mston_flag = x;
    }

    public void setFalst(int x) {
        this.falst = x;
    }

    public void setPID(int a, int b, int c) {

        kp = a;
        ki = b;
        kd = c;

    }

    public void setTargetAngles(int a, int b, int c) {
        target_angle = a;
        zonea = b;
        zoneb = c;
    }

    public void setPositionScale(int a, int b, int c) {
        positionScaleA = a;
        positionScaleB = b;
        positionScaleC = c;
    }

    public void setVelStop(int a, int b, int c) {
        velocityScaleMove = a;
        velocityScaleStop = b;
        onewheel = c;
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
     * Counts the datasize and type fields prepended after datasize is computed, as twice the
     * encoded width of type.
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

        // Exactly one body branch runs. Loop and seqCount are still written into the header for
        // every type, including those that pack no frames.
        if (getMotiontype() == M1) {
            tmp = ByteUtils.convertToBytes(kp);
            // barray is still empty here, so inserting at index 0 is the same as appending, and kp
            // stays the first body field.
            barray.add(0, tmp);
            length += tmp.length;

            tmp = ByteUtils.convertToBytes(ki);
            barray.add(tmp);
            length += tmp.length;

            tmp = ByteUtils.convertToBytes(kd);
            barray.add(tmp);
            length += tmp.length;

            tmp = ByteUtils.convertToBytesSigned(target_angle);
            barray.add(tmp);
            length += tmp.length;

            tmp = ByteUtils.convertToBytes(zonea);
            barray.add(tmp);
            length += tmp.length;

            tmp = ByteUtils.convertToBytes(zoneb);
            barray.add(tmp);
            length += tmp.length;

            tmp = ByteUtils.convertToBytes(positionScaleA);
            barray.add(tmp);
            length += tmp.length;

            tmp = ByteUtils.convertToBytes(positionScaleB);
            barray.add(tmp);
            length += tmp.length;

            tmp = ByteUtils.convertToBytes(positionScaleC);
            barray.add(tmp);
            length += tmp.length;

            // The stop scale is written before the move scale, the reverse of the parameter order
            // of setVelStop.
            tmp = ByteUtils.convertToBytes(velocityScaleStop);
            barray.add(tmp);
            length += tmp.length;

            tmp = ByteUtils.convertToBytes(velocityScaleMove);
            barray.add(tmp);
            length += tmp.length;

            tmp = ByteUtils.convertToBytes(onewheel);
            barray.add(tmp);
            length += tmp.length;

        } else if (getMotiontype() == M2) {
            tmp = ByteUtils.convertToBytes(steer);
            barray.add(tmp);
            length += tmp.length;
        } else if (getMotiontype() == M3) {

            // M3 reuses zonea and zoneb as its linear and angular values and encodes them signed,
            // unlike in the M1 body.
            tmp = ByteUtils.convertToBytesSigned(zonea);
            barray.add(tmp);
            length += tmp.length;
            System.out.println("Linear=" + zonea);

            tmp = ByteUtils.convertToBytesSigned(zoneb);
            barray.add(tmp);
            length += tmp.length;
            System.out.println("Angular=" + zoneb);

        } else if (getMotiontype() == M4) {
            // Iterates seqCount rather than seq.size(), so a larger count makes seq.get throw and
            // a smaller one leaves frames out.
            for (int i = 0; i < seqCount; i++) {
                MotionFrame f = seq.get(i);

                x = f.getLinear();
                tmp = ByteUtils.convertToBytesSigned(x);
                barray.add(tmp);
                length += tmp.length;
                System.out.println("Linear=" + x);

                x = f.getAngular();
                tmp = ByteUtils.convertToBytesSigned(x);
                barray.add(tmp);
                length += tmp.length;
                System.out.println("Angular=" + x);

            }
        }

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

        // At this point length counts the body plus motion type, loop and seqCount. For example,
        // an M2 message with 4-byte encodings and getByteSize(type) of 4 gets 4 + 12 + 8 = 24.
        setDatasize(getBaseSize() + length);
        tmp = ByteUtils.convertToBytes(getDatasize());
        barray.add(0, tmp);
        length += tmp.length;

        tmp = ByteUtils.convertToBytes(getType());
        barray.add(0, tmp);
        length += tmp.length;

        Integer dindex = 0;
        // Sized from datasize, so the copy fits exactly only when the datasize and type encodings
        // together take getBaseSize bytes.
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
     * Returns five encoded type-widths, whatever the body or the datasize that packbytes set.
     */
    @Override
    public Integer getSize() {

        return ByteUtils.getByteSize(type) * 5;
    }

    /**
     * Writes the same field that setDatasize and packbytes write.
     */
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
