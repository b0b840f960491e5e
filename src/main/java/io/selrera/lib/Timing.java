/*
 * Packs four values into data[1..6], two per three bytes, 12 bits each: minInterval 0x123 and
 * maxInterval 0x456 give 23 61 45. Returns 7.
 */
package io.selrera.lib;

final class Timing {
	int minInterval;
	int maxInterval;
	int latency;
	int timeout;

	final int writeTo(byte[] data) {
		data[1] = (byte) (minInterval);
		data[2] = (byte) (minInterval >> 8 | (maxInterval << 4) & 0xff);
		data[3] = (byte) (maxInterval >> 4);
		data[4] = (byte) (latency);
		data[5] = (byte) (latency >> 8 | (timeout << 4) & 0xff);
		data[6] = (byte) (timeout >> 4);
		return 7;
	}
}
