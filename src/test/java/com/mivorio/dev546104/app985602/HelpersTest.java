/*
 * Covers two small helpers under Robolectric's simulated clock: TimeFormatter turning milliseconds
 * into clock text, and Blinker calling its callback on the main looper until it is stopped.
 */
package com.mivorio.dev546104.app985602;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void formatsMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 125000 ms is 125 s, which is 2 minutes and 5 seconds, with the seconds padded to two
        // digits.
        assertEquals("2:05", TimeFormatter.format(125000));
        // 3725000 ms is 1 h 2 min 5 s; once hours appear, the minutes are padded to two digits as
        // well.
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void blinkerTicksOncePerPeriodHoweverOftenStartedUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        Blinker blinker = new Blinker(ticks::incrementAndGet);

        blinker.start();
        blinker.start();
        // idleFor advances the paused main looper by a simulated second and runs every task that
        // falls due; two ticks despite two starts shows that the second start adds no extra
        // schedule.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());

        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
    }
}
