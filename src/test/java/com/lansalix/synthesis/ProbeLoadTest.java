package com.lansalix.synthesis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeLoadTest {
    @Test
    public void probe() {
        try {
            new AcapelaSpeechSynthesis();
            System.out.println("PROBE: loaded fine");
        } catch (Throwable t) {
            System.out.println("PROBE: " + t);
            Throwable c = t; while (c.getCause() != null) { c = c.getCause(); System.out.println("PROBE cause: " + c); }
        }
    }
}
