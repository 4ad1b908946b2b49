/*
 * Checks the application's startup order under Robolectric. Creating the application registers it
 * as the singleton and starts the service with the start action. The bind comes only after a
 * delay. The test plays the host's part: it builds the service from the captured start intent and
 * registers that service's binder for the bind. It then advances the main looper in two steps,
 * which places the delay between 1.4 and 1.6 seconds.
 */
package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistiveTouchApplicationTest {

    @Test
    public void startsTheServiceThenBindsToItOneAndAHalfSecondsLater() throws Exception {
        AssistiveTouchApplication app = (AssistiveTouchApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AssistiveTouchApplication.getInstance());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AssistiveTouchService.ASSISTIVE_TOUCH_START_ACTION, start.getAction());
        // the host's part: the service is created and started, and the bind answered with its binder
        AssistiveTouchService service = Robolectric.buildService(AssistiveTouchService.class, start)
                .create().startCommand(0, 1).get();
        // This binder is registered before the looper advances, so the delayed bind is answered
        // with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AssistiveTouchService.class), service.onBind(start));

        // After 1400 ms nothing is bound yet. Another 200 ms (1600 in all) passes the delay, and
        // getService then returns a running service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(app.getService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(app.getService().isRunning());
        // Calls through what getService returns reach that same service: stopping it makes
        // isRunning false.
        app.getService().stop();
        assertFalse(app.getService().isRunning());
    }
}
