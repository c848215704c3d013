/*
 * Models a message as an array of byte frames plus a Header that records the frame count and each
 * frame's length, and converts it to and from bytes. constructHeader derives the header from the
 * frames. getBytes, getByteArray and the encrypted variants write the header followed by the
 * concatenated frames, some with a 4-byte length prefix. build and decrypt go the other way: they
 * parse a header and slice the frames out. The first byte of the FRAME_TYPE frame packs the
 * message type into its high nibble and the protocol version into its low nibble, which the type
 * and version helpers read.
 */
package org.quateria.kalimamq.message;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.quateria.util.Logger;
import org.quateria.util.crypto.aes.AdvancedEncryptionStandard;
import org.quateria.util.crypto.rsa.RSAUtil;

public class KMessage {

	//message types
	public final static byte VOTEREQ = 0;
	public final static byte VOTERESP = 1;
	public final static byte VOTEAYT = 2;
	public final static byte VOTEIHY = 3;
	public final static byte VOTERES = 4;
	
	public final static byte ADMIN = 5;
	public final static byte AYT = 6;
	public final static byte IHY = 7;
	
	public final static byte PUB = 8;
	public final static byte SUB = 9;
	public final static byte SNAPSHOTREQ = 10;
	public final static byte NODEACTION = 11;
	public final static byte REQUEST_PUB = 12;
	public final static byte SNAPSHOTRESP = 13;
	public final static byte LEADER_PUB = 14;
	
	/**
	 * 15 is the largest value that fits in the four-bit type field that encodeType writes.
	 */
	public final static byte JOIN = 15;
	
	// join message types
	public final static byte JOIN_REQ = 0;
	/**
	 * Join sub-codes reuse the values 0 to 4, so only context separates them from the message
	 * types with the same numbers.
	 */
	public final static byte JOIN_RES = 1;
	public final static byte REJOIN_REQ = 2;
	public final static byte REJOIN_RES = 3;
	public final static byte JOIN_REJECT = 4;
	
	
	
	// frames
	public final static int FRAME_DEVICE_ID = 0;
	public final static int FRAME_TYPE = 1;
	public final static int FRAME_ADDRESS = 2;
	/**
	 * Several frame indexes share a slot: index 2 serves as address or serial ID, 4 as public or
	 * session key, and 3 as sub type or snapshot type.
	 */
	public final static int FRAME_SERIALID = FRAME_ADDRESS;
	public final static int FRAME_PUBLIC_KEY = 4;
	public final static int FRAME_SESSION_KEY = FRAME_PUBLIC_KEY;
	public final static int FRAME_SUB_TYPE = 3;
	public final static int FRAME_SNASPHOT_TYPE = FRAME_SUB_TYPE;
	public final static int FRAME_IV = 5;
	
	
	// NODEACTION Message Frame indexes
	public final static int NODEACTION_REQUEST = 2;
	/**
	 * NODEACTION_FILENAME and FRAME_WATCHDOG also point at index 3, the same slot as
	 * FRAME_SUB_TYPE.
	 */
	public final static int NODEACTION_FILENAME = 3;
	
	// watchdog messages Frame indexe
	public final static int FRAME_WATCHDOG = 3;
	
	// protocol version, stored in the low nibble of the type frame
	public static final int majver = 0;
	/**
	 * With both values zero, sameVersion accepts only a version nibble of 0.
	 */
	public static final int minver = 0;

	private Header header;
	
	protected byte[][] frames;

	public KMessage() {
		
	}
	
	public KMessage(byte[][] frames) {
		this.setFrames(frames);
		constructHeader();
	}
	
	/**
	 * Rebuilds the header from the current frames, so frames and every frame in it must be
	 * non-null. The header size counts two 4-byte ints plus one per frame, so three frames give
	 * (2+3)*4 = 20 bytes.
	 */
	public void constructHeader() {
		header = new Header();
		header.setNbFrames(frames.length);
		int sizes[] = new int[frames.length];
		for (int i=0; i < frames.length; i++) {
			sizes[i] = frames[i].length;
		}
		header.setSizes(sizes);
		header.setHeaderSize((2+ header.getNbFrames()) * 4);
	}
	
	protected void setHeader(Header header) {
		this.header = header;
		// Allocates one empty slot per frame, and the caller must fill every slot before
		// serialising, as build does.
		frames = new byte[header.getNbFrames()][];
		
	}
	
	public byte[][] getFrames() {
		return frames;
	}
	
	public byte[] getFrame(int i) {
		return frames[i];
	}
	
	protected void setFrames(byte[][] frames) {
		this.frames = frames;
	}
	
	public byte[] getPublicKey() {
		// Index 4 also holds the session key for other message kinds.
		return frames[FRAME_PUBLIC_KEY];
	}
	
	public String getBase64PublicKey() {
		return Base64.getEncoder().encodeToString(frames[FRAME_PUBLIC_KEY]);
	}
	
	private byte[] joinFrames() {
		int total = 0;
		for (byte[] frame: frames) {
			total += frame.length;
		}
		byte[] bytes = new byte[total];
		int pos = 0;
		for (byte[] frame: frames) {
			System.arraycopy(frame, 0, bytes, pos, frame.length);
			pos += frame.length;
		}
		return bytes;

	}
	
	public byte[] getBytes() {
		byte[] body = joinFrames();
		byte[] header = this.header.headerToArray();
		byte[] bytes = new byte[body.length + header.length + 4];
		// The prefix holds the full array length including its own four bytes, so a 20-byte header
		// and a 10-byte body give 34.
		byte[] lengthbytes = ByteBuffer.allocate(4).putInt(bytes.length).array();
		System.arraycopy(lengthbytes, 0, bytes, 0, 4);
		System.arraycopy(header, 0, bytes, 4, header.length);
		System.arraycopy(body, 0, bytes, header.length +4, body.length);
		
		return bytes;
	}
	
	/**
	 * Same layout as getBytes without the length prefix; the two encrypted variants encrypt this
	 * same plaintext.
	 */
	public byte[] getByteArray() {
		byte[] body = joinFrames();
		byte[] header = this.header.headerToArray();
		byte[] bytes = new byte[body.length + header.length];
		System.arraycopy(header, 0, bytes, 0, header.length);
		System.arraycopy(body, 0, bytes, header.length, body.length);
		
		return bytes;
	}
	
	public byte[] getEncryptedBytes(byte[] session_key, byte[] IV, Logger logger) {
		byte[] body = joinFrames();
		byte[] header = this.header.headerToArray();
		byte[] bytes = new byte[body.length + header.length];
		System.arraycopy(header, 0, bytes, 0, header.length);
		System.arraycopy(body, 0, bytes, header.length, body.length);
		
		return encrypt(session_key, bytes, IV, logger);
	}
	
	public byte[] getAsymetricEncryptedBytes(byte[] public_key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] body = joinFrames();
		byte[] header = this.header.headerToArray();
		byte[] bytes = new byte[body.length + header.length];
		System.arraycopy(header, 0, bytes, 0, header.length);
		System.arraycopy(body, 0, bytes, header.length, body.length);
		
		return asymetricEncrypt(public_key, bytes);
	}
	
	
	public static byte[] encrypt(byte[] session_key, byte[] bytes, byte[] IV, Logger logger) {
		byte[] encryptedBytes = AdvancedEncryptionStandard.encrypt(bytes, session_key, IV, logger);

		byte[] message = new byte[4 + encryptedBytes.length];
		// As in getBytes, the prefix counts its own four bytes plus the ciphertext.
		byte[] lengthbytes = ByteBuffer.allocate(4).putInt(message.length).array();
		System.arraycopy(lengthbytes, 0, message, 0, 4);
		System.arraycopy(encryptedBytes, 0, message, 4, encryptedBytes.length);
		
		return message;		
	}
	
	public static byte[] asymetricEncrypt(byte[] public_key, byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// RSAUtil takes the key as a Base64 string, so the raw key bytes are encoded first.
		byte[] encryptedBytes= RSAUtil.encrypt(bytes, Base64.getEncoder().encodeToString(public_key));
		byte[] message = new byte[4 + encryptedBytes.length];
		byte[] lengthbytes = ByteBuffer.allocate(4).putInt(message.length).array();
		System.arraycopy(lengthbytes, 0, message, 0, 4);
		System.arraycopy(encryptedBytes, 0, message, 4, encryptedBytes.length);
		
		return message;		

	}
	
	public static KMessage decrypt(byte[] session_key, byte[] IV, byte[] bytes, Logger logger) {
		// Skips the 4-byte length prefix that encrypt writes; a null decryption result is returned
		// as null instead of being parsed.
		byte[] message = AdvancedEncryptionStandard.decrypt(Arrays.copyOfRange(bytes, 4, bytes.length), session_key, IV, logger);
		if (message == null) return null;
		else return KMessage.build(message);
	}
	
	public static KMessage build(byte[] bytes) {
		Header header = new Header(bytes);
		int nbFrames = header.getNbFrames();
		int headerSize = header.getHeaderSize();
		int[] sizes = header.getSizes();
		// Rejects headers whose counts or sizes can't describe this buffer, so the copy loop below
		// never reads past its end.
		if (nbFrames < 0 || headerSize < 0 || headerSize > bytes.length || sizes == null || sizes.length < nbFrames) {
			throw new IllegalArgumentException("Malformed message header");
		}
		// Counts the bytes still unclaimed as each declared size is subtracted. For example, 30
		// bytes with a 20-byte header leave 10, so sizes 4 and 6 pass but 4 and 7 fail.
		long remaining = bytes.length - headerSize;
		for (int i=0; i<nbFrames; i++) {
			if (sizes[i] < 0 || sizes[i] > remaining) {
				throw new IllegalArgumentException("Malformed message frame size");
			}
			remaining -= sizes[i];
		}
		
		KMessage message = new KMessage();
		message.setHeader(header);
		int pos = headerSize;
	
		// Bytes left after the last declared frame are ignored.
		for (int i=0; i<nbFrames; i++) {
			byte[] frame = Arrays.copyOfRange(bytes, pos, pos + sizes[i]);
			message.frames[i] = frame;
			pos += frame.length;
		}
		
		return message;
	}
		
	
	@Override
	public String toString() {
		// Rebuilds the header first so the output reflects the current frames; this replaces the
		// stored header as a side effect.
		constructHeader();
		String ret = "Message [header=";
		byte[] bytes = header.headerToArray();
		for (int i=0; i< bytes.length; i++) {
			ret += bytes[i]+",";
		}
		ret += " frames=";
		for (int i=0; i< frames.length; i++) {
			for (int j=0; j<frames[i].length; j++) {
				ret += frames[i][j]+",";
			}
			ret += "/";
		}
		ret += "]";
		return ret;
	}

	public static byte encodeType(int type) {
		// Shifts the type into the high nibble and leaves the version nibble zero, so 8 becomes
		// 0x80.
		return (byte) (type << 4);
	}
	
	public static byte decodeType(byte type) {
		int t = type & 0xff;
		// Masks to an unsigned value first so bytes at or above 0x80 don't sign-extend; the shift
		// drops the low nibble, so 0x83 decodes to 8.
		return (byte) ((t | 0xf) >>> 4);
	}
	
	public byte getType() {
		return decodeType(frames[FRAME_TYPE][0]);
	}
	
	public void setType(byte type) {
		// Also resets the version nibble to zero, which matches majver and minver.
		frames[FRAME_TYPE][0] = encodeType(type);
	}

	public static int getMinver(int value) {
		// Bit 0 of the version nibble is the minor version and bits 1 to 3 are the major, so
		// nibble 3 gives minor 1 and major 1.
		return value & 0x01;
	}

	public static int getMajver(int value) {
		return value >>> 1;
	}
	
	public static int getVer(byte type) {
		int t = type & 0xff;
		// Keeps only the low nibble, so 0x83 yields 3.
		return ((t |  0xf0) & 0xf);
	}
	
	public static boolean sameVersion(byte type) {
		int ver = getVer(type);
		// With both constants zero, a type byte of 0x80 passes and 0x83 fails.
		if (getMajver(ver) == majver && getMinver(ver) == minver) return true;
		else return false;
	}
	
	public int getMinver() {
		return getMinver(getVer(frames[FRAME_TYPE][0]));
	}

	public int getMajver() {
		return getMajver(getVer(frames[FRAME_TYPE][0]));
	}
	


	
	public boolean areAquals(KMessage msg2) {
		
		// Compares the full serialised forms, including the stored header, so the frame boundaries
		// matter and not just the concatenated content.
		return Arrays.equals(getBytes(), msg2.getBytes());	
	}

	public String getSerialID() {
	    // Decodes as UTF-8, while getDeviceId below uses the platform default charset.
	    return new String(frames[FRAME_SERIALID], Charset.forName("UTF-8"));
	}
	
	public boolean isVoteMessage() {
		
		byte type = getType();

		// Matches types 0 through 4.
		if (type == KMessage.VOTEREQ || type == KMessage.VOTERESP || type == KMessage.VOTEAYT || type == KMessage.VOTEIHY || type == KMessage.VOTERES) {
			return true;
		}
		else return false;
	}
	
	public boolean isRequestMessage() {
		
		byte type = getType();

		if (type == KMessage.ADMIN || type == KMessage.NODEACTION) {
			return true;
		}
		else return false;
	}
	
	public boolean isDataMessage() {
		
		byte type = getType();

		// SUB, PUB, both snapshot types and LEADER_PUB; REQUEST_PUB is not included.
		if (type == KMessage.SUB || type == KMessage.PUB || type == KMessage.SNAPSHOTRESP || type == KMessage.SNAPSHOTREQ || type == KMessage.LEADER_PUB ) {
			return true;
		}
		else return false;
	}
		
	public String getDeviceId() {
		return new String(getFrame(FRAME_DEVICE_ID));
	}
	
	/**
	 * Verify that this snapshot can thus be used by all caches to restore their state
	 * @return
	 */
	public  boolean isSnapshotForAllCaches() {
		
		// Bit 0 of the first byte of frame 3 marks a snapshot usable by all caches; bit 1 is
		// tested separately, so both flags can be set.
		if ((getFrame(FRAME_WATCHDOG)[0] & 0x01) == 0x01) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Verify that this snapshot comes from a correct notary node.
	 * @return
	 */
	public  boolean isSnapshotFromNotaryNode() {
		// Tests bit 1 (0x02) of the same flag byte that isSnapshotForAllCaches reads.
		if ((getFrame(FRAME_WATCHDOG)[0] &  0x02 ) == 0x02) {
					return true;
		}
				else {
					return false;
				}
	}
	
	
	
}
