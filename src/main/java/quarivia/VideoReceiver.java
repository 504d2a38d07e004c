package quarivia;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * The receiving side of a call's video: what comes to the endpoint's port goes on to the player
 * (ffplay) on this host, at the port of its SDP file, until the port closes.
 */
public class VideoReceiver implements Runnable {
	final VideoEndpoint endpoint;
	final int playerPort;
	/**
	 * Volatile, as stop is called from another thread than the loop.
	 */
	volatile boolean forwarding = true;

	VideoReceiver(VideoEndpoint endpoint, int playerPort) {
		this.endpoint = endpoint;
		this.playerPort = playerPort;
		Thread t = new Thread(this, "VideoReceiver");
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		// 65536 bytes hold any UDP datagram; the buffer is reused, as each packet is sent on
		// before the next receive.
		byte[] b = new byte[65536];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				endpoint.socket.receive(p);
				// Sent from the endpoint's own socket, so the player sees the video arrive from
				// that port.
				if (forwarding) endpoint.socket.send(new DatagramPacket(b, p.getLength(), InetAddress.getLoopbackAddress(), playerPort));
			}
		} catch (Throwable e) {}
	}

	// Nothing more goes to the player.
	void stop() { forwarding = false; }
}
