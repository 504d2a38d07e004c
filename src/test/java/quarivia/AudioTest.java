package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Call audio through the PulseAudio stand-in: a 1 kHz tone played into the mic sink goes out in
 * a call to a sipp callee that echoes RTP, comes back, and is read from speaker.monitor.
 */
class AudioTest {

	@TempDir
	Path dir;

	PhoneApi api;
	Sipp sipp, peer;
	Process paplay, parec;

	@BeforeAll
	static void soundCard() throws Exception {
		// The sound server must be up before any call opens a device; a non-zero exit fails every
		// test.
		assertEquals(0, new ProcessBuilder("bash", "stubs/pulse/start.sh").inheritIO().start().waitFor());
	}

	@AfterEach
	void stop() {
		if (api != null) api.stopStack(true);
		// Null entries stand for processes a test never started.
		for (Process p : new Process[] {sipp == null ? null : sipp.process, peer == null ? null : peer.process, paplay, parec})
			if (p != null) p.destroy();
	}

	/** A call to a sipp callee that answers with the codec (payload, name) and echoes RTP. */
	void call(String payload, String codec) throws Exception {
		File wav = tone(6000);
		int port = Sipp.freePort();
		sipp = new Sipp(dir, "callee", port, "-m", "1", "-rtp_echo", "-mp", Integer.toString(Sipp.freePort()), "-key", "codec", payload, "-key", "codecname", codec);
		// Recording starts before the tone plays, so the returned audio is caught from its start.
		listen();
		paplay = new ProcessBuilder("paplay", "-d", "mic", wav.getPath()).start();
		api = Sipp.phone(dir, "serveraddress", "127.0.0.1:" + port, "username", "alice", "codec", codec);
		assertTrue(api.call(-1, "1000"));
		assertTrue(Sipp.waitLine(api, 1, CallSession.CONNECTED, 5000));
	}

	/** parec records what the speaker plays into out.raw. */
	void listen() throws Exception {
		parec = new ProcessBuilder("parec", "-d", "speaker.monitor", "--format=s16le", "--rate=8000", "--channels=1").redirectOutput(dir.resolve("out.raw").toFile()).start();
	}

	/** A WAV file of a 1 kHz tone, ms long. */
	File tone(int ms) throws Exception {
		// 16 bytes a millisecond: 8000 samples a second × 2 bytes. 6000 ms gives 96000 bytes.
		byte[] tone = new byte[16 * ms];
		for (int i = 0; i < tone.length / 2; i++)
			ByteUtil.putShort((short) (12000 * Math.sin(2 * Math.PI * 1000 * i / 8000)), tone, i * 2, false);
		File wav = dir.resolve("tone.wav").toFile();
		// The frame count is bytes / 2, matching the two bytes written per sample above.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), AudioDevice.FORMAT, tone.length / 2), AudioFileFormat.Type.WAVE, wav);
		return wav;
	}

	/** Seconds of a 1 kHz tone in 16-bit little endian PCM: 20 ms frames whose 1 kHz power stands 100 times above 600 and 1400 Hz. */
	static double toneSeconds(byte[] pcm, int offset) {
		int frames = 0;
		// 320 bytes are 160 samples, 20 ms at 8 kHz; a trailing partial frame is ignored.
		for (int f = offset; f + 320 <= pcm.length; f += 320) {
			short[] s = new short[160];
			for (int i = 0; i < 160; i++)
				s[i] = ByteUtil.getShort(pcm, f + i * 2, false);
			double p = power(s, 1000);
			if (p > 1e9 && p > 100 * power(s, 600) && p > 100 * power(s, 1400)) frames++;
		}
		return frames * 0.02;
	}

	/**
	 * Goertzel: the squared magnitude of the f component over the block, for 8 kHz samples.
	 */
	static double power(short[] s, double f) {
		double c = 2 * Math.cos(2 * Math.PI * f / 8000), s1 = 0, s2 = 0;
		for (short x : s) {
			double s0 = x + c * s1 - s2;
			s2 = s1;
			s1 = s0;
		}
		return s1 * s1 + s2 * s2 - c * s1 * s2;
	}

	double playedTone() throws Exception {
		return playedTone(0);
	}

	/** Seconds of the tone played since offset (bytes of out.raw), once the calls end. */
	double playedTone(int offset) throws Exception {
		api.hangupLine(0);
		// Gives the last audio time to reach the speaker; waitFor then makes sure out.raw is
		// complete before it is read.
		Thread.sleep(300);
		parec.destroy();
		parec.waitFor();
		return toneSeconds(Files.readAllBytes(dir.resolve("out.raw")), offset);
	}

	/** A peer of the test's own: RTP of the 1 kHz tone in PCMA to the phone's port, for ms. */
	static void sendTone(int port, int ms) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			// 172 bytes: a 12-byte RTP header (0x80 is version 2) and 160 payload bytes, one 20 ms
			// frame; payload type 8 with the marker bit clear.
			byte[] pcm = new byte[320], p = new byte[172];
			p[0] = (byte) 0x80;
			p[1] = 8;
			for (int i = 0; i < 160; i++)
				ByteUtil.putShort((short) (12000 * Math.sin(2 * Math.PI * 1000 * i / 8000)), pcm, i * 2, false);
			MuLawCodec.convertBuffer(pcm, 0, p, 12, 160, false);
			for (int f = 0; f < ms / 20; f++) {
				p[3] = (byte) f;
				p[2] = (byte) (f >> 8);
				// The timestamp advances 160 per frame. Only its low 16 bits are written, which
				// holds for up to 409 frames (about 8 s).
				ByteUtil.putShort((short) (f * 160), p, 6, true);
				s.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), port));
				Thread.sleep(20);
			}
		}
	}

	@Test
	void aToneGoesOutAsPcmaComesBackAndIsPlayed() throws Exception {
		call("8", "PCMA");
		Thread.sleep(2000);
		assertTrue(api.getRtpStat(1).startsWith("codec:PCMA/8000"));
		// After 2 s of call, more than 1.5 s of tone must have made the round trip.
		assertTrue(playedTone() > 1.5);
	}

	@Test
	void aToneGoesOutAsGsmComesBackAndIsPlayed() throws Exception {
		call("3", "GSM");
		Thread.sleep(2000);
		assertTrue(api.getRtpStat(1).startsWith("codec:GSM/8000"));
		assertTrue(playedTone() > 1.5);
	}

	@Test
	void theSpkAndMicButtonsMuteTheirSideOfTheCall() throws Exception {
		call("8", "PCMA");
		api.stack.jButton26.doClick();
		Thread.sleep(800);
		assertEquals(0, api.isMuted(1));
		// the microphone goes quiet before the speaker plays again, so no echo of the tone is on its way
		api.stack.jButton27.doClick();
		assertEquals(1, api.isMuted(1));
		Thread.sleep(400);
		api.stack.jButton26.doClick();
		Thread.sleep(800);
		assertTrue(playedTone() < 0.3);
	}

	/** Line 1 calls a callee that echoes, line 2 one whose tone comes from the test; line 2's own sound is muted. */
	@Test
	void aConferenceSendsWhatOneCallHearsToTheOtherUntilItsLineIsTakenOut() throws Exception {
		int echo = Sipp.freePort(), other = Sipp.freePort();
		sipp = new Sipp(dir, "callee", echo, "-m", "1", "-rtp_echo", "-mp", Integer.toString(Sipp.freePort()), "-key", "codec", "8", "-key", "codecname", "PCMA");
		peer = new Sipp(Files.createDirectory(dir.resolve("peer")), "callee", other, "-m", "1", "-mp", Integer.toString(Sipp.freePort()), "-key", "codec", "8", "-key", "codecname", "PCMA");
		listen();
		api = Sipp.phone(dir, "username", "alice", "maxlines", "2");
		assertTrue(api.call(1, "1000@127.0.0.1:" + echo));
		assertTrue(Sipp.waitLine(api, 1, CallSession.CONNECTED, 5000));
		assertTrue(api.conference("2000@127.0.0.1:" + other));
		assertTrue(Sipp.waitLine(api, 2, CallSession.CONNECTED, 5000));
		assertTrue(api.muteEx(2, true, 1));
		int port = api.stack.mainthread.line(2).localRtpPort;
		for (int i = 0; i < 40 && api.getRtpStat(2).contains("sent:0,"); i++)
			Thread.sleep(50);
		sendTone(port, 500);
		Thread.sleep(200);
		byte[] heard = Files.readAllBytes(dir.resolve("out.raw"));
		assertTrue(toneSeconds(heard, 0) > 0.3);
		assertTrue(api.conferenceWithFlag(2, "", false));
		sendTone(port, 500);
		// Rounding the offset down to even keeps it on a 16-bit sample boundary.
		assertTrue(playedTone(heard.length & ~1) < 0.1);
	}

	@Test
	void dtmfGoesOutAsATelephoneEvent() throws Exception {
		call("8", "PCMA");
		api.pollMessage();
		assertTrue(api.sendDtmf(1, "5"));
		Thread.sleep(800);
		// The callee echoes the RFC 4733 packets; they come back as the phone's own event.
		assertTrue(api.pollMessage().contains("DTMF,1,5"));
	}

	@Test
	void aRecordingIsAWavFileWithTheTone() throws Exception {
		call("8", "PCMA");
		String file = dir.resolve("call.wav").toString();
		assertTrue(api.startVoiceRecord(1, 1, file));
		Thread.sleep(1500);
		assertTrue(api.startVoiceRecord(1, 0, ""));
		AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(file));
		assertEquals(AudioFileFormat.Type.WAVE, format.getType());
		assertEquals(8000f, format.getFormat().getSampleRate());
		byte[] pcm = AudioSystem.getAudioInputStream(new File(file)).readAllBytes();
		assertTrue(toneSeconds(pcm, 0) > 1.0);
	}

	@Test
	void aSoundIsPlayedAsManyTimesAsRepeatSays() throws Exception {
		File wav = tone(300);
		listen();
		api = Sipp.phone(dir);
		assertTrue(api.stack.API_PlaySound(-1, wav.getPath(), 3, false, true, false, 0, "", false));
		Thread.sleep(2000);
		parec.destroy();
		parec.waitFor();
		double played = toneSeconds(Files.readAllBytes(dir.resolve("out.raw")), 0);
		// 3 × 300 ms is 0.9 s; the window allows for the 20 ms frames cut at the tone's edges.
		assertTrue(played > 0.7 && played < 1.1, "played " + played);
	}
}
