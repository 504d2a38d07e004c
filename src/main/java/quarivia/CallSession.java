package quarivia;

/**
 * One call: its SIP dialog and its media. The call issue fills it in.
 */
public class CallSession {
	PhoneEngine phoneEngine = null;
	PhoneEngine2 engine = null;
	int state = 0;

	int new__3(int mode, String target) { return -1; }

	boolean processRtp(String host, int port, byte[] buf, int len) { return false; }
}
