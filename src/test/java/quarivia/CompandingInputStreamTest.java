/*
 * Checks that CompandingInputStream expands each A-law or µ-law byte into two bytes of 16-bit
 * little-endian PCM. Its tables are compared with javax.sound's decoding of the same codes in
 * bit-reversed order. The tests also check available, reads into an offset, short input and end of
 * stream.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.Test;

class CompandingInputStreamTest {

	/** javax.sound's 16-bit little-endian decoding of each companded byte, indexed bit-reversed. */
	static byte[] expected(AudioFormat.Encoding encoding) throws Exception {
		byte[] companded = new byte[256];
		for (int i = 0; i < 256; i++) {
			// This reverses the low eight bits: 1 becomes 0x80 and 2 becomes 0x40.
			companded[i] = (byte) (Integer.reverse(i) >>> 24);
		}
		AudioFormat from = new AudioFormat(encoding, 8000f, 8, 1, 1, 8000f, false);
		AudioFormat to = new AudioFormat(8000f, 16, 1, true, false);
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(companded), from, 256);
		return AudioSystem.getAudioInputStream(to, in).readAllBytes();
	}

	static byte[] expand(boolean alaw) throws IOException {
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++) {
			all[i] = (byte) i;
		}
		byte[] out = new byte[512];
		CompandingInputStream in = new CompandingInputStream(new ByteArrayInputStream(all), alaw);
		// Each input byte gives two output bytes, so 256 bytes give 512 in one read.
		assertEquals(512, in.read(out, 0, 512));
		return out;
	}

	@Test
	void tablesDecodeBitReversedAlawAndUlaw() throws Exception {
		assertArrayEquals(expected(AudioFormat.Encoding.ALAW), expand(true));
		assertArrayEquals(expected(AudioFormat.Encoding.ULAW), expand(false));
	}

	@Test
	void shortReadsOddLengthsAndEnd() throws IOException {
		CompandingInputStream in = new CompandingInputStream(new ByteArrayInputStream(new byte[] {0, 1, 2}), true);
		// The 3 input bytes count twice, giving 6.
		assertEquals(6, in.available());
		assertThrows(IOException.class, in::read);
		byte[] out = new byte[8];
		// An odd length asks for len / 2 input bytes; the output lands at off.
		assertEquals(4, in.read(out, 3, 5));
		assertEquals(1, in.available() / 2);
		// Fewer input bytes than asked for give twice what was read.
		assertEquals(2, in.read(out, 0, 8));
		assertEquals(-1, in.read(out, 0, 8));
		// The reads wrote out[3..6] and then out[0..1], so out[7] is still zero.
		assertEquals(0, out[7]);
	}
}
