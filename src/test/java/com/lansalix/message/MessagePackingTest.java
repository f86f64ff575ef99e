/*
 * Checks the byte layout that the robot message classes share. ByteUtils writes and reads 4-byte
 * big-endian integers. Each message packs a 16-byte header, then, for each frame, a 4-byte length,
 * a 4-byte time and the frame's text. Tests pack a message, unpack it into a new instance and
 * compare the fields. They also check that packing drops any frame that would push the packet past
 * its size limit and lowers seqCount to match.
 */
package com.lansalix.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.rendato.arya.comm.utils.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import rendato.acattsandroidsdkdemo.DelayFrame;
import rendato.acattsandroidsdkdemo.DelayMsg;

/** The robot messages' wire rules: fixed 4-byte fields, pack/unpack, the size limits. */
@RunWith(RobolectricTestRunner.class)
public class MessagePackingTest {

    private static String text(int n) {
        // A new char array is all '\0', so the replace gives n copies of 'a', which is n ASCII
        // bytes.
        return new String(new char[n]).replace('\0', 'a');
    }

    @Test
    public void fieldsAreFourBytesBigEndianAndSignedValuesSurvive() {
        // 258 is 0x0102, so big-endian order gives 0, 0, 1, 2.
        assertArrayEquals(new byte[]{0, 0, 1, 2}, ByteUtils.convertToBytes(258));
        // -2 in two's complement is 0xFFFFFFFE, which reads as the signed bytes -1, -1, -1, -2.
        assertArrayEquals(new byte[]{-1, -1, -1, -2}, ByteUtils.convertToBytesSigned(-2));
        // fromBytes keeps the sign across all four bytes, so -300 survives the round trip.
        assertEquals(-300, ByteUtils.fromBytes(ByteUtils.convertToBytesSigned(-300), 0, 4));
        // Reads two bytes from offset 1, which are 1 and 2, as 0x0102; the leading 9 is skipped.
        assertEquals(0x0102, ByteUtils.fromBytes(new byte[]{9, 1, 2}, 1, 2));
        // Even a small value like 7 is given 4 bytes.
        assertEquals(4, ByteUtils.getByteSize(7));
    }

    @Test
    public void ttsPacksTextAndDisplayTextAndDropsFramesPast2000Bytes() {
        TTSMsg m = new TTSMsg();
        m.setType(11);
        TTSFrame f = new TTSFrame();
        f.setData("hello");
        f.setData_dsp("hi");
        f.setTime(-1);
        m.playFrame(f);
        byte[] b = m.packbytes();
        // type, size, loop, seqCount, then length, time and "hello~hi"
        assertEquals(16 + 8 + 8, b.length);
        // The size field at offset 4 holds the length of the whole packet, header included.
        assertEquals(b.length, ByteUtils.fromBytes(b, 4, 4));

        TTSMsg back = new TTSMsg();
        back.unpackbytes(b);
        assertEquals(11, back.getType());
        // Unpacking does not split the text again: data and display text come back as one string
        // with '~' between them.
        assertEquals("hello~hi", back.getSeq().get(0).getData());
        // Time is written signed, so -1 comes back as -1.
        assertEquals(-1, back.getSeq().get(0).getTime());

        ArrayList<TTSFrame> frames = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            TTSFrame big = new TTSFrame();
            big.setData(text(900));
            frames.add(big);
        }
        m.setSeq(frames);
        b = m.packbytes();
        // Each 900-character frame takes 908 bytes. Two frames give 16 + 1816 = 1832, and a third
        // would reach 2740, which is past 2000, so it is dropped and seqCount falls to 2.
        assertEquals(2, m.getSeqCount());
        assertEquals(16 + 2 * 908, b.length);
    }

    @Test
    public void attributionJoinsItsThreeTextsAndDropsFramesPast2000Bytes() {
        AttributionMsg m = new AttributionMsg();
        m.setType(50);
        AttributionFrame f = new AttributionFrame();
        f.setData("ab");
        f.setData_dsp("x");
        f.setAttribution("yz");
        m.playFrame(f);
        AttributionMsg back = new AttributionMsg();
        back.unpackbytes(m.packbytes());
        // The three texts are joined with '~' in this order: data, display text, attribution.
        assertEquals("ab~x~yz", back.getSeq().get(0).getData());

        f.setData_dsp(null);
        f.setAttribution("");
        back.unpackbytes(m.packbytes());
        // A null display text and an empty attribution both come out empty, and both separators
        // are kept.
        assertEquals("ab~~", back.getSeq().get(0).getData());

        ArrayList<AttributionFrame> frames = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            AttributionFrame big = new AttributionFrame();
            big.setData(text(900));
            frames.add(big);
        }
        m.setSeq(frames);
        byte[] b = m.packbytes();
        assertEquals(2, m.getSeqCount());
        // The size field still matches the packet after it was trimmed.
        assertEquals(b.length, ByteUtils.fromBytes(b, 4, 4));
    }

    @Test
    public void audioAndDelayRoundTripAndKeepToTheirPacketSizes() {
        AudioMsg a = new AudioMsg();
        AudioFrame af = new AudioFrame();
        af.setData("hi.mp3");
        af.setTime(3);
        a.playFrame(af);
        AudioMsg aback = new AudioMsg();
        aback.unpackbytes(a.packbytes());
        assertEquals("hi.mp3", aback.getSeq().get(0).getData());
        assertEquals(3, aback.getSeq().get(0).getTime());

        AudioFrame big = new AudioFrame();
        big.setData(text(95));
        ArrayList<AudioFrame> frames = new ArrayList<>();
        frames.add(af);
        frames.add(big);
        a.setSeq(frames);
        a.setSeqCount(2);
        // 16 header bytes + 8 frame-field bytes + 6 bytes of hi.mp3 = 30. The 95-character frame
        // (103 bytes) does not fit the audio packet's limit, so it is dropped.
        assertEquals(16 + 8 + 6, a.packbytes().length);
        // Packing overrides the seqCount of 2 set above and lowers it to the number of frames
        // actually written.
        assertEquals(1, a.getSeqCount());

        DelayMsg d = new DelayMsg();
        DelayFrame df = new DelayFrame();
        df.setData("delay=1000");
        d.playFrame(df);
        DelayMsg dback = new DelayMsg();
        dback.unpackbytes(d.packbytes());
        // A delay frame's text, such as delay=1000, comes back unchanged.
        assertEquals("delay=1000", dback.getSeq().get(0).getData());
    }

    @Test
    public void lengthFieldsCountTheEncodedBytesOfNonAsciiText() {
        TTSMsg t = new TTSMsg();
        TTSFrame tf = new TTSFrame();
        tf.setData("héllo");
        tf.setData_dsp("çà");
        tf.setTime(7);
        t.playFrame(tf);
        // The same frame object is added twice, so both frames carry the same text and time 7.
        t.getSeq().add(tf);
        t.setSeqCount(2);
        byte[] b = t.packbytes();
        // Offset 16 is the first frame's length field, right after the header. It equals
        // getBytes() of the joined text, not its character count.
        assertEquals("héllo~çà".getBytes().length, ByteUtils.fromBytes(b, 16, 4));
        TTSMsg tback = new TTSMsg();
        tback.unpackbytes(b);
        // Unpacking steps over the first frame by its length field, so a correct time in the
        // second frame shows that the length was right.
        assertEquals(7, tback.getSeq().get(1).getTime());

        AttributionMsg a = new AttributionMsg();
        AttributionFrame af = new AttributionFrame();
        af.setData("né");
        af.setData_dsp("é");
        af.setAttribution("ü");
        a.playFrame(af);
        assertEquals("né~é~ü".getBytes().length, ByteUtils.fromBytes(a.packbytes(), 16, 4));

        AudioMsg m = new AudioMsg();
        AudioFrame mf = new AudioFrame();
        mf.setData("café.mp3");
        m.playFrame(mf);
        assertEquals("café.mp3".getBytes().length, ByteUtils.fromBytes(m.packbytes(), 16, 4));
    }
}
