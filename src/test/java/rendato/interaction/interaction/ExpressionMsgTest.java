/*
 * Checks that ExpressionMsg.packData, given an expression parsed from JSON by
 * AndroidUnityInterface.loadExpressionString, returns byte frames that each begin with a
 * four-character tag and are padded with 'X' up to a fixed length per kind. The frames come out in
 * an order fixed by packData. The motor-start and shaped-motion frames appear only while
 * fallstatus is 0 and chargerStatus is false. The tags helper reduces a whole frame list to one
 * comparable string.
 */
package rendato.interaction.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import rendato.acattsandroidsdkdemo.AndroidUnityInterface;

/** ExpressionMsg.packData: tagged, X-padded frames in a fixed order, and the motion rules. */
@RunWith(RobolectricTestRunner.class)
public class ExpressionMsgTest {

    /**
     * Reduces each frame to its first four bytes followed by its length, space separated: a
     * 100-byte frame starting "RGB1" becomes "RGB1100". An empty list gives "" after trim, which
     * the motion test relies on.
     */
    private static String tags(ArrayList<byte[]> frames) {
        StringBuilder s = new StringBuilder();
        for (byte[] f : frames) {
            s.append(new String(f, 0, 4)).append(f.length).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void framesComeTaggedPaddedAndInOrder() {
        // The sections are given as mx, dx, tx, rx, yet the assertion below expects light, speech,
        // delay, motion, so the frame order comes from packData and not from the JSON.
        ExpressionMsg m = AndroidUnityInterface.loadExpressionString("{"
                + "\"mx\":{\"seqCount\":1,\"seq\":[{\"linear\":-5,\"angular\":90,\"time\":2,\"type\":1}]},"
                + "\"dx\":{\"seqCount\":1,\"seq\":[{\"length\":10,\"data\":\"delay=1000\"}]},"
                + "\"tx\":{\"seqCount\":1,\"seq\":[{\"length\":2,\"data\":\"hi\"}]},"
                + "\"rx\":{\"seqCount\":1,\"seq\":[{\"time\":20,\"color\":8,\"pattern\":1,\"rate\":75}]}}");
        ArrayList<byte[]> frames = m.packData();
        // Light and motion frames are 100 bytes, the speech frame 2000 and the delay frame 300,
        // whatever the length of their content.
        assertEquals("RGB1100 TTS=2000 DEL=300 VEL1100", tags(frames));
        byte[] rgb = frames.get(0);
        assertEquals('=', rgb[4]);
        assertEquals(5, rgb[8]); // RGB type after the tag
        // The last index of each frame (length minus 1) still holds 'X', so a two-byte text such
        // as "hi" is padded right to the end of its 2000 bytes.
        assertEquals('X', rgb[99]);
        assertEquals('X', frames.get(1)[1999]);
        assertEquals('X', frames.get(2)[299]);
    }

    @Test
    public void motorStartAndShapedMotionOnlyWhenUprightAndNotCharging() {
        // A motor-start request with an empty sequence still yields two frames, MST3 and VEL2,
        // while the robot is upright and not charging.
        String json = "{\"mx2\":{\"motion_type\":4,\"mston_flag\":1,\"mston\":1,\"seqCount\":0,\"seq\":[]}}";
        ExpressionMsg m = AndroidUnityInterface.loadExpressionString(json);
        assertEquals("MST3100 VEL2100", tags(m.packData()));
        // packData is called again here and gives the same first frame, whose byte 5 is the ASCII
        // digit '1'.
        assertEquals('1', m.packData().get(0)[5]);
        assertTrue(m.vel2_shape);

        // A nonzero fallstatus drops both frames and also resets vel2_shape, so packData rewrites
        // that flag on every call.
        m.fallstatus = 1;
        assertEquals("", tags(m.packData()));
        assertFalse(m.vel2_shape);

        // With fallstatus back at 0, charging alone is enough to drop the frames.
        m.fallstatus = 0;
        m.chargerStatus = true;
        assertEquals("", tags(m.packData()));
    }
}
