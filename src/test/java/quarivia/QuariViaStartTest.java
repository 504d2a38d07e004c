package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the phone as a user does, with an ini file in the user's folder. Needs a display. */
class QuariViaStartTest {

	@TempDir
	Path home;

	void ini(String text) throws Exception {
		System.setProperty("user.home", home.toString());
		File dir = new File(home.toFile(), ".quarivia");
		dir.mkdirs();
		Files.writeString(new File(dir, PhoneEngine2.iniFileName).toPath(), text);
	}

	/** Builds the phone as the API does, sets API values, then runs the configuration. */
	QuariVia configure(String commandLine, String... apiValues) {
		QuariVia phone = new QuariVia();
		phone.common = new PhoneEngine2();
		phone.common.init(phone);
		for (int i = 0; i < apiValues.length; i += 2)
			phone.API_SetParameter(apiValues[i], apiValues[i + 1]);
		QuariVia.commandline = commandLine;
		new AccountConfigurator(phone, phone.common).start2();
		return phone;
	}

	@Test
	void mainShowsTheSettingsAndTheNextStartReadsASavedValueBack() throws Exception {
		ini("displayname=Alice Liddell\r\n");
		String[] args = {"serveraddress=127.0.0.1", "username=alice", "systemexit=0"};
		QuariVia.main(args);
		QuariVia phone = (QuariVia) QuariVia.appletx;
		assertEquals("127.0.0.1", phone.GetFieldServer());
		assertEquals("alice", phone.GetFieldUsername());
		assertEquals("Alice Liddell", phone.GetFieldDisplayname());
		assertTrue(QuariVia.mainframe.isVisible());

		phone.jSlider2.setValue(73);
		phone.API_SetVolumeOut(80);
		QuariVia.mainframe.dispatchEvent(new WindowEvent(QuariVia.mainframe, WindowEvent.WINDOW_CLOSING));
		assertEquals(null, QuariVia.mainframe);

		QuariVia.main(args);
		assertEquals(73, ((QuariVia) QuariVia.appletx).jSlider2.getValue());
		assertEquals(80, ((QuariVia) QuariVia.appletx).API_GetVolume(1));
		QuariVia.mainframe.dispatchEvent(new WindowEvent(QuariVia.mainframe, WindowEvent.WINDOW_CLOSING));
	}

	@Test
	void theCommandLineWinsOverTheIniFileAndAnApiValueOverBoth() throws Exception {
		ini("serveraddress=ini.example.com\nusername=inia\ndisplayname=Ini\n"); // LF line ends
		QuariVia phone = configure("\r\nusername=cmdb\r\ndisplayname=Cmd\r\n", "displayname", "Api");
		assertEquals("ini.example.com", phone.GetFieldServer());
		assertEquals("cmdb", phone.GetFieldUsername());
		assertEquals("Api", phone.GetFieldDisplayname());
	}

	@Test
	void contactsSetThroughTheApiWinOverTheIniFiles() throws Exception {
		ini("contacts=bob,100,,,\n");
		QuariVia phone = configure("");
		assertTrue(phone.API_AddContact("dave"));
		assertEquals("bob,100,,,\ndave,,,,", phone.API_GetContacts());
	}

	@Test
	void aPlaceholderServerIsRefusedAndTlsGetsPort5061() throws Exception {
		ini("");
		QuariVia phone = configure("\r\nserveraddress=YOURSIPDOMAIN.COM\r\n");
		assertTrue(phone.wrongserveraddress);
		assertEquals("", phone.GetFieldServer());
		assertEquals("Serveraddress is not configured", phone.label5.getText());

		phone = configure("\r\nserveraddress=sip.example.com\r\ntransport=tls\r\n");
		assertFalse(phone.wrongserveraddress);
		assertEquals("sip.example.com:5061", phone.GetFieldServer());
		phone = configure("\r\nserveraddress=sip.example.com\r\nproxyaddress=proxy.example.com\r\ntransport=2\r\n");
		assertEquals("sip.example.com", phone.GetFieldServer());
		assertEquals("proxy.example.com:5061", phone.usr_proxydomainandport);
	}

	@Test
	void theEchoModeIsAppliedWithoutTheGainKeyAndTheGainKeyLeavesItAlone() throws Exception {
		ini("");
		assertEquals(2, configure("\r\naec_orig=hardware\r\n").common.aecNative);
		assertEquals(0, configure("\r\nagc_orig=2\r\n").common.aecOrig);
	}

	@Test
	void apiParametersAreReadBackAndLastAcrossStartsUntilTheSettingsAreDeleted() throws Exception {
		ini("");
		QuariVia phone = configure("", "displayname", "Api", "loglevel", "3");
		assertEquals("Api", phone.API_GetParameter("displayname"));
		assertEquals(3, phone.common.logLevel);
		String hash = phone.API_GetConfigHash();
		phone = configure("");
		assertEquals("Api", phone.GetFieldDisplayname());
		assertTrue(phone.API_DelSettings(1));
		assertNotEquals(hash, phone.API_GetConfigHash());
		assertEquals("", configure("").GetFieldDisplayname());
	}
}
