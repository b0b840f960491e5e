/*
 * Type-2 packet: the type byte plus six timing bytes, seven in all.
 */
package io.selrera.lib;

final class TimingPacket extends Packet {
	Timing timing = new Timing();

	TimingPacket() {
		type = 2;
	}

	@Override
	final int writeTo(byte[] data, int offset) {
		return timing.writeTo(data);
	}
}
