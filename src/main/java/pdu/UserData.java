package pdu;

public class UserData {

	public enum Encoding { Text, Binary }

	private String text;
	private byte[] binary;

	private Encoding encoding;

	/**
	 * creates user data with encoded text.
	 */
	public UserData(String text) {
		encoding = Encoding.Text;
		this.text = text;
	}

	/**
	 * creates user data with unencoded binary data.
	 */
	public UserData(byte[] binary) {
		encoding = Encoding.Binary;
		// The array is cloned so later changes by the caller do not alter this user data.
		this.binary = binary.clone();
	}

	/**
	 * creates user data from another UserData instance.
	 * 
	 * @param userData
	 *            the instance to copy
	 */
	public UserData(UserData userData) {
		encoding = userData.getEncoding();
		// The unused representation is set to "" or null, matching what the getters return for the
		// other encoding.
		text = encoding == Encoding.Text ? userData.getText() : "";
		binary = encoding == Encoding.Binary ? userData.getBinary().clone() : null;
	}

	public Encoding getEncoding() {
		return encoding;
	}

	public String getText() {
		// Returns null whenever the encoding is Binary, even if text was set.
		return encoding == Encoding.Text ? text : null;
	}

	public byte[] getBinary() {
		return encoding == Encoding.Binary ? binary : null;
	}

	public boolean isExtended() {
		return false;
	}
}
