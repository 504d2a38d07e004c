package quarivia;

/**
 * The command thread (QuariVia.mainthread).
 */
public class PhoneThread extends Thread {
}
