package quarivia;

/**
 * The receiving side of a call's video. The video issue fills it in.
 */
public class VideoReceiver {
	void stop() {}
}
