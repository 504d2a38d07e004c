/*
 * Action listener that passes each event unchanged to onActionEvent on the QuariVia object fixed
 * at construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControllerActionListener implements ActionListener {
  private QuariVia controller;

  ControllerActionListener(QuariVia v) {
    this.controller=v;
  }

  public void actionPerformed(ActionEvent e) {
    controller.onActionEvent(e);
  }
}
