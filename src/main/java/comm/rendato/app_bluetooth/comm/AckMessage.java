/*
 * Holds an acknowledgement as three integers, type, id and count, and turns them into one byte
 * array and back. packbytes converts each field with ByteUtils and joins them in that order.
 * unpackbytes reads them back in the same order, giving each field the width that
 * ByteUtils.getByteSize reports for the current id. getSize caches three times that width on its
 * first call, and the offset overload copies exactly getSize bytes before decoding.
 */
package comm.rendato.app_bluetooth.comm;

import com.rendato.arya.comm.utils.ByteUtils;
import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

public class AckMessage implements CommSerializable {
  /**
   * ====================================================
   * 			DATA
   * ====================================================
   *
   */
  private static String TAG = "AckMessage";
  private int type = 0;
  private int id = 0;
  private int count = 0;
  /**
   * TYPE_BOT and TYPE_PHONE are candidate values for type; nothing here checks that type holds one
   * of them.
   */
  public static int TYPE_BOT = 1;
  public static int TYPE_PHONE = 2;



  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getLen() {
    return len;
  }

  public void setLen(int len) {
    this.len = len;
  }

  /**
   * This is a plain increment with no bound, so after Integer.MAX_VALUE the id wraps to
   * Integer.MIN_VALUE.
   */
  public void updateId() {

    id++;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }


  /**
   * ==========================================
   *  Message size
   * ==========================================
   */
  Integer size=-1;
  /**
   * Field initializers run in declaration order, so this converts id while it is still 0, and len
   * is fixed from that width no matter what setId does later.
   */
  private byte[] bytes= ByteUtils.convertToBytes(id);

  // type, ack id and count each take one id-sized field
  private int len = bytes.length*3;

  @Override
  public Integer getSize() {
    // -1 marks a size not yet computed. Once set, the value is kept, so changing id later does not
    // resize it unless setSize(-1) is called first.
    if(size==-1)
    {
      size=3*ByteUtils.getByteSize(id);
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
    ArrayList<byte[]> buff = new ArrayList<byte[]>();
    Integer total=0;
    Integer index=0;
    //type
    int type=getType();
    Log.e(TAG, "type IS is " + type);
    byte[] temp = ByteUtils.convertToBytes(type);
    buff.add(temp);
    index+=temp.length;
    //get ACK
    int ack=getId();

    Log.e(TAG, "ACK IS is " + ack);
    temp = ByteUtils.convertToBytes(ack);
    buff.add(temp);
    index+=temp.length;

    //get count
    int count = getCount();
    Log.e(TAG, "count IS is " + count);
    temp = ByteUtils.convertToBytes(count);
    buff.add(temp);
    index+=temp.length;



    //get length
    total=index;
    Integer index1=0;
    // index holds the sum of the three converted lengths, so ret fits all fields exactly and the
    // copy loop fills it without gaps.
    byte[] ret= new byte[total];
    for(int i=0;i<buff.size();i++)
    {
      temp=buff.get(i);
      System.arraycopy(temp, 0, ret, index1, temp.length);
      index1+=temp.length;
    }
    return ret;
  }

  /**==============================================
   * UnPack bytes
   * ==============================================
   */
  @Override
  public void unpackbytes(byte[] buff) {
    int sizeofByte=ByteUtils.getByteSize(id);
    Integer index=0;

    //type
    int typen = ByteUtils.fromBytes(buff, index, sizeofByte);

    index+=sizeofByte;

    //ack id
    int ackno = ByteUtils.fromBytes(buff, index, sizeofByte);

    index+=sizeofByte;

    //count
    int count = ByteUtils.fromBytes(buff, index, sizeofByte);
    this.type=typen;
    this.id=ackno;
    this.count = count;
    index+=sizeofByte;

  }
  @Override
  public void unpackbytes(byte[] buff,Integer offset)
  {
    byte[] buff1= new byte[this.getSize()];
    System.arraycopy(buff, offset, buff1, 0, this.getSize());
    unpackbytes(buff1);
  }


}
