/*
 * Stand-in for the speed-test agent (RTA): loads a plug-in, runs its test
 * and prints what the agent would report.
 *
 * Usage: Agent <plug-in class> [key=value ...]
 */
package myspeedserver.rta;

import java.util.Hashtable;

public class Agent {

	public static void main(String[] args) throws Exception {
		Hashtable config = new Hashtable();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			config.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		RTAPlugin plugin = (RTAPlugin) Class.forName(args[0]).newInstance();
		System.out.println("plugin " + plugin.getName() + " #" + plugin.getNumber() + ": " + plugin.getTestName());

		final RTAPluginTest test = plugin.createTest(config, new AgentTest());
		Thread thread = new Thread(new Runnable() {
			public void run() {
				test.runTest();
			}
		}, "RTA-Test");
		long startTime = System.currentTimeMillis();
		boolean stopped = false;
		thread.start();
		while (thread.isAlive()) {
			thread.join(1000);
			System.out.println("progress " + test.getProgress() + "%");
			if (!stopped && System.currentTimeMillis() - startTime > test.getTestTimeout() * 1000L) {
				test.stopTest();
				stopped = true;
			}
		}
		System.out.println(test.getResults());
		System.out.println(test.getDetailResults());
	}
}
