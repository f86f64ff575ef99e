/*
 * Encodes a one-field end marker. packbytes always writes DEFAULT_ID through ByteUtils, and
 * unpackbytes reads back one value whose width is ByteUtils.getByteSize of the current id.
 * getBytes converts the current id without resetting it. getSize caches that width on its first
 * call for the offset overload, which copies that many bytes before decoding.
 */
package comm.rendato.app_bluetooth.comm;

import com.rendato.arya.comm.utils.ByteUtils;

import java.util.ArrayList;

public class EndTag implements CommSerializable {
  /**
   * ====================================================
   * 			DATA
   * ====================================================
   *
   */
  public static int DEFAULT_ID=0x3e;
  /**
   * Starts equal to DEFAULT_ID. DEFAULT_ID is a public static that is not final, so reassigning it
   * changes what every later packbytes writes.
   */
  private int id = 0x3e;




  public void setId(int id) {
    this.id = id;
  }
  /**
   * ==========================================
   *  Message size
   * ==========================================
   */
  Integer size=-1;
  private byte[] bytes;

  public byte[] getBytes() {
    bytes=ByteUtils.convertToBytes(id);
    return bytes;
  }

  @Override
  public Integer getSize() {
    if(size==-1)
    {
      size=ByteUtils.getByteSize(id);
    }
    return size;
  }

  @Override
  public void setSize(Integer size) {
    this.size = size;
  }

  /**==============================================
   * Pack bytes
   * ==============================================
   */
  @Override
  public byte[] packbytes() {
    // Resetting first means a value set by setId or read by unpackbytes is overwritten and never
    // sent.
    setId(DEFAULT_ID);
    ArrayList<byte[]> buff = new ArrayList<byte[]>();
    Integer total=0;
    Integer index=0;
    int tagId=getId();
    byte[] temp = ByteUtils.convertToBytes(tagId);
    buff.add(temp);
    index+=temp.length;
    //get length
    total=index;
    Integer index1=0;
    byte[] ret= new byte[total];
    for(int i=0;i<buff.size();i++)
    {
      temp=buff.get(i);
      System.arraycopy(temp, 0, ret, index1, temp.length);
      index1+=temp.length;
    }
    return ret;
  }

  public int getId() {
    return id;
  }

  /**==============================================
   * UnPack bytes
   * ==============================================
   */
  @Override
  public void unpackbytes(byte[] buff) {
    // The width comes from the id currently held, so it depends on what the last pack or unpack
    // left there.
    int size=ByteUtils.getByteSize(getId());
    Integer index=0;

    int tempid=ByteUtils.fromBytes(buff, index, size);
    index+=size;
    id=tempid;

  }
  @Override
  public void unpackbytes(byte[] buff,Integer offset)
  {
    byte[] buff1= new byte[this.getSize()];
    System.arraycopy(buff, offset, buff1, 0, this.getSize());
    unpackbytes(buff1);
  }


}
