/*
 * Starts the app through Bridge and checks the hand-over: the content activity loads the local
 * index page, each plugin entry is bound to that activity, the expected services are registered,
 * no load error shows after Cordova's timeout, and the launcher finishes.
 */
package it.ixranor.nowbanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobileBankingTest {

    @Test
    public void launcherOpensThePageWithEveryPluginOfConfigXml() throws Exception {
        Bridge app = Bridge.start();

        assertEquals("https://localhost/index.html", shadowOf(app.activity.viewGenerale).getLastLoadedUrl());
        List<String> services = new ArrayList<>();
        for (PluginEntry entry : app.plugins().getPluginEntries()) {
            services.add(entry.service);
            // Each plugin's cordova field must be the content activity itself, not the launcher.
            assertSame(app.activity, app.plugins().getPlugin(entry.service).cordova);
        }
        // containsAll lets config.xml declare more services; on failure the message lists the ones
        // found.
        assertTrue(services.toString(), services.containsAll(List.of("Menu", "DatePicker", "CustomFileWriter",
                "NavigationManager", "OpenExternalAppPlugin", "RSAAdaptiveAutheticationCollector", "IDSignVidSelfieWrapper")));

        // Past Cordova's 20 s load timeout the loaded page shows no "Application Error".
        Thread.sleep(21000);
        // The sleep let real time pass beyond the timeout; idling then runs whatever was posted to
        // the main looper, so an error dialog would be showing by now.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(app.activity.isFinishing());
        // The launcher leaves the back stack once it has handed over.
        assertTrue(Robolectric.buildActivity(MobileBanking.class).setup().get().isFinishing());
    }
}
