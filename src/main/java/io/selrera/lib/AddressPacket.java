package io.selrera.lib;

final class AddressPacket extends Packet {
	byte[] key = new byte[8];
	byte[] address = new byte[6];

	AddressPacket() {
		type = 9;
	}

	@Override
	final int writeTo(byte[] data, int offset) {
		int o = offset;
		for (int i = 0; i < 8; i++) {
			data[o++] = key[i];
		}
		for (int i = 0; i < 6; i++) {
			data[o++] = address[i];
		}
		offset = o;
		return offset;
	}
}
