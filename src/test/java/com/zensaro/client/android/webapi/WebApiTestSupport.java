/*
 * Polls a condition until it holds, and fails after 20 seconds. Each round idles the main looper
 * so posted work runs, then drains the services the app asked to start. It builds and starts each
 * RaceSharingService by hand, because Robolectric only records startService calls. A 20 ms sleep
 * lets background work such as network replies move on before the next check.
 */
package com.zensaro.client.android.webapi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zensaro.client.android.service.RaceSharingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Runs the app until a condition holds, doing the host's part for RaceSharingService starts. */
public class WebApiTestSupport {

    public static void settle(BooleanSupplier done) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The deadline is 20000 ms from the first call.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // getNextStartedService removes each intent it returns. Intents for other services are
            // dropped unhandled, and this loop ends once none are queued.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(RaceSharingService.class.getName())) {
                    // A new service instance is created and run for each intent, with flags 0 and
                    // start id 1.
                    Robolectric.buildService(RaceSharingService.class, started).create().startCommand(0, 1);
                }
            }
            Thread.sleep(20);
        }
    }
}
