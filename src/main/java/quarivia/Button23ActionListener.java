/*
 * Holds one QuariVia reference, set at construction, and passes each ActionEvent unchanged to its
 * button-23 handler; it keeps no other state.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes action events to QuariVia.jButton23_actionPerformed.
 */
class Button23ActionListener implements ActionListener {
  private QuariVia adaptee;
  Button23ActionListener(QuariVia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.jButton23_actionPerformed(e);
  }
}
