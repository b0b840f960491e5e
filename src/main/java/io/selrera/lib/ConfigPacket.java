/*
 * Type-6 packet: timing in bytes 1 to 6, the mode's low byte, then its high bits ORed with flag as
 * 0x02, nine bytes in all.
 */
package io.selrera.lib;

final class ConfigPacket extends Packet {
	Timing timing = new Timing();
	int mode;
	boolean flag;

	ConfigPacket() {
		type = 6;
	}

	@Override
	final int writeTo(byte[] data, int offset) {
		timing.writeTo(data);
		data[7] = (byte) (mode & 0xff);
		data[8] = (byte) (mode >> 8 | (flag ? 2 : 0));
		return 7 + 2;
	}
}
