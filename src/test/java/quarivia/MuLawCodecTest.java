package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.Test;

class MuLawCodecTest {

	/** Converts 16-bit PCM to A-law with javax.sound. */
	static byte[] javaxAlaw(byte[] pcm, boolean bigEndian) throws Exception {
		AudioFormat pcmFormat = new AudioFormat(8000f, 16, 1, true, bigEndian);
		AudioFormat alaw = new AudioFormat(AudioFormat.Encoding.ALAW, 8000f, 8, 1, 1, 8000f, false);
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm), pcmFormat, pcm.length / 2);
		return AudioSystem.getAudioInputStream(alaw, in).readAllBytes();
	}

	@Test
	void everySampleInBothByteOrdersMatchesJavaxSoundAlaw() throws Exception {
		byte[] bigEndian = new byte[65536 * 2];
		byte[] littleEndian = new byte[65536 * 2];
		for (int i = 0; i < 65536; i++) {
			short s = (short) (i - 32768);
			bigEndian[2 * i] = littleEndian[2 * i + 1] = (byte) (s >> 8);
			bigEndian[2 * i + 1] = littleEndian[2 * i] = (byte) s;
		}
		byte[] out = new byte[65536];
		MuLawCodec.convertBuffer(bigEndian, 0, out, 0, 65536, true);
		assertArrayEquals(javaxAlaw(bigEndian, true), out);
		MuLawCodec.convertBuffer(littleEndian, 0, out, 0, 65536, false);
		assertArrayEquals(javaxAlaw(littleEndian, false), out);
	}
}
