/*
 * Type-13 packet made of its type byte alone, since writeTo reports length 1.
 */
package io.selrera.lib;

final class ByePacket extends Packet {
	ByePacket() {
		type = 13;
	}

	@Override
	final int writeTo(byte[] data, int offset) {
		return 1;
	}
}
