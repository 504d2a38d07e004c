/*
 * Timer callback that runs the QuariVia startup step once. It marks inittimerdone before calling
 * AfterStart(false), so later firings return early even if that call throws. It then runs a
 * pending display-name check a single time.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class InitTimerActionListener implements ActionListener {
  private QuariVia adaptee;

  InitTimerActionListener(QuariVia adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    if (adaptee.inittimerdone > 2)
      return; // run only once
    adaptee.inittimerdone=3;
    adaptee.AfterStart(false);
    if (adaptee!=null && adaptee.common.displayNameCheckPending)
    {
      adaptee.common.displayNameCheckPending = false; // check the display name only once
      adaptee.checkdisplayname();
    } 
  }
}
