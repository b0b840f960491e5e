/*
 * Three settings that StatePacket packs as bits 2, 1 and 0 of byte 7.
 */
package io.selrera.lib;

final class Toggles {
	boolean locked;
	boolean autoOff;
	boolean powerOn;
}
