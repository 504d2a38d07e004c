package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A licence key that the licence server (the stand-in, which refuses every key) refuses. Needs a display. */
class LicenseTest {

	@TempDir
	Path dir;

	PhoneApi api;
	ApiStandIn server;

	@AfterEach
	void stop() {
		if (api != null) api.stopStack(true);
		if (server != null) server.process.destroy();
	}

	/**
	 * The title and text of the first message box that shows, which is then closed once the thread
	 * that shows it waits in its modal loop (closed before that, the box never lets it go).
	 */
	static String closeMessageBox(Thread shower) {
		while (true) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && shower.getState() == Thread.State.WAITING) {
					PhoneEngine2.sleepMs(300);
					JOptionPane box = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					box.setValue(JOptionPane.OK_OPTION);
					return ((JDialog) w).getTitle() + ": " + box.getMessage();
				}
			}
			PhoneEngine2.sleepMs(100);
		}
	}

	@Test
	void aRefusedKeyLeavesTheDemo() throws Exception {
		server = new ApiStandIn("");
		Thread main = Thread.currentThread();
		CompletableFuture<String> box = CompletableFuture.supplyAsync(() -> closeMessageBox(main));
		api = Sipp.phone(dir, "licenseid", "KEY-1", "licenseserveraddress", server.base + "/license", "voicemail", "1");
		assertEquals("Invalid license: License verification failed", box.get(10, TimeUnit.SECONDS));
		PhoneEngine2 engine = api.stack.common;
		assertEquals(1, engine.licenseState);
		assertEquals("ERROR,license key KEY-1 is not valid", engine.lccError);
		assertEquals(0, PhoneEngine2.licenseLevel);
		assertEquals(0, engine.voicemail); // no voicemail below licence level 30
	}
}
