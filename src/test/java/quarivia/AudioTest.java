package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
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
	Sipp sipp;
	Process paplay, parec;

	@BeforeAll
	static void soundCard() throws Exception {
		assertEquals(0, new ProcessBuilder("bash", "stubs/pulse/start.sh").inheritIO().start().waitFor());
	}

	@AfterEach
	void stop() {
		if (api != null) api.stopStack(true);
		for (Process p : new Process[] {sipp == null ? null : sipp.process, paplay, parec})
			if (p != null) p.destroy();
	}

	/** A call to a sipp callee that answers with the codec (payload, name) and echoes RTP. */
	void call(String payload, String codec) throws Exception {
		File wav = tone(6000);
		int port = Sipp.freePort();
		sipp = new Sipp(dir, "callee", port, "-m", "1", "-rtp_echo", "-mp", Integer.toString(Sipp.freePort()), "-key", "codec", payload, "-key", "codecname", codec);
		parec = new ProcessBuilder("parec", "-d", "speaker.monitor", "--format=s16le", "--rate=8000", "--channels=1").redirectOutput(dir.resolve("out.raw").toFile()).start();
		paplay = new ProcessBuilder("paplay", "-d", "mic", wav.getPath()).start();
		api = Sipp.phone(dir, "serveraddress", "127.0.0.1:" + port, "username", "alice", "codec", codec);
		assertTrue(api.call(-1, "1000"));
		assertTrue(Sipp.waitLine(api, 1, CallSession.CONNECTED, 5000));
	}

	/** A WAV file of a 1 kHz tone, ms long. */
	File tone(int ms) throws Exception {
		byte[] tone = new byte[16 * ms];
		for (int i = 0; i < tone.length / 2; i++)
			ByteUtil.putShort((short) (12000 * Math.sin(2 * Math.PI * 1000 * i / 8000)), tone, i * 2, false);
		File wav = dir.resolve("tone.wav").toFile();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), AudioDevice.FORMAT, tone.length / 2), AudioFileFormat.Type.WAVE, wav);
		return wav;
	}

	/** Seconds of a 1 kHz tone in 16-bit little endian PCM: 20 ms frames whose 1 kHz power stands 100 times above 600 and 1400 Hz. */
	static double toneSeconds(byte[] pcm, int offset) {
		int frames = 0;
		for (int f = offset; f + 320 <= pcm.length; f += 320) {
			short[] s = new short[160];
			for (int i = 0; i < 160; i++)
				s[i] = ByteUtil.getShort(pcm, f + i * 2, false);
			double p = power(s, 1000);
			if (p > 1e9 && p > 100 * power(s, 600) && p > 100 * power(s, 1400)) frames++;
		}
		return frames * 0.02;
	}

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
		api.hangup();
		Thread.sleep(300);
		parec.destroy();
		parec.waitFor();
		return toneSeconds(Files.readAllBytes(dir.resolve("out.raw")), 0);
	}

	@Test
	void aToneGoesOutAsPcmaComesBackAndIsPlayed() throws Exception {
		call("8", "PCMA");
		Thread.sleep(2000);
		assertTrue(api.getRtpStat(1).startsWith("codec:PCMA/8000"));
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
		parec = new ProcessBuilder("parec", "-d", "speaker.monitor", "--format=s16le", "--rate=8000", "--channels=1").redirectOutput(dir.resolve("out.raw").toFile()).start();
		api = Sipp.phone(dir);
		assertTrue(api.stack.API_PlaySound(-1, wav.getPath(), 3, false, true, false, 0, "", false));
		Thread.sleep(2000);
		parec.destroy();
		parec.waitFor();
		double played = toneSeconds(Files.readAllBytes(dir.resolve("out.raw")), 0);
		assertTrue(played > 0.7 && played < 1.1, "played " + played);
	}
}
