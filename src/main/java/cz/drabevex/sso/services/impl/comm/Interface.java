/*
 * Sets up the listening socket for one configured client interface and keeps track of its open
 * connections. The constructor reads address, port, NAT mode and default connector from the config
 * section, and builds a TLS context from the configured certificate when SSL is on. bind starts
 * Netty with a pipeline that splits the input into UTF-8 lines and passes them to a fresh
 * ConnectionHandler for each connection. unbind stops accepting connections, and release closes
 * the tracked channels and frees the thread pools, so shutdown calls unbind and then release.
 */
package cz.drabevex.sso.services.impl.comm;

import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.cert.CertificateServiceSslContextFactory;
import cz.drabevex.sso.config.NATMode;
import cz.drabevex.sso.ex.AppRuntimeException;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.Delimiters;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One client interface (an "if" section): listens on its address and port and hands each line of a
 * connection to its own {@link ConnectionHandler}.
 */
public class Interface {
	private static final Logger log = LoggerFactory.getLogger(Interface.class);

	/**
	 * Longest accepted line, 1024 * 1024 = 1048576 bytes; the frame decoder works on raw bytes
	 * before UTF-8 decoding.
	 */
	private static final int MAX_LINE_LENGTH = 1024 * 1024;

	private final String id;
	private final String serverAddress;
	private final int serverPort;
	private final String clientAddress;
	private final NATMode natMode;
	private final String defaultConnector;
	private final Server server;
	private final SSLContext sslContext;
	private final ChannelGroup channels;
	private ServerBootstrap bootstrap;
	private Channel serverChannel;

	public Interface(ConfigSection cs, CertificateService certService, Server server) {
		this.id = cs.getInstanceID();
		this.server = server;
		this.serverAddress = cs.get("serverAddress");
		this.serverPort = cs.getInt("serverPort");
		// Clients are given the server address unless overrideClientConfig supplies another
		// clientAddress.
		this.clientAddress = cs.getBoolean("overrideClientConfig") ? cs.get("clientAddress") : serverAddress;
		// valueOf throws IllegalArgumentException when the configured value names no NATMode
		// constant.
		this.natMode = NATMode.valueOf(cs.get("natMode"));
		this.defaultConnector = cs.get("ldap");
		// Group named after the interface id; channels added through addChannel are closed
		// together by release.
		this.channels = new DefaultChannelGroup("if-" + id);
		if (cs.getBoolean("ssl")) {
			try {
				// A TLS setup failure aborts construction, so an Interface object never exists
				// with SSL on and no context.
				sslContext = new CertificateServiceSslContextFactory(certService, "ca", cs.get("sslCertificate")).createSslContext();
			} catch (Exception e) {
				throw new AppRuntimeException("TLS setup of interface '" + id + "' failed: " + e.getMessage(), e);
			}
		} else {
			sslContext = null;
		}
	}

	public void bind() {
		// A new pair of cached thread pools for each bind; release frees them through
		// releaseExternalResources.
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		// The pipeline factory runs per accepted connection, so every connection gets its own
		// ConnectionHandler while they all share this Interface.
		bootstrap.setPipelineFactory(() -> Channels.pipeline(
				new DelimiterBasedFrameDecoder(MAX_LINE_LENGTH, Delimiters.lineDelimiter()),
				new StringDecoder(StandardCharsets.UTF_8),
				new StringEncoder(StandardCharsets.UTF_8),
				new ConnectionHandler(this)));
		// reuseAddress lets a rebind take the port while old sockets are still in TIME_WAIT.
		bootstrap.setOption("reuseAddress", true);
		// The child options apply to accepted connections: Nagle's algorithm is off so short lines
		// go out at once, and TCP keep-alive is on.
		bootstrap.setOption("child.tcpNoDelay", true);
		bootstrap.setOption("child.keepAlive", true);
		// Netty 3 throws a ChannelException here when the address cannot be bound, for example
		// when the port is taken.
		serverChannel = bootstrap.bind(new InetSocketAddress(serverAddress, serverPort));
		log.info("interface '" + id + "' listening on " + serverAddress + ":" + serverPort + (sslContext != null ? " (STARTTLS)" : ""));
	}

	public void unbind() {
		if (serverChannel != null) {
			// Waits until the listening socket is really closed; the field is cleared so a second
			// unbind does nothing.
			serverChannel.close().awaitUninterruptibly();
			serverChannel = null;
		}
	}

	public void release() {
		// Closes every channel in the group and waits, even when bind never ran and the group is
		// empty.
		channels.close().awaitUninterruptibly();
		if (bootstrap != null) {
			// Thread pools are released after the channels are closed; release before unbind would
			// leave the listening channel open.
			bootstrap.releaseExternalResources();
			bootstrap = null;
		}
	}

	public void addChannel(Channel channel) {
		channels.add(channel);
	}

	public String getId() {
		return id;
	}

	public String getClientAddress() {
		return clientAddress;
	}

	public String getDefaultConnector() {
		return defaultConnector;
	}

	public NATMode getNatMode() {
		return natMode;
	}

	public Server getServer() {
		return server;
	}

	public SSLContext getSslContext() {
		return sslContext;
	}
}
