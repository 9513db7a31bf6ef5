// Stand-in for the device container's command framework API: only the member the bundle calls.
package com.ge.dspmicro.device.api.commandframework;

public interface ICommandDispatcher {
	void dispatchCommand(String command);
}
