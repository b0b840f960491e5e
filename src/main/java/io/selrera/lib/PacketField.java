package io.selrera.lib;

/**
 * A field of variable length inside a packet. encode writes it at offset and returns the next free
 * index. No caller gives a field content yet, so it encodes as zero bytes.
 */
final class PacketField {
	int encode(byte[] data, int offset) {
		return offset;
	}
}
