package quarivia;

import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;

/**
 * The phone: an applet that also runs in its own window (main) and serves as the API object.
 * AccountConfigurator reads the configuration into its engine (common) when init runs.
 */
public class QuariVia extends JApplet {

	// -----------------------------------------------------------------------
	// Widgets
	// -----------------------------------------------------------------------
	XYLayout xYLayout1 = new XYLayout();
	Label label4 = new Label("Server:");
	TextField field_server = new TextField();
	Label label2 = new Label("Username:");
	TextField field_username = new TextField();
	Label label1 = new Label("Password:");
	TextField field_password = new TextField();
	JLabel jLabel1 = new JLabel("SIP user:");
	TextField field_authusername = new TextField();
	JLabel jLabel4 = new JLabel("Display name:");
	TextField field_displayname = new TextField();
	JCheckBox jCheckBox1 = new JCheckBox("Save settings", true);
	Label label3 = new Label("Call to:");
	TextField field_callto = new TextField();
	Button button2 = new Button("Call");
	Button button1 = new Button("Hangup");
	JButton jButton1 = new JButton("1");
	JButton jButton2 = new JButton("2");
	JButton jButton3 = new JButton("3");
	JButton jButton4 = new JButton("4");
	JButton jButton5 = new JButton("5");
	JButton jButton6 = new JButton("6");
	JButton jButton7 = new JButton("7");
	JButton jButton8 = new JButton("8");
	JButton jButton9 = new JButton("9");
	JButton jButton10 = new JButton("*");
	JButton jButton11 = new JButton("0");
	JButton jButton12 = new JButton("#");
	JButton jButton13 = new JButton("Chat");
	JButton jButton14 = new JButton("Hangup");
	JButton jButton15 = new JButton("Call");
	JButton jButton16 = new JButton("Logs");
	JButton jButton17 = new JButton("Transfer");
	JButton jButton18 = new JButton("Hold");
	JButton jButton19 = new JButton("Mute");
	JButton jButton20 = new JButton("Line 1");
	JButton jButton21 = new JButton("Line 2");
	JButton jButton22 = new JButton("Line 3");
	JButton jButton24 = new JButton("Line 4");
	JButton jButton23 = new JButton("Audio");
	JButton jButton25 = new JButton("Conf");
	JButton jButton26 = new JButton("Spk");
	JButton jButton27 = new JButton("Mic");
	JButton jButton28 = new JButton();
	JButton jButton29 = new JButton("Debug");
	JButton jButton30 = new JButton("Video");
	JButton jButton31 = new JButton("Stop video");
	JLabel jLabel2 = new JLabel("Speaker");
	JSlider jSlider1 = new JSlider(0, 100, 50);
	JLabel jLabel3 = new JLabel("Microphone");
	JSlider jSlider2 = new JSlider(0, 100, 50);
	JSlider jSlider3 = new JSlider(0, 100, 50);
	JSlider jSlider4 = new JSlider(0, 100, 50);
	Label label5 = new Label("");
	JLabel jLabel1xx = new JLabel("");
	Label label7 = new Label("");
	JTextArea jTextArea1 = new JTextArea();
	JScrollPane jScrollPane1 = new JScrollPane(jTextArea1);
	Button button3 = new Button("Clear");
	Button button4 = new Button("Copy");
	Button button5 = new Button("Save");
	LogFrame logframe = null;

	// -----------------------------------------------------------------------
	// State
	// -----------------------------------------------------------------------
	PhoneEngine2 common = null;
	PhoneThread mainthread = null;
	WpApi wpapi = null;
	volatile Thread ringThread = null;
	static String commandline = "";
	static JFrame mainframe = null;
	static Object appletx = null;
	static int stopfromapi = 0;
	boolean isStandalone = false;
	int modulestatus = 0;
	int inittimerdone = 0;
	int runtimerdone = 0;
	boolean wpthreadrunning = false;
	int asynccfgsave = 0;
	int loadedcfgfileversion = 0;
	int generatedhkeys = 0;
	int[] blinkiglines = null;
	Locale deflocale = null;
	boolean iscompact = false;
	boolean auto_call = false;
	int auto_register = 0;
	Boolean auto_capabilityrequest = false;
	Boolean auto_natkeepalive = false;
	boolean hascalltosetting = false;
	boolean wrongserveraddress = false;
	boolean usestatuscolors = true;
	Color deftextcolor = Color.black;
	String serverdomainandport = "";
	String cfgproxyaddress = "";
	String origproxyaddress = "";
	String usr_proxydomainandport = "";
	String color_background = "";
	String color_label_background = "";
	String color_label_foreground = "";
	String color_edit_background = "";
	String color_edit_foreground = "";
	String color_buton_background = "";
	String color_buton_foreground = "";
	String color_other_foreground = "";

	// -----------------------------------------------------------------------
	// Applet life
	// -----------------------------------------------------------------------

	// Puts the phone in a window of its own; each argument is one key=value setting.
	public static void main(String[] args) {
		// Each argument becomes a line between CRLFs. For example, a=1 b=2 gives
		// "\r\na=1\r\nb=2\r\n".
		StringBuilder lines = new StringBuilder("\r\n");
		for (String arg : args)
			lines.append(arg).append("\r\n");
		commandline = lines.toString();
		QuariVia phone = new QuariVia();
		phone.isStandalone = true;
		appletx = phone;
		mainframe = new JFrame(PhoneEngine2.appName);
		// Closing the window goes through MainWindowCloseListener, not through the frame itself.
		mainframe.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		mainframe.addWindowListener(new MainWindowCloseListener(phone));
		mainframe.getContentPane().add(phone);
		// In a window of its own, no browser calls init and start, so they are called here.
		phone.init();
		phone.start();
		mainframe.pack();
		mainframe.setVisible(true);
	}

	public void init() {
		new AccountConfigurator(this, null).start2();
	}

	// The first start runs AfterStart once, from a timer, after the window is up.
	public void start() {
		// A second start, such as an applet started again, does not run AfterStart again.
		if (inittimerdone > 0) return;
		inittimerdone = 1;
		// The timer fires once after 200 ms. Its listener runs on the Swing event thread.
		Timer t = new Timer(200, new InitTimerActionListener(this));
		t.setRepeats(false);
		t.start();
	}

	public void stop() {
		PutToDebugLog(4, "EVENT,applet stop");
		// The stop unregisters first and may wait up to waitForUnregister ms.
		API_Stop(false);
	}

	public void destroy() {
		PutToDebugLog(4, "EVENT,applet destroy");
		SaveAllSettings();
	}

	// Lays out the widgets at their places; the sizes follow the fields' rows.
	void jbInit() throws Exception {
		getContentPane().setLayout(xYLayout1);
		xYLayout1.setWidth(420);
		xYLayout1.setHeight(560);
		field_password.setEchoChar('*');
		jTextArea1.setEditable(false);
		place(label4, 10, 10, 100, 22); place(field_server, 115, 10, 290, 22);
		place(label2, 10, 36, 100, 22); place(field_username, 115, 36, 290, 22);
		place(label1, 10, 62, 100, 22); place(field_password, 115, 62, 290, 22);
		place(jLabel1, 10, 88, 100, 22); place(field_authusername, 115, 88, 290, 22);
		place(jLabel4, 10, 114, 100, 22); place(field_displayname, 115, 114, 290, 22);
		place(jCheckBox1, 10, 140, 140, 22); place(label7, 155, 140, 250, 22);
		place(label3, 10, 170, 100, 22); place(field_callto, 115, 170, 290, 22);
		place(button2, 10, 198, 95, 28); place(button1, 110, 198, 95, 28);
		place(jButton15, 210, 198, 95, 28); place(jButton14, 310, 198, 95, 28);
		JButton[] dial = {jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8, jButton9, jButton10, jButton11, jButton12};
		for (int i = 0; i < dial.length; i++) {
			// The pad has three columns 65 px apart and rows 32 px apart. For example, i=10 ("0")
			// is column 1, row 3, at x 75, y 328.
			place(dial[i], 10 + (i % 3) * 65, 232 + (i / 3) * 32, 60, 28);
			dial[i].addActionListener(new ActionForwarder(this));
		}
		JButton[] side = {jButton18, jButton19, jButton17, jButton25, jButton13, jButton23, jButton30, jButton31};
		for (int i = 0; i < side.length; i++) {
			// The side buttons sit in two columns. For example, i=5 (Audio) lands at x 310, y 296.
			place(side[i], 210 + (i % 2) * 100, 232 + (i / 2) * 32, 95, 28);
		}
		place(jButton20, 10, 362, 95, 26); place(jButton21, 110, 362, 95, 26);
		place(jButton22, 210, 362, 95, 26); place(jButton24, 310, 362, 95, 26);
		place(jLabel2, 10, 392, 80, 22); place(jSlider1, 90, 392, 110, 22);
		place(jLabel3, 210, 392, 80, 22); place(jSlider2, 290, 392, 115, 22);
		place(jButton26, 10, 392, 60, 22); place(jSlider3, 75, 392, 125, 22);
		place(jButton27, 210, 392, 60, 22); place(jSlider4, 275, 392, 130, 22);
		place(label5, 10, 418, 300, 22); place(jLabel1xx, 310, 418, 95, 22);
		place(jButton16, 10, 444, 95, 26); place(jButton29, 110, 444, 95, 26); place(jButton28, 310, 444, 95, 26);
		place(jScrollPane1, 10, 474, 330, 80);
		place(button3, 345, 474, 60, 24); place(button4, 345, 502, 60, 24); place(button5, 345, 530, 60, 24);
		button1.addActionListener(new ControllerActionForwarder(this));
		button2.addActionListener(new ControllerActionForwarder(this));
		// jButton20 and jButton23 are left out because they get listeners of their own below.
		for (AbstractButton b : new AbstractButton[] {jButton13, jButton14, jButton15, jButton16, jButton17, jButton18, jButton19, jButton21, jButton22, jButton24, jButton25, jButton26, jButton27, jButton29, jButton30, jButton31})
			b.addActionListener(new ControllerActionListener(this));
		for (Button b : new Button[] {button3, button4, button5})
			b.addActionListener(new ControllerActionListener(this));
		jButton20.addActionListener(new Button20ActionListener(this));
		jButton23.addActionListener(new Button23ActionListener(this));
		// jSlider1 gets this property listener as well as the change listener below.
		jSlider1.addPropertyChangeListener(new Slider1ChangeListener(this));
		for (JSlider s : new JSlider[] {jSlider1, jSlider2, jSlider3, jSlider4})
			s.addChangeListener(new ControllerChangeListener(this));
	}

	private void place(Component c, int x, int y, int w, int h) {
		getContentPane().add(c, new XYConstraints(x, y, w, h));
	}

	// Runs once after the start: the second part of the engine's start, then the SIP stack, the
	// registration and the call as the configuration asks.
	void AfterStart(boolean fromApi) {
		PutToDebugLog(4, "EVENT,after start");
		new WorkerThread(common, WorkerThread.TASK_COMMON_INIT2);
		// The stack starts before the registration, and the registration before the call.
		// API_Register and API_Call also start the stack when it is not running.
		if (common.startSipStack > 0) API_StartStack();
		if (auto_register > 0) API_Register();
		if (auto_call && GetFieldCallto().length() > 0) API_Call(-1, GetFieldCallto());
		StartServices();
	}

	// Once the settings are read: the local control API on the wpapi ports that are set, the
	// certificate download and the geolocation.
	void StartServices() {
		// A non-null wpapi marks the services as started. AfterStart and API_Start both call this
		// method, and only the first call runs.
		if (wpapi != null) return;
		wpapi = new WpApi(this);
		// The prefix check ignores case and also matches https.
		if (common.clientCertPath.toLowerCase(Locale.ENGLISH).startsWith("http")) new WorkerThread(common, WorkerThread.TASK_TLS_CERT_DOWNLOAD);
		if (common.wpapiListenPort > 0) new WorkerThread(common, WorkerThread.TASK_WPAPI_TCP_SERVER);
		if (common.wpapiListenPortTls > 0) new WorkerThread(common, WorkerThread.TASK_WPAPI_TLS_SERVER);
		if (common.wpapiUdpListenPort > 0) new WorkerThread(common, WorkerThread.TASK_WPAPI_TCP_UDP);
		// The client needs both a port and an address.
		if (common.wpapiConnectPort > 0 && common.wpapiConnectToAddress.length() > 0) new WorkerThread(common, WorkerThread.TASK_WPAPI_TCP_CLIENT);
		if (common.geolocation > 0) new WorkerThread(common, WorkerThread.TASK_CHECK_GEO);
	}

	void checkdisplayname() {
		if (GetFieldDisplayname().length() < 1) SetFieldDisplayname(GetFieldUsername());
	}

	// Runs every 100 ms: saves the settings when a save was asked for.
	void QuariviaTick() {
		if (asynccfgsave > 0 && common != null) {
			// The flag is cleared before the save, so a save asked for during it runs on a later
			// tick.
			asynccfgsave = 0;
			common.saveConfig(false, false);
		}
	}

	void InitJSObj() {
		PutToDebugLog(5, "EVENT,no page script outside a browser");
	}

	void LoadSettings() {
		loadedcfgfileversion = common.getInt("cfgfileversion", 0);
	}

	void LoadVolumeSettings(boolean out) {
		JSlider s = out ? jSlider1 : jSlider2;
		// The slider's present value is the default when no volume is stored.
		s.setValue(common.loadVolume(out, s.getValue()));
		if (out) common.volumeOut = s.getValue();
		else common.volumeIn = s.getValue();
	}

	void TranslateGUI() {
		for (Component c : getContentPane().getComponents()) {
			// Each text goes through localize as it stands.
			if (c instanceof AbstractButton) ((AbstractButton) c).setText(common.localize(((AbstractButton) c).getText()));
			else if (c instanceof JLabel) ((JLabel) c).setText(common.localize(((JLabel) c).getText()));
			else if (c instanceof Label) ((Label) c).setText(common.localize(((Label) c).getText()));
		}
	}

	void LogEnvironment() {
		PutToDebugLog(3, "EVENT,java " + System.getProperty("java.version") + " on " + System.getProperty("os.name")
				+ ", work folder " + common.workDir + ", app folder " + common.appDir);
	}

	// Document parameters are the query of the page address: a=1&b=2.
	void parseDOCParams(String query) {
		for (String pair : query.split("&")) {
			try {
				// URLDecoder turns "+" into a space. An escape it cannot read throws, and the pair
				// is skipped.
				String pn = URLDecoder.decode(common.substringBefore(pair, "=", false), "UTF-8").trim();
				String pv = URLDecoder.decode(common.substringAfter(pair, "=", false), "UTF-8").trim();
				// A pair whose name or value is empty after trimming is skipped. So is a name
				// already set through the API, which keeps the API's value. For example,
				// "a=1&b=%20" applies only a.
				if (pn.length() < 1 || pv.length() < 1 || common.getApiParameter(pn).length() > 0) continue;
				common.storeCmdlineParameter(pn, pv);
				common.applyParameter(pn, pv, false, 333, false);
			} catch (Throwable e) {
				common.logException(3, "docparam", e);
			}
		}
	}

	int getParameter(String key, int def) {
		return common.getInt(key, def);
	}

	int ProcessCfgvideo(int platform) {
		return common.videoPlatform;
	}

	void API_SetAChange() {
		PutToDebugLog(3, "EVENT,a change");
	}

	void API_SetBChange() {
		PutToDebugLog(3, "EVENT,b change");
	}

	void SetCodec(String codec) {
		common.codec = codec;
	}

	void SetPrefCodec(String codec) {
		common.prefCodec = codec;
	}

	void SetVCodec(String codec) {
		common.videoCodec = codec;
	}

	void SetPrefVCodec(String codec) {
		common.prefVideoCodec = codec;
	}

	void PutToDebugLog(int level, String msg) {
		if (common != null) common.log(level, msg);
	}

	void SetStatusText(String text) {
		label5.setText(text);
		// Each status is also logged at level 3.
		PutToDebugLog(3, "STATUS," + text);
	}

	// -----------------------------------------------------------------------
	// Fields; without force only an empty field is filled
	// -----------------------------------------------------------------------

	String GetFieldServer() { return field_server.getText().trim(); }
	String GetFieldUsername() { return field_username.getText().trim(); }
	String GetFieldPwd() { return field_password.getText().trim(); }
	String GetFieldAuthusername() { return field_authusername.getText().trim(); }
	String GetFieldDisplayname() { return field_displayname.getText().trim(); }
	String GetFieldCallto() { return field_callto.getText().trim(); }

	void SetFieldServer(String server, boolean force) {
		// serverdomainandport follows the field even when the field keeps its text.
		if (force || GetFieldServer().length() < 1) field_server.setText(server);
		serverdomainandport = GetFieldServer();
	}

	void SetFieldCallto(String to, boolean force) {
		if (force || GetFieldCallto().length() < 1) field_callto.setText(to);
	}

	void SetFieldUsername(String username) { field_username.setText(username); }
	void SetFieldPwd(String password) { field_password.setText(password); }
	void SetFieldAuthusername(String username) { field_authusername.setText(username); }
	void SetFieldDisplayname(String name) { field_displayname.setText(name); }

	// -----------------------------------------------------------------------
	// Widget events
	// -----------------------------------------------------------------------

	// The dial pad: a digit goes to the call as DTMF, or else joins the number to call.
	void handleAction(ActionEvent e) {
		String digit = ((JButton) e.getSource()).getText();
		// With no connected call on the current line, the digit joins the number to call.
		if (!API_Dtmf(-1, digit)) SetFieldCallto(GetFieldCallto() + digit, true);
	}

	// Call (or answer the call that rings) and hang up.
	void handleEvent(ActionEvent e) {
		if (e.getSource() == button2) callOrAccept();
		else API_Hangup();
	}

	void callOrAccept() {
		// The Call button answers when the current line rings incoming.
		if (API_GetLineStatus(-1) == CallSession.INCOMING) API_Accept(-1);
		else API_Call(-1, GetFieldCallto());
	}

	void onActionEvent(ActionEvent e) {
		Object s = e.getSource();
		if (s == jButton15) callOrAccept();
		else if (s == jButton14) API_Hangup();
		else if (s == jButton18) API_HoldChange(-1);
		else if (s == jButton19) API_MuteEx(-1, API_IsMuted(-1) == 0, 0);
		else if (s == jButton26 && mainthread != null && mainthread.line(-1) != null) API_MuteEx(-1, !mainthread.line(-1).speakerMuted, 1);
		else if (s == jButton27) API_MuteEx(-1, API_IsMuted(-1) == 0, 2);
		else if (s == jButton17) API_Transfer(-1, GetFieldCallto());
		else if (s == jButton25) API_Conf(GetFieldCallto());
		else if (s == jButton21) API_SetLine(2);
		else if (s == jButton22) API_SetLine(3);
		else if (s == jButton24) API_SetLine(4);
		else if (s == jButton16 && logframe != null) logframe.setVisible(true);
		else if (s == button3) jTextArea1.setText("");
		else if (s == jButton29) common.logLevel = 5;
		else if (s == jButton13) chatWindow(GetFieldCallto()).setVisible(true);
		else if (s == jButton30) API_AddVideo(-1, 3, 0);
		else if (s == jButton31) API_StopVideo(-1, 0);
	}

	void jButton20_actionPerformed(ActionEvent e) {
		API_SetLine(1);
	}

	// The choice of the sound devices.
	void jButton23_actionPerformed(ActionEvent e) {
		JComboBox in = new JComboBox(AudioDevice.devices(true).toArray()), out = new JComboBox(AudioDevice.devices(false).toArray());
		in.setSelectedItem(common.audioDeviceIn);
		out.setSelectedItem(common.audioDeviceOut);
		// Nothing changes unless OK is pressed. Then both devices are set.
		if (JOptionPane.showConfirmDialog(this, new Object[] {"Microphone", in, "Speaker", out}, "Audio devices", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		if (in.getSelectedItem() != null) API_SetAudioDevice(0, (String) in.getSelectedItem());
		if (out.getSelectedItem() != null) API_SetAudioDevice(1, (String) out.getSelectedItem());
	}

	// The sliders set the volume (1 and 3 the speaker, 2 and 4 the microphone) when their value
	// changes; a property change (the window's close fires some) leaves it.
	void jSlider1_propertyChange(PropertyChangeEvent e) {
	}

	void handleChange(ChangeEvent e) {
		JSlider s = (JSlider) e.getSource();
		// While a slider is being dragged, only its final value is applied. common is null before
		// init. Sliders 2 and 4 set the microphone (0), and the others set the speaker.
		if (common != null && !s.getValueIsAdjusting()) API_SetVolume(s == jSlider2 || s == jSlider4 ? 0 : 1, s.getValue());
	}

	// -----------------------------------------------------------------------
	// API: settings
	// -----------------------------------------------------------------------

	// A value set here wins over the ini files and the command line in this run, and is stored
	// for the next start.
	boolean API_SetParameter(String key, String value) {
		// The stored key is normalized, but applyParameter gets the key as given.
		common.sessionSettings.put(PhoneEngine2.normalizeKey(key), value);
		common.applyParameter(key, value, true, 555, false);
		return true;
	}

	boolean API_SetParameter(String key, long value) { return API_SetParameter(key, Long.toString(value)); }
	boolean API_SetParameter(String key, boolean value) { return API_SetParameter(key, PhoneEngine2.boolToStr(value)); }

	String API_GetParameter(String name) { return common.getString(name, ""); }

	// Drops the stored settings: 1 the main file, 2 the companion file, else both.
	boolean API_DelSettings(int mode) {
		common.resetSettings(mode != 2, mode != 1);
		return true;
	}

	// A digest of the stored settings, which changes with any of them.
	String API_GetConfigHash() { return PhoneEngine.md5(new TreeMap<Object, Object>(common.storedSettings).toString()); }
	String API_GetBindir() { return common.appDir; }
	String API_GetWorkdir() { return common.workDir; }
	String API_GetAltWorkdir() { return common.altConfigDir; }

	// key=value lines, one setting a line.
	boolean API_SetParameters(String parameters) {
		// Splitting on runs of CR and LF drops empty lines. A line with no '=', or one that starts
		// with it, is skipped.
		for (String line : parameters.split("[\r\n]+")) {
			if (line.indexOf('=') > 0) API_SetParameter(common.substringBefore(line, "=", false).trim(), common.substringAfter(line, "=", false).trim());
		}
		return true;
	}

	// -----------------------------------------------------------------------
	// API: start and stop
	// -----------------------------------------------------------------------

	// Reads the configuration (once), then starts the SIP stack and registers as it says.
	void API_Start() {
		// This makes the engine when init never ran.
		if (common == null) {
			common = new PhoneEngine2();
			common.init(this);
		}
		// The configuration is read here only while modulestatus is below 1.
		if (modulestatus < 1) new AccountConfigurator(this, common).start2();
		new WorkerThread(common, WorkerThread.TASK_COMMON_INIT2);
		API_StartStack();
		if (auto_register > 0) API_Register();
		StartServices();
	}

	boolean API_StartStack() {
		// The method can be called again safely. mainthread is set only after the engine starts,
		// so a failed start leaves it null and a later call tries again.
		if (mainthread != null) return true;
		PhoneThread t = new PhoneThread(this);
		if (!t.phoneEngine.start()) return false;
		mainthread = t;
		t.start();
		return true;
	}

	// Unregisters first, unless immediate or API_NoUnregister says not to.
	void API_Stop(boolean immediate) {
		PhoneThread t = mainthread;
		if (t == null) return;
		if (!immediate && common.needUnregister && t.phoneEngine.registered) {
			t.sendCommand(PhoneThread.CMD_UNREGISTER, null, -1, "", "stop");
			// The wait checks every 100 ms for up to waitForUnregister ms, so 3000 gives 30
			// checks. It ends early once the registration is gone.
			for (int i = 0; i < common.waitForUnregister / 100 && t.phoneEngine.registered; i++)
				PhoneEngine2.sleepMs(100);
		}
		// run leaves its loop after its current poll of at most 100 ms.
		t.stopping = true;
		t.phoneEngine.stop();
		mainthread = null;
		// The status is sent after mainthread is cleared, so "Stopped" still reaches the window
		// and the event queue.
		t.setStatus(7, "Stopped");
	}

	boolean API_ReStart() {
		API_Stop(false);
		boolean ok = API_StartStack();
		if (ok && auto_register > 0) API_Register();
		return ok;
	}

	boolean API_WaitFor() { return API_WaitFor(10000); }

	// Waits until the stack runs, for at most timeout ms.
	boolean API_WaitFor(int timeout) {
		// The wait checks every 100 ms for up to timeout ms. A timeout below 100 only checks once.
		for (int i = 0; i < timeout / 100 && (mainthread == null || !mainthread.isAlive()); i++)
			PhoneEngine2.sleepMs(100);
		return mainthread != null && mainthread.isAlive();
	}

	void API_MightStop() {
		SaveAllSettings();
	}

	void API_Exit() {
		API_Stop(false);
		SaveAllSettings();
		common.exiting = true;
	}

	void API_ExitEx() { API_Exit(); }

	// The account fields are kept for the next start when "Save settings" is on.
	void SaveAllSettings() {
		// With "Save settings" off, nothing is kept. Otherwise the fields are stored as they read,
		// password included.
		if (common == null || !jCheckBox1.isSelected()) return;
		common.storedSettings.put("serveraddress", GetFieldServer());
		common.storedSettings.put("username", GetFieldUsername());
		common.storedSettings.put("password", GetFieldPwd());
		common.storedSettings.put("sipusername", GetFieldAuthusername());
		common.storedSettings.put("displayname", GetFieldDisplayname());
		common.storedSettings.put("callto", GetFieldCallto());
		common.saveConfig(false, true);
	}

	// -----------------------------------------------------------------------
	// API: account and registration
	// -----------------------------------------------------------------------

	boolean API_SetCredentials() {
		// True when both server and username are set; the password may be empty.
		return GetFieldServer().length() > 0 && GetFieldUsername().length() > 0;
	}

	boolean API_SetCredentials(String server, String username, String password) {
		return API_SetCredentials(server, username, password, "", "");
	}

	boolean API_SetCredentials(String server, String username, String password, String proxy, String realm) {
		SetFieldServer(server, true);
		SetFieldUsername(username);
		SetFieldPwd(password);
		usr_proxydomainandport = proxy;
		if (realm.length() > 0) common.realm = realm;
		common.md5Auth = "";
		// An empty server blocks API_Register until this method is called with a server.
		wrongserveraddress = server.length() < 1;
		return API_SetCredentials();
	}

	// md5 is the digest's HA1, MD5(username:realm:password), used in place of a password.
	boolean API_SetCredentialsMD5(String server, String username, String md5, String realm) {
		API_SetCredentials(server, username, "", "", realm);
		// md5Auth is set after API_SetCredentials, which clears it, so this order must stay.
		common.md5Auth = md5;
		return API_SetCredentials();
	}

	boolean API_ClearCredentials() {
		SetFieldUsername("");
		SetFieldPwd("");
		SetFieldAuthusername("");
		common.md5Auth = "";
		return true;
	}

	boolean API_CredentialsChanged(String username, String password) {
		// The comparison is against the trimmed fields.
		return !username.equals(GetFieldUsername()) || !password.equals(GetFieldPwd());
	}

	// The code's own check: no server, no registration.
	boolean API_Register() {
		if (wrongserveraddress || GetFieldServer().length() < 1) {
			// The stack starts only so that status 5 can be reported.
			if (API_StartStack()) mainthread.setStatus(5, "Serveraddress is not configured");
			return false;
		}
		if (!API_StartStack()) return false;
		// true means queued, not registered. The result comes through the status.
		mainthread.sendCommand(PhoneThread.CMD_REGISTER, null, -1, "", "api");
		return true;
	}

	boolean API_Register(String server, String username, String password, String proxy, String realm, boolean refresh) {
		API_SetCredentials(server, username, password, proxy, realm);
		return API_Register();
	}

	boolean API_RegisterEx(String parameters) {
		API_SetParameters(parameters);
		return API_Register();
	}

	boolean API_Unregister(int line) {
		if (mainthread == null) return false;
		mainthread.sendCommand(PhoneThread.CMD_UNREGISTER, null, line, "", "api");
		return true;
	}

	void API_NoUnregister() {
		common.needUnregister = false;
	}

	// A new user on the same server: the engine unregisters the old one first.
	boolean API_NewUser(String username) {
		SetFieldUsername(username);
		SetFieldAuthusername("");
		return API_Register();
	}

	boolean API_IsRegistered() {
		// A registration still in progress counts as registered here.
		return mainthread != null && (mainthread.phoneEngine.registered || mainthread.phoneEngine.registering);
	}

	boolean API_Registered() {
		return mainthread != null && mainthread.phoneEngine.registered;
	}

	// 3 registering, 4 registered, 5 failed, 6 unregistered, 7 stopped; 0 before any.
	int API_IsRegisteredEx() {
		return common.registerStatus;
	}

	String API_GetRegFailReason(boolean full) {
		if (mainthread == null) return "";
		return full ? common.profileStatusText : mainthread.phoneEngine.regFailReason;
	}

	int API_GetAccountRegState(String server, String username, String password, String proxy, boolean refresh, boolean extra) {
		// The server matches without regard to case, and the username exactly.
		return server.equalsIgnoreCase(GetFieldServer()) && username.equals(GetFieldUsername()) ? common.registerStatus : 0;
	}

	String API_GetAccountRegStateString(String server, String username, String password, String proxy, boolean refresh, boolean extra) {
		return API_GetAccountRegState(server, username, password, proxy, refresh, extra) > 0 ? common.profileStatusText : "";
	}

	// user@server, or the whole sip: URI when full.
	String API_GetMySIPURI(boolean full) {
		// Any port is dropped from the server. For example, user 100 with server pbx:5060 gives
		// "100@pbx".
		String aor = GetFieldUsername() + "@" + common.substringBefore(GetFieldServer(), ":", false);
		return full ? "sip:" + aor : aor;
	}

	String API_GetProfileStatusText(String profile) {
		return common.profileStatusText;
	}

	// -----------------------------------------------------------------------
	// API: status, events and log
	// -----------------------------------------------------------------------

	String API_GetVersion() {
		return PhoneEngine2.productName + " 1.0";
	}

	// A line of a call gives its own status; -1 the phone's (registration).
	String API_GetStatus(int line) {
		if (line > 0) return API_GetLineStatusText(line);
		// Before any start or status, the text is "Not started".
		return mainthread == null && common.registerStatus == 0 ? "Not started" : common.profileStatusText;
	}

	String API_GetStatus(int line, int mode) { return API_GetStatus(line); }

	int API_GetStatusId(int line) {
		return line > 0 ? API_GetLineStatus(line) : common.registerStatus;
	}

	String API_GetGlobalStatus() { return API_GetStatus(-1); }

	// The events queued since the last poll, a line each.
	String API_Poll() {
		return common.pollEvents();
	}

	// As API_Poll, waiting up to a second for an event.
	String API_PollSync() {
		// This checks up to 10 times, 100 ms apart, and returns as soon as an event is queued.
		for (int i = 0; i < 10 && common.events.isEmpty(); i++)
			PhoneEngine2.sleepMs(100);
		return API_Poll();
	}

	boolean API_AddLog(int level, String message) {
		common.log(level, message);
		return true;
	}

	boolean API_AddLog(String message) { return API_AddLog(1, message); }

	// -----------------------------------------------------------------------
	// API: connection
	// -----------------------------------------------------------------------

	// A registration refresh tells whether the server still answers.
	void API_CheckConnection() {
		// Only a registered phone refreshes.
		if (API_Registered()) API_Register();
	}

	boolean API_NATKeepAlive(String target) {
		if (mainthread == null) return false;
		mainthread.sendCommand(PhoneThread.CMD_KEEPALIVE, null, -1, target, "");
		return true;
	}

	// OPTIONS to the target; the answer reaches the event queue as CAPABILITY,code,reason,allow.
	boolean API_CapabilityRequest(String target, String options) {
		if (mainthread == null) return false;
		mainthread.sendCommand(PhoneThread.CMD_OPTIONS, null, -1, target, options);
		return true;
	}

	// The TLS transport uses this context instead of its own.
	boolean API_SetSSLContext(SSLContext context) {
		common.sslContext = context;
		return true;
	}

	// -----------------------------------------------------------------------
	// API: calls
	// -----------------------------------------------------------------------

	// Queues a command for a call; false when the stack or the call is missing.
	boolean callCommand(int command, int line, String target, String extra) {
		// Commands other than CMD_CALL need a session on the line. A finished call still counts,
		// since line() does not check for activity.
		if (mainthread == null || command != PhoneThread.CMD_CALL && mainthread.line(line) == null) return false;
		mainthread.sendCommand(command, null, line, target, extra);
		return true;
	}

	// The code's own check: no number, no call.
	boolean API_Call(int line, String number) {
		if (number.trim().length() < 1) {
			PutToDebugLog(1, "ERROR,No target found");
			SetStatusText("No target found");
			return false;
		}
		if (!API_StartStack()) return false;
		return callCommand(PhoneThread.CMD_CALL, line, number, "");
	}

	boolean API_CallEx(int line, String number, int callType) { return API_Call(line, number); }

	// A ringing call on the line, or else the first one that rings.
	boolean API_Accept(int line) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		// When the line has no ringing call, the first ringing call on any line is answered.
		if ((cs == null || cs.state != CallSession.INCOMING) && mainthread != null) {
			for (CallSession c : mainthread.sessions())
				if (c.state == CallSession.INCOMING) return callCommand(PhoneThread.CMD_ACCEPT, c.line, "", "");
		}
		return API_AcceptStrict(line);
	}

	boolean API_AcceptStrict(int line) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		// Only the given line is answered.
		return cs != null && cs.state == CallSession.INCOMING && callCommand(PhoneThread.CMD_ACCEPT, cs.line, "", "");
	}

	boolean API_Reject(int line) { return callCommand(PhoneThread.CMD_REJECT, line, "486", "Busy Here"); }

	// reason is a SIP code (603) or a text; a text goes out with 603.
	boolean API_RejectEx(int line, String reason) {
		int code = PhoneEngine2.parseInt(reason, 603);
		// For example, "486" sends 486 "Busy Here", "603" sends 603 "Decline", and "Not now" sends
		// 603 with "Not now" as the reason.
		return callCommand(PhoneThread.CMD_REJECT, line, PhoneEngine2.intToStr(code), code == 486 ? "Busy Here" : code == 603 && reason.length() > 3 ? reason : "Decline");
	}

	boolean API_Ignore(int line) { return callCommand(PhoneThread.CMD_IGNORE, line, "", ""); }
	boolean API_Forward(int line, String target) { return callCommand(PhoneThread.CMD_FORWARD, line, target, ""); }
	boolean API_Hangup() { return API_Hangup(-1); }
	boolean API_Hangup(int line) { return API_Hangup(line, ""); }

	// Line 0 hangs up every call.
	boolean API_Hangup(int line, String reason) {
		if (line != 0) return callCommand(PhoneThread.CMD_HANGUP, line, "", reason);
		boolean any = false;
		for (CallSession cs : mainthread == null ? new ArrayList<CallSession>() : mainthread.sessions())
			any |= callCommand(PhoneThread.CMD_HANGUP, cs.line, "", reason);
		return any;
	}

	boolean API_Hold(int line, boolean hold) { return callCommand(hold ? PhoneThread.CMD_HOLD : PhoneThread.CMD_UNHOLD, line, "", ""); }
	/**
	 * With no call (-1), the line counts as not on hold, so the toggle asks for hold.
	 */
	boolean API_HoldChange(int line) { return API_Hold(line, API_IsOnHold(line) != 1); }

	// 1 on hold, 0 not, -1 no call.
	int API_IsOnHold(int line) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		return cs == null || !cs.active() ? -1 : cs.state == CallSession.HOLD ? 1 : 0;
	}

	// direction 0 mutes (or unmutes) both sides, 1 the speaker, 2 the microphone.
	boolean API_MuteEx(int line, boolean mute, int direction) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		if (cs == null) return false;
		// Direction 0 sets both flags, 1 only the speaker, and 2 only the microphone.
		if (direction != 1) cs.muted = mute;
		if (direction != 2) cs.speakerMuted = mute;
		return true;
	}

	int API_IsMuted(int line) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		// Only the microphone flag is reported.
		return cs == null || !cs.active() ? -1 : cs.muted ? 1 : 0;
	}

	boolean API_Transfer(int line, String target) { return target.trim().length() > 0 && callCommand(PhoneThread.CMD_TRANSFER, line, target, ""); }

	// A conference: the call on the line (the current one) joins it, and the target, when given,
	// is called into it on a line of its own; add false takes the line out of it.
	boolean API_Conf(String target) { return API_ConfEx(-1, target, true); }

	boolean API_ConfEx(int line, String target, boolean add) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		if (cs != null && cs.active()) cs.conference = add;
		// With add false or no target, the result says only whether the line has a call in
		// progress.
		if (!add || target.trim().length() < 1) return cs != null && cs.active();
		int free = -1;
		// Free lines are searched from the highest down. Without a stack the loop does not run and
		// the result is false.
		for (int l = mainthread == null ? 0 : mainthread.lines.length - 1; l > 0 && free < 0; l--)
			if (mainthread.lines[l] == null || !mainthread.lines[l].active()) free = l;
		return free > 0 && callCommand(PhoneThread.CMD_CALL, free, target, "conference");
	}

	boolean API_SetLine(int line) {
		if (mainthread == null || line < 1 || line >= mainthread.lines.length) return false;
		mainthread.currentLine = line;
		CallSession cs = mainthread.line(line);
		SetStatusText(cs == null ? "Line " + PhoneEngine2.intToStr(line) : cs.stateText());
		return true;
	}

	// A line number, or a call's Call-ID.
	boolean API_SetLineEx(String lineSpec) {
		int line = PhoneEngine2.parseInt(lineSpec, -1);
		// A Call-ID that reads as a positive number is taken as a line. An unknown Call-ID gives
		// -1, so the result is false.
		return API_SetLine(line > 0 ? line : CallIDToLine(lineSpec));
	}

	/**
	 * Before the stack starts, the line is 1.
	 */
	int API_GetLine() { return mainthread == null ? 1 : mainthread.currentLine; }

	// The first free line above the ones the window shows, or -1.
	int API_HiddenLine() {
		// Only lines above lineCount are tried. The result is -1 when none is free or there is no
		// stack.
		for (int l = common.lineCount + 1; mainthread != null && l < mainthread.lines.length; l++)
			if (mainthread.lines[l] == null || !mainthread.lines[l].active()) return l;
		return -1;
	}

	String LineToCallID(int line) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		return cs == null ? "" : cs.callId;
	}

	int CallIDToLine(String callId) {
		CallSession cs = mainthread == null ? null : mainthread.findSession(callId);
		return cs == null ? -1 : cs.line;
	}

	int API_GetLineStatus(int line) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		return cs == null ? 0 : cs.state;
	}

	String API_GetLineStatusText(int line) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		return cs == null ? "Idle" : cs.stateText();
	}

	// line,state,in/out,peer,Call-ID,seconds connected,reason
	String details(CallSession cs) {
		if (cs == null) return "";
		// A finished call counts to its end and a running one to now, in whole seconds. For
		// example, connected at 10000 ms and ended at 75500 ms gives 65.
		long end = cs.endTime > 0 ? cs.endTime : PhoneEngine2.nowMillis();
		return PhoneEngine2.intToStr(cs.line) + "," + PhoneEngine2.intToStr(cs.state) + "," + (cs.incoming ? "in" : "out") + "," + cs.endpointName + "," + cs.callId + ","
				+ (cs.connectTime > 0 ? Long.toString((end - cs.connectTime) / 1000) : "0") + "," + cs.discReason;
	}

	String API_GetLineDetails(int line) { return details(mainthread == null ? null : mainthread.line(line)); }
	String API_GetLastCallDetails() { return details(mainthread == null ? null : mainthread.lastCall); }
	String API_GetCallerID() { return API_GetCallerID(-1); }
	String API_GetCallerID(int line) { return API_GetCallerID(line, 0); }

	// The peer's number; mode 1 gives its display name when it sent one.
	String API_GetCallerID(int line, int mode) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		if (cs == null) return "";
		return mode == 1 && cs.displayName.length() > 0 ? cs.displayName : cs.endpointName;
	}

	String API_GetIncomingDisplay(int line) { return API_GetCallerID(line, 1); }

	// Why the call with that Call-ID (or the last one) ended.
	String API_GetDiscReasonText(String callId) {
		CallSession cs = mainthread == null ? null : mainthread.findSession(callId);
		if (cs == null && mainthread != null) cs = mainthread.lastCall;
		return cs == null ? "" : cs.discReason;
	}

	boolean API_IsSpeaking() { return mainthread != null && mainthread.hasCallInSpeaking(); }

	// 1 when the signalling goes over TLS: transport 2, and the tunnels 3, 4 and 5.
	int API_IsEncrypted() { return mainthread != null && mainthread.phoneEngine.transport >= 2 && mainthread.phoneEngine.transport <= 5 ? 1 : 0; }

	boolean API_IsIncomingVideo() {
		CallSession cs = mainthread == null ? null : mainthread.line(-1);
		return cs != null && cs.incoming && cs.remoteSdp.contains("m=video");
	}

	// Whether the peer, or the server, runs this same program (its User-Agent or Server).
	boolean API_PeerIsMizu(int line) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		// The two headers are joined, so a User-Agent that is set decides even when Server would
		// match.
		return cs != null && (PhoneEngine.header(cs.lastReceived, "User-Agent") + PhoneEngine.header(cs.lastReceived, "Server")).startsWith(PhoneEngine2.productName);
	}

	boolean API_ServerIsMizu() { return mainthread != null && mainthread.phoneEngine.serverAgent.startsWith(PhoneEngine2.productName); }

	// This program has no store page to be rated on.
	boolean API_NeedRatingRequest() { return false; }

	boolean API_Info(int line, String body) {
		// A body that starts with "Signal=" is sent as DTMF relay.
		return callCommand(PhoneThread.CMD_INFO, line, body, body.startsWith("Signal=") ? "application/dtmf-relay" : "text/plain");
	}

	// USSD in the call on the line, as 3GPP TS 24.390 XML.
	boolean API_SendUSSD(int line, String target, String message) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data>\r\n<language>en</language>\r\n<ussd-string>" + message + "</ussd-string>\r\n</ussd-data>\r\n";
		return callCommand(PhoneThread.CMD_INFO, line, xml, "application/vnd.3gpp.ussd+xml");
	}

	// A MESSAGE to target with one more header and a text body.
	boolean API_SendSIPMessage(int line, String target, String header, String body) {
		if (!API_StartStack() || target.trim().length() < 1) return false;
		// The same lock as the command thread, so this send doesn't interleave with a command.
		synchronized (mainthread.phoneEngine) {
			mainthread.phoneEngine.outOfDialog("MESSAGE", target, header.length() > 0 ? header.trim() + "\r\n" : "", "text/plain", body);
		}
		return true;
	}

	// A whole SIP message, sent as it is to the server.
	boolean API_SendSIP(String message) {
		if (!API_StartStack()) return false;
		PhoneEngine e = mainthread.phoneEngine;
		// route picks nextHost and nextPort before the send.
		e.route();
		return e.send(message, e.nextHost, e.nextPort);
	}

	String API_GetSIPHeader(int line, String header) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		return cs == null ? "" : PhoneEngine.header(cs.lastReceived, header);
	}

	// Direction 0 is the last message sent, else the last received; type 1 is the INVITE.
	String API_GetSIPMessage(int line, int direction, int type) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		if (cs == null) return "";
		// Type 1 gives the INVITE whatever the direction.
		return type == 1 ? cs.invite : direction == 0 ? cs.lastSent : cs.lastReceived;
	}

	// A header for the call on the line, or for every new call (line 0 or below).
	boolean API_SetSIPHeader(int line, String header) {
		CallSession cs = line > 0 && mainthread != null ? mainthread.line(line) : null;
		// Each call to this method adds one more header line to the call.
		if (cs != null) cs.extraHeaders += header.trim() + "\r\n";
		else common.customSipHeaders = common.addCustomHeader(common.customSipHeaders, header);
		return true;
	}

	// The User-to-User header (RFC 7433) of the next calls.
	boolean API_SetUUI(int line, String uui, int mode) {
		common.sipUui = uui;
		return true;
	}

	String API_GetLastRecInvite() { return common.lastRecInvite; }
	String API_GetLastSentInvite() { return common.lastSentInvite; }

	String API_GetLastRecSIPMessage(String method) {
		String m = common.lastReceivedMessages.get(method.toUpperCase(Locale.ENGLISH));
		return m == null ? "" : m;
	}

	// 1 when the registration failed, so a new start may help.
	int API_ShouldReset() { return common.registerStatus == 5 ? 1 : 0; }

	boolean API_ShouldResetBeforeCall() { return common.registerMode > 0 && !API_Registered(); }

	// -----------------------------------------------------------------------
	// API: call audio
	// -----------------------------------------------------------------------

	// RFC 4733 events in the call, or SIP INFO when dtmfmode is 1 or the peer takes no events;
	// each key also sounds here when playdtmfsound is on.
	boolean API_Dtmf(int line, final String dtmf) {
		final CallSession cs = mainthread == null ? null : mainthread.line(line);
		if (cs == null || !cs.connected()) return false;
		// The keys are sent from a thread of their own, so true means only that a connected call
		// exists.
		new Thread("DTMF") {
			public void run() {
				for (char c : dtmf.toCharArray()) {
					if (common.playDtmfSound > 0) AudioDevice.play(common, common.audioDeviceOut, AudioDevice.toBytes(new DtmfTone(common, String.valueOf(c)).generateSamples(8000, 16)));
					// SIP INFO is used when dtmfmode is 1 or the peer has no event payload
					// (dtmfPayload below 0).
					if (common.dtmfMode == 1 || cs.dtmfPayload < 0) callCommand(PhoneThread.CMD_INFO, cs.line, "Signal=" + c + "\r\nDuration=160\r\n", "application/dtmf-relay");
					else cs.sendDtmf(c);
					// Keys go out 100 ms apart.
					PhoneEngine2.sleepMs(100);
				}
			}
		}.start();
		return true;
	}

	boolean API_SetVolumeIn(int volume) { return API_SetVolume(0, volume); }
	boolean API_SetVolumeOut(int volume) { return API_SetVolume(1, volume); }

	// Device 0 is the microphone, 1 the speaker: 0 to 100, where 50 leaves the sound as it is.
	// The volume is kept for the next start.
	boolean API_SetVolume(int device, int volume) {
		// For example, 150 becomes 100 and -5 becomes 0.
		volume = Math.max(0, Math.min(100, volume));
		if (device == 0) common.volumeIn = volume;
		else common.volumeOut = volume;
		// Device 0 is the microphone, and any other device is the speaker.
		common.setInt(device == 0 ? "volumein" : "volumeout", volume);
		return true;
	}

	int API_GetVolume(int device) { return device == 0 ? common.volumeIn : common.volumeOut; }

	// The devices, a line each: 0 lists those that capture, the rest those that play.
	String API_GetAudioDeviceList(int device) {
		return String.join("\r\n", AudioDevice.devices(device == 0));
	}

	boolean API_SetAudioDevice(int device, String name) { return API_SetAudioDevice(device, name, 0); }

	// Device 0 captures, 1 plays, 2 rings; the next call (or ring) uses it, and it is kept.
	boolean API_SetAudioDevice(int device, String name, int mode) {
		if (device == 0) common.audioDeviceIn = name;
		else if (device == 1) common.audioDeviceOut = name;
		else common.audioDeviceRing = name;
		// Any device above 1 is the ring device.
		common.setSetting(device == 0 ? "audiodevicein" : device == 1 ? "audiodeviceout" : "audiodevicering", name);
		return true;
	}

	String API_GetAudioDevice(int device) {
		return device == 0 ? common.audioDeviceIn : device == 1 ? common.audioDeviceOut : common.audioDeviceRing;
	}

	boolean API_SetSpeakerMode(boolean on) {
		common.speakerMode = on ? 1 : 0;
		return true;
	}

	String API_VAD() { return API_VAD(-1); }

	// mic:<level>,speaker:<level> of the call on the line, 0 to 100.
	String API_VAD(int line) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		if (cs == null || cs.recorder == null) return "";
		return "mic:" + PhoneEngine2.intToStr(cs.recorder.level) + ",speaker:" + PhoneEngine2.intToStr(cs.player.level);
	}

	String API_RTPStat(int line) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		if (cs == null) return "";
		return "codec:" + PhoneEngine.rtpmap(cs.codec) + ",sent:" + PhoneEngine2.intToStr(cs.sentPackets) + ",received:" + PhoneEngine2.intToStr(cs.receivedPackets)
				+ ",lost:" + PhoneEngine2.intToStr(cs.lostPackets);
	}

	// Whether both sound devices open.
	boolean API_Test() {
		try {
			AudioDevice.open(common.audioDeviceIn, true, 3200).close();
			AudioDevice.open(common.audioDeviceOut, false, 3200).close();
			return true;
		} catch (Throwable e) {
			common.logException(2, "audio test", e);
			return false;
		}
	}

	// An echo test: a second from the microphone is played back here; with a target, that
	// echo service is called instead.
	String API_TestEcho(String target) {
		if (target.length() > 0) return API_Call(-1, target) ? "CALL," + target : "ERROR,call failed";
		try {
			TargetDataLine in = (TargetDataLine) AudioDevice.open(common.audioDeviceIn, true, 3200);
			// At 8000 samples a second of 2 bytes each, 16000 bytes is one second. The level
			// counts only the n bytes read.
			byte[] pcm = new byte[16000];
			int n = in.read(pcm, 0, pcm.length);
			in.close();
			AudioDevice.play(common, common.audioDeviceOut, pcm);
			return "OK," + PhoneEngine2.intToStr(AudioRecorder.level(pcm, n));
		} catch (Throwable e) {
			return "ERROR," + e.getMessage();
		}
	}

	boolean API_VoiceRecord(int line, int mode, String fileName) { return API_VoiceRecord(line, mode, fileName, 0); }

	// Mode 1 records the call (both directions) into fileName, or a name of its own; 0 stops and
	// saves it as WAV.
	boolean API_VoiceRecord(int line, int mode, String fileName, int format) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		if (cs == null || !cs.active()) return false;
		if (mode > 0) cs.recordStart(fileName);
		else cs.recordStop();
		return true;
	}

	boolean API_Record(int line) { return API_VoiceRecord(line, 1, ""); }
	String API_GetLastRecFileName() { return common.lastRecFile; }
	boolean API_RecFiles_Del() { return new File(common.lastRecFile).delete(); }

	// The last recording is posted to voicerechttp_addr (else voicerecftp_addr); keeprecfiles=2
	// deletes it once it is there.
	boolean API_RecFiles_Upload() {
		if (common.lastRecFile.length() < 1) return false;
		new HttpUploader(common.lastRecFile, "", common, common.uploadKeepMode, false).start();
		return true;
	}

	boolean API_RecFiles_Clear() {
		File[] files = new File(common.workDir + "recordings").listFiles();
		// listFiles gives null when the folder is missing, and then nothing is deleted.
		for (File f : files == null ? new File[0] : files)
			f.delete();
		return true;
	}

	// A sound file played here (playLocal) and into the call on the line (playRemote), repeat times
	// (once for 0), or with loop until it is stopped as the ring is: it takes the ring's place.
	boolean API_PlaySound(int line, String fileName, int repeat, boolean loop, boolean playLocal, boolean playRemote, int mode, String extra, boolean wait) {
		try {
			byte[] pcm = AudioSystem.getAudioInputStream(AudioDevice.FORMAT, AudioSystem.getAudioInputStream(new File(fileName))).readAllBytes();
			// A looped sound takes the ring's place. It stops when ringThread changes, as with
			// API_StopRing or a new ring.
			Thread sound = loop ? ringThread = new Thread("Sound") : null;
			// A repeat of 0 or below plays once.
			if (playLocal) AudioDevice.play(common, common.audioDeviceOut, repeated(pcm, Math.max(repeat, 1), sound));
			return !playRemote || API_StreamSoundStream(line, 0, repeated(pcm, Math.max(repeat, 1), sound));
		} catch (Throwable e) {
			common.logException(2, "playsound " + fileName, e);
			return false;
		}
	}

	// pcm times over, or, with a sound, while that sound holds the ring's place.
	InputStream repeated(final byte[] pcm, final int times, final Thread sound) {
		return new InputStream() {
			int at = 0, left = times;

			public int read() {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 1 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) {
				// A finished pass winds back and counts on the next read, so its last bytes are
				// still returned. For example, with 10 bytes, times 2 and len 4, the reads give 4,
				// 4, 2, 4, 4, 2, then -1.
				if (at == pcm.length) {
					at = 0;
					left--;
				}
				// With a sound, the count is ignored, and the stream ends when ringThread no
				// longer is that sound.
				if (sound != null ? ringThread != sound : left < 1) return -1;
				int n = Math.min(len, pcm.length - at);
				System.arraycopy(pcm, at, b, off, n);
				at += n;
				return n;
			}
		};
	}

	// Sound sent into the call in place of the microphone: format 0 is 16-bit PCM (8000 Hz, mono,
	// little endian), 1 and 2 are A-law and u-law with the bits of each byte reversed.
	boolean API_StreamSoundStream(int line, int format, InputStream stream) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		if (cs == null || cs.recorder == null) return false;
		try {
			// This replaces any stream that is already being sent. format==1 picks A-law, and any
			// other non-zero format picks u-law.
			cs.recorder.inject = format == 0 ? stream : new CompandingInputStream(stream, format == 1);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	boolean API_StreamSoundBuff(int line, int format, byte[] data, int length) {
		return API_StreamSoundStream(line, format, new ByteArrayInputStream(data, 0, length));
	}

	boolean API_StartRing(int line) {
		PlayRingToneInner(true, line, false);
		return true;
	}

	boolean API_StopRing(int line) {
		PlayRingToneInner(false, line, false);
		return true;
	}

	// The ring here, or the ringback of a call that rings there: the ringtone file when one is
	// set, else 440 and 480 Hz, one second on and two off.
	void PlayRingToneInner(boolean ringOn, int mode, boolean isOutCall) {
		// Clearing ringThread stops a running ring before its next chunk, and ends a looped sound
		// as well.
		ringThread = null;
		if (!ringOn) return;
		final String file = isOutCall ? common.ringtoneOut : common.ringtone;
		ringThread = new Thread("Ring") {
			public void run() {
				try {
					byte[] pcm;
					if (file.length() > 0) {
						pcm = AudioSystem.getAudioInputStream(AudioDevice.FORMAT, AudioSystem.getAudioInputStream(new File(file))).readAllBytes();
					} else {
						// 24000 samples is 3 s at 8000 Hz. Only the first 8000 samples are filled,
						// which gives one second on and two off.
						short[] tone = new short[24000];
						DtmfTone ring = new DtmfTone("ring", 440, 480);
						for (int i = 0; i < 8000; i++)
							tone[i] = (short) (ring.toneSample(8000, i) * 8000);
						pcm = AudioDevice.toBytes(tone);
					}
					// The ring device when one is set, else the speaker.
					SourceDataLine out = (SourceDataLine) AudioDevice.open(common.audioDeviceRing.length() > 0 ? common.audioDeviceRing : common.audioDeviceOut, false, 3200);
					// The stop is checked before each write of 1600 bytes, which is 0.1 s of
					// 16-bit sound at 8000 Hz.
					while (ringThread == this)
						for (int i = 0; i < pcm.length && ringThread == this; i += 1600)
							out.write(pcm, i, Math.min(1600, pcm.length - i));
					out.close();
				} catch (Throwable e) {
					common.logException(3, "ring", e);
				}
			}
		};
		ringThread.start();
	}

	// -----------------------------------------------------------------------
	// API: chat, presence, contacts and blacklist
	// -----------------------------------------------------------------------

	// The chat windows (PhoneUiPanel), one a peer; their Send goes to the command thread.
	final Map<String, PhoneUiPanel> chatWindows = new HashMap<String, PhoneUiPanel>();
	String usr_username = "";

	PhoneUiPanel chatWindow(String peer) {
		PhoneUiPanel w = chatWindows.get(peer);
		if (w != null) return w;
		usr_username = GetFieldUsername();
		w = new PhoneUiPanel(common, this);
		w.setTitle(jButton13.getText() + " " + peer);
		w.receiverComboBox.addItem(peer);
		w.pack();
		// There is one window per peer string, matched exactly.
		chatWindows.put(peer, w);
		return w;
	}

	// A message that arrives opens the window of its sender, or is added to it.
	void chatReceived(final String from, final String text) {
		// The command thread calls this, and the window is built on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				PhoneUiPanel w = chatWindow(from);
				w.appendIncoming(from, text);
				w.setVisible(true);
			}
		});
	}

	boolean API_SendChat(int line, String peer, String message) { return API_SendChat(line, peer, message, ""); }

	// The code's own checks, as the chat window makes them: no text, nothing sent; no peer, no
	// target. extra holds more header lines.
	boolean API_SendChat(int line, String peer, String message, String extra) {
		if (message.trim().length() < 1) return false;
		if (peer.trim().length() < 1) {
			PutToDebugLog(1, "ERROR,No target found");
			return false;
		}
		if (!API_StartStack()) return false;
		synchronized (mainthread.phoneEngine) {
			// The message is sent at once under the engine lock, in the caller's thread, not
			// queued.
			mainthread.phoneEngine.message(peer.trim(), message, extra);
		}
		return true;
	}

	boolean API_SendChatIsComposing(int line, String peer) {
		return peer.trim().length() > 0 && engineCommand(PhoneThread.CMD_COMPOSING, peer.trim(), "");
	}

	// A command that needs no call, queued once the stack runs.
	boolean engineCommand(int command, String target, String extra) {
		if (!API_StartStack()) return false;
		mainthread.sendCommand(command, null, -1, target, extra);
		return true;
	}

	String API_GetPresenceStatus() { return common.lastPresence; }

	// The status is published, and kept for the next start (lastpresence).
	boolean API_SetPresenceStatus(String status) {
		common.lastPresence = status;
		common.setSetting("lastpresence", status);
		return engineCommand(PhoneThread.CMD_PUBLISH, "", status);
	}

	boolean API_CheckPresence(String users) { return subscribeEach("presence", users, PhoneThread.CMD_SUBSCRIBE); }
	boolean API_CheckBLF(String users) { return subscribeEach("dialog", users, PhoneThread.CMD_SUBSCRIBE); }
	boolean API_DisableBLF(String users) { return subscribeEach("dialog", users, PhoneThread.CMD_UNSUBSCRIBE); }
	// Only with voicemail on, which needs licence level 30 (the configuration turns it off below).
	boolean API_CheckVoicemail(int line) { return common.voicemail > 0 && engineCommand(PhoneThread.CMD_SUBSCRIBE, GetFieldUsername(), "message-summary"); }
	boolean API_Unsubscribe() { return engineCommand(PhoneThread.CMD_UNSUBSCRIBE, "", ""); }

	// users: comma-separated; false when none is named.
	boolean subscribeEach(String event, String users, int command) {
		// A list of only commas and spaces names no user.
		return users.replace(",", "").trim().length() > 0 && engineCommand(command, users, event);
	}

	String API_GetContactPresence(String contact) { return common.substringBefore(presenceOf(contact), ",", false); }
	String API_GetContactPresenceStr(String contact) { return common.substringAfter(presenceOf(contact), ",", false); }

	String presenceOf(String contact) {
		String p = common.contactPresence.get(contact);
		return p == null ? "" : p;
	}

	// The server's answer (TASK_API_REQUEST) sorts the list into existing and missing contacts.
	boolean API_PushContactlist(String contacts) {
		common.contactList = contacts;
		new WorkerThread(common, WorkerThread.TASK_API_REQUEST, contacts);
		return true;
	}

	boolean API_NumExists() { return common.existingContacts.length() > 1; }

	// The contacts: a line each, "name,phone,sip,speeddial,status", in the setting "contacts".
	static final int CONTACT_PHONE = 1, CONTACT_SIP = 2, CONTACT_SPEEDDIAL = 3, CONTACT_STATUS = 4;

	List<String> contactLines() {
		List<String> list = new ArrayList<String>();
		// Lines are split on LF alone, trimmed, and blank ones dropped.
		for (String l : API_GetContacts().split("\n"))
			if (l.trim().length() > 0) list.add(l.trim());
		return list;
	}

	// A list set here wins over the start's, as a parameter set through the API does.
	boolean API_SetContacts(String contacts) { return API_SetParameter("contacts", contacts.replace("\r", "").trim()); }

	String API_GetContacts() { return common.getString("contacts", ""); }

	String API_GetContact(String contact) {
		for (String l : contactLines())
			if (l.split(",", -1)[0].equals(contact)) return l;
		return "";
	}

	// Replaces the contact's line, or adds it.
	boolean API_SetContact(String contact, String value) {
		List<String> list = contactLines();
		// A missing contact gives "", which the list never holds, so the contact is added.
		int i = list.indexOf(API_GetContact(contact));
		if (i < 0) list.add(value);
		else list.set(i, value);
		return API_SetContacts(String.join("\n", list));
	}

	/**
	 * A new contact starts with four empty fields after its name.
	 */
	boolean API_AddContact(String contact) { return API_GetContact(contact).length() > 0 || API_SetContact(contact, contact + ",,,,"); }

	boolean API_DelContact(String contact) {
		List<String> list = contactLines();
		// A missing contact removes nothing, saves nothing, and gives false.
		return list.remove(API_GetContact(contact)) && API_SetContacts(String.join("\n", list));
	}

	String[] contactFields(String contact) {
		String line = API_GetContact(contact);
		// Padding makes at least five fields, and any beyond five are dropped. For example,
		// "Ann,123" gives Ann, 123 and three empty fields.
		return Arrays.copyOf(((line.length() > 0 ? line : contact) + ",,,,").split(",", -1), 5);
	}

	boolean setContactField(String contact, int field, String value) {
		String[] f = contactFields(contact);
		// Commas in a value become spaces, so the field count stays five.
		f[field] = value.replace(',', ' ');
		return API_SetContact(contact, String.join(",", f));
	}

	boolean API_SetContactName(String contact, String value) { return setContactField(contact, 0, value); }
	boolean API_SetContactPhone(String contact, String value) { return setContactField(contact, CONTACT_PHONE, value); }
	boolean API_SetContactSIP(String contact, String value) { return setContactField(contact, CONTACT_SIP, value); }
	boolean API_SetContactSpeedDial(String contact, String value) { return setContactField(contact, CONTACT_SPEEDDIAL, value); }
	boolean API_SetContactStatus(String contact, String value) { return setContactField(contact, CONTACT_STATUS, value); }
	/**
	 * The name is given only for a stored contact. Otherwise contactFields would give back the
	 * key.
	 */
	String API_GetContactName(String contact) { return API_GetContact(contact).length() > 0 ? contactFields(contact)[0] : ""; }
	String API_GetContactPhone(String contact) { return contactFields(contact)[CONTACT_PHONE]; }
	String API_GetContactSIP(String contact) { return contactFields(contact)[CONTACT_SIP]; }
	String API_GetContactSpeedDial(String contact) { return contactFields(contact)[CONTACT_SPEEDDIAL]; }

	// The blacklist: comma-separated users whose calls are refused, in the setting "blacklist".
	boolean API_SetBlacklist(String list) {
		common.blacklist = list.trim();
		common.setSetting("blacklist", common.blacklist);
		return true;
	}

	boolean API_AddToBlacklist(String number) {
		// Whole entries are matched, so "12" does not match "123".
		if (("," + common.blacklist + ",").contains("," + number.trim() + ",")) return true;
		return API_SetBlacklist(common.blacklist.length() > 0 ? common.blacklist + "," + number.trim() : number.trim());
	}

	String API_GetBlacklist() { return common.blacklist; }

	// -----------------------------------------------------------------------
	// API: files and HTTP
	// -----------------------------------------------------------------------

	// Files are named within the work folder. They are written in tasks of their own
	// (TASK_WRITE_TEXT_FILE, TASK_WRITE_BINARY_FILE), and a load waits for a write of the same
	// file that is still pending.
	WorkerThread fileTask(String path) {
		synchronized (common.pendingFileWrites) {
			// The commas around the path keep one path from matching inside another.
			common.pendingFileWrites += "," + path + ",";
		}
		return new WorkerThread(common);
	}

	boolean API_SaveFile(String fileName, String content) {
		String path = common.workDir + fileName;
		WorkerThread w = fileTask(path);
		w.target = content;
		w.extra = path;
		w.setupAndStart(common, WorkerThread.TASK_WRITE_TEXT_FILE);
		return true;
	}

	// Each char of content is one byte.
	boolean API_SaveFileRaw(String fileName, String content) {
		String path = common.workDir + fileName;
		WorkerThread w = fileTask(path);
		w.payload = PhoneEngine2.toRawBytes(content);
		w.target = path;
		w.setupAndStart(common, WorkerThread.TASK_WRITE_BINARY_FILE);
		return true;
	}

	String API_LoadFile(String fileName) {
		String path = common.workDir + fileName;
		// This waits up to 10 s, and only for a write still pending.
		if (common.pendingFileWrites.contains("," + path + ",")) common.waitForFile(path, 10000);
		return common.readFile(path);
	}

	// Saved in the work folder, then posted to voicerechttp_addr (FILENAME in it is the name);
	// the result reaches the event queue as VREC,-1,3,... or VREC,-1,4,...
	boolean API_SaveFileRemote(String fileName, String content) {
		API_SaveFile(fileName, content);
		new HttpUploader(common.httpUploadUrl, common.workDir + fileName, fileName, common).start();
		return true;
	}

	// From ftp_addr (FILENAME in it is the name, else it is appended) into the work folder; the
	// event DOWNLOAD,OK,<path> or DOWNLOAD,ERROR: download failed,<path> follows.
	boolean API_LoadFileRemote(String fileName) {
		new FileDownloader(common, "", fileName, common.workDir + fileName, FileDownloader.MODE_FILE).start();
		return true;
	}

	// The same download, into memory; "" when it failed.
	String API_LoadFileRemoteSync(String fileName) {
		// Cleared first, so a failed download gives "".
		common.downloadedText = "";
		common.memoryDownload = 1;
		FileDownloader d = new FileDownloader(common, "", fileName, "", FileDownloader.MODE_MEMORY);
		d.start();
		try {
			// join waits for the download to end. An interrupt gives "".
			d.join();
		} catch (InterruptedException e) {
			return "";
		}
		return common.downloadedText;
	}

	// GET when body is empty, else POST; the answer's text, "" when none came.
	String API_HTTPReq(String url, String body) { return common.httpRequest(url, body); }
	String API_HTTPGet(String url) { return API_HTTPReq(url, ""); }
	/**
	 * true only when the answer has text.
	 */
	boolean API_HTTPPost(String url, String body) { return API_HTTPReq(url, body).length() > 0; }

	// A TASK_HTTP_REQUEST: the answer reaches the event queue as ANSWER,RESULT:<text>,
	// REQUEST:<url>,EOFANSWER.
	boolean API_HTTPReqAsync(String url, String body) {
		new WorkerThread(common, WorkerThread.TASK_HTTP_REQUEST, url, body);
		return true;
	}

	// A GET to httpserveraddress, answered as API_HTTPReqAsync is.
	boolean API_HTTPKeepAlive() { return PhoneEngine2.httpServerAddress.length() > 0 && API_HTTPReqAsync(PhoneEngine2.httpServerAddress, ""); }

	// API: network and device
	// -----------------------------------------------------------------------

	// The address that peers see: the NAT check's public one, else the local one.
	String API_GetAddress() { return common.publicIp.length() > 3 ? common.publicIp : common.getLocalIp(); }
	boolean API_IsOnline() { return common.getOnlineState() > 0; }
	String API_GetMAC() { return common.getMacAddress(); }

	// The name of the network (Wi-Fi SSID) that the app is on: a new one is a network change,
	// which the network watch answers at once by registering again.
	boolean API_SetSSID(String ssid) {
		// The same SSID again is no change.
		if (ssid.equals(PhoneEngine2.ssidCode)) return true;
		PhoneEngine2.ssidCode = ssid;
		common.networkChangeState = 1;
		common.wakeNetworkCheck = true;
		return true;
	}

	// rdeviceid, or one made at the first call and stored for the next starts.
	String API_GetDeviceID() {
		if (common.rDeviceId.length() < 1) {
			// Two tags are joined to make the ID.
			common.rDeviceId = PhoneEngine.newTag() + PhoneEngine.newTag();
			common.setSetting("rdeviceid", common.rDeviceId);
		}
		return common.rDeviceId;
	}

	// -----------------------------------------------------------------------
	// Video
	// -----------------------------------------------------------------------

	// Video for a call in progress (videoType 3 the camera, 4 the screen): a re-INVITE offers it,
	// and the peer's answer starts it (TASK_START_FFMPEG and TASK_START_FFPLAY).
	boolean API_AddVideo(int line, int videoType, int flags) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		// Video is added only to a connected call that has none yet.
		if (cs == null || !cs.connected() || cs.video != null) return false;
		return callCommand(PhoneThread.CMD_VIDEO, line, PhoneEngine2.intToStr(videoType), "");
	}

	void API_VideoAccept(int line, int mode, boolean accept) {
		// mode is passed on as the video type.
		if (accept) API_AddVideo(line, mode, 0);
		else API_StopVideo(line, mode);
	}

	// Whether ffplay shows the peer's video.
	boolean API_VideoDisplayAccept() { return common.ffplayActive; }
	String API_VideoGetCodec() { return common.sendVideoCodec; }

	// ffmpeg sends RTP (-f rtp).
	String API_VideoGetCointainer() { return "rtp"; }
	int API_VideoGetPayload() { return common.getPayloadType(common.sendVideoCodec); }

	boolean API_StopVideo(int line, int mode) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		if (cs == null || cs.video == null) return false;
		cs.stopVideo(mode);
		return true;
	}

	// Where the peer's video comes in: the port that an outside player takes (video module 3).
	String API_GetVideoRTPAddrForPlayback() {
		return common.videoEndpoint == null ? "" : common.videoEndpoint.getReceiveAddress();
	}

	// An RTP packet of video to the peer, from the call's video port.
	boolean API_SendVideoRTP(int line, byte[] data, int length) {
		CallSession cs = mainthread == null ? null : mainthread.line(line);
		return cs != null && cs.video != null && cs.video.send(data, length);
	}
}
