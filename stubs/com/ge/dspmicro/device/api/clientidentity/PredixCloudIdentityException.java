// Stand-in for the device container's client identity API: the error of a failed enrollment.
package com.ge.dspmicro.device.api.clientidentity;

@SuppressWarnings("serial")
public class PredixCloudIdentityException extends Exception {
	public PredixCloudIdentityException(String message) {
		super(message);
	}
}
