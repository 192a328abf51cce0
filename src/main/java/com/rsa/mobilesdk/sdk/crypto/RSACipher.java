/*
 * RSA key generation, encryption and decryption, with the key size and transformation fixed for
 * each instance. Keys arrive as Base64 strings and are parsed as X.509 public keys or PKCS#8
 * private keys. Input longer than one RSA block is cut into chunks sized by getBlockSize;
 * decodeWithBuffer processes each chunk on its own and joins the outputs. The encrypt methods
 * differ only in how they read their input, and the three decrypt methods share one decode path.
 * mKeySize must equal the real key's size, because chunk sizes come from it and not from the key.
 */
package com.rsa.mobilesdk.sdk.crypto;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class RSACipher {
    private static final String CRYPTO_METHOD = "RSA";

    /**
     * Default RSA key size in bits.
     */
    public static final int RSA_DEFAULT_KEY_SIZE = 2048;
    /**
     * Default transformation when one is not provided for RSACipher.
     */
    public static final String DEFAULT_TRANSFORMATION = "RSA/NONE/PKCS1Padding";
    private static final String TAG = "RSACipher";

    /**
     * Filled only by the static block below and read by isValidKeySize.
     */
    private static Set<Integer> mValidKeySizes = new HashSet<>();
    private static Set<String> mValidTransformation = new HashSet<>();

    static {
        mValidKeySizes.add(1024);
        mValidKeySizes.add(RSA_DEFAULT_KEY_SIZE);
        mValidKeySizes.add(3072);
        mValidKeySizes.add(4096);

        mValidTransformation.add(DEFAULT_TRANSFORMATION);
        mValidTransformation.add("RSA/NONE/OAEPPadding");
        mValidTransformation.add("RSA/ECB/PKCS1Padding");
        mValidTransformation.add("RSA/ECB/OAEPPadding");
    }

    /**
     * These initial values run before the constructor body, and the only constructor then replaces
     * both of them.
     */
    private int mKeySize = RSA_DEFAULT_KEY_SIZE;
    private String mTransformation = DEFAULT_TRANSFORMATION;

    /**
     * PRNGFixes.apply() runs before any key generation or encryption on this instance. keySize and
     * transformation are stored without checks, so callers can validate them first with
     * isValidKeySize and isValidTransformation.
     */
    public RSACipher(int keySize, String transformation) {
        PRNGFixes.apply();

        mKeySize = keySize;
        mTransformation = transformation;
    }

    public KeyPair generateKeyPair() throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        // The generator is always plain RSA, whatever mTransformation is, and is sized by
        // mKeySize, so the pair matches the chunk sizes this instance computes.
        final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(mKeySize);
        return kpg.genKeyPair();
    }

    /**
     * text must be Base64 and is decoded to bytes before encryption. Example with 2048 bits and
     * PKCS#1: the block is 245 bytes, so a 500-byte input splits into 245, 245 and 10 bytes. Each
     * chunk yields 256 bytes, giving 768 bytes, returned as Base64 with DEFAULT flags (line breaks
     * included).
     */
    public String encryptToBase64(String text, String publicKeyString) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        PublicKey publicKey;
        Cipher cipher;
        String encoded;
        publicKey = stringToPublicKey(publicKeyString);


        cipher = Cipher.getInstance(mTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] pseudoEncrypted, actualEncryption;
        pseudoEncrypted = Base64.decode(text, Base64.DEFAULT);
        int pseudoBlocksize = getBlockSize(mKeySize,mTransformation,Cipher.ENCRYPT_MODE);
        // Input exactly one block long, or shorter, goes through a single doFinal.
        if (pseudoEncrypted.length > pseudoBlocksize) {
            actualEncryption = decodeWithBuffer(cipher, pseudoEncrypted, pseudoBlocksize);
        } else {
            actualEncryption = cipher.doFinal(pseudoEncrypted);
        }

        encoded = Base64.encodeToString(actualEncryption, Base64.DEFAULT);
        return encoded;
    }

    /**
     * Same as the String overload, but the bytes are encrypted as given, with no Base64 decoding
     * first.
     */
    public String encryptToBase64(byte[] text, String publicKeyString) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        PublicKey publicKey;
        Cipher cipher;
        String encoded;

        publicKey = stringToPublicKey(publicKeyString);

        cipher = Cipher.getInstance(mTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] actualEncryption;
        int pseudoBlocksize = getBlockSize(mKeySize,mTransformation,Cipher.ENCRYPT_MODE);
        if (text.length > pseudoBlocksize) {
            actualEncryption = decodeWithBuffer(cipher, text, pseudoBlocksize);
        } else {
            actualEncryption = cipher.doFinal(text);
        }

        encoded = Base64.encodeToString(actualEncryption, Base64.DEFAULT);
        return encoded;
    }

    /**
     * Encrypts text.getBytes() in the platform default charset and returns the raw ciphertext
     * without Base64 encoding.
     */
    public byte[] encryptToBytes(String text, String publicKeyString) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        PublicKey publicKey;
        Cipher cipher;

        publicKey = stringToPublicKey(publicKeyString);

        cipher = Cipher.getInstance(mTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] pseudoEncrypted = text.getBytes();
        byte[] actualEncryption;
        int pseudoBlocksize = getBlockSize(mKeySize,mTransformation,Cipher.ENCRYPT_MODE);
        if (pseudoEncrypted.length > pseudoBlocksize) {
            actualEncryption = decodeWithBuffer(cipher, pseudoEncrypted, pseudoBlocksize);
        } else {
            actualEncryption = cipher.doFinal(pseudoEncrypted);
        }

        return actualEncryption;
    }

    public String decrypt(String text, String privateKeyString) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        byte[] actualEncryption = decryptToBytes(text, privateKeyString);
        // The decrypted bytes are read as UTF-8 text.
        return new String(actualEncryption, "UTF-8");
    }

    /**
     * Returns the decrypted bytes Base64-encoded, which is the form the Base64-input
     * encryptToBase64 accepts.
     */
    public String decryptToBase64(String text, String privateKeyString) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] actualEncryption = decryptToBytes(text, privateKeyString);
        return Base64.encodeToString(actualEncryption, Base64.DEFAULT);
    }

    /**
     * text is Base64 ciphertext. In decrypt mode the chunk size is the full modulus length, for
     * example 256 bytes at 2048 bits, because every encrypted chunk is that long. A 768-byte
     * ciphertext therefore splits into three 256-byte chunks.
     */
    public byte[] decryptToBytes(String text, String privateKeyString) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        PrivateKey privateKey;
        Cipher cipher;

        privateKey = stringToPrivateKey(privateKeyString);

        cipher = Cipher.getInstance(mTransformation);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] pseudoEncrypted = Base64.decode(text, Base64.DEFAULT);
        byte[] actualEncryption;
        int pseudoBlocksize = getBlockSize(mKeySize,mTransformation,Cipher.DECRYPT_MODE);
        if (pseudoEncrypted.length > pseudoBlocksize) {
            actualEncryption = decodeWithBuffer(cipher, pseudoEncrypted, pseudoBlocksize);
        } else {
            actualEncryption = cipher.doFinal(pseudoEncrypted);
        }


        return actualEncryption;
    }

    private PublicKey stringToPublicKey(String publicKeyString) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // The PEM markers are removed and the rest is Base64-decoded with DEFAULT flags, which
        // copes with the line breaks left behind. On NoSuchAlgorithmException or
        // InvalidKeySpecException the trace is printed and null is returned to the caller.
        PublicKey publicKey = null;

        EncodedKeySpec keySpec;
        byte[] publicKeyBytes;
        try {
            if (publicKeyString.contains("-----BEGIN PUBLIC KEY-----") || publicKeyString.contains("-----END PUBLIC KEY-----")) {
                publicKeyString = publicKeyString.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----","");
            }
            publicKeyBytes = Base64.decode(publicKeyString, Base64.DEFAULT);
            keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory;

            keyFactory = KeyFactory.getInstance(CRYPTO_METHOD);
            publicKey = keyFactory.generatePublic(keySpec);

        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }


        return publicKey;
    }

    private PrivateKey stringToPrivateKey(String privateKeyString) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // The key bytes are read as PKCS#8. On NoSuchAlgorithmException or InvalidKeySpecException
        // the trace is printed and null is returned to the caller.
        PrivateKey privateKey = null;

        EncodedKeySpec keySpec;
        byte[] privateKeyBytes;
        try {
            if (privateKeyString.contains("-----BEGIN PUBLIC KEY-----") || privateKeyString.contains("-----END PUBLIC KEY-----")) {
                privateKeyString = privateKeyString.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----","");
            }
            privateKeyBytes = Base64.decode(privateKeyString, Base64.DEFAULT);
            keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory keyFactory;
            keyFactory = KeyFactory.getInstance(CRYPTO_METHOD);
            privateKey = keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return privateKey;
    }

    /**
     * Encrypt mode gives the modulus length in bytes minus the padding overhead; any other mode
     * gives the full modulus length. Example at 2048 bits with OAEP: 256 - 42 = 214 to encrypt,
     * 256 to decrypt. With PKCS#1 at 1024 bits: 128 - 11 = 117. The overhead applies only when
     * transformation equals mTransformation, which every call in this class passes.
     */
    private int getBlockSize(int keySize, String transformation, int mode) {
        int padding = 0;

        if (transformation.equals(mTransformation))
        {
            // OAEP with its default SHA-1 takes 2 * 20 + 2 bytes of each block, PKCS#1 v1.5 takes 11.
            padding = transformation.contains("OAEP") ? 42 : 11;
        }

        int blockSize;

        // 1 is the value of Cipher.ENCRYPT_MODE, which each encrypt method passes.
        if (mode == 1) {
            blockSize = (keySize / Byte.SIZE) - padding;
        } else {
            blockSize = keySize / Byte.SIZE;
        }
        return blockSize;
    }

    /**
     * The cryptoAPI reject encryption/decryption intent
     * when its bytes length is over the Keysize you specified = (KeySize/8)
     * This solution is to cipher them step by step of (Keysize/8)
     * for each step and then concatenate all the results
     *
     * @param cipher initialize with good MODE
     * @param data   "something to en/decrypt"
     * @return byte[] ciphered/deciphered
     */
    private byte[] decodeWithBuffer(@NonNull Cipher cipher,
                                          @NonNull byte[] data,
                                          int block) throws IllegalBlockSizeException, BadPaddingException {

        byte[] resultByte = new byte[0];
        int inputLen = data.length;
        byte[] cache;
        // Callers only reach this with input longer than block, so the first buffer is a full
        // block.
        byte[] tempArray = new byte[inputLen > block ? block : inputLen];

        for (int i = 0; i < inputLen; i++) {

            // The buffer is flushed at each block boundary before byte i is stored, so i % block
            // starts again at 0 in the new buffer. Reusing the cipher works because doFinal resets
            // it to its initialised state.
            if ( (i > 0) && (i % block == 0) ) {
                // Once at the block size add the result to the answer
                cache = cipher.doFinal(tempArray);
                resultByte = append(resultByte,cache);

                // Shrink the temporary array when fewer than `block` bytes remain
                int newSize = block;
                // The last buffer is sized to the remaining bytes, so doFinal never sees trailing
                // zeros; 500 bytes with block 245 leaves a final buffer of 10.
                if ((i + block) > inputLen){newSize = inputLen - i;}
                tempArray = new byte[newSize];
            }
            tempArray[i % block] = data[i];
        }
        // Flushes the last buffer. When the input is an exact multiple of block, such as 490 with
        // block 245, this buffer is a full block.
        cache = cipher.doFinal(tempArray);
        resultByte = append(resultByte,cache);
        return resultByte;
    }

    /**
     * Returns a new array holding A followed by B, leaving both inputs unchanged. Each call copies
     * all earlier output, so total copying grows with the square of the chunk count.
     */
    private byte[] append(byte[] A, byte[] B) {
        byte[] C = new byte[A.length + B.length];

        // Iterate A
        for (int index = 0; index < A.length; index++) {
            C[index] = A[index];
        }

        // Iterate B
        for (int index = 0; index < B.length; index++) {
            C[A.length + index] = B[index];
        }

        return C;
    }


    /**
     * @param keySize key size in bits.
     * @return whether the key size is one of the supported RSA key sizes
     */
    public static boolean isValidKeySize(int keySize) throws IllegalArgumentException{
        // Membership test against 1024, 2048, 3072 and 4096; any other size, such as 512, returns
        // false rather than throwing.
        return mValidKeySizes.contains(keySize);
    }

    /**
     * @param transformation string transformation.
     * @return whether the transformation is one of the supported transformations
     */
    public static boolean isValidTransformation(String transformation){
        // Exact, case-sensitive match against the four RSA strings in the static block;
        // "RSA/ECB/NoPadding", for example, returns false.
        return mValidTransformation.contains(transformation);
    }

}
