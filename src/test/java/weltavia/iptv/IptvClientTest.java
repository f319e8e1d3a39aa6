/*
 * Plays the stream server by hand on a local socket. The client thread's request supplies the
 * address to reply to, send writes each packet in the layout the client parses, and once the
 * client's thread has ended the test checks all eight slots of its three result arrays.
 */
package weltavia.iptv;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Hashtable;

import myspeedserver.rta.AgentTest;

import org.junit.Test;

/**
 * Answers an IptvClient's request by hand: a packet left out, two swapped, one of another stream
 */
public class IptvClientTest {

	/**
	 * The layout is 8-byte seed, 4-byte frame, 4-byte index and 84 zero bytes, 100 bytes in all,
	 * matching the client's packet size so receivedBytes reads 100. IptvPluginTest reuses this
	 * helper.
	 */
	static void send(DatagramSocket server, DatagramPacket request, long seed, int frame, int index) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		out.writeLong(seed);
		out.writeInt(frame);
		out.writeInt(index);
		out.write(new byte[84]);
		server.send(new DatagramPacket(data.toByteArray(), data.size(), request.getSocketAddress()));
	}

	@Test
	public void recordsLostAndLatePackets() throws Exception {
		Hashtable config = new Hashtable();
		config.put("host", "localhost");
		// The client only reads this test's state, to know whether to stop early.
		IptvTest test = (IptvTest) new iptv().createTest(config, new AgentTest());
		DatagramSocket server = new DatagramSocket();
		// 2 frames of 4 packets of 100 bytes, at 10 frames per second
		IptvClient client = new IptvClient(test, 42, "localhost", server.getLocalPort(), 100, 400, 10, 2);
		Thread thread = new Thread(client);
		thread.start();

		DatagramPacket request = new DatagramPacket(new byte[64], 64);
		server.receive(request);
		// Only the seed, the request's first 8 bytes, is needed to answer.
		long seed = new DataInputStream(new ByteArrayInputStream(request.getData())).readLong();
		assertEquals(42, seed);
		int[][] order = { { 0, 0 }, { 0, 1 }, { 0, 3 }, { 0, 2 }, { 1, 0 }, { 1, 2 }, { 1, 3 } };
		for (int i = 0; i < order.length; i++)
			send(server, request, seed, order[i][0], order[i][1]);
		// The client drops this packet for its wrong seed, so slot 1/1 stays lost although a
		// packet for it was sent.
		send(server, request, seed + 1, 1, 1);
		// With 7 of 8 packets in, the client waits out its end time of 200 ms of stream plus 1000
		// ms of grace, well inside the 5000 ms join.
		thread.join(5000);
		server.close();

		int[][] received = client.getReceivedBytes();
		long[][] delays = client.getDelays();
		int[][] flags = client.getOrderFlags();
		for (int frame = 0; frame < 2; frame++)
			for (int index = 0; index < 4; index++) {
				boolean lost = frame == 1 && index == 1;
				assertEquals(lost ? -1 : 100, received[frame][index]);
				assertEquals(lost, delays[frame][index] == -1);
				// Only 0/2 is flagged, since it comes after 0/3; frame 1 arrives as sequences 4,
				// 6, 7, which skip 5 but never go backwards.
				assertEquals(frame == 0 && index == 2 ? 1 : 0, flags[frame][index]);
			}
	}
}
