package pdu;

/**
 * Which way a message travels.
 */
public enum Direction {
	Inbound, Outbound
}
