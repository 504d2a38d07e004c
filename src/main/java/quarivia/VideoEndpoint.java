package quarivia;

/**
 * A call's video stream (PhoneEngine2.videoEndpoint). The video issue fills it in.
 */
public class VideoEndpoint {
	int type = 0;
	String description = "";
	String peerId = "";
	String peerLabel = "";
	VideoSdp sdp = null;
	VideoReceiver receiver = null;

	String getSendAddress() { return ""; }
	String getReceiveAddress() { return ""; }
	void stopReceiving() {}
}
