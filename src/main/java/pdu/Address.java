package pdu;

/**
 * A phone number or alphanumeric name, as the message gives it.
 */
public class Address {

	private String address;

	public Address() {
		// The no-argument form gives an empty address rather than null.
		this("");
	}

	public Address(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
