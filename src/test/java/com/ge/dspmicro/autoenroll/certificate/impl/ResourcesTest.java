/*
 * Checks the shared Resources instance: a known key returns its bundle text, an unknown key comes
 * back unchanged, and a pattern is formatted with its {0} replaced by the argument.
 */
package com.ge.dspmicro.autoenroll.certificate.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResourcesTest {
	private final Resources _resource = Resources.getInstance();

	@Test
	public void looksUpTheBundleFallsBackToTheKeyAndFormats() {
		assertEquals("Certificate enrollment failed", _resource.getString("Enroller.enrollment_failed"));
		assertEquals("Enroller.unknown", _resource.getString("Enroller.unknown"));
		assertEquals("Failed x", _resource.getString("Failed {0}", "x"));
	}
}
