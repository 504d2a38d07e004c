package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the chat window's Send button to its onSend handler.
 */
class SendActionForwarder implements ActionListener {
  /**
   * Set once by the constructor; every Send press goes to this panel.
   */
  private PhoneUiPanel panel;

  SendActionForwarder(PhoneUiPanel p) {
    this.panel=p;
  }

  public void actionPerformed(ActionEvent e) {
    // The event passes on unchanged, so onSend can tell its source.
    panel.onSend(e);
  }
}
