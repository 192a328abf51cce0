/*
 * Drives four page plugins through Bridge.exec with the JSON argument strings the page would send,
 * then checks what reaches the page through Bridge.results and what the activity starts. Dialog
 * tests find the plugin's dialog with ShadowDialog, press its buttons and idle the main looper so
 * the result is recorded before it is read. File and link tests read the intents the activity
 * started, which is why start clears those left over from the launch.
 */
package it.ixranor.nowbanking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The page plugins DatePicker, CustomFileWriter, NavigationManager and OpenExternalAppPlugin. */
@RunWith(RobolectricTestRunner.class)
public class PagePluginsTest {
    private Bridge app;

    @Before
    public void start() {
        // As on a device, the public folders lie under the external storage root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        app = Bridge.start();
        // Drops intents started during the launch, so getNextStartedActivity later returns only
        // what a plugin started, or null when none did, as the refusal test expects.
        shadowOf(app.activity).clearNextStartedActivities();
    }

    /**
     * Runs the work that button clicks posted to the main looper before a result is read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void datePickerReturnsThePickedDateAndEmptyOnCancel() throws Exception {
        app.exec("DatePicker", "date", "[{\"mode\":\"date\",\"date\":\"2021-3-7\",\"pulsanteOk\":\"Ok\",\"pulsanteAnnulla\":\"No\"}]");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month: 10 is November, which the plugin returns as
        // 2021-11-25.
        dialog.updateDate(2021, 10, 25);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2021-11-25", app.lastMessage());

        app.exec("DatePicker", "date", "[{\"mode\":\"date\",\"date\":\"2021-3-7\"}]");
        dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The page's 2021-3-7 opens in March, which the picker holds as month 2.
        assertEquals(2, dialog.getDatePicker().getMonth());
        // Without pulsanteAnnulla the negative button falls back to the app's cancel string.
        assertEquals(app.activity.getString(R.string.cancel), dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel still sends a result, the empty string, and dismisses the dialog.
        assertEquals("", app.lastMessage());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void timePickerReturnsTheTimeAndCloseHidesTheDateDialog() throws Exception {
        // In time mode the date string carries hour and minute after the day, 14 and 5 here.
        app.exec("DatePicker", "date", "[{\"mode\":\"time\",\"date\":\"2021-3-7-14-5\"}]");
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the minute is checked, padded to two digits and followed by another field.
        assertTrue(app.lastMessage(), app.lastMessage().contains(":05:"));
        app.exec("DatePicker", "date", "[{\"mode\":\"time\"}]");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(TimePickerDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("", app.lastMessage());

        // Arguments with no mode open a date dialog, which close then dismisses without any button
        // press.
        app.exec("DatePicker", "date", "[{}]");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        app.exec("DatePicker", "close", "[]");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fileWriterWritesUnderDownloadsAndOffersAViewer() throws Exception {
        // Base64.DEFAULT ends the encoding with a line break, so trim keeps it out of the JSON
        // string.
        String content = Base64.encodeToString("%PDF-1".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        app.exec("CustomFileWriter", "writeFile", "[\"statement.pdf\",\"" + content.trim() + "\"]");
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "statement.pdf");
        assertArrayEquals("%PDF-1".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        // After writing, the plugin offers the file through a chooser wrapping a view intent.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is handed out as a content URI of the app's provider under its downloads path,
        // not as a file path, and its type follows the .pdf name.
        assertEquals("content://it.ixranor.nowbanking.provider/downloads/statement.pdf", view.getData().toString());
        assertEquals("application/pdf", view.getType());

        String shorter = Base64.encodeToString("%PDF".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // A second, shorter write to the same name must replace the whole file: six bytes first,
        // then four, with no tail of the first left over.
        app.exec("CustomFileWriter", "writeFile", "[\"statement.pdf\",\"" + shorter + "\"]");
        assertEquals("%PDF", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void fileWriterRefusesANameOutsideDownloads() throws Exception {
        // The name climbs out of Downloads; nothing may be written beside it, no viewer offered,
        // and an error status reported.
        app.exec("CustomFileWriter", "writeFile", "[\"../escaped.pdf\",\"JVBERg==\"]");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertFalse(new File(downloads.getParentFile(), "escaped.pdf").exists());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        // getStatus returns an int, hence the ordinal; index 0 holds the only result of this test.
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.results.get(0).getStatus());
    }

    @Test
    public void navigationOpensTheLink() throws Exception {
        // exec returns true when the plugin handles the action, as with naviga, and false for an
        // unknown one.
        assertTrue(app.exec("NavigationManager", "naviga", "[\"https://bank.example/help\"]"));
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://bank.example/help", intent.getDataString());
        assertFalse(app.exec("NavigationManager", "other", "[]"));
    }

    @Test
    public void externalAppIsFoundAndOpenedOrTheStoreIsOpened() throws Exception {
        // Registers an installed app whose Main activity answers MAIN with LAUNCHER, so a launch
        // intent resolves for com.other.app but not for com.missing.app.
        PackageManager pm = app.activity.getPackageManager();
        ComponentName main = new ComponentName("com.other.app", "com.other.app.Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);

        app.exec("OpenExternalAppPlugin", "appExists", "[\"com.other.app\"]");
        // appExists answers through its string result, true or false.
        assertEquals("true", app.lastMessage());
        app.exec("OpenExternalAppPlugin", "appExists", "[\"com.missing.app\"]");
        assertEquals("false", app.lastMessage());

        // With the app installed, openApp starts its launcher activity; otherwise it opens the
        // second argument, the store link.
        app.exec("OpenExternalAppPlugin", "openApp", "[\"com.other.app\",\"market://details?id=com.other.app\"]");
        assertEquals(main, shadowOf(app.activity).getNextStartedActivity().getComponent());
        app.exec("OpenExternalAppPlugin", "openApp", "[\"com.missing.app\",\"market://details?id=com.missing.app\"]");
        assertEquals("market://details?id=com.missing.app", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }
}
