package edu.harvard.med.cbmi.auth.ecommons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EcommonsAuthenticationClientTest {

	@Test
	public void emptyUserOrPassIsRefusedBeforeAnyRequest() {
		EcommonsAuthenticationClient client = new EcommonsAuthenticationClient(null, null);

		assertFalse(client.authenticate("  ", "secret"));
		assertEquals("user can't be empty", client.getResponseMessage());

		assertFalse(client.authenticate("alice", ""));
		assertEquals("pass can't be empty", client.getResponseMessage());
	}
}
