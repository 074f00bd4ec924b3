/*
 * Checks the app's entry point: the launcher resolves to Activity000, whose list holds eighteen
 * screen titles, and starting that activity reports a screen view to the analytics tracker.
 */
package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RootScreenTest {

    @Test
    public void launcherOpensRootWithEighteenScreens() throws Exception {
        Activity root = StartApp.launch();
        assertTrue(root instanceof Activity000);
        ListView list = (ListView) root.findViewById(R.id.list);
        assertEquals(18, list.getCount());
        assertEquals("Radio 84223", list.getItemAtPosition(0));
        assertEquals("Page 59057", list.getItemAtPosition(17));
    }

    @Test
    public void startAndStopReachAnalyticsAsScreenView() {
        // b is read before setup and must be one higher afterwards and back to its start value
        // after pause and stop; the last recorded hit must be an appview naming Activity000.
        com.google.analytics.tracking.android.l tracker =
                com.google.analytics.tracking.android.l.a(RuntimeEnvironment.getApplication());
        int active = tracker.b;
        ActivityController<Activity000> controller = Robolectric.buildActivity(Activity000.class).setup();
        Map<String, String> hit = tracker.hits.get(tracker.hits.size() - 1);
        assertEquals("appview", hit.get("&t"));
        assertEquals(Activity000.class.getCanonicalName(), hit.get("&cd"));
        assertEquals(active + 1, tracker.b);
        controller.pause().stop();
        assertEquals(active, tracker.b);
    }
}
