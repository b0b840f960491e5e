/*
 * Per-slot counters that StatePacket packs into two bytes for each slot.
 */
package io.selrera.lib;

final class Slot {
	int holdCount;
	int pressCount;
}
