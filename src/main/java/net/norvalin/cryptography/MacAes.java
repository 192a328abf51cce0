/*
 * Computes a CMAC-style AES tag over byte input. init must run first: it encrypts ZERO to get
 * elle, derives key1 and key2 from it, then replaces ciph with the aesCbcInstance cipher under a
 * zero IV. doFinal masks the last block with a subkey and keeps the matching encrypted block, cut
 * to outLen bytes.
 */
package net.norvalin.cryptography;

import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MacAes{

	/**
	 * This implementation of the CMAC cipher is intended only for CMAC-AES
	 */

	Cipher ciph;
	final byte[] ZERO = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}; 
	private byte[] elle;
	private byte[] key1;
	private byte[] key2;
	final byte ERRE = (byte) 0x87;
	int outLen = 16;

	public MacAes(){}
	public void init(byte[] keyP){

		try {
			ciph = Cipher.getInstance(ByteArray.aesEcbInstance);
			ciph.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(keyP, ByteArray.aes));
		} catch (Exception e) {e.printStackTrace();}
		try {
			elle = ciph.doFinal(ZERO);
		} catch (Exception e) {
			e.printStackTrace();
		}
		key1 = subkey(elle);
		key2 = subkey(key1);

		try {
			// Set always a CBC encryption
			ciph = Cipher.getInstance(ByteArray.aesCbcInstance);
			ciph.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(keyP, ByteArray.aes), new IvParameterSpec(ZERO));
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Lengths outside 1 to 16 are ignored and outLen keeps its value.
	 */
	public void setOutputLength(int outputByteLength){
		if(outputByteLength<=16 && outputByteLength>0)
			outLen = outputByteLength;
	}

	/**
	 * Cipher.doFinal returns the cipher to its initialised state, so every call starts again from
	 * the zero IV. Example: 20 bytes split into 16 and 4; the 4-byte block is zero-padded, gets
	 * 0x80 at index 4, and is XORed with key2.
	 */
	public byte[] doFinal(byte[] input){
		if(ciph== null) throw new IllegalStateException("Data has not been initialized");
		if(input.length==0) throw new IllegalStateException("Invalid input");
		ArrayList<byte[]> emme = ByteArray.split(input, 16);
		int n= emme.size();
		byte[] lastM = emme.get(n-1);
		if(lastM.length==16){
			emme.set(n-1, ByteArray.bytesXOR(lastM, key1));
		}else{
			byte[] newM = ByteArray.bytesXOR(lastM, ZERO);
			newM[lastM.length] = (byte) 0x80;
			emme.set(n-1, ByteArray.bytesXOR(newM, key2));
		}

		byte[] c;
		try {
			c = ciph.doFinal(ByteArray.concat(emme));
		} catch (Exception e) {
			e.printStackTrace();
			c = ZERO;
		}

		byte[] c_n = ByteArray.split(c, 16).get(n-1);
		byte[] ret = new byte[outLen];
		System.arraycopy(c_n, 0, ret, 0, outLen);
		return ret;
	}

	/**
	 * Tags the UTF-8 bytes and maps each tag byte to one char through ISO-8859-1; any exception
	 * gives "".
	 */
	public String doFinal(String input){
		String s = "";
		try {
			s = new String(doFinal(input.getBytes("UTF-8")),"ISO-8859-1");
		} catch (Exception e) {e.printStackTrace();}
		return s;
	}


	/**
	 * Shifts the block left one bit and, if the top bit was lost, XORs ERRE into the last byte.
	 * For example, 0x80 followed by fifteen zero bytes gives fifteen zeros then 0x87.
	 */
	private byte[] subkey(byte[] root){
		boolean firstBitOn  = false;
		byte[] ret = new byte[root.length];
		System.arraycopy(root, 0, ret, 0, root.length);

		if((root[0] & 0x80)!=0)
			firstBitOn = true;

		ByteArray.shiftBitsLeft(ret, 1);
		if(firstBitOn)
			ret[root.length-1]^= ERRE;

		return ret;
	}

}
