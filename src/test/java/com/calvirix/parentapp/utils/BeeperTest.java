/*
 * Checks the beeper's timing. A second startBeeper during a run neither restarts nor lengthens it,
 * a count of 2 gives exactly two beeps, and stopBeeper ends a longer run after its first beep. The
 * media player is swapped for a subclass whose start() only counts calls.
 */
package com.calvirix.parentapp.utils;

import static org.junit.Assert.assertEquals;

import android.media.MediaPlayer;

import com.calvirix.parentapp.ParentLinkApplication;
import com.calvirix.parentapp.TestSupport;
import com.calvirix.parentapp.notification.WliMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BeeperTest {

    @Test
    public void beeperPlaysTheGivenNumberOfBeepsUntilStopped() throws Exception {
        ParentLinkApplication app = ParentLinkApplication.getApp();
        AtomicInteger beeps = new AtomicInteger();
        // The speaker is the device's: a player that counts what it is asked to play.
        Beeper.get_beeper(app).mpBeepBeep = new MediaPlayer() {
            @Override
            public void start() {
                beeps.incrementAndGet();
            }
        };
        WliMessagingService.startBeeper(app, 2);
        // This request for 5 beeps arrives while the 2-beep run is active. The final count of 2
        // shows it was ignored.
        WliMessagingService.startBeeper(app, 5);
        Thread.sleep(500);
        // Half a second in, only the first beep has played, so beeps are spaced out rather than
        // fired at once.
        assertEquals(1, beeps.get());
        TestSupport.await(() -> beeps.get() == 2);
        // The three-second quiet spell proves no further beeps come from either request.
        Thread.sleep(3000);
        assertEquals(2, beeps.get());

        WliMessagingService.startBeeper(app, 10);
        Thread.sleep(500);
        WliMessagingService.stopBeeper();
        Thread.sleep(2500);
        // The 10-beep run got one beep out (2 + 1 = 3) before stopBeeper cut it off.
        assertEquals(3, beeps.get());
    }
}
