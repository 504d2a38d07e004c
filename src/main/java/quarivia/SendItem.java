package quarivia;

/**
 * One frame waiting in SockSender's queue: type 5 is RTP, which the sender skips once it lags;
 * type 98222 only wakes the sender.
 */
class SendItem {
	CallSession session = null;
	int type = 0;
	byte[] data = null;
	/**
	 * Bytes of data to write; in TunnelSession it is the whole frame.
	 */
	int length = 0;
	/**
	 * Stamped when queued, so a frame's age can be seen when the sender takes it.
	 */
	long timestamp = 0;

	SendItem(CallSession session_, int type_, byte[] data_, int length_) {
		session = session_;
		type = type_;
		data = data_;
		length = length_;
		timestamp = PhoneEngine2.currentTime();
	}
}
