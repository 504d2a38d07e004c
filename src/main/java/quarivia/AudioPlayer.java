package quarivia;

/**
 * A call's audio playback. The call audio issue fills it in.
 */
public class AudioPlayer {
	void if__4(boolean ringOn) {}
}
