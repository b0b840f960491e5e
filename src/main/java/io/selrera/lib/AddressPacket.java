/*
 * Type-9 packet: the type byte, an 8-byte key, then a 6-byte address, 15 bytes in all.
 */
package io.selrera.lib;

final class AddressPacket extends Packet {
	byte[] key = new byte[8];
	byte[] address = new byte[6];

	AddressPacket() {
		type = 9;
	}

	@Override
	final int writeTo(byte[] data, int offset) {
		for (int i = 0; i < 8; i++) {
			data[offset++] = key[i];
		}
		for (int i = 0; i < 6; i++) {
			data[offset++] = address[i];
		}
		return offset;
	}
}
