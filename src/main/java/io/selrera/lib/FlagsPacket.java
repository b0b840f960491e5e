/*
 * Type-1 packet: the clock field is encoded from byte 1, then one byte holds mode ORed with the
 * flag bits 0x10, 0x20, 0x40 and 0x80.
 */
package io.selrera.lib;

final class FlagsPacket extends Packet {
	PacketField clock = new PacketField();
	int mode;
	boolean inverted;
	boolean enabled;
	boolean locked;
	boolean pending;

	FlagsPacket() {
		type = 1;
	}

	@Override
	final int writeTo(byte[] data, int offset) {
		offset = clock.encode(data, 1);
		data[offset++] = (byte) ((mode) | (inverted ? 0x10 : 0) | (enabled ? 0x20 : 0) | (locked ? 0x40 : 0) | (pending ? 0x80 : 0));
		return offset;
	}
}
