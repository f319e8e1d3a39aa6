/*
 * Measures TCP round-trip time by timing connect calls to a host and port on a worker thread.
 * measure starts the thread and waits for it, while run resolves the host, makes one untimed
 * connect and then times count connects with connectOnce. The getters then reduce the collected
 * milliseconds, where -1 marks a failed attempt. startTime is shared state: run and connectOnce
 * refresh it, and measure uses it for its wait deadline.
 */
package weltavia.iptv;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Simple RTT Measurement using TCP handshake
 *
 */
public class RTT implements Runnable {

	private boolean running;
	private String host;
	private int port;
	private int count;

	/**
	 * Written by the worker thread and read by measure's wait loop, so each new connect pushes the
	 * 8 s deadline forward.
	 */
	private long startTime;

	private int[] results;

	/**
	 * Times one connect with a 2 s timeout and rounds results under 1 ms up to 1; any failure
	 * returns -1.
	 */
	private int connectOnce(InetAddress address, int port) {
		long t, t0;
		int result;
		Socket socket = null;
		try {
			startTime = IptvUtils.currentMillis();
			t0 = IptvUtils.nextClockTick();
			socket = new Socket();
			socket.bind(null);
			socket.connect( new InetSocketAddress(address, port), 2000);
			socket.setSoLinger(true, 2);
			t = IptvUtils.calibratedMillis();
			startTime = IptvUtils.currentMillis();
			result = (int)(t - t0);
			return (result < 1 ? 1 : result);
		} catch (Throwable t2) {
			return -1;
		} finally {
			try {
				socket.close();
			} catch (Throwable x) {/**/}
		}

	}
	/**
	 * Performs one or more RTT requests to the host and port
	 */
	public void measure(String host, int port, int count) {
		running = true;
		this.host = host;
		this.port = port;
		this.count = count;
		Thread thread = new Thread(this, "Ftp-RTT");
		thread.start();
		startTime = IptvUtils.currentMillis();
		// Waits in 1 s joins; once it stops waiting, running becomes false and run makes no
		// further timed connects.
		while (thread.isAlive() && IptvUtils.currentMillis() - startTime < 8000)
			try {
				thread.join(1000);
			} catch (Throwable x) {/**/}
		running = false;
	}

	public int[] getResults() {
		return results;
	}

	public int getMinRtt() {
		int min = -1;
		for (int i = 0; results != null && i < results.length; i++) {
			// Ignores negative entries and keeps the smallest non-negative one; the result is -1
			// if there is none.
			min = results[i] < 0 || (results[i] >= min && min != -1) ? min : results[i];
		}
		return min;
	}
	public int getMaxRtt() {
		int max = -1;
		for (int i = 0; results != null && i < results.length; i++) {
			// The first entry is taken as is, and a later entry replaces it only when larger.
			max = results[i] <= max && max != -1 ? max : results[i];
		}
		return max;
	}
	public int getAvgRtt() {
		int result = 0;
		int count = 0;
		for (int i = 0; results != null && i < results.length; i++) {
			if (results[i] >= 0) {
				result += results[i];
				count++;
			}
		}
		return count > 0 ? result / count : -1;
	}
	/**
	 * Resolves the host, then times the configured number of TCP connects
	 * and appends them to the collected results.
	 */
	public void run() {
		startTime = IptvUtils.currentMillis();
		InetAddress address = null;
		try {
			address = InetAddress.getByName(InetAddress.getByName(host).getHostAddress());
		} catch (Throwable t) {}

		if (address == null)
			return;

		startTime = IptvUtils.currentMillis();
		// A port of 0 or below falls back to 80.
		int port = this.port <= 0 ? 80 : this.port;
		// discard first connect
		connectOnce(address, port);

		int count = this.count;
		int[] results = count > 0 ? new int[count] : null;
		for (int i = 0; running && i < count; i++) {
			results[i] = connectOnce(address, port);
		}
		// Appends this run's timings after those of earlier measure calls on the same instance.
		int[] sum = new int[results.length + (this.results == null ? 0 : this.results.length)];
		if (this.results != null)
			System.arraycopy(this.results, 0, sum, 0, this.results.length);
		System.arraycopy(results, 0, sum, sum.length - results.length, results.length);
		this.results = sum;
	}

}
