/*
 * Netty upstream handler for replies to the client's outgoing accounting requests. It decodes each
 * received datagram with the shared secret and passes the packet identifier to
 * RadiusAccountingClient.receivedResponse. Decode errors and channel exceptions are only logged at
 * debug level, so a reply that fails to decode is never reported to the client.
 */
package cz.drabevex.sso.radius;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;

public class RadiusResponseHandler extends SimpleChannelUpstreamHandler {

	private final static Logger log = LoggerFactory.getLogger(RadiusResponseHandler.class);
	
	private final String sharedSecret;
	private final RadiusAccountingClient service;

	public RadiusResponseHandler(RadiusAccountingClient service, String sharedSecret) {
		this.sharedSecret = sharedSecret;
		this.service = service;
	}
	
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent evt) {
		ChannelBuffer buf = (ChannelBuffer) evt.getMessage();
    	try {
			// Wraps the buffer's backing array directly, starting at arrayOffset and spanning
			// readableBytes, without copying it.
			RadiusPacket resp = RadiusPacket.decodeRequestPacket(
					new ByteArrayInputStream(buf.array(), buf.arrayOffset(), buf.readableBytes()),
					sharedSecret);
			// Only the identifier is used; the packet's type and attributes are not examined
			// before the reply is reported.
			int id = resp.getPacketIdentifier();
			service.receivedResponse(id);
		} catch (IOException e) {
			if (log.isDebugEnabled())
				log.debug("error parsing RADIUS packet");
		} catch (RadiusException e) {
			if (log.isDebugEnabled())
				log.debug("error decoding RADIUS packet: " + e.getMessage());
		}
    	
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		if (log.isDebugEnabled())
			log
					.debug("error receiving RADIUS response packet", e
							.getCause());
    }
}
