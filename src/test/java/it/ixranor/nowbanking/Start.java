/*
 * Boots the app as the other tests do while the ID hub and SafetyNet validation servers run, then
 * prints the started activity, the loaded page, each registered plugin service with its class, and
 * the servers' URLs.
 */
package it.ixranor.nowbanking;

import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.IdHubServer;
import standins.SafetyNetValidationServer;

/**
 * The start command (see README): the app started from its launcher under Robolectric, with the
 * stand-in servers up, printing what the screen holds. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // try-with-resources closes both servers once the printout is done; the access key comes
        // from the safetynet.accessKey system property, falling back to access.
        try (IdHubServer hub = IdHubServer.start();
             SafetyNetValidationServer safetyNet = SafetyNetValidationServer.start(System.getProperty("safetynet.accessKey", "access"))) {
            Bridge app = Bridge.start();
            // The report is built whole and printed in one call.
            StringBuilder screen = new StringBuilder();
            screen.append("Activity: ").append(app.activity.getClass().getName()).append('\n');
            screen.append("Page: ").append(shadowOf(app.activity.viewGenerale).getLastLoadedUrl()).append('\n');
            screen.append("Plugins:\n");
            for (PluginEntry entry : app.plugins().getPluginEntries()) {
                screen.append("  ").append(entry.service).append(" -> ")
                        .append(app.plugins().getPlugin(entry.service).getClass().getName()).append('\n');
            }
            screen.append("ID hub stand-in: ").append(hub.url()).append('\n');
            screen.append("SafetyNet validation stand-in: ").append(safetyNet.url()).append('\n');
            System.out.print(screen);
        }
    }
}
