package quarivia;

import java.net.Socket;

/**
 * The local control API (QuariVia.wpapi): TCP, TLS and UDP listeners that run API calls. The
 * local control API issue fills it in.
 */
public class WpApi {
	void runTcpServer(int mode) {}
	void runTcpClient() {}
	void runUdp() {}
	void handleTcpClient(WorkerThread task, int mode, Socket socket) {}
}
