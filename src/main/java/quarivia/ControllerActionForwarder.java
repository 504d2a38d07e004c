/*
 * Action listener that passes each event unchanged to handleEvent on the QuariVia object fixed at
 * construction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ControllerActionForwarder implements ActionListener{
  private QuariVia controller;
 
  ControllerActionForwarder(QuariVia v) {
    this.controller=v;
  }

  public void actionPerformed(ActionEvent e) {
    controller.handleEvent(e);
  }
}
