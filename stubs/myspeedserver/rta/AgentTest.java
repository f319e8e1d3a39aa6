/*
 * Stand-in for the speed-test agent (RTA): the agent's running test,
 * handed to a plug-in's test as its parent.
 */
package myspeedserver.rta;

public class AgentTest {
}
