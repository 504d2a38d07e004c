package quarivia;

/**
 * What a program that embeds the phone hands in (PhoneEngine2.eventListener) to hear of events.
 */
public interface PhoneEventListener {
	/**
	 * The interface has one method, so a lambda can serve as the listener.
	 */
	void onEvent(int event, Object source, int line, String text, String extra);
}
