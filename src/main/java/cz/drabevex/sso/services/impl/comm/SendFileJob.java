/*
 * Streams an input stream to a Netty channel as Base64 text lines, one batch at a time, for the
 * request named by reqId. Each sendNext call reads one buffer, writes it as FDATA lines and
 * registers this object as the write listener, so operationComplete starts the next read only
 * after the previous write succeeded. The chain ends with FDONE at end of stream, with FERROR on a
 * read error, or silently when a write fails, and the stream is closed in each of these three
 * cases.
 */
package cz.drabevex.sso.services.impl.comm;

import cz.drabevex.libs.util.Base64;

import java.io.IOException;
import java.io.InputStream;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulation of one instance of file transfer to client.
 */
public class SendFileJob implements ChannelFutureListener {

    private static final Logger log = LoggerFactory.getLogger(SendFileJob.class);

    private final Channel channel;
    private final String reqId;
    private final InputStream is;

    private static final int BATCH_LINES = 20; // number of lines in batched send
    private static final int MAX_LINE = 950; // max raw bytes encoded per line
    /**
     * 950 bytes times 20 lines gives a 19000-byte read buffer, so one read yields at most 20 FDATA
     * lines.
     */
    private static final int BUFFER_SIZE = MAX_LINE * BATCH_LINES; // file buffer size
    private final byte[] buf = new byte[BUFFER_SIZE];
    
    /**
     * Reused across calls and cleared before each batch.
     */
    private final StringBuilder sendBuffer = new StringBuilder();
    private boolean finished = false;
    
    public SendFileJob(String reqId, InputStream is, Channel channel) {
        super();
        this.reqId = reqId;
        this.is = is;
        this.channel = channel;
    }
    
    public void sendNext() {
        try {
            int rd = is.read(buf);
            if (rd >= 0) {
                int offs = 0;
                // Every line carries wr bytes except possibly the last; for rd = 2000, wr = 950
                // and the loop emits lines of 950, 950 and 100 bytes. If rd is 0 the loop is
                // skipped, but an empty write is still issued and keeps the listener chain going.
                int wr = Math.min(rd, MAX_LINE); 
                sendBuffer.setLength(0);
                while (offs < rd) {
                    sendBuffer.append("FDATA " + Base64.encodeBytes(buf, offs, Math.min(wr, rd - offs), 
                            8) + "\r\n");
                    offs += wr;
                }
                channel.write(sendBuffer.toString()).addListener(this);
            } else {
                is.close();
                // finished is set only here, at end of stream; a read or write error leaves it
                // false.
                finished = true;
                channel.write("FDONE " + ConnectionHandler.encodeArg(reqId) + "\r\n");
            } 
        } catch (IOException e) {
            channel.write("FERROR " + ConnectionHandler.encodeArg(reqId) + " "
                    + ConnectionHandler.encodeArg("read failed: " + e.getMessage()) + "\r\n");
            try {
            /*
             * Close the stream.
             */
            is.close();
            } catch (IOException e1) { }
        }    
    }

    boolean isFinished() {
        return finished;
    }

    /**
     * Writing of some chunk has finished.
     */
    @Override
    public void operationComplete(ChannelFuture future)
            throws Exception {
        if (future.isSuccess()) {
            /*
             * Continue reading from file.
             */
            sendNext();
        } else {
            if (log.isDebugEnabled()) {
                log.debug("FGET for '" + reqId + "' failed!", future.getCause());
            }
            /*
             * Close the stream.
             */
            try {
                is.close();
            } catch (IOException e) { }
        }
    }

}
