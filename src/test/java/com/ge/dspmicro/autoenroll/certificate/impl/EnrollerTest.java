/*
 * Checks Enroller against a fake client identity service and a list that collects dispatched
 * commands. Each enrollment call on the fake releases one semaphore permit. A test therefore waits
 * up to two seconds for a call it expects, or waits 300 ms to show no call came. The volatile
 * flags set what the fake reports between activations and events.
 */
package com.ge.dspmicro.autoenroll.certificate.impl;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.Event;

public class EnrollerTest {
	private static final String TOPIC = "com/ge/dspmicro/device/ClientIdentity/";

	private final Enroller enroller = new Enroller();
	private final List<String> commands = new ArrayList<>();
	private final Semaphore enrolls = new Semaphore(0);
	private volatile AuthMode mode = AuthMode.JWT;
	/**
	 * Volatile so that flag changes made by the test thread are seen by any thread that calls into
	 * the fake.
	 */
	private volatile boolean params = true, enrolled, fail;

	@Before
	public void bind() {
		enroller.setClientIdentityService(new IClientIdentity() {
			public boolean isEnrolled() { return enrolled; }
			public boolean autoEnrollParamsDefined() { return params; }
			public AuthMode getAuthMode() { return mode; }
			public void enrollCertificateBased() throws PredixCloudIdentityException {
				// The permit is released before the throw, so a failing attempt still counts as a
				// call.
				enrolls.release();
				if (fail) throw new PredixCloudIdentityException("refused");
			}
		});
		enroller.setICommandDispatcherService(commands::add);
	}

	private void deliver(String event) {
		enroller.handleEvent(new Event(TOPIC + event, Collections.<String, Object> emptyMap()));
	}

	private boolean enrolled() throws InterruptedException {
		return enrolls.tryAcquire(2000, MILLISECONDS);
	}

	private boolean quiet() throws InterruptedException {
		return !enrolls.tryAcquire(300, MILLISECONDS);
	}

	@Test
	public void activateEnrollsOnlyAnUnenrolledDeviceWithParams() throws Exception {
		params = false;
		enroller.activate(null);
		assertTrue(quiet());
		params = true;
		enrolled = true;
		enroller.activate(null);
		enrolled = false;
		// Neither missing parameters nor an already enrolled device may lead to a call; only the
		// third activation does.
		assertTrue(quiet());
		enroller.activate(null);
		assertTrue(enrolled());
	}

	@Test
	public void readyEventEnrollsOnlyAnUnenrolledDevice() throws Exception {
		deliver("READY_TO_ENROLL_CERT_BASED");
		assertTrue(enrolled());
		enrolled = true;
		deliver("READY_TO_ENROLL_CERT_BASED");
		enrolled = false;
		deliver("UNENROLLED");
		// This one quiet window covers both the ready event for an enrolled device and the
		// UNENROLLED event.
		assertTrue(quiet());
	}

	@Test
	public void failedEnrollmentReleasesTheLock() throws Exception {
		fail = true;
		enroller.activate(null);
		assertTrue(enrolled());
		fail = false;
		deliver("READY_TO_ENROLL_CERT_BASED");
		// A second call must still get through after the first one threw.
		assertTrue(enrolled());
	}

	@Test
	public void enrolledDispatchesRefreshOnlyInJwtMode() throws Exception {
		deliver("ENROLLED");
		Map<String, String> expected = new HashMap<>();
		expected.put("CommandHandlerType", "Machine");
		expected.put("Command", "{\"Command\":\"refresh\"}");
		// Parsing the JSON into a map makes the check ignore key order and spacing; the Command
		// value is itself a JSON string.
		assertEquals(expected, new ObjectMapper().readValue(commands.get(0), Map.class));
		commands.clear();
		mode = AuthMode.CERTIFICATE;
		deliver("ENROLLED");
		assertEquals(Collections.emptyList(), commands);
	}
}
