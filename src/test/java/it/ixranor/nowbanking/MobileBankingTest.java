package it.ixranor.nowbanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobileBankingTest {

    @Test
    public void launcherOpensThePageWithEveryPluginOfConfigXml() {
        Bridge app = Bridge.start();

        assertEquals("https://localhost/index.html", shadowOf(app.activity.viewGenerale).getLastLoadedUrl());
        List<String> services = new ArrayList<>();
        for (PluginEntry entry : app.plugins().getPluginEntries()) {
            services.add(entry.service);
            assertSame(app.activity, app.plugins().getPlugin(entry.service).cordova);
        }
        assertTrue(services.toString(), services.containsAll(List.of("Menu", "DatePicker", "CustomFileWriter",
                "NavigationManager", "OpenExternalAppPlugin", "RSAAdaptiveAutheticationCollector", "IDSignVidSelfieWrapper")));
    }
}
