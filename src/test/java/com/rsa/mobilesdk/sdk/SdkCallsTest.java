/*
 * Robolectric tests of VerifyApps, AESCipher and RSACipher through their public calls. await runs
 * the main looper until idle and then reads an AtomicReference, so listeners that deliver on the
 * main thread have run. The VerifyApps test follows the enabled state before and after enabling,
 * lists harmful apps and expects calls after release to throw. The cipher tests round-trip text
 * and expect another key to fail.
 */
package com.rsa.mobilesdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNetClient;
import com.rsa.mobilesdk.sdk.crypto.AESCipher;
import com.rsa.mobilesdk.sdk.crypto.RSACipher;
import com.rsa.mobilesdk.sdk.verifyapps.VerifyApps;
import com.rsa.mobilesdk.sdk.verifyapps.VerifyAppsApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.atomic.AtomicReference;

/** VerifyApps, AESCipher and RSACipher through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

    /**
     * Returns null, or the previous value, if the listener has not been called.
     */
    private static <T> T await(AtomicReference<T> result) {
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    @Test
    public void verifyAppsReportsItsStateAndTheHarmfulApps() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo harmful = new PackageInfo();
        harmful.packageName = "com.fake.bank";
        shadowOf(context.getPackageManager()).installPackage(harmful);
        // Two packages are flagged but only one is installed, and the list is expected to hold
        // just the installed one.
        SafetyNetClient.addHarmfulPackage("com.fake.bank", 4);
        SafetyNetClient.addHarmfulPackage("com.not.installed", 4);
        VerifyApps verifyApps = VerifyApps.getInstance(context);

        AtomicReference<VerifyAppsApi.VerifyAppsResponse> state = new AtomicReference<>();
        // One listener serves every call, and each result overwrites the reference, so each assert
        // reads the latest answer.
        VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse> stateListener = state::set;
        verifyApps.isVerifyAppsEnabled(stateListener);
        assertTrue(await(state).getStatus());
        // Disabled at first; after enableVerifyApps with status RSA-200, it reads as enabled.
        assertFalse(state.get().isVerifyAppsEnabled());
        verifyApps.enableVerifyApps(stateListener);
        assertEquals("RSA-200", await(state).getStatusCode());
        verifyApps.isVerifyAppsEnabled(stateListener);
        assertTrue(await(state).isVerifyAppsEnabled());

        AtomicReference<VerifyAppsApi.HarmfulAppsResponse> apps = new AtomicReference<>();
        VerifyAppsApi.OnCompleteListener<VerifyAppsApi.HarmfulAppsResponse> appsListener = apps::set;
        verifyApps.listHarmfulApps(appsListener);
        assertEquals(1, await(apps).getHarmfulAppsList().size());
        assertEquals("com.fake.bank", apps.get().getHarmfulAppsList().get(0).apkPackageName);

        verifyApps.releaseResources();
        try {
            verifyApps.listHarmfulApps(appsListener);
            fail("released");
        } catch (IllegalArgumentException expected) {
            // As the code says: a released wrapper refuses further calls.
        }
    }

    @Test
    public void aesRoundTripsAndRefusesAnotherKey() throws Exception {
        // The result bundles the ciphertext with the generated key and IV that decryptPayload
        // needs back.
        AESCipher.AESCryptoResponse sealed = AESCipher.encryptPayload("IBAN IT60X0542811101000000123456", AESCipher.DEFAULT_TRANSFORMATION);
        assertNotEquals("IBAN IT60X0542811101000000123456", sealed.getFormatedString());
        assertEquals("IBAN IT60X0542811101000000123456", AESCipher.decryptPayload(sealed.getFormatedString(),
                sealed.getAesSecretKey(), sealed.getIv(), AESCipher.DEFAULT_TRANSFORMATION));

        // A key from an unrelated encryption.
        String otherKey = AESCipher.encryptPayload("x", AESCipher.DEFAULT_TRANSFORMATION).getAesSecretKey();
        try {
            // Either outcome is accepted: a GeneralSecurityException, or text that differs from
            // the original.
            String wrong = AESCipher.decryptPayload(sealed.getFormatedString(), otherKey, sealed.getIv(), AESCipher.DEFAULT_TRANSFORMATION);
            assertNotEquals("IBAN IT60X0542811101000000123456", wrong);
        } catch (GeneralSecurityException expected) {
            // Bad padding under another key.
        }
    }

    @Test
    public void rsaRoundTripsLongTextAndRefusesAnotherKey() throws Exception {
        RSACipher cipher = new RSACipher(RSACipher.RSA_DEFAULT_KEY_SIZE, RSACipher.DEFAULT_TRANSFORMATION);
        KeyPair keys = cipher.generateKeyPair();
        // The default key size gives a 2048-bit modulus, which is 256 bytes.
        assertEquals(2048, ((RSAPublicKey) keys.getPublic()).getModulus().bitLength());
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String privateKey = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP);
        // 10 parts of 11 characters plus 30 of 12 give 470 characters, longer than one 256-byte
        // RSA block.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("bonifico ").append(i).append(';');
        }

        // encryptToBytes returns raw bytes, and decrypt takes a Base64 string, hence the encoding.
        String sealed = Base64.encodeToString(cipher.encryptToBytes(text.toString(), publicKey), Base64.NO_WRAP);
        assertEquals(text.toString(), cipher.decrypt(sealed, privateKey));
        // The same long text also round-trips with OAEP padding.
        RSACipher oaep = new RSACipher(RSACipher.RSA_DEFAULT_KEY_SIZE, "RSA/ECB/OAEPPadding");
        String sealedOaep = Base64.encodeToString(oaep.encryptToBytes(text.toString(), publicKey), Base64.NO_WRAP);
        assertEquals(text.toString(), oaep.decrypt(sealedOaep, privateKey));

        String otherPrivate = Base64.encodeToString(cipher.generateKeyPair().getPrivate().getEncoded(), Base64.NO_WRAP);
        try {
            // Must throw; returning any text would fail the test.
            cipher.decrypt(sealed, otherPrivate);
            fail("decrypted with another key");
        } catch (GeneralSecurityException expected) {
            // Bad padding under another key.
        }
    }
}
