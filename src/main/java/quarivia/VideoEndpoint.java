package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A call's video stream (PhoneEngine2.videoEndpoint): this phone's port for it, and the peer's
 * address, codec and SDP section once its answer came.
 */
public class VideoEndpoint {
	int type = 0;
	String description = "";
	String peerId = "";
	String peerLabel = "";
	VideoSdp sdp = null;
	VideoReceiver receiver = null;
	String codec = "";
	String localHost = "";
	int localPort = 0;
	String remoteHost = "";
	int remotePort = 0;
	DatagramSocket socket = null;

	// type: what is sent, 3 the camera, 4 the screen; port 0 takes any.
	VideoEndpoint(int type, String localHost, int port) throws SocketException {
		this.type = type;
		this.localHost = localHost;
		// Binds the port on all local addresses; localHost only goes into getReceiveAddress.
		socket = new DatagramSocket(port);
		// Read back so that port 0 shows the port actually taken.
		localPort = socket.getLocalPort();
	}

	/**
	 * The peer's address as host:port, for the call's signalling.
	 */
	String getSendAddress() { return remoteHost + ":" + PhoneEngine2.intToStr(remotePort); }
	String getReceiveAddress() { return localHost + ":" + PhoneEngine2.intToStr(localPort); }

	// The port closes: an outside player takes it, or the video ends.
	void stopReceiving() { socket.close(); }

	// An RTP packet to the peer's video port, from this one.
	boolean send(byte[] data, int len) {
		try {
			// remoteHost is resolved on every packet; any failure, including an unresolvable host,
			// gives false and nothing is thrown.
			socket.send(new DatagramPacket(data, len, InetAddress.getByName(remoteHost), remotePort));
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
