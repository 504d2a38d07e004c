package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pdu.PduWriter;
import pdu.SubmitTpdu;

/**
 * The SIP engine (RFC 3261): it keeps the signalling transport (UDP, TCP, or TLS and the tunnel
 * through TlsTransport), sends requests as client transactions with retransmission and digest
 * authentication, registers the account, runs the calls' dialogs (CallSession) and answers the
 * requests that arrive. Messages are kept as strings of bytes, a char for each byte.
 */
public class PhoneEngine {

	/**
	 * In milliseconds. UDP retransmits start at T1 and double up to T2. TIMEOUT, 64 times T1, ends
	 * a transaction that got no final answer.
	 */
	static final int T1 = 500, T2 = 4000, TIMEOUT = 32000;

	PhoneEngine2 engine = null;
	PhoneThread thread = null;
	boolean registered = false;
	boolean registering = false;
	boolean stopped = false;

	// The signalling path: the next hop is the proxy when one is set, else the server.
	int transport = 0;
	String domain = "";
	String nextHost = "";
	int nextPort = 5060;
	String localIp = "127.0.0.1";
	int localPort = 0;
	DatagramSocket udpSocket = null;
	Socket tcpSocket = null;
	TlsTransport tls = null;

	// The account of the window's fields; an unregister goes out for the one registered.
	String username = "";
	String authname = "";
	String password = "";
	String displayname = "";
	String regUser = "";
	String regAuth = "";
	// user@server of the fields at the last registration; another account registers once that one's
	// unregister is answered (registerNext).
	String regAccount = "";
	boolean registerNext = false;

	String regCallId = "";
	String regFromTag = "";
	int regCseq = 0;
	int regExpires = 0;
	long regRefreshAt = 0;
	long lastKeepAlive = 0;
	String regFailReason = "";
	String serverAgent = "";

	/**
	 * Reader threads and tick() both use this list, so it is locked on itself.
	 */
	final List<Transaction> transactions = new ArrayList<Transaction>();
	final List<CallSession> subscriptions = new ArrayList<CallSession>();
	/**
	 * Only the low 8 bits go into the SMS and RP references.
	 */
	int smsReference = 0;

	/** One request waiting for its final response. */
	class Transaction {
		String method;
		String request;
		String branch;
		String host;
		int port;
		int interval = T1;
		long nextSend;
		long deadline;
		boolean sent;
		boolean authTried;
		boolean provisional;
		CallSession cs;
	}

	PhoneEngine(PhoneEngine2 engine_, PhoneThread thread_) {
		engine = engine_;
		thread = thread_;
		engine.phoneEngine = this;
	}

	// -----------------------------------------------------------------------
	// Transport
	// -----------------------------------------------------------------------

	// Opens the signalling socket: UDP at once, TCP and TLS with the first message.
	boolean start() {
		try {
			transport = engine.transport;
			engine.startNetwork();
			engine.serverSelector.decayStats();
			if (transport == 0) {
				// The configured signalling port, else the port that the NAT check bound.
				udpSocket = new DatagramSocket(engine.signalingPort > 0 ? engine.signalingPort : engine.natBoundPort);
				localPort = udpSocket.getLocalPort();
				reader();
			}
			engine.log(3, "EVENT,sip stack started (" + transportName() + ", local port " + PhoneEngine2.intToStr(localPort) + ")");
			return true;
		} catch (Throwable e) {
			engine.logException(1, "sip stack start", e);
			return false;
		}
	}

	// The server, proxy and local address, as the window's fields and the settings say now; the
	// backup server (and its domain, when set) in place of both when the selector has chosen it.
	void route() {
		QuariVia phone = engine.phone;
		boolean backup = engine.serverSelector.serverType == ServerSelector.SRV_BACKUP;
		String server = backup ? PhoneEngine2.backupServer : phone.GetFieldServer();
		String proxy = phone.usr_proxydomainandport.length() > 0 ? phone.usr_proxydomainandport : phone.cfgproxyaddress;
		// 5061 is the default only for TLS (transport 2); UDP, TCP and the tunnels default to
		// 5060.
		int defPort = transport == 2 ? 5061 : 5060;
		domain = backup && PhoneEngine2.backupServerDomain.length() > 0 ? PhoneEngine2.backupServerDomain : engine.substringBefore(server, ":", false);
		String hop = proxy.length() > 0 && !backup ? proxy : server;
		// With checksrvrecords a server named without a port is found through its SIP SRV record.
		String srv = engine.checkSrvRecords > 0 && hop.indexOf(':') < 0 && !engine.isIpAddress(hop) ? engine.lookupSrv(hop, false, transport) : "";
		if (srv.length() > 0) hop = srv;
		nextHost = engine.substringBefore(hop, ":", false);
		// A hop without a port gets the transport's default.
		nextPort = PhoneEngine2.parseInt(engine.substringAfter(hop, ":", false), defPort);
		localIp = localAddressFor(nextHost);
		username = phone.GetFieldUsername();
		authname = phone.GetFieldAuthusername().length() > 0 ? phone.GetFieldAuthusername() : username;
		password = phone.GetFieldPwd();
		displayname = phone.GetFieldDisplayname();
		Config c = new Config();
		c.serverdomainandport = server;
		c.serveraddr = domain;
		c.serverport = PhoneEngine2.parseInt(engine.substringAfter(server, ":", false), defPort);
		c.proxyaddr = nextHost;
		c.proxyport = nextPort;
		engine.config = c;
		connect();
	}

	// TCP connects to the next hop; TLS and the tunnel (3 to 5) start their transport and give it
	// 3 s to connect.
	void connect() {
		try {
			// A new TCP connection is made when there is none, when it closed, or when the next
			// hop's port changed.
			if (transport == 1 && (tcpSocket == null || tcpSocket.isClosed() || tcpSocket.getPort() != nextPort)) {
				tcpSocket = new Socket();
				// A 10 s connect timeout.
				tcpSocket.connect(new InetSocketAddress(nextHost, nextPort), 10000);
				localPort = tcpSocket.getLocalPort();
				reader();
			} else if (transport >= 2 && tls == null) {
				engine.initTls();
				tls = new TlsTransport(this);
				// The tunnel runs over the same TLS transport.
				if (transport >= 3) new TunnelSession(engine, tls);
				tls.pendingHost = nextHost;
				tls.pendingPort = nextPort;
				tls.start();
				// Waits at most 30 × 100 ms = 3 s. If TLS is still not connected, the caller goes
				// on and the first sends may fail.
				for (int i = 0; i < 30 && !tls.connected; i++)
					PhoneEngine2.sleepMs(100);
			}
		} catch (Throwable e) {
			engine.logException(2, "sip connect", e);
		}
	}

	void stop() {
		stopped = true;
		engine.stopNetwork();
		engine.serverSelector.saveStats();
		try {
			if (udpSocket != null) udpSocket.close();
			if (tcpSocket != null) tcpSocket.close();
			if (tls != null) tls.shutdown();
			if (engine.tunnelSession != null) engine.tunnelSession.sender.requestStop();
		} catch (Throwable e) {
			engine.logException(3, "sip stack stop", e);
		}
	}

	// The address this machine uses to reach host.
	String localAddressFor(String host) {
		try (DatagramSocket s = new DatagramSocket()) {
			// Connecting a datagram socket sends nothing; it only makes the system pick the local
			// address on the route to host.
			s.connect(InetAddress.getByName(host), 9);
			return s.getLocalAddress().getHostAddress();
		} catch (Throwable e) {
			return engine.getLocalAddress();
		}
	}

	String transportName() {
		return transport == 0 ? "UDP" : transport == 1 ? "TCP" : "TLS";
	}

	// Reads the UDP datagrams or the TCP stream and hands each message to processPacket.
	void reader() {
		Thread t = new Thread("SIP" + transportName()) {
			public void run() {
				// 65536 bytes holds the largest UDP datagram.
				byte[] b = new byte[65536];
				try {
					if (udpSocket != null) {
						while (!stopped) {
							DatagramPacket p = new DatagramPacket(b, b.length);
							udpSocket.receive(p);
							processPacket(p.getAddress().getHostAddress(), p.getPort(), b, p.getLength(), localPort, 0);
						}
					} else {
						InputStream in = tcpSocket.getInputStream();
						String buffered = "";
						int n;
						while (!stopped && (n = in.read(b)) > 0) {
							// One char per byte, so the Content-Length check in splitStream counts
							// bytes.
							buffered += PhoneEngine2.bytesToText(b, 0, n);
							buffered = splitStream(buffered);
						}
					}
				} catch (Throwable e) {
					if (!stopped) engine.logException(3, "sip read", e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	// Hands each whole message of a stream to processPacket and returns what is left.
	String splitStream(String buffered) {
		// CRLF keep-alives between messages are dropped.
		buffered = buffered.replaceFirst("^(\r\n)+", "");
		int end = buffered.indexOf("\r\n\r\n");
		while (end >= 0) {
			// A missing Content-Length means an empty body.
			int length = PhoneEngine2.parseInt(header(buffered.substring(0, end + 2), "Content-Length"), 0);
			// The body has not fully arrived; the rest waits for the next read.
			if (buffered.length() < end + 4 + length) break;
			byte[] msg = PhoneEngine2.toRawBytes(buffered.substring(0, end + 4 + length));
			// A stream has a single peer, so every message is credited to the next hop.
			processPacket(nextHost, nextPort, msg, msg.length, localPort, 1);
			buffered = buffered.substring(end + 4 + length).replaceFirst("^(\r\n)+", "");
			end = buffered.indexOf("\r\n\r\n");
		}
		return buffered;
	}

	boolean send(String msg, String host, int port) {
		try {
			if (engine.logLevel >= 5) engine.log(5, "EVENT,sip send to " + host + ":" + PhoneEngine2.intToStr(port) + "\r\n" + msg);
			if (transport == 0) {
				byte[] b = PhoneEngine2.toRawBytes(msg);
				udpSocket.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
				return true;
			}
			if (transport == 1) {
				OutputStream out = tcpSocket.getOutputStream();
				out.write(PhoneEngine2.toRawBytes(msg));
				out.flush();
				return true;
			}
			if (transport >= 3) {
				// The tunnel wraps the message in a frame; msg.length() equals its byte count
				// because of the one-char-per-byte form.
				byte[] f = engine.buildFrame(PhoneEngine2.toRawBytes(msg), msg.length(), false);
				msg = PhoneEngine2.bytesToText(f, 0, f.length);
			}
			return tls.sendString(host, port, msg, null, false);
		} catch (Throwable e) {
			engine.logException(3, "sip send", e);
			return false;
		}
	}

	// -----------------------------------------------------------------------
	// Client transactions
	// -----------------------------------------------------------------------

	// Sends a request; it is sent again until a final answer or the timeout (32 s). Over TCP and
	// TLS it is only sent again while the transport could not take it.
	Transaction request(String method, String request) {
		return request(method, request, null, nextHost, nextPort);
	}

	Transaction request(String method, String request, CallSession cs, String host, int port) {
		Transaction t = new Transaction();
		t.method = method;
		t.request = request;
		t.cs = cs;
		// The top Via's branch is what responses are matched by in find().
		t.branch = param(header(request, "Via"), "branch");
		t.host = host;
		t.port = port;
		if (cs != null) cs.lastSent = request;
		// The 32 s deadline runs from the first send, whatever the retransmissions do.
		t.deadline = PhoneEngine2.nowMillis() + TIMEOUT;
		synchronized (transactions) {
			transactions.add(t);
		}
		// A failed send is only recorded; tick() tries again.
		t.sent = send(request, t.host, t.port);
		t.nextSend = PhoneEngine2.nowMillis() + t.interval;
		return t;
	}

	// Runs every 100 ms on the command thread: retransmissions, timeouts, the registration
	// refresh and the NAT keep-alive.
	synchronized void tick() {
		long now = PhoneEngine2.nowMillis();
		List<Transaction> timedOut = new ArrayList<Transaction>();
		synchronized (transactions) {
			for (Transaction t : transactions) {
				// A transaction past its deadline is ended as a 408 below.
				if (now > t.deadline) {
					timedOut.add(t);
				} else if (now >= t.nextSend && (transport == 0 || !t.sent) && !(t.provisional && t.method.equals("INVITE"))) {
					if (send(t.request, t.host, t.port)) t.sent = true;
					// UDP intervals run 500, 1000, 2000, 4000, 4000 ms. A stream retries every T1.
					t.interval = transport == 0 ? Math.min(t.interval * 2, T2) : T1;
					t.nextSend = now + t.interval;
				}
			}
			transactions.removeAll(timedOut);
		}
		// Timeouts are handled after the lock is released, so handlers can start new transactions.
		for (Transaction t : timedOut) onFinal(t, 408, "Request Timeout", "");
		for (CallSession cs : thread.sessions()) {
			if (cs.answer2xx.length() > 0 && now >= cs.next2xx) {
				// A 2xx is resent until the ACK arrives. With no ACK within 32 s of connecting,
				// the call ends with BYE.
				if (now - cs.connectTime > TIMEOUT) {
					cs.answer2xx = "";
					bye(cs);
				} else {
					send(cs.answer2xx, replyHost(cs), replyPort(cs));
					cs.interval2xx = Math.min(cs.interval2xx * 2, T2);
					cs.next2xx = now + cs.interval2xx;
				}
			}
		}
		if (registered && regRefreshAt > 0 && now >= regRefreshAt) register(2, null, -1, "", "refresh");
		// keepAliveInterval is in seconds.
		if (registered && engine.keepAliveInterval > 0 && now - lastKeepAlive > engine.keepAliveInterval * 1000L) keepAlive("");
	}

	void keepAlive(String target) {
		lastKeepAlive = PhoneEngine2.nowMillis();
		// A keep-alive is an OPTIONS when keepAliveType is set, else a bare CRLF CRLF.
		if (engine.keepAliveType > 0) options(target.length() > 0 ? target : domain);
		else send("\r\n\r\n", nextHost, nextPort);
	}

	Transaction find(String branch) {
		synchronized (transactions) {
			for (Transaction t : transactions)
				if (t.branch.equals(branch)) return t;
		}
		return null;
	}

	// -----------------------------------------------------------------------
	// Incoming messages
	// -----------------------------------------------------------------------

	// Every message that a transport receives arrives here.
	synchronized boolean processPacket(String host, int port, byte[] buf, int len, int localPort_, int transport_) {
		try {
			String msg = PhoneEngine2.bytesToText(buf, 0, len);
			// Blank messages, such as keep-alives, need no answer.
			if (msg.trim().length() < 1) return true;
			if (engine.logLevel >= 5) engine.log(5, "EVENT,sip received from " + host + ":" + PhoneEngine2.intToStr(port) + "\r\n" + msg);
			engine.lastNetworkActivityTime = engine.lastReceiveTime = PhoneEngine2.now();
			if (msg.startsWith("SIP/2.0")) return onResponse(msg);
			onRequest(msg, host, port);
			return true;
		} catch (Throwable e) {
			engine.logException(2, "sip process", e);
			return false;
		}
	}

	boolean onResponse(String msg) {
		// The status code sits at chars 8 to 10: "SIP/2.0 200 OK" gives 200.
		int code = PhoneEngine2.parseInt(msg.substring(8, 11), 0);
		String reason = engine.substringBefore(msg.substring(12), "\r\n", false).trim();
		Transaction t = find(param(header(msg, "Via"), "branch"));
		// No transaction matches once the first final answer removed it. A repeated 2xx to an
		// INVITE still gets its ACK again.
		if (t == null) {
			// A 2xx to an INVITE comes again until it is acknowledged.
			CallSession cs = thread.findSession(header(msg, "Call-ID"));
			if (cs != null && code >= 200 && code < 300 && header(msg, "CSeq").endsWith("INVITE")) ack(cs, msg, null);
			return false;
		}
		if (t.cs != null) t.cs.lastReceived = msg;
		if (code < 200) {
			// Marks the INVITE so tick() stops resending it.
			t.provisional = true;
			if (t.method.equals("INVITE") && t.cs.state < CallSession.CONNECTED) onProvisional(t.cs, code, msg);
			return true;
		}
		synchronized (transactions) {
			transactions.remove(t);
		}
		// Every final answer to an INVITE is ACKed, a 401 or 407 too, before the request goes out
		// again with credentials.
		if (t.method.equals("INVITE")) ack(t.cs, msg, t);
		// Each request answers one challenge only; a second 401 or 407 ends it through onFinal.
		if ((code == 401 || code == 407) && !t.authTried) {
			String auth = authorize(msg, t);
			if (auth.length() > 0) {
				resend(t, auth);
				return true;
			}
		}
		onFinal(t, code, reason, msg);
		return true;
	}

	// The same request again with the answer to the challenge, a new branch and CSeq + 1.
	void resend(Transaction t, String auth) {
		// Old credentials are removed before the new ones are added.
		String req = t.request.replaceAll("(?m)^(Authorization|Proxy-Authorization):.*\r\n", "");
		// The CSeq number goes up by one; a missing number is taken as 1, giving 2.
		int cseq = PhoneEngine2.parseInt(engine.substringBefore(header(req, "CSeq"), " ", false), 1) + 1;
		if (t.method.equals("REGISTER")) regCseq = cseq;
		req = req.replaceFirst("(?m)^CSeq: \\d+", "CSeq: " + PhoneEngine2.intToStr(cseq));
		// A new branch makes this a new transaction; the old one was already removed.
		req = req.replaceFirst(";branch=[^;\r\n]*", ";branch=" + newBranch());
		// The header goes before the blank line that ends the headers.
		req = req.replaceFirst("\r\n\r\n", "\r\n" + auth + "\r\n\r\n");
		if (t.cs != null) t.cs.localCseq = cseq;
		Transaction again = request(t.method, req, t.cs, t.host, t.port);
		again.authTried = true;
		// A CANCEL or a later re-INVITE must refer to the authenticated INVITE.
		if (t.cs != null && t.method.equals("INVITE")) t.cs.inviteTransaction = again;
	}

	// The Authorization header for the challenge in msg, or "" when there is none to answer.
	String authorize(String msg, Transaction t) {
		String challenge = header(msg, "WWW-Authenticate");
		String name = "WWW-Authenticate";
		if (challenge.length() < 1) {
			challenge = header(msg, "Proxy-Authenticate");
			name = "Proxy-Authenticate";
		}
		// With no auth name there is no answer, and the 401 or 407 ends the request.
		if (challenge.length() < 1 || authname.length() < 1) return "";
		// The URI of the digest is the Request-URI, the second token of the request line.
		String uri = engine.substringBefore(engine.substringAfter(t.request, " ", false), " ", false);
		return engine.digestAuth(name + ": " + challenge, uri, t.method, authname, password);
	}

	void onFinal(Transaction t, int code, String reason, String msg) {
		String text = PhoneEngine2.intToStr(code) + " " + reason;
		if (t.method.equals("REGISTER")) onRegisterAnswer(t, code, reason, msg);
		else if (t.method.equals("OPTIONS")) engine.sendToApi("CAPABILITY," + PhoneEngine2.intToStr(code) + "," + reason + "," + header(msg, "Allow"));
		else if (t.method.equals("INVITE")) onInviteAnswer(t.cs, code, text, msg);
		else if (t.method.equals("BYE")) thread.finish(t.cs, t.cs.discReason);
		else if (t.method.equals("REFER")) engine.sendToApi("TRANSFER," + PhoneEngine2.intToStr(t.cs.line) + "," + text);
		else if (t.method.equals("INFO") || t.method.equals("MESSAGE")) engine.sendToApi(t.method + "," + PhoneEngine2.intToStr(t.cs == null ? -1 : t.cs.line) + "," + text);
		else if (t.method.equals("SUBSCRIBE") && code < 300) {
			// The remote tag is taken from the first 2xx only.
			if (t.cs.remoteTag.length() < 1) t.cs.remoteTag = param(header(msg, "To"), "tag");
			if (header(msg, "Contact").length() > 0) t.cs.remoteTarget = uriOf(header(msg, "Contact"));
		}
	}

	// Requests from the server or a peer.
	void onRequest(String msg, String host, int port) {
		String method = engine.substringBefore(msg, " ", false);
		CallSession cs = thread.findSession(header(msg, "Call-ID"));
		if (cs != null) cs.lastReceived = msg;
		engine.lastReceivedMessages.put(method, msg);
		CallSession sub = null;
		// The last subscription with this Call-ID wins.
		for (CallSession s : subscriptions)
			if (s.callId.equals(header(msg, "Call-ID"))) sub = s;
		if (method.equals("NOTIFY") && sub != null) {
			reply(msg, 200, "OK", "", host, port);
			onNotify(sub, msg);
		} else if (method.equals("MESSAGE")) onMessage(msg, host, port);
		else if (method.equals("INVITE") && cs == null) onInvite(msg, host, port);
		else if (method.equals("INVITE") && cs.state == CallSession.FINISHED && !isRepeat(cs, msg)) reply(msg, 481, "Call/Transaction Does Not Exist", "", host, port);
		else if (method.equals("INVITE") && (cs.state == CallSession.INCOMING || cs.state == CallSession.FINISHED)) send(cs.lastSent, host, port);
		else if (method.equals("INVITE")) onReinvite(cs, msg, host, port);
		else if (method.equals("ACK")) onAck(cs, msg);
		else if (method.equals("BYE") && cs != null) {
			reply(msg, 200, "OK", "", host, port);
			thread.finish(cs, "Call finished by peer");
		} else if (method.equals("CANCEL") && cs != null && cs.state == CallSession.INCOMING) {
			reply(msg, 200, "OK", "", host, port);
			respond(cs, 487, "Request Terminated", "", "");
			thread.finish(cs, "Call cancelled by peer");
		} else if (method.equals("OPTIONS")) reply(msg, 200, "OK", "Allow: " + allow() + "\r\nAccept: application/sdp\r\n", host, port);
		else if (method.equals("NOTIFY") || method.equals("INFO") && cs != null) {
			reply(msg, 200, "OK", "", host, port);
			// A DTMF relay body carries the digit as Signal=.
			String signal = engine.extractBetween(body(msg), "Signal=", "\r\n", true).trim();
			if (method.equals("INFO") && signal.length() > 0) engine.sendToApi("DTMF," + PhoneEngine2.intToStr(cs.line) + "," + signal);
			if (method.equals("NOTIFY") && cs != null) {
				engine.sendToApi("TRANSFER," + PhoneEngine2.intToStr(cs.line) + "," + body(msg).trim());
				// Once the peer reached the transfer target, this side leaves the call.
				if (body(msg).startsWith("SIP/2.0 2") && engine.disconOnTransfer > 0) bye(cs);
			}
		} else if (cs == null && (method.equals("BYE") || method.equals("CANCEL") || method.equals("INFO"))) reply(msg, 481, "Call/Transaction Does Not Exist", "", host, port);
		else reply(msg, 501, "Not Implemented", "", host, port);
	}

	// The call's INVITE sent again (same branch and CSeq), whose last answer is sent again.
	boolean isRepeat(CallSession cs, String msg) {
		// A repeat means a response was already sent and the INVITE carries the same CSeq and
		// branch as the stored one.
		return cs.lastSent.startsWith("SIP/2.0") && header(msg, "CSeq").equals(header(cs.invite, "CSeq"))
				&& param(header(msg, "Via"), "branch").equals(param(header(cs.invite, "Via"), "branch"));
	}

	void reply(String req, int code, String reason, String extra, String host, int port) {
		send(response(req, code, reason, extra, newTag(), ""), host, port);
	}

	// A response to req; a To without a tag gets toTag.
	String response(String req, int code, String reason, String extra, String toTag, String sdp) {
		StringBuilder r = new StringBuilder("SIP/2.0 " + PhoneEngine2.intToStr(code) + " " + reason + "\r\n");
		// Via and Record-Route lines are copied in their order; copying stops at the blank line
		// that ends the headers.
		for (String line : req.split("\r\n")) {
			String lower = line.toLowerCase(PhoneEngine2.locale);
			if (lower.length() < 1) break;
			if (lower.startsWith("via:") || lower.startsWith("v:") || lower.startsWith("record-route:")) r.append(line).append("\r\n");
		}
		String to = header(req, "To");
		// The tag is added only when the To has none, so a repeated answer keeps the same tag.
		if (to.indexOf(";tag=") < 0) to += ";tag=" + toTag;
		r.append("From: ").append(header(req, "From")).append("\r\n");
		r.append("To: ").append(to).append("\r\n");
		r.append("Call-ID: ").append(header(req, "Call-ID")).append("\r\n");
		r.append("CSeq: ").append(header(req, "CSeq")).append("\r\n");
		r.append("User-Agent: ").append(userAgent()).append("\r\n");
		// A Contact is needed only in a 2xx to an INVITE, where it gives the peer the dialog's
		// target.
		if (code >= 200 && code < 300 && header(req, "CSeq").endsWith("INVITE")) r.append("Contact: ").append(contact()).append("\r\n");
		r.append(extra);
		return r.append(content("application/sdp", sdp)).toString();
	}

	// A message is a string of bytes (one char a byte): a body of text goes in as its UTF-8 bytes
	// (raw), and comes out with text.
	static String content(String type, String body) {
		// Content-Length counts chars, which are bytes in this one-char-per-byte form.
		if (body.length() < 1) return "Content-Length: 0\r\n\r\n";
		return "Content-Type: " + type + "\r\nContent-Length: " + PhoneEngine2.intToStr(body.length()) + "\r\n\r\n" + body;
	}

	static String raw(String text) {
		// Text becomes its UTF-8 bytes, one char each; for example, "é" becomes two chars.
		return PhoneEngine2.bytesToText(PhoneEngine2.toBytes(text), 0, PhoneEngine2.toBytes(text).length);
	}

	static String text(String raw) {
		byte[] b = PhoneEngine2.toRawBytes(raw);
		return PhoneEngine2.bytesToString(b, 0, b.length);
	}

	static String body(String msg) {
		int i = msg.indexOf("\r\n\r\n");
		return i < 0 ? "" : msg.substring(i + 4);
	}

	// -----------------------------------------------------------------------
	// Calls
	// -----------------------------------------------------------------------

	// A number (2000), user@host[:port], or a sip: URI; a number goes to the server's domain.
	String targetUri(String target) {
		target = target.trim();
		if (target.startsWith("sip:") || target.startsWith("sips:")) return target;
		// A bare number gets the techPrefix and the server's domain.
		if (target.indexOf('@') < 0) target = engine.techPrefix + target + "@" + domain;
		return "sip:" + target;
	}

	// host:port of a URI or name-addr (5060 when the URI names none).
	static String hostPort(String uri) {
		// "<sip:bob@host:5070;lr>" gives "host:5070"; "sip:bob@host" gives "host:5060".
		String hp = uri.replaceAll(".*<", "").replaceAll(">.*", "").replaceFirst("^sips?:", "");
		// Without '@', indexOf gives -1 and the whole string is kept.
		hp = hp.substring(hp.indexOf('@') + 1).split("[;?>]")[0];
		return hp.indexOf(':') < 0 ? hp + ":5060" : hp;
	}

	static String uriOf(String nameAddr) {
		return nameAddr.indexOf('<') >= 0 ? nameAddr.replaceAll(".*<", "").replaceAll(">.*", "") : nameAddr.split(";")[0].trim();
	}

	// In a dialog, requests go to the first route, else to the peer's contact; before the peer
	// answered, and over TCP and TLS, they go to the server.
	String dialogHop(CallSession cs) {
		// Any stream transport sends to the next hop. On UDP the next hop is used until the peer's
		// tag is known, as long as a next hop is set.
		if (transport != 0 || cs.remoteTag.length() < 1 && nextHost.length() > 0) return nextHost + ":" + PhoneEngine2.intToStr(nextPort);
		// The first Route entry wins over the peer's Contact.
		return hostPort(cs.routeSet.length() > 0 ? cs.routeSet.split(",")[0] : cs.remoteTarget);
	}

	String replyHost(CallSession cs) { return cs.replyHost; }
	int replyPort(CallSession cs) { return cs.replyPort; }

	// An outgoing call: INVITE with the SDP offer, to the server (or to the host the target names
	// when no server is set).
	void invite(CallSession cs, String target) {
		route();
		String uri = targetUri(target);
		cs.incoming = false;
		cs.callId = newTag() + newTag() + "@" + localIp;
		cs.localTag = newTag();
		cs.localUri = "sip:" + username + "@" + domain;
		cs.remoteUri = uri;
		cs.remoteTarget = uri;
		cs.endpointName = engine.substringBefore(uri.replaceFirst("^sips?:", ""), "@", false);
		cs.localCseq = 1;
		// The RTP port must be open before the SDP offer can carry it.
		openRtp(cs);
		String uui = engine.sipUui.length() > 0 ? "User-to-User: " + engine.sipUui + "\r\n" : "";
		String extra = (engine.customSipHeaders.length() > 0 ? engine.customSipHeaders + "\r\n" : "") + cs.extraHeaders + uui;
		String req = "INVITE " + uri + " SIP/2.0\r\n"
				+ via()
				+ "Max-Forwards: 70\r\n"
				+ "From: " + nameAddr(cs.localUri) + ";tag=" + cs.localTag + "\r\n"
				+ "To: <" + uri + ">\r\n"
				+ "Call-ID: " + cs.callId + "\r\n"
				+ "CSeq: 1 INVITE\r\n"
				+ "Contact: " + contact() + "\r\n"
				+ "Allow: " + allow() + "\r\n"
				+ "User-Agent: " + userAgent() + "\r\n"
				+ extra
				+ content("application/sdp", sdp(cs, "sendrecv"));
		// The INVITE is kept for CANCEL, for the resend check and for re-INVITEs.
		cs.invite = req;
		engine.lastSentInvite = req;
		cs.state = CallSession.CALLING;
		thread.lineStatus(cs);
		// With no server set, the request goes straight to the host named in the URI.
		String hop = nextHost.length() > 0 ? nextHost + ":" + PhoneEngine2.intToStr(nextPort) : hostPort(uri);
		cs.inviteTransaction = request("INVITE", req, cs, engine.substringBefore(hop, ":", false), PhoneEngine2.parseInt(engine.substringAfter(hop, ":", false), 5060));
	}

	void onProvisional(CallSession cs, int code, String msg) {
		String sdp = body(msg);
		if (sdp.length() > 0) useSdp(cs, sdp);
		cs.remoteTag = param(header(msg, "To"), "tag");
		// 100 gives TRYING and 183 with SDP gives EARLY; every other 1xx gives RINGING.
		cs.state = code == 100 ? CallSession.TRYING : code == 183 && sdp.length() > 0 ? CallSession.EARLY : CallSession.RINGING;
		thread.lineStatus(cs);
	}

	// The final answer to an INVITE: a 2xx starts (or updates) the call, the rest ends it, or,
	// for a re-INVITE, leaves it as it was.
	void onInviteAnswer(CallSession cs, int code, String text, String msg) {
		// A call that is already connected means this answers a re-INVITE.
		boolean reinvite = cs.connected();
		if (code >= 200 && code < 300) {
			useSdp(cs, body(msg));
			if (!reinvite) {
				cs.connectTime = PhoneEngine2.nowMillis();
				cs.state = CallSession.CONNECTED;
				thread.lineStatus(cs);
				thread.startMedia(cs);
			}
		} else if (!reinvite) {
			thread.finish(cs, text);
		} else {
			engine.sendToApi("STATUS," + PhoneEngine2.intToStr(cs.line) + ",re-INVITE failed (" + text + ")");
		}
		// After a re-INVITE, the video offered in it starts or is dropped.
		if (reinvite) cs.videoAnswered();
	}

	// ACK: for a 2xx a new request to the peer; for the rest the same branch as the INVITE.
	void ack(CallSession cs, String response, Transaction t) {
		int code = PhoneEngine2.parseInt(response.substring(8, 11), 0);
		String cseq = engine.substringBefore(header(response, "CSeq"), " ", false);
		if (code >= 200 && code < 300) {
			// The dialog's tag, target and route come from the first 2xx only.
			if (!cs.connected()) {
				cs.remoteTag = param(header(response, "To"), "tag");
				cs.remoteTarget = uriOf(header(response, "Contact"));
				// The caller's route set is the Record-Route list reversed (RFC 3261 12.1.2).
				cs.routeSet = reverse(allHeaders(response, "Record-Route"));
			}
			String hop = dialogHop(cs);
			String to = header(response, "To");
			send("ACK " + cs.remoteTarget + " SIP/2.0\r\n"
					+ via()
					+ "Max-Forwards: 70\r\n"
					+ routes(cs)
					+ "From: " + header(response, "From") + "\r\n"
					+ "To: " + to + "\r\n"
					+ "Call-ID: " + cs.callId + "\r\n"
					+ "CSeq: " + cseq + " ACK\r\n"
					+ "Content-Length: 0\r\n\r\n", engine.substringBefore(hop, ":", false), PhoneEngine2.parseInt(engine.substringAfter(hop, ":", false), 5060));
		} else if (t != null) {
			String req = t.request;
			send("ACK " + engine.substringBefore(engine.substringAfter(req, " ", false), " ", false) + " SIP/2.0\r\n"
					+ "Via: " + header(req, "Via") + "\r\n"
					+ "Max-Forwards: 70\r\n"
					+ "From: " + header(req, "From") + "\r\n"
					+ "To: " + header(response, "To") + "\r\n"
					+ "Call-ID: " + cs.callId + "\r\n"
					+ "CSeq: " + cseq + " ACK\r\n"
					+ "Content-Length: 0\r\n\r\n", t.host, t.port);
		}
	}

	// A new call comes in: 100 and 180, then the window and the API hear of it.
	void onInvite(String msg, String host, int port) {
		CallSession cs = thread.newSession();
		// With no free line the caller gets 486.
		if (cs == null) {
			reply(msg, 486, "Busy Here", "", host, port);
			return;
		}
		cs.incoming = true;
		cs.invite = msg;
		engine.lastRecInvite = msg;
		cs.lastReceived = msg;
		cs.replyHost = host;
		cs.replyPort = port;
		cs.callId = header(msg, "Call-ID");
		cs.localTag = newTag();
		cs.remoteTag = param(header(msg, "From"), "tag");
		cs.localUri = uriOf(header(msg, "To"));
		cs.remoteUri = uriOf(header(msg, "From"));
		cs.remoteTarget = uriOf(header(msg, "Contact"));
		// The callee's route set keeps the Record-Route order.
		cs.routeSet = allHeaders(msg, "Record-Route");
		cs.endpointName = engine.substringBefore(cs.remoteUri.replaceFirst("^sips?:", ""), "@", false);
		// The blacklist matches whole comma-separated entries only.
		if (("," + engine.blacklist + ",").contains("," + cs.endpointName + ",")) {
			respond(cs, 603, "Decline", "", "");
			thread.finish(cs, "Blacklisted");
			return;
		}
		// The display name is the text between the first pair of quotes of the From.
		cs.displayName = header(msg, "From").indexOf('"') >= 0 ? text(header(msg, "From").replaceAll("^[^\"]*\"([^\"]*)\".*", "$1")) : "";
		// The callee's own requests in this dialog start at CSeq 1.
		cs.localCseq = 0;
		useSdp(cs, body(msg));
		openRtp(cs);
		// route() runs after the call is set up; it reads the account fields and the server used
		// by later replies.
		route();
		reply(msg, 100, "Trying", "", host, port);
		cs.state = CallSession.INCOMING;
		// Forward-always answers 302 before any ringing.
		if (engine.callForwardAlways.length() > 0) {
			forward(cs, engine.callForwardAlways);
			return;
		}
		if (engine.rejectOnBusy && thread.hasCallInProgressExcept(cs)) {
			reject(cs, 486, "Busy Here");
			return;
		}
		respond(cs, 180, "Ringing", "", "");
		thread.lineStatus(cs);
		if (engine.autoAnswer || engine.enableAutoAccept >= 3) accept(cs);
	}

	// The peer changes the call (hold, unhold): the answer follows its direction.
	void onReinvite(CallSession cs, String msg, String host, int port) {
		cs.invite = msg;
		cs.replyHost = host;
		cs.replyPort = port;
		String offer = body(msg);
		if (offer.length() > 0) useSdp(cs, offer);
		String dir = direction(offer);
		// A peer's sendonly is answered recvonly and inactive stays inactive. Otherwise the answer
		// is sendonly while this side holds, else sendrecv.
		String answer = dir.equals("sendonly") ? "recvonly" : dir.equals("inactive") ? "inactive" : cs.state == CallSession.HOLD ? "sendonly" : "sendrecv";
		// Only CONNECTED and HELD change here; a hold by this side stays.
		if (cs.state == CallSession.CONNECTED || cs.state == CallSession.HELD) cs.state = answer.equals("sendrecv") ? CallSession.CONNECTED : CallSession.HELD;
		respond(cs, 200, "OK", "", sdp(cs, answer));
		thread.lineStatus(cs);
	}

	void onAck(CallSession cs, String msg) {
		// An ACK with no 2xx waiting, such as one for a non-2xx answer, changes nothing.
		if (cs == null || cs.answer2xx.length() < 1) return;
		cs.answer2xx = "";
		if (cs.state == CallSession.CONNECTING) {
			cs.state = CallSession.CONNECTED;
			thread.lineStatus(cs);
			thread.startMedia(cs);
		}
	}

	// A response to the call's last INVITE; a 2xx is sent again until the ACK comes.
	void respond(CallSession cs, int code, String reason, String extra, String sdp) {
		// The response takes its Via, CSeq and tags from the INVITE now stored for the call.
		String r = response(cs.invite, code, reason, extra, cs.localTag, sdp);
		cs.lastSent = r;
		send(r, cs.replyHost, cs.replyPort);
		if (code >= 200 && code < 300) {
			cs.answer2xx = r;
			cs.interval2xx = T1;
			cs.next2xx = PhoneEngine2.nowMillis() + T1;
		}
	}

	void accept(CallSession cs) {
		if (cs.state != CallSession.INCOMING) return;
		// The call stays CONNECTING until the ACK comes; onAck then starts the media.
		cs.state = CallSession.CONNECTING;
		cs.connectTime = PhoneEngine2.nowMillis();
		respond(cs, 200, "OK", "", sdp(cs, "sendrecv"));
		thread.lineStatus(cs);
	}

	void reject(CallSession cs, int code, String reason) {
		respond(cs, code, reason, "", "");
		thread.finish(cs, "Rejected (" + PhoneEngine2.intToStr(code) + " " + reason + ")");
	}

	// 302: the caller is sent on to target.
	void forward(CallSession cs, String target) {
		respond(cs, 302, "Moved Temporarily", "Contact: <" + targetUri(target) + ">\r\n", "");
		thread.finish(cs, "Forwarded to " + target);
	}

	// Ends the call as its state allows: CANCEL before an answer, BYE after, a decline when
	// it rings here.
	void hangup(CallSession cs) {
		// An outgoing call below CONNECTING has no answer yet, so it is cancelled.
		if (cs.state == CallSession.INCOMING) reject(cs, 603, "Decline");
		else if (!cs.incoming && cs.state < CallSession.CONNECTING) cancel(cs);
		else if (cs.state < CallSession.DISCONNECTING) bye(cs);
	}

	void cancel(CallSession cs) {
		Transaction t = cs.inviteTransaction;
		cs.discReason = "Call cancelled";
		// A CANCEL may go only after a provisional answer. Before one, the call ends here and its
		// INVITE is no longer resent.
		if (t == null || !t.provisional) {
			thread.finish(cs, cs.discReason);
			if (t != null) synchronized (transactions) {
				transactions.remove(t);
			}
			return;
		}
		String inv = t.request;
		// The CANCEL reuses the INVITE's Request-URI, Via branch and CSeq number.
		request("CANCEL", "CANCEL " + engine.substringBefore(engine.substringAfter(inv, " ", false), " ", false) + " SIP/2.0\r\n"
				+ "Via: " + header(inv, "Via") + "\r\n"
				+ "Max-Forwards: 70\r\n"
				+ "From: " + header(inv, "From") + "\r\n"
				+ "To: " + header(inv, "To") + "\r\n"
				+ "Call-ID: " + cs.callId + "\r\n"
				+ "CSeq: " + engine.substringBefore(header(inv, "CSeq"), " ", false) + " CANCEL\r\n"
				+ "Content-Length: 0\r\n\r\n", cs, t.host, t.port);
	}

	void bye(CallSession cs) {
		cs.state = CallSession.DISCONNECTING;
		cs.discReason = "Call finished";
		thread.lineStatus(cs);
		dialogRequest(cs, "BYE", "", "", "");
	}

	// Hold sends the offer sendonly, unhold sendrecv (re-INVITE).
	void hold(CallSession cs, boolean on) {
		cs.state = on ? CallSession.HOLD : CallSession.CONNECTED;
		// The re-INVITE is stored as the call's INVITE, so later responses match it.
		cs.invite = dialogRequest(cs, "INVITE", "", "application/sdp", sdp(cs, on ? "sendonly" : "sendrecv")).request;
		engine.lastSentInvite = cs.invite;
		thread.lineStatus(cs);
	}

	// A video stream for the call, from a port of its own (video_port, else any): a re-INVITE offers
	// it beside the audio, as hold does.
	void addVideo(CallSession cs, int type) {
		try {
			cs.video = new VideoEndpoint(type, publicAddress(), engine.videoPort);
		} catch (Throwable e) {
			engine.logException(2, "video port", e);
			return;
		}
		// The re-INVITE that offers video keeps the current hold state.
		hold(cs, cs.state == CallSession.HOLD);
	}

	// Blind transfer: REFER to target; the peer's NOTIFYs report how it goes.
	void refer(CallSession cs, String target) {
		dialogRequest(cs, "REFER", "Refer-To: <" + targetUri(target) + ">\r\nReferred-By: <" + cs.localUri + ">\r\n", "", "");
	}

	Transaction info(CallSession cs, String type, String body) {
		return dialogRequest(cs, "INFO", "", type, body);
	}

	// A request within the call's dialog, CSeq + 1.
	Transaction dialogRequest(CallSession cs, String method, String extra, String type, String body) {
		// The CSeq is raised before the request is built; sdp() also reads localCseq for the o=
		// version.
		cs.localCseq++;
		String req = method + " " + cs.remoteTarget + " SIP/2.0\r\n"
				+ via()
				+ "Max-Forwards: 70\r\n"
				+ routes(cs)
				+ "From: " + nameAddr(cs.localUri) + ";tag=" + cs.localTag + "\r\n"
				+ "To: <" + cs.remoteUri + ">" + (cs.remoteTag.length() > 0 ? ";tag=" + cs.remoteTag : "") + "\r\n"
				+ "Call-ID: " + cs.callId + "\r\n"
				+ "CSeq: " + PhoneEngine2.intToStr(cs.localCseq) + " " + method + "\r\n"
				+ "Contact: " + contact() + "\r\n"
				+ "User-Agent: " + userAgent() + "\r\n"
				+ extra + cs.extraHeaders
				+ content(type, body);
		String hop = dialogHop(cs);
		Transaction t = request(method, req, cs, engine.substringBefore(hop, ":", false), PhoneEngine2.parseInt(engine.substringAfter(hop, ":", false), 5060));
		if (method.equals("INVITE")) cs.inviteTransaction = t;
		return t;
	}

	String routes(CallSession cs) {
		return cs.routeSet.length() > 0 ? "Route: " + cs.routeSet + "\r\n" : "";
	}

	// Every value of the headers of that name, in order, comma-separated.
	static String allHeaders(String msg, String name) {
		StringBuilder b = new StringBuilder();
		for (String line : msg.split("\r\n")) {
			if (line.length() < 1) break;
			// Only full header names match, not compact forms. name.length() + 1 skips "Name:".
			if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) b.append(b.length() > 0 ? "," : "").append(line.substring(name.length() + 1).trim());
		}
		return b.toString();
	}

	static String reverse(String list) {
		if (list.length() < 1) return list;
		// Entries split on commas, so a comma inside an entry would split it.
		String[] parts = list.split(",");
		StringBuilder b = new StringBuilder();
		for (int i = parts.length - 1; i >= 0; i--)
			b.append(b.length() > 0 ? "," : "").append(parts[i].trim());
		return b.toString();
	}

	// -----------------------------------------------------------------------
	// SDP (RFC 4566): one audio stream, PCMA, PCMU, GSM and telephone-event, and the video
	// stream that addVideo adds
	// -----------------------------------------------------------------------

	// The call's RTP port: rtpport, stepped by incrtpport past each port that another call holds
	// (any free port when rtpport is 0).
	void openRtp(CallSession cs) {
		for (int i = 0; cs.rtpSocket == null; i++) {
			try {
				// Tries rtpport, then rtpport + incrtpport and so on: with 4000 and 2 that is
				// 4000, 4002, 4004.
				cs.rtpSocket = new DatagramSocket(engine.rtpPort > 0 ? engine.rtpPort + i * engine.incRtpPort : 0);
				cs.localRtpPort = cs.rtpSocket.getLocalPort();
			} catch (Throwable e) {
				// After as many extra tries as there are lines, the failure is logged and the call
				// has no RTP socket.
				if (i < thread.lines.length) continue;
				engine.logException(2, "rtp port", e);
				return;
			}
		}
	}

	// The codecs to offer, by name: those the codec setting names (OPUS, G7221, PCMA, PCMU, GSM) when
	// it is set, else each whose use setting is on; prefcodec goes first.
	List<String> codecs() {
		List<String> names = new ArrayList<String>();
		if (engine.codec.length() > 0) names.addAll(Arrays.asList(engine.codec.toUpperCase().split("[,; ]+")));
		else {
			if (engine.useOpus > 0) names.add("OPUS");
			if (engine.useG7221 > 0) names.add("G7221");
			if (engine.usePcma > 0) names.add("PCMA");
			if (engine.usePcmu > 0) names.add("PCMU");
			if (engine.useGsm > 0) names.add("GSM");
		}
		// prefcodec moves to the front only if it is already in the list.
		if (names.remove(engine.prefCodec.toUpperCase())) names.add(0, engine.prefCodec.toUpperCase());
		// Names this phone cannot send are dropped.
		names.retainAll(Arrays.asList("OPUS", "G7221", "PCMA", "PCMU", "GSM"));
		return names;
	}

	// The static payload types, g7221payload for G.722.1 and opuspayload for opus.
	int payloadOf(String codec) {
		// Any other name gets opuspayload; codecs() yields only the five known names.
		return codec.equals("PCMA") ? 8 : codec.equals("PCMU") ? 0 : codec.equals("GSM") ? 3 : codec.equals("G7221") ? engine.g7221Payload : engine.opusPayload;
	}

	static String rtpmap(String codec) {
		return codec.equals("OPUS") ? "opus/48000/2" : codec.equals("G7221") ? "G7221/16000" : codec + "/8000";
	}

	// An offer with every codec of this phone, or, once a codec is agreed, that one; then
	// telephone-event.
	String sdp(CallSession cs, String direction) {
		List<String> offer = cs.codec.length() > 0 ? Arrays.asList(cs.codec) : codecs();
		// A first offer uses 101 for telephone-event. Once a codec is agreed, the peer's number is
		// used, or none (-1) when the peer offered none.
		int dtmf = cs.codec.length() > 0 ? cs.dtmfPayload : 101;
		StringBuilder m = new StringBuilder(), a = new StringBuilder();
		for (String c : offer) {
			// The agreed codec keeps the payload number the peer gave it.
			int p = c.equals(cs.codec) ? cs.payload : payloadOf(c);
			m.append(' ').append(p);
			a.append("a=rtpmap:").append(p).append(' ').append(rtpmap(c)).append("\r\n");
			if (c.equals("G7221")) a.append("a=fmtp:").append(p).append(" bitrate=").append(engine.g7221Bitrate).append("\r\n");
		}
		if (dtmf >= 0) {
			m.append(' ').append(dtmf);
			// Events 0 to 16 cover the 16 DTMF digits and flash.
			a.append("a=rtpmap:").append(dtmf).append(" telephone-event/8000\r\na=fmtp:").append(dtmf).append(" 0-16\r\n");
		}
		return "v=0\r\n"
				+ "o=- " + (cs.callId.hashCode() & 0x7fffffff) + " " + PhoneEngine2.intToStr(cs.localCseq + 1) + " IN IP4 " + publicAddress() + "\r\n"
				+ "s=" + PhoneEngine2.productName + "\r\n"
				+ "c=IN IP4 " + publicAddress() + "\r\n"
				+ "t=0 0\r\n"
				+ "m=audio " + PhoneEngine2.intToStr(cs.localRtpPort) + " RTP/AVP" + m + "\r\n"
				+ a + "a=" + direction + "\r\n"
				+ videoSdp(cs, direction);
	}

	// The video codecs to offer: those that video_codec names (H264 when it is not set), the
	// prefvcodec first.
	List<String> videoCodecs() {
		List<String> names = new ArrayList<String>(Arrays.asList((engine.videoCodec.length() > 0 ? engine.videoCodec : "H264").toUpperCase().split("[,; ]+")));
		if (names.remove(engine.prefVideoCodec.toUpperCase())) names.add(0, engine.prefVideoCodec.toUpperCase());
		names.retainAll(PhoneEngine2.VIDEO_CODECS);
		return names;
	}

	// The call's video stream once addVideo asked for it: every video codec, or the one agreed.
	String videoSdp(CallSession cs, String direction) {
		if (cs.video == null) return "";
		StringBuilder m = new StringBuilder(), a = new StringBuilder();
		for (String c : cs.video.codec.length() > 0 ? Arrays.asList(cs.video.codec) : videoCodecs()) {
			int p = engine.getPayloadType(c);
			m.append(' ').append(p);
			a.append("a=rtpmap:").append(p).append(' ').append(c).append("/90000\r\n");
			// H264 is offered in packetization mode 1.
			if (c.equals("H264")) a.append("a=fmtp:").append(p).append(" packetization-mode=1\r\n");
		}
		return "m=video " + PhoneEngine2.intToStr(cs.video.localPort) + " RTP/AVP" + m + "\r\n" + a + "a=" + direction + "\r\n";
	}

	// The peer's address and port, and the first codec of its list that this phone knows, by its
	// rtpmap name or its static payload type; its video section goes to useVideoSdp.
	void useSdp(CallSession cs, String sdp) {
		if (sdp.length() < 1) return;
		cs.remoteSdp = sdp;
		Map<String, String> names = new HashMap<String, String>();
		String[] m = null;
		boolean video = false;
		for (String line : sdp.split("\r?\n")) {
			// An m= line starts a section; lines of the video section are skipped here.
			video = line.startsWith("m=") ? line.startsWith("m=video ") : video;
			if (video) continue;
			// Only IPv4 is read; the last c= before the video section wins.
			if (line.startsWith("c=IN IP4 ")) cs.remoteRtpHost = line.substring(9).trim();
			if (line.startsWith("m=audio ")) m = line.substring(8).trim().split(" ");
			// "a=rtpmap:96 opus/48000/2" maps "96" to "OPUS".
			if (line.startsWith("a=rtpmap:")) names.put(line.substring(9).split(" ")[0], line.replaceFirst("^[^ ]* ", "").split("/")[0].trim().toUpperCase());
		}
		useVideoSdp(cs, sdp);
		if (m == null) return;
		// m=audio holds the port, then the protocol, then the formats from index 2 on.
		cs.remoteRtpPort = PhoneEngine2.parseInt(m[0], 0);
		List<String> mine = codecs();
		cs.codec = "";
		cs.payload = cs.dtmfPayload = -1;
		for (int i = 2; i < m.length; i++) {
			// Formats without an rtpmap are known only by static type: 8 PCMA, 0 PCMU, 3 GSM.
			String n = names.containsKey(m[i]) ? names.get(m[i]) : m[i].equals("8") ? "PCMA" : m[i].equals("0") ? "PCMU" : m[i].equals("3") ? "GSM" : "";
			if (n.equals("TELEPHONE-EVENT")) cs.dtmfPayload = PhoneEngine2.parseInt(m[i], -1);
			else if (cs.codec.length() < 1 && mine.contains(n)) {
				cs.codec = n;
				cs.payload = PhoneEngine2.parseInt(m[i], -1);
			}
		}
	}

	// The peer's video stream: its port, its address (its section's c=, else the session's) and the
	// first codec of its list that this phone offers; a codec once agreed stays.
	void useVideoSdp(CallSession cs, String sdp) {
		int at = sdp.indexOf("m=video ");
		if (cs.video == null || at < 0) return;
		VideoSdp v = new VideoSdp(sdp.substring(at));
		String[] m = v.mediaLine.substring(8).split(" ");
		cs.video.sdp = v;
		cs.video.remotePort = PhoneEngine2.parseInt(m[0], 0);
		// The video's own c= wins, else the audio's address.
		cs.video.remoteHost = v.value("c=IN IP4 ").length() > 0 ? v.value("c=IN IP4 ") : cs.remoteRtpHost;
		// A codec already agreed is kept through later offers.
		for (int i = 2; i < m.length && cs.video.codec.length() < 1; i++)
			if (videoCodecs().contains(v.codecOf(m[i]))) cs.video.codec = v.codecOf(m[i]);
	}

	// sendrecv, sendonly, recvonly or inactive, as the SDP of msg says.
	static String direction(String msg) {
		// The first of these found anywhere in msg wins; none found means sendrecv.
		for (String d : new String[] {"sendonly", "recvonly", "inactive"})
			if (msg.contains("a=" + d)) return d;
		return "sendrecv";
	}

	// -----------------------------------------------------------------------
	// Messages, subscriptions and presence
	// -----------------------------------------------------------------------

	// A chat message (MESSAGE, RFC 3428) as text, or, with ims3gpp_sms, as SMS-SUBMITs in RP-DATA
	// (3GPP TS 24.341), a MESSAGE a part.
	void message(String target, String text, String extra) {
		if (extra.length() > 0 && !extra.endsWith("\r\n")) extra += "\r\n";
		if (PhoneEngine2.ims3gppSms < 1) {
			outOfDialog("MESSAGE", target, extra, "text/plain;charset=UTF-8", raw(text));
			return;
		}
		String number = engine.substringBefore(target.replaceFirst("^sips?:", ""), "@", false);
		String smsc = PhoneEngine2.ims3gppSmsc.length() > 0 ? PhoneEngine2.ims3gppSmsc : null;
		SubmitTpdu submit = new SubmitTpdu(smsc, number, 0, 0, text.matches("[\\x20-\\x7e\\r\\n]*") ? 0 : 8, 96, null, text, null);
		// Each message takes the next 8-bit reference, and each part goes out as a MESSAGE of its
		// own.
		for (Object part : new PduWriter().encodeAllBytes(submit, ++smsReference & 0xff))
			outOfDialog("MESSAGE", target, extra, "application/vnd.3gpp.sms", rpData((byte[]) part));
	}

	// RP-DATA from the phone (type 0): reference, no originator, then PduWriter's SMSC information,
	// which has the form of the destination, and the TPDU after it.
	String rpData(byte[] pdu) {
		// pdu[0] is the length of the SMSC information, so the TPDU starts after it: pdu[0] = 7
		// puts it at byte 8.
		int tpdu = 1 + (pdu[0] & 0xff);
		// Type 0, the reference, an empty originator (length 0), the destination, then the TPDU's
		// length and the TPDU itself.
		return "" + (char) 0 + (char) (smsReference & 0xff) + (char) 0 + PhoneEngine2.bytesToText(pdu, 0, tpdu) + (char) (pdu.length - tpdu)
				+ PhoneEngine2.bytesToText(pdu, tpdu, pdu.length - tpdu);
	}

	// RFC 3994: the user is typing.
	void isComposing(String target) {
		outOfDialog("MESSAGE", target, "", "application/im-iscomposing+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
				+ "<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state><contenttype>text/plain</contenttype><refresh>60</refresh></isComposing>\r\n");
	}

	// A MESSAGE comes in: 200, then its text goes to the chat window and the event queue.
	void onMessage(String msg, String host, int port) {
		reply(msg, 200, "OK", "", host, port);
		// The sender is the user part of the From URI.
		String from = engine.substringBefore(uriOf(header(msg, "From")).replaceFirst("^sips?:", ""), "@", false);
		String type = header(msg, "Content-Type").toLowerCase(PhoneEngine2.locale);
		if (type.startsWith("application/im-iscomposing")) engine.sendToApi("CHAT,COMPOSING," + from);
		else thread.chatReceived(from, text(body(msg)));
	}

	// SUBSCRIBE (RFC 6665) to an event of target; Expires 0 ends it. The NOTIFYs update the state.
	void subscribe(String event, String target, int expires) {
		route();
		String uri = targetUri(target);
		CallSession sub = null;
		for (CallSession s : subscriptions)
			if (s.endpointName.equals(event) && s.remoteUri.equals(uri)) sub = s;
		if (sub == null) {
			// Ending a subscription that does not exist sends nothing.
			if (expires == 0) return;
			sub = new CallSession(thread, 0);
			sub.callId = newTag() + newTag() + "@" + localIp;
			sub.localTag = newTag();
			sub.localUri = "sip:" + username + "@" + domain;
			sub.remoteUri = sub.remoteTarget = uri;
			sub.endpointName = event;
			subscriptions.add(sub);
		}
		String accept = event.equals("presence") ? "application/pidf+xml" : event.equals("dialog") ? "application/dialog-info+xml" : "application/simple-message-summary";
		dialogRequest(sub, "SUBSCRIBE", "Event: " + event + "\r\nAccept: " + accept + "\r\nExpires: " + PhoneEngine2.intToStr(expires) + "\r\n", "", "");
		// The Expires 0 request goes out before the subscription is forgotten.
		if (expires == 0) subscriptions.remove(sub);
	}

	// users: comma-separated.
	void subscribeEach(String event, String users, int expires) {
		for (String u : users.split(","))
			if (u.trim().length() > 0) subscribe(event, u.trim(), expires);
	}

	void unsubscribeAll() {
		// The list is copied because subscribe() removes entries from it.
		for (CallSession s : new ArrayList<CallSession>(subscriptions))
			subscribe(s.endpointName, s.remoteUri, 0);
	}

	// At the first registration: the presence and BLF lists and the voicemail box that the
	// settings name.
	void subscribeLists() {
		if (PhoneEngine2.enablePresence > 0) subscribeEach("presence", engine.presenceUserList, engine.presenceExpire);
		if (PhoneEngine2.enableBlf > 0) subscribeEach("dialog", engine.blfUserList, engine.presenceExpire);
		if (engine.voicemail > 0) subscribe("message-summary", username, engine.presenceExpire);
	}

	// PUBLISH (RFC 3903): this user's presence, open unless offline or invisible.
	void publish(String status) {
		route();
		String basic = status.equalsIgnoreCase("offline") || status.equalsIgnoreCase("invisible") ? "closed" : "open";
		outOfDialog("PUBLISH", "sip:" + username + "@" + domain, "Event: presence\r\nExpires: " + PhoneEngine2.intToStr(engine.presenceExpire) + "\r\n", "application/pidf+xml",
				raw("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:" + username + "@" + domain + "\">"
						+ "<tuple id=\"t1\"><status><basic>" + basic + "</basic></status><note>" + status + "</note></tuple></presence>\r\n"));
	}

	// A NOTIFY of a subscription: presence (PIDF), dialog (RFC 4235) or message-summary (RFC 3842).
	void onNotify(CallSession sub, String msg) {
		// The notifier's tag is taken from the first NOTIFY.
		if (sub.remoteTag.length() < 1) sub.remoteTag = param(header(msg, "From"), "tag");
		String user = engine.substringBefore(sub.remoteUri.replaceFirst("^sips?:", ""), "@", false);
		String event = header(msg, "Event").toLowerCase(PhoneEngine2.locale);
		String b = text(body(msg));
		if (event.startsWith("presence") && b.length() > 0) {
			String basic = xml(b, "basic"), note = xml(b, "note");
			// With no note, open shows as Online and everything else as Offline.
			engine.contactPresence.put(user, basic + "," + (note.length() > 0 ? note : basic.equals("open") ? "Online" : "Offline"));
			engine.sendToApi("PRESENCE," + user + "," + basic + "," + note);
		} else if (event.startsWith("dialog") && b.length() > 0) {
			String state = xml(b, "state");
			// A dialog body without a state counts as terminated.
			engine.blfStates.put(user, state.length() > 0 ? state : "terminated");
			engine.sendToApi("BLF," + user + "," + engine.blfStates.get(user));
		} else if (event.startsWith("message-summary")) {
			engine.voicemailState = engine.extractBetween(b, "Messages-Waiting:", "\n", true).trim() + "," + engine.extractBetween(b, "Voice-Message:", "\n", true).trim();
			engine.sendToApi("VOICEMAIL," + engine.voicemailState);
		}
	}

	// The text of the first element of that name, whatever its namespace prefix.
	static String xml(String doc, String name) {
		// The element must hold plain text; the first match wins.
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "[^>]*>([^<]*)<").matcher(doc);
		return m.find() ? m.group(1).trim() : "";
	}

	// -----------------------------------------------------------------------
	// Registration
	// -----------------------------------------------------------------------

	// Registers the account of the window's fields; reason 0 unregisters (Expires: 0) the one
	// registered, where it is registered; reason 1, a new try, starts at the main server. When the
	// fields name another account than the one registered, that one is unregistered first.
	void register(int reason, Object extra, int line, String user, String why) {
		// The account is compared as user@server from the window's fields.
		String account = engine.phone.GetFieldUsername() + "@" + engine.phone.GetFieldServer();
		if (reason != 0 && registered && !account.equals(regAccount)) {
			registerNext = true;
			reason = 0;
			why = "account change";
		}
		if (reason == 1) engine.serverSelector.serverType = ServerSelector.SRV_MAIN;
		// An unregister uses the existing connection instead of routing again, so it reaches the
		// server it registered with.
		if (reason == 0 && registered) connect();
		else route();
		if (reason == 0) {
			// An unregister uses the credentials that registered.
			username = regUser;
			authname = regAuth;
		} else if (!account.equals(regAccount)) {
			// A new account: its REGISTERs get a Call-ID and From tag of their own.
			regCallId = "";
			regAccount = account;
		}
		regUser = username;
		regAuth = authname;
		if (regCallId.length() < 1) {
			regCallId = newTag() + newTag() + "@" + localIp;
			regFromTag = newTag();
		}
		// Expires 0 unregisters; otherwise the registerInterval setting asks for the binding time.
		int expires = reason == 0 ? 0 : engine.registerInterval;
		// All REGISTERs of one account share a Call-ID, so the CSeq must rise with each.
		regCseq++;
		String aor = "sip:" + username + "@" + domain;
		String req = "REGISTER sip:" + domain + " SIP/2.0\r\n"
				+ via()
				+ "Max-Forwards: 70\r\n"
				+ "From: " + nameAddr(aor) + ";tag=" + regFromTag + "\r\n"
				+ "To: " + nameAddr(aor) + "\r\n"
				+ "Call-ID: " + regCallId + "\r\n"
				+ "CSeq: " + PhoneEngine2.intToStr(regCseq) + " REGISTER\r\n"
				+ "Contact: " + contact() + "\r\n"
				+ "Expires: " + PhoneEngine2.intToStr(expires) + "\r\n"
				+ "Allow: " + allow() + "\r\n"
				+ "User-Agent: " + userAgent() + "\r\n"
				+ "Content-Length: 0\r\n\r\n";
		// registering is true only for a registration, not for an unregister.
		registering = reason != 0;
		regRefreshAt = 0;
		engine.lastRegisterTime = PhoneEngine2.now();
		if (reason != 0) engine.serverSelector.tryCount++;
		engine.log(3, "EVENT,register " + aor + " (" + why + ", expires " + PhoneEngine2.intToStr(expires) + ", " + engine.serverSelector.currentServerTypeName() + ")");
		if (reason != 0 && !registered) thread.setStatus(3, "Registering...");
		// A refused TCP connect is no answer: the next tick ends the try as a timeout.
		Transaction t = request("REGISTER", req);
		// With deadline 0, the next tick() ends the try as a 408 and hands on to the next server.
		if (!t.sent && transport == 1) t.deadline = 0;
	}

	void onRegisterAnswer(Transaction t, int code, String reason, String msg) {
		// An unregister is recognised by its Expires: 0.
		boolean unregister = header(t.request, "Expires").equals("0");
		// An answer to an earlier account's try no longer tells this account's state.
		if (!header(t.request, "Call-ID").equals(regCallId)) return;
		registering = false;
		if (unregister && registerNext) {
			registerNext = false;
			registered = false;
			register(1, null, -1, "", "account change");
			return;
		}
		// The selector counts the answers and the registrations (kept when the stack stops); no answer
		// (408, also a timeout or a refused connect) hands on to the next server.
		ServerSelector sel = engine.serverSelector;
		if (!unregister) {
			// A 408 counts against the connection; any other answer counts for it.
			sel.connectCount += code == 408 ? -1 : 1;
			sel.workingCount += code < 300 ? 1 : -1;
			if (code == 408 && sel.nextServer()) {
				// a TLS transport still trying the last server starts again toward the next
				if (tls != null && !tls.connected) {
					tls.shutdown();
					tls = null;
				}
				register(2, null, -1, "", "no answer");
				return;
			}
		}
		if (code >= 200 && code < 300) {
			if (unregister) {
				registered = false;
				thread.setStatus(6, "Unregistered");
				return;
			}
			// The Contact's expires wins, then the Expires header, then the setting.
			int expires = PhoneEngine2.parseInt(param(header(msg, "Contact"), "expires"), -1);
			if (expires < 0) expires = PhoneEngine2.parseInt(header(msg, "Expires"), engine.registerInterval);
			regExpires = expires;
			// Refreshes 10% before expiry, at most 30 s early and at least 1 s after now: 3600 s
			// gives 3570 s, and 60 s gives 54 s.
			regRefreshAt = PhoneEngine2.nowMillis() + Math.max(expires * 1000L - Math.min(expires * 100L, 30000L), 1000L);
			regFailReason = "";
			serverAgent = header(msg, "Server") + header(msg, "User-Agent");
			// The lists are subscribed only on the first success, not on refreshes.
			if (!registered) subscribeLists();
			registered = true;
			thread.setStatus(4, "Registered");
		} else if (!unregister) {
			registered = false;
			regFailReason = PhoneEngine2.intToStr(code) + " " + reason;
			thread.setStatus(5, "Registration failed (" + regFailReason + ")");
		}
	}

	// -----------------------------------------------------------------------
	// Other requests
	// -----------------------------------------------------------------------

	// OPTIONS to a user or a SIP URI; the answer reaches the event queue as CAPABILITY.
	void options(String target) {
		outOfDialog("OPTIONS", target, "Accept: application/sdp\r\n", "", "");
	}

	// A request outside any call to a user, user@host or a sip: URI; the server's own name
	// addresses the server.
	Transaction outOfDialog(String method, String target, String extra, String type, String body) {
		route();
		// The server's own name, or no target, addresses the server itself.
		String uri = target.equals(domain) || target.length() < 1 ? "sip:" + domain : targetUri(target);
		String aor = "sip:" + username + "@" + domain;
		return request(method, method + " " + uri + " SIP/2.0\r\n"
				+ via()
				+ "Max-Forwards: 70\r\n"
				+ "From: " + nameAddr(aor) + ";tag=" + newTag() + "\r\n"
				+ "To: <" + uri + ">\r\n"
				+ "Call-ID: " + newTag() + newTag() + "@" + localIp + "\r\n"
				+ "CSeq: 1 " + method + "\r\n"
				+ "Contact: " + contact() + "\r\n"
				+ "User-Agent: " + userAgent() + "\r\n"
				+ extra
				+ content(type, body));
	}

	// -----------------------------------------------------------------------
	// Message parts
	// -----------------------------------------------------------------------

	String via() {
		// Every request gets a new branch; rport asks for the answer to come to the port the
		// request came from.
		return "Via: SIP/2.0/" + transportName() + " " + localIp + ":" + PhoneEngine2.intToStr(port()) + ";branch=" + newBranch() + ";rport\r\n";
	}

	String contact() {
		String t = transport == 0 ? "" : ";transport=" + transportName().toLowerCase(PhoneEngine2.locale);
		// Over UDP the public port from the NAT check is used when known.
		return "<sip:" + username + "@" + publicAddress() + ":" + PhoneEngine2.intToStr(transport == 0 && engine.publicPort > 0 ? engine.publicPort : port()) + t + ">";
	}

	// The address that peers reach: the public one that the NAT check found, else the local one.
	String publicAddress() {
		// A publicIp shorter than four characters counts as unset.
		return engine.publicIp.length() > 3 ? engine.publicIp : localIp;
	}

	// The local port of the signalling socket; a TLS connection has its own once it is up.
	int port() {
		return tls != null && tls.localPort > 0 ? tls.localPort : localPort;
	}

	String nameAddr(String uri) {
		return displayname.length() > 0 ? "\"" + raw(displayname) + "\" <" + uri + ">" : "<" + uri + ">";
	}

	String allow() {
		return "INVITE, ACK, CANCEL, BYE, OPTIONS, NOTIFY, MESSAGE, INFO, REFER";
	}

	String userAgent() {
		return PhoneEngine2.userAgent.length() > 0 ? PhoneEngine2.userAgent : PhoneEngine2.productName;
	}

	static String newTag() {
		// The top four hex digits, mostly the sign and exponent of a number below 1, vary little
		// and are dropped; the rest is usually 12 hex digits.
		return Long.toHexString(Double.doubleToLongBits(Math.random())).substring(4);
	}

	static String newBranch() {
		// z9hG4bK marks a branch made as RFC 3261 requires.
		return "z9hG4bK" + newTag();
	}

	// The value of the first header of that name (or its compact form) in msg, or "".
	static String header(String msg, String name) {
		// Compact forms of these headers match too.
		String compact = name.equals("Via") ? "v" : name.equals("From") ? "f" : name.equals("To") ? "t" : name.equals("Call-ID") ? "i"
				: name.equals("Contact") ? "m" : name.equals("Content-Length") ? "l" : name.equals("Content-Type") ? "c" : "";
		for (String line : msg.split("\r\n")) {
			// The search stops at the blank line, so the body is never searched.
			if (line.length() < 1) break;
			int colon = line.indexOf(':');
			if (colon < 1) continue;
			String h = line.substring(0, colon).trim();
			// Only the first header of that name counts: for Via this is the top one.
			if (h.equalsIgnoreCase(name) || h.equalsIgnoreCase(compact)) return line.substring(colon + 1).trim();
		}
		return "";
	}

	// The value of ;name=value in a header, or "" (a flag without a value gives "").
	static String param(String header, String name) {
		for (String p : header.split(";")) {
			String[] kv = p.split("=", 2);
			// Anything from a '>' or a quote on is cut: "<sip:a@b>;tag=12>" gives "12".
			if (kv[0].trim().equalsIgnoreCase(name)) return kv.length > 1 ? kv[1].replaceAll("[>\"].*", "").trim() : "";
		}
		return "";
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			// The MD5 comes out as 32 lowercase hex digits.
			for (byte b : MessageDigest.getInstance("MD5").digest(PhoneEngine2.toBytes(s)))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Throwable e) {
			return "";
		}
	}
}
