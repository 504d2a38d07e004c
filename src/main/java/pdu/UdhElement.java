package pdu;

/**
 * One information element of a user data header: identifier, length, data.
 */
public class UdhElement {

	private int identifier;
	protected byte[] data;

	public UdhElement(int identifier, byte[] data) {
		this.identifier = identifier;
		// The array is kept, not copied, so subclasses write into it in place.
		this.data = data;
	}

	public int getIdentifier() {
		return identifier;
	}

	public int getLength() {
		return data.length;
	}

	public byte[] getData() {
		return data;
	}
}
