/*
 * Wraps raw question bytes. setBytes copies them into a fixed 100-byte buffer, and packbytes
 * returns them with a '|' byte appended. type is stored but never packed.
 */
package rendato.acattsandroidsdkdemo;

import comm.rendato.app_bluetooth.comm.CommSerializable;

public class QuestionMsg implements CommSerializable {

    private static String TAG = "QUESMsg";

    int type;
    int size;

    byte[] data;

    public QuestionMsg() {
        super();
        data = new byte[100];
        size = 0;
    }

    @Override
    public void unpackbytes(byte[] b) {

    }

    public int getType() {
        return type;
    }

    public void setType(int _type) {
        this.type = _type;
    }

    /**
     * size is updated before the copy, so input longer than 100 bytes throws and still leaves size
     * set to that length.
     */
    public void setBytes(byte[] inputData) {
        size = inputData.length;
        System.arraycopy(inputData, 0, data, 0, size);
    }

    @Override
    public byte[] packbytes() {

        // One byte more than the payload holds the delimiter. For example, 5 input bytes yield 6,
        // the last being '|'.
        byte[] fileBytes = new byte[size + 1];

        System.arraycopy(data, 0, fileBytes, 0, size);
        fileBytes[size] = '|';

        return fileBytes;

    }


    @Override
    public Integer getSize() {

        return size;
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
