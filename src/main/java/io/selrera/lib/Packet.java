/*
 * Serialises a packet as its type byte plus subclass bytes; writeTo returns the total length,
 * which must fit in 20 bytes.
 */
package io.selrera.lib;

abstract class Packet {
	protected Packet() {
	}

	abstract int writeTo(byte[] data, int offset);

	final byte[] toBytes() {
		byte[] buf = new byte[20];
		buf[0] = type;
		int len = writeTo(buf, 1);
		byte[] b = new byte[len];
		for (int i = 0; i < b.length; i++) {
			b[i] = buf[i];
		}
		return b;
	}

	protected byte type;
}
