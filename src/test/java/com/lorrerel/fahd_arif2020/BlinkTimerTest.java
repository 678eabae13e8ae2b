/*
 * Checks that BlinkTimer's callback runs on the main looper at 0, 500 and 1000 ms. A stop before
 * any start and a second start change nothing, and no tick follows stop.
 */
package com.lorrerel.fahd_arif2020;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {
    @Test
    public void ticksEveryHalfSecondOnceHoweverOftenStartedUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
        timer.stop();
        timer.start();
        timer.start();
        // idleFor runs every task due up to and including 1000 ms, so the tick at 1000 is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("ticks at 0, 500 and 1000 ms", 3, ticks.get());
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks.get());
    }
}
