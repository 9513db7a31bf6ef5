// Stand-in for the device container's client identity API: only the members the bundle calls.
package com.ge.dspmicro.device.api.clientidentity;

public interface IClientIdentity {
	boolean isEnrolled();

	boolean autoEnrollParamsDefined();

	void enrollCertificateBased() throws PredixCloudIdentityException;

	AuthMode getAuthMode();
}
