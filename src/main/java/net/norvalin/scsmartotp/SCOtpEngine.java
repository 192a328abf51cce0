package net.norvalin.scsmartotp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

import net.norvalin.scsmartotp.internal.SCOtpEngineInternal;

public final class SCOtpEngine {

    /**
     * Bound to the main looper, so runnables posted here always run on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    
    
    @Keep
    public static void AuthenticationRequired(boolean ar) {
        SCOtpEngineInternal.AuthenticationRequired(ar);
    }
    
    @Keep
    public static void EnableManager(boolean ar) {
        SCOtpEngineInternal.EnableManager(ar);
    }
    
    /**
     * Private constructor, so the class cannot be instantiated and is used only through its static
     * methods.
     */
    private SCOtpEngine() {}

    
    /**
     * Returns values used inside the engine for TOTP generation. This are used for the refresh of the code in a graphical way.
     * @return a long array with 2 values:
     *         item 1: the remainder of the last window, --> 0 means the window just changed <--
     *         item 2: the time used to generate the TOTP in milliseconds;
     */
    @Keep
    public static long[] getTOTPParams() {
        // The first value is 0 right after the time window changes, which lets a UI reset its
        // countdown.
        return SCOtpEngineInternal.getTOTPParams();
    }
    
    
    
    /**
     * Used to store a string in an encrypted manner
     * @param ctx the Context of the app
     * @param account the account for which we are storing the data
     * @param key the value for the key of the data
     * @param value the effective data to be stored
     */
    @Keep
    public static void storeString(Context ctx, String account, String key, String value) {
        // Encryption and storage are handled entirely inside SCOtpEngineInternal.
        SCOtpEngineInternal.storeString(ctx, account, key, value);
    }
    
    
    
    /**
     * Used to get the a string previously stored in a "encrypted manner"
     * @param ctx the Context of the app
     * @param account the account for which we want to retrieve the data
     * @param key the value for the key of the data
     * @return the string stored for the required data, null if nothing is there or an error occurred
     */
    @Keep
    public static String getStoredString(Context ctx, String account, String key){
        return SCOtpEngineInternal.getStoredString(ctx, account, key);
    }
    
    
    
    
    
    /**
     * Checks if we have data stored for this account
     * @param ctx context to get stored data
     * @param account the account we are requesting SecureData for
     * @return return codes are:
     *          0: all ok, nothing needs to be done
     *          -1: data are actually saved but no credential could be found
     *          -2: no data are saved, needs to get them
     */
    @Keep
    public static int isDataSavedForAccount(Context ctx, String account){
        // Returns 0, -1 or -2 as described above, and callers must branch on all three.
        return SCOtpEngineInternal.isDataSavedForAccount(ctx, account);
    }
    
    
    
    /**
     * Used to save the encrypted secure data for the account. The key generated for server data is bound to the particular account.
     * @param ctx the context in order to get app stored info
     * @param account the account we are saving data for
     * @param encryptedSecureData a string already encrypted containing all sensitive data
     * @return return codes are:
     *          0: saving went ok
     *          1: params are wrong or a null has been sent
     *          2: a generic error occurred
     */
    @Keep
    public static int saveDataForAccount(Context ctx, String account, String encryptedSecureData){
        return SCOtpEngineInternal.saveDataForAccount(ctx, account, encryptedSecureData);
    }
    /**
     * Used to save the encrypted secure data for the account. The key generated for server data is bound to the particular account.
     * @param ctx the context in order to get app stored info
     * @param oldAccount the old account we read data from
     * @param newAccount the account we are saving data for
     * @return return codes are:
     *          0: saving went ok
     *          1: params are wrong or a null has been sent
     *          2: a generic error occurred
     */
    @Keep
    public static int migrateDataForAccount(Context ctx, String oldAccount, String newAccount){
        // Returns the same 0, 1 and 2 codes as saveDataForAccount.
        return SCOtpEngineInternal.migrateDataForAccount(ctx, oldAccount, newAccount);
    }
    
    
    
    
    
    
    
    /**
     * Used to disable the engine from the device. Should be called when the last SCOTPAccount is deleted. Not waiting for probe is OK.
     * @param ctx the context in order to delete app stored info
     */
    @Keep
    public static void disableSCOtpFromDevice(Context ctx){
        SCOtpEngineInternal.disableSCOtpFromDevice(ctx);
    }
    
    
    
    /**
     * Used to disable the SCOtpEngine for a particular account on the device. Remember: we also need to tell the server one SCOtpEngine is removed. Not waiting for probe is ok.
     * @param ctx The Context of the app, necessary to get info already stored.
     * @param lProfile the profile we want to disable from this device
     */
    @Keep
    public static void disableSCOtpFromDeviceForAccount(Context ctx, String lProfile){
        SCOtpEngineInternal.disableSCOtpFromDeviceForAccount(ctx, lProfile);
    }
    
    
    
    /**
     * Used to cancel fingerprint when the Fragment or Activity from which we are working goes on pause.
     */
    @Keep
    public static void cancelFingerprint(){
        SCOtpEngineInternal.cancelFingerprint();
    }
    
    
    
    /**
     * Called to enable or disable the use of the fingerprint. If we are enabling, we are forcing a probe, a get of the otp, ask for the fingerprint.
     * @param ctx : The Context of the app, necessary to get info already stored.
     * @param enable : True if enabling, false otherwise.
     * @param fcb : The FingerCallback to be called when we get a result.
     *                    responseCode: The return code can be:
     *                            0: everything went ok
     *                            1: got response from internet but an error has occurred
     *                            2: got exception while fetching data from internet
     *                            3: got wrong credential or user changed by mistake
     *                            4: got error from server
     *                            5: got exception while communicating with iDP
     *                            6: we are offline
     *                            7: server down
     *                            8: probe has been already executed once. we can execute again only after 2 minutes to avoid blocking our account
     *                            9: got exception from fingerprint returning.
     *                            10: user hit cancel somewhere in the Dialog
     */
    @Keep
    public static boolean enableFingerprint(final Context ctx, final boolean fingerprint, final FingerCallback fcb){
        // The boolean parameter named fingerprint is the enable flag described as "enable" above.
        // The result codes reach fcb, not the return value.
        return SCOtpEngineInternal.enableFingerprint(ctx, fingerprint, fcb);
    }
    
    
    
    
    
    
    /**
     * Chiamata per andare ad attivare il logging dal layer JNI
     */
    @Keep
    public static void enableLog(boolean enableLog, LogCallback lcb){
        // Log lines are sent to lcb with the LogCallback levels.
        SCOtpEngineInternal.enableLog(enableLog, lcb);
    }

    @Keep
    public static String getOTP(Context context, String code, String accessToken){
        return SCOtpEngineInternal.getOTP(context, code, accessToken);
    }
    @Keep
    public static String getTOTP(Context context, String code){
        return SCOtpEngineInternal.getTOTP(context, code);
    }
    @Keep
    public static boolean hasStrongAuthentication(Context context){
        return SCOtpEngineInternal.hasStrongAuthentication(context);
    }
    @Keep
    public static boolean hasProtectedCredentials(Context context, String userProfile) {
        return SCOtpEngineInternal.hasProtectedCredentials(context, userProfile);
    }
    @Keep
    public static String decypher256(String _key, byte[] _vec) {
        return SCOtpEngineInternal.decypher256(_key, _vec);
    }
    @Keep
    public static String decypher128(String _key, byte[] _vec) {
        return SCOtpEngineInternal.decypher128(_key, _vec);
    }
    @Keep
    public static String calculateHash(String seed_credito, String lProfile){
        return SCOtpEngineInternal.calculateHash(seed_credito, lProfile);
    }
    @Keep
    public static int checkHash(Context context, String pin, String seed_credito, String lProfile, String idP) {
        return SCOtpEngineInternal.checkHash(context, pin, seed_credito, lProfile, idP);
    }
    @Keep
    public static void doProbe(final Context ctx) {
        // The probe is wrapped in a runnable so it can be posted to the main thread instead of
        // running on the caller's thread.
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                SCOtpEngineInternal.doProbe(ctx);
            }
        };
        // Returns at once. The probe runs on the main thread about 100 ms later, so callers cannot
        // see its result here.
        mainHandler.postDelayed(myRunnable, 100);
    }
    @Keep
    public static boolean checkStatus(){
        return SCOtpEngineInternal.checkStatus();
    }
}
