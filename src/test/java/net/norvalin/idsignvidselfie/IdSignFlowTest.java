package net.norvalin.idsignvidselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.renvovia.plugins.idsignvidselfiewrapper.IDSignVidSelfieWrapper;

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

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standins.IdHubServer;

/** Job H: the ID documents acquired and uploaded through the plugin, with the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdSignFlowTest {
    private static final String FISCAL_CODE = "RSSMRA80A01H501U";
    private static final String LAYOUT = "\"700\",\"80\",\"0\",\"0\",\"60\",\"40\",\"360\",\"2\",\"16\",\"false\"]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private IdHubServer hub;
    private Bridge app;

    @Before
    public void device() throws Exception {
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        DeviceCamera.picture = BitmapUtilTest.jpeg(64, 48, 1, folder.newFile("shot.jpg"));
        hub = IdHubServer.start();
        hub.addSession("S-1", new JSONArray("[{\"id\":\"CI\",\"name\":\"Carta d'identità\",\"userId\":\"" + FISCAL_CODE + "\","
                + "\"resources\":[{\"id\":\"CI-F\",\"description\":\"Fronte\"}]},"
                + "{\"id\":\"TS\",\"name\":\"Tessera sanitaria\",\"userId\":\"" + FISCAL_CODE + "\",\"isOptional\":true,"
                + "\"resources\":[{\"id\":\"TS-F\",\"description\":\"Fronte\"}]}]"));
        app = Bridge.start();
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
    }

    @After
    public void stop() {
        hub.close();
        IDSignVidLoader.token = null;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void licenceIsRefusedByTheHub() throws Exception {
        app.exec("IDSignVidSelfieWrapper", "init", "[\"abc\",\"" + hub.url() + "\"," + LAYOUT);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.results.isEmpty());

        app.exec("IDSignVidSelfieWrapper", "init", "[\"USER0001secret\",\"" + hub.url() + "\"," + LAYOUT);
        await(() -> !app.results.isEmpty());
        assertTrue(app.lastMessage(), app.lastMessage().startsWith("connection task canceled"));
        assertTrue(app.lastMessage(), app.lastMessage().contains("401"));
    }

    /** Picks the document, takes its picture by hand and waits for the upload's answer. */
    private void acquire(int document) throws Exception {
        AlertDialog picker = dialog();
        ListView list = picker.getListView();
        list.performItemClick(list.getAdapter().getView(document, null, list), document, document);
        shadowOf(Looper.getMainLooper()).idle();
        CameraSourcePreview preview = app.activity.findViewById(R.id.camera_preview);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        DeviceCamera.deliverFrame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scatto manuale", app.lastMessage());

        int before = app.results.size();
        app.exec("IDSignVidSelfieWrapper", "takePictureManuallySDK", "[]");
        assertEquals("[\"" + IDSignVidSelfieWrapper.instance.sessionResourceGroups[document].name + "\",\"Fronte\",\"manu\"]",
                app.results.get(before).getMessage());
    }

    @Test
    public void documentsAreAcquiredAndUploadedUntilTheSessionIsComplete() throws Exception {
        assertTrue(app.exec("IDSignVidSelfieWrapper", "checkVision", "[]"));
        assertEquals("OK", app.lastMessage());
        app.exec("IDSignVidSelfieWrapper", "init", "[\"USER0001secret\",\"" + hub.url() + "\"," + LAYOUT);
        await(() -> app.results.size() == 2);
        // Behind the licence check: the token a successful reply would carry.
        IDSignVidLoader.token = "hub-token";
        ((IDSignVidSelfieWrapper) app.plugins().getPlugin("IDSignVidSelfieWrapper")).onSuccess();
        assertNotNull(IDSignVidSelfieWrapper.instance);

        app.exec("IDSignVidSelfieWrapper", "initSession", "[\"S-1\",\"" + FISCAL_CODE.toLowerCase() + "\"]");
        await(() -> dialog() != null && dialog().getListView() != null && dialog().getListView().getCount() == 2);

        acquire(0);
        await(() -> hub.uploadedPart("S-1", "CI", "CI-F") != null && dialog().isShowing()
                && dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Continua"));
        assertEquals((byte) 0xD8, hub.uploadedPart("S-1", "CI", "CI-F")[1]);
        assertTrue(IDSignVidSelfieWrapper.instance.sessionResourceGroups[0].isLoaded);

        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        acquire(1);
        await(() -> "true".equals(app.lastMessage()));
        assertNotNull(hub.uploadedPart("S-1", "TS", "TS-F"));
    }
}
