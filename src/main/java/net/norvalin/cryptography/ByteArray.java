/*
 * Static byte-array helpers for this package's cipher and MAC code: cutting data into blocks and
 * joining them, XOR of unequal-length arrays, in-place bit shifts across an array, hex conversion,
 * comparison and reversal. A static block builds four package-visible strings at class load.
 * MacAes passes aes, aesEcbInstance and aesCbcInstance to the Cipher and SecretKeySpec factories,
 * and the AesCtr classes XOR salts and nonces with noise. No method keeps state between calls.
 */
package net.norvalin.cryptography;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ByteArray{

	protected static final String aes; 
	protected static final String aesEcbInstance; 
	protected static final String aesCbcInstance;
	protected static final String noise;

	/*
	 * Builds the cipher names and the noise from the encoded tables,
	 * each character is stored doubled
	 */
	static{
		// Each loop count matches the cases its table defines (3, 17, 17 and 16), so the tables'
		// default of 0 is never reached here.
		StringBuilder sb = new StringBuilder();
		int i;

		for(i = 0; i < 3; i++) sb.append((char)(getAes(i)/2));
		aes = sb.toString();

		sb = new StringBuilder();
		for(i = 0; i < 17; i++) sb.append((char)(getAesEcbInstance(i)/2));
		aesEcbInstance = sb.toString();

		sb = new StringBuilder();
		for(i = 0; i < 17; i++) sb.append((char)(getAesCbcInstance(i)/2));
		aesCbcInstance = sb.toString();

		sb = new StringBuilder();
		for(i = 0; i < 16; i++) sb.append((char)(getNoise(i)/2));
		noise = sb.toString();
	}

	/**
	 * Maps a position to its stored code, or to 0 outside 0 to 15; the three tables below follow
	 * the same pattern with their own ranges.
	 */
	private static int getNoise(int i){
		int ret;
		switch(i){
		case 1:
		case 9:
			ret = 216;
			break;
		case 2:
		case 10:
			ret = 210;
			break;
		case 3:
		case 6:
		case 11:
		case 14:
			ret = 194;
			break;
		case 4:
		case 12:
			ret = 230;
			break;
		case 5:
		case 13:
			ret = 152;
			break;
		case 7:
		case 15:
			ret = 196;
			break;
		case 8:
		case 0:
			ret = 130;
			break;
		default:
			ret = 0;
			break;
		}
		return ret;
	}

	private static int getAes(int i){
		int ret;
		switch (i){
		case 0:
			ret = 130;
			break;
		case 1:			
			ret = 138;
			break;
		case 2:
			ret = 166;
			break;
		default:
			ret = 0;
			break;
		}
		return ret;
	}

	private static int getAesEcbInstance(int i){
		int ret;
		switch (i){
		case 0:
			ret = 130;
			break;
		case 1:
		case 4:
			ret = 138;
			break;
		case 2:
			ret = 166;
			break;
		case 3:
			ret = 94;
			break;
		case 5:
			ret = 134;
			break;
		case 6:
			ret = 132;
			break;
		case 7:
			ret = 94;
			break;
		case 8:
			ret = 156;
			break;
		case 9:
			ret = 222;
			break;
		case 10:
			ret = 160;
			break;
		case 11:
			ret = 194;
			break;
		case 12:
			ret = 200;
			break;
		case 13:
			ret = 200;
			break;
		case 14:
			ret = 210;
			break;
		case 15:
			ret = 220;
			break;
		case 16:
			ret = 206;
			break;
		default:
			ret = 0;
			break;
		}
		return ret;
	}

	private static int getAesCbcInstance(int i){
		int ret;
		switch (i){
		case 0: 
			ret = 130;
			break;
		case 1: 
			ret = 138;
			break;
		case 2: 
			ret = 166;
			break;
		case 3: 
			ret = 94;
			break;
		case 4: 
			ret = 134;
			break;
		case 5: 
			ret = 132;
			break;
		case 6: 
			ret = 134;
			break;
		case 7:
			ret = 94;
			break;
		case 8: 
			ret = 156;
			break;
		case 9: 
			ret = 222;
			break;
		case 10:
			ret = 160;
			break;
		case 11:
			ret = 194;
			break;
		case 12:
			ret = 200;
			break;
		case 13:
			ret = 200;
			break;
		case 14:
			ret = 210;
			break;
		case 15:
			ret = 220;
			break;
		case 16:
			ret = 206;
			break;
		default:
			ret = 0;
			break;
		}
		return ret;
	}

	/**
	 * Shift bits to the right inside a Byte array
	 */
	public static void shiftBitsRight(byte[] bytes, int rightShifts){

		// Example with a shift of 1: {0x00, 0x01} becomes {0x80, 0x00}, the low bit of the last
		// byte wrapping into byte 0. An empty array throws ArrayIndexOutOfBoundsException at
		// bytes[0].
		int leftShifts = 8-rightShifts;

		//The last LSB goes to the first bit of the first Byte, all others are straightforward
		byte previousByte= bytes[0];
		bytes[0] = (byte) (((bytes[0] & 0xff) >> rightShifts) |  ((bytes[bytes.length-1] & 0xff)<< leftShifts));

		for(int i = 1; i < bytes.length; i++){
			// The original byte is saved before it is overwritten, since the next byte needs its
			// unshifted low bits.
			byte tmp =  bytes[i];
			bytes[i] = (byte) ( ((bytes[i] & 0xff) >> rightShifts) |  ((previousByte & 0xff)<< leftShifts));
			previousByte = tmp;
		}
	}

	public static void shiftBitsLeft(byte[] bytes, int leftShifts ){

		// Unlike shiftBitsRight this does not wrap: bits pushed out of byte 0 are lost. It walks
		// from the end so each byte reads its right neighbour's original value from previousByte.
		// Example with a shift of 1: {0x01, 0x80} becomes {0x03, 0x00}.
		int rightShifts = 8 - leftShifts;
		int n = bytes.length;
		//The last byte is only shifted left, its original value feeds the byte before it
		byte previousByte= bytes[n-1];
		bytes[n-1] = (byte) ((bytes[n-1] & 0xff)<< leftShifts);

		for(int i = n-2; i>=0; i--){
			byte tmp =  bytes[i];
			bytes[i] = (byte) (((bytes[i] & 0xff)<< leftShifts) | ((previousByte & 0xff) >> rightShifts)) ;
			previousByte = tmp;
		}
	}



	/**
	 * Returns a new array as long as the longer input: the overlapping prefix is XORed and the
	 * rest of the longer array is copied unchanged, so neither input is modified. Example: {0xFF}
	 * with {0x0F, 0x22} gives {0xF0, 0x22}. MacAes uses this to zero-pad a short block by XORing
	 * it with ZERO.
	 */
	public static  byte[] bytesXOR(byte[] bytes1, byte[] bytes2){
		byte[] ret;
		if(bytes1.length >= bytes2.length){
			ret= new byte[bytes1.length];
			for(int k = 0; k<bytes2.length; k++)
				ret[k]= (byte) (bytes1[k]^bytes2[k]);
			System.arraycopy(bytes1, bytes2.length , ret, bytes2.length, bytes1.length -bytes2.length  );
		}else{
			ret= new byte[bytes2.length];
			for(int k = 0; k<bytes1.length; k++)
				ret[k]= (byte) (bytes1[k]^bytes2[k]);
			System.arraycopy(bytes2, bytes1.length , ret, bytes1.length, bytes2.length -bytes1.length  );
		}

		return ret;
	}
	/**
	 * Splits the sequence into chunks of lengthToSplit bytes,
	 * the last chunk holds the remaining bytes
	 */
	public static ArrayList<byte[]> split(byte[] sequenceToSplit, int lengthToSplit){
		// The chunk size shrinks only on the final pass, so 20 bytes split by 16 give chunks of 16
		// and 4. An empty input gives an empty list, and each chunk is a copy.
		ArrayList<byte[]> ret = new ArrayList<byte[]>();

		int i, totLength = sequenceToSplit.length;

		for(i = 0; i < totLength; i+=lengthToSplit){
			if(totLength < i + lengthToSplit) lengthToSplit = (totLength-i);
			byte[] val = new byte[lengthToSplit];
			System.arraycopy(sequenceToSplit, i, val ,0, lengthToSplit);
			ret.add(val);
		}
		return ret;
	}


	public static  byte[] concat(List<byte[]> toConcat){
		// Sizes the result first, then copies each array in list order at the running offset mark;
		// an empty list gives an empty array.
		byte[] ret = new byte[totalLength(toConcat)];

		int mark = 0, len;

		for(int i = 0; i < toConcat.size(); i++){

			byte[] toCopy = toConcat.get(i);
			len = toCopy.length;

			System.arraycopy(toCopy, 0, ret, mark, len);
			mark += len;
		}

		return ret;
	}

	public static int totalLength (List<byte[]> data) {
		int count = 0;

		Iterator<byte[]> it = data.iterator();
		while (it.hasNext())
			count += it.next().length;

		return count;
	}

	public static byte[] exaStringTobytes(String exa){
		// Padding for odd-lengthed exadecimal strings
		if(exa.length() % 2 != 0)
			exa+="0";

		// Two hex digits make each byte, so "abc" is padded to "abc0" and gives {0xAB, 0xC0}.
		// Values above 0x7F wrap to negative bytes, and a non-hex character throws
		// NumberFormatException.
		int n = exa.length() / 2;
		byte[] ret = new byte[n];
		for(int k = 0; k<n; k++)
			ret[k] = (byte) Integer.parseInt(exa.substring(2*k,2*k+2), 16);

		return ret;
	}

	public static String exaStringFromBytes(byte[] b){

		StringBuilder ret =  new StringBuilder();
		// Each byte becomes two uppercase hex digits, negative bytes printed unsigned, so (byte)
		// 0xAB gives "AB" and reads back through exaStringTobytes.
		for(int k = 0; k<b.length; k++)
			ret.append(String.format("%02X", b[k]));
		return ret.toString();
	}

	public static boolean check(byte[] b1, byte[] b2){
		// Arrays of different length are unequal; otherwise every element is compared, without
		// stopping at the first difference.
		boolean ret = false;
		if(b1.length==b2.length){
			ret = true;
			for(int k = 0; k< b1.length; k++)
				ret &= b1[k]==b2[k];
		}
		return ret;
	}

	public static boolean check(int[] b1, int[] b2){
		boolean ret = false;
		if(b1.length==b2.length){
			ret = true;
			for(int k = 0; k< b1.length; k++)
				ret &= b1[k]==b2[k];
		}
		return ret;
	}


	public static byte[] reverse(byte[] b){
		// Returns a reversed copy; the input array is left untouched.
		byte[] ret = new byte[b.length];
		for(int i = 0; i < b.length; i++){
			ret[i] = b[b.length - 1 - i];
		}			
		return ret;
	}
}
