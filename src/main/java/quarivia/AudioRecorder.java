package quarivia;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * A call's audio capture: it reads 20 ms frames from the sound device, then, each in a queue of
 * its own, preprocesses them (a sound to play into the call, mute, volume, the echo canceller, the
 * conference), encodes them (PCMA, PCMU, GSM, Opus, G.722.1) and sends them as RTP.
 */
public class AudioRecorder {
	/**
	 * 320 bytes are 160 samples of 16 bits at 8000 Hz, which is 20 ms.
	 */
	static final int FRAME = 320;
	/**
	 * Built lazily by ulaw(), with one code for each of the 65536 16-bit values.
	 */
	static byte[] ulawCodes = null;

	PhoneEngine2 engine = null;
	CallSession call = null;
	TargetDataLine line = null;
	AudioQueue preprocessQueue = null;
	AudioQueue encodeQueue = null;
	AudioQueue sendQueue = null;
	GsmCodec gsm = null;
	Opus opus = null;
	G7221Codec g7221 = null;
	/**
	 * volatile, because close sets it from another thread and the capture loop reads it.
	 */
	volatile boolean stopped = false;
	/**
	 * volatile, because it is set from outside and cleared by the preprocess queue when the stream
	 * ends.
	 */
	volatile InputStream inject = null;
	/**
	 * Only mix and addConference touch this map, both under this object's lock.
	 */
	final Map<CallSession, byte[]> conference = new HashMap<CallSession, byte[]>();
	int level = 0;

	AudioRecorder(CallSession call_) {
		call = call_;
		engine = call.engine;
		gsm = new GsmCodec(engine);
	}

	void start() {
		if (call.codec.equals("OPUS")) {
			opus = new Opus();
			opus.Init(engine, true, -109);
		}
		if (call.codec.equals("G7221")) {
			g7221 = new G7221Codec(engine);
			g7221.init(1, engine.g7221Bitrate, 16000);
		}
		try {
			// The device buffer is 640 bytes, which is two frames.
			line = (TargetDataLine) AudioDevice.open(engine.audioDeviceIn, true, FRAME * 2);
		} catch (Throwable e) {
			engine.logException(2, "audio capture open", e);
		}
		preprocessQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_PREPROCESS);
		encodeQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_ENCODE);
		sendQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_SEND);
		preprocessQueue.start();
		encodeQueue.start();
		sendQueue.start();
		Thread capture = new Thread("Capture") {
			public void run() {
				while (!stopped) {
					// Each frame gets a new array, because the packet keeps it until a queue reads
					// it.
					byte[] b = new byte[FRAME];
					int n = line == null ? silence(b) : line.read(b, 0, FRAME);
					// Short reads are dropped, so only whole 20 ms frames go on.
					if (n == FRAME) preprocessQueue.addPacket(new AudioPacket(b, n, 0));
				}
			}
		};
		// Daemon, so a capture thread blocked in read does not keep the JVM alive.
		capture.setDaemon(true);
		capture.start();
	}

	// Without a capture device a call still sends: 20 ms of silence every 20 ms.
	int silence(byte[] b) {
		// The sleep paces the loop as a device would, and the buffer stays zero.
		PhoneEngine2.sleepMs(20);
		return b.length;
	}

	void preprocess(byte[] data, int len) {
		InputStream in = inject;
		if (in != null) {
			// Cleared first, so a short last read leaves silence after the sound rather than old
			// data.
			Arrays.fill(data, 0, len, (byte) 0);
			try {
				// The end or a failure of the stream stops injection, and the microphone is used
				// again from the next frame.
				if (in.readNBytes(data, 0, len) < len) inject = null;
			} catch (Throwable e) {
				inject = null;
			}
		} else if (call.muted) {
			Arrays.fill(data, 0, len, (byte) 0);
		} else {
			// The volume applies only to the microphone, not to injected sound.
			volume(data, len, engine.volumeIn);
		}
		level = level(data, len);
		// The echo canceller may shorten or hold back the frame; a result of 0 or less sends
		// nothing.
		if (call.aec != null) len = call.aec.processRecordedAudio(data, len);
		if (len <= 0) return;
		// The mixing comes after echo cancelling, so the canceller sees only this side's audio.
		if (call.conference) addConference(data, len);
		call.record(data, len);
		// A copy of just len bytes, since data can be longer.
		encodeQueue.addPacket(new AudioPacket(Arrays.copyOf(data, len), len, 0));
	}

	// What each other call of the conference received waits here, by call, to go out with the
	// microphone (at most 100 ms of each).
	synchronized void mix(CallSession from, byte[] pcm, int len) {
		// A call with nothing waiting starts from empty.
		byte[] q = conference.containsKey(from) ? conference.get(from) : new byte[0];
		byte[] b = Arrays.copyOf(q, q.length + len);
		System.arraycopy(pcm, 0, b, q.length, len);
		// Keeps the newest FRAME * 5 = 1600 bytes, 100 ms, and drops older sound.
		conference.put(from, Arrays.copyOfRange(b, Math.max(0, b.length - FRAME * 5), b.length));
	}

	synchronized void addConference(byte[] data, int len) {
		for (Map.Entry<CallSession, byte[]> e : conference.entrySet()) {
			byte[] q = e.getValue();
			// Only whole samples; a queue shorter than the frame mixes in just its own length.
			int n = Math.min(len, q.length) & ~1;
			// Sums are clamped to the 16-bit range instead of wrapping.
			for (int i = 0; i < n; i += 2)
				ByteUtil.putShort((short) Math.max(-32768, Math.min(32767, ByteUtil.getShort(data, i, false) + ByteUtil.getShort(q, i, false))), data, i, false);
			// Mixed bytes leave the queue, and the rest waits for the next frame.
			e.setValue(Arrays.copyOfRange(q, n, q.length));
		}
	}

	void encode(byte[] data, int len) {
		byte[] out;
		int n;
		if (call.codec.equals("GSM")) {
			// Each 320-byte frame becomes 33 bytes of GSM.
			out = new byte[len / FRAME * 33];
			n = gsm.encodePcm(data, len, out);
		} else if (call.codec.equals("OPUS")) {
			out = new byte[Opus.MAX_PACKET];
			n = opus.encode(data, len, out);
		} else if (call.codec.equals("G7221")) {
			// G.722.1 codes 16000 Hz: each sample twice
			byte[] wide = new byte[len * 2];
			// Each 2-byte sample is written at i * 2 and again at i * 2 + 2.
			for (int i = 0; i + 1 < len; i += 2) {
				System.arraycopy(data, i, wide, i * 2, 2);
				System.arraycopy(data, i, wide, i * 2 + 2, 2);
			}
			// One 20 ms frame at the bitrate is bitrate / 8 / 50 = bitrate / 400 bytes, so 24000
			// gives 60.
			out = new byte[engine.g7221Bitrate / 400];
			n = g7221.encode(wide, wide.length, out);
		} else if (call.codec.equals("PCMU")) {
			// One byte for each 16-bit sample, so 320 bytes give 160.
			out = new byte[len / 2];
			n = out.length;
			// The & 0xffff turns the signed sample back into the index 0 to 65535 that ulaw()
			// built it under.
			for (int i = 0; i < n; i++)
				out[i] = ulaw()[ByteUtil.getShort(data, i * 2, false) & 0xffff];
		} else {
			out = new byte[len / 2];
			n = out.length;
			MuLawCodec.convertBuffer(data, 0, out, 0, n, false);
		}
		// An encoder result of 0 or less sends nothing.
		if (n > 0) sendQueue.addPacket(new AudioPacket(out, n, 0));
	}

	void send(byte[] data, int len) {
		// The frame goes out with the timestamp before the advance. Each 20 ms adds 960 for Opus,
		// 320 for G.722.1 and 160 otherwise.
		call.sendRtp(call.payload, data, len, call.rtpTs, false);
		// opus counts 48000 a second (RFC 7587), G.722.1 16000, the rest 8000
		call.rtpTs += call.codec.equals("OPUS") ? FRAME * 3 : call.codec.equals("G7221") ? FRAME : FRAME / 2;
	}

	// The u-law code of each 16-bit value, as javax.sound encodes them.
	static synchronized byte[] ulaw() {
		// Built once under the class lock, so the first PCMU frame pays for converting all 65536
		// values.
		if (ulawCodes == null) {
			byte[] pcm = new byte[65536 * 2];
			for (int i = 0; i < 65536; i++)
				ByteUtil.putShort((short) i, pcm, i * 2, false);
			try {
				AudioInputStream in = new AudioInputStream(new java.io.ByteArrayInputStream(pcm), AudioDevice.FORMAT, 65536);
				// One code for each input sample, 65536 bytes in all.
				ulawCodes = AudioSystem.getAudioInputStream(new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false), in).readAllBytes();
			} catch (Throwable e) {
				// On failure every value encodes as code 0.
				ulawCodes = new byte[65536];
			}
		}
		return ulawCodes;
	}

	// Volume 50 leaves the sound as it is; 100 doubles it, 0 silences it.
	static void volume(byte[] pcm, int len, int volume) {
		// 50 is exactly unity, so the loop is skipped.
		if (volume == 50) return;
		// Integer math: volume 75 gives sample * 75 / 50, clamped so that loud frames clip instead
		// of wrapping.
		for (int i = 0; i + 1 < len; i += 2)
			ByteUtil.putShort((short) Math.max(-32768, Math.min(32767, ByteUtil.getShort(pcm, i, false) * volume / 50)), pcm, i, false);
	}

	// The level of a frame, 0 to 100 (its RMS against full scale).
	static int level(byte[] pcm, int len) {
		double sum = 0;
		for (int i = 0; i + 1 < len; i += 2) {
			double s = ByteUtil.getShort(pcm, i, false);
			sum += s * s;
		}
		// An RMS of 3277 gives 10. Less than one sample gives 0 instead of dividing by zero.
		return len < 2 ? 0 : (int) (100 * Math.sqrt(sum / (len / 2)) / 32768);
	}

	// Closes the device and the queues (ringOn is the task's flag, unused here).
	void close(boolean ringOn) {
		// Set first so that the capture loop takes no new frames.
		stopped = true;
		if (opus != null) opus.Destroy();
		if (g7221 != null) g7221.destroy();
		if (line != null) line.close();
		// With line null, a last pass of the capture loop reads silence() instead of the closed
		// device.
		line = null;
		if (preprocessQueue != null) preprocessQueue.shutdown();
		if (encodeQueue != null) encodeQueue.shutdown();
		if (sendQueue != null) sendQueue.shutdown();
	}

	void log(int level, String text) {
		engine.log(level, text + " [recorder " + PhoneEngine2.intToStr(call.line) + "]");
	}
}
