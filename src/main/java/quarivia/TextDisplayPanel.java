/*
 * Builds a fixed 400×249 panel holding a scrollable text area, placed by XYLayout at absolute
 * position (9,8) with size 380×230. Errors thrown in initComponents are printed rather than passed
 * to the caller.
 */
package quarivia;

import com.borland.jbcl.layout.XYLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextDisplayPanel extends JPanel {
  XYLayout layout = new XYLayout();
  JScrollPane scrollPane = new JScrollPane();
  JTextArea textArea = new JTextArea();

  public TextDisplayPanel() {
    try {
      initComponents();
    } catch (Throwable ex) {
            ex.printStackTrace();
    }
  }

  private void initComponents() throws Throwable {
    this.setLayout(layout);
    layout.setWidth(400);
    layout.setHeight(249);
    scrollPane.getViewport().add(textArea);
    this.add(scrollPane, new com.borland.jbcl.layout.XYConstraints(9,8,380,230));
  }

}
