/*
 * Contract for robot messages: report or set their size, pack into bytes, and unpack from a whole
 * array or from an offset within it.
 */
package comm.rendato.app_bluetooth.comm;

/**
 * A message that packs itself into the bytes sent to the robot and unpacks itself from them.
 */
public interface CommSerializable {

    Integer getSize();

    void setSize(Integer size);

    byte[] packbytes();

    void unpackbytes(byte[] b);

    void unpackbytes(byte[] b, Integer offset);
}
