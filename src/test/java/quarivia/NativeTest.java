package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.junit.jupiter.api.Test;

/** The native libraries that the build puts in target/native. Needs a display. */
class NativeTest {

	static PhoneEngine2 engine() {
		QuariVia phone = new QuariVia();
		phone.common = new PhoneEngine2();
		phone.common.init(phone);
		return phone.common;
	}

	static Opus opus(PhoneEngine2 engine, boolean encoder) throws Exception {
		return opus(engine, encoder, -109);
	}

	static Opus opus(PhoneEngine2 engine, boolean encoder, int codec) throws Exception {
		Opus o = new Opus();
		o.Init(engine, encoder, codec);
		o.join(100);
		for (int i = 0; i < 50 && !o.isAlive(); i++)
			Thread.sleep(20);
		Thread.sleep(200);
		return o;
	}

	@Test
	void opusCarriesATone() throws Exception {
		PhoneEngine2 engine = engine();
		Opus encoder = opus(engine, true), decoder = opus(engine, false);
		byte[] pcm = new byte[320], packet = new byte[Opus.MAX_PACKET], out = new byte[640], heard = new byte[320 * 50];
		for (int f = 0; f < 50; f++) {
			for (int i = 0; i < 160; i++)
				ByteUtil.putShort((short) (12000 * Math.sin(2 * Math.PI * 1000 * (f * 160 + i) / 8000)), pcm, i * 2, false);
			int n = encoder.encode(pcm, 320, packet);
			assertTrue(n > 0 && n < 320);
			assertEquals(320, decoder.decode(packet, n, out, 0));
			System.arraycopy(out, 0, heard, f * 320, 320);
		}
		assertTrue(AudioTest.toneSeconds(heard, 320 * 10) > 0.7);
		encoder.Destroy();
		decoder.Destroy();
	}

	/** The 24 kHz codec code is super-wideband: a tone, which libopus alone would code as wideband, goes out so. */
	@Test
	void opusCodesTheBandwidthOfItsCodecCode() throws Exception {
		Opus encoder = opus(engine(), true, -1012);
		byte[] pcm = new byte[960], packet = new byte[Opus.MAX_PACKET];
		for (int f = 0; f < 20; f++) {
			for (int i = 0; i < 480; i++)
				ByteUtil.putShort((short) (12000 * Math.sin(2 * Math.PI * 1000 * (f * 480 + i) / 24000)), pcm, i * 2, false);
			assertTrue(encoder.encode(pcm, 960, packet) > 0);
		}
		assertEquals(Opus.BANDWIDTH_SUPERWIDEBAND, Opus.packet_get_bandwidth(packet, 0));
		encoder.Destroy();
	}

	/** A G.722.1 codec that stays open keeps its native handle to itself while other codecs come and go. */
	@Test
	void aG7221CodecKeepsItsHandleWhileOthersComeAndGo() {
		PhoneEngine2 engine = engine();
		G7221Codec kept = new G7221Codec(engine);
		assertTrue(kept.init(1, 24000, 16000));
		for (int i = 0; i < 9; i++) {
			G7221Codec other = new G7221Codec(engine);
			assertTrue(other.init(0, 24000, 16000));
			assertNotEquals(kept.handle, other.handle);
			other.destroy();
		}
		kept.destroy();
	}

	@Test
	void theNativeSpeexEchoCancellerTakesOutTheEcho() {
		PhoneEngine2 engine = engine();
		engine.aecNative = 2;
		AEC aec = new AEC(null, engine, "native");
		aec.setup(1, 0, 0, 1, 0, 1.0f, 8000, 320);
		assertTrue(aec.init() > 0);
		assertTrue(!aec.javaMode && aec.mediaench == null);
		AudioPlayer player = new AudioPlayer(new CallSession(new PhoneThread(engine.phone), 1));
		Random r = new Random(2);
		short[] far = new short[160 * 300];
		for (int i = 0; i < far.length; i++)
			far[i] = (short) (r.nextGaussian() * 3000);
		double echo = 0, left = 0;
		for (int f = 0; f < 300; f++) {
			byte[] play = new byte[320], mic = new byte[320];
			for (int i = 0; i < 160; i++) {
				int n = f * 160 + i;
				ByteUtil.putShort(far[n], play, i * 2, false);
				// the microphone hears the speaker 12 samples later at half its level
				ByteUtil.putShort((short) (n >= 12 ? far[n - 12] / 2 : 0), mic, i * 2, false);
			}
			aec.storePlay(play, 320, player);
			byte[] heard = mic.clone();
			int len = aec.processRecordedAudio(mic, 320);
			if (f >= 250)
				for (int i = 0; i < len / 2; i++) {
					echo += Math.pow(ByteUtil.getShort(heard, i * 2, false), 2);
					left += Math.pow(ByteUtil.getShort(mic, i * 2, false), 2);
				}
		}
		assertTrue(10 * Math.log10(echo / left) > 10);
	}

	@Test
	void theNativeDenoiserQuietsANoiseWhileNothingIsPlayed() {
		PhoneEngine2 engine = engine();
		engine.aecNative = 2;
		AEC aec = new AEC(null, engine, "native");
		aec.setup(1, 1, 0, 1, 0, 1.0f, 8000, 320);
		assertTrue(aec.init() > 0);
		Random r = new Random(3);
		double heard = 0, left = 0;
		for (int f = 0; f < 150; f++) {
			byte[] mic = new byte[320];
			for (int i = 0; i < 160; i++)
				ByteUtil.putShort((short) (r.nextGaussian() * 3000), mic, i * 2, false);
			byte[] in = mic.clone();
			int len = aec.processRecordedAudio(mic, 320);
			if (f >= 100)
				for (int i = 0; i < len / 2; i++) {
					heard += Math.pow(ByteUtil.getShort(in, i * 2, false), 2);
					left += Math.pow(ByteUtil.getShort(mic, i * 2, false), 2);
				}
		}
		assertTrue(10 * Math.log10(heard / left) > 6);
	}
}
