package quarivia;

/**
 * Reads one 16-bit PCM sample.
 */
public class PcmSampleReader {
	static short readShort(byte[] b, int offset, boolean bigEndian) {
		// With bigEndian false the low byte comes first, as in WAV data.
		return ByteUtil.getShort(b, offset, bigEndian);
	}
}
