package quarivia;

/**
 * Settings of one call (CallSession.settings).
 */
public class CallSettings {
	// A stream that must stay current keeps only the newest packets when its send queue overflows.
	boolean keepQueue = false;
}
