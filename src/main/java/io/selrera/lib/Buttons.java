/*
 * Holds five encoded fields and a hold flag, which StatePacket writes in declared order from byte
 * 8.
 */
package io.selrera.lib;

final class Buttons {
	PacketField primary = new PacketField();
	PacketField secondary = new PacketField();
	PacketField tertiary = new PacketField();
	PacketField quaternary = new PacketField();
	PacketField quinary = new PacketField();
	boolean hold;
}
