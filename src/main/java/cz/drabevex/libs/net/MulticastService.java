/*
 * Sends a fixed ASCII RECONNECT line as UDP datagrams to each configured target from one
 * broadcast-enabled socket. It repeats this for repeatCount rounds, waiting repeatDelay
 * milliseconds between rounds. The setters must run before send, and without targets send does
 * nothing.
 */
package cz.drabevex.libs.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Sends a reconnect request as UDP datagrams to broadcast (or multicast) targets given as host[:port],
 * repeated a number of times with a delay between the rounds.
 */
public class MulticastService {

	private static final byte[] RECONNECT_REQUEST = "RECONNECT\r\n".getBytes(StandardCharsets.US_ASCII);

	/**
	 * 1 by default, so send makes one round. Zero or less sends nothing.
	 */
	private int repeatCount = 1;
	private int repeatDelay;
	private Set<String> targets;
	private int defaultPort;

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public void setRepeatDelay(int repeatDelay) {
		this.repeatDelay = repeatDelay;
	}

	public void setTargets(Set<String> targets) {
		this.targets = targets;
	}

	public void setDefaultPort(int defaultPort) {
		this.defaultPort = defaultPort;
	}

	public void send() throws IOException {
		if (targets == null || targets.isEmpty()) {
			return;
		}
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			for (int i = 0; i < repeatCount; i++) {
				// There is no wait before the first round. An interrupt ends send early and keeps
				// the thread's interrupt flag set.
				if (i > 0 && repeatDelay > 0) {
					try {
						Thread.sleep(repeatDelay);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
				for (String target : targets) {
					int colon = target.lastIndexOf(':');
					String host = colon > 0 ? target.substring(0, colon) : target;
					int port = colon > 0 ? Integer.parseInt(target.substring(colon + 1)) : defaultPort;
					socket.send(new DatagramPacket(RECONNECT_REQUEST, RECONNECT_REQUEST.length, InetAddress.getByName(host), port));
				}
			}
		}
	}
}
