/*
 * Pushes a contact list to the phone, which asks an ApiStandIn server which contacts exist. The
 * test then checks how the phone splits the list into existing and missing contacts and the event
 * it reports.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A contact list sorted by the API server (the stand-in) into existing and missing. Needs a display. */
class ContactListTest {

	@TempDir
	Path dir;

	PhoneApi api;
	ApiStandIn server;

	@AfterEach
	void stop() {
		if (api != null) api.stopStack(true);
		if (server != null) server.process.destroy();
	}

	@Test
	void theServerSortsTheListIntoExistingAndMissing() throws Exception {
		// an answer of over 100 characters
		String many = "contact-1,contact-2,contact-3,contact-4,contact-5,contact-6,contact-7,contact-8,contact-9";
		// The server knows alice, +46701234, dave and the nine contact-n names.
		server = new ApiStandIn("alice,+46701234,dave," + many);
		api = Sipp.phone(dir, "serverapiurl", server.base + "/api");
		// bob and carol are unknown to the server; dave is known but never pushed, so he appears
		// in neither list.
		assertTrue(api.pushContactList("alice,bob,+46701234," + many + ",carol"));
		// carol is last in the pushed list, so the test waits up to 10 s until she shows up as
		// missing.
		for (int i = 0; i < 100 && !api.stack.common.missingContacts.contains("carol"); i++)
			Thread.sleep(100);
		// Both lists keep the pushed order, with a comma before and after every entry.
		assertEquals(",alice,+46701234," + many + ",", api.stack.common.existingContacts);
		assertEquals(",bob,carol,", api.stack.common.missingContacts);
		assertTrue(api.pollMessage().contains("SERVERCONTACTS:alice:1,+46701234:1"));
	}
}
