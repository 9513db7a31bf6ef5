// Stand-in for the device container's client identity API: the auth modes the bundle tells apart.
package com.ge.dspmicro.device.api.clientidentity;

public enum AuthMode {
	JWT, CERTIFICATE
}
