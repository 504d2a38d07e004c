/*
 * Carries a phone engine's traffic over a TLS socket. It can go through an HTTP CONNECT proxy, and
 * on tunnel transports 4 and 5 it XOR-scrambles the bytes after a key packet. The connect side is
 * connectLoop: it tries up to 30 attempts, and for each one picks a way to connect and has
 * initSocket build an SSLSocket from a chain of fallback SSL contexts. The send side is sendBytes.
 * When it isn't connected, or is asked for another target, it does not connect; it stores
 * pendingHost and pendingPort. The receive side is run(): it reconnects to the pending target,
 * reads the socket and answers key and keepalive packets. It passes all other data to parseStream,
 * which frames it by Content-Length, or to parseReceived, which frames it by separators. Both hand
 * each frame to phoneEngine.processPacket or rtpSession.processRtp. The socket, streams, keys,
 * connected flag and receive buffers are shared fields.
 */
package quarivia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * run() is the receive loop on this thread, while sendBytes and sendString write to the same
 * output stream and update the connection fields that run() reads.
 */
public class TlsTransport extends Thread
{

	/**
	 * Session-bound instance: the given session becomes both currentSession and the first
	 * rtpSession, and the phone engine is taken from the session.
	 */
	public TlsTransport(CallSession newSession)
	{
		this.setName("TTLSep");
		this.localPort = 0;
		this.setSession(newSession);
		this.phoneEngine = newSession.phoneEngine;
		this.connected = false;
		this.stopped = false;
		this.fromSession = true;
		this.engine = newSession.engine;
		this.config = this.engine.config;
		this.loadConfig();
	}

	/**
	 * Engine-wide instance with no call session; rtpSession stays null until setSession is called.
	 */
	public TlsTransport(PhoneEngine newEngine)
	{
		this.setName("TTLSmain");
		this.localPort = 0;
		this.phoneEngine = newEngine;
		this.connected = false;
		this.stopped = false;
		this.fromSession = false;
		this.engine = newEngine.engine;
		this.config = this.engine.config;
		this.loadConfig();
	}

	/**
	 * Copies serverdomainandport into serverDomain only when the server domain, server address and
	 * proxy address are all non-empty and the proxy is a different endpoint. Example: serveraddr
	 * equal to proxyaddr (ignoring case) with the same port leaves serverDomain empty.
	 */
	public void loadConfig()
	{
		try
		{
			if ((this.config.serverdomainandport.length() > 0) && (this.config.serveraddr.length() > 0) && (this.config.proxyaddr.length() > 0) && ((!(this.config.serveraddr.equalsIgnoreCase(this.config.proxyaddr)) || (this.config.serverport != this.config.proxyport))))
			{
				this.serverDomain = this.config.serverdomainandport;
			}
		}
		catch (Throwable x)
		{
			// A missing config field (for example a null string) lands here and is only logged,
			// leaving serverDomain empty.
			this.engine.logError(3, "tls Init0", x);
		}
	}

	public void shutdown()
	{
		// stopped must be set before disconnecting so the run loop leaves instead of treating the
		// closed socket as a reason to reconnect.
		this.stopped = true;
		this.disconnect();
	}

	/**
	 * Closes the streams and socket, each in its own try so one failing close does not skip the
	 * others, then drops every connection field.
	 */
	public void disconnect()
	{
		try
		{
			// localPort 0 makes sendBytes refuse to write and queue a pending target instead.
			localPort = 0;
			try
			{
				if (this.input != null)
					this.input.close();
			}
			catch (Throwable ignored) {
			}
			try {
				if (this.output != null)
					this.output.close();
			}
			catch (Throwable ignored) {
			}
			try {
				if (this.socket != null)
					this.socket.close();
			}
			catch (Throwable ignored) {
			}
			this.connected = false;

			this.serverUrl = null;
			this.socket = null;
			this.socketFactory = null;
			this.input = null;
			this.output = null;
			this.connected = false;
		}
		catch (Throwable x)
		{
			this.engine.logError(3, "tls destroy", x);
		}
	}

	/**
	 * Like disconnect but leaves connected, localPort and serverUrl untouched; used between
	 * attempts and before a fresh proxy request so the next call builds a new socket.
	 */
	void closeStreams() {
		try {
			try {
				if (this.input != null)
					this.input.close();
			}
			catch (Throwable ignored) {
			}
			try {
				if (this.output != null)
					this.output.close();
			}
			catch (Throwable ignored) {
			}
			try {
				if (this.socket != null)
					this.socket.close();
			}
			catch (Throwable ignored) {
			}
			this.input = null;
			this.output = null;
			this.socket = null;
			this.socketFactory = null;
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Performs one request/response exchange on this transport's socket and returns everything
	 * read as text, or "" when nothing arrived or an error occurred. If the socket or streams are
	 * missing it first builds one through initSocket and dials proxyAddress:proxyPort. An already
	 * open socket is reused, so the address arguments then have no effect.
	 */
	String sendRequest(String proxyAddress, int proxyPort, String req, int timeout)
	{
		String response = "";
		try
		{
			byte[] reqBytes = PhoneEngine2.toBytes(req);
			boolean needClose = false;
			try
			{
				if (this.engine.logLevel > 3)
					this.engine.putLog(4, "EVENT, tls tls req " + PhoneEngine2.intToStr(req.length()) + " bytes\r\n" + req);
				// The read leaves 3 bytes spare so the terminating zero written at b[readLen]
				// always fits.
				byte[] b = new byte[9000];

				if ((this.socket == null) || (this.input == null) || (this.output == null) || (!(this.socket.isConnected())))
				{
					// Ports below 7 are treated as unset. Example: proxyPort 0 becomes 5061.
					if (proxyPort < 7)
						proxyPort = 5061;
					// When initSocket fails and leaves socket null, the next socket call throws
					// and the catch below returns an empty response.
					this.connectWithProxy(Proxy.NO_PROXY);
					try
					{
						// This timeout only bounds the connect below; the read timeout is replaced
						// by 60000 ms further down, while the timeout argument then limits the
						// total read loop.
						this.socket.setSoTimeout(timeout);
					} catch (Throwable ignored) {
					}
					this.engine.putLog(5, "EVENT,tls connecting to " + proxyAddress + ":" + PhoneEngine2.intToStr(proxyPort));
					// initSocket already returns a connected socket when it took the layered path
					// (domain validation or a real proxy); only an unconnected socket is dialed
					// here.
					if (this.socket.isConnected() == false)
					{
						SocketAddress sockaddr = new InetSocketAddress(proxyAddress, proxyPort);
						this.socket.connect(sockaddr, timeout);
					}
					this.input = this.socket.getInputStream();
					this.output = this.socket.getOutputStream();
					this.engine.putLog(5, "EVENT,tls connected");
					// Traffic class choice: transports 3 and up use 16, except that with randomTos
					// a random draw of 15 or less skips it; otherwise trafficClass 1 maps to 4,
					// larger values are used as is, and 0 leaves the default.
					if (this.engine.transport >= 3)
					{
						if ((!(this.engine.randomTos)) || (this.engine.random(0, 100) > 15))
						{
							this.socket.setTrafficClass(16);
						}
					}
					else if (this.engine.trafficClass == 1)
					{
						this.socket.setTrafficClass(4);
					}
					else if (this.engine.trafficClass > 1)
					{
						this.socket.setTrafficClass(this.engine.trafficClass);
					}
					this.socket.setPerformancePreferences(1, 5, 1);
					if (this.engine.tcpNoDelay != 0) {
						this.socket.setTcpNoDelay(true);
					}
					this.socket.setSoTimeout(60000);
					this.socket.setReceiveBufferSize(this.engine.receiveBufferSize());
					this.socket.setSendBufferSize(this.engine.sendBufferSize());
				}
				if ((this.input == null) || (this.output == null))
				{
					this.engine.putLog(4, "WARNING, tls tls no input/output");
					this.engine.onNetworkError();

					this.closeStreams();
					return "";
				}

				this.output.write(reqBytes, 0, reqBytes.length);
				this.sentData = true;
				long startReadTime = PhoneEngine2.now();
				int cycle = 0;

				// Reading stops at end of stream, after the read that follows a "Connection:
				// close" header, when nothing more is available 100 ms after a read, when the
				// total time exceeds timeout, or after 100 reads.
				while ((cycle < 100) && (!(this.stopped)))
				{
					int readLen = this.input.read(b, 0, b.length - 3);
					if (readLen == -1)
					{
						this.engine.putLog(4, "EVENT, tls tcp read eof j");
						break;
					}

					if (readLen <= 0)
					{
						if (response.length() < 1)
							this.engine.putLog(4, "EVENT, tls tls read eof");
						break;
					}

					b[readLen] = 0;
					this.engine.lastReceiveTime = PhoneEngine2.now();
					this.engine.networkUnreachable = 0;
					String strRead = PhoneEngine2.bytesToString(b, 0, readLen);
					// Bytes arrive in chunks and are concatenated, so a header split across two
					// reads is still found by the indexOf below.
					response = response + strRead;

					// needClose was set on the previous pass, so exactly one more chunk is read
					// after the close header before the loop ends.
					if (needClose != false)
					{
						this.engine.putLog(4, "EVENT, tls tls close request2");
						break;
					}

					// A match at position 0 is ignored because of the > 0 test; the header is
					// expected after the status line.
					int l = response.indexOf("Connection: close");
					if (l > 0)
						needClose = true;
					PhoneEngine2.sleepMs(100L);
					// Data that arrives more than 100 ms after the last chunk is not waited for;
					// the response ends here.
					int available = this.input.available();
					if (available < 1)
					{
						this.engine.putLog(4, "EVENT, tls tls close request1");
						break;
					}

					// Example: with timeout 7000 the loop stops at the first check made more than
					// 7 seconds after the request was written.
					if (PhoneEngine2.now() - startReadTime > timeout)
					{
						if (response.length() < 1)
							this.engine.putLog(4, "EVENT, tls tls read timeout");
						break;
					}
					++cycle;
				}
			}
			catch (Throwable x1)
			{
				this.engine.logException(4, "TTLSTLSRequest1", x1);
			}

			// An empty reply is reported to the engine as a network error before anything else.
			if (response.length() < 1)
				this.engine.onNetworkError();

			// The server announced it closes the connection, so the streams are dropped and the
			// next sendRequest reconnects.
			if (needClose != false)
				this.closeStreams();
			if (this.engine.logLevel > 3)
			{
				if (response.length() < 1)
				{
					this.engine.putLog(4, "EVENT, tls tls nothing received");
					return response;
				}

				this.engine.putLog(4, "EVENT, tls tls rec " + PhoneEngine2.intToStr(response.length()) + " bytes\r\n" + response);
			}
			return response;
		}
		catch (Throwable x)
		{
			this.engine.logException(3, "TLSTLSRequest2", x);

			return response;
		}
	}

	/**
	 * Opens a tunnel by sending an HTTP CONNECT for remoteHost:tunnelPort to the proxy the engine
	 * reports, answering up to three authentication challenges. It returns true once a 200 or 202
	 * status is seen, and false otherwise, after closing the streams.
	 */
	boolean connectViaProxy() {
		try {
			int timeout = 7000;
			String hostPortPair = this.remoteHost + ":" + PhoneEngine2.intToStr(this.engine.tunnelPort);
			String hostSetting = "";
			int portSetting = 0;

			// Both settings are passed empty, so the engine decides the proxy from the host:port
			// pair alone.
			String proxyHost = this.engine.getProxyHost(hostSetting, hostPortPair);
			int proxyPort = this.engine.getProxyPort(portSetting, hostPortPair);
			// A proxy host shorter than 2 characters or a port below 1 counts as no proxy.
			if ((proxyPort < 1) || (proxyHost.length() < 2))
			{
				this.engine.putLog(5, "EVENT,tls proxyconnect no proxy address found");
				return false;
			}
			String req = "";
			req = req + "CONNECT " + hostPortPair + " HTTP/1.0\r\n";
			// A header that worked before is sent up front so a known proxy does not need a fresh
			// challenge round.
			if (this.engine.proxyAuthHeader.length() > 0)
				req = req + this.engine.proxyAuthHeader + "\r\n";
			req = req + "User-agent: httpswebphone\r\n";
			req = req + "\r\n";

			boolean validResponse = false;
			int k;
			String response = this.sendRequest(proxyHost, proxyPort, req, timeout);

			// A status is accepted only when it starts within the first 6 characters. Example:
			// "HTTP/1.1 200 Connection established" gives k 0 and passes, while the same text
			// found 40 characters into a body is rejected.
			k = response.indexOf("HTTP/1.0 200");
			if ((k < 0) || (k > 5)) {
				k = response.indexOf("HTTP/1.1 200");
			}
			if ((k < 0) || (k > 5)) {
				k = response.indexOf("HTTP/1.0 202");
			}
			if ((k < 0) || (k > 5)) {
				k = response.indexOf("HTTP/1.1 202");
			}
			if ((k < 0) || (k > 5)) {
				k = response.indexOf("HTTP/1.0 200");
			}
			if ((k >= 0) && (k <= 5)) {
				validResponse = true;

				// statusLevel is lowered to at most 10 on success, never raised.
				if (this.engine.statusLevel > 10) {
					this.engine.statusLevel = 10;
				}

				this.engine.putLog(3, "WARNING,tls proxyconnect connect capability succeeed without auth");
			}

			int authFailed = 0;
			// Up to three authentication rounds, each answering the challenge in the latest
			// response; stopping the transport ends them early.
			if (!validResponse) for (int attempt = 0; (attempt < 3) && (!(this.stopped)); ++attempt)
			{
				// The header name must follow a newline, so l is the index of that newline and a
				// value below 1 means no challenge header was found.
				int l = response.toLowerCase(PhoneEngine2.locale).indexOf("\nproxy-authenticate:");
				if (l < 1)
					l = response.toLowerCase(PhoneEngine2.locale).indexOf("\nwww-authenticate:");
				if (l < 1)
				{
					this.engine.putLog(3, "WARNING,tls proxyconnect no ok and no auth request");
					break;
				}

				this.engine.putLog(3, "WARNING,tls proxyconnect auth try");
				// ask the user for proxy credentials when none are known or the previous ones failed
				if (((authFailed != 0) || (this.engine.proxyPassword.length() < 1) || (this.engine.proxyUser.length() < 1)) && (this.engine.canAskProxyAuth()))
				{
					// The UI handshake goes through config.asyncneedproxyauthui: it is set to 1,
					// then polled every 100 ms for up to 2800 polls (about 280 seconds); 0 means
					// error, 3 done and 4 canceled, and any other value keeps waiting.
					if (this.engine.statusLevel > 18)
						this.engine.statusLevel = 18;
					this.config.asyncneedproxyauthui = 1;

					for (int cycle = 0; cycle < 2800; ++cycle) {
						PhoneEngine2.sleepMs(100L);
						if (this.config.asyncneedproxyauthui == 0) {
							this.engine.putLog(3, "WARNING,tls proxyconnect auth ui err");
							break;
						}
						if (this.config.asyncneedproxyauthui == 3) {
							this.engine.putLog(3, "WARNING,tls proxyconnect auth done");
							break;
						}
						if (this.config.asyncneedproxyauthui == 4) {
							this.engine.putLog(3, "WARNING,tls proxyconnect auth canceled");
							break;
						}
					}
				}
				// Whatever the UI returned, an empty user or password ends the rounds because no
				// header can be built.
				if ((this.engine.proxyPassword.length() < 1) || (this.engine.proxyUser.length() < 1))
				{
					this.engine.putLog(3, "WARNING,tls proxyconnect auth done but no result");
					break;
				}

				// The challenge is the whole header line, name included, up to the next CR
				// searched from l+10; without such a CR, substring throws and the outer catch
				// closes the streams and returns false.
				String challenge = response.substring(l + 1, response.indexOf(13, l + 10)).trim();

				String authRequest = "";
				String authHeader = "";
				// Any mention of digest anywhere in the line selects digest authentication for the
				// CONNECT method; every other scheme is answered with basic authentication.
				if ((challenge.toLowerCase(PhoneEngine2.locale).indexOf("digest") >= 0))
					authHeader = this.engine.digestAuth(challenge, "", "CONNECT", this.engine.proxyUser, this.engine.proxyPassword);
				else {
					authHeader = this.engine.basicAuth(challenge, this.engine.proxyUser, this.engine.proxyPassword);
				}
				if (authHeader.length() <= 0)
				{
					this.engine.putLog(3, "WARNING,tls proxyconnect auth alg ret null");
					break;
				}

				authRequest = "";
				authRequest = authRequest + "CONNECT " + hostPortPair + " HTTP/1.0\r\n";
				authRequest = authRequest + authHeader + "\r\n";
				authRequest = authRequest + "User-agent: httpswebphone\r\n";
				authRequest = authRequest + "\r\n";

				response = "";
				// The previous exchange's connection is closed so sendRequest opens a new one for
				// the authenticated request.
				this.closeStreams();
				response = this.sendRequest(proxyHost, proxyPort, authRequest, timeout);

				k = response.indexOf("HTTP/1.0 200");
				if ((k < 0) || (k > 5)) {
					k = response.indexOf("HTTP/1.1 200");
				}
				if ((k < 0) || (k > 5)) {
					k = response.indexOf("HTTP/1.0 202");
				}
				if ((k < 0) || (k > 5)) {
					k = response.indexOf("HTTP/1.1 202");
				}
				if ((k < 0) || (k > 5)) {
					k = response.indexOf("HTTP/1.0 200");
				}
				if ((k >= 0) && (k <= 5))
				{
					// Stored on the engine so later CONNECT requests send it at once.
					this.engine.proxyAuthHeader = authHeader;
					if (this.engine.statusLevel > 10) {
						this.engine.statusLevel = 10;
					}
					this.engine.putLog(3, "WARNING,tls proxyconnect connect capability succeeed with auth");
					validResponse = true;
					break;
				}
				this.engine.putLog(3, "WARNING,tls proxyconnect auth failed " + PhoneEngine2.intToStr(attempt));
				// A failed round forces the credential prompt in the next round even when a user
				// and password are already known.
				authFailed = 1;
			}
			if (!validResponse) {
				this.closeStreams();
				this.engine.putLog(3, "WARNING,tls proxyconnect connect not connected");
				return false;
			}
			this.engine.putLog(3, "EVENT,tls proxyconnect connect succeed");
			return true;
		} catch (Throwable x) {
			this.engine.logException(3, "TCPProxyConnectDetect", x);

			this.closeStreams();
			return false;
		}
	}

	/**
	 * Builds the socket with no proxy object, which initSocket treats exactly like Proxy.NO_PROXY;
	 * the target is remoteHost:remotePort.
	 */
	boolean connect()
	{
		return this.initSocket(null, "", 0);
	}

	boolean connectWithProxy(Proxy proxy)
	{
		return this.initSocket(proxy, "", 0);
	}

	/**
	 * Targets an explicit address, used by connectLoop for alternate or proxy addresses held in
	 * remoteHostlocal.
	 */
	boolean connectTo(String proxyAddress, int proxyPort)
	{
		return this.initSocket(null, proxyAddress, proxyPort);
	}

	/**
	 * Builds this.socket for proxyAddress:proxyPort, or for remoteHost:remotePort when either is
	 * unset. It picks an SSLSocketFactory from a chain of fallbacks, wraps a plain socket when
	 * validation level 4 or a real proxy is in use, and applies socket options. It returns false
	 * on any exception, logging the stage reached; true does not mean connected, since the plain
	 * path leaves the socket unconnected for the caller to dial.
	 */
	boolean initSocket(Proxy proxy, String proxyAddress, int proxyPort)
	{
		Socket plainSocket = null;

		// stage only records how far the method got, for the log line in the catch blocks.
		int stage = 0;
		try
		{
			stage = 1;
			// Any previous socket is closed and dropped so a failed build never leaves the old
			// connection in place.
			if (this.socket != null)
			{
				try {
					this.socket.close();
				} catch (Throwable t) {
				}
			}
			this.socket = null;
			this.socketFactory = null;

			stage = 2;
			// Example: connect() passes "" and 0, so the stored remote host and port are used.
			if ((proxyAddress.length() < 1) || (proxyPort < 1))
			{
				stage = 3;
				proxyAddress = this.remoteHost;
				proxyPort = this.remotePort;
			}

			this.engine.putLog(5, "EVENT, TLS connect to " + proxyAddress + ":" + PhoneEngine2.intToStr(proxyPort));

			stage = 5;
			KeyManager[] km = null;

			// A client certificate is loaded only when a path is configured; the same password
			// opens the key store and its keys. Failure is logged and the connection goes on
			// without client keys (km stays null).
			if (this.engine.clientCertPath.length() > 0)
			{
				stage = 410;
				try {
					stage = 411;
					// An empty key store type is filled in once on the engine: the JRE default
					// type, or "pkcs12" if that is empty.
					if (this.engine.keyStoreType.length() < 1) {
						stage = 4111;
						this.engine.keyStoreType = KeyStore.getDefaultType();
						if (this.engine.keyStoreType.length() < 1) {
							this.engine.keyStoreType = "pkcs12";
						}
					}
					stage = 4112;
					KeyStore ks = KeyStore.getInstance(this.engine.keyStoreType);
					stage = 412;
					ks.load(new FileInputStream(this.engine.clientCertPath), this.engine.clientCertPassword.toCharArray());

					stage = 413;
					KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					stage = 414;
					keyManagerFactory.init(ks, this.engine.clientCertPassword.toCharArray());
					stage = 415;
					km = keyManagerFactory.getKeyManagers();
				} catch (Throwable x) {
					this.engine.logException(5, "Cannot load specified TLS client certificate (" + PhoneEngine2.intToStr(stage) + ")", x);

					this.socketFactory = null;
				}
			}

			stage = 416;
			// A context prepared by the engine takes priority; at verify levels below 2,
			// engine.initTls() runs before the factory is taken from it.
			if (this.engine.sslContext != null) {
				try {
					if (this.engine.tlsVerifyLevel < 2)
					{
						this.engine.initTls();
					}
					stage = 417;
					this.socketFactory = this.engine.sslContext.getSocketFactory();
				} catch (Throwable x) {
					this.engine.logException(5, "SSLInstallTrustedCert0", x);

					this.socketFactory = null;
				}
			}

			stage = 418;
			// Own contexts are built only when no engine context gave a factory and the verify
			// level is below 3.
			if ((this.socketFactory == null) && (this.engine.tlsVerifyLevel < 3))
			{
				stage = 419;
				TrustManager[] tm = null;
				try {
					this.engine.initTls();

					try
					{
						TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						// A null KeyStore makes the factory use the JRE's default trust store.
						trustManagerFactory.init((KeyStore) null);
						tm = trustManagerFactory.getTrustManagers();
					}
					catch (Throwable x) {
						this.engine.logException(5, "GetTrustManagers", x);
					}
					stage = 420;
					try {
						// Protocol precedence: the one that last connected, then the configured
						// setting, then the current value, then "TLS". Example: after a successful
						// TLSv1.2 connection, negotiatedProtocol keeps TLSv1.2 even when the
						// setting names another.
						if (this.negotiatedProtocol.length() > 0)
						{
							this.tlsProtocol = this.negotiatedProtocol;
						} else if (this.engine.tlsProtocolSetting.length() > 0)
						{
							this.tlsProtocol = this.engine.tlsProtocolSetting;
						}
						else if (this.tlsProtocol.length() < 1) {
							this.tlsProtocol = "TLS";
						}

						SSLContext ctx = SSLContext.getInstance(this.tlsProtocol);
						ctx.init(km, tm, new SecureRandom());
						this.socketFactory = ctx.getSocketFactory();
					} catch (Throwable x) {
						this.engine.logException(5, "SSLInstallTrustedCert1", x);
						this.socketFactory = null;
					}

					// The second try toggles the protocol: "TLSv1.2" becomes "TLS" and anything
					// else becomes "TLSv1.2", with the default random source.
					if ((this.socketFactory == null) && ((this.engine.tlsVerifyLevel < 3) || (this.engine.tlsProtocolSetting.length() < 1)))
					{
						try
						{
							if (this.tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
								this.tlsProtocol = "TLS";
							}
							else {
								this.tlsProtocol = "TLSv1.2";
							}

							SSLContext ctx = SSLContext.getInstance(this.tlsProtocol);
							ctx.init(km, tm, null);
							this.socketFactory = ctx.getSocketFactory();
						} catch (Throwable x) {
							this.engine.logException(5, "SSLInstallTrustedCert1b", x);

							this.socketFactory = null;
						}
					}
				}
				catch (Throwable t) {
					this.engine.logException(5, "SSLInstallTrustedCert2", t);
				}
			}
			stage = 10;
			if (this.socketFactory == null)
			{
				// When a protocol is configured and the verify level is below 3, contexts are
				// built with null trust managers, so the installed providers' defaults are used,
				// with the same toggle as a second try.
				if ((this.engine.tlsProtocolSetting.length() > 0) && (this.engine.tlsVerifyLevel < 3))
				{
					try
					{
						if (this.negotiatedProtocol.length() > 0)
						{
							this.tlsProtocol = this.negotiatedProtocol;
						} else if (this.engine.tlsProtocolSetting.length() > 0)
						{
							this.tlsProtocol = this.engine.tlsProtocolSetting;
						}
						else if (this.tlsProtocol.length() < 1) {
							this.tlsProtocol = "TLS";
						}

						SSLContext ctx = SSLContext.getInstance(this.tlsProtocol);
						ctx.init(km, null, new SecureRandom());

						this.socketFactory = ctx.getSocketFactory();
					} catch (Throwable x) {
						this.socketFactory = null;

						this.engine.logException(5, "SSLInstallTrustedCert2x1", x);
					}

					if (this.socketFactory == null) {
						try
						{
							if (this.tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
								this.tlsProtocol = "TLS";
							}
							else {
								this.tlsProtocol = "TLSv1.2";
							}

							SSLContext ctx = SSLContext.getInstance(this.tlsProtocol);
							ctx.init(km, null, null);
							this.socketFactory = ctx.getSocketFactory();
						} catch (Throwable x) {
							this.socketFactory = null;

							this.engine.logException(5, "SSLInstallTrustedCert2x2", x);
						}

					}

					// A last try drops the client keys entirely, since loading them may be what
					// broke the earlier contexts.
					if ((this.socketFactory == null) && (km != null) && (this.engine.tlsVerifyLevel < 3))
					{
						try
						{
							SSLContext ctx = SSLContext.getInstance("TLS");
							ctx.init(null, null, null);
							this.socketFactory = ctx.getSocketFactory();
						} catch (Throwable x) {
							this.socketFactory = null;
							this.engine.logException(5, "SSLInstallTrustedCert2x3", x);
						}
					}

				}

				if (this.socketFactory == null)
				{
					// Every path ends with some factory, since the JRE default factory is the
					// final choice.
					this.socketFactory = ((SSLSocketFactory)SSLSocketFactory.getDefault());
				}
			}

			stage = 11;
			plainSocket = null;
			// Layered path: a plain socket is connected first and TLS is wrapped around it; taken
			// for validation level 4 or any proxy other than NO_PROXY.
			if ((this.engine.tlsVerifyLevel >= 4) || ((proxy != null) && (proxy != Proxy.NO_PROXY)))
			{
				stage = 1112;
				String address = proxyAddress;
				int port = proxyPort;

				if ((proxy == null) || (proxy == Proxy.NO_PROXY)) {
					this.engine.putLog(5, "EVENT, TLS using domain validation for " + proxyAddress + ":" + PhoneEngine2.intToStr(proxyPort) + " (" + this.verifyHost + ")");
					// Direct layered socket: address is the name handed to the TLS layer for
					// identity checks, while the dial target stays proxyAddress.
					plainSocket = new Socket();
					// an IP address can't be validated against a certificate, so look for a host name
					if (this.engine.isIpAddress(address))
					{
						String orig = address;

						if (this.verifyHost.length() > 0) {
							address = this.verifyHost;
						}
						if ((this.engine.isIpAddress(address)) && (!(address.equalsIgnoreCase("127.0.0.1") )))
						{
							address = this.engine.domainForPort(443);
							if ((this.engine.isIpAddress(address)))
							{
								address = orig;
							}
						}

					}

				}
				else
				{
					this.engine.putLog(5, "EVENT, TLS using proxy for " + proxyAddress + ":" + PhoneEngine2.intToStr(proxyPort));
					stage = 1113;
					plainSocket = new Socket(proxy);

					stage = 1114;
					// The TLS layer gets the proxy's own address and port as its host when they
					// are known; a missing host or port falls back to the target.
					InetSocketAddress a = (InetSocketAddress)proxy.address();

					stage = 1115;
					if (a != null)
					{
						stage = 1116;
						address = PhoneEngine2.hostOf(a);
						port = a.getPort();
						if ((port < 1) || (address.length() < 1)) {
							address = proxyAddress;
							port = proxyPort;
						}
					}
				}
				// Connect timeout is drawn at random by engine.random(6000, 25000), in
				// milliseconds.
				int connectTimeout = this.engine.random(6000, 25000);
				SocketAddress socketAddress = new InetSocketAddress(proxyAddress, proxyPort);

				plainSocket.connect(socketAddress, connectTimeout);
				// autoClose is true, so closing the SSL socket also closes the plain socket under
				// it.
				this.socket = ((SSLSocket)this.socketFactory.createSocket(plainSocket, address, port, true));
			}
			else
			{
				stage = 1111;
				// Plain path: an unconnected SSLSocket; connectLoop or sendRequest dials it later,
				// and the handshake then starts on first use of the socket.
				this.socket = ((SSLSocket)this.socketFactory.createSocket());
				// where certificates are verified, so is the host name: the server's name (also when
				// another of its addresses is dialed), else the address dialed
				if (this.engine.tlsVerifyLevel >= 2)
				{
					SSLParameters params = this.socket.getSSLParameters();
					params.setEndpointIdentificationAlgorithm("HTTPS");
					if ((this.engine.transport != 5) && (!(this.engine.isIpAddress(this.remoteHost))))
						params.setServerNames(Collections.<SNIServerName>singletonList(new SNIHostName(this.remoteHost)));
					this.socket.setSSLParameters(params);
				}
			}

			// At level 4, a fresh SSLParameters holding only the "HTTPS" endpoint identification
			// is set on the socket through reflection; if any step fails both sockets are closed
			// and the method returns false.
			if (this.engine.tlsVerifyLevel >= 4)
			{
				try {
					this.engine.putLog(5, "EVENT, domain validation init");
					stage = 3410;
					Class paramsClass = Class.forName("javax.net.ssl.SSLParameters");
					stage = 3411;
					Object paramsObj = paramsClass.newInstance();

					stage = 3412;
					Class[] strArr = new Class[] { String.class };
					stage = 3413;
					Method methSetHost = paramsClass.getDeclaredMethod("setEndpointIdentificationAlgorithm", strArr);
					stage = 3414;
					Object[] args = new Object[] { "HTTPS" };
					stage = 3415;
					methSetHost.invoke(paramsObj, args);

					stage = 3416;
					Class socketClass = Class.forName("javax.net.ssl.SSLSocket");
					stage = 3417;
					Class[] strArrParams = new Class[] { paramsClass };
					stage = 3418;
					Method methSetParams = socketClass.getDeclaredMethod("setSSLParameters", strArrParams);
					stage = 3419;
					Object[] argsParams = new Object[] { paramsObj };
					stage = 3420;
					methSetParams.invoke(this.socket, argsParams);
					stage = 3421;
					this.engine.putLog(5, "EVENT, domain validation successfully set");
				} catch (Throwable x) {
					stage = 3427;
					this.engine.logException(3, "tlssetdomainverify (" + PhoneEngine2.intToStr(stage) + ")", x);

					stage = 3428;
					try {
						this.socket.close();
					} catch (Throwable t) {
					}
					try
					{
						if (plainSocket != null)
						{
							plainSocket.close();
						}
						return false;
					} catch (Throwable t) {
						return false;
					}
				}

			}

			// Socket options are set in a single try, so the first failing option skips the rest
			// but does not fail the build.
			try
			{
				stage = 51141;
				this.socket.setUseClientMode(true);
				stage = 51142;
				this.socket.setNeedClientAuth(false);
				stage = 51143;
				this.socket.setWantClientAuth(false);
				stage = 51144;
				this.socket.setEnableSessionCreation(true);

				stage = 51145;
				// Same traffic class rules as in sendRequest.
				if (this.engine.transport >= 3)
				{
					stage = 51146;
					if ((!(this.engine.randomTos)) || (this.engine.random(0, 100) > 15))
					{
						this.socket.setTrafficClass(16);
					}
				}
				else if (this.engine.trafficClass == 1)
				{
					this.socket.setTrafficClass(4);
				}
				else if (this.engine.trafficClass > 1)
				{
					this.socket.setTrafficClass(this.engine.trafficClass);
				}
				stage = 51147;
				this.socket.setPerformancePreferences(1, 5, 1);
				stage = 51148;
				if (this.engine.tcpNoDelay != 0) {
					stage = 51149;
					this.socket.setTcpNoDelay(true);
				}
				stage = 51150;
				// A 60 second read timeout makes run() see SocketTimeoutException, which it counts
				// before treating the connection as dead.
				this.socket.setSoTimeout(60000);
				stage = 51151;
				this.socket.setReceiveBufferSize(this.engine.receiveBufferSize());
				stage = 51152;
				this.socket.setSendBufferSize(this.engine.sendBufferSize());
				stage = 51153;
			}
			catch (Throwable t)
			{
				this.engine.logException(3, "tlssetparams (" + PhoneEngine2.intToStr(stage) + ")", t);
			}

			stage = 51190;
			// Only sockets already dialed on the layered path handshake here, so certificate and
			// name failures surface inside initSocket.
			if (this.socket.isConnected())
			{
				stage = 51191;
				this.socket.startHandshake();
				stage = 51192;
			}
		}
		catch (Throwable t)
		{
			this.engine.logException(3, "InitTLSSocket (" + PhoneEngine2.intToStr(stage) + ")", t);

			return false;
		}

		stage = 12;
		return true;
	}

	/**
	 * Thin entry to connectLoop; the timeout argument is passed along unchanged.
	 */
	public int connectWithTimeout(String proxyAddress, int proxyPort, int timeout)
	{
		return this.connectLoop(proxyAddress, proxyPort, timeout, 0);
	}

	/**
	 * verifyHost is kept on the instance and used by initSocket as the certificate name whenever
	 * an IP literal is dialed on the layered path.
	 */
	public int connectWithHost(String proxyAddress, int proxyPort, int timeout, String host)
	{
		this.verifyHost = host;
		return this.connectLoop(proxyAddress, proxyPort, timeout, 0);
	}

	/**
	 * Tears down any connection and retries until one attempt gives a connected socket with
	 * streams, returning the local port; it returns -1 after 30 failed attempts, when stopped, or
	 * at once when TLS validation fails at a strict level. Each attempt picks connect,
	 * connectWithProxy or connectTo from connectType, the transport, known proxies and the retry
	 * count.
	 */
	public int connectLoop(String proxyAddress, int proxyPort, int timeout, int type) {
		this.disconnect();

		// Tunnel transports 4 and 5 always use the engine's tunnel port when one is set, whatever
		// port the caller passed.
		if ((this.engine.tunnelPort > 0) && ((this.engine.transport == 4) || (this.engine.transport == 5)))
		{
			proxyPort = this.engine.tunnelPort;
		}

		// 0 means not yet set; parseInner and parseOnePacket later overwrite it with 1.
		if (this.engine.firstConnectTime == 0L) {
			this.engine.firstConnectTime = PhoneEngine2.now();
		}
		int start_retry = 0;

		// Fallback chain for empty arguments: current remote endpoint, then the defaults. Example:
		// ("", 0) after a session to host H on 5061 reconnects to H:5061.
		if (proxyPort < 1)
			proxyPort = this.remotePort;
		if (proxyAddress.length() < 1)
			proxyAddress = this.remoteHost;
		if (proxyPort < 1)
			proxyPort = this.defaultPort;
		if (proxyAddress.length() < 1)
			proxyAddress = this.defaultHost;
		// The resolved target becomes the remote endpoint that connect(), run() and the
		// received-packet handlers report.
		this.remoteHost = proxyAddress;
		this.remotePort = proxyPort;

		if ((!(this.sentData)) && (this.connected))
		{
			String h = this.engine.alternateIp(proxyAddress);
			if (h.length() > 0)
			{
				this.engine.putLog(3, "EVENT,change connect ip from " + proxyAddress + " to " + h);
				proxyAddress = h;
			}
		}

		// defaultPort starts at 1, so the first resolved target (port 9 or above) becomes the
		// fallback for later calls with no target.
		if (this.defaultPort < 9)
		{
			this.defaultHost = proxyAddress;
			this.defaultPort = proxyPort;
		}

		this.connectFlags = start_retry;
		this.pendingPort = 0;

		int retry = 0;
		// Key state is reset so that on the new connection sendBytes sends a fresh key packet and
		// run() learns a new receive key.
		this.xorKey = 0;
		this.recvKey = 0;
		this.firstPacket = true;
		this.eofReached = false;

		String remoteHostlocal = this.remoteHost;
		int remotePortlocal = this.remotePort;

		// Transport 5 dials the proxy from the engine settings, falling back to the target when no
		// proxy host or port is found.
		if (this.engine.transport == 5)
		{
			remoteHostlocal = this.engine.getProxyHost(this.engine.proxyHostSetting, this.remoteHost);
			remotePortlocal = this.engine.getProxyPort(this.engine.proxyPortSetting, this.remoteHost);
			if ((remotePortlocal < 1) || (remoteHostlocal.length() < 1)) {
				remoteHostlocal = this.remoteHost;
				remotePortlocal = this.remotePort;
			}
		}

		int stage = 103;
		int lastProxyConn = 0;
		// i steps by 2 up to start_retry + 60, giving 30 attempts; retry counts them from 1.
		for (int i = start_retry; i < start_retry + 60; i += 2) {
			try {
				stage = 104;
				++retry;
				if (this.stopped) break;
				// Before any data has gone through, every even attempt from the second on switches
				// to an alternate address when the engine offers one.
				if ((!(this.sentData)) && (retry > 1) && (retry % 2 == 0))
				{
					String h = this.engine.alternateIp(remoteHostlocal);
					if (h.length() > 0)
					{
						remoteHostlocal = h;
					}
				}
				// Until a protocol has worked, every third attempt toggles between "TLSv1.2" and
				// "TLS", unless the verify level is 3 or more and a protocol is configured.
				if (this.negotiatedProtocol.length() < 1) {
					if ((retry > 1) && (retry % 3 == 0) && ((this.engine.tlsVerifyLevel < 3) || (this.engine.tlsProtocolSetting.length() < 1))) {
						if (this.tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
							this.tlsProtocol = "TLS";
						}
						else {
							this.tlsProtocol = "TLSv1.2";
						}
					}
				}

				// The third attempt on transport 5 gives up on the proxy: the engine-wide
				// transport becomes 4 and the target is dialed directly.
				if ((this.engine.transport == 5) && (retry == 3))
				{
					stage = 105;
					this.engine.putLog(3, "EVENT,tls proxy switch to direct tls");
					this.engine.transport = 4;
					remoteHostlocal = this.remoteHost;
					remotePortlocal = this.remotePort;
				}

				stage = 106;
				this.closeStreams();
				// Ports below 7 count as unset and become 5061.
				if (remotePortlocal < 7)
					remotePortlocal = 5061;
				this.engine.putLog(3, "EVENT,tls connecting to " + remoteHostlocal + ":" + PhoneEngine2.intToStr(remotePortlocal) + " from " + PhoneEngine2.intToStr(start_retry) + " (" + PhoneEngine2.intToStr(retry) + ")");

				stage = 107;

				// connectMode records which method this attempt used; -1 means a choice that is
				// not remembered.
				this.connectMode = -1;

				// pick the connection method for this attempt
				boolean success = false;
				// connectType is the connectMode of the last successful connection, so a working
				// method is reused first; it starts at -1, which falls through to the schedule.
				if (this.connectType == 0) {
					lastProxyConn = 51;
					success = this.connectWithProxy(Proxy.NO_PROXY);
				} else if (this.connectType == 1) {
					lastProxyConn = 52;
					success = this.connect();
				} else if (this.connectType == 2) {
					lastProxyConn = 53;
					success = this.connectTo(remoteHostlocal, remotePortlocal);
				} else if ((this.engine.transport == 5) && (retry % 2 == 0)) {
					lastProxyConn = 1;
					success = this.connectWithProxy(Proxy.NO_PROXY);
					this.connectMode = 0;
				}
				else if (start_retry > 0) {
					if ((!(this.engine.skipDirect)) && (retry < 2)) {
						lastProxyConn = 2;
						success = this.connectWithProxy(Proxy.NO_PROXY);
						this.connectMode = 0;
					}
					else if (retry == 3) {
						lastProxyConn = 3;
						success = this.connectWithProxy(Proxy.NO_PROXY);
						this.connectMode = 0;
					}
					else if (((retry >= 5) && (retry <= 10)) || (retry >= 13)) {
						if ((retry > 13) && (retry < 16)) {
							lastProxyConn = 5;
							success = this.connectTo(remoteHostlocal, remotePortlocal);
							this.connectMode = 2;
						} else if ((retry > 30) && (retry % 7 == 0)) {
							lastProxyConn = 27;
							success = this.connectTo(remoteHostlocal, remotePortlocal);
							this.connectMode = 2;
						}
						else if ((retry > 20) && (retry % 5 == 0)) {
							lastProxyConn = 25;
							success = this.connectWithProxy(Proxy.NO_PROXY);
							this.connectMode = 0;
						}
						else if ((retry > 20) && (retry % 4 == 0)) {
							lastProxyConn = 26;
							success = this.connect();
							this.connectMode = 1;
						} else {
							lastProxyConn = 6;
							success = this.connect();
							this.connectMode = 1;
						}
					} else {
						lastProxyConn = 4;
						success = this.connectTo(remoteHostlocal, remotePortlocal);
						this.connectMode = 2;
					}
				}
				else if ((!(this.engine.proxyDetected)) && (this.engine.httpProxy.length() <= 0) && (this.engine.systemProxy == null))
				{
					if ((!(this.engine.skipDirect)) && (retry < 2)) {
						lastProxyConn = 14;
						success = this.connectWithProxy(Proxy.NO_PROXY);
						this.connectMode = 0;
					}
					else if (retry == 3) {
						lastProxyConn = 15;
						success = this.connectWithProxy(Proxy.NO_PROXY);
						this.connectMode = 0;
					}
					else if (((retry >= 5) && (retry <= 10)) || (retry >= 13)) {
						if (((retry > 14) && (retry < 17))) {
							lastProxyConn = 17;
							success = this.connectTo(remoteHostlocal, remotePortlocal);
							this.connectMode = 2;
						}
						else if ((retry > 30) && (retry % 7 == 0)) {
							lastProxyConn = 41;
							success = this.connectTo(remoteHostlocal, remotePortlocal);
							this.connectMode = 2;
						}
						else if ((retry > 20) && (retry % 5 == 0)) {
							lastProxyConn = 21;
							success = this.connectWithProxy(Proxy.NO_PROXY);
							this.connectMode = 0;
						}
						else if ((retry > 20) && (retry % 3 == 0)) {
							lastProxyConn = 20;
							success = this.connect();
							this.connectMode = 1;
						}
						else {
							lastProxyConn = 18;
							success = this.connectTo(remoteHostlocal, remotePortlocal);
							this.connectMode = 2;
						}
					}
					else {
						lastProxyConn = 16;
						success = this.connect();
						this.connectMode = 1;
					}
				}
				else if (retry < 2) {
					if (this.engine.systemProxy != null) {
						lastProxyConn = 7;
						success = this.connectWithProxy(this.engine.systemProxy);
					}
					else if (this.engine.httpProxy.length() > 0) {
						lastProxyConn = 8;
						success = this.connect();
						this.connectMode = 1;
					}
					else {
						lastProxyConn = 9;
					}
				}
				else if (retry == 3) {
					lastProxyConn = 10;
					success = this.connectWithProxy(Proxy.NO_PROXY);
					this.connectMode = 0;
				}
				else if (((retry >= 5) && (retry <= 10)) || (retry >= 13)) {
					if (((retry > 13) && (retry < 16))) {
						lastProxyConn = 12;
						success = this.connectTo(remoteHostlocal, remotePortlocal);
						this.connectMode = 2;
					}
					else if ((retry > 25) && (retry % 5 == 0)) {
						lastProxyConn = 30;
						success = this.connectTo(remoteHostlocal, remotePortlocal);
						this.connectMode = 2;
					}
					else if ((retry > 20) && (retry % 5 == 0)) {
						lastProxyConn = 23;
						success = this.connectWithProxy(Proxy.NO_PROXY);
						this.connectMode = 0;
					}
					else if ((retry > 20) && (retry % 4 == 0)) {
						lastProxyConn = 24;
						success = this.connect();
						this.connectMode = 1;
					}
					else {
						lastProxyConn = 13;
						success = this.connectTo(remoteHostlocal, remotePortlocal);
						this.connectMode = 2;
					}
				}
				else {
					lastProxyConn = 11;
					success = this.connect();
					this.connectMode = 1;
				}

				stage = 108;
				// No socket means the method failed before building one; the next attempt starts
				// without any pause.
				if (this.socket == null) {
					continue;
				}
				// At verify level 4 a failed build is final: the host is marked failed and -1
				// returned instead of retrying.
				if ((!(success)) && (this.engine.tlsVerifyLevel >= 4))
				{
					this.engine.putLog(1, "ERROR,tls failed to init with domain validation to " + remoteHostlocal + ":" + PhoneEngine2.intToStr(remotePortlocal) + " (" + PhoneEngine2.intToStr(this.connectType) + " " + PhoneEngine2.intToStr(lastProxyConn) + ")");
					this.localPort = -1;
					this.engine.markFailed(remoteHostlocal);
					return -1;
				}
				// Layered sockets arrive already connected, and a failed build that still left a
				// connected socket is only logged; the plain path is dialed below with a 15 second
				// timeout, where failure throws into the catch below.
				if (this.socket.isConnected())
				{
					if (!(success))
					{
						this.engine.putLog(4, "EVENT,tls socket connected with noinit to " + remoteHostlocal + ":" + PhoneEngine2.intToStr(remotePortlocal) + " (" + PhoneEngine2.intToStr(this.connectType) + ")");
					}
				}
				else
				{
					if (this.engine.tlsVerifyLevel >= 4)
					{
						this.engine.putLog(1, "ERROR,tls failed to connect with domain validation to " + remoteHostlocal + ":" + PhoneEngine2.intToStr(remotePortlocal) + " (" + PhoneEngine2.intToStr(this.connectType) + " " + PhoneEngine2.intToStr(lastProxyConn) + ")");
						this.localPort = -1;
						this.engine.markFailed(remoteHostlocal);
						return -1;
					}

					stage = 109;
					this.engine.putLog(4, "EVENT,tls socket connecting to " + remoteHostlocal + ":" + PhoneEngine2.intToStr(remotePortlocal) + " " + PhoneEngine2.boolToStr(success) + "...");
					SocketAddress sockaddr = new InetSocketAddress(remoteHostlocal, remotePortlocal);
					this.socket.connect(sockaddr, 15000);
					stage = 110;
					if (this.socket.isConnected() == false)
					{
						this.engine.putLog(5, "WARNING,tls failed to connect to " + remoteHostlocal + ":" + PhoneEngine2.intToStr(remotePortlocal) + " (" + PhoneEngine2.intToStr(this.connectType) + " " + PhoneEngine2.intToStr(lastProxyConn) + ")");
						this.engine.onNetworkError();
						continue;
					}
				}

				stage = 104520;
				this.engine.putLog(4, "EVENT,tls socket connected to " + remoteHostlocal + ":" + PhoneEngine2.intToStr(remotePortlocal) + " (proxy: " + PhoneEngine2.intToStr(lastProxyConn) + " " + PhoneEngine2.intToStr(this.connectType) + " " + PhoneEngine2.intToStr(this.connectMode) + " " + PhoneEngine2.intToStr(this.engine.transport) + ")");
				// getSession runs the handshake if it has not happened yet and returns an invalid
				// session when it fails, which ends the loop with -1.
				if (this.engine.tlsVerifyLevel > 1)
				{
					stage = 104521;
					SSLSession sslSession = this.socket.getSession();
					stage = 104522;
					if (sslSession.isValid())
					{
						this.engine.putLog(4, "EVENT,tls session is secured");
					} else if (this.engine.tlsVerifyLevel >= 2)
					{
						this.engine.putLog(2, "ERROR,TLS session securing failed");
						stage = 104523;
						this.localPort = -1;
						this.socket.close();
						this.engine.markFailed(remoteHostlocal);
						return -1;
					}
					else
					{
						this.engine.putLog(4, "WARNING,TLS session securing failed");
					}
				}

				stage = 111;
				this.input = this.socket.getInputStream();
				stage = 1111;
				this.output = this.socket.getOutputStream();

				stage = 112;
				// Tunnel through the proxy with CONNECT on the fresh connection; a refused tunnel
				// marks the host and moves to the next attempt.
				if (this.engine.transport == 5)
				{
					stage = 113;
					if ((!(this.connectViaProxy())) || (this.socket == null))
					{
						this.engine.markFailed(remoteHostlocal);
						continue;
					}
				}
				if ((this.input == null) || (this.output == null))
				{
					this.engine.markFailed(remoteHostlocal);
					continue;
				}
				stage = 114;
				this.localPort = this.socket.getLocalPort();
				// 8888 keeps localPort positive, since sendBytes treats a port below 1 as not
				// connected.
				if (this.localPort < 1)
					this.localPort = 8888;

				this.xorKey = 0;
				this.recvKey = 0;

				if (this.tlsProtocol.length() > 0)
				{
					// The protocol that connected takes top precedence in initSocket and stops the
					// toggling above.
					this.negotiatedProtocol = this.tlsProtocol;
				}

				this.firstPacket = true;

				this.connected = true;

				this.pendingPort = 0;
				stage = 11435;
				if (this.connectMode >= 0)
				{
					this.connectType = this.connectMode;
				}

				stage = 11436;
				// After a reconnect, the phone engine re-registers only if re-register is enabled,
				// the last registration is over 6 seconds old, the engine allows it, it is
				// registered, and no call is active.
				if ((this.reconnecting) && (this.phoneEngine != null) && (this.engine.reregisterEnabled) && (PhoneEngine2.now() - this.engine.lastRegisterTime > 6000L) && (this.engine.canReregister()) && (this.phoneEngine.registered) && (this.engine.activeCalls < 1))
				{
					stage = 11437;
					this.phoneEngine.register(5, null, -2, "", "tls reconnect");
				}

				this.reconnecting = false;

				stage = 115;
				this.engine.putLog(5, "EVENT,tls connected and initialized ok");
				return this.localPort;
			}
			catch (Throwable t1) {
				this.engine.logException(3, "tls init (proxy: " + PhoneEngine2.intToStr(lastProxyConn) + " " + PhoneEngine2.intToStr(this.connectType) + " " + PhoneEngine2.intToStr(this.connectMode) + " " + PhoneEngine2.intToStr(this.engine.transport) + " oop: " + PhoneEngine2.intToStr(stage) + " rtry: " + PhoneEngine2.intToStr(retry) + ")", t1);
				this.engine.markFailed(remoteHostlocal);
				this.reconnecting = true;
				try
				{
					stage = 116;
					if (this.stopped) break;
					// The engine hears of the failure on the first attempt and on every fifth one.
					if ((retry < 2) || (retry % 5 == 0))
					{
						this.engine.onNetworkError();
					}
					if (retry > 30) {
						this.sleep(12000L);
						continue;
					}
					// Backoff grows with the count: beyond 15 attempts the pause is retry × 100 ms
					// (example: retry 20 gives 2 seconds), beyond 7 only a minimal sleep, and
					// earlier attempts retry at once.
					if (retry > 15)
					{
						PhoneEngine2.sleepMs(retry * 100);
						continue;
					}
					if (retry > 7)
						this.sleep(0L, 1);
				} catch (Throwable t2) {
					this.engine.logException(3, "tls init sleep (" + PhoneEngine2.intToStr(stage) + ")", t2);
				}
			}
		}
		this.engine.putLog(1, "ERROR,cannot connect to " + proxyAddress + ":" + PhoneEngine2.intToStr(proxyPort) + " from " + PhoneEngine2.intToStr(start_retry));
		this.pendingPort = 0;
		return -1;
	}

	/**
	 * Converts the text with toBytes for TLS or toRawBytes otherwise and sends it through
	 * sendBytes; success sets sentSinceCheck for run()'s mode switching, and failure advances the
	 * engine's sendFailState from 1 to 2.
	 */
	public boolean sendString(String proxyAddress, int proxyPort, String req, CallSession tls_sess, boolean is_tls) {
		try {
			if ((this.engine.tunnelPort > 0) && ((this.engine.transport == 4) || (this.engine.transport == 5)))
			{
				proxyPort = this.engine.tunnelPort;
			}
			byte[] b;
			if (is_tls)
				b = PhoneEngine2.toBytes(req);
			else
				b = PhoneEngine2.toRawBytes(req);
			boolean ret = this.sendBytes(proxyAddress, proxyPort, b, b.length, tls_sess, is_tls);
			if ((!(ret)) && (this.engine.logLevel > 4))
			{
				this.engine.putLog(4, "WARNING,tls send failed");
			}

			if (ret)
				this.sentSinceCheck = true;
			else if (this.engine.sendFailState == 1)
				this.engine.sendFailState = 2;

			return ret;
		}
		catch (Throwable t)
		{
			this.engine.logError(3, "tls send string", t);
		}

		return false;
	}

	/**
	 * currentSession follows every non-null session. rtpSession is set when none exists yet;
	 * otherwise it is replaced only by a different session whose state is from 7 to 14. Example:
	 * with an rtpSession set, a session in state 5 leaves it unchanged.
	 */
	void setSession(CallSession cs)
	{
		if (cs == null)
			return;

		if (this.currentSession != cs)
			this.currentSession = cs;
		if ((this.rtpSession != null) && ((this.rtpSession == cs) || (cs.state < 7) || (cs.state >= 15)))
			return;
		this.rtpSession = cs;
	}

	/**
	 * Writes len bytes of b to the open connection and returns true. It never connects by itself:
	 * when it is not connected, or is asked for a different endpoint, it stores pendingHost and
	 * pendingPort for run() to reconnect to and returns false.
	 */
	public boolean sendBytes(String serverAddress, int serverPort, byte[] b, int len, CallSession tls_sess, boolean is_tls) {
		int stage = 0;
		try {
			stage = 1;
			if ((this.engine.tunnelPort > 0) && ((this.engine.transport == 4) || (this.engine.transport == 5)))
			{
				serverPort = this.engine.tunnelPort;
			}

			// len must be 1 to bufflen; larger buffers would not fit the peer's receive buffers of
			// the same size.
			if ((len < 1) || (len > this.bufflen) || (b == null) || (serverPort < 1))
			{
				this.engine.putLog(3, "WARNING,invalid tls packet on send");
				return false;
			}

			if ((this.localPort < 1) || (!(this.connected)) || (this.socket == null))
			{
				stage = 2888;
				// The warning is limited to one per 5 seconds; the pending target is updated on
				// every call.
				if ((this.lastWarnTime == 0L) || (PhoneEngine2.now() - this.lastWarnTime > 5000L))
				{
					this.lastWarnTime = PhoneEngine2.now();
					this.engine.putLog(3, "WARNING,tls need first connect from " + this.remoteHost + ":" + PhoneEngine2.intToStr(this.remotePort) + " to " + serverAddress + ":" + PhoneEngine2.intToStr(serverPort));
				}

				// Like elsewhere, ports below 7 mean unset, but here only for non-TLS callers.
				if ((serverPort < 7) && (!(is_tls)))
					serverPort = 5061;
				if ((serverPort > 0) && (serverAddress.length() > 0))
				{
					this.pendingHost = serverAddress;
					this.pendingPort = serverPort;
				}
				this.lastLocalPort = this.localPort;
				return false;
			}

			// A different target redirects only while fewer than 5 redirects were counted and the
			// server is not fixed (outside transport 3), or, on transport 3, for non-TLS data to
			// another host; afterwards mismatched targets are written to the current connection.
			if ((this.engine.transport != 5) && (serverPort > 0) && (serverAddress.length() > 0) && ((((this.connectAttempts < 5) && (!(this.engine.fixedServer)) && ((serverPort != this.remotePort) || (!(serverAddress.equals(this.remoteHost)))) && (this.engine.transport != 3))) || ((!(serverAddress.equals(this.remoteHost))) && (this.engine.transport == 3) && (!(is_tls)))))
			{
				stage = 2;
				if ((this.lastWarnTime == 0L) || (PhoneEngine2.now() - this.lastWarnTime > 5000L))
				{
					// The count rises at most once per 5 seconds because it sits inside the
					// warning limit.
					this.connectAttempts += 1;
					this.lastWarnTime = PhoneEngine2.now();
					this.engine.putLog(3, "WARNING,tls need to connect from " + this.remoteHost + ":" + PhoneEngine2.intToStr(this.remotePort) + " to " + serverAddress + ":" + PhoneEngine2.intToStr(serverPort) + "(old addr: " + serverAddress + ", old port: " + PhoneEngine2.intToStr(serverPort));
				}
				this.pendingHost = serverAddress;
				this.pendingPort = serverPort;
				this.lastLocalPort = this.localPort;
				return false;
			}
			stage = 3;
			this.setSession(tls_sess);

			// tunnelled transports send a key packet first and XOR the payload
			if (((this.engine.transport == 4) || (this.engine.transport == 5)) && (PhoneEngine2.encryptMode >= 1))
			{
				// The send key is taken from the engine's session key once per connection;
				// connectLoop resets it to 0.
				if (this.xorKey < 1)
				{
					this.xorKey = this.engine.sessionKey;
					this.engine.putLog(5, "EVENT,sendk0 " + PhoneEngine2.intToStr(this.xorKey));
				}
				// The key packet goes out and is flushed before the first payload, so the peer can
				// learn the key before any XOR-scrambled data.
				if (this.firstPacket)
				{
					this.firstPacket = false;
					byte[] buff = new byte[1024];
					int r = this.engine.buildKeyPacket(buff, this.engine.sessionKey, false, false, true);
					this.engine.putLog(5, "EVENT,tls send first packet " + PhoneEngine2.intToStr(r));
					this.output.write(buff, 0, r);
					this.sentData = true;
					this.output.flush();
					PhoneEngine2.sleepMs(0L);
					PhoneEngine2.sleepMs(1L);
				}

				// XOR is applied in place, so the caller's array is modified. Example: key 5 turns
				// byte 65 into 68.
				for (int j = 0; j < len; ++j) {
					b[j] = (byte)(b[j] ^ this.xorKey);
				}
			}
			stage = 14;
			this.output.write(b, 0, len);
			stage = 15;
			this.sentData = true;
			if (this.engine.logLevel > 7)
			{
				this.engine.putLog(8, "EVENT,tls write " + PhoneEngine2.intToStr(len));
			}
			return true;
		}
		catch (Throwable x)
		{
			this.engine.logError(2, "tls send buff (" + PhoneEngine2.intToStr(len) + ") to " + serverAddress + ":" + PhoneEngine2.intToStr(serverPort) + "  " + PhoneEngine2.intToStr(stage), x);

			// The host is marked failed only when nothing has ever gone through this transport and
			// the failing target is the current remote.
			if ((!(this.sentData)) && (serverAddress.equalsIgnoreCase(this.remoteHost)))
			{
				this.engine.markFailed(this.remoteHost);
			}

			if (this.engine.sendFailState == 1)
				this.engine.sendFailState = 2;
			// Matching from the second character finds the message whatever the case of its first
			// letter.
			if ((x != null) && (x.getMessage() != null) && (x.getMessage().indexOf("etwork is unreachable") > 0))
			{
				if (this.engine.networkUnreachable < 1)
					this.engine.networkUnreachable = 1;
			}

			try
			{
				this.engine.putLog(4, "WARNING, tls need reconnect because cannot send");
				this.engine.onNetworkError();
				// The current endpoint is stored as the pending target, and the engine's default
				// local port is kept in lastLocalPort, which run() passes to connectWithTimeout.
				this.pendingHost = this.remoteHost;
				this.pendingPort = this.remotePort;
				this.lastLocalPort = this.engine.defaultLocalPort;
			}
			catch (Throwable t) {
				this.engine.logError(2, "tls reconnect", t);
			}

			return false;
		}
	}
	
	@Override
	public void run() {
		try {
			if (this.stopped)
				return;
			this.engine.threadStarted("TTLS");
			byte[] b = new byte[bufflen + 350];
			int error = 0;
			int oldstate = 0;
			this.engine.setNormalMode("tcp333");
			while (this.stopped == false) {
				// a read error and the server's close both go on to the reconnect after this try
				received: try {
					if (this.connected == false) {
						this.engine.putLog(4, "WARNING, tls need init " + PhoneEngine2.intToStr(error));
						this.sleep(0L, 1);
						// Backoff shared by all reconnect paths: from the third consecutive error
						// on, it sleeps error × 100 ms, at most 4 seconds. Example: the third
						// error waits 300 ms.
						if (++error > 2) {
							if (error > 40)
								error = 40;
							PhoneEngine2.sleepMs(error * 100);
						}
						// An empty pendingHost or pendingPort makes connectLoop fall back to the
						// current remote endpoint.
						if (this.stopped == false)
							this.connectWithTimeout(this.pendingHost, this.pendingPort, this.connectFlags);
						continue;
					}
					if ((this.pendingPort > 0) && ((this.pendingPort != this.remotePort) || (this.pendingHost.equals(this.remoteHost) == false))) {
						this.engine.putLog(4, "WARNING, tls need reconnect to " + this.pendingHost + ":" + PhoneEngine2.intToStr(this.pendingPort) + " from " + this.remoteHost + ":" + PhoneEngine2.intToStr(this.remotePort) + " (" + PhoneEngine2.intToStr(error) + ")");
						if (++error > 2) {
							if (error > 40)
								error = 40;
							PhoneEngine2.sleepMs(error * 100);
						}
						if (this.stopped == false)
							this.connectWithTimeout(this.pendingHost, this.pendingPort, this.lastLocalPort);
						continue;
					}
					if ((this.socket != null) && (this.socket.isConnected() == false)) {
						this.engine.putLog(4, "WARNING, tls need reconnect because disconnect detected " + PhoneEngine2.intToStr(error));
						this.sleep(0L, 1);
						if (++error > 2) {
							if (error > 40)
								error = 40;
							PhoneEngine2.sleepMs(error * 100);
						}
						if (this.stopped == false)
							this.connectWithTimeout(this.pendingHost, this.pendingPort, this.lastLocalPort);
						continue;
					}
					// Power mode follows engine activity: idle switches to idle mode (oldstate 1)
					// and clears sentSinceCheck; an active engine with a fixed server on
					// transports 3 to 5 that sent data switches to active mode (3); leaving idle
					// after a send returns to normal mode (2).
					if ((oldstate != 1) && (this.engine.isIdle())) {
						oldstate = 1;
						this.engine.setIdleMode("tcp1");
						this.sentSinceCheck = false;
					} else if ((oldstate != 3) && (this.engine.isActive()) && (this.sentSinceCheck) && (this.engine.fixedServer) && ((this.engine.transport == 3) || (this.engine.transport == 4) || (this.engine.transport == 5))) {
						oldstate = 3;
						this.engine.setActiveMode("tcp2");
					} else if ((oldstate == 1) && (this.sentSinceCheck) && (this.engine.isIdle() == false)) {
						oldstate = 2;
						this.engine.setNormalMode("tcp3");
					}
					int readlen = this.input.read(b, 0, this.bufflen);
					if (readlen == -1) {
						this.sleep(0L, 1);
						this.eofReached = true;
						this.engine.putLog(4, "EVENT, tls tcp read eof c");
						// Leaves the try block without reaching the continue, so the reconnect
						// section runs.
						break received;
					}
					if (readlen < 1) {
						this.sleep(0L, 1);
						continue;
					}
					// Receiving also counts as data through, which keeps later failures from
					// marking the host failed.
					this.sentData = true;
					this.engine.lastReceiveTime = PhoneEngine2.now();
					this.engine.networkUnreachable = 0;
					if ((readlen > this.bufflen) && (readlen < this.bufflen + 400))
						readlen = this.bufflen - 20;
					if (readlen > this.bufflen) {
						this.sleep(0L, 1);
						continue;
					}
					// Any real data resets the timeout count, so only consecutive 60 second
					// silences add up.
					this.timeoutCount = 0;
					// key exchange packet from the server: derive the receive key and answer with ours
					if ((readlen > 6) && (this.recvKey < 1) && (this.engine.detectKeyPacket(b, readlen) > 0)) {
						if ((this.engine.transport == 4) || (this.engine.transport == 5)) {
							if (this.engine.detectKeyPacket(b, readlen) == 3) {
								if (PhoneEngine2.keyOffset <= 1) {
									this.recvKey = (byte)(b[0] + 7);
								} else {
									this.recvKey = (byte)(b[0] + PhoneEngine2.keyOffset);
								}
							} else {
								this.recvKey = b[0];
							}
							this.engine.putLog(5, "EVENT,reckk = " + PhoneEngine2.intToStr(this.recvKey));
						}
						if (this.xorKey < 1) {
							this.xorKey = this.engine.sessionKey;
							this.engine.putLog(5, "EVENT,sendk2 " + PhoneEngine2.intToStr(this.xorKey));
						}
						// The reply key packet is built in the receive buffer itself, overwriting
						// the received bytes, and the chunk is not parsed further.
						int keyLen = this.engine.buildKeyPacket(b, this.engine.sessionKey, false, false, true);
						this.output.write(b, 0, keyLen);
						continue;
					}

					// Once a receive key is known on tunnel transports, the whole chunk is decoded
					// in place before any checks below.
					if ((this.recvKey > 0) && ((this.engine.transport == 4) || (this.engine.transport == 5))) {
						for (int i = 0; i < readlen; ++i)
							b[i] = (byte)(b[i] ^ this.recvKey);
					}
					if ((b[0] == 0) && (b[1] == 0) && (b[2] == 0)) {
						// zero-filled data is ignored
					} else if ((readlen > 6) && (this.recvKey < 1) && (this.engine.detectKeyPacket(b, readlen) > 0)) {
						if ((this.engine.transport == 4) || (this.engine.transport == 5)) {
							if (this.engine.detectKeyPacket(b, readlen) == 3) {
								if (PhoneEngine2.keyOffset <= 1) {
									this.recvKey = (byte)(b[0] + 7);
								} else {
									this.recvKey = (byte)(b[0] + PhoneEngine2.keyOffset);
								}
							} else {
								this.recvKey = b[0];
							}
							this.engine.putLog(5, "EVENT,reckk2 = " + PhoneEngine2.intToStr(this.recvKey));
						}
						if (this.xorKey < 1) {
							this.xorKey = this.engine.sessionKey;
							this.engine.putLog(5, "EVENT,sendk3 " + PhoneEngine2.intToStr(this.xorKey));
						}
						int keyLen = this.engine.buildKeyPacket(b, this.engine.sessionKey, false, false, true);
						this.output.write(b, 0, keyLen);
					} else if ((readlen == 11) && (b[4] == 32) && (b[5] == 13) && (b[6] == 10) && (b[0] == 68) && (b[1] == 97) && (b[2] == 54) && (b[3] == 65) && (b[7] == 68) && (b[8] == 97) && (b[9] == 54) && (b[10] == 65)) {
						byte[] reply = PhoneEngine2.toBytes("  \r\n");
						this.output.write(reply, 0, reply.length);
					} else if ((readlen == 3) && ((this.engine.transport == 4) || (this.engine.transport == 5)) && (b[0] == 32) && (b[1] == 13) && (b[2] == 10)) {
						byte[] reply = PhoneEngine2.toBytes("  \r\n");
						this.output.write(reply, 0, reply.length);
					} else if ((readlen == 4) && ((this.engine.transport == 4) || (this.engine.transport == 5)) && (b[0] == 13) && (b[1] == 10) && (b[2] == 13) && (b[3] == 10)) {
						byte[] reply = PhoneEngine2.toBytes("\r\n");
						this.output.write(reply, 0, reply.length);
					} else if (readlen > 0) {
						// Transports below 3 carry Content-Length framed packets, the others use
						// separators.
						if (this.engine.transport < 3) {
							this.parseStream(b, readlen);
						} else {
							this.parseReceived(b, readlen);
						}
					}
					error = 0;
					// eofReached can also be set by another path during this pass; then the loop
					// falls through to the reconnect section.
					if (this.eofReached == false)
						continue;
				} catch (SocketTimeoutException tout) {
					++this.timeoutCount;
					// Six timeouts in a row (with the 60 second read timeout, about six minutes of
					// silence) count as a dead connection.
					if (this.timeoutCount > 5) {
						this.engine.putLog(5, "WARNING, tls read timeout");
						this.eofReached = true;
						this.timeoutCount = 0;
					}
				} catch (Throwable r1) {
					this.eofReached = true;
					if (this.engine.quietLog == false)
						this.engine.logThrowable(5, "tls rec ", r1);
					if ((r1 != null) && (r1.getMessage() != null) && (r1.getMessage().indexOf("etwork is unreachable") > 0)) {
						if (this.engine.networkUnreachable < 1) {
							this.engine.networkUnreachable = 1;
						}
					} else if (!(this.sentData)) {
						this.engine.markFailed(this.remoteHost);
					}
				}
				try {
					if (this.stopped == false)
						this.sleep(0L, 1);
					if ((this.stopped == false) && (this.eofReached)) {
						this.eofReached = false;
						this.engine.putLog(3, "WARNING, tls reconnecting");
						if (++error > 2) {
							if (error > 40)
								error = 40;
							PhoneEngine2.sleepMs(error * 100);
						}
						if (this.stopped == false) {
							// reconnecting lets connectLoop re-register once the connection is
							// back.
							this.reconnecting = true;
							this.connectWithTimeout(this.remoteHost, this.remotePort, this.connectFlags);
						}
					}
				} catch (Throwable t) {
					this.engine.logError(2, "tls reconnect", t);
					if (this.stopped == false)
						this.sleep(0L, 1);
				}
			}
			// stopped ends the loop, and shutdown then releases the socket.
			this.shutdown();
		} catch (Throwable t) {
			PhoneEngine2.printError("FATALCATCH: jredffdsd");
		}
		try {
			this.engine.putLog(3, "EVENT, tls terminated");
		}
		catch (Throwable ignored) {
		}
	}

	/**
	 * Appends a chunk to recvBuf through engine.decompress and cuts the buffer at separators,
	 * handing each completed frame to parseInner. Bytes after the last separator wait for the next
	 * chunk. If the buffer holds no separator at all, it is cleared.
	 */
	public boolean parseReceived(byte[] recv, int length)
	{
		int stage = 0;
		try
		{
			stage = 1;
			// A single-byte packet of value 84 is accepted and skipped without touching the
			// buffer.
			if ((length == 1) && (recv[0] == 84))
			{
				return true;
			}
			if (this.engine.logLevel > 5)
			{
				String text = PhoneEngine2.bytesToText(recv, 0, length);
				this.engine.putLog(4, "EVENT, tls rec " + PhoneEngine2.intToStr(length) + " (" + PhoneEngine2.intToStr(this.recvbufflen) + ") bytes\r\n" + text);
			}

			if ((length < 1) || (length >= this.bufflen))
			{
				this.engine.putLog(4, "WARNING, tls dropping 10 " + PhoneEngine2.intToStr(length));
				return false;
			}

			// A gap of over 8 seconds since the previous chunk discards leftover partial data.
			if ((PhoneEngine2.now() - this.lastRecvTime > 8000L) && (this.lastRecvTime != 0L))
			{
				this.recvbufflen = 0;
			}

			this.lastRecvTime = PhoneEngine2.now();
			// Data that would overflow the buffer resets it, dropping the partial frame rather
			// than the new chunk.
			if (length + this.recvbufflen >= this.bufflen)
			{
				this.engine.putLog(4, "WARNING, tls dropping 110 " + PhoneEngine2.intToStr(length) + " " + PhoneEngine2.intToStr(this.recvbufflen));
				this.recvbufflen = 0;
			}

			// decompress is given the current fill level and its return value becomes the new
			// buffered length; 0 or less leaves nothing to parse.
			this.recvbufflen = this.engine.decompress(this.recvBuf, this.recvbufflen, recv, length);
			if (this.recvbufflen < 1)
				return false;
			int j = 0;
			int isSipMessage = 1;
			int i = 0;
			// split the buffer at frame separators and hand each frame over
			while (i <= this.recvbufflen) {
				// A separator is either the 4-byte marker starting with 68, or 6 bytes: a first
				// byte of 46 or the engine's separatorByte, then one byte whose XOR with
				// separatorKey1 to separatorKey4 must give the next four bytes.
				if (((this.recvBuf[i] != 68) || (this.recvBuf[(i + 1)] != 97) || (this.recvBuf[(i + 2)] != 54) || (this.recvBuf[(i + 3)] != 65)) && (((((this.recvBuf[(i + 0)] != 46) && (this.recvBuf[(i + 0)] != this.engine.separatorByte)) || (this.recvBuf[(i + 2)] != (this.recvBuf[(i + 1)] ^ this.engine.separatorKey1)) || (this.recvBuf[(i + 3)] != (this.recvBuf[(i + 1)] ^ this.engine.separatorKey2)) || (this.recvBuf[(i + 4)] != (this.recvBuf[(i + 1)] ^ this.engine.separatorKey3)) || (this.recvBuf[(i + 5)] != (this.recvBuf[(i + 1)] ^ this.engine.separatorKey4)))))) {
					++i;
					continue;
				}
				if (this.recvBuf[i] == 68)
				{
					isSipMessage = 0;
				}
				else
				{
					isSipMessage = 1;
				}
				// Frames of 2 to 2999 bytes are dispatched, which fits frameBuff's 3200 bytes;
				// others are skipped silently.
				if ((i - j < 3000) && (i - j > 1))
				{
					// A leading 103 marks a frame for rtpSession; it is stripped before
					// parseInner.
					if (this.recvBuf[j] == 103)
					{
						System.arraycopy(this.recvBuf, j + 1, this.frameBuff, 0, i - j - 1);
						this.parseInner(this.frameBuff, i - j - 1, true);
					}
					else
					{
						System.arraycopy(this.recvBuf, j, this.frameBuff, 0, i - j);
						this.parseInner(this.frameBuff, i - j, false);
					}
				}

				// j moves past the separator: 6 bytes for the XOR form, 4 for the marker. Example:
				// 4 data bytes, the marker, then 2 more give a 4-byte frame, j 8, and 2 bytes
				// kept.
				if (isSipMessage != 0)
				{
					j = i + 6;
					i += 5;
				}
				else
				{
					j = i + 4;
					i += 3;
				}
				++i;
			}

			// The unconsumed tail moves to the front so the next chunk appends after it.
			if ((j > 0) && (this.recvbufflen >= j))
			{
				System.arraycopy(this.recvBuf, j, this.recvBuf, 0, this.recvbufflen - j);
				this.recvbufflen -= j;
			}
			else
			{
				this.recvbufflen = 0;
			}
		}
		catch (Throwable t) {
			this.engine.logError(2, "tls parse received " + PhoneEngine2.intToStr(stage), t);
			return false;
		}
		return true;
	}

	/**
	 * Decompresses one frame and dispatches it, returning 3 when a handler took it, 2 when it was
	 * empty or not handled, and 0 on an exception. With isRtp set, it goes to
	 * rtpSession.processRtp; otherwise it goes to phoneEngine.processPacket with code 2 and the
	 * local port.
	 */
	public int parseInner(byte[] buff, int length, boolean isRtp) {
		int stage = 0;
		try {
			stage = 13;
			boolean handled = false;
			int r = this.engine.decompress(this.decodeBuff, 0, buff, length);
			// The decompressed bytes overwrite the caller's frame buffer, since both handlers
			// below read buff.
			System.arraycopy(this.decodeBuff, 0, buff, 0, r);

			if (r < 1)
			{
				return 2;
			}
			if (isRtp)
			{
				stage = 14;
				if (this.rtpSession != null)
				{
					// Frames that start with bytes 67, 67, 58 are reported as handled without
					// processing.
					if ((buff[0] == 67) && (buff[1] == 67) && (buff[2] == 58))
					{
						return 3;
					}
					// A frame that starts with 74, 85 has a prefix up to the first byte 44; only
					// the bytes after it are decompressed a second time and processed, and without
					// a 44 the frame is dropped as handled.
					if ((buff[0] == 74) && (buff[1] == 85))
					{
						for (int i = 2; i < r; ++i) {
							if (buff[i] == 44)
							{
								if (this.engine.logLevel > 5)
								{
									this.engine.putLog(4, "EVENT, tls rtp rec8 " + PhoneEngine2.intToStr(r) + " bytes");
								}
								int payloadLen = r - i - 1;
								System.arraycopy(buff, i + 1, this.decodeBuff, 0, payloadLen);
								r = this.engine.decompress(buff, 0, this.decodeBuff, payloadLen);
								if (((buff[0] == 67) && (buff[1] == 67) && (buff[2] == 58) ))
								{
									return 3;
								}
								handled = this.rtpSession.processRtp(this.remoteHost, this.remotePort, buff, r);
								if (handled)
									return 3;
								return 2;
							}
						}
						return 3;
					}
					stage = 15;
					if (this.engine.logLevel > 5)
					{
						this.engine.putLog(4, "EVENT, tls rtp rec3 " + PhoneEngine2.intToStr(r) + " bytes");
					}
					handled = this.rtpSession.processRtp(this.remoteHost, this.remotePort, buff, r);
				}
				else {
					stage = 16;
					if (this.engine.logLevel >= 4) {
						this.engine.putLog(4, "ERROR, no lastrtpep found5");
					}
				}
			}
			else
			{
				if (this.phoneEngine != null)
				{
					stage = 17;
					// firstConnectTime 1 marks that the server has answered on this transport.
					this.engine.firstConnectTime = 1L;
					handled = this.phoneEngine.processPacket(this.remoteHost, this.remotePort, buff, r, this.localPort, 2);
					this.sentSinceCheck = true;
				}
			}

			if (!(handled))
				return 2;
			return 3;
		}
		catch (Throwable t) {
			this.engine.logError(2, "tls parse received innerseconf " + PhoneEngine2.intToStr(stage), t);
			return 0;
		}
	}

	/**
	 * Appends a chunk to recvBuf and calls parseOnePacket while it keeps yielding packets, up to
	 * 60. Result 0 clears the buffer and 1 waits for more data. Always returns false.
	 */
	public boolean parseStream(byte[] buff, int length)
	{
		int stage = 0;
		try
		{
			stage = 1;
			if ((length < 1) || (length >= this.bufflen))
				return false;
			// Unlike parseReceived, there is no check for a first call: lastRecvTime 0 always
			// looks stale, which only matters when data is already buffered.
			if (PhoneEngine2.now() - this.lastRecvTime > 8000L)
			{
				this.recvbufflen = 0;
			}
			this.lastRecvTime = PhoneEngine2.now();
			if (length + this.recvbufflen >= this.bufflen)
			{
				this.recvbufflen = 0;
			}
			System.arraycopy(buff, 0, this.recvBuf, this.recvbufflen, length);
			this.recvbufflen += length;
			// The zero after the data fits because the buffer holds bufflen + 350 bytes and the
			// fill stays below bufflen.
			this.recvBuf[this.recvbufflen] = 0;

			// Fewer than 20 buffered bytes cannot hold a complete header, so parsing waits.
			if (this.recvbufflen < 20)
			{
				return true;
			}

			int j = 0;

			int result = 0;
			stage = 6;
			long parseStart = 0L;
			if (this.engine.logLevel > 4)
			{
				parseStart = PhoneEngine2.now();
			}
			int i = 0;
			while (i < 60)
			{
				++j;
				if (j > 80)
				{
					break;
				}

				result = this.parseOnePacket();
				if (result == 0)
				{
					this.recvbufflen = 0;
				}
				if (result < 2)
				{
					break;
				}
				++i;
			}

			// Sixty packets taken from one chunk counts as a runaway loop, and whatever remains is
			// discarded.
			if (j > 50)
			{
				this.engine.putLog(4, "WARNING, (tls) recv too many loops");
				this.recvbufflen = 0;
			}
			if ((this.engine.logLevel > 4) && (PhoneEngine2.now() - parseStart > 180L))
			{
				this.engine.putLog(4, "WARNING, (tls) parsing time was " + PhoneEngine2.longToStr(PhoneEngine2.now() - parseStart) + " msec");
			}
			return false;
		}
		catch (Throwable t) {
			this.engine.logError(2, "tls parse received" + PhoneEngine2.intToStr(stage), t);
		}
		return false;
	}

	/**
	 * Extracts one Content-Length framed packet from the front of recvBuf into currbuff and
	 * dispatches it. It returns 3 if handled, 2 if not or if the body is empty, 1 when more data
	 * is needed, and 0 when the buffer was dropped. On transport 3 only the decompressed body is
	 * passed on; on others, headers and body together.
	 */
	public int parseOnePacket()
	{
		int stage = 0;
		try
		{
			this.currbufflen = 0;
			stage = 1;

			// Transports 0, 4 and 5 are switched engine-wide to 3 on the first framed packet, so
			// later chunks go to parseReceived in run().
			if ((this.engine.transport == 0) || (this.engine.transport == 4) || (this.engine.transport == 5))
			{
				this.engine.putLog(3, "EVENT,tls transport set to http");
				this.engine.transport = 3;
			}

			stage = 3;
			int i = 0;
			int contentLength = -1;
			int headersEndPos = -1;
			// look for the first case-insensitive "Content-Length:" header
			while (i < this.recvbufflen - 17)
			{
				if (((this.recvBuf[i] == 99) || (this.recvBuf[i] == 67)) && ((this.recvBuf[(i + 1)] == 111) || (this.recvBuf[(i + 1)] == 79)) && ((this.recvBuf[(i + 2)] == 110) || (this.recvBuf[(i + 2)] == 78)) && ((this.recvBuf[(i + 3)] == 116) || (this.recvBuf[(i + 3)] == 84)) && ((this.recvBuf[(i + 4)] == 101) || (this.recvBuf[(i + 4)] == 69)) && ((this.recvBuf[(i + 5)] == 110) || (this.recvBuf[(i + 5)] == 78)) && ((this.recvBuf[(i + 6)] == 116) || (this.recvBuf[(i + 6)] == 84)) && (this.recvBuf[(i + 7)] == 45) && ((this.recvBuf[(i + 8)] == 108) || (this.recvBuf[(i + 8)] == 76)) && ((this.recvBuf[(i + 9)] == 101) || (this.recvBuf[(i + 9)] == 69)) && ((this.recvBuf[(i + 10)] == 110) || (this.recvBuf[(i + 10)] == 78)) && ((this.recvBuf[(i + 11)] == 103) || (this.recvBuf[(i + 11)] == 71)) && ((this.recvBuf[(i + 12)] == 116) || (this.recvBuf[(i + 12)] == 84)) && ((this.recvBuf[(i + 13)] == 104) || (this.recvBuf[(i + 13)] == 72)) && (this.recvBuf[(i + 14)] == 58))
				{
					stage = 4;
					int j = 0;
					int pos = i + 15;
					while (pos < this.recvbufflen)
					{
						++j;
						// The value ends at CR, LF, or after 6 characters. Example:
						// "Content-Length: 512" yields 512; a value that is not a number or is at
						// least bufflen clears the buffer.
						if ((this.recvBuf[pos] == 13) || (this.recvBuf[pos] == 10) || (j > 6))
						{
							stage = 5;
							String lengthText = PhoneEngine2.bytesToText(this.recvBuf, i + 15, pos - (i + 15));
							lengthText = lengthText.trim();
							if (lengthText.length() > 0)
								contentLength = PhoneEngine2.parseInt(lengthText, -1);
							if ((contentLength < 0) || (contentLength >= bufflen))
							{
								this.recvbufflen = 0;
								contentLength = -1;
							}
							headersEndPos = pos;
							break;
						}
						++pos;
					}
					break;
				}
				++i;
			}

			// A zero length yields a packet only on transports below 3; a missing header (-1)
			// never does.
			if ((contentLength > 0) || ((contentLength == 0) && (this.engine.transport < 3)))
			{
				stage = 6;

				if (headersEndPos < 0)
					headersEndPos = 0;
				int j = 0;
				for (int pos = headersEndPos; pos < this.recvbufflen - 3; ++pos)
				{
					++j;
					if (j > 1500)
					{
						break;
					}
					// The blank line is searched from the end of the Content-Length line, at most
					// 1500 positions ahead.
					if ((this.recvBuf[pos] == 13) && (this.recvBuf[(pos + 1)] == 10) && (this.recvBuf[(pos + 2)] == 13) && (this.recvBuf[(pos + 3)] == 10))
					{
						stage = 7;
						int headerLen = pos + 4;
						// An incomplete body leaves the buffer untouched for the next chunk.
						// Example: Content-Length 5 with only 3 body bytes buffered waits.
						if (this.recvbufflen - headerLen < contentLength)
						{
							break;
						}
						if (this.engine.transport == 3)
						{
							System.arraycopy(this.recvBuf, headerLen, this.currbuff, 0, contentLength);
							this.currbufflen = contentLength;
						}
						else
						{
							System.arraycopy(this.recvBuf, 0, this.currbuff, 0, headerLen + contentLength);
							this.currbufflen = (headerLen + contentLength);
						}
						// Bytes after this packet move to the front so the next call starts at the
						// next header.
						int remaining = this.recvbufflen - (headerLen + contentLength);
						if (remaining < 0)
						{
							this.engine.putLog(3, "ERROR, tls minus remainings (" + PhoneEngine2.intToStr(remaining) + ")");
							remaining = 0;
						}
						if (remaining > 0)
						{
							System.arraycopy(this.recvBuf, headerLen + contentLength, this.recvBuf, 0, remaining);
						}
						this.recvbufflen = remaining;
						break;
					}

				}
			}

			if (this.currbufflen < 1)
			{
				// Without a complete packet, over 1500 buffered bytes are dropped as garbage
				// (result 0); less waits for more (result 1).
				if (this.recvbufflen > 1500)
				{
					this.recvbufflen = 0;
					this.engine.putLog(3, "ERROR, tls no valid packet found (" + PhoneEngine2.intToStr(this.recvbufflen) + ")");
				}
				else
				{
					return 1;
				}

				return 0;
			}

			if (this.engine.transport == 3)
			{
				stage = 9;
				this.currbufflen = this.engine.decompress(this.decodeBuff, 0, this.currbuff, this.currbufflen);
				System.arraycopy(this.decodeBuff, 0, this.currbuff, 0, this.currbufflen);
				if (this.currbufflen < 1)
				{
					return 2;
				}
			}

			stage = 11;

			if (this.currbufflen < 1)
			{
				this.recvbufflen = 0;
				this.engine.putLog(3, "ERROR, tls no currbufflen");
				return 0;
			}

			boolean isRtp = false;

			// On transport 3 a body starting with byte 103 goes to rtpSession with that byte
			// removed.
			if ((this.engine.transport == 3) && (this.currbuff[0] == 103))
			{
				stage = 12;
				isRtp = true;
				System.arraycopy(this.currbuff, 1, this.currbuff, 0, this.currbufflen - 1);
				--this.currbufflen;
			}

			stage = 13;
			boolean handled = false;
			if (isRtp)
			{
				if (this.rtpSession != null)
				{
					handled = this.rtpSession.processRtp(this.remoteHost, this.remotePort, this.currbuff, this.currbufflen);
				}
			}
			else if (this.phoneEngine != null)
			{
				this.engine.firstConnectTime = 1L;
				handled = this.phoneEngine.processPacket(this.remoteHost, this.remotePort, this.currbuff, this.currbufflen, this.localPort, 2);
				this.sentSinceCheck = true;
			}

			if (handled)
				return 3;
			return 2;
		}

		catch (Throwable t) {
			this.engine.logError(2, "tls parse received inner" + PhoneEngine2.intToStr(stage), t);
			return 0;
		}
	}

	/**
	 * Fields are shared between the caller's send methods and the receive thread; none of them is
	 * synchronized.
	 */
	boolean loaded = false;

	/**
	 * True only between a successful connectLoop and disconnect; run() reconnects whenever it is
	 * false.
	 */
	boolean connected = false;
	boolean reconnecting = false;

	boolean stopped = false;
	/**
	 * Send and receive XOR keys; 0 means not known yet on this connection.
	 */
	byte xorKey = 0;
	byte recvKey = 0;
	/**
	 * Session whose media frames are passed to processRtp; replaced only under setSession's state
	 * rule.
	 */
	CallSession rtpSession = null;
	CallSession currentSession = null;
	/**
	 * True until the key packet has been sent on the current connection.
	 */
	boolean firstPacket = true;
	PhoneEngine2 engine = null;
	Config config = null;
	PhoneEngine phoneEngine = null;
	/**
	 * 0 means not connected, -1 a validation failure in connectLoop, 8888 a socket that reported
	 * no local port.
	 */
	public int localPort = 0;
	boolean fromSession = false;
	/**
	 * Set by any successful write or read; while false, failures mark the host failed and
	 * alternate addresses are tried.
	 */
	boolean sentData = false;
	String remoteHost = "";
	int remotePort = 1;
	/**
	 * Fallback endpoint, latched by the first connectLoop call because the initial port 1 is below
	 * 9.
	 */
	int defaultPort = 1;
	String defaultHost = "";

	/**
	 * Passed by run() as the third argument of connectWithTimeout; connectLoop resets it to 0.
	 */
	int connectFlags = 0;
	/**
	 * Field initializers run in order, so the buffers below are sized from this initial 10000;
	 * changing it later does not resize them.
	 */
	int bufflen = 10000;
	static int counter = 0;

	/**
	 * Target queued by sendBytes; run() reconnects when it differs from the current endpoint.
	 */
	String pendingHost = "";
	int pendingPort = 0;
	int lastLocalPort = 0;

	String serverDomain = "";
	/**
	 * Counts redirects requested by sendBytes; at 5, mismatched targets are no longer redirected.
	 */
	int connectAttempts = 0;
	int timeoutCount = 0;

	URL serverUrl = null;
	SSLSocket socket = null;
	SSLSocketFactory socketFactory = null;
	InetAddress remoteAddress = null;
	InputStream input = null;
	OutputStream output = null;
	/**
	 * connectMode is the method used by the current attempt; connectType is the mode that last
	 * succeeded, and connectLoop uses it first.
	 */
	int connectMode = -1;
	int connectType = -1;
	/**
	 * tlsProtocol is the protocol for the next context; negotiatedProtocol is the one that last
	 * connected, and it overrides the setting.
	 */
	String tlsProtocol = "";
	String negotiatedProtocol = "";
	String verifyHost = "";
	long lastWarnTime = 0L;
	/**
	 * Set by sends and received packets, cleared on entering idle mode; drives run()'s active and
	 * normal mode changes.
	 */
	boolean sentSinceCheck = false;
	boolean eofReached = false;
	/**
	 * Reassembly buffer shared by parseStream, parseReceived and parseOnePacket, with recvbufflen
	 * valid bytes at the front.
	 */
	byte[] recvBuf = new byte[bufflen + 350];
	int recvbufflen = 0;
	byte[] currbuff = new byte[bufflen + 350];
	int currbufflen = 0;
	/**
	 * Holds one separator-delimited frame for parseInner; frames of 3000 bytes or more are never
	 * copied here.
	 */
	byte[] frameBuff = new byte[3200];
	int packetCount = 0;
	long lastRecvTime = 0L;
	byte[] decodeBuff = new byte[bufflen + 350];


}
