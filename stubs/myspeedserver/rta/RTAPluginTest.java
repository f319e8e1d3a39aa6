/*
 * Stand-in for the speed-test agent (RTA): the base class of a plug-in's
 * test, which reads its options from the agent's config.
 */
package myspeedserver.rta;

import java.util.Hashtable;

public abstract class RTAPluginTest {

	private Hashtable config;

	public RTAPluginTest(Hashtable agentProps, AgentTest agentTest) {
		config = agentProps;
	}

	public String getHost() {
		return (String) config.get("host");
	}

	public int getMssOption(String name, int def) {
		return getTestOption(name, def);
	}

	// Returns the config's value under name as an int, or def when it is absent or not a number
	public int getTestOption(String name, int def) {
		try {
			return Integer.parseInt(String.valueOf(config.get(name)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void OUT(String line) {
		System.out.println(line);
	}

	public abstract void runTest();

	public abstract int getProgress();

	public abstract int getTestTimeout();

	public abstract void stopTest();

	public abstract String getResults();

	public abstract String getDetailResults();
}
