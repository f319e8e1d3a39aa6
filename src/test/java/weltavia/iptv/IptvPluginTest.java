/*
 * Runs the plug-in's IptvTest end to end as the agent would. startServer starts the stub server's
 * TCP and UDP listeners on two free ports once for the whole class, createTest builds the config
 * the plug-in reads its options from, and value pulls one key out of a result string. Some tests
 * stream from that shared server; others answer the request by hand through IptvClientTest.send,
 * or aim a stream or the RTT measurement at a port where nothing listens, to force loss and failed
 * connects.
 */
package weltavia.iptv;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Hashtable;

import myspeedserver.IptvServer;
import myspeedserver.rta.AgentTest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the plug-in's test as the agent does, against the stream server stand-in
 */
public class IptvPluginTest {

	private static int port1, port2;

	@BeforeClass
	public static void startServer() throws Exception {
		port1 = freePort();
		port2 = freePort();
		// main starts its listener threads and returns, and they keep serving for every test in
		// the class.
		IptvServer.main(new String[] { "" + port1, "" + port2 });
	}

	// a port of this machine where nothing listens
	static int freePort() throws Exception {
		// Binding port 0 lets the system pick an unused port; getLocalPort still reports it after
		// the socket is closed.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	private static IptvTest createTest(String[] options) {
		Hashtable config = new Hashtable();
		config.put("host", "localhost");
		// Options come as name, value pairs that are added after host, so a later "host" pair
		// replaces localhost.
		for (int i = 0; i < options.length; i += 2)
			config.put(options[i], options[i + 1]);
		return (IptvTest) new iptv().createTest(config, new AgentTest());
	}

	private static String value(String results, String key) {
		// Each pair is expected to be preceded by '&': for "&a=1&b=2" and key b, start is 4, no
		// '&' follows, and the value is taken from 4 + 1 + 2 = 7 to the end, giving "2".
		int start = results.indexOf("&" + key + "=");
		assertTrue(key + " in " + results, start >= 0);
		int end = results.indexOf('&', start + 1);
		return results.substring(start + key.length() + 2, end < 0 ? results.length() : end);
	}

	@Test
	public void runsTwoStreamsWithoutLoss() {
		IptvTest test = createTest(new String[] { "iptv.port1", "" + port1, "iptv.port2", "" + port2,
				"frames1", "24", "frames2", "24", "frames3", "0" });
		test.runTest();

		assertEquals(IptvTest.STATE_DONE, test.getState());
		assertEquals(100, test.getProgress());
		String results = test.getResults();
		assertEquals("0.0", value(results, "iptv.loss1"));
		assertEquals("0.0", value(results, "iptv.loss2"));
		assertTrue(Integer.parseInt(value(results, "iptv.rttmin")) >= 1);
		assertTrue(Integer.parseInt(value(results, "iptv.rttmax")) >= 1);
		assertTrue(Integer.parseInt(value(results, "iptv.rttavg")) >= 1);
		// With frames3 at 0, no key ending in "3=" may appear in the results.
		assertFalse(results, results.contains("3="));

		String details = test.getDetailResults();
		// 24 frames less 5 omitted, of 41472 / 1400 = 29 packets each
		assertEquals(19 * 29, value(details, "detail.jtr1").split(",").length);
		// The loss detail must be a comma-separated list made up only of the letter n.
		assertTrue(value(details, "detail.los1").matches("n(,n)*"));
	}

	@Test
	public void reportsWholeLossOfASilentStream() throws Exception {
		// Nothing listens here, so stream 3 gets no packets and every RTT connect fails, which the
		// -1 round-trip results below confirm.
		int silentPort = freePort();
		IptvTest test = createTest(new String[] { "iptv.port1", "" + port1, "frames1", "24", "frames2", "0",
				"iptv.port3", "" + silentPort, "frames3", "12", "rttport", "" + silentPort });
		test.runTest();

		assertEquals(100.0, test.getLoss3(), 0.0);
		// the default window of 20 packets spans five frames of 5600 / 1400 = 4 packets
		assertEquals(20, test.getDistLostPackets3());
		assertEquals(100.0, test.getDistLost3(), 0.0);
		assertEquals(0.0, test.getLoss1(), 0.0);
		String results = test.getResults();
		assertEquals("-1", value(results, "iptv.rttmin"));
		assertEquals("-1", value(results, "iptv.rttmax"));
		assertEquals("-1", value(results, "iptv.rttavg"));
	}

	// serves stream 1 of 10 frames of one packet, at 10 frames per second, by hand: the given frames at once after sleepMillis
	private static IptvTest runHandServedStream(String framesOmit, int sleepMillis, int[] frames) throws Exception {
		// This socket stands in for stream 1's server; frames2 and frames3 at 0 and rttnumtests at
		// 0 keep the other streams and the RTT step out of the run.
		DatagramSocket server = new DatagramSocket();
		final IptvTest test = createTest(new String[] { "iptv.port1", "" + server.getLocalPort(), "frames1", "10",
				"framesize1", "1400", "framespersecond1", "10", "framesomit1", framesOmit, "frames2", "0", "frames3", "0",
				"rttnumtests", "0" });
		// runTest runs on its own thread because this thread must receive the request and answer
		// it.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				test.runTest();
			}
		});
		thread.start();
		DatagramPacket request = new DatagramPacket(new byte[64], 64);
		server.receive(request);
		long seed = new DataInputStream(new ByteArrayInputStream(request.getData())).readLong();
		// Every listed frame is sent after this one sleep, so frame f is late by sleepMillis - f *
		// 100 ms, or 0 if that is negative.
		Thread.sleep(sleepMillis);
		for (int i = 0; i < frames.length; i++)
			IptvClientTest.send(server, request, seed, frames[i], 0);
		thread.join(5000);
		server.close();
		return test;
	}

	@Test
	public void figuresTheReceivedPacketsOfALossyStream() throws Exception {
		// delays 800, 700, .. 400 ms, frame 1 after 2, frames 5 to 9 lost
		IptvTest test = runHandServedStream("0", 800, new int[] { 0, 2, 1, 3, 4 });

		// Frames 0 to 4 arrive with delays 800, 700, 600, 500 and 400: their mean is 600 and the
		// population variance is (40000 + 10000 + 0 + 10000 + 40000) / 5 = 20000; 5 of 10 frames
		// are lost (50%), and 1 of the 5 received is out of order (20%).
		assertEquals(50.0, test.getLoss1(), 0.0);
		assertEquals(Math.sqrt(20000), test.getStdDev1(), 5.0);
		assertEquals(20.0, test.getOrderPercent1(), 0.0);
	}

	@Test
	public void reportsNoSpreadOfPacketsAllAhead() throws Exception {
		// frames 1 to 9 come before they are due, so each has a delay of 0
		IptvTest test = runHandServedStream("1", 0, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });

		assertEquals(0.0, test.getLoss1(), 0.0);
		assertEquals(0.0, test.getStdDev1(), 0.0);
	}

	@Test
	public void reportsNoResultsWhenTheHostIsUnknown() {
		// The reserved .invalid domain never resolves, so the client can't address the server and
		// the test ends with null results.
		IptvTest test = createTest(new String[] { "host", "no-such-host.invalid" });
		test.runTest();

		assertEquals(IptvTest.STATE_DONE, test.getState());
		assertNull(test.getResults());
	}

	@Test
	public void keepsTheLeastRttPastFailedConnects() throws Exception {
		// The first call reaches the stub server's TCP listener, which accepts and closes; the
		// second targets a port with no listener. Each try leaves one entry, 4 in all, and the
		// failed last one reads -1 while the minimum still comes from the successful tries.
		RTT rtt = new RTT();
		rtt.measure("localhost", port1, 2);
		rtt.measure("localhost", freePort(), 2);

		assertEquals(4, rtt.getResults().length);
		assertEquals(-1, rtt.getResults()[3]);
		assertTrue(rtt.getMinRtt() >= 1);
		assertTrue(rtt.getMaxRtt() >= rtt.getMinRtt());
	}

	@Test
	public void stopTestEndsALongStream() throws Exception {
		// No server answers at this port, so without stopTest the run would wait out its whole
		// time for 2400 frames.
		final IptvTest test = createTest(new String[] { "iptv.port1", "" + freePort(), "frames1", "2400", "framesize1", "1400",
				"frames2", "0", "frames3", "0", "rttnumtests", "0" });
		Thread thread = new Thread(new Runnable() {
			public void run() {
				test.runTest();
			}
		});
		thread.start();
		Thread.sleep(1000);
		test.stopTest();
		thread.join(3000);

		// The client's receive timeout wakes its loop every 100 ms, so it notices STATE_DONE and
		// returns well within the 3000 ms join.
		assertFalse(thread.isAlive());
		assertEquals(IptvTest.STATE_DONE, test.getState());
	}
}
