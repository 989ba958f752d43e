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

/**
 * Handles replies to the accounting requests this client sent. The packet identifier matches a
 * reply to a pending request, and the Response Authenticator is checked against the Request
 * Authenticator that was last sent for it.
 */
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
			// The reply is decoded with the shared secret against the request sent with its id.
			// Replies with no such request, and packets that fail to parse or decode, are only
			// logged at debug level and never reach receivedResponse.
			int id = buf.getUnsignedByte(1);
			ActiveRequest sent = service.getActiveRequests().get(id);
			if (sent == null) {
				if (log.isDebugEnabled())
					log.debug("no request sent for RADIUS response #" + id);
				return;
			}
			RadiusPacket req = new RadiusPacket(RadiusPacket.ACCOUNTING_REQUEST, id);
			req.setAuthenticator(sent.getAuthenticator());
			RadiusPacket.decodeResponsePacket(
					new ByteArrayInputStream(buf.array(), buf.arrayOffset(), buf.readableBytes()),
					sharedSecret, req);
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
