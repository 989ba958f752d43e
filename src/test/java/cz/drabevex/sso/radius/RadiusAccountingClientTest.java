package cz.drabevex.sso.radius;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.drabevex.libs.config.ConfigSection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;
import org.tinyradius.packet.RadiusPacket;

class RadiusAccountingClientTest {

	@Test
	void replyCountsOnlyWithTheResponseAuthenticatorOfTheRequestSent() throws Exception {
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			ConfigSection cs = new ConfigSection("radius");
			cs.add("radiusAccEnabled", true);
			cs.add("radiusAccSharedSecret", "secret");
			cs.add("radiusAccHost", "127.0.0.1");
			cs.add("radiusAccPort", server.getLocalPort());
			cs.add("radiusAccRetryCount", 3);
			cs.add("radiusAccKeepalive", true);
			cs.add("radiusNameIdAttribute", "");
			cs.add("radiusSendGroupLimit", 0);
			cs.add("radiusAccGroups", new ConfigSection("radiusGroups"), GroupAlias.class).setMultivalue();
			RadiusAccountingClient client = RadiusAccountingClient.configure(cs, null, null);
			client.start(null);
			try {
				client.sendRequest(new StartRequest(7, InetAddress.getByName("10.0.0.5"), "s1", "jdoe", null));
				DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
				server.receive(in);
				RadiusPacket sent = RadiusPacket.decodeRequestPacket(
						new ByteArrayInputStream(in.getData(), 0, in.getLength()), "secret");

				// right id, wrong authenticator
				ByteArrayOutputStream forged = new ByteArrayOutputStream();
				new RadiusPacket(RadiusPacket.ACCOUNTING_RESPONSE, 7).encodeResponsePacket(forged, "guess", sent);
				server.send(new DatagramPacket(forged.toByteArray(), forged.size(), in.getSocketAddress()));
				Thread.sleep(500);
				assertTrue(client.getActiveRequests().containsKey(7));

				ByteArrayOutputStream genuine = new ByteArrayOutputStream();
				new RadiusPacket(RadiusPacket.ACCOUNTING_RESPONSE, 7).encodeResponsePacket(genuine, "secret", sent);
				server.send(new DatagramPacket(genuine.toByteArray(), genuine.size(), in.getSocketAddress()));
				for (int i = 0; i < 50 && client.getActiveRequests().containsKey(7); i++)
					Thread.sleep(20);
				assertFalse(client.getActiveRequests().containsKey(7));
			} finally {
				client.stop();
			}
		}
	}
}
