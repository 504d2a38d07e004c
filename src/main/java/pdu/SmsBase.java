package pdu;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

/**
 * What every message has: direction, sender, destination, user data and when it was sent.
 */
public abstract class SmsBase {

	private Direction direction;
	private Address sender;
	private Address destination;
	private UserData userData;
	private Alphabet alphabet;
	private Date timestamp;
	private ConcatHeader concatHeader;
	private int status;

	/**
	 * alphabet, timestamp, concatHeader and status stay null or 0 until their setters run.
	 */
	public SmsBase(Direction direction, Address sender, Address destination, UserData userData) {
		this.direction = direction;
		this.sender = sender;
		this.destination = destination;
		this.userData = userData;
	}

	/** a key that stays the same for messages with the same details */
	public abstract String getKey();

	public abstract String describe();

	/**
	 * A name-based UUID of the given details, for getKey.
	 */
	public String toKey(String details) {
		// A name-based MD5 UUID of the UTF-8 bytes, so equal details give the same key in every
		// run.
		return UUID.nameUUIDFromBytes(details.getBytes(StandardCharsets.UTF_8)).toString();
	}

	public Address getSender() {
		return sender;
	}

	public void setSender(Address sender) {
		this.sender = sender;
	}

	public Address getDestination() {
		return destination;
	}

	public UserData getUserData() {
		return userData;
	}

	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	public Alphabet getAlphabet() {
		return alphabet;
	}

	public void setAlphabet(Alphabet alphabet) {
		this.alphabet = alphabet;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public void setConcatHeader(ConcatHeader concatHeader) {
		this.concatHeader = concatHeader;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
