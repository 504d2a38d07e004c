package quarivia;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The command thread (QuariVia.mainthread): it runs the commands that the window and the API
 * queue, drives the SIP engine's timers, and reports the status to the window, the API and the
 * event queue.
 */
public class PhoneThread extends Thread {
	static final int CMD_CHAT = 1, CMD_REGISTER = 2, CMD_UNREGISTER = 3, CMD_OPTIONS = 4, CMD_KEEPALIVE = 5;

	QuariVia phone = null;
	PhoneEngine2 engine = null;
	PhoneEngine phoneEngine = null;
	boolean stopping = false;
	int statusId = 0;
	String statusText = "";
	private final LinkedBlockingQueue<Object[]> commands = new LinkedBlockingQueue<Object[]>();

	PhoneThread(QuariVia phone_) {
		setName("PhoneThread");
		setDaemon(true);
		phone = phone_;
		engine = phone.common;
		phoneEngine = new PhoneEngine(engine, this);
	}

	public void run() {
		engine.threadStarted("PhoneThread");
		while (!stopping) {
			try {
				Object[] c = commands.poll(100, TimeUnit.MILLISECONDS);
				if (c != null) execute((Integer) c[0], (CallSession) c[1], (Integer) c[2], (String) c[3], (String) c[4]);
				phoneEngine.tick();
			} catch (Throwable e) {
				engine.logException(2, "phonethread", e);
			}
		}
	}

	// Queues a command for this thread.
	void sendMessage(int command, CallSession session, int line, String target, String extra) {
		commands.add(new Object[] {command, session, line, target, extra});
	}

	void sendCommand(int command, Object session, int line, String target, String extra) {
		sendMessage(command, (CallSession) session, line, target, extra);
	}

	void execute(int command, CallSession session, int line, String target, String extra) {
		switch (command) {
		case CMD_REGISTER:
			phoneEngine.register(1, null, line, target, extra);
			break;
		case CMD_UNREGISTER:
			phoneEngine.register(0, null, line, target, extra);
			break;
		case CMD_OPTIONS:
			phoneEngine.options(target);
			break;
		case CMD_KEEPALIVE:
			phoneEngine.keepAlive(target);
			break;
		default:
			engine.log(3, "WARNING,unknown command " + PhoneEngine2.intToStr(command));
		}
	}

	// The status goes to the window's status label, to API_GetStatus and to the event queue.
	void setStatus(int id, String text) {
		statusId = id;
		statusText = text;
		engine.registerStatusPrev = engine.registerStatus;
		engine.registerStatus = id;
		engine.profileStatusText = text;
		phone.SetStatusText(text);
		engine.sendToApi("STATUS,-1," + text);
	}

	// Calls come with the call issue; until then there is none.
	boolean hasCallInProgress() { return false; }
	boolean hasCallInSpeaking() { return false; }
	int getInCallState() { return 0; }
	int getConnectedCallCount() { return 0; }
}
