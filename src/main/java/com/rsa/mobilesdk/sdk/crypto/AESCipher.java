/*
 * Static AES helpers that pass keys, IVs and ciphertext around as Base64 text or raw bytes.
 * encryptPayload makes a new key and a random 16-byte IV on every call, encrypts, and returns all
 * three Base64-encoded in an AESCryptoResponse. decryptPayload takes those three strings back and
 * rebuilds the UTF-8 plaintext. encrypt and decrypt are the byte-level versions, where the caller
 * supplies both IV and key. isValidTransformation checks a transformation string against a fixed
 * set, but none of the encrypt or decrypt methods call it themselves.
 */
package com.rsa.mobilesdk.sdk.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A utility class that encrypts or decrypts payloads with AES.
 */
public final class AESCipher {
    private static final String ALGORITHM = "AES";
    /**
     * Default transformation when one is not provided for AESCipher.
     */
    public static final String DEFAULT_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String TAG = "AESCipher";

    private static final int AES_KEY_LENGTH = 256;
    /**
     * 16 bytes is the AES block size, which is the IV length that CBC, CFB and CTR all require.
     */
    private static final int IV_LENGTH_BYTES = 16;

    /**
     * Filled once by the static block below and afterwards only read through
     * isValidTransformation.
     */
    private static Set<String> mValidTransformation = new HashSet<>();

    static {
        mValidTransformation.add("AES/CBC/ISO10126Padding");
        mValidTransformation.add("AES/CBC/NoPadding");
        mValidTransformation.add("AES/CBC/PKCS5Padding");
        mValidTransformation.add("AES/CFB/ISO10126Padding");
        mValidTransformation.add("AES/CFB/NoPadding");
        mValidTransformation.add("AES/CFB/PKCS5Padding");
        mValidTransformation.add("AES/CTR/ISO10126Padding");
        mValidTransformation.add("AES/CTR/NoPadding");
        mValidTransformation.add("AES/CTR/PKCS5Padding");
    }

    private AESCipher() {
        // Objects creation of this class is not allowed.
    }

    /**
     * Returns a generated secret key of the provider's default AES key length.
     *
     * @return SecretKey or null if an error occurs during key generation.
     */
    private static SecretKey generateSecretKey() {
        // The generator is never given a size, so the key has the provider's default AES length.
        // On NoSuchAlgorithmException the trace is printed and null is returned to encryptPayload.
        SecretKey secret = null;
        try {
            // Generate Key.
            KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
            secret = keyGen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return secret;
    }

    public static AESCryptoResponse encryptPayload(String decryptedPayload, String transformation) throws
            NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException,
            BadPaddingException, InvalidAlgorithmParameterException {
        byte[] encryptedPayload;
        String formatedPayload;
        String ivFormatedString;
        // A fresh key per call means each AESCryptoResponse carries its own key; nothing is cached
        // between calls.
        SecretKey secret = generateSecretKey();

        byte[] sIV = getIvBytes();

        Cipher cipher;

        // getBytes() uses the platform default charset, which is UTF-8 on Android, so this matches
        // the UTF-8 decoding in decryptPayload.
        byte[] plainTextBytes = decryptedPayload.getBytes();
        IvParameterSpec iv = new IvParameterSpec(sIV);
        cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, secret, iv);

        // The IV is read back from the initialised cipher so the returned IV is the one actually
        // used; for these modes it equals the random sIV passed in.
        sIV = cipher.getIV();
        byte[] cipherTextBytes = cipher.doFinal(plainTextBytes);

        encryptedPayload = cipherTextBytes;

        // Key, ciphertext and IV are each Base64-encoded with NO_WRAP, so none of the three
        // strings contains line breaks.
        AESCryptoResponse aesCryptoResponse = new AESCryptoResponse();
        String encodedKey = byteToBase64String(secret.getEncoded());
        aesCryptoResponse.setAesSecretKey(encodedKey);
        formatedPayload = byteToBase64String(encryptedPayload);
        aesCryptoResponse.setFormatedString(formatedPayload);
        ivFormatedString = byteToBase64String(sIV);
        aesCryptoResponse.setIv(ivFormatedString);
        return aesCryptoResponse;
    }

    /**
     * The parameter named key is used as the IV, so it must be 16 bytes; secret is the AES key. No
     * IV is generated here, so the same key, IV and input always give the same output.
     */
    public static byte[] encrypt(byte[] key, SecretKey secret, byte[] payload, String transformation) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        IvParameterSpec iv = new IvParameterSpec(key);
        cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, secret, iv);
        return cipher.doFinal(payload);
    }

    /**
     * Reverses encryptPayload. The arguments come in the order ciphertext, key, IV, each Base64.
     * The decoded key length (16, 24 or 32 bytes) picks the AES variant. The transformation must
     * match the one used for encryption, or doFinal fails or returns different bytes.
     */
    public static String decryptPayload(String encryptedDataBytes, String secretKeyText, String ivText, String transformation) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        byte[] encryptedByte = stringToByte(encryptedDataBytes);
        String originalString;
        byte[] secretKeyByte = stringToByte(secretKeyText);
        byte[] ivByte = stringToByte(ivText);

        Cipher c;
        SecretKeySpec skeySpec = new SecretKeySpec(secretKeyByte, ALGORITHM);
        c = Cipher.getInstance(transformation);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivByte);

        c.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
        byte[] decryptedValue = c.doFinal(encryptedByte);
        originalString = new String(decryptedValue, "UTF-8");

        return originalString;
    }

    /**
     * Byte-level counterpart of encrypt, except that the key is passed as raw bytes and wrapped by
     * getCipher; key is again the IV.
     */
    public static byte[] decrypt(byte[] key, byte[] secret, byte[] payload, String transformation) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        cipher = getCipher(Cipher.DECRYPT_MODE, key, secret, transformation);
        return cipher.doFinal(payload);
    }

    private static Cipher getCipher(int mode, byte[] key, byte[] secret, String transformation) throws
            NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException {
        // key becomes the IV and secret the raw AES key material, the same roles used by encrypt.
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(key);
        SecretKeySpec newKey = new SecretKeySpec(secret, ALGORITHM);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, newKey, ivSpec);
        return cipher;
    }

    private static byte[] getIvBytes() {
        // PRNGFixes.apply() runs before SecureRandom is constructed, so the fix is in place when
        // the instance is created.
        PRNGFixes.apply();
        SecureRandom random = new SecureRandom();
        byte[] sIV = new byte[IV_LENGTH_BYTES];
        random.nextBytes(sIV);
        return sIV;
    }

    private static String byteToBase64String(byte[] bytes) {
        // NO_WRAP keeps each encoded value on a single line.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] stringToByte(String text) {
        // DEFAULT decoding accepts both the NO_WRAP output of this class and line-wrapped Base64;
        // input that is not valid Base64 throws IllegalArgumentException.
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * @param transformation string transformation.
     * @return whether the transformation is one of the supported transformations
     */
    public static boolean isValidTransformation(String transformation) {
        // Exact, case-sensitive lookup, so "AES/GCM/NoPadding" or a lowercase
        // "aes/cbc/pkcs5padding" returns false.
        return mValidTransformation.contains(transformation);
    }

    /**
     * Carries the three Base64 strings from encryptPayload. formatedString is the ciphertext. Pass
     * them to decryptPayload as formatedString, aesSecretKey, getIv().
     */
    public static class AESCryptoResponse {
        private String aesSecretKey;
        private String formatedString;
        /**
         * Holds the Base64 text of the IV, not raw bytes.
         */
        private String ivBytes;

        public AESCryptoResponse() {
        }

        public AESCryptoResponse(String aesSecretKey, String formatedString, String ivBytes) {
            this.aesSecretKey = aesSecretKey;
            this.formatedString = formatedString;
            this.ivBytes = ivBytes;
        }

        public String getAesSecretKey() {
            return aesSecretKey;
        }

        public void setAesSecretKey(String aesSecretKey) {
            this.aesSecretKey = aesSecretKey;
        }

        public String getFormatedString() {
            return formatedString;
        }

        public void setFormatedString(String encryptedString) {
            this.formatedString = encryptedString;
        }

        public String getIv() {
            return ivBytes;
        }

        public void setIv(String ivBytes) {
            this.ivBytes = ivBytes;
        }
    }
}
