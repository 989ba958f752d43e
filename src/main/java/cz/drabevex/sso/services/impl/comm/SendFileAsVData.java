/*
 * Streams a file over a Netty channel as VDATA lines, each carrying up to 950 bytes in Base64, and
 * ends with an OVER line. A one-permit semaphore paces the transfer: the first chunk uses the
 * initial permit, and each later chunk waits until sendNext() releases another. The caller
 * therefore decides when each next line goes out, while run() drives the whole transfer on its own
 * thread.
 */
package cz.drabevex.sso.services.impl.comm;

import cz.drabevex.libs.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendFileAsVData implements SendJob  {
	private static final Logger log = LoggerFactory.getLogger(SendFileAsVData.class);
	
	private final String filePath;
	private final Channel channel;
	private final ChannelFutureListener listener;
	private InputStream is;
	private long sent = 0;
	
	private static final int BUFFER_SIZE = 950;
	private final byte[] buf = new byte[BUFFER_SIZE];
	
	public SendFileAsVData(String filePath, Channel channel, ChannelFutureListener listener) {
		this.filePath = filePath;
		this.channel = channel;
		this.listener = listener;
	}
	
	/**
	 * Starts with one permit, which the first send() uses; without further sendNext() calls the
	 * loop in run() blocks.
	 */
	Semaphore proceed = new Semaphore(1);
	
	
	public boolean send() throws IOException {
		boolean hasMore = false;
		try {
			proceed.acquire();
			// read returns -1 at end of file, which ends the loop; sent counts raw file bytes, not
			// encoded characters.
			int rd = is.read(buf);
			if (rd > 0) {
				String data = "VDATA " + Base64.encodeBytes(buf, 0, rd, 8) + "\r\n";
				log.debug(data);
				channel.write(data).addListener(listener);
				hasMore = true;
				sent += rd;
			} else {
				if (log.isDebugEnabled()) {
					log.debug("rd: " + rd);
				}
			}
		} catch (InterruptedException e) {
			log.debug("send job interrupted");
		}
		if (log.isDebugEnabled()) {
			log.debug("more: " + hasMore);
		}
		return hasMore;
	}

	public void start() throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("sending '" + filePath + "'");
		}
		is = new FileInputStream(filePath);
		send();
	}


	@Override
	public void run() {
		try {
			start();
			while (send()) {
			}
			if (log.isDebugEnabled()) {
				log.debug("sending '" + filePath + "' finished");
			}
			try {
				is.close();
				// The listener, already attached to each chunk write, is called once more with
				// null after the last chunk and before OVER is written.
				listener.operationComplete(null);
				channel.write("OVER\r\n");
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("error: ", e);
				}
			}
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("IO error: ", e);
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void sendNext() {
		proceed.release();
	}
	
	public long getSent() {
		return sent;
	}
	
}
