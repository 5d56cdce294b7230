package com.elvono.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start: launches MainActivity under Robolectric, its host here, with the stream URL of
 * -Durl, and prints the app's log while it plays for -Dseconds (10 by default). It is run by name
 * only (see the README), never in the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void play() throws InterruptedException {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("url", System.getProperty("url"))).setup();
        long end = System.currentTimeMillis() + Long.getLong("seconds", 10) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
