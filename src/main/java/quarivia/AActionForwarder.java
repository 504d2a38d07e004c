package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the chat window's Send button to its onSend handler.
 */
class AActionForwarder implements ActionListener {
  private PhoneUiPanel panel;

  AActionForwarder(PhoneUiPanel p) {
    this.panel=p;
  }

  public void actionPerformed(ActionEvent e) {
    panel.onSend(e);
  }
}
