package net.norvalin.idsignvidselfie;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.text.TextRecognizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A loader of IDSignVideoSelfie . Be sure to Init the IDSignVidLoader with a valid license before
 * Getting any instance the the SDK;
 */
public class IDSignVidLoader {

    private static final String TAG = "IVSLoader";
    private static String hubUrl;
    private static String license;
    private static IDSignVidUploader uploader;
    private static InitListener listener;
    static String token;

    /**
     * Use this method to pass a license and mark the SDK ready to be used. This method MUST be
     * called before trying getUploaderInstance
     *
     * @param license  A valid IVS license
     * @param hubUrl   The Hub application server url
     * @param listener The listener. in case of success, token has been aquired and SDK can be used.
     * @return True if the license has passed initial verification and no exception occurred.
     */
    public static boolean initWithLicense(String license, String hubUrl, InitListener
            listener) {
        // The listener is stored before any check, so a later initialization replaces the one that
        // getToken's callbacks report to.
        IDSignVidLoader.listener = listener;
        if (licenseLocalCheck(license)) {
            IDSignVidLoader.license = license;
            IDSignVidLoader.hubUrl = hubUrl;
            // true only means the token request was started. Whether it worked is reported later
            // through the listener.
            Credentials c = parseLicense(license);
            if (c != null) {
                getToken(c);
                return true;
            }
        } else {
            Log.w(TAG, "license syntax incorrect");
            return false;
        }
        // Reached only when parseLicense fails. In that case no token request is sent and the
        // listener is never called.
        return false;
    }

    /**
     * The device OS and model headers are set on RestTask for all requests, then the credentials
     * are exchanged for a token with a password grant.
     */
    static void getToken(Credentials c) {

        String eqos = "Android " + Build.VERSION.RELEASE;
        String eq = Build.MANUFACTURER + " " + Build.MODEL;
        // eqos always starts with "Android ", so this check always passes.
        if (eqos != null && !eqos.isEmpty())
            RestTask.setCommonHeader("User-Equipment-OS", eqos);
        if (eq != null && !eq.isEmpty())
            RestTask.setCommonHeader("User-Equipment", eq);
        //noinspection unchecked
        new RestTask(hubUrl, "/api/license/token", RestTask.RestMethod.POST,
                new RestTask.ConnectionResultHandler() {

                    @Override
                    public void taskCanceled(String serverReply, Exception e) {
                        String cancelMsg = "connection task canceled";
                        if (serverReply != null)
                            cancelMsg += "\nwith result: " + serverReply;
                        if (e != null)
                            cancelMsg += "\ndue to error: " + e.getMessage();
                        listener.onFailure(cancelMsg);
                    }

                    @Override
                    public void taskCompleted(String serverReply, int responseCode) {
                        // A 200 reply with a null body calls neither listener method, so the
                        // caller never gets a result.
                        if (responseCode == 200) {
                            if (serverReply != null) {
                                try {
                                    JSONObject o = new JSONObject(serverReply);
                                    // If access_token is missing or not a string, JSONException or
                                    // ClassCastException is thrown. Only JSONException is caught
                                    // and reported as a failure.
                                    token = (String) o.get("access_token");
                                    Log.d(TAG, "license verified with success");
                                    listener.onSuccess();
                                } catch (JSONException e) {
                                    Log.e(TAG, e.toString());
                                    listener.onFailure("error parsing token");
                                }
                            }
                        } else {
                            listener.onFailure("http status " + responseCode);
                        }
                    }
                })
                .execute(
                        "grant_type", "password",
                        "username", c.getUsername(),
                        "password", c.getPassword());
    }

    private static Credentials parseLicense(String license) {
        Credentials c ;
        try {
            // The first 8 characters are the username and the rest is the password. A license
            // shorter than 8 characters throws, and null is returned.
            String username = license.substring(0, 8);
            String pwd = license.substring(8);
            c = new Credentials(username, pwd);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            c = null;
        }
        return c;
    }

    /**
     * Gets the IDSignUploader instance that can be used to configure the IDSignVideoSelfie SDK
     *
     * @param ctx The context to be used to create the uploader instance. A reference to the Activity should be passed to init the sdk and
     *            use it for, at least, upload requests.
     * @return The instance of ivs sdk.
     * @throws ModuleNotOperationalException              -- if the mobile vision module has not
     *                                                    been installed yet.
     * @throws HardwareRequirementsNotMetException        -- if a required hardware device like a
     *                                                    camera is not present.
     * @throws GooglePlayServicesNotAvailableException    -- if the Play services apk not present
     *                                                    in the device.
     * @throws SDKNotInitializedException                 -- if @Code #initWithLicense(String,
     * String, InitListener) has not been called.
     */
    public static IDSignVidUploader getUploaderInstance(Activity ctx)
            throws ModuleNotOperationalException,
            HardwareRequirementsNotMetException,
            GooglePlayServicesNotAvailableException,
            SDKNotInitializedException {

        // token is set only by a successful token reply, so this also fails while that request is
        // still pending.
        if(token == null)
            throw new SDKNotInitializedException("Call IDSignVidLoader.Init , with a valid license key first");

        // The vision module is checked first, then Play Services.
        boolean operational = isMobileVisionOperational(ctx);

        if (!isGooglePlayServicesAvailable(ctx)) {
            throw new GooglePlayServicesNotAvailableException("Goggle Play Services not installed " +
                    "or out of date");
        }

        if (!operational) {
            throw new ModuleNotOperationalException("mobile vision module has not been installed " +
                    "yet. Be sure device storage is not full and try again later.");
        }
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            throw new HardwareRequirementsNotMetException("Front facing camera not found");
        }

        // Each call replaces the stored uploader with a new instance.
        uploader = new IDSignVidUploader(hubUrl , ctx);

        return uploader;

    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it does not, display
     * a dialog that allows users to download the APK from the Google Play Store or enable it in
     * the device's system settings.
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // Returns false for any result other than SUCCESS. A dialog is shown only when the user
        // can fix the problem; 2404 is the request code passed to it.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, 2404).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Accepts every license, so the syntax-warning branch in initWithLicense is never reached.
     */
    private static boolean licenseLocalCheck(String license) {
        return true;
    }

    public static boolean isMobileVisionOperational(Context context) {
        FaceDetector frontCameraDetector = new FaceDetector
                .Builder(context)
                .build();
        TextRecognizer texRec = new TextRecognizer.Builder(context).build();
        // Both the face detector and the text recognizer must be ready.
        boolean operational = frontCameraDetector.isOperational() && texRec.isOperational();
        frontCameraDetector.release();
        texRec.release();
        return operational;
    }

    private static class Credentials {

        private String password;
        private String username;

        public Credentials(String username, String password) {
            this.password = password;
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public String getUsername() {
            return username;
        }
    }

    /**
     * Receives the result of the token request started by initWithLicense.
     */
    public interface InitListener {
        void onSuccess();

        void onFailure(String message);
    }

    public static class ModuleNotOperationalException extends Exception {
        ModuleNotOperationalException(String message) {
            super(message);
        }
    }

    public static class HardwareRequirementsNotMetException extends Exception {
        public HardwareRequirementsNotMetException(String message) {
            super(message);
        }
    }

    public static class GooglePlayServicesNotAvailableException extends Exception {
        GooglePlayServicesNotAvailableException(String message) {
            super(message);
        }
    }

    public static class SDKNotInitializedException extends Exception {
        public SDKNotInitializedException(String message) {
            super(message);
        }
    }
}
