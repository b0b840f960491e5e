/*
 * Type-12 packet made of its type byte alone, since writeTo reports length 1.
 */
package io.selrera.lib;

final class VersionPacket extends Packet {
	VersionPacket() {
		type = 12;
	}

	@Override
	final int writeTo(byte[] data, int offset) {
		return 1;
	}
}
