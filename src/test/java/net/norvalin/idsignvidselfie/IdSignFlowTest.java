/*
 * Runs the ID document plugin end to end under Robolectric: cameras are declared on the shadow,
 * DeviceCamera answers preview and shutter calls, IdHubServer holds the sessions and receives the
 * uploads, and Bridge calls the plugin as the page does. Each flow opens a session behind the
 * licence check, picks a document in the picker dialog, feeds preview frames or snaps by hand,
 * confirms the picture and waits for the hub to hold the upload. Because work runs on background
 * threads and delayed tasks, the helpers poll the main looper with await rather than idling once.
 * The last test checks RestTask's encoding against a plain HttpServer.
 */
package net.norvalin.idsignvidselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.renvovia.plugins.idsignvidselfiewrapper.IDSignVidSelfieWrapper;
import com.sun.net.httpserver.HttpServer;

import it.ixranor.nowbanking.Bridge;
import it.ixranor.nowbanking.R;

import net.norvalin.idsignvidselfie.camera.CameraSourcePreview;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standins.IdHubServer;

/** The ID documents acquired and uploaded through the plugin, with the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdSignFlowTest {
    /**
     * The userId of every group; openSession passes it lowercased, and the documents are still
     * expected in the picker.
     */
    private static final String FISCAL_CODE = "RSSMRA80A01H501U";
    /**
     * The init arguments after the licence and hub URL, closing the JSON array, so a call appends
     * it straight after the URL and its comma.
     */
    private static final String LAYOUT = "\"700\",\"80\",\"0\",\"0\",\"60\",\"40\",\"360\",\"2\",\"16\",\"false\"]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private IdHubServer hub;
    private Bridge app;

    @Before
    public void device() throws Exception {
        // Both cameras report a sensor turned 90 degrees, the orientation
        // DeviceCamera.deliverFrame paints its frames for.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Every shot returns this 64x48 JPEG tagged with normal orientation.
        DeviceCamera.picture = BitmapUtilTest.jpeg(64, 48, 1, folder.newFile("shot.jpg"));
        hub = IdHubServer.start();
        // Session S-1 holds two groups, the second optional, each with one Fronte part.
        hub.addSession("S-1", new JSONArray("[{\"id\":\"CI\",\"name\":\"Carta d'identità\",\"userId\":\"" + FISCAL_CODE + "\","
                + "\"resources\":[{\"id\":\"CI-F\",\"description\":\"Fronte\"}]},"
                + "{\"id\":\"TS\",\"name\":\"Tessera sanitaria\",\"userId\":\"" + FISCAL_CODE + "\",\"isOptional\":true,"
                + "\"resources\":[{\"id\":\"TS-F\",\"description\":\"Fronte\"}]}]"));
        app = Bridge.start();
        // The front camera is declared on the app's package manager before any plugin call.
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
    }

    @After
    public void stop() {
        hub.close();
        // token is static, so it is cleared to keep one test's token from reaching the next.
        IDSignVidLoader.token = null;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idling plus a 10 ms sleep, about ten seconds, so background HTTP
        // work has real time to finish and post back.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold once the rounds run out.
        assertTrue(condition.getAsBoolean());
    }

    private static AlertDialog dialog() {
        // Null before any dialog has shown, which is why callers test for null first.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void licenceIsRefusedByTheHub() throws Exception {
        // An abc licence gets no result at all within 300 ms, while the longer one reaches the
        // hub, which refuses it with status 401.
        app.exec("IDSignVidSelfieWrapper", "init", "[\"abc\",\"" + hub.url() + "\"," + LAYOUT);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.results.isEmpty());

        app.exec("IDSignVidSelfieWrapper", "init", "[\"USER0001secret\",\"" + hub.url() + "\"," + LAYOUT);
        await(() -> !app.results.isEmpty());
        assertTrue(app.lastMessage(), app.lastMessage().startsWith("connection task canceled"));
        assertTrue(app.lastMessage(), app.lastMessage().contains("401"));
    }

    /** The plugin started behind the licence check, with the session's documents in the picker. */
    private void openSession(String session, int documents) throws Exception {
        // results keeps growing across calls, so the wait compares against the count taken before
        // init.
        int before = app.results.size();
        app.exec("IDSignVidSelfieWrapper", "init", "[\"USER0001secret\",\"" + hub.url() + "\"," + LAYOUT);
        // This is the licence the hub refuses, so the wait ends on that error; the success path is
        // then entered by hand.
        await(() -> app.results.size() > before);
        // Behind the licence check: the token a successful reply would carry.
        IDSignVidLoader.token = "hub-token";
        ((IDSignVidSelfieWrapper) app.plugins().getPlugin("IDSignVidSelfieWrapper")).onSuccess();
        assertNotNull(IDSignVidSelfieWrapper.instance);
        app.exec("IDSignVidSelfieWrapper", "initSession", "[\"" + session + "\",\"" + FISCAL_CODE.toLowerCase() + "\"]");
        // Waits until the picker dialog lists exactly the session's documents, which happens only
        // after the hub has replied.
        await(() -> dialog() != null && dialog().getListView() != null && dialog().getListView().getCount() == documents);
    }

    /** Taps an item of the list that the latest dialog shows. */
    private static void choose(int item) {
        ListView list = dialog().getListView();
        // performItemClick needs a row view, so the adapter builds one for that position.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the document in the picker; the camera starts once the preview's surface exists. */
    private void pick(int document) {
        choose(document);
        CameraSourcePreview preview = app.activity.findViewById(R.id.camera_preview);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // The fake holder does not announce the surface on its own, so each registered callback is
        // told directly, which lets the camera open.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** Shows the camera a frame, waits for the manual-snap offer, accepts it and takes the picture. */
    private void snapByHand(int[]... marks) throws Exception {
        DeviceCamera.deliverFrame(marks);
        // Advances the looper clock by 16 seconds so the delayed manual-snap offer shows, with no
        // real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // The negative button accepts manual snapping, which the page hears as Scatto manuale.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scatto manuale", app.lastMessage());
        // The shot goes to DeviceCamera.takePicture, which hands back the prepared JPEG.
        app.exec("IDSignVidSelfieWrapper", "takePictureManuallySDK", "[]");
    }

    /** Presses a button of the picture's confirmation. */
    private static void confirm(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the document, takes its picture by hand, confirms it and waits for the upload's answer. */
    private void acquire(int document) throws Exception {
        pick(document);
        snapByHand();
        confirm(AlertDialog.BUTTON_POSITIVE);
        // The page hears the group name, the part's description and manu for a shot taken by hand.
        assertEquals("[\"" + IDSignVidSelfieWrapper.instance.sessionResourceGroups[document].name + "\",\"Fronte\",\"manu\"]",
                app.lastMessage());
    }

    @Test
    public void documentsAreAcquiredAndUploadedUntilTheSessionIsComplete() throws Exception {
        // checkVision is handled and answers OK before any session exists.
        assertTrue(app.exec("IDSignVidSelfieWrapper", "checkVision", "[]"));
        assertEquals("OK", app.lastMessage());
        openSession("S-1", 2);

        acquire(0);
        // The upload runs in the background; the dialog offering Continua shows the hub accepted
        // it.
        await(() -> hub.uploadedPart("S-1", "CI", "CI-F") != null && dialog().isShowing()
                && dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Continua"));
        // Byte 1 of a JPEG is 0xD8, the second byte of its start marker, so the hub received image
        // data.
        assertEquals((byte) 0xD8, hub.uploadedPart("S-1", "CI", "CI-F")[1]);
        assertTrue(IDSignVidSelfieWrapper.instance.sessionResourceGroups[0].isLoaded);

        // Continua returns to the picker for the second, optional document.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        acquire(1);
        // The page is told true once every group is loaded.
        await(() -> "true".equals(app.lastMessage()));
        assertNotNull(hub.uploadedPart("S-1", "TS", "TS-F"));
    }

    @Test
    public void selfieIsTakenByHandFromAFaceAndByItselfWithTheDocumentBeside() throws Exception {
        // Marks follow deliverFrame's layout: 35 to 65 percent across, 15 to 45 down, with Y 170,
        // Cr 150 and Cb 110.
        int[] face = {35, 15, 65, 45, 170, 150, 110};
        // Two dark bands of neutral colour, 30 to 70 percent across and 3 percent tall, at 70 and
        // 80 percent down.
        int[][] documentLines = {{30, 70, 70, 73, 30, 128, 128}, {30, 80, 70, 83, 30, 128, 128}};
        hub.addSession("S-2", new JSONArray("[{\"id\":\"SC\",\"name\":\"Selfie con carta\",\"userId\":\"" + FISCAL_CODE + "\","
                + "\"resources\":[{\"id\":\"SC-1\",\"description\":\"Selfie con documento\"}]},"
                + "{\"id\":\"ST\",\"name\":\"Selfie con tessera\",\"userId\":\"" + FISCAL_CODE + "\","
                + "\"resources\":[{\"id\":\"ST-1\",\"description\":\"Selfie con documento\"}]}]"));
        openSession("S-2", 2);

        pick(0);
        // With only the face in view, this shot is taken by hand.
        snapByHand(face);
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[\"Selfie con carta\",\"Selfie con documento\",\"manu\"]", app.lastMessage());
        await(() -> hub.uploadedPart("S-2", "SC", "SC-1") != null && dialog().isShowing()
                && dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Continua"));
        confirm(AlertDialog.BUTTON_POSITIVE);

        pick(1);
        // Frames go in until the preview callback is removed, at most five, so the automatic shot
        // can fire on the face plus the bands.
        for (int i = 0; i < 5 && DeviceCamera.previewing != null; i++) {
            DeviceCamera.deliverFrame(face, documentLines[0], documentLines[1]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        confirm(AlertDialog.BUTTON_POSITIVE);
        // auto marks a shot taken without the hand.
        assertEquals("[\"Selfie con tessera\",\"Selfie con documento\",\"auto\"]", app.lastMessage());
        await(() -> "true".equals(app.lastMessage()));
        assertNotNull(hub.uploadedPart("S-2", "ST", "ST-1"));
    }

    @Test
    public void chosenTypeGoesToTheHubAndRedoTakesThePartAgain() throws Exception {
        // Two allowed types make the plugin ask for one before the camera; the second list item,
        // Passaporto, is chosen after the pick.
        JSONArray groups = new JSONArray("[{\"id\":\"DI\",\"name\":\"Documento d'identità\",\"userId\":\"" + FISCAL_CODE + "\","
                + "\"allowedTypes\":[\"Carta d'identità\",\"Passaporto\"],"
                + "\"resources\":[{\"id\":\"DI-F\",\"description\":\"Fronte\"},{\"id\":\"DI-R\",\"description\":\"Retro\"}]}]");
        hub.addSession("S-3", groups);
        openSession("S-3", 1);

        pick(0);
        assertEquals(2, dialog().getListView().getCount());
        choose(1);
        snapByHand();
        // The neutral button redoes the shot, so nothing is uploaded until the second picture is
        // confirmed.
        confirm(AlertDialog.BUTTON_NEUTRAL);
        snapByHand();
        assertNull(hub.uploadedPart("S-3", "DI", "DI-F"));
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[\"Documento d'identità\",\"Fronte\",\"manu\"]", app.lastMessage());

        // The next part is announced before the camera starts again.
        await(() -> dialog().isShowing() && dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        // The announcement names the next part, Retro, and its group; its positive button starts
        // the camera again.
        assertEquals("Ora fotografa: Retro di Documento d'identità.", shadowOf(dialog()).getMessage().toString());
        confirm(AlertDialog.BUTTON_POSITIVE);
        snapByHand();
        confirm(AlertDialog.BUTTON_POSITIVE);
        await(() -> "true".equals(app.lastMessage()));
        assertNotNull(hub.uploadedPart("S-3", "DI", "DI-R"));
        // The hub records the type in the group that addSession handed it.
        assertEquals("Passaporto", groups.getJSONObject(0).getString("currentType"));
    }

    @Test
    public void requestValuesReachTheServerWhole() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free loopback port, read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Records the raw query and raw body of each request, joined by a space.
            received.add(exchange.getRequestURI().getRawQuery() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // A handler that does nothing: only what the server received is checked.
        RestTask.ConnectionResultHandler handler = new RestTask.ConnectionResultHandler() {
            @Override
            public void taskCompleted(String result, int responseCode) {
            }

            @Override
            public void taskCanceled(String error, Exception exception) {
            }
        };
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        RestTask form = new RestTask(url, "/form", RestTask.RestMethod.POST, handler);
        form.setQueryParameter("causale", "rata 3/12 & saldo");
        // Name-value pairs become a form body: spaces turn into +, & and / are escaped, and ò is
        // sent as its UTF-8 bytes %C3%B2, as the assertion shows.
        form.execute("nome", "Niccolò & C.", "iban", "IT60 X054");
        await(() -> received.size() == 1);
        // A single argument is sent as the body as it stands, without form encoding.
        new RestTask(url, "/raw", RestTask.RestMethod.POST, handler).execute("{\"nome\":\"Niccolò\"}");
        await(() -> received.size() == 2);
        server.stop(0);

        assertEquals("causale=rata+3%2F12+%26+saldo nome=Niccol%C3%B2+%26+C.&iban=IT60+X054", received.get(0));
        // The raw query prints as null when there is none, so the check starts at the joining
        // space.
        assertEquals(" {\"nome\":\"Niccolò\"}", received.get(1).substring(received.get(1).indexOf(' ')));
    }
}
