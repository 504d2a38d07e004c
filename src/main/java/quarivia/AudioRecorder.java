package quarivia;

/**
 * A call's audio capture. The call audio issue fills it in.
 */
public class AudioRecorder {
	void if__4(boolean ringOn) {}
}
