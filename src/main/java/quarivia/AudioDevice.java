package quarivia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The sound devices through javax.sound: the call's format (8000 Hz, 16 bit, mono, little
 * endian), the device lists and the lines of a named device or of the default one.
 */
public class AudioDevice {
	/**
	 * Signed, and false means little endian. 8000 samples of 2 bytes are 16000 bytes a second, so
	 * 320 bytes are 20 ms.
	 */
	static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);

	// Reads the device list once, before the first line is opened.
	static void prepare() {
		AudioSystem.getMixerInfo();
	}

	// The devices that capture (capture true) or play.
	static List<String> devices(boolean capture) {
		List<String> names = new ArrayList<String>();
		// Only devices that accept this exact format are listed.
		DataLine.Info info = new DataLine.Info(capture ? TargetDataLine.class : SourceDataLine.class, FORMAT);
		for (Mixer.Info m : AudioSystem.getMixerInfo())
			if (AudioSystem.getMixer(m).isLineSupported(info)) names.add(m.getName());
		return names;
	}

	// A line of the named device, or of the default one when the name is empty or unknown.
	static Line open(String device, boolean capture, int bufferBytes) throws Exception {
		DataLine.Info info = new DataLine.Info(capture ? TargetDataLine.class : SourceDataLine.class, FORMAT);
		Line line = null;
		for (Mixer.Info m : AudioSystem.getMixerInfo())
			if (device.length() > 0 && m.getName().equals(device) && AudioSystem.getMixer(m).isLineSupported(info)) line = AudioSystem.getMixer(m).getLine(info);
		// The fallback is the system default line, which throws when no line supports the format.
		if (line == null) line = AudioSystem.getLine(info);
		if (capture) {
			((TargetDataLine) line).open(FORMAT, bufferBytes);
			((TargetDataLine) line).start();
			// what the line heard since its open is stale
			((TargetDataLine) line).flush();
		} else {
			((SourceDataLine) line).open(FORMAT, bufferBytes);
			((SourceDataLine) line).start();
		}
		return line;
	}

	// Plays pcm on the named device in a thread of its own.
	static void play(final PhoneEngine2 engine, final String device, final byte[] pcm) {
		play(engine, device, new ByteArrayInputStream(pcm));
	}

	// Plays the stream of pcm to its end, 100 ms at a time.
	static void play(final PhoneEngine2 engine, final String device, final InputStream pcm) {
		new Thread("Sound") {
			public void run() {
				try {
					// The device buffer is 3200 bytes, 200 ms, which is two chunks.
					SourceDataLine line = (SourceDataLine) open(device, false, 3200);
					// 1600 bytes are 800 samples, which is 100 ms.
					byte[] b = new byte[1600];
					// readNBytes returns 0 only at the end of the stream. n & ~1 drops an odd
					// trailing byte so that only whole samples are written.
					for (int n; (n = pcm.readNBytes(b, 0, b.length)) > 0;)
						line.write(b, 0, n & ~1);
					// drain waits until everything has played, or close would cut off the tail.
					line.drain();
					line.close();
				} catch (Throwable e) {
					// Failures, including no usable device, are only logged, since the caller has
					// already returned.
					engine.logException(3, "play sound", e);
				}
			}
		}.start();
	}

	// 16-bit little endian bytes of samples.
	static byte[] toBytes(short[] samples) {
		byte[] b = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++)
			ByteUtil.putShort(samples[i], b, i * 2, false);
		return b;
	}
}
