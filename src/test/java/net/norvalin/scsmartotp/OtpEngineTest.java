/*
 * Runs SCOtpEngine and the net.norvalin.cryptography classes under Robolectric, mostly through
 * their public static calls, using reflection on private members only to build inputs or reset
 * state. Most engine tests first save account data with saveDataForAccount, built by
 * sealForAccount, before they ask for codes. The Android id set before each test and the
 * process-wide SecureStorage instance are the state the tests share, and the storage test clears
 * that instance so that its reads come from the files. The crypto tests check AES-CTR round trips
 * and AES-CMAC tags against known values.
 */
package net.norvalin.scsmartotp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;

import net.norvalin.cryptography.AesCtr128;
import net.norvalin.cryptography.AesCtr256;
import net.norvalin.cryptography.ByteArray;
import net.norvalin.cryptography.MacAes;
import net.norvalin.scsmartotp.internal.SCOtpEngineInternal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** SCOtpEngine and net.norvalin.cryptography through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class OtpEngineTest {
    private Application context;

    @Before
    public void device() {
        context = RuntimeEnvironment.getApplication();
        // Every test sees the same Android id in the secure settings, whichever test ran before
        // it.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /**
     * The account's secure data as the bank's server sends it: the device id sealed with the key
     * that the engine derives from the account, built through the engine's own private members.
     */
    private static String sealForAccount(String account, String deviceId) throws Exception {
        // Both helpers are static, so they are invoked with a null target once setAccessible lifts
        // their private access.
        Method fixedBase = SCOtpEngineInternal.class.getDeclaredMethod("fixedBase", int.class, int.class);
        Method xor = SCOtpEngineInternal.class.getDeclaredMethod("bytesXOR", byte[].class, byte[].class);
        fixedBase.setAccessible(true);
        xor.setAccessible(true);
        StringBuilder user = new StringBuilder(account);
        // Pads the account with the digit 1 up to 32 characters: mario.rossi has 11 characters, so
        // 21 ones are appended. An account of 32 characters or more is used as it is.
        while (user.length() < 32) {
            user.append(1);
        }
        // The AES key is the padded account's UTF-8 bytes XORed with the UTF-8 bytes of the string
        // that fixedBase(32, 23) returns.
        byte[] key = (byte[]) xor.invoke(null, user.toString().getBytes("UTF-8"), ((String) fixedBase.invoke(null, 32, 23)).getBytes("UTF-8"));
        // The transformation and key algorithm names are read from the engine's private static
        // fields, so the sealing uses the same cipher settings as the engine.
        Cipher cipher = Cipher.getInstance(hidden("aesInstance"));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, hidden("aes")));
        // The sealed bytes are returned in the text form that ByteArray.exaStringFromBytes makes,
        // which is the form the tests pass to saveDataForAccount.
        return ByteArray.exaStringFromBytes(cipher.doFinal(deviceId.getBytes("UTF-8")));
    }

    /**
     * Reads a private static String field of SCOtpEngineInternal; get(null) works only because the
     * field is static.
     */
    private static String hidden(String name) throws Exception {
        Field field = SCOtpEngineInternal.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(null);
    }

    private void probe() {
        SCOtpEngine.doProbe(context);
        // Runs the main-looper tasks that fall due within the next 200 ms of Robolectric time, so
        // that work scheduled there in that span finishes before the test continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void storedStringsArePerAccount() throws Exception {
        // The storage is shared across the process: built afresh here on this test's files.
        Class<?> storageClass = Class.forName("net.norvalin.scsmartotp.internal.SecureStorage");
        Method shared = storageClass.getDeclaredMethod("getSharedInstance", Context.class);
        Field keyTag = storageClass.getDeclaredField("encryptionKeyTag");
        Field instances = storageClass.getDeclaredField("instances");
        shared.setAccessible(true);
        keyTag.setAccessible(true);
        instances.setAccessible(true);
        // Clearing the cached instances makes getSharedInstance build a new storage on this test's
        // files, not reuse one that an earlier test left behind.
        instances.set(null, null);

        SCOtpEngine.storeString(context, "mario.rossi", "alias", "Conto principale");
        assertEquals("Conto principale", SCOtpEngine.getStoredString(context, "mario.rossi", "alias"));
        assertNull(SCOtpEngine.getStoredString(context, "anna.bianchi", "alias"));

        // A commit that can't seal (its key file out of reach) leaves the stored data as it was.
        File key = context.getFileStreamPath((String) keyTag.get(shared.invoke(null, context)));
        // With the key file renamed away, the next store can't seal; the file is put back before
        // any read.
        File aside = new File(key.getPath() + ".aside");
        assertTrue(key.renameTo(aside));
        SCOtpEngine.storeString(context, "mario.rossi", "alias", "Conto deposito");
        assertTrue(aside.renameTo(key));
        // Cleared again so that the read below loads from the files, not from an instance that may
        // still hold the value that was never saved.
        instances.set(null, null);
        assertEquals("Conto principale", SCOtpEngine.getStoredString(context, "mario.rossi", "alias"));
    }

    @Test
    public void savedDataMigratesAndIsRemoved() throws Exception {
        // Empty data gives 3 and hex data not made by sealForAccount gives 4; only the sealed
        // device id gives 0 and marks the account as saved.
        assertEquals(3, SCOtpEngine.saveDataForAccount(context, "mario.rossi", ""));
        assertEquals(4, SCOtpEngine.saveDataForAccount(context, "mario.rossi", "00112233445566778899aabbccddeeff"));
        assertEquals(0, SCOtpEngine.saveDataForAccount(context, "mario.rossi", sealForAccount("mario.rossi", UUID.randomUUID().toString())));
        assertEquals(1, SCOtpEngine.isDataSavedForAccount(context, "mario.rossi"));
        assertEquals(0, SCOtpEngine.isDataSavedForAccount(context, "mario.rossi.pmi"));

        SCOtpEngine.migrateDataForAccount(context, "mario.rossi", "mario.rossi.pmi");
        assertEquals(1, SCOtpEngine.isDataSavedForAccount(context, "mario.rossi.pmi"));
        // Disabling the old account after the migration leaves the new one saved;
        // disableSCOtpFromDevice then clears it too.
        SCOtpEngine.disableSCOtpFromDeviceForAccount(context, "mario.rossi");
        assertEquals(0, SCOtpEngine.isDataSavedForAccount(context, "mario.rossi"));
        assertEquals(1, SCOtpEngine.isDataSavedForAccount(context, "mario.rossi.pmi"));
        SCOtpEngine.disableSCOtpFromDevice(context);
        assertEquals(0, SCOtpEngine.isDataSavedForAccount(context, "mario.rossi.pmi"));
    }

    @Test
    public void otpsHaveSixDigitsAndFollowTheirInputs() throws Exception {
        SCOtpEngine.saveDataForAccount(context, "mario.rossi", sealForAccount("mario.rossi", UUID.randomUUID().toString()));
        String first = SCOtpEngine.getOTP(context, "mario.rossi", "TX-1");
        assertTrue(first, first.matches("\\d{6}"));
        String other = SCOtpEngine.getOTP(context, "mario.rossi", "TX-2");
        SCOtpEngine.getOTP(context, "mario.rossi", "TX-3");
        SCOtpEngine.getOTP(context, "mario.rossi", "TX-4");
        // Four base counters in turn: the fifth call uses the first counter again.
        assertEquals(first, SCOtpEngine.getOTP(context, "mario.rossi", "TX-1"));
        assertNotEquals(first, other);
        // An empty transaction text, and an account with nothing saved, both give an empty string
        // instead of a code.
        assertEquals("", SCOtpEngine.getOTP(context, "mario.rossi", ""));
        assertEquals("", SCOtpEngine.getOTP(context, "luca.verdi", "TX-1"));

        // If less than a second of the 30-second window is left, waiting 1.1 s moves into the next
        // window, so both TOTP calls share one window: a remainder of 29500 ms becomes about 600
        // ms.
        if (SCOtpEngine.getTOTPParams()[1] > 29000) {
            Thread.sleep(1100);
        }
        String totp = SCOtpEngine.getTOTP(context, "mario.rossi");
        assertTrue(totp, totp.matches("\\d{6}"));
        assertEquals(totp, SCOtpEngine.getTOTP(context, "mario.rossi"));
    }

    @Test
    public void totpWindowIsThirtySeconds() {
        long before = System.currentTimeMillis();
        long[] params = SCOtpEngine.getTOTPParams();
        long after = System.currentTimeMillis();
        assertEquals(30000, params[0]);
        assertTrue(params[1] >= 0 && params[1] < 30000);
        // The remainder is the time since the window began, taken between the two readings.
        long from = before % 30000;
        long to = after % 30000;
        // If the window turns over between the two readings, from is above to and the remainder
        // may sit at either end: before at 29990 and after at 10 allow 29990 or more, or 10 or
        // less.
        assertTrue(from <= to ? params[1] >= from && params[1] <= to : params[1] >= from || params[1] <= to);
    }

    @Test
    public void checkHashAnswersRightWrongAndUnsafe() {
        // calculateHash takes the seed first and the PIN second, while checkHash takes the PIN
        // before the seed.
        SCOtpEngine.storeString(context, "mario.rossi", "pinHash", SCOtpEngine.calculateHash("seed-42", "13579"));
        probe();
        assertTrue(SCOtpEngine.checkStatus());
        // While checkStatus is true, the right PIN gives 2 and a wrong PIN gives 0.
        assertEquals(2, SCOtpEngine.checkHash(context, "13579", "seed-42", "mario.rossi", "pinHash"));
        assertEquals(0, SCOtpEngine.checkHash(context, "24680", "seed-42", "mario.rossi", "pinHash"));

        // Marking the app debuggable makes checkStatus false after the next probe, and then even
        // the right PIN gives 1.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        probe();
        assertFalse(SCOtpEngine.checkStatus());
        assertEquals(1, SCOtpEngine.checkHash(context, "13579", "seed-42", "mario.rossi", "pinHash"));
    }

    @Test
    public void fingerprintReportsThroughTheCallback() throws Exception {
        SCOtpEngine.saveDataForAccount(context, "anna.bianchi", sealForAccount("anna.bianchi", UUID.randomUUID().toString()));
        // A secure keyguard, detected hardware, one enrolled fingerprint and the granted
        // permission together make hasStrongAuthentication true here.
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        FingerprintManager fingerprints = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager fingerprintHardware = Shadow.extract(fingerprints);
        fingerprintHardware.setIsHardwareDetected(true);
        fingerprintHardware.setDefaultFingerprints(1);
        shadowOf(context).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        assertTrue(SCOtpEngine.hasStrongAuthentication(context));

        // Starts at -1 so that a value set by the callback can be told apart from no call at all.
        AtomicInteger response = new AtomicInteger(-1);
        assertTrue(SCOtpEngine.enableFingerprint(context, true, response::set));
        // No OTP while the fingerprint is still awaited.
        assertEquals("", SCOtpEngine.getOTP(context, "anna.bianchi", "TX-1"));
        assertTrue(SCOtpEngine.enableFingerprint(context, true, response::set));
        // The shadow's success reaches the callback as 1, and only after that does getOTP give a
        // code.
        fingerprintHardware.authenticationSucceeds();
        assertEquals(1, response.get());
        assertTrue(SCOtpEngine.getOTP(context, "anna.bianchi", "TX-1").matches("\\d{6}"));
        SCOtpEngine.cancelFingerprint();
        SCOtpEngine.enableFingerprint(context, false, response::set);
    }

    @Test
    public void aesCtrRoundTripsUnderItsPassword() {
        String password = "009e604a6e419cd6a010ed980eea3d8a";
        // Passwords are hex text: 32 characters for AES-128 and 64 for AES-256.
        byte[] sealed = new AesCtr128().encrypter(password, "Saldo: 1.234,56 EUR");
        assertEquals("Saldo: 1.234,56 EUR", new AesCtr128().decrypter(password, sealed));
        // decypher128 and decypher256 recover the same plaintext as the AesCtr classes do.
        assertEquals("Saldo: 1.234,56 EUR", SCOtpEngine.decypher128(password, sealed));
        // A wrong password gives different text rather than null, while a 10-byte input gives
        // null.
        assertNotEquals("Saldo: 1.234,56 EUR", new AesCtr128().decrypter("0f0e0d0c0b0a09080706050403020100", sealed));
        assertNull(new AesCtr128().decrypter(password, new byte[10]));

        String password256 = password + "10fc1302d7339bf5d96dc9618a7b867d";
        byte[] sealed256 = new AesCtr256().encrypter(password256, "IBAN IT60X0542811101000000123456");
        assertEquals("IBAN IT60X0542811101000000123456", SCOtpEngine.decypher256(password256, sealed256));
    }

    @Test
    public void macIsCmacAesAndRefusesAlteredData() {
        MacAes mac = new MacAes();
        // The key, messages and tags are the standard AES-128 CMAC examples. A single init serves
        // every doFinal below, so each doFinal starts afresh from the key.
        mac.init(ByteArray.exaStringTobytes("2b7e151628aed2a6abf7158809cf4f3c"));
        byte[] message = ByteArray.exaStringTobytes("6bc1bee22e409f96e93d7e117393172a");
        assertArrayEquals(ByteArray.exaStringTobytes("070a16b46b4d4144f79bdd9dd04a287c"), mac.doFinal(message));
        // Flipping the low bit of one message byte makes check report that the old tag doesn't
        // match.
        message[3] ^= 1;
        assertFalse(ByteArray.check(ByteArray.exaStringTobytes("070a16b46b4d4144f79bdd9dd04a287c"), mac.doFinal(message)));
        // A 20-byte message ends in a partial block, so it goes through CMAC's padded last-block
        // path, where the 16-byte message goes through the full-block one.
        byte[] partial = ByteArray.exaStringTobytes("6bc1bee22e409f96e93d7e117393172aae2d8a57");
        assertArrayEquals(ByteArray.exaStringTobytes("7d85449ea6ea19c823a7bf78837dfade"), mac.doFinal(partial));
        // The text form carries the same tag bytes, one character each.
        assertArrayEquals(mac.doFinal("Bonifico".getBytes(StandardCharsets.UTF_8)), mac.doFinal("Bonifico").getBytes(StandardCharsets.ISO_8859_1));
    }
}
