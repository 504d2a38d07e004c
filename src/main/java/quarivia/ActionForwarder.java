package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends every AWT action event to PhoneController.handleAction.
 */
class ActionForwarder implements ActionListener {
	private PhoneController phone;

	ActionForwarder(PhoneController phone_) {
		phone = phone_;
	}

	public void actionPerformed(ActionEvent e) {
		phone.handleAction(e);
	}
}
