/*
 * Runs a RADIUS accounting listener on a configured host and port and hands received packets to a
 * RadiusServerHandler. That handler is built from the instance id, shared secret, directory
 * connector, SSO service, optional lookup attributes and logout mode. configure creates the server
 * only when it is enabled. start binds the UDP channel, and stop closes the channel and releases
 * Netty's resources.
 */
package cz.drabevex.sso.radius;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.services.AlertService;
import cz.drabevex.sso.services.DirectoryConnector;
import cz.drabevex.sso.services.DirectoryConnectorService;
import cz.drabevex.sso.services.SSOService;

import java.net.InetSocketAddress;
import java.util.List;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;

public class RadiusAccountingServer {
	
	/**
	 * Standard RADIUS accounting UDP port.
	 */
	public static final int RADIUS_ACCOUNTING_PORT = 1813;
	private final String id;
	private final String host;
	private final int port;
	private final String sharedSecret;
	private final ChannelGroup channels;
	private final DirectoryConnector connector;
	private final SSOService ssoService;
	private final List<String> lookupAttributes;
	private ConnectionlessBootstrap bootstrap;
	private final boolean logoutAll;

	public RadiusAccountingServer(SSOService ssoService, DirectoryConnectorService las, ConfigSection cs) {
		this.id = cs.getInstanceID();
		this.host = cs.get("radiusSrvHost");
		this.port = cs.getInt("radiusSrvPort");
		this.sharedSecret = cs.get("radiusSrvSharedSecret");
		this.connector = las.getConnector(cs.get("radiusSrvConnector"));
		this.ssoService = ssoService;
		this.lookupAttributes = getLookupAttributes(cs);
		// Case-sensitive match, so any other value or a missing setting gives false.
		this.logoutAll = "ALL".equals(cs.get("radiusSrvLogoutMode"));
		channels = new DefaultChannelGroup(host + ":" + Integer.toString(port));
	}

	/**
	 * Returns null unless radiusSrvLookupOverride is set; in that case the handler receives the
	 * configured attribute list.
	 */
	private static List<String> getLookupAttributes(ConfigSection cs) {
		List<String> lookupAttributes = null;
		if (cs.getBoolean("radiusSrvLookupOverride")) {
			lookupAttributes = cs.getValues("radiusSrvLookupAttributes");
		}
		return lookupAttributes;
	}

	public void start(final AlertService alertService) {
		bootstrap = new ConnectionlessBootstrap(new NioDatagramChannelFactory());
		bootstrap.setPipeline(Channels.pipeline(
				new RadiusServerHandler("radiussrv/"+id, ssoService, sharedSecret, lookupAttributes, connector, logoutAll)
		));
		bootstrap.setOption("broadcast", "false");
    	bootstrap.setOption("receiveBufferSizePredictorFactory", new FixedReceiveBufferSizePredictorFactory(1024));
    	try {
			// A failed bind is reported to the alert service, and the server is left without a
			// listening channel.
			channels.add(bootstrap.bind(new InetSocketAddress(host, port)));
		} catch (ChannelException e) {
			alertService.logStartupError("radiussrv/"+id, "Radius Accounting Server '"+id+"' ("+host+":"+Integer.toString(port)+") failed to start: " + e.getMessage(), e);
		}
	}

	public void stop() {
		try {
			channels.close().await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
        // Requires start to have created bootstrap.
        bootstrap.releaseExternalResources();
	}

	/**
	 * Returns null when the section is missing or radiusSrvEnabled is false.
	 */
	public static RadiusAccountingServer configure(SSOService ssoService, DirectoryConnectorService las, ConfigSection cs) {
		RadiusAccountingServer server = null;
		if (cs != null && cs.getBoolean("radiusSrvEnabled")) {
			server = new RadiusAccountingServer(ssoService, las, cs);
		}
		return server;
	}

}
