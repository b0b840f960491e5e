/*
 * Type-3 packet made of its type byte alone, since writeTo reports length 1.
 */
package io.selrera.lib;

final class PingPacket extends Packet {
	PingPacket() {
		type = 3;
	}

	@Override
	final int writeTo(byte[] data, int offset) {
		return 1;
	}
}
