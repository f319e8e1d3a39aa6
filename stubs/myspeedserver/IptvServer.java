/*
 * Stand-in for the speed-test server's IPTV streams: on each port it accepts
 * TCP connections (for the RTT measurement) and closes them, and answers each
 * UDP stream request with the requested frames, paced at the frame rate.
 *
 * Usage: IptvServer [port ...]   (default 554 555 556)
 */
package myspeedserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketAddress;

public class IptvServer {

	public static void main(String[] ports) throws Exception {
		if (ports.length == 0)
			ports = new String[] { "554", "555", "556" };
		for (int i = 0; i < ports.length; i++) {
			final ServerSocket server = new ServerSocket(Integer.parseInt(ports[i]));
			final DatagramSocket socket = new DatagramSocket(server.getLocalPort());
			new Thread(new Runnable() {
				public void run() {
					while (true)
						try {
							server.accept().close();
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
			}, "Rtt-" + ports[i]).start();
			new Thread(new Runnable() {
				public void run() {
					while (true)
						try {
							DatagramPacket request = new DatagramPacket(new byte[64], 64);
							socket.receive(request);
							serve(socket, request);
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
			}, "Streams-" + ports[i]).start();
			System.out.println("IptvServer listening on port " + ports[i]);
		}
	}

	// Starts sending the requested stream to the request's sender
	private static void serve(final DatagramSocket socket, DatagramPacket request) throws Exception {
		final long startTime = System.currentTimeMillis();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.getData(), 0, request.getLength()));
		final long seed = in.readLong();
		final int bytes = in.readInt();
		final int frameSize = in.readInt();
		final int framesPerSecond = in.readInt();
		final int frames = in.readInt();
		final SocketAddress client = request.getSocketAddress();
		new Thread(new Runnable() {
			public void run() {
				int packetsPerFrame = Math.max(1, frameSize / bytes);
				try {
					for (int frame = 0; frame < frames; frame++) {
						long wait = startTime + frame * 1000L / framesPerSecond - System.currentTimeMillis();
						if (wait > 0)
							Thread.sleep(wait);
						for (int index = 0; index < packetsPerFrame; index++) {
							ByteArrayOutputStream data = new ByteArrayOutputStream(bytes);
							DataOutputStream out = new DataOutputStream(data);
							out.writeLong(seed);
							out.writeInt(frame);
							out.writeInt(index);
							while (data.size() < bytes)
								out.write(0);
							socket.send(new DatagramPacket(data.toByteArray(), data.size(), client));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "Stream-" + seed).start();
	}
}
