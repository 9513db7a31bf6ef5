// Stand-in host: does the device container's part for the Enroller component and no more. It
// plays the client identity service (no enrollment server) and the command dispatcher, binds
// them, activates the component, delivers the ClientIdentity events and deactivates it.
package host;

import com.ge.dspmicro.autoenroll.certificate.impl.Enroller;
import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;

import java.util.Collections;

import org.osgi.service.event.Event;

public class StandInHost implements IClientIdentity, ICommandDispatcher {
	private static final String TOPIC = "com/ge/dspmicro/device/ClientIdentity/";

	private final Enroller enroller = new Enroller();
	private final AuthMode authMode;
	private volatile boolean paramsDefined;
	private volatile boolean enrolled;
	private volatile Thread enrolling;

	StandInHost(AuthMode authMode) {
		this.authMode = authMode;
	}

	/**
	 * @param args an AuthMode name, then start (auto-enroll parameters defined before activation)
	 *            or event (they arrive after it)
	 */
	public static void main(String[] args) throws InterruptedException {
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
		StandInHost host = new StandInHost(AuthMode.valueOf(args[0]));
		host.paramsDefined = "start".equals(args[1]);
		host.enroller.setClientIdentityService(host);
		host.enroller.setICommandDispatcherService(host);
		host.enroller.activate(null);
		if ("event".equals(args[1])) {
			host.paramsDefined = true;
			host.deliver("READY_TO_ENROLL_CERT_BASED");
		}
		for (int i = 0; i < 50 && host.enrolling == null; i++)
			Thread.sleep(100);
		if (host.enrolling != null)
			host.enrolling.join(5000);
		host.enroller.deactivate(null);
	}

	private void deliver(String event) {
		enroller.handleEvent(new Event(TOPIC + event, Collections.<String, Object> emptyMap()));
	}

	@Override
	public boolean isEnrolled() {
		return enrolled;
	}

	@Override
	public boolean autoEnrollParamsDefined() {
		return paramsDefined;
	}

	@Override
	public void enrollCertificateBased() throws PredixCloudIdentityException {
		enrolling = Thread.currentThread();
		if (!paramsDefined)
			throw new PredixCloudIdentityException("No auto-enroll parameters defined");
		enrolled = true;
		deliver("ENROLLED");
	}

	@Override
	public AuthMode getAuthMode() {
		return authMode;
	}

	@Override
	public void dispatchCommand(String command) {
		System.out.println("Dispatched command: " + command);
	}
}
