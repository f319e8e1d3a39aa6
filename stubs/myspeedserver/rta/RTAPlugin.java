/*
 * Stand-in for the speed-test agent (RTA): the class a plug-in extends
 * to register its test with the agent.
 */
package myspeedserver.rta;

import java.util.Hashtable;

public abstract class RTAPlugin {
	public abstract String getName();

	public abstract short getNumber();

	public abstract String getTestName();

	public abstract RTAPluginTest createTest(Hashtable config, AgentTest parent);
}
