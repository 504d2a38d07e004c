/*
 * Property-change listener that hands each event unchanged to jSlider1_propertyChange on the
 * QuariVia object fixed at construction, keeping no other state.
 */
package quarivia;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Routes property changes to QuariVia.jSlider1_propertyChange.
 */
class Slider1ChangeListener implements PropertyChangeListener {
  private QuariVia adaptee;
  Slider1ChangeListener(QuariVia adaptee) {
    this.adaptee = adaptee;
  }
  public void propertyChange(PropertyChangeEvent e) {
    adaptee.jSlider1_propertyChange(e);
  }
}
