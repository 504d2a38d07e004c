package quarivia;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * A call's audio playback: it decodes the RTP payload (PCMA, PCMU, GSM, Opus, G.722.1), hides a lost packet,
 * sets the volume, hands the sound to the echo canceller and the recording, and writes it to
 * the sound device. Decoding and writing each run in a queue of their own, or both in one
 * AudioPlayQueue when the audioplaythread setting asks for it.
 */
public class AudioPlayer {
	/**
	 * Both tables are built once from javax.sound's own decoders; a failed table stays all zeros
	 * and plays silence.
	 */
	static final short[] ALAW = table(AudioFormat.Encoding.ALAW), ULAW = table(AudioFormat.Encoding.ULAW);

	PhoneEngine2 engine = null;
	CallSession call = null;
	Object secondaryBuffer = null;
	int lastDropTime = 0;
	int lastResizeTime = 0;
	SourceDataLine line = null;
	AudioQueue decodeQueue = null;
	AudioQueue ioQueue = null;
	AudioPlayQueue playQueue = null;
	GsmCodec gsm = null;
	Opus opus = null;
	G7221Codec g7221 = null;
	/**
	 * 3840 bytes are 1920 samples, 240 ms. Longer A-law or u-law payloads are cut to this size.
	 */
	byte[] pcm = new byte[3840];
	/**
	 * This is empty until the first decode, so a loss before then conceals nothing.
	 */
	byte[] last = new byte[0];
	int level = 0;

	AudioPlayer(CallSession call_) {
		call = call_;
		engine = call.engine;
		gsm = new GsmCodec(engine);
	}

	// The 16-bit value of each of the 256 codes of a companding, as javax.sound decodes them.
	static short[] table(AudioFormat.Encoding encoding) {
		short[] t = new short[256];
		try {
			byte[] codes = new byte[256];
			for (int i = 0; i < 256; i++)
				codes[i] = (byte) i;
			// 256 one-byte frames, one for each code.
			AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(codes), new AudioFormat(encoding, 8000f, 8, 1, 1, 8000f, false), 256);
			// Converted to FORMAT, each code yields 2 bytes, little endian.
			byte[] b = AudioSystem.getAudioInputStream(AudioDevice.FORMAT, in).readAllBytes();
			for (int i = 0; i < 256; i++)
				t[i] = ByteUtil.getShort(b, i * 2, false);
		} catch (Throwable e) {
			// The table is left all zeros, so that codec decodes to silence.
			PhoneEngine2.handleErrorMessage("ERROR,no " + encoding + " codec: " + e);
		}
		return t;
	}

	void start() {
		if (call.codec.equals("OPUS")) {
			opus = new Opus();
			opus.Init(engine, false, -109);
		}
		if (call.codec.equals("G7221")) {
			g7221 = new G7221Codec(engine);
			g7221.init(0, engine.g7221Bitrate, 16000);
		}
		try {
			// The device buffer is FRAME * 2 = 640 bytes, which is 40 ms.
			line = (SourceDataLine) AudioDevice.open(engine.audioDeviceOut, false, AudioRecorder.FRAME * 2);
		} catch (Throwable e) {
			engine.logException(2, "audio playback open", e);
		}
		if (engine.audioPlayThread > 0) {
			playQueue = new AudioPlayQueue(this);
			playQueue.start();
		} else {
			decodeQueue = new AudioQueue(this, null, AudioQueue.TYPE_PLAY_DECODE);
			ioQueue = new AudioQueue(this, null, AudioQueue.TYPE_PLAY_IO);
			decodeQueue.start();
			ioQueue.start();
		}
	}

	void add(AudioPacket p) {
		// Before start() both queues are null and the packet is dropped.
		if (playQueue != null) playQueue.addPacket(p);
		else if (decodeQueue != null) decodeQueue.addPacket(p);
	}

	boolean playData(byte[] data, int len, boolean lost, boolean ec, boolean marker, int timestamp) {
		// Concealment stands in for decoding only for a lost packet.
		int n = lost ? conceal() : decode(data, len);
		// If nothing was decoded, or concealment is off, nothing is played and the result is
		// false.
		if (n <= 0) return false;
		// This copy is taken before the volume is applied, so concealment repeats the decoded
		// level, not the played one.
		last = Arrays.copyOf(pcm, n);
		// Other conference calls get this party's sound before the volume, for their own outgoing
		// mix.
		if (call.conference)
			for (CallSession c : call.phoneThread.sessions())
				if (c != call && c.conference && c.recorder != null) c.recorder.mix(call, pcm, n);
		AudioRecorder.volume(pcm, n, engine.volumeOut);
		level = AudioRecorder.level(pcm, n);
		// A separate copy goes on, because the next decode reuses pcm while the io queue may still
		// hold this one.
		byte[] out = Arrays.copyOf(pcm, n);
		// The echo canceller is given exactly what is played, with the volume applied.
		if (call.aec != null) call.aec.storePlay(out, n, this);
		call.record(out, n);
		if (ioQueue != null) ioQueue.addPacket(new AudioPacket(out, n, timestamp));
		else writeData(out, n, timestamp);
		return true;
	}

	// The payload as 16-bit PCM in pcm; the number of bytes.
	int decode(byte[] data, int len) {
		if (call.codec.equals("GSM")) return gsm.decodeGsm(data, len, pcm);
		if (call.codec.equals("OPUS")) return opus.decode(data, len, pcm, 0);
		if (call.codec.equals("G7221")) return decodeG7221(data, len);
		short[] table = call.codec.equals("PCMU") ? ULAW : ALAW;
		// One byte per sample, capped at pcm's 1920 samples.
		int n = Math.min(len, pcm.length / 2);
		for (int i = 0; i < n; i++)
			ByteUtil.putShort(table[data[i] & 0xff], pcm, i * 2, false);
		// This is a byte count, not a sample count.
		return n * 2;
	}

	// G.722.1 decodes 16000 Hz: each two of its samples make one (their mean).
	int decodeG7221(byte[] data, int len) {
		// 16000 Hz PCM, 4 bytes for each output sample.
		byte[] wide = new byte[pcm.length];
		// Each 4 bytes of 16 kHz audio make one 8 kHz sample, so 640 bytes become 160 samples.
		int n = g7221.decode(data, len, wide) / 4;
		for (int i = 0; i < n; i++)
			ByteUtil.putShort((short) ((ByteUtil.getShort(wide, i * 4, false) + ByteUtil.getShort(wide, i * 4 + 2, false)) / 2), pcm, i * 2, false);
		return n * 2;
	}

	// A lost packet is replaced by the last one at half its level (when plc is on).
	int conceal() {
		// Without a previous packet there is nothing to repeat.
		if (!engine.plc || last.length < 1) return 0;
		// playData stores this halved copy as last, so each further loss in a row halves again:
		// 1/2, 1/4, 1/8.
		for (int i = 0; i < last.length; i += 2)
			ByteUtil.putShort((short) (ByteUtil.getShort(last, i, false) / 2), pcm, i, false);
		return last.length;
	}

	void writeData(byte[] data, int len, int timestamp) {
		// A muted speaker gets zeros of the same length, so the device keeps its timing.
		if (line != null) line.write(call.speakerMuted ? new byte[len] : data, 0, len);
		// This is set even when there is no device.
		engine.lastPlayTime = PhoneEngine2.now();
	}

	// Closes the queues and the device (ringOn is the task's flag, unused here).
	void close(boolean ringOn) {
		if (opus != null) opus.Destroy();
		if (g7221 != null) g7221.destroy();
		if (playQueue != null) playQueue.shutdown();
		if (decodeQueue != null) decodeQueue.shutdown();
		if (ioQueue != null) ioQueue.shutdown();
		// With line set to null, a late writeData writes nothing.
		if (line != null) line.close();
		line = null;
	}

	void log(int level, String text) {
		engine.log(level, text + " [player " + PhoneEngine2.intToStr(call.line) + "]");
	}
}
