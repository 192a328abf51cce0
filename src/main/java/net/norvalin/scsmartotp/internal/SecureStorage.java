/*
 * Keeps a string-keyed map of Serializable values encrypted in an app-private file, one file per
 * storage tag, and caches one instance per tag in getSharedInstance. Construction picks two
 * ciphers, reads the AES data key and decrypts the stored map. The key comes from the Android
 * keystore on API 23+ when the manager flag is set, or otherwise from a file sealed with a key
 * derived from the device's ANDROID_ID. When no key can be read, construction creates a new one
 * and starts with an empty map. Getters and setters touch only the in-memory map; commit encrypts
 * the whole map under a fresh IV and rewrites the file.
 */
package net.norvalin.scsmartotp.internal;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SecureStorage {

    // AES key size in bytes
    private static final int keyLength = 16;

    /**
     * Tag used when the caller gives none; together with storageTagPrefix it forms the data file
     * name.
     */
    private static final String defaultStorageTag = fixedBase(7, 7, true);

    /**
     * Prepended to every tag to form the data file name; fixedBase makes it the same on every run.
     */
    private static final String storageTagPrefix = fixedBase(8, 17, true);
    /**
     * One instance per tag, created lazily on first lookup and never removed.
     */
    private static HashMap<String, SecureStorage> instances;

    /**
     * Passed to the keystore key generator only, so it affects only keys generated after it is
     * set.
     */
    private static boolean authenticationRequired = false;
    /**
     * Selects the keystore path on API 23+; getAESKey and commit read it again, so changing it
     * after construction makes them look for the key in the other place.
     */
    private static boolean enableManager = false;

    /**
     * Turns the device ID and noise strings into key bytes.
     */
    private static final Charset cs = Charset.forName("UTF-8");

    /**
     * Transformation for sessionCipher, which seals and unseals the AES key file with the
     * device-derived key.
     */
    private static final String aesInstance;
    /**
     * Data cipher transformation used when the keystore path is off.
     */
    private static final String aesInstance2;
    /**
     * Data cipher transformation used on the keystore path.
     */
    private static final String aesInstance3;
    /**
     * Algorithm name given to every SecretKeySpec built here.
     */
    private static final String aes;

    static {

        // Each table returns twice a character code, and halving it gives the character; the loops
        // ask only for indices each table defines, so the default 0 is never used.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            s.append((char) (getAesInstance(i) / 2));
        }
        aesInstance = s.toString();

        s = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            s.append((char) (getAesInstance2(i) / 2));
        }
        aesInstance2 = s.toString();

        s = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            s.append((char) (getAesInstance3(i) / 2));
        }
        aesInstance3 = s.toString();

        s = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            s.append((char) (getAes(i) / 2));
        }
        aes = s.toString();

    }

    static void AuthenticationRequired(boolean ar) {
        authenticationRequired = ar;
    }

    /**
     * Must be set before the first getSharedInstance call for a tag, since the constructor picks
     * the data cipher and the key location from it.
     */
    static void EnableManager(boolean ar) {
        enableManager = ar;
    }

    /**
     * Indexed from 0; the three tables below follow the same doubled-code scheme.
     */
    private static int getAes(int index) {
        switch (index) {
            case 0:
                return 79 + 51;

            case 1:
                return 148 - 10;

            case 2:
                return 291 - 125;

            default:
                return 0;

        }
    }

    private static int getAesInstance(int index) {
        switch (index) {
            case 0:
                return 29 + 101;

            case 1:
                return 108 + 30;

            case 2:
                return 76 + 90;

            case 3:
                return 84 + 10;

            case 4:
                return 108 + 30;

            case 5:
                return 81 + 53;

            case 6:
                return 129 + 3;

            case 7:
                return 84 + 10;

            case 8:
                return 50 + 110;

            case 9:
                return 155 - 5;

            case 10:
                return 66 + 68;

            case 11:
                return 76 + 90;

            case 12:
                return 114 - 8;

            case 13:
                return 50 + 110;

            case 14:
                return 133 + 61;

            case 15:
                return 178 + 22;

            case 16:
                return 51 + 149;

            case 17:
                return 101 + 109;

            case 18:
                return 160 + 60;

            case 19:
                return 84 + 122;

            default:
                return 0;

        }
    }

    private static int getAesInstance2(int index) {
        switch (index) {
            case 0:
                return 82 + 48;

            case 1:
                return 117 + 21;

            case 2:
                return 135 + 31;

            case 3:
                return 86 + 8;

            case 4:
                return 75 + 59;

            case 5:
                return 45 + 87;

            case 6:
                return 21 + 113;

            case 7:
                return 114 - 20;

            case 8:
                return 148 + 12;

            case 9:
                return 167 - 17;

            case 10:
                return 78 + 56;

            case 11:
                return 183 - 17;

            case 12:
                return 51 + 55;

            case 13:
                return 145 + 15;

            case 14:
                return 136 + 58;

            case 15:
                return 186 + 14;

            case 16:
                return 33 + 167;

            case 17:
                return 62 + 148;

            case 18:
                return 93 + 127;

            case 19:
                return 92 + 114;

            default:
                return 0;

        }
    }

    private static int getAesInstance3(int index) {
        switch (index) {
            case 0:
                return 89 + 41;

            case 1:
                return 157 - 19;

            case 2:
                return 184 - 18;

            case 3:
                return 133 - 39;

            case 4:
                return 27 + 107;

            case 5:
                return 74 + 58;

            case 6:
                return 20 + 114;

            case 7:
                return 110 - 16;

            case 8:
                return 178 - 18;

            case 9:
                return 171 - 21;

            case 10:
                return 53 + 81;

            case 11:
                return 177 - 11;

            case 12:
                return 60 + 50;

            case 13:
                return 173 - 13;

            case 14:
                return 133 + 61;

            case 15:
                return 167 + 33;

            case 16:
                return 22 + 178;

            case 17:
                return 111 + 99;

            case 18:
                return 154 + 66;

            case 19:
                return 40 + 166;

            default:
                return 0;

        }
    }

    // builds a deterministic string from the digits of e, either lowercase letters or printable ASCII
    private static String fixedBase(int size, int l, boolean alphubet) {
        StringBuilder s = new StringBuilder();

        // Z holds e shifted so that its integer part is the digit in use.
        double Z = Math.E;

        for (int i = 0; i < size; i++) {

            long Zf = Math.round(Math.floor(Z));
            // Mixes digit, position and l; for example digit 3 at i = 1 with l = 5 gives A = 3 ×
            // 5823 × 2 × 5 = 174690.
            long A = Zf * 5823 * (i + 1) * l;

            if (alphubet) {
                s.append((char) ((A % 26) + 97));
            } else {
                // The modulus is 94, so codes fall in 33..126, the printable range from '!' to
                // '~'.
                s.append((char) ((A % ((127 + 60) - (33 + 60))) + 33));
            }

            // Moves to the next decimal digit of e, except at i = 0, 10, 20 and so on, where Z
            // restarts from e; so positions 0, 1 and 11 all use the leading 2.
            if (i % 10 != 0) {
                Z = (Z - Zf) * 10;
            } else {
                Z = Math.E;
            }
        }

        return s.toString();
    }

    // retrieves the shared instance associated with the specified Context
    static SecureStorage getSharedInstance(Context context) throws CryptoProviderNotAvailableException {
        return getSharedInstance(context, defaultStorageTag);
    }

    // retrieves the shared instance associated with the specified Context and identified by its tag
    private static SecureStorage getSharedInstance(Context context, String storageTag) throws CryptoProviderNotAvailableException {
        if (instances == null) instances = new HashMap<>();
        SecureStorage instance = instances.get(storageTag);

        if (instance == null) {

            // An InvalidKeyException is only printed, and null is then cached and returned; the
            // next call for this tag rebuilds, because get returns null.
            try {
                instance = new SecureStorage(context, storageTag);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
        }
        instances.put(storageTag, instance);

        return instance;
    }

    private SecureStorage(Context context) throws CryptoProviderNotAvailableException, InvalidKeyException {
        this(context, defaultStorageTag);
    }

    /**
     * Derives the wrapping key from the device ID before delegating.
     */
    private SecureStorage(Context context, String storageTag) throws CryptoProviderNotAvailableException, InvalidKeyException {
        this(context, getDefaultKey(context), storageTag);
    }

    private SecureStorage(Context context, SecretKeySpec wrappingKey, String storageTag) throws CryptoProviderNotAvailableException, InvalidKeyException {

        try {

            // sessionCipher only wraps the AES key file; dataCipher encrypts the map.
            sessionCipher = Cipher.getInstance(aesInstance);

            // if user has android >= 23 and has enabled the encryption manager
            // use it as data session cipher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && SecureStorage.enableManager)
                dataCipher = Cipher.getInstance(aesInstance3);
                // otherwise use just normal aes cipher as data cipher
            else
                dataCipher = Cipher.getInstance(aesInstance2);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new CryptoProviderNotAvailableException("Can't load instance of the Cipher", e);
        }

        // A null tag falls back to the default, because concatenation would otherwise append the
        // text "null".
        fileName = storageTagPrefix + (storageTag != null ? storageTag : defaultStorageTag);
        // The instance lives in a static cache, so it keeps the application context rather than
        // the caller's.
        this.context = context.getApplicationContext();
        // Must be set before getAESKey, which unseals the key file with it.
        sessionKey = wrappingKey;

        SecretKey aesKey = null;

        try {
            // An IOException, which can come from opening the keystore, leaves aesKey null and
            // sends construction down the key-creation path.
            aesKey = getAESKey();
        } catch (IOException e) {

        }

        if (aesKey != null) {
            // A null result, for example from a file without an IV, becomes an empty map.
            data = loadData(aesKey);
            if (data == null) {
                data = new HashMap<>();
            }
        } else {
            // With no readable key, any existing data file can't be decrypted; the instance starts
            // empty, and the next commit overwrites that file under the new key.
            if (data == null) {
                data = new HashMap<>();
            }

            // if user has android >= 23 and has enabled the encryption manager
            // create the key
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && SecureStorage.enableManager) {

                // Only the alias is kept; commit fetches the key again through getAESKey. If
                // generation fails, no key exists under the alias and getAESKey returns null.
                try {
                    // get a key generator backed by Android's Keystore
                    KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    // build the key
                    keyGenerator.init(
                            new KeyGenParameterSpec.Builder(encryptionKeyTag, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                    .setUserAuthenticationRequired(SecureStorage.authenticationRequired)
                                    .build());
                    // generate the key in Android's keystore
                    keyGenerator.generateKey();

                } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
                    // key generation failed; ignored
                }

                // in other situations create the key by hand
            } else {

                // The key is sealed into the key file by storeAESkey and not kept here; later
                // calls read it back from the file.
                byte[] key = new byte[keyLength];
                if (secureRandom == null) {
                    secureRandom = new SecureRandom();
                }
                secureRandom.nextBytes(key);
                aesKey = new SecretKeySpec(key, aes);

                storeAESkey(aesKey);
                data = new HashMap<>();

            }


        }

    }

    /**
     * The result is as long as the longer array: the overlapping prefix is XORed and the rest is
     * copied from the longer one. For lengths 5 and 3, bytes 0–2 are XORed and bytes 3–4 come from
     * the first array.
     */
    private static byte[] bytesXOR(final byte[] left, final byte[] right) {

        if (left.length >= right.length) {

            byte[] xor = new byte[left.length];

            for (int i = 0; i < right.length; i++) {
                xor[i] = (byte) (left[i] ^ right[i]);
            }

            System.arraycopy(left, right.length, xor, right.length, left.length - right.length);

            return xor;

        } else {

            byte[] xor = new byte[right.length];

            for (int i = 0; i < left.length; i++) {
                xor[i] = (byte) (left[i] ^ right[i]);
            }

            System.arraycopy(right, left.length, xor, left.length, right.length - left.length);

            return xor;

        }

    }

    private static SecretKeySpec getDefaultKey(Context context) {

        // The wrapping key depends on ANDROID_ID, so a different ID gives a different key and the
        // sealed key file can no longer be unsealed.
        StringBuilder deviceId = new StringBuilder(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        // Short IDs are padded with the character '1'; a 10-character ID gets six of them to reach
        // 16.
        while (deviceId.length() < keyLength) {
            deviceId.append(1);
        }

        // Long IDs keep only their last 16 characters; a 20-character ID drops its first 4.
        if (deviceId.length() > keyLength) {
            deviceId = new StringBuilder(deviceId.substring(deviceId.length() - keyLength));
        }

        // Sixteen printable ASCII characters, so sixteen bytes in UTF-8.
        String noise = fixedBase(keyLength, 13, false);

        byte[] raw = deviceId.toString().getBytes(cs);
        byte[] bnoise = noise.getBytes(cs);

        // With an ASCII ID both arrays are 16 bytes, giving a 16-byte key.
        raw = bytesXOR(raw, bnoise);

        SecretKeySpec ret = new SecretKeySpec(raw, aes);

        return ret;

    }

    // returns null when the key can't be loaded
    private SecretKey getAESKey() throws IOException {

        SecretKey ret = null;

        // Same test as in the constructor and commit, so all three agree on where the key lives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && SecureStorage.enableManager) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // An IOException from load is not caught here and reaches the caller.
                keyStore.load(null);
                // Yields null when no key was ever generated under the alias.
                ret = (SecretKey) keyStore.getKey(encryptionKeyTag, null);
            } catch (NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | CertificateException e) {
                ret = null;
            }
        } else {

            FileInputStream fis = null;
            ObjectInputStream ois = null;

            try {

                sessionCipher.init(Cipher.DECRYPT_MODE, sessionKey);

                fis = context.openFileInput(encryptionKeyTag);
                ois = new ObjectInputStream(fis);

                SealedObject sealedObject = (SealedObject) ois.readObject();
                ret = (SecretKeySpec) sealedObject.getObject(sessionCipher);

                ois.close();
                fis.close();

            } catch (InvalidKeyException e1) {
                ret = null;
            } catch (ClassNotFoundException | ClassCastException e) {
                ret = null;
            } catch (BadPaddingException e) {} catch (IllegalBlockSizeException e) {} catch (Exception e) {} finally {
                try {
                    if (ois != null) ois.close();
                    if (fis != null) fis.close();
                    //closing the FileInputStream and ObjectInputStream
                } catch (IOException e) {}
            }

        }

        return ret;
    }

    /**
     * Seals the key with the device-derived key and writes it to the private key file;
     * MODE_PRIVATE replaces any earlier file, and failures are dropped.
     */
    private void storeAESkey(SecretKey aesKey) {

        ObjectOutputStream oos = null;
        FileOutputStream fos = null;

        try {

            sessionCipher.init(Cipher.ENCRYPT_MODE, sessionKey);

            // Sealing comes before the file is opened, so a sealing failure leaves the old key
            // file intact.
            SealedObject sealedObject = new SealedObject(aesKey, sessionCipher);

            fos = context.openFileOutput(encryptionKeyTag, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(sealedObject);

            oos.close();
            fos.close();

        } catch (IOException | InvalidKeyException e) {} catch (IllegalBlockSizeException e) {} finally {
            try {
                if (oos != null) oos.close();
                if (fos != null) fos.close();
            } catch (IOException e) {}
        }

    }

    /**
     * Changes only the in-memory map; nothing reaches disk until commit.
     */
    void setValue(String key, Serializable value) {
        data.put(key, value);
    }

    /**
     * Returns null rather than throwing for a null key, a missing key, a null value or a value
     * that is not a String.
     */
    String getString(String key) {
        String ret = null;
        if (key != null && data != null) {
            Serializable val = data.get(key);
            if (val == null) {
                ret = null;
            } else {
                if (!(val instanceof String)) {
                    ret = null;
                } else {
                    ret = (String) val;
                }
            }
        }
        return ret;
    }

    /**
     * Throws both for an absent key and for a key mapped to null; values of other boxed types,
     * such as Long, are not converted.
     */
    int getInt(String key) throws PrimitiveValueLoadingException {
        if (data == null) {
            throw new PrimitiveValueLoadingException("No value found with key " + key);
        }
        Serializable val = data.get(key);
        if (val == null) {
            throw new PrimitiveValueLoadingException("No value found with key " + key);
        }
        if (!(val instanceof Integer)) {
            throw new PrimitiveValueLoadingException("value at key " + key + " is not of type int");
        }
        return (int) val;

    }

    /**
     * Same rules as getInt, accepting only a Double, so a stored Float is rejected.
     */
    public double getDouble(String key) throws PrimitiveValueLoadingException {
        if (data == null) {
            throw new PrimitiveValueLoadingException("No value found with key " + key);
        }
        Serializable val = data.get(key);
        if (val == null) {
            throw new PrimitiveValueLoadingException("No value found with key " + key);
        }
        if (!(val instanceof Double)) {
            throw new PrimitiveValueLoadingException("value at key " + key + " is not of type double");
        }
        return (double) val;
    }

    /**
     * Same rules as getInt, for Boolean values only.
     */
    public boolean getBoolean(String key) throws PrimitiveValueLoadingException {
        if (data == null) {
            throw new PrimitiveValueLoadingException("No value found with key " + key);
        }
        Serializable val = data.get(key);
        if (val == null) {
            throw new PrimitiveValueLoadingException("No value found with key " + key);
        }
        if (!(val instanceof Boolean)) {
            throw new PrimitiveValueLoadingException("value at key " + key + " is not of type boolean");
        }
        return (Boolean) val;
    }

    /**
     * Same rules as getInt; a stored Integer is rejected rather than widened.
     */
    public long getLong(String key) throws PrimitiveValueLoadingException {
        if (data == null) {
            throw new PrimitiveValueLoadingException("No value found with key " + key);
        }
        Serializable val = data.get(key);
        if (val == null) {
            throw new PrimitiveValueLoadingException("No value found with key " + key);
        }
        if (!(val instanceof Long)) {
            throw new PrimitiveValueLoadingException("value at key " + key + " is not of type long");
        }
        return (long) val;
    }

    /**
     * Same rules as getInt, accepting only a Float.
     */
    public float getFloat(String key) throws PrimitiveValueLoadingException {
        if (data == null) {
            throw new PrimitiveValueLoadingException("No value found with key " + key);
        }
        Serializable val = data.get(key);
        if (val == null) {
            throw new PrimitiveValueLoadingException("No value found with key " + key);
        }
        if (!(val instanceof Float)) {
            throw new PrimitiveValueLoadingException("value at key " + key + " is not of type float");
        }
        return (float) val;
    }

    /**
     * Unlike the typed getters, a missing key returns null instead of throwing.
     */
    public Serializable getValue(String key) throws PrimitiveValueLoadingException {
        if (data == null) {
            throw new PrimitiveValueLoadingException("No value found with key " + key);
        }
        Serializable val = data.get(key);
        return val;
    }

    /**
     * Also true for a key stored with a null value, for which getString returns null and getInt
     * throws.
     */
    public boolean hasValue(String key) {
        return data.containsKey(key);
    }

    /**
     * Reads an IV byte array followed by a SealedObject holding the map, the order in which commit
     * writes them.
     */
    private HashMap<String, Serializable> loadData(SecretKey aesKey) throws InvalidKeyException, CryptoProviderNotAvailableException {

        HashMap<String, Serializable> ret = new HashMap<>();

        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {

            IvParameterSpec iv;

            // A missing file is caught below and returns the empty map made above.
            fis = context.openFileInput(fileName);
            ois = new ObjectInputStream(fis);

            byte[] ivBytes = (byte[]) ois.readObject();
            if (ivBytes == null) return null; // no IV -> no data
            iv = new IvParameterSpec(ivBytes);

            dataCipher.init(Cipher.DECRYPT_MODE, aesKey, iv);

            SealedObject sealedObject = (SealedObject) ois.readObject();
            // Bad padding or block size errors also leave the empty map, while ClassNotFound and
            // other IO errors return null.
            ret = (HashMap<String, Serializable>) sealedObject.getObject(dataCipher);

        } catch (ClassNotFoundException e) {
            ret = null;
        } catch (FileNotFoundException e) {} catch (IOException e) {
            ret = null;
        } catch (BadPaddingException e) {} catch (IllegalBlockSizeException e) {} catch (InvalidAlgorithmParameterException e) {
            throw new CryptoProviderNotAvailableException("can't initialize data cipher", e);
        } finally {

            try {
                if (ois != null) ois.close();
                if (fis != null) fis.close();
                //closing the FileInputStream and ObjectInputStream
            } catch (IOException e) {}
        }

        return ret;
    }

    // writes data to internal files
    void commit() throws IOException, CryptoProviderNotAvailableException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            SealedObject sealedObject;
            IvParameterSpec iv;
            try {
                // Reads the key again on every commit instead of keeping it from construction.
                SecretKey secretKey = getAESKey();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && SecureStorage.enableManager) {
                    // initialize cipher for encryption using Key Store
                    dataCipher.init(Cipher.ENCRYPT_MODE, secretKey);
                    // On the keystore path the cipher picks the IV itself, and it is read back so
                    // it can be stored.
                    iv = dataCipher.getParameters().getParameterSpec(IvParameterSpec.class);

                } else {
                    // Otherwise a random IV the size of one cipher block.
                    iv = createIV(dataCipher.getBlockSize());
                    dataCipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
                }

            } catch (InvalidKeyException | InvalidAlgorithmParameterException | InvalidParameterSpecException e) {
                throw new CryptoProviderNotAvailableException("can't initialize data cipher", e);
            }

            // The whole map is sealed each time, so the file always holds a full snapshot.
            sealedObject = new SealedObject(data, dataCipher);
            // The file is opened, and so emptied, only once the data is sealed.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            // The IV goes first and the sealed map second, matching the read order in loadData.
            oos.writeObject((byte[]) iv.getIV());
            oos.writeObject(sealedObject);

        } catch (IllegalBlockSizeException e) {} finally {
            try {
                if (oos != null) oos.close();
                if (fos != null) fos.close();
            } catch (IOException e) {}
        }

    }

    /**
     * The SecureRandom is created once per instance and shared by key and IV generation.
     */
    private IvParameterSpec createIV(int size) {
        byte[] iv = new byte[size];
        if (secureRandom == null) {
            secureRandom = new SecureRandom();
        }
        secureRandom.nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    /**
     * Returns false both for an absent key and for one mapped to null; either way the key leaves
     * memory, and commit is needed to persist that.
     */
    public boolean remove(String key) {
        boolean ret;

        Object removed = data.remove(key);

        if (removed != null) ret = true;
        else ret = false;

        return ret;
    }

    /**
     * Empties only the in-memory map; commit writes the empty map out.
     */
    public void clearAll() {
        if (data != null) {
            data.clear();
        }
    }

    private Context context;
    /**
     * The decrypted map; after construction it is never null.
     */
    private HashMap<String, Serializable> data;
    private SecureRandom secureRandom;
    /**
     * Device-derived key that seals and unseals the AES key file.
     */
    private SecretKeySpec sessionKey;

    /**
     * Computed the same way for every instance before the constructor body runs, so all tags share
     * one key alias and key file while each tag has its own data file.
     */
    private final String encryptionKeyTag = fixedBase(17, 3, true);

    private Cipher sessionCipher;
    private Cipher dataCipher;

    /**
     * Built from the prefix and the tag, one data file per storage tag.
     */
    private String fileName;

    /**
     * Thrown by the typed getters for missing, null or wrongly typed values.
     */
    class PrimitiveValueLoadingException extends Exception {

        public PrimitiveValueLoadingException() {
            super();
        }

        public PrimitiveValueLoadingException(String message) {
            super(message);
        }

        public PrimitiveValueLoadingException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    /**
     * Thrown when a cipher can't be loaded or initialised; it propagates out of getSharedInstance
     * and commit.
     */
    class CryptoProviderNotAvailableException extends Exception {

        public CryptoProviderNotAvailableException() {
            super();
        }

        public CryptoProviderNotAvailableException(String message) {
            super(message);
        }

        public CryptoProviderNotAvailableException(String message, Throwable cause) {
            super(message, cause);
        }

    }

}
