package quarivia;

/**
 * One piece of a call's audio on its way through the queues: RTP payload, PCM or encoded.
 */
public class AudioPacket {
	byte[] data = null;
	/**
	 * The valid bytes are the first length bytes of data, which can be fewer than data.length.
	 */
	int length = 0;
	int timestamp = 0;
	boolean lost = false;
	boolean ec = false;
	boolean marker = false;

	AudioPacket() {}

	AudioPacket(byte[] data_, int length_, int timestamp_) {
		data = data_;
		length = length_;
		timestamp = timestamp_;
	}

	String describe() {
		return "packet ts " + PhoneEngine2.intToStr(timestamp) + " len " + PhoneEngine2.intToStr(length) + (lost ? " lost" : "") + (marker ? " marker" : "");
	}
}
