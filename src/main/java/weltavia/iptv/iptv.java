package weltavia.iptv;

import java.util.Hashtable;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.RTAPlugin;
import myspeedserver.rta.RTAPluginTest;

/*
 * This class registers an additional test (iptv test) with
 * the RTA system.
 */
public class iptv extends RTAPlugin {
	// Returns the plugin's name.
	public String getName() {
        return "iptv";
    }

    // Returns the test number of this plugin.
    public short getNumber() {
        // Number under which RTA identifies this test.
        return 5;
    }

    // This method must return the name of the test displayed in RTA.
    public String getTestName() {
        return "TV-over-IP simulation test";
    }

    // Creates the test object.
    public RTAPluginTest createTest(Hashtable config,AgentTest parent) {
        // Each call builds a new IptvTest from the given config and parent.
        return new IptvTest(config,parent);
    }
}
