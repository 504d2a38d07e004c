package quarivia;

/**
 * The engine's tunnel (transports 3, 4 and 5): the endpoint on its TlsTransport and the sender
 * thread that writes the calls' RTP frames to it, so that the audio never waits on the socket.
 */
class TunnelSession {
	PeerEndpoint endpoint = null;
	SockSender sender = null;

	TunnelSession(PhoneEngine2 engine, TlsTransport tls) {
		// Registered on the engine before its endpoint and sender exist.
		engine.tunnelSession = this;
		// A new key for each tunnel, from engine.random(1, 127), so it fits a byte without going
		// negative.
		engine.sessionKey = (byte) engine.random(1, 127);
		endpoint = new PeerEndpoint(engine, tls);
		sender = new SockSender(endpoint);
		// A daemon, so a sender still waiting on its queue does not keep the program alive.
		sender.setDaemon(true);
		sender.start();
	}

	// An RTP packet of cs, queued as a frame of type 5; RTP that comes back goes to cs.
	void sendRtp(CallSession cs, byte[] rtp) {
		endpoint.tls.setSession(cs);
		// The session is set before the frame is built and queued.
		byte[] frame = endpoint.engine.buildFrame(rtp, rtp.length, true);
		// The length is the built frame's, not the RTP packet's.
		sender.enqueue(new SendItem(cs, 5, frame, frame.length));
	}
}
