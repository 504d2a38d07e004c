package quarivia;

/**
 * 16-bit samples in byte arrays, in either byte order.
 */
public class ByteUtil {
	static short getShort(byte[] b, int offset, boolean bigEndian) {
		// The low byte is masked so that its sign bit does not spread into the high byte.
		return bigEndian ? (short) ((b[offset] << 8) | (b[offset + 1] & 0xff)) : (short) ((b[offset + 1] << 8) | (b[offset] & 0xff));
	}

	static void putShort(short value, byte[] b, int offset, boolean bigEndian) {
		b[offset + (bigEndian ? 0 : 1)] = (byte) (value >> 8);
		b[offset + (bigEndian ? 1 : 0)] = (byte) value;
	}
}
