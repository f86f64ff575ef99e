/*
 * Collects one robot expression as a set of message parts (speech, audio, motion, image, RGB
 * light, delay, attribution) and turns them into fixed-size byte frames. Callers fill the parts
 * through the getters, which hand out the live objects, and then call packData. packData checks
 * each part's sequence count and adds one frame per filled part in a fixed order, each starting
 * with an ASCII tag such as "RGB1=" and padded with 'X'. The fallstatus and chargerStatus fields
 * gate the motion-start and VEL2 frames, and packData records in vel2_shape whether a VEL2 frame
 * of motion type M4 went out.
 */
package rendato.interaction.interaction;

import com.rendato.arya.comm.utils.Log;
import com.lansalix.message.AttributionMsg;
import com.lansalix.message.AudioMsg;
import com.lansalix.message.TTSMsg;

import rendato.acattsandroidsdkdemo.DelayMsg;
import rendato.acattsandroidsdkdemo.ImageMsg;
import rendato.acattsandroidsdkdemo.Motion2Msg;
import rendato.acattsandroidsdkdemo.Motion3Msg;
import rendato.acattsandroidsdkdemo.MotionMsg;
import rendato.acattsandroidsdkdemo.RGBMsg;

import java.util.ArrayList;
import java.util.Random;

/**
 * Instances sort by id, which the no-argument constructor sets at random, so ordering among
 * freshly built expressions is arbitrary unless setId(int) is used.
 */
public class ExpressionMsg implements Comparable<ExpressionMsg> {

    /**
     * Output flag of packData: cleared at the start of every call and set only when the VEL2 frame
     * is for motion type M4.
     */
    public boolean vel2_shape=false;
    public TTSMsg tx=new TTSMsg();
    public AudioMsg ax=new AudioMsg();
    public MotionMsg mx=new MotionMsg();
    public ImageMsg ix=new ImageMsg();
    public RGBMsg rx=new RGBMsg();
	public DelayMsg dx=new DelayMsg();
	public AttributionMsg atx=new AttributionMsg();
    public Motion2Msg mx2=new Motion2Msg();
    public Motion3Msg mx3 = new Motion3Msg();
    /**
     * A value of 1 blocks the MST3=1 frame and the VEL2 frame in packData; other values allow
     * them.
     */
    public int fallstatus =0;
    /**
     * When true, suppresses the same frames as fallstatus == 1.
     */
    public boolean chargerStatus =false;

    int id;
    String name;
    /**
     * Random ids can repeat, since only 2001 values are possible, and compareTo then reports the
     * two expressions as equal.
     */
    public ExpressionMsg(){
        setId();
    }

    @Override
    public int compareTo(ExpressionMsg o) {
        // Ascending order, using comparisons rather than subtraction; for example, ids 5 and -3
        // give 1.
        return getId() > o.getId() ? 1 : (getId() < o.getId() ? -1 : 0);    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setId() {
        Random r = new Random();
        // remainder of a full-range int, so the id lies in -1000..1000
        id = 0 + r.nextInt() % (1000 - 0 + 1);
    }

    /**
     * Each clear method swaps in a new object rather than resetting the old one. A reference taken
     * earlier from a getter keeps the old contents and no longer affects packData.
     */
    public void clearTTSMsg() {
        tx=new TTSMsg();
    }

    public void clearRGBMsg() {
        rx=new RGBMsg();
    }

    public void clearMotionMsg() {
        mx=new MotionMsg();
    }

    public void clearAudioMsg() {
        ax=new AudioMsg();
    }

    public void clearImageMsg() {
        ix=new ImageMsg();
    }
    public void clearMotion2Msg() {
        mx2=new Motion2Msg();
    }
    public void clearMotion3Msg() {
        mx3=new Motion3Msg();
    }
    public void clearAttributionMsg() {
        atx=new AttributionMsg();
    }
    public TTSMsg getTTSMsg() {
        return tx;
    }

    public DelayMsg getDelayMsg() {
        return dx;
    }

    public AudioMsg getAudioMsg() {
        return ax;
    }

    public MotionMsg getMotionMsg() {
        return mx;
    }
    public AttributionMsg getAttributionMsg() {
        return atx;
    }
    public Motion2Msg getMotion2Msg() {
        return mx2;
    }
    public Motion3Msg getMotion3Msg() {
        return mx3;
    }
    public ImageMsg getImageMsg() {
        return ix;
    }

    public RGBMsg getRGBMsg() {
        return rx;
    }

    /**
     * Builds frames in this order: image of type 0 or 1, RGB, TTS, attribution, delay, VEL1, VEL3,
     * audio, image of type 2, then the motion-start and VEL2 frames. A part with a sequence count
     * of zero is skipped with a log line. It also sets each part's type code and may change the
     * image type, so it changes this expression as it reads it.
     */
    public ArrayList<byte[]> packData() {
        vel2_shape=false;
        ArrayList<byte[]> arraylist=new ArrayList<>();
        // && binds tighter than ||, so this reads type == 1 || (seqCount > 0 && type == 0). A type
        // 0 image with, say, 2 sequences is promoted to type 1 below and sent first.
        if (getImageMsg().getImagetype() == 1 || getImageMsg().getSeqCount() > 0 && getImageMsg().getImagetype() == 0) {
            Log.e("XXXXXXXXXXXXX", "found image of type 1");
            ImageMsg imageMsg=getImageMsg();
            imageMsg.setImagetype(1);
            if (imageMsg != null && imageMsg.getSeqCount() > 0) {
                imageMsg.setType(3);
                byte[] data = imageMsg.packbytes();
                // Frame layout: 100 bytes, the tag "IMG1=" at offsets 0-4, the payload from offset
                // 5, and 'X' in the rest. A payload over 95 bytes makes arraycopy throw
                // IndexOutOfBoundsException. For example, a 20-byte payload fills 5..24 and 'X'
                // fills 25..99.
                byte[] buffer = new byte[100];
                buffer[0] = (byte) 'I';
                buffer[1] = (byte) 'M';
                buffer[2] = (byte) 'G';
                buffer[3] = (byte) '1';
                buffer[4] = (byte) '=';
                System.arraycopy(data, 0, buffer, 5, data.length);
                for (int i = data.length + 5; i < buffer.length; i++) {
                    buffer[i] = 'X';
                }
                arraylist.add(buffer);
            }else
                Log.e("ZZ","image not found");
        }
        RGBMsg rgbmsg = getRGBMsg();
        if (rgbmsg != null && rgbmsg.getSeqCount()>0) {
            rgbmsg.setType(5);
            byte[] data = rgbmsg.packbytes();
            byte[] buffer = new byte[100];
            buffer[0] = (byte) 'R';
            buffer[1] = (byte) 'G';
            buffer[2] = (byte) 'B';
            buffer[3] = (byte) '1';
            buffer[4] = (byte) '=';
            System.arraycopy(data, 0, buffer, 5, data.length);
            for(int i=data.length+5; i < buffer.length; i++)
                buffer[i]='X';
            arraylist.add(buffer);
        }else
            Log.e("AA","RGB Message not found");
        TTSMsg ttsMsg=getTTSMsg();
        if (ttsMsg != null && ttsMsg.getSeqCount()>0) {
            ttsMsg.setType(11);
            byte[] data = ttsMsg.packbytes();
            // TTS frames are 2000 bytes with a 4-byte tag, leaving room for 1996 payload bytes.
            byte[] buffer = new byte[2000];
            buffer[0] = (byte) 'T';
            buffer[1] = (byte) 'T';
            buffer[2] = (byte) 'S';
            buffer[3] = (byte) '=';
            String s="";
            for(int i=0; i < data.length; i++) {
                // This hex dump is only for the log. toHexString widens the byte to int with its
                // sign, so 0x0A becomes "a" and is padded to "0a", while a byte of -1 yields
                // "ffffffff" rather than "ff".
                String element = Integer.toHexString(data[i]);
                if (element.length() < 2)
                    element = "0" + element;
                s = s + "" + element;
            }
            Log.e("ImageUIHandler","TTS Bytes to be sent are "+s+":"+s.length()+"::"+data.length);
            System.arraycopy(data, 0, buffer, 4, data.length);
            for(int i=data.length+4; i < buffer.length; i++)
                buffer[i]='X';
            s="";
            for(int i=0; i < buffer.length; i++) {
                String element = Integer.toHexString(buffer[i]);
                if (element.length() < 2)
                    element = "0" + element;
                s = s + "" + element;
            }
            Log.e("ImageUIHandler","TTS Bytes to be sent are "+s+":"+s.length()+":");
            arraylist.add(buffer);
        }else
            Log.e("ZZ","TTS not found");
		AttributionMsg attributionMsg=getAttributionMsg();
        if (attributionMsg != null && attributionMsg.getSeqCount()>0) {
            attributionMsg.setType(50);
            byte[] data = attributionMsg.packbytes();
            // Uses the same 2000-byte, 4-byte-tag layout as TTS, with the tag "ATT=" and type code
            // 50.
            byte[] buffer = new byte[2000];
            buffer[0] = (byte) 'A';
            buffer[1] = (byte) 'T';
            buffer[2] = (byte) 'T';
            buffer[3] = (byte) '=';
            String s="";
            for(int i=0; i < data.length; i++) {
                String element = Integer.toHexString(data[i]);
                if (element.length() < 2)
                    element = "0" + element;
                s = s + "" + element;
            }
            Log.e("ImageUIHandler","TTS Bytes to be sent are "+s+":"+s.length()+"::"+data.length);
            System.arraycopy(data, 0, buffer, 4, data.length);
            for(int i=data.length+4; i < buffer.length; i++)
                buffer[i]='X';
            s="";
            for(int i=0; i < buffer.length; i++) {
                String element = Integer.toHexString(buffer[i]);
                if (element.length() < 2)
                    element = "0" + element;
                s = s + "" + element;
            }
            Log.e("ImageUIHandler","ATX Bytes to be sent are "+s+":"+s.length()+":");
            arraylist.add(buffer);
        }else
            Log.e("ZZ","ATX not found");
        DelayMsg dmessage=getDelayMsg();
        if (dmessage != null && dmessage.getSeqCount() > 0) {
            dmessage.setType(13);
            byte[] data = dmessage.packbytes();
            // Delay frames are 300 bytes with the tag "DEL=", so the payload can be at most 296
            // bytes.
            byte[] buffer = new byte[300];
            buffer[0] = (byte) 'D';
            buffer[1] = (byte) 'E';
            buffer[2] = (byte) 'L';
            buffer[3] = (byte) '=';
            String s="";
            for(int i=0; i < data.length; i++) {
                String element = Integer.toHexString(data[i]);
                if (element.length() < 2)
                    element = "0" + element;
                s = s + "" + element;
            }
            Log.e("ImageUIHandler","TTS Bytes to be sent are "+s+":"+s.length()+"::"+data.length);
            System.arraycopy(data, 0, buffer, 4, data.length);
            for(int i=data.length+4; i < buffer.length; i++)
                buffer[i]='X';
            s="";
            for(int i=0; i < buffer.length; i++) {
                String element = Integer.toHexString(buffer[i]);
                if (element.length() < 2)
                    element = "0" + element;
                s = s + "" + element;
            }
            Log.e("ImageUIHandler","delay Bytes to be sent are "+s+":"+s.length()+":");
            arraylist.add(buffer);
        }else
            Log.e("ZZ","delay not found");
        MotionMsg m=getMotionMsg();
        if (m != null && m.getSeqCount()>0) {
            m.setType(4);
            byte[] data =m.packbytes();
            byte[] buffer = new byte[100];
            buffer[0] = (byte) 'V';
            buffer[1] = (byte) 'E';
            buffer[2] = (byte) 'L';
            buffer[3] = (byte) '1';
            buffer[4] = (byte) '=';
            System.arraycopy(data, 0, buffer, 5, data.length);
            for(int i=data.length+5; i < buffer.length; i++)
                buffer[i]='X';
            arraylist.add(buffer);
        }else
            Log.e("AA","motion Message not found");
        Motion3Msg m3=getMotion3Msg();
        if (m3 != null && m3.getSeqCount()>0) {
            // Gets the same type code, 4, as MotionMsg; only the tag digit ("VEL1=" versus
            // "VEL3=") tells the two frames apart.
            m3.setType(4);
            byte[] data =m3.packbytes();
            byte[] buffer = new byte[100];
            buffer[0] = (byte) 'V';
            buffer[1] = (byte) 'E';
            buffer[2] = (byte) 'L';
            buffer[3] = (byte) '3';
            buffer[4] = (byte) '=';
            System.arraycopy(data, 0, buffer, 5, data.length);
            for(int i=data.length+5; i < buffer.length; i++)
                buffer[i]='X';
            arraylist.add(buffer);
        }else
            Log.e("AA","motion Message 3 not found");
        AudioMsg audioMsg=getAudioMsg();
        if (audioMsg != null && audioMsg.getSeqCount()>0) {
            audioMsg.setType(12);
            byte[] data =audioMsg.packbytes();
            // Audio frames are 100 bytes with the 4-byte tag "AUD=", so the payload can be at most
            // 96 bytes.
            byte[] buffer = new byte[100];
            buffer[0] = (byte) 'A';
            buffer[1] = (byte) 'U';
            buffer[2] = (byte) 'D';
            buffer[3] = (byte) '=';
            System.arraycopy(data, 0, buffer, 4, data.length);
            for(int i=data.length+4; i < buffer.length; i++)
                buffer[i]='X';
            String s="";
            for(int i=0; i < buffer.length; i++) {
                String element = Integer.toHexString(buffer[i]);
                if (element.length() < 2)
                    element = "0" + element;
                s = s + "" + element;
            }
            arraylist.add(buffer);
        }else
            Log.e("ZZ","no command not found");
        // Only type 2 images reach here, because the first block handles types 0 and 1 and sets
        // only type 1. No image is packed twice; this frame has the same tag and layout and
        // differs only in its position in the list.
        if (getImageMsg().getImagetype() == 2) {
            Log.e("XXXXXXXXXXXXX", "found image of type 2");
            ImageMsg imageMsg=getImageMsg();
            if (imageMsg != null && imageMsg.getSeqCount() > 0) {
                imageMsg.setType(3);
                byte[] data = imageMsg.packbytes();
                byte[] buffer = new byte[100];
                buffer[0] = (byte) 'I';
                buffer[1] = (byte) 'M';
                buffer[2] = (byte) 'G';
                buffer[3] = (byte) '1';
                buffer[4] = (byte) '=';
                System.arraycopy(data, 0, buffer, 5, data.length);
                for (int i = data.length + 5; i < buffer.length; i++) {
                    buffer[i] = 'X';
                }
                arraylist.add(buffer);
            }else
                Log.e("ZZ","image not found");
        }
        // The motion-start and VEL2 frames go out only for a nonzero motion type.
        if(mx2 !=null && mx2.getMotiontype() != 0){
            // With the flag set, mston 1 sends "MST3=1" only while not fallen and not charging,
            // mston 0 sends "MST3=0" in every state, and any other value sends nothing. These
            // frames have no packed payload: byte 5 is the ASCII digit and bytes 6..99 are 'X'.
            if(mx2.getMstonFlag() == 1){
                if (mx2.getMston()==1 && fallstatus !=1 && !chargerStatus) {
                    byte[] buffer = new byte[100];
                    buffer[0] = (byte) 'M';
                    buffer[1] = (byte) 'S';
                    buffer[2] = (byte) 'T';
                    buffer[3] = (byte) '3';
                    buffer[4] = (byte) '=';
                    buffer[5] = (byte) '1';
                    for (int i = 6; i < buffer.length; i++)
                        buffer[i] = 'X';
                    arraylist.add(buffer);
                } else if(mx2.getMston() == 0){
                    byte[] buffer = new byte[100];
                    buffer[0] = (byte) 'M';
                    buffer[1] = (byte) 'S';
                    buffer[2] = (byte) 'T';
                    buffer[3] = (byte) '3';
                    buffer[4] = (byte) '=';
                    buffer[5] = (byte) '0';
                    for (int i = 6; i < buffer.length; i++) {
                        buffer[i] = 'X';
                    }
                    arraylist.add(buffer);
                }
            }
            // vel2_shape matches whether the VEL2 frame below goes out for motion type M4, since
            // both tests share the fall and charger conditions.
            if(mx2.getMotiontype() == Motion2Msg.M4 && (fallstatus != 1) && !chargerStatus) {
                vel2_shape = true;
            }
            else {
                vel2_shape = false;
            }
            // When fallen or charging, no VEL2 frame is sent, though an "MST3=0" frame may already
            // be in the list.
            if (fallstatus != 1 && !chargerStatus) {
                byte[] data = mx2.packbytes();
                byte[] buffer = new byte[100];
                buffer[0] = (byte) 'V';
                buffer[1] = (byte) 'E';
                buffer[2] = (byte) 'L';
                buffer[3] = (byte) '2';
                buffer[4] = (byte) '=';
                System.arraycopy(data, 0, buffer, 5, data.length);
                for (int i = data.length + 5; i < buffer.length; i++) {
                    buffer[i] = 'X';
                }
                arraylist.add(buffer);
            }
        }
        return arraylist;
    }
}
