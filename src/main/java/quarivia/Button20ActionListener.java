/*
 * Holds one QuariVia reference, set at construction, and passes each ActionEvent unchanged to its
 * button-20 handler; it keeps no other state.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes action events to QuariVia.jButton20_actionPerformed.
 */
class Button20ActionListener implements ActionListener {
  private QuariVia adaptee;
  Button20ActionListener(QuariVia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.jButton20_actionPerformed(e);
  }
}
