package quarivia;

import javax.swing.JFrame;

/**
 * The log window: the log lines in a scrolling text area.
 */
public class LogFrame extends JFrame {
	TextDisplayPanel panel = new TextDisplayPanel();

	public LogFrame() {
		getContentPane().add(panel);
	}

	void append(String line) {
		// Each line ends with a newline, so every append starts a row.
		panel.textArea.append(line + "\n");
	}
}
