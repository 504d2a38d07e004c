package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends every AWT action event to QuariVia.handleAction.
 */
class ActionForwarder implements ActionListener {
	private QuariVia phone;

	ActionForwarder(QuariVia phone_) {
		phone = phone_;
	}

	public void actionPerformed(ActionEvent e) {
		phone.handleAction(e);
	}
}
