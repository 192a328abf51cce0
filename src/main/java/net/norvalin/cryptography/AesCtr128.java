package net.norvalin.cryptography;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Output layout is the noised salt (16 bytes), then the noised nonce (8), then the ciphertext,
 * which is as long as the UTF-8 plaintext. 20 bytes of text give 44 bytes of output.
 */
public class AesCtr128 {

	private MacAes mac;
	private SecureRandom random;
	private SecretKeySpec key;
	private Cipher cipher;
	private final int NONCE_LEN = 8;
	private final Charset cs = Charset.forName("UTF-8");
	/**
	 * Encrypter and decrypter must use the same count; changing it makes earlier output
	 * undecryptable.
	 */
	private final int C_ITER = 5000;

	/**
	 * constructor
	 */
	public AesCtr128(){}

	/**
	 * used to initialize the random generator
	 */
	public void encInit(){
		random = new SecureRandom();
	}

	/**
	 * Encrypt 
	 * @param password hexadecimal password
	 * @param data Data to encrypt
	 * @return Encrypted data as byte[]
	 */
	public byte[] encrypter(String password, String data){
		
		// Create a new one randomized sequence of bytes
		if(random==null){
			random = new SecureRandom();
		}
		byte[] salt = new byte[16];
		random.nextBytes(salt);

		try {
			// Compute the 128bit master key
			key = getKey(password, salt, C_ITER);
			cipher = Cipher.getInstance(ByteArray.aesEcbInstance);
			cipher.init(Cipher.ENCRYPT_MODE, key);
		} catch (Exception e) {
			// Any failure here returns null instead of throwing, including a non-hex password
			// rejected by the parse in getKey.
			return null;}



		ArrayList<byte[]> plaintext = ByteArray.split(data.getBytes(cs), 16);
		int n = plaintext.size();
		byte[] nonce = new byte[8];
		random.nextBytes(nonce);
		// Obtain the "n" 16bytes stream counters
		ArrayList<byte[]> counter = getEncryptedCounters(nonce, n);


		ArrayList<byte[]> ciphertext = new ArrayList<byte[]>();
		for(int i = 0; i < n; i++){
			byte[] p = plaintext.get(i);
			byte[] t = counter.get(i);
			// The last block can be shorter than 16 bytes; only that many keystream bytes are
			// used.
			int ln = p.length;
			byte[] tmp = new byte[ln];

			// plaintext XOR counter
			for(int k = 0; k < ln; k++){
				tmp[k] = (byte) (p[k] ^ t[k]);
			}
			ciphertext.add(tmp);
		}

		// Inject the random nonces inside the crypted stream 
		ciphertext.add(0, fNoise(nonce));
		// Inserted after the nonce so the salt ends up first. Decrypter reads the salt from bytes
		// 0-15 and the nonce from bytes 16-23.
		ciphertext.add(0, fNoise(salt));

		return ByteArray.concat(ciphertext);
	}


	/**
	 * Decrypt a 'crypted' byte[]
	 * @param password hexadecimal password
	 * @param data Encrypted data
	 * @return null if not enough bytes are supplied or the password is unusable, decrypted String otherwise
	 */
	public String decrypter(String password, byte[] data){

		// Few checks on data consistency
		if(data == null){return null;}
		// 24 is the salt plus the nonce; input of exactly 24 bytes decrypts to an empty string.
		if(data.length < 24){return null;}

		// Obtain the salt to reobtain the key
		byte[] salt = new byte[16];
		System.arraycopy(data, 0, salt, 0, 16);
		salt = fNoise(salt);

		try {
			// We have to compute again the AES key with the salt
			cipher = Cipher.getInstance(ByteArray.aesEcbInstance);
			key = getKey(password, salt, C_ITER);
			// Encrypt mode is used on purpose, because decryption XORs the same encrypted counter
			// blocks as encryption.
			cipher.init(Cipher.ENCRYPT_MODE, key);
		} catch (Exception e) {return null;}


		// Copy only the encrypted elements
		byte[] dataByteProp = new byte[data.length - NONCE_LEN - 16];
		System.arraycopy(data, NONCE_LEN + 16, dataByteProp, 0, data.length - NONCE_LEN - 16);

		ArrayList<byte[]> ciphertext = ByteArray.split(dataByteProp, 16);
		int n = ciphertext.size();

		// Extract the nonce from the body of the ciphertext
		byte[] nonce = new byte[8];
		System.arraycopy(data, 16, nonce, 0, 8);
		nonce = fNoise(nonce);

		// Compute the counters
		ArrayList<byte[]> counter = getEncryptedCounters(nonce, n);

		// Decrypt ciphertext by performing ciphertext[i] XOR E(counter)[i]
		ArrayList<byte[]> plaintext = new ArrayList<byte[]>();
		for(int i = 0; i < n; i++){
			byte[] p = ciphertext.get(i);
			byte[] t = counter.get(i);
			int ln = p.length;
			byte[] tmp = new byte[ln];

			for(int k = 0; k < ln; k++){
				tmp[k] = (byte) (p[k] ^ t[k]);
			}
			plaintext.add(tmp);
		}
		return new String(ByteArray.concat(plaintext), cs);
	}


	/**
	 * Computes the encrypted counter blocks
	 * @param nonce the nonce placed in the most significant bytes
	 * @param n Size of the list to obtain
	 * @return an ArrayList of byte[] containing counters
	 */
	private ArrayList<byte[]> getEncryptedCounters(byte[] nonce, int  n){

		// Block i holds the nonce in bytes 0-7 and i big-endian in the low bytes; for i = 300,
		// bytes 14-15 are 0x01 0x2C. The nonce overwrites bytes 0-7, so i must fit in 8 bytes.
		ArrayList<byte[]> counter = new ArrayList<byte[]>();
		for(int i = 0; i < n; i++){

			byte[] tmp = new byte[16];
			Arrays.fill(tmp, (byte) 0);// This will be enciphered later on

			// Set the counter inside the big endian sequence of bytes
			tmp = ByteArray.reverse( ByteArray.bytesXOR(ByteArray.reverse(BigInteger.valueOf(i).toByteArray()), tmp));

			// Set the nonce into the most significant bytes
			System.arraycopy(nonce, 0, tmp, 0, NONCE_LEN);

			// Encrypt the final value
			try {
				tmp = cipher.doFinal(tmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Add the result to the array
			counter.add(tmp);
		}
		return counter;
	}

	/**
	 * This method generates the 128bit AES masterkey by 
	 * iterating CMAC-AES nIter times starting from the salt
	 * @param password the hexadecimal password
	 * @param salt the salt
	 * @param nIter the iterations
	 * @return the 128bit AES master key
	 */
	private SecretKeySpec getKey(String password, byte[] salt, int nIter){
		// Create an instance of the CMAC used

		mac = new MacAes();

		byte[] passKey = ByteArray.exaStringTobytes(password);

		// Every later PRF call depends on this keying with the parsed password.
		mac.init(passKey);
		mac.setOutputLength(16);

		// The key is U_1 XOR ... XOR U_nIter, where U_1 = MAC(salt) and each U_c = MAC(U_{c-1}).
		// 5000 iterations mean 5000 MAC calls.
		byte[] u = PRF(passKey, salt);
		byte[] ret = new byte[16];
		System.arraycopy(u, 0, ret, 0, 16);


		for(int i = 2; i <= nIter; i++){
			// Obtain the U_c for 'c' iteration
			u = PRF(passKey, u);
			for(int k = 0; k < 16; k++){
				ret[k] = (byte) (ret[k] ^ u[k]);
			}
		}
		return new SecretKeySpec(ret, ByteArray.aes);
	}

	/**
	 * 
	 * @param key mac key (the mac is already initialized with it)
	 * @param input mac data
	 * @return mac result
	 */
	private byte[] PRF(byte[] key, byte[] input){

		// Obtain the CMAC-AES(dk, U_{i-1})
		return mac.doFinal(input);
	}

	/**
	 * 
	 * @param n the byte to be noised or denoised
	 * @return denoised byte[]
	 */
	private byte[] fNoise(byte[] n){
		// XOR with the fixed noise bytes, so applying it twice restores the input. n must not be
		// longer than the encoded noise.
		byte[] noise = ByteArray.noise.getBytes(cs);
		byte[] ret = new byte[n.length];
		for(int k = 0; k < n.length; k++){
			ret[k] = (byte) (n[k] ^ noise[k]);}
		return ret;
	}

}
