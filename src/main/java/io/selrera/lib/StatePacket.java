/*
 * Type-4 packet: three slots of two bytes, the toggles as bits 2, 1 and 0 of byte 7, the five
 * button fields encoded from byte 8 in order, then a hold byte; returns the length after it.
 */
package io.selrera.lib;

final class StatePacket extends Packet {
	Slot[] slots = new Slot[3];
	Toggles flags = new Toggles();
	Buttons buttons = new Buttons();

	StatePacket() {
		type = 4;
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new Slot();
		}
	}

	@Override
	final int writeTo(byte[] data, int offset) {
		for (int i = 0; i < 3; i++) {
			Slot slot = slots[i];
			// pressCount fills the low nibble and holdCount the rest: holdCount 0x123 and
			// pressCount 5 give 0x35, then 0x12.
			data[offset++] = (byte) (slot.holdCount << 4 | slot.pressCount);
			data[offset++] = (byte) (slot.holdCount >> 4);
		}
		data[7] = (byte) ((flags.locked ? 4 : 0) | (flags.autoOff ? 2 : 0) | (flags.powerOn ? 1 : 0));
		offset = buttons.primary.encode(data, 8);
		offset = buttons.secondary.encode(data, offset);
		offset = buttons.tertiary.encode(data, offset);
		offset = buttons.quaternary.encode(data, offset);
		offset = buttons.quinary.encode(data, offset);
		data[offset] = (byte) (buttons.hold ? 1 : 0);
		offset++;

		return offset;
	}
}
