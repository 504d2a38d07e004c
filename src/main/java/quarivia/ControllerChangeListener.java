/*
 * Change listener that passes each ChangeEvent unchanged to handleChange on the QuariVia object
 * fixed at construction.
 */
package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ControllerChangeListener implements ChangeListener {
  private QuariVia controller;
  ControllerChangeListener(QuariVia v) {
    this.controller=v;
  }
  public void stateChanged(ChangeEvent e) {
    controller.handleChange(e);
  }
}
