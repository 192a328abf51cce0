/*
 * A static-only engine that keeps one device identifier per account in SecureStorage under a
 * hashed storage name and turns it into six-digit one-time codes. saveDataForAccount decrypts the
 * identifier from a hex secret keyed on the account before storing it. getOTP and getTOTP load it,
 * through a fingerprint gate when enabled or directly otherwise, then feed it to an HMAC built on
 * a digest whose name is assembled at class load. The loaded identifier, last account, counter
 * position, fingerprint state and callbacks are shared static fields with no locking. Each public
 * entry wraps its work in checkIn and checkOut marker files.
 */
package net.norvalin.scsmartotp.internal;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.app.ActivityCompat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import net.norvalin.cryptography.AesCtr128;
import net.norvalin.cryptography.AesCtr256;
import net.norvalin.cryptography.ByteArray;
import net.norvalin.cryptography.MacAes;
import net.norvalin.scsmartotp.FingerCallback;
import net.norvalin.scsmartotp.LogCallback;

// This class implements various functions in one place
public final class SCOtpEngineInternal {

    // Obfuscated Strings and obfuscation parameters

    private static final String KEY_4ACC = fixedBase(6, 3);

    /**
     * isDataSavedForAccount treats a stored identifier as valid only when it has exactly this many
     * characters; any other non-empty length is reported as an error.
     */
    private static final int VALID_LENGTH = 36; // valid id length

    /**
     * Passes the flag straight to SecureStorage; this class keeps no copy of it.
     */
    public static void AuthenticationRequired(boolean ar)
    {
        SecureStorage.AuthenticationRequired(ar);
    }

    /**
     * Forwarded to SecureStorage unchanged, like AuthenticationRequired.
     */
    public static void EnableManager(boolean enable)
    {
        SecureStorage.EnableManager(enable);
    }

    /**
     * Every member is static, so the class is never instantiated.
     */
    private SCOtpEngineInternal() {}

    // Fingerprint callback
    private static FingerCallback fc = null;

    // Logger callback
    private static LogCallback    lc = null;

    // Current counter: it cycles through maxCounter values
    // and then turns back to 0
    private static int    currCounter = 0;

    // Base counters: a fixed set of values, one for each currCounter value
    private static long[] baseCounters;

    /**
     * The TOTP step in milliseconds is firstPartOfTotp times secondPartOfTotp, 10000 * 3 = 30000.
     * getTOTP and getTOTPParams both compute it, so changing either factor moves both at once.
     */
    private static final int    firstPartOfTotp = 10000;
    private static long   secondPartOfTotp = 3;      // Set TOTP rotation to 30 sec

    // Device ID: it is empty before a login or when the app needs to authenticate the user
    private static String id = "";

    // Last account: here the last used account is still.
    private static String lastAccount = "";

    // Second piece of data mixed into account names
    private static final String KEY_4ACC2 = fixedBase(10, 7);

    // Number of OTP digits
    private static final int otpLength = 6;

    // Length of the derived key
    private static final int keyLength = 32;

    // HMAC block size
    private static final int blocksize = 64;

    // Number of base counters
    private static final int maxCounter = 4;

    /**
     * Fills baseCounters once at class load. For maxCounter 4 the trace gives: i=0, l=3 gives
     * 9*1*2386 = 21474; i=1, l=3 gives 42948; i=2, l=1 gives 7158; i=3, l=4 gives 9*0+16*4*2386 =
     * 152704.
     */
    static
    {
        baseCounters = new long[maxCounter];

        double d = Math.PI;

        for(int i = 0; i < maxCounter; i++)
        {
            // l is the integer part of d, which is the next digit once d has been shifted.
            long l = Math.round(Math.floor(d));

            // Each entry is the square of the current digit times (i+1) times 2386. A digit of 0
            // would make that entry 0.
            baseCounters[i] = l*l*(i+1)*2386;

            // The test is true only at i=0 for the first ten indices. So d restarts at pi after
            // the first digit and, for i=1, the shift starts again from pi. That is why entries 0
            // and 1 both use the digit 3.
            if(i % 10 == 0)
            {
                d = Math.PI;
            }
            else
            {
                // Removing the integer part and multiplying by 10 moves the next fractional digit
                // into the integer part. For example, (3.14159 - 3) * 10 = 1.4159, which gives l =
                // 1 on the next pass.
                d = (d - l)*10;
            }
        }
    }

    // **** BASIC *************************************
    // These fields drive the user authentication.
    // the parameters needed for the logic are:
    // - int canProceed: 1 if user has been authenticated
    // - CancellationSignal cancellationSignal: used by the Fingerprint Manager to allow cancel operations
    // - FingerPrintManager fingerprintManager: core of fingerprint authentication
    // - boolean fingerEnabled: instruct the logic to use or not the biometric authentication
    private static int canProceed = -1;             // 1 = can proceed, 0 = cannot proceed, -1 = cannot yet say
    /**
     * Selects getIdFinger over getIdNoFinger in getOTPInternal. doEnableFingerprint sets it from
     * its argument and clears it when fingerprint use turns out to be impossible.
     */
    private static boolean fingerEnabled = false;

    /**
     * The fingerprint and keyguard managers are fetched lazily from the first Context that needs
     * them and then reused by every later call.
     */
    private static FingerprintManager fingerprintManager = null;
    private static KeyguardManager    keyguardManager    = null;
    /**
     * Non-null only while an authentication started by doEnableFingerprint is pending. Each
     * authentication callback and each cancel path sets it back to null.
     */
    private static CancellationSignal cancellationSignal = null;

    /**
     * These five names are final and have no initializer, so the static block below must assign
     * each exactly once. Later code reads them only as algorithm, charset and transformation
     * names.
     */
    private static final String sha1;
    private static final String sha256;
    private static final Charset utf8;
    private static final String aes;
    private static final String aesInstance;

    // Build the hidden names from their encoded values
    static
    {
        // Each name is built by halving every entry of its lookup table and appending the result
        // as a char. Each loop bound matches its table size, because an index past the table
        // yields 0 and would append a NUL character.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++)
        {
            sb.append((char)(getSha1(i) / 2));
        }
        sha1 = sb.toString();

        StringBuilder sb1 = new StringBuilder();
        for (int i = 0; i < 7; i++)
        {
            sb1.append((char)(getSha256(i) / 2));
        }
        sha256 = sb1.toString();

        StringBuilder sb2 = new StringBuilder();
        for (int i = 0; i < 5; i++)
        {
            sb2.append((char)(getUtf8(i) / 2));
        }
        // Charset.forName throws if the name is unknown. Because this runs in a static
        // initializer, the whole class would then fail to initialize.
        utf8 = Charset.forName(sb2.toString());

        StringBuilder sb3 = new StringBuilder();
        for (int i = 0; i < 3; i++)
        {
            sb3.append((char)(getAes(i) / 2));
        }
        aes = sb3.toString();

        StringBuilder sb4 = new StringBuilder();
        for (int i = 0; i < 20; i++)
        {
            sb4.append((char)(getAesInstance(i) / 2));
        }
        aesInstance = sb4.toString();
    }

    /**
     * This and the getter tables below map an index to a stored value. Any index not listed falls
     * through to 0.
     */
    private static int getAes(int value)
    {
        switch(value)
        {
            case 0: return 130;
            case 1: return 138;
            case 2: return 166;
        }

        return 0;
    }

    private static int getAesInstance(int value)
    {
        switch(value)
        {
            case 0: return 130;
            case 1: return 138;
            case 2: return 166;
            case 3: return 94;
            case 4: return 138;
            case 5: return 134;
            case 6: return 132;
            case 7: return 94;
            case 8: return 160;
            case 9: return 150;
            case 10: return 134;
            case 11: return 166;
            case 12: return 106;
            case 13: return 160;
            case 14: return 194;
            case 15: return 200;
            case 16: return 200;
            case 17: return 210;
            case 18: return 220;
            case 19: return 206;
        }

        return 0;
    }

    private static int getSha1(int value)
    {
        switch(value)
        {
            case 0: return 166;
            case 1: return 144;
            case 2: return 130;
            case 3: return 90;
            case 4: return 98;
        }

        return 0;
    }

    private static int getSha256(int value)
    {
        switch(value)
        {
            case 0: return 166;
            case 1: return 144;
            case 2: return 130;
            case 3: return 90;
            case 4: return 100;
            case 5: return 106;
            case 6: return 108;
        }

        return 0;
    }

    private static int getUtf8(int value)
    {
        switch( value)
        {
            case 0: return 170;
            case 1: return 168;
            case 2: return 140;
            case 3: return 90;
            case 4: return 112;
        }

        return 0;
    }

    /**
     * Creates a private marker file named after the calling entry point. Its presence means that
     * entry is in progress, and checkOut deletes it on the way out.
     */
    private static void checkIn(Context context, String filename)
    {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        // An existing marker means an earlier call with the same name never reached checkOut, or
        // is still running. The call only logs OTP020 and goes on, overwriting the file.
        if (context.getFileStreamPath(filename).exists())
        {
            Log(30, "OTP020", "Checkout not found for " + filename);
        }

        try
        {
            // openFileOutput in private mode creates the file or truncates an existing one. Only
            // its existence matters, not the byte written.
            fos = context.openFileOutput(filename, context.MODE_PRIVATE);

            oos = new ObjectOutputStream(fos);

            oos.writeByte((byte)0);
        }
        catch (IOException e)
        {
            Log(30, "OTP018", "Cannot checkin for " + filename);
        }
        finally
        {
            // The object stream is closed before the file stream it wraps. A close failure is only
            // logged, so checkIn itself never throws on IO.
            try
            {
                if (oos != null) oos.close();
                if (fos != null) fos.close();
            }
            catch (IOException e)
            {
                Log(30, "OTP022", "Problems in checkin for " + filename);
            }
        }
    }

    /**
     * Removes the marker written by checkIn. deleteFile returns false when the file is already
     * gone, and that case is logged as OTP019.
     */
    private static void checkOut(Context context, String filename)
    {
        boolean deleted = context.deleteFile(filename);

        if (deleted == false)
        {
            Log(30, "OTP019", "Cannot checkout from " + filename);
        }
    }

    // ****************************************************
    // Internal functions around a fixed base number
    // ****************************************************
    // This private function is called to obfuscate a simple functionality, by giving it
    // an implementation which allows the incrementation of parts of the code instead of
    // using constants straight in the code
    private static String fixedBase(int length, int mask)
    {
        // The digits of e drive the characters produced. The output for a given (length, mask)
        // pair is fixed, which is why KEY_4ACC, KEY_4ACC2 and the OTP prefixes are stable across
        // runs.
        double d = Math.E; // base for numbers generation: it can be changed,
                           // but changing it will change the calculations

        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < length; i++)
        {
            long l = Math.round(Math.floor(d));

            // The expression modulo 43 plus 48 keeps every character between '0' (48) and 'Z'
            // (90). The mask and the position i+1 spread different masks over different strings.
            sb.append((char)(((((i + 1)*l*4981*mask) % 43L) + 48)));

            // As in the baseCounters block, d is reset to e after index 0. The second character
            // therefore starts digit extraction again from e's first fractional digit.
            if(i % 10 == 0)
            {
                d = Math.E;
            }
            else
            {
                d = (d - l)*10;
            }
        }

        return sb.toString();
    }

    // ****************************************************
    // this function changes the currCounter value
    // ****************************************************
    private static long nextCounter()
    {
        // The increment happens before the lookup, so the first call after class load returns
        // baseCounters[1]. Successive calls cycle through indexes 1, 2, 3, 0 and back to 1.
        currCounter++;       // Even if int can be incremented up to 2^31-1
                             // It will be incremented only for a limited amount

        if(currCounter >= maxCounter) currCounter = 0;

        // The value depends on how many event OTPs this process has generated so far, because
        // currCounter is shared by all accounts.
        return baseCounters[currCounter];
    }

    // ****************************************************
    // this function simulates a HMAC encoding and uses a
    // reference to the hidden digest algorithm
    // ****************************************************
    private static byte[] hmac(byte[] keyGen, byte[] textGen)
    {
        // Create blocksize-bytes long key
        byte[] newkey = new byte[blocksize];

        // Builds a 64-byte key from the first 64 bytes of keyGen and pads any shortfall with
        // zeros. Bytes beyond 64 are ignored.
        for(int i = 0; i < blocksize; i++)
        {
            newkey[i] = i >= keyGen.length ? (byte)0 : keyGen[i];
        }

        // Create ipadded byte array
        byte[] f1 = new byte[blocksize + textGen.length];

        // The inner message is the padded key XOR 0x36 followed by the whole text. For an 8-byte
        // counter, f1 is 72 bytes.
        for(int i = 0; i < f1.length; i++)
        {
            if(i < blocksize)
            {
                f1[i] = (byte)(newkey[i] ^ 0x36);
            }
            else
            {
                f1[i] = textGen[i - blocksize];
            }
        }

        try
        {
            // The digest named by sha1 is used for both the inner and the outer hash. If it is
            // unavailable, the catch below logs OTP002 and the method returns an empty array.
            MessageDigest md = MessageDigest.getInstance(sha1);

            md.update(f1);

            // Apply the private hash function to the first array just created
            byte[] f2 = md.digest();

            // Create opadded byte array
            byte[] f2b = new byte[blocksize + f2.length];

            // The outer message is the padded key XOR 0x5c followed by the inner digest, so its
            // length is 64 plus the digest length.
            for (int i = 0; i < f2b.length; i++)
            {
                if (i < blocksize)
                {
                    f2b[i] = (byte) (newkey[i] ^ 0x5c);
                }
                else
                {
                    f2b[i] = f2[i - blocksize];
                }
            }

            // Calculate the hash value
            md.update(f2b);

            // digest() resets the MessageDigest after the inner pass, so the same instance can be
            // reused here for the outer pass.
            byte[] hashVal = md.digest();

            return hashVal;
        }
        catch (NoSuchAlgorithmException e)
        {
            Log(30, "OTP002", "Cannot generate OTP");
        }

        // An empty array signals failure, and getOTPInternal checks for length 0 before
        // truncating.
        return new byte[0];
    }

    /**
     * Forwards to the callback set by enableLog. When logging is off, every message is dropped.
     */
    private static void Log(int severity, String logCode, String logMessage)
    {
        if(lc != null) {
            lc.sendLog(severity, logCode, logMessage);
        }
    }

    // ****************************************************
    // function used to generate a One-Time-Password.
    // The counter is the next base counter multiplied by
    // the hash of the account; the base counters are taken
    // from a fixed array, one after the other
    // ****************************************************
    private static String getOTP(String id, String idTransaction, String code)
    {
        // The account's hashCode, an int, is widened to long before the multiply. The same account
        // therefore gets a different counter for each position of the shared cycle, for example
        // 42948 * hashCode on the first call.
        long counter = nextCounter() * id.hashCode();

        return getOTPInternal(idTransaction, code, counter);
    }

    /**
     * Returns the step length and how far the current time lies into that step. With the clock at
     * 1,000,045,000 ms: step = 30000, base = 33334, elapsed = 1,000,045,000 - 33334*30000 = 25000.
     */
    public static long[] getTOTPParams()
    {
        long[] par = new long[2];

        par[0] = firstPartOfTotp;

        long adesso = 0;

        adesso = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();

        par[0] *= secondPartOfTotp;

        // Integer division truncates to the index of the current step. The same index is the
        // counter that getTOTP feeds to the HMAC at the same moment.
        long base = adesso/par[0];

        // This is the remainder of the current time modulo the step, in the range 0 to 29999. The
        // code stays valid for the remaining 30000 minus that amount, in milliseconds.
        par[1] = adesso - (base*par[0]);

        return par;
    }

    private static String getTOTP(String id, String code)
    {
        // The account is prefixed with a fixed fixedBase string. This keeps TOTP input separate
        // from event OTPs, which use a different prefix.
        String idTransaction = fixedBase(13, 17) + id;

        long counter = firstPartOfTotp;

        long adesso = 0;

        adesso = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();

        counter *= secondPartOfTotp;

        // At 1,000,045,000 ms this gives counter 33334. The counter only changes every 30000 ms,
        // so repeated calls within one step return the same code.
        counter = adesso/counter;

        return getOTPInternal(idTransaction, code, counter);
    }

    /**
     * Callers pass the transaction (or the prefixed account, for TOTP) as id, and the stored
     * device identifier as idTransaction. The HMAC key is the digest of prefix + transaction +
     * device id.
     */
    private static String getOTPInternal(String id, String idTransaction, long counter)
    {
        // generate the message to be encoded

        String message = fixedBase(6, 13) + id + idTransaction;

        // prepare the counter value
        byte[] cBuff = new byte[8];

        // Writes the counter big-endian into eight bytes, so the least significant byte ends up in
        // cBuff[7]. For counter 33334 (0x8236), cBuff ends with 0x82, 0x36.
        for (int i = cBuff.length - 1; i >= 0; i--)
        {
            cBuff[i] = (byte) (counter & 0xFF);
            counter >>= 8;
        }

        // get the hash key
        byte[] hashKeyS;

        try
        {
            // Generate the private key
            MessageDigest md = MessageDigest.getInstance(sha256);

            // The message is encoded with the charset held in utf8, so the same account and
            // identifier always produce the same key bytes.
            md.update(message.getBytes(utf8));

            hashKeyS = md.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            Log(30, "OTP001", "Cannot generate OTP");
            return "";
        }

        // encode counter using the hasKey
        byte[] hash = hmac(hashKeyS, cBuff);

        // complete the obfuscation
        String finalValue = "";

        // Extract the 4 least significant bits from the encoded string

        if (hash != null && hash.length != 0) {
            // The low four bits of the last hash byte pick an offset from 0 to 15. Four bytes are
            // then read from offset to offset+3, so the hash must be at least 19 bytes long.
            int offset = hash[hash.length - 1] & 0x0f;

            // Masking the first byte with 0x7f clears the top bit. The four bytes then form a
            // non-negative 31-bit value.
            long binary = ((hash[offset] & 0x7f) << 24) |
                    ((hash[offset + 1] & 0xff) << 16) |
                    ((hash[offset + 2] & 0xff) << 8) |
                    (hash[offset + 3] & 0xff);

            // 2^6 = 64, whose binary text is "1000000". Parsing that text as decimal gives the
            // divisor 1,000,000, which matches otpLength.
            double d1q0 = (double) Math.pow(2, 6);

            String q = Long.toBinaryString((long) d1q0);

            long otp = binary % Long.parseLong(q);

            StringBuilder result = new StringBuilder(Long.toString(otp));

            // Left-pads with zeros to six characters. For example, a remainder of 4321 becomes
            // "004321".
            while (result.length() < otpLength) {
                result.insert(0, "0");
            }

            finalValue = result.toString();
        }
        else
        {
            Log(30, "OTP021", "Cannot generate OTP");
        }

        return finalValue;
    }

    // This function changes a given Account Name into a hashed hexadecimal name
    private static String nameFromAccount(String userId)
    {
        // Builds the SecureStorage key for an account. The key is the digest of KEY_4ACC + userId
        // + KEY_4ACC2, written as uppercase hex with two characters per byte. A null userId is
        // concatenated as the text "null".
        try
        {
            // Generate the name
            MessageDigest md = MessageDigest.getInstance(sha256);

            md.update((KEY_4ACC + userId + KEY_4ACC2).getBytes(utf8));

            byte[] hashKeyS = md.digest();

            StringBuilder sb = new StringBuilder();

            for(byte b: hashKeyS)
            {
                sb.append(String.format("%02X", b));
            }

            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // An empty name is returned on failure. Callers use it as a storage key without
            // checking for this case.
            Log(30, "OTP003", "Cannot generate OTP");
            return "";
        }
    }

    // Function that XORs two byte arrays. The tail of the longer array is copied
    // unchanged into the result.
    private static byte[] bytesXOR(byte[] b1, byte[] b2)
    {
        // XORs the overlapping prefix and copies the rest of the longer array unchanged. For
        // example, {1,2,3} with {1} gives {0,2,3}.
        byte[] ret;

        if (b1.length >= b2.length)
        {
            ret = new byte[b1.length];

            // compute delta between byte-arrays
            for (int k = 0; k < b2.length; k++)
            {
                ret[k] = (byte) (b1[k] ^ b2[k]);
            }

            System.arraycopy(b1, b2.length, ret, b2.length, b1.length - b2.length);
        }
        else
        {
            ret = new byte[b2.length];
            // compute delta between byte-arrays
            for (int k = 0; k < b1.length; k++)
            {
                ret[k] = (byte) (b1[k] ^ b2[k]);
            }

            System.arraycopy(b2, b1.length, ret, b1.length, b2.length - b1.length);
        }

        return ret;
    }

    // function that converts an hexadecimal string in a byte array
    private static byte[] exaStringTobytes(String s)
    {
        // An odd-length input gets a trailing "0", so "ABC" becomes the bytes 0xAB, 0xC0. A
        // non-hex pair throws NumberFormatException, which decryptKey catches.
        if (s.length() % 2 != 0) s = s + "0";

        byte[] ret = new byte[s.length() / 2];

        for (int k = 0; k < ret.length; k++)
        {
            ret[k] = (byte) Integer.parseInt(s.substring(2 * k, 2 * k + 2), 16);
        }

        return ret;
    }

    private static String decryptKey( String accountId, String key)
    {
        // Shapes the account into exactly keyLength characters. Short ids are padded with '1'
        // characters: "ab" becomes "ab" followed by thirty '1's. Ids longer than 32 keep only
        // their last 32 characters.
        String user = accountId;

        StringBuilder userBuilder = new StringBuilder(user);

        while (userBuilder.length() < keyLength)
        {
            userBuilder.append(1);
        }

        user = userBuilder.toString();

        if (user.length() > keyLength) user = user.substring(user.length() - keyLength);

        String userKey = fixedBase(32, 23);

        //now I perform a simple XOR...
        byte[] temp = user.getBytes(utf8);
        // The account bytes are XORed with a fixed 32-character fixedBase string. The result is
        // the raw key for the cipher named by aes, so its length depends on how many bytes the
        // account encodes to.
        byte[] temp2 = userKey.getBytes(utf8);
        temp = bytesXOR(temp, temp2);

        //I create the key
        SecretKeySpec sks = new SecretKeySpec(temp, aes);

        //create a cipher with this key
        byte[] message = null;

        String finalValue = "";

        try
        {
            Cipher cipher = Cipher.getInstance(aesInstance);

            cipher.init(Cipher.DECRYPT_MODE, sks);

            // The secret must be hex text. Any padding, key-size or parse failure drops to the
            // catch, and the method returns "".
            message = cipher.doFinal(exaStringTobytes(key));

            // The decrypted bytes are decoded with the platform default charset, not with utf8.
            finalValue = new String(message);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | NumberFormatException exc)
        {
            return "";
        }

        return finalValue;
    }

    // Securely stores a key value pair
    public static void storeString(Context context, String userId, String key, String value)
    {
        // The value is stored under key + userId, so the same key can hold separate values for
        // different users. A null userId stores nothing and only logs SCO043.
        checkIn(context, "storeString");

        if(userId == null)
        {
            Log(30, "SCO043", "Engine not initialized");
        }
        else
        {
            SecureStorage secureStorage = null;
            try {
                secureStorage = SecureStorage.getSharedInstance(context);
                // commit() persists the change. Both failure types are logged with the same code,
                // SCO044.
                secureStorage.setValue(key + userId, value);
                secureStorage.commit();
            } catch (SecureStorage.CryptoProviderNotAvailableException e) {
                Log(30, "SCO044", "Failed to store value");
            } catch (IOException e) {
                Log(30, "SCO044", "Failed to store value");
            }
        }

        checkOut(context, "storeString");
    }

    // Retrieves a stored key-value pair
    public static String getStoredString(Context context, String userId, String key)
    {
        // Returns null when userId is null, when the provider is unavailable, or when
        // SecureStorage holds nothing under key + userId.
        checkIn(context, "getStoredString");

        String s = null;

        if(userId == null)
        {
            Log(30, "SCO045", "Engine not initialized");
        }
        else
        {
            try {
                SecureStorage secureStorage = SecureStorage.getSharedInstance(context);
                s = secureStorage.getString(key + userId);
            } catch (SecureStorage.CryptoProviderNotAvailableException e) {
                e.printStackTrace();
            }
        }

        checkOut(context, "getStoredString");

        return s;
    }

    // **** INTERNAL FUNCTIONS DEFINITION *********************************************
    // public function to verify if a given account already exists
    // Ret:
    //    -1: error
    //     0: data not found
    //     1: data found
    public static int isDataSavedForAccount(Context context, String accountId)
    {
        // Reads the identifier stored under the account's hashed name and classifies it: -1 if the
        // provider is unavailable or the length is wrong, 0 if it is absent or empty, 1 if it is
        // present with the valid length.
        checkIn(context, "isDataSavedForAccount");

        String deviceId = "";

        try {
            SecureStorage secureStorage = SecureStorage.getSharedInstance(context);
            deviceId = secureStorage.getString(nameFromAccount(accountId));
        } catch (SecureStorage.CryptoProviderNotAvailableException e) {
            Log(30, "OTP004", "Cannot check data");
            // This early return must check out itself, because the shared checkOut calls below are
            // not reached from here.
            checkOut(context, "isDataSavedForAccount");
            return -1;
        }

        int ret;

        if (deviceId == null || "".equals(deviceId))
        {
            ret = 0;
            checkOut(context, "isDataSavedForAccount");
        }
        else if (deviceId.length() != VALID_LENGTH)
        {
            ret = -1;
            Log(30, "OTP023", "Check data failed");
            checkOut(context, "isDataSavedForAccount");
        }
        else
        {
            ret = 1;
            checkOut(context, "isDataSavedForAccount");
        }

        return ret;
    }

    // public function to save the deviceId, that will be encoded by a user given AccountID
    // It returns one of the following values:
    //    0: Operation completed
    //    1: generation error
    //    2: storage error
    //    3: invalid AccountId or secret
    //    4: invalid decrypted deviceId
    public static int saveDataForAccount(Context context, String accountId, String secret)
    {
        // The codes follow the list above. Empty or null inputs return 3, and a secret that fails
        // to decrypt returns 4 before any storage is touched.
        checkIn(context, "saveDataForAccount");

        if (secret == null || accountId == null || "".equals(accountId) || "".equals(secret))
        {
            Log(30, "OTP016", "Cannot save data");
            checkOut(context, "saveDataForAccount");
            return 3;
        }

        // decryptKey the key
        String deviceId = decryptKey(accountId, secret);

        // decryptKey returns "" on any cipher or hex-parse failure, so this branch covers every
        // decryption error.
        if (deviceId == null || "".equals(deviceId))
        {
            Log(30, "OTP017", "Cannot save data");
            checkOut(context, "saveDataForAccount");
            return 4;
        }

        try
        {
            // Save the data on the secure storage
            SecureStorage secureStorage = SecureStorage.getSharedInstance(context);

            // Any existing value for the account is overwritten. The length is not checked here,
            // so a wrong length only shows up later in isDataSavedForAccount.
            secureStorage.setValue(nameFromAccount(accountId), deviceId);

            secureStorage.commit();
        }
        catch (SecureStorage.CryptoProviderNotAvailableException | IOException e)
        {
            // Both exception types share one catch. The instanceof test separates provider failure
            // (1) from storage IO failure (2).
            if (e instanceof SecureStorage.CryptoProviderNotAvailableException)
            {
                Log(30, "OTP005", "Cannot save data");
                checkOut(context, "saveDataForAccount");
                return 1;
            }

            Log(30, "OTP006", "Cannot save data");
            checkOut(context, "saveDataForAccount");
            return 2;
        }

        checkOut(context, "saveDataForAccount");

        return 0;
    }

    /**
     * Copies accountId1's identifier to accountId2 only when the source is valid and the target is
     * not. On success it returns 1. Otherwise it returns the source check result (0 or -1), -11 if
     * the target already holds valid data, -2 or -12 on storage errors, and -3 for null ids.
     */
    public static int migrateDataForAccount(Context context, String accountId1, String accountId2)
    {
        checkIn(context, "migrateDataForAccount");

        if (accountId1 != null && accountId2 != null)
        {
            int ret = isDataSavedForAccount(context, accountId1);

            if (ret == 1)
            {
                // A target with an invalid-length value reports -1 here, not 1, so it is
                // overwritten like an empty target.
                int check = isDataSavedForAccount(context, accountId2);

                if (check == 1)
                {
                    Log(30, "OTP056", "Already cloned data");  // you cannot clone. Already something there
                    ret = -11;
                }
                else
                {
                    // At this point, NOTHING has been saved for accountId2:
                    // the device ID of accountId1 is copied to accountId2
                    String deviceId;

                    try
                    {
                        SecureStorage secureStorage = SecureStorage.getSharedInstance(context);

                        deviceId = secureStorage.getString(nameFromAccount(accountId1));

                        secureStorage.setValue(nameFromAccount(accountId2), deviceId);

                        secureStorage.commit();
                    }
                    catch (SecureStorage.CryptoProviderNotAvailableException e)
                    {
                        Log(30, "OTP050", "Error retrieving data");
                        ret = -2;
                    }
                    catch (IOException e)
                    {
                        Log(30, "OTP055", "Cannot clone data");
                        ret = -12;
                    }
                }
            }

            // Every path inside the null check reaches this single checkOut, including the error
            // paths that only set ret.
            checkOut(context, "migrateDataForAccount");

            return ret;
        }

        checkOut(context, "migrateDataForAccount");

        Log(30, "OTP051", "Invalid accounts");

        return -3;
    }

    /**
     * True only when both accounts hold a valid-length identifier and the two are equal. Null ids,
     * missing data and provider errors all give false.
     */
    public static boolean checkCloneForAccount(Context context, String accountId1, String accountId2)
    {
        checkIn(context, "checkCloneForAccount");

        int ret;

        if (accountId1 != null && accountId2 != null)
        {
            boolean value = false;

            ret = isDataSavedForAccount(context, accountId1);

            int check = isDataSavedForAccount(context, accountId2);

            if (ret == 1 && check == 1)
            {
                try
                {
                    SecureStorage secureStorage = SecureStorage.getSharedInstance(context);

                    String deviceId1 = secureStorage.getString(nameFromAccount(accountId1));
                    String deviceId2 = secureStorage.getString(nameFromAccount(accountId2));

                    // deviceId1 is non-null here, because isDataSavedForAccount already returned 1
                    // for it.
                    value = deviceId1.equals(deviceId2);
                }
                catch (SecureStorage.CryptoProviderNotAvailableException e)
                {
                    Log(30, "OTP05x", "Error testing clone method");
                }
            }

            checkOut(context, "checkCloneForAccount");

            return value;
        }

        checkOut(context, "checkCloneForAccount");

        return false;
    }

    // *****************************************************************
    // All data are cancelled
    // disableDevice
    public static void disableSCOtpFromDevice(Context context)
    {
        // Removes every value in SecureStorage. This includes values written by storeString, not
        // only account identifiers.
        checkIn(context, "disableSCOtpFromDevice");

        try
        {
            SecureStorage secureStorage = SecureStorage.getSharedInstance(context);

            // The cached id and lastAccount are not reset here. A later OTP call for the same
            // account can still use the identifier already in memory.
            secureStorage.clearAll();

            secureStorage.commit();
        }
        catch (SecureStorage.CryptoProviderNotAvailableException e)
        {
            Log(30, "OTP007", "Cannot delete data");
        }
        catch (IOException e)
        {
            Log(30, "OTP008", "Cannot delete data");
        }

        checkOut(context, "disableSCOtpFromDevice");
    }

    // *****************************************************************
    // Data of the given account are cancelled
    // disableDeviceForAccount
    public static void disableSCOtpFromDeviceForAccount(Context context, String accountId)
    {
        // Removes the account's identifier and clears the in-memory cache, so the next OTP request
        // has to reload from storage.
        checkIn(context, "disableSCOtpFromDeviceForAccount");

        try
        {
            SecureStorage secureStorage = SecureStorage.getSharedInstance(context);

            secureStorage.remove(nameFromAccount(accountId));

            secureStorage.commit();
        }
        catch (SecureStorage.CryptoProviderNotAvailableException e)
        {
            Log(30, "OTP009", "Cannot delete data");
        }
        catch (IOException e)
        {
            Log(30, "OTP010", "Cannot delete data");
        }

        // id is cleared for any account, but lastAccount only for the one removed. Either way, the
        // next getId call reloads.
        id = "";

        if(lastAccount.equals(accountId)) lastAccount = "";

        checkOut(context, "disableSCOtpFromDeviceForAccount");
    }

    // *****************************************************************
    // CancelFingerprint for this instance
    // cancelFingerprint
    public static void cancelFingerprint()
    {
        // Fingerprint APIs exist only from API level M, so on older devices this does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            doCancelFingerprint();
        }
    }

    @TargetApi(value = android.os.Build.VERSION_CODES.M)
    private static void doCancelFingerprint()
    {
        if (cancellationSignal != null)
        {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }

        // Setting -1 means getIdFinger will refuse to load an identifier until enableFingerprint
        // runs again or a new authentication succeeds.
        canProceed = -1;
    }

    // enableFingerprint
    // *****************************************************************
    // public function to activate or deactivate fingerprint
    public static boolean enableFingerprint(Context context, boolean enable, FingerCallback callback)
    {
        // Returns true only when a fingerprint authentication was actually started. Below API
        // level M, or when the hardware is unusable, it returns false.
        boolean ret = false;

        checkIn(context, "enableFingerprint");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            ret = doEnableFingerprint(context, enable, callback);

            checkOut(context, "enableFingerprint");

            return ret;
        }

        checkOut(context, "enableFingerprint");

        return ret;
    }

    /**
     * Installs or removes the callback that Log forwards to. Passing enable=true with a null
     * callback also leaves logging off.
     */
    public static void enableLog(boolean enable, LogCallback callback)
    {
        if (enable)
        {
            lc = callback;
        } else {
            lc = null;
        }
    }


    @TargetApi(value = android.os.Build.VERSION_CODES.M)
    private static boolean doEnableFingerprint(Context context, boolean enable, FingerCallback callback)
    {
        boolean ret = false;

        // The callback outcomes set canProceed: error and failure set it to 0, success sets it to
        // 1. Failure and success also notify fc, but an error does not.
        FingerprintManager.AuthenticationCallback mSelfCancelled = new FingerprintManager.AuthenticationCallback()
        {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString)
            {
                canProceed = 0;
                cancellationSignal = null;

                super.onAuthenticationError(errMsgId, errString);
            }

            @Override
            public void onAuthenticationFailed()
            {
                canProceed = 0;
                cancellationSignal = null;

                if(fc != null)
                {
                    fc.gotResponse(0);
                }

                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
            {
                canProceed = 1;
                cancellationSignal = null;

                if(fc != null)
                {
                    fc.gotResponse(1);
                }

                super.onAuthenticationSucceeded(result);
            }

        };


        // Any authentication already in progress is cancelled before a new one is set up, so only
        // one is pending at a time.
        if (cancellationSignal != null)
        {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }

        fingerEnabled = enable;
        // canProceed starts at 1. It stays 1 when fingerprint is disabled or cannot be used, and
        // drops to -1 only when an authentication actually begins.
        canProceed = 1;
        fc = callback;

        if (fingerEnabled)
        {
            try
            {
                if (keyguardManager == null)
                {
                    keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                }

                if (keyguardManager != null && keyguardManager.isKeyguardSecure() == true)
                {
                    if (fingerprintManager == null)
                    {
                        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                    }

                    if (fingerprintManager != null && fingerprintManager.isHardwareDetected()
                            && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                            && fingerprintManager.hasEnrolledFingerprints())
                    {
                        // activate fingerprint
                        canProceed = -1;
                        // A fresh signal is created for each authentication, which lets
                        // cancelFingerprint and getIdFinger stop this specific request.
                        cancellationSignal = new CancellationSignal();

                        // No crypto object, no flags and no handler are passed. The result arrives
                        // only through mSelfCancelled, which updates canProceed.
                        fingerprintManager.authenticate(null, cancellationSignal, 0, mSelfCancelled, null);

                        ret = true;
                    }
                    else
                    {
                        Log(10, "OTP013", "Cannot use fingerprint");

                        // Turning fingerEnabled off sends later OTP calls through getIdNoFinger.
                        // The immediate response of 1 keeps the caller from waiting on a callback
                        // that will never come.
                        fingerEnabled = false;

                        // Right now, the feature cannot be enabled, so it cannot delay the
                        // requestor so the guy receives an immediate answer
                        if(fc != null)
                        {
                            fc.gotResponse(1);
                        }
                    }
                }
                else
                {
                    Log(10, "OTP012", "Cannot use fingerprint");

                    fingerEnabled = false;

                    // Right now, the feature cannot be enabled, so it cannot delay the
                    // requestor so the guy receives an immediate answer
                    if(fc != null)
                    {
                        fc.gotResponse(1);
                    }
                }
            }
            catch (Exception ex)
            {
                // On an exception fingerEnabled keeps the requested value and canProceed stays 1.
                // getIdFinger can therefore still load the identifier.
                Log(20, "OTP011", "Cannot enable fingerprint");

                // Right now, the feature cannot be enabled, so it cannot delay the
                // requestor so the guy receives an immediate answer
                if(fc != null)
                {
                    fc.gotResponse(1);
                }
            }
        }

        return ret;
    }

    // **************************************************************************
    // This function is called to generate a transaction OTP.
    // Ret: the derived OTP or the empty string in case of error
    // **************************************************************************

    // **************************************************************************
    // getOTP()
    // **************************************************************************
    public static String getOTP(Context context, String accountId, String transactionId)
    {
        // Event OTP entry point. It returns "" for an empty transaction, when the identifier
        // cannot be obtained, or when generation fails.
        String ret;

        checkIn(context, "getOTP");

        ret = getOTPInternal(context, accountId, transactionId, false);

        checkOut(context, "getOTP");

        return ret;
    }

    // **************************************************************************
    // getTOTP
    // **************************************************************************
    public static String getTOTP(Context context, String accountId)
    {
        // TOTP entry point. It passes an empty transaction, which getOTPInternal accepts only when
        // type is true.
        String ret;

        checkIn(context, "getTOTP");

        ret = getOTPInternal(context, accountId, "", true);

        checkOut(context, "getTOTP");

        return ret;
    }

    // **************************************************************************
    // getOTP() + getTOTP
    // **************************************************************************
    private static String getOTPInternal(Context context, String accountId, String transactionId, boolean type)
    {
        String ret = "";

        // Check input parameters
        if(type == false && (transactionId == null || transactionId.length() <= 0))
        {
            // The transaction check applies only to event OTPs (type false). For TOTP the
            // transaction id is ignored.
            Log(30, "OTP025", "Invalid transaction ID");
            return ret;
        }

        boolean fallo;

        // The gated path is taken only when fingerprint use was enabled and the API level supports
        // it. Otherwise the identifier is read directly.
        if (fingerEnabled && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            fallo = getIdFinger(context, accountId);
        }
        else
        {
            fallo = getIdNoFinger(context, accountId);
        }

        // fallo is true when id holds the identifier for accountId. Both generators rely on id
        // already being loaded.
        if (fallo)
        {
            // The TOTP result depends only on the account, identifier and clock. The event result
            // also advances the shared counter cycle.
            if(type) ret = getTOTP(accountId, id);
            else     ret = getOTP(accountId, transactionId, id);
        }

        return ret;
    }

    // **************************************************************************
    // getId
    // **************************************************************************
    private static boolean getIdFinger(Context context, String accountId)
    {
        // A cached identifier for the same account is reused without checking canProceed again.
        // Only a change of account, or an empty cache, triggers a gated reload.
        if (id == null || "".equals(id) || lastAccount == null || lastAccount.equals(accountId) == false)
        {
            // we need to cancel
            if (cancellationSignal != null)
            {
                cancellationSignal.cancel();
                cancellationSignal = null;
            }

            // Loading requires canProceed to be 1, which happens after a successful authentication
            // or when fingerprint use was not possible. A pending (-1) or failed (0) state returns
            // false.
            if (canProceed > 0)
            {
                try
                {
                    SecureStorage secureStorage = SecureStorage.getSharedInstance(context);

                    // lastAccount is set even when the read returns null. The null id still forces
                    // a reload on the next call, because the first condition catches it.
                    id = secureStorage.getString(nameFromAccount(accountId));
                    lastAccount = accountId;

                    if(id == null)
                    {
                        Log(30, "OTP024", "Cannot obtain ID");
                        return false;
                    }
                }
                catch (SecureStorage.CryptoProviderNotAvailableException e)
                {
                    Log(30, "OTP014", "Cannot obtain OTP");
                    return false;
                }
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    private static boolean getIdNoFinger(Context context, String accountId)
    {
        // Same cache rule as getIdFinger, but with no authentication gate. It reloads whenever the
        // account changes or nothing is cached.
        if (id == null || "".equals(id) || lastAccount == null || lastAccount.equals(accountId) == false)
        {
            try
            {
                SecureStorage secureStorage = SecureStorage.getSharedInstance(context);

                id = secureStorage.getString(nameFromAccount(accountId));
                lastAccount = accountId;

                if(id == null)
                {
                    Log(30, "OTP024", "Cannot obtain ID");
                    return false;
                }
            }
            catch (SecureStorage.CryptoProviderNotAvailableException e)
            {
                Log(30, "OTP015", "Cannot obtain OTP");
                return false;
            }
        }

        return true;
    }

    // *****************************************************************
    // This function permits to verify if the device has strong authentication capabilities
    // hasStrongAuthentication
    // *****************************************************************
    public static boolean hasStrongAuthentication(Context context)
    {
        // Reports false below API level M. Otherwise it checks, in order, a secure keyguard,
        // fingerprint hardware, the fingerprint permission and at least one enrolled finger.
        checkIn(context, "hasStrongAuthentication");

        boolean ret = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            ret = doHasStrongAuthentication(context);
        }

        checkOut(context, "hasStrongAuthentication");

        return ret;
    }

    @TargetApi(value = android.os.Build.VERSION_CODES.M)
    private static boolean doHasStrongAuthentication(Context context)
    {
        // check if fingerprint is supported
        if (keyguardManager == null)
        {
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        }

        if (keyguardManager == null || keyguardManager.isKeyguardSecure() == false)
        {
            Log(30, "SCO999", "No keyguard || keyguard is not secure");
            return false;
        }

        if (fingerprintManager == null)
        {
            fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        }

        if (fingerprintManager == null)
        {
            Log(30, "SCO999", "fingerprintManager is null");

            return false;
        }

        if (fingerprintManager.isHardwareDetected() == false)
        {
            Log(30, "SCO999", "No hardware detected");

            return false;
        }

        // The logged text includes the raw permission check result, so a denial can be told apart
        // in the log.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
        {
            Log(30, "SCO999", "Fingerprint permission: " + ActivityCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT));

            return false;
        }

        if (fingerprintManager.hasEnrolledFingerprints() == false)
        {
            Log(30, "SCO999", "No enrolled fingerprints");

            return false;
        }

        return true;
    }

    // *****************************************************************
    // This function permits to verify if the current account has been enrolled to strong authentication
    // hasProtectedCredentials
    // *****************************************************************
    public static boolean hasProtectedCredentials(Context context, String userId)
    {
        // Runs the same device checks as hasStrongAuthentication, without logging. If they all
        // pass, it also requires a stored identifier for userId.
        checkIn(context, "hasProtectedCredentials");

        boolean ret = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            ret = doHasProtectedCredentials(context, userId);
        }

        checkOut(context, "hasProtectedCredentials");

        return ret;
    }

    @TargetApi(value = android.os.Build.VERSION_CODES.M)
    private static boolean doHasProtectedCredentials(Context context, String userId)
    {
        // check if fingerprint is supported
        if (keyguardManager == null)
        {
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        }

        if (keyguardManager == null || keyguardManager.isKeyguardSecure() == false)
        {
            return false;
        }

        if (fingerprintManager == null)
        {
            fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        }

        if (fingerprintManager == null)
        {
            return false;
        }

        if (fingerprintManager.isHardwareDetected() == false)
        {
            return false;
        }

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }

        if (fingerprintManager.hasEnrolledFingerprints() == false)
        {
            return false;
        }

        try
        {
            SecureStorage secureStorage = SecureStorage.getSharedInstance(context);

            // hasValue checks only that a value exists; it does not check its length as
            // isDataSavedForAccount does.
            return secureStorage.hasValue(nameFromAccount(userId));
        }
        catch (SecureStorage.CryptoProviderNotAvailableException e)
        {
            return false;
        }
    }

    // *****************************************************************
    // This function calculates a MAC value out of a key and of the contents passed as parameters.
    public static String calculateHash(String strKey, String strText)
    {
        // Returns "" when either argument is null. Otherwise the key is normalised to exactly 16
        // characters, MacAes is run over strText, and the output is converted to text with
        // ByteArray.exaStringFromBytes.
        String retString = "";

        if ((strKey != null) && (strText != null))
        {
            MacAes mac = new MacAes();

            //Since key must be of 16 bytes (long) we make it's length extending to 16 bytes

            if (strKey.length() < 16)
            {
                // Any key shorter than 16 gets an "8" first and then zeros. For example, "abc"
                // becomes "abc8000000000000". A key of exactly 16 is left unchanged.
                strKey = strKey + "8";
            }

            for (; strKey.length() < 16; )
            {
                strKey = strKey + "0";
            }

            String tobeEncrypted = strKey;

            // Keys longer than 16 characters keep only their first 16. Both the key and the text
            // are encoded with the platform default charset.
            if(tobeEncrypted.length() > 16) tobeEncrypted = tobeEncrypted.substring(0, 16);

            mac.init(tobeEncrypted.getBytes());

            mac.setOutputLength(32);

            byte[] mOut = mac.doFinal(strText.getBytes());

            retString = ByteArray.exaStringFromBytes(mOut);

        }

        return retString;

    }

    // *****************************************************************
    // This function is called to decrypt data with AesCtr256.
    public static String decypher256(String strKey, byte[] cipherEntry)
    {
        // A thin wrapper: the key text and ciphertext go straight to AesCtr256, and its result is
        // returned as is.
        AesCtr256 aCrypto = new AesCtr256();

        return aCrypto.decrypter(strKey, cipherEntry);
    }

    // *****************************************************************
    // This function is called to decrypt data with AesCtr128.
    public static String decypher128(String strKey, byte[] cipherEntry)
    {
        // Same as decypher256, but with AesCtr128.
        AesCtr128 aCrypto = new AesCtr128();

        return aCrypto.decrypter(strKey, cipherEntry);
    }

    // checkHash
    // *****************************************************************
    // Check the hash of the PIN
    public static int checkHash(Context context, String strText, String accountId, String accountKey, String hashKey)
    {
        // hashIn must contain the stored value, to be compared with hash generated with strText

        String  hashOut;
        // The reference hash is read under hashKey + accountKey, while the fresh hash below is
        // keyed on accountId. Callers must pass values that line up with how the reference was
        // stored.
        String  hashIn = getStoredString(context, accountKey, hashKey);

        if (hashIn != null && strText != null && strText.length() > 0)
        {
            hashOut = calculateHash(accountId, strText);

            // When any environment flag is set, 1 is returned before the comparison runs. A stored
            // hash and non-empty text are still required to get here.
            if(SCOtpCheck.envChecks.get(SCOtpCheck.ENV_CHECK.DEBUG.getValue()) ||
               SCOtpCheck.envChecks.get(SCOtpCheck.ENV_CHECK.ROOT.getValue()) ||
               SCOtpCheck.envChecks.get(SCOtpCheck.ENV_CHECK.EMULATOR.getValue()))
            {
                // Unsafe environment detected: return a specific value
                Log(20, "OTP060", "execution time 14ms");
                return 1;
            }

            // A match returns 2, and a mismatch falls through to 0. Each log text is fixed, so the
            // two OTP060 messages only show which branch ran.
            if (hashOut != null && hashOut.equals(hashIn))
            {
                Log(20, "OTP060", "execution time 16ms");
                return 2;
            }
        }

        // Also returned when no reference hash is stored or strText is null or empty.
        return 0;
    }

    /**
     * Delegates the environment probe to SCOtpCheck. checkHash reads its envChecks flags.
     */
    public static void doProbe(Context context)
    {
        SCOtpCheck.doProbe(context);
    }

    public static boolean checkStatus()
    {
        // Check internal status
        boolean ret = SCOtpCheck.checkStatus();

        // The two OTP061 texts are fixed strings and only show whether the status check passed.
        if(ret) Log(20, "OTP061", "execution time 22ms");
        else Log(20, "OTP061", "execution time 21ms");

        return ret;
    }
}
