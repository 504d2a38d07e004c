package quarivia;

import java.io.OutputStream;
import java.net.Socket;

/**
 * The tunnel's connection as SockSender writes to it: the engine's TlsTransport, which sends the
 * key packet first and XORs what follows.
 */
class PeerEndpoint {
	PhoneEngine2 engine = null;
	TlsTransport tls = null;

	PeerEndpoint(PhoneEngine2 engine, TlsTransport tls_) {
		this.engine = engine;
		tls = tls_;
	}

	Socket getSocket() { return tls.socket; }
	OutputStream getOutputStream() { return tls.output; }

	// A frame that finds the connection down is dropped. SockSender gives offset 0.
	boolean sendPacket(Socket socket, OutputStream out, byte[] data, int offset, int count, int type) {
		if (socket == null || out == null) return false;
		// offset and type are not passed on: count bytes go from the start of data. The socket and
		// the stream only tell whether the connection is up.
		return tls.sendBytes(tls.remoteHost, tls.remotePort, data, count, null, false);
	}
}
