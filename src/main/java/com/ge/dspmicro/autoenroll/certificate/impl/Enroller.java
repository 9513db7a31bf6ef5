/*
 * Enrolls the device for certificate-based identity and asks the machine to refresh once
 * enrollment is done, as an OSGi component that listens on the ClientIdentity event topics.
 * Enrollment can start in two places: on activation, when the device is not enrolled and
 * auto-enroll parameters are defined, and on a READY_TO_ENROLL_CERT_BASED event while the device
 * is not enrolled. Both paths call enroll(), which runs on its own thread under enrollLock. An
 * ENROLLED event in JWT auth mode builds a JSON refresh command for the Machine handler and sends
 * it through the dispatcher.
 */
package com.ge.dspmicro.autoenroll.certificate.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enroller will enroll machines upon receiving auto-enroll parameters
 *
 */
@SuppressWarnings("PMD")
@Component(immediate=true,
		name = Enroller.SERVICE_PID,
		configurationPolicy=ConfigurationPolicy.ignore,
		properties = { "event.topics=" + "com/ge/dspmicro/device/ClientIdentity/*" })

public class Enroller implements EventHandler {
	
	/** static string SERVICE_PID identifying this service. */
	public static final String SERVICE_PID = "com.ge.dspmicro.autoenroller.certificate";
	
	private static Resources _resource = Resources.getInstance();
	private static Logger _logger = LoggerFactory.getLogger(Enroller.class);
	private IClientIdentity clientIdentity;

	private ICommandDispatcher dispatcher;

	private static ObjectMapper _mapper = new ObjectMapper();

	private static final String MACHINE_COMMAND_HANDLER = "Machine";

	private static final String REFRESH_COMMAND = "refresh";
	
	// Guards enrollment threads started from activation and from events. Together with the
	// isEnrolled() check inside the lock, only the first thread to get the lock enrolls, and later
	// ones return.
	private Lock enrollLock = new ReentrantLock();
	
	/**
	 * Component Activation Callback
	 *
	 * @param ctx Component context
	 *
	 */
	@Activate
	public void activate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) _logger.debug(_resource.getString("Enroller.activating"));
		// Uses clientIdentity directly, so it depends on the mandatory reference being bound
		// before activation.
		if ( !clientIdentity.isEnrolled() && clientIdentity.autoEnrollParamsDefined() ) {
			enroll();
		}
	}

	/**
	 * Component Deactivation Callback
	 *
	 * @param ctx Component context
	 *
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) _logger.debug(_resource.getString("Enroller.deactivating"));
	}
	
		@Reference
	public void setClientIdentityService(IClientIdentity clientIdentityService) {
		this.clientIdentity = clientIdentityService;
	}
	
	public void unsetClientIdentityService(IClientIdentity clientIdentityService) {
		this.clientIdentity = null;
	}
	
	@Reference
	public void setICommandDispatcherService(ICommandDispatcher commandDispatcherService)
	{
		this.dispatcher = commandDispatcherService;
	}

	public void unsetICommandDispatcherService(ICommandDispatcher commandDispatcherService)
	{
		this.dispatcher = null;
	}

	private void enroll() {
		// Enrollment runs on a new thread so that activate and handleEvent return without waiting
		// for the enrollment call.
		new Thread( new Runnable(){

			@Override
			public void run() {
				try {
					enrollLock.lock();
					// Checked again under the lock because another thread may have finished
					// enrolling between the caller's check and this point.
					if(clientIdentity.isEnrolled()){
						if (_logger.isDebugEnabled()) _logger.debug("Device is already enrolled but enroll was triggered. Will not attempt again");
						return;
					}
					clientIdentity.enrollCertificateBased();
					_logger.info(_resource.getString("Enroller.enrollment_successful"));
				} catch (PredixCloudIdentityException e) {
					// The failure is only logged; nothing here retries, so a later
					// READY_TO_ENROLL_CERT_BASED event is the only way to try again.
					_logger.error(_resource.getString("Enroller.enrollment_failed"), e);
				} finally {
					enrollLock.unlock();
				}
				
			}
		}).start();
	}
	
	@Override
	public synchronized void handleEvent(final Event event) {
		// The event body runs with this bundle's own permissions rather than those of the code
		// that posted the event.
		AccessController.doPrivileged(new PrivilegedAction <Void>() {

			@Override
			public Void run() {
				String topic = event.getTopic();

				if("com/ge/dspmicro/device/ClientIdentity/READY_TO_ENROLL_CERT_BASED".equals(topic) && !clientIdentity.isEnrolled() ){
					if (_logger.isDebugEnabled()) _logger.debug("Received event for autoenroll parameters available. Device is currently not enrolled. Triggering certificate enrollment");
					enroll();
				} else if("com/ge/dspmicro/device/ClientIdentity/ENROLLED".equals(topic)){
					// In any auth mode other than JWT, an ENROLLED event sends no command.
					if(clientIdentity.getAuthMode()!=AuthMode.JWT)
						return null;
					try
					{
						if (_logger.isDebugEnabled()) _logger.debug( "Restarting machine after certificate enrollment" );

						Map<String, String> refreshCommandMap = Collections.singletonMap("Command", REFRESH_COMMAND);
						// The inner map becomes the string {"Command":"refresh"}.
						String refreshCommandPayload = _mapper.writeValueAsString(refreshCommandMap);

						Map<String, String> commandMap = new HashMap<>();
					    commandMap.put("CommandHandlerType", MACHINE_COMMAND_HANDLER);
					    commandMap.put("Command", refreshCommandPayload);

					    // The result looks like
					    // {"CommandHandlerType":"Machine","Command":"{\"Command\":\"refresh\"}"},
					    // with the refresh payload nested as an escaped string; HashMap key order
					    // may vary.
					    String restartCommand = _mapper.writeValueAsString(commandMap);

						dispatcher.dispatchCommand(restartCommand);
					} catch (IOException ee){
						// Jackson serialization failures end up here, and no command is
						// dispatched.
						_logger.error(_resource.getString("Enroller.refresh_failed"), ee);
					}
				}
				return null;
			}
		});
	}
}
