package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Timer callback that runs the phone's periodic tick.
 */
class TickListener implements ActionListener {
  /**
   * The phone whose tick each timer firing runs.
   */
  private QuariVia adaptee;

  TickListener(QuariVia adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    // One tick per firing; the event itself is not passed on.
    adaptee.QuariviaTick();
  }
}
