/*
 * Tests the splash screen's version label, its database preload and its routing two seconds after
 * creation. Time is moved by advancing the Robolectric main looper. idleUntil advances it to an
 * absolute uptime, and routeAfterSplash builds a splash, runs it 2000 ms forward and returns the
 * class of the started screen, or null.
 */
package co.in.valdero.b2ovasoolsheet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import co.in.valdero.b2ovasoolsheet.R;
import co.in.valdero.b2ovasoolsheet.TestSupport;
import co.in.valdero.b2ovasoolsheet.data.SampleDataProvider;
import co.in.valdero.b2ovasoolsheet.data.repository.VasoolRepository;
import co.in.valdero.b2ovasoolsheet.model.Party;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    /** Runs the main looper up to the given uptime (the splash's own animation moves the clock too). */
    private static void idleUntil(long uptime) {
        // The animation may already have moved the clock past the target; Math.max then idles for
        // zero rather than asking for a negative duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, uptime - SystemClock.uptimeMillis())));
    }

    /** The screen the splash starts once its 2 s are up, or null. */
    private static String routeAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(SystemClock.uptimeMillis() + 2000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Job 1: version from the manifest, database preload, routing after 2 s. */
    @Test
    public void showsVersionPreloadsAndRoutesAfterTwoSeconds() throws Exception {
        VasoolRepository.getInstance(TestSupport.app())
                .insertParty(new Party("SK1", "முருகன்", "9000000001", "அண்ணா நகர்", "", ""));
        // The party is written and the database queue drained, so the splash's preload has a row
        // to load.
        TestSupport.drainDb();

        // Fresh install: nothing before 2 s, then activation.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        // The time is taken after create, so the 2 s delay is measured from onCreate; at 1900 ms
        // nothing may have started yet.
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = controller.start().resume().visible().get();
        assertEquals("பதிப்பு 1.0", ((TextView) splash.findViewById(R.id.tvSplashVersion)).getText().toString());
        idleUntil(created + 1900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idleUntil(created + 2000);
        // With no device approval, the splash routes to device activation and finishes itself.
        assertEquals(DeviceActivationActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The preload finishes in the background; settle waits so the provider holds SK1.
        TestSupport.settle(300);
        assertEquals("முருகன்", SampleDataProvider.getInstance().getPartyById("SK1").getName());

        // Left during the splash (back pressed): no screen follows.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is destroyed before its 2 s are up, so no screen starts afterwards.
        left.pause().stop().destroy();
        idleUntil(SystemClock.uptimeMillis() + 2000);
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        // With approveDevice(false) the route is the login screen; with true it is the dashboard.
        TestSupport.approveDevice(false);
        assertEquals(LoginActivity.class.getName(), routeAfterSplash());
        TestSupport.approveDevice(true);
        assertEquals(DashboardActivity.class.getName(), routeAfterSplash());
    }
}
