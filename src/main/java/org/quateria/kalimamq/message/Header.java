package org.quateria.kalimamq.message;

import java.nio.ByteBuffer;

/**
 * Message header, big-endian: the number of frames, the header size, then one int per frame size.
 * A header of n frames takes (2+n)*4 bytes.
 */
public class Header {

	private int nbFrames;
	private int headerSize;
	private int[] sizes;

	public Header() {

	}

	/**
	 * Reads a header from the start of the array. Short or garbled input never throws: the values
	 * that can't be read stay -1 or null, and KMessage.build rejects them.
	 */
	public Header(byte[] bytes) {
		nbFrames = -1;
		headerSize = -1;
		if (bytes == null || bytes.length < 8) return;
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		nbFrames = bb.getInt();
		headerSize = bb.getInt();
		// only as many sizes as the array holds, so a huge count allocates nothing
		if (nbFrames < 0 || nbFrames > bb.remaining() / 4) return;
		sizes = new int[nbFrames];
		for (int i = 0; i < nbFrames; i++) {
			sizes[i] = bb.getInt();
		}
	}

	public byte[] headerToArray() {
		ByteBuffer bb = ByteBuffer.allocate((2 + sizes.length) * 4);
		bb.putInt(nbFrames);
		bb.putInt(headerSize);
		for (int size : sizes) {
			bb.putInt(size);
		}
		return bb.array();
	}

	public int getNbFrames() {
		return nbFrames;
	}

	public void setNbFrames(int nbFrames) {
		this.nbFrames = nbFrames;
	}

	public int getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}

	public int[] getSizes() {
		return sizes;
	}

	public void setSizes(int[] sizes) {
		this.sizes = sizes;
	}
}
