/*
 * Requests one paced UDP stream and records, for each frame and packet index, how late the packet
 * came, its length and whether it came after a higher-numbered one. The constructor sizes three
 * frames × packetsPerFrame arrays; run() fills them from the receive loop, and the getters hand
 * out the same arrays for reading once run has returned. A -1 in delays or receivedBytes marks a
 * packet never received. The loop ends when every packet is in, when the last frame's due time
 * plus GRACE_MILLIS has passed, or when the test's state reaches STATE_DONE.
 */
package weltavia.iptv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Receives one paced UDP stream (a simulated TV channel) from the test server
 *
 */
public class IptvClient implements Runnable {

	// a frame's packets may arrive this long after the stream's last frame was due
	private static final int GRACE_MILLIS = 1000;

	private IptvTest test;
	private long seed;
	private String host;
	private int port;
	private int bytes;
	private int frameSize;
	private int framesPerSecond;
	private int frames;
	private int packetsPerFrame;

	private long[][] delays;
	private int[][] receivedBytes;
	private int[][] orderFlags;

	public IptvClient(IptvTest test, long seed, String host, int port, int bytes, int frameSize, int framesPerSecond, int frames) {
		this.test = test;
		this.seed = seed;
		this.host = host;
		this.port = port;
		this.bytes = bytes;
		this.frameSize = frameSize;
		this.framesPerSecond = framesPerSecond;
		this.frames = frames;
		// Integer division drops any remainder: 400 / 100 gives 4, and 41472 / 1400 gives 29; a
		// frame smaller than one packet still gets 1, and bytes of 0 throws ArithmeticException
		// here.
		packetsPerFrame = frameSize / bytes;
		packetsPerFrame = (packetsPerFrame < 1 ? 1 : packetsPerFrame);
		delays = new long[frames][packetsPerFrame];
		receivedBytes = new int[frames][packetsPerFrame];
		orderFlags = new int[frames][packetsPerFrame];
		// Only delays and receivedBytes start at -1, the not-received mark; orderFlags keeps
		// Java's default of 0, meaning in order.
		for (int i = 0; i < frames; i++) {
			Arrays.fill(delays[i], -1);
			Arrays.fill(receivedBytes[i], -1);
		}
	}

	/**
	 * Returns the array that run writes into, not a copy.
	 */
	public long[][] getDelays() {
		return delays;
	}

	public int[][] getReceivedBytes() {
		return receivedBytes;
	}

	public int[][] getOrderFlags() {
		return orderFlags;
	}

	/**
	 * Requests the stream, then records delay, size and order of each packet
	 * until all are in, the stream's time is up or the test is stopped.
	 */
	public void run() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			IptvUtils.setReceiveBufferSize(socket, packetsPerFrame * bytes);
			// The 100 ms timeout makes receive return regularly so the loop can recheck the end
			// time and the test state; without it a silent stream would block forever.
			socket.setSoTimeout(100);

			// The request is 24 bytes, big-endian: an 8-byte seed followed by four 4-byte ints in
			// this order, which is the order the server reads them in.
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(request);
			out.writeLong(seed);
			out.writeInt(bytes);
			out.writeInt(frameSize);
			out.writeInt(framesPerSecond);
			out.writeInt(frames);
			// Delays are measured from just before the request goes out; frame f is due at
			// startTime + f * 1000 / framesPerSecond.
			long startTime = IptvUtils.currentMillis();
			socket.send(new DatagramPacket(request.toByteArray(), request.size(), InetAddress.getByName(host), port));

			// With 2 frames at 10 per second, the stream stops listening 200 + 1000 = 1200 ms
			// after the start.
			long endTime = startTime + frames * 1000L / framesPerSecond + GRACE_MILLIS;
			// The buffer holds at least the 16-byte header (seed, frame, index) even when packets
			// are smaller; a longer datagram is cut to the buffer's length.
			byte[] buffer = new byte[IptvUtils.max(bytes, 16)];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			int received = 0, highest = -1;
			while (received < frames * packetsPerFrame && IptvUtils.currentMillis() < endTime
					&& test.getState() != IptvTest.STATE_DONE) {
				try {
					// receive shrinks the packet's length to the last datagram's size, so it is
					// reset each time; otherwise a later, larger datagram would be cut short.
					packet.setLength(buffer.length);
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				long t = IptvUtils.currentMillis();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, 0, packet.getLength()));
				// The length check comes first, so readLong never reads past a short packet;
				// packets carrying another seed belong to another stream and are skipped.
				if (packet.getLength() < 16 || in.readLong() != seed)
					continue;
				int frame = in.readInt();
				int index = in.readInt();
				// Slots already filled are skipped, so a duplicate is never counted twice and
				// received can't exceed the total.
				if (frame < 0 || frame >= frames || index < 0 || index >= packetsPerFrame || receivedBytes[frame][index] != -1)
					continue;
				// With 4 packets per frame, frame 0 index 3 gives sequence 3 and frame 1 index 0
				// gives 4.
				int sequence = frame * packetsPerFrame + index;
				// Only the straggler is flagged: for arrivals 0, 1, 3, 2, packet 2 is below the
				// highest seen (3) and is flagged, while 3, which jumped ahead, is not.
				if (sequence < highest)
					orderFlags[frame][index] = 1;
				highest = IptvUtils.max(highest, sequence);
				receivedBytes[frame][index] = packet.getLength();
				// A frame 1 packet at 10 frames per second is due at 100 ms, so arriving 850 ms
				// after the start gives 750; packets that come early count as 0.
				delays[frame][index] = IptvUtils.max(0L, t - startTime - frame * 1000L / framesPerSecond);
				received++;
			}
		} catch (Exception e) {
			// Any other failure, such as an unresolvable host, ends the run; slots not yet filled
			// stay at -1.
			e.printStackTrace();
		} finally {
			if (socket != null)
				socket.close();
		}
	}
}
