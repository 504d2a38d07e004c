package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards slider and other change events to the controller's handleChange.
 */
class ControllerChangeListener implements ChangeListener {
  private PhoneController controller;
  ControllerChangeListener(PhoneController v) {
    this.controller=v;
  }
  public void stateChanged(ChangeEvent e) {
    controller.handleChange(e);
  }
}
