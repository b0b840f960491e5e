/*
 * Runs a RubberLine whose other end is pinned at (300, 0) for 400 update steps, then reads its
 * Rope's point arrays: point 14 must sit at x 300, point 7 must hang more than 50 pixels down, and
 * each pair listed in m_constrainA and m_constrainB must lie near the rest length.
 */
package net.dalmetia.mr2.material.disablealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RubberLineTest {

    /** A slack line pinned at both ends sags under gravity with every link near its rest length. */
    @Test
    public void pinnedLineSagsAndKeepsLinkLength() {
        RubberLine line = new RubberLine(new PointF(100, 0), 300, 10000, Color.RED);
        line.setBottomStuckPoint(new PointF(300, 0));
        for (int i = 0; i < 400; i++) {
            line.update();
        }
        Rope rope = line.system;
        assertEquals(300, rope.m_x[14], 0.01f);
        assertTrue(rope.m_y[7] > 50);
        for (int c = 0; c < rope.m_constrainA.length; c++) {
            float dx = rope.m_x[rope.m_constrainB[c]] - rope.m_x[rope.m_constrainA[c]];
            float dy = rope.m_y[rope.m_constrainB[c]] - rope.m_y[rope.m_constrainA[c]];
            // The tolerance is a tenth of the rest length, e.g. a rest length of 20 accepts links
            // from 18 to 22.
            assertEquals(rope.restlength, (float) Math.sqrt(dx * dx + dy * dy), rope.restlength * 0.1f);
        }
    }
}
