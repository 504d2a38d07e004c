package quarivia;

/**
 * The video part of a call's SDP. The video issue fills it in.
 */
public class VideoSdp {
	String mediaLine = "";

	String getAttributes(int payload) { return ""; }
}
