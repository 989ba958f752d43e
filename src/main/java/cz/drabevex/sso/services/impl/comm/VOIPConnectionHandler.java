/*
 * Runs one voice session over a line-based connection, started by start and then driven by each
 * incoming line passed to process. Echo mode sends a greeting, records incoming VDATA for 10
 * seconds, sends a beep and plays the recording back. Answering-machine mode records for 2 minutes
 * after its greeting, and play mode streams a stored per-user file. Outgoing audio goes through a
 * SendFileAsVData job on its own thread, with this handler as the write listener. The state field
 * advances as OVER lines arrive, and the output stream is shared with the timer thread, so access
 * to it is synchronized.
 */
package cz.drabevex.sso.services.impl.comm;

import cz.drabevex.libs.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle VOIP.
 */
public class VOIPConnectionHandler implements ChannelFutureListener {

	private static final Logger log = LoggerFactory.getLogger(VOIPConnectionHandler.class);

	private final ConnectionHandler connHandler;
	/**
	 * Replaced whenever a new file is sent; operationComplete calls sendNext on whichever job is
	 * current.
	 */
	private SendJob sendJob;
	private final String basePath;
	/**
	 * One Timer, with its own background thread, per handler; diconnected cancels it.
	 */
	private final Timer timer = new Timer();
	
	private enum VOIPMode {
		ECHO,
		ANSWERING_MACHINE,
		PLAYBACK
	}
	
	private enum VOIPState {
		GREETING,
		RECORDING,
		JINGLE,
		PLAYING
	}
	/**
	 * Every mode starts at GREETING, so the first OVER after a greeting starts recording.
	 */
	VOIPState state = VOIPState.GREETING;
	VOIPMode mode = VOIPMode.ECHO;
	
	private FileOutputStream outputStream;
	private String voiceFile;
	
	/**
	 * Constructor.
	 * @param defaultConnectionHandler the default connection handler
	 */
	public VOIPConnectionHandler(ConnectionHandler defaultConnectionHandler) {
		this.connHandler = defaultConnectionHandler;
		// Absolute directory of the class path root, under which greeting.a, greeting_am.a, beep.a
		// and the voice directory are looked up.
		basePath = new File(ClassLoader.getSystemClassLoader().getResource(".").getPath()).getAbsolutePath();
	}
	
	public void process(String line) {
		if (line.startsWith("VDATA ")){
			log.debug("incoming vdata");
			if (state == VOIPState.RECORDING) {
				log.debug("recording");
				// Skips the six-character "VDATA " prefix; VDATA arriving in any other state is
				// dropped.
				byte[] data = Base64.decode(line.substring(6));
				if (data == null) {
					fail(new Exception("Invalid VDATA!"));
				} else {
					try {
						// Shares the handler lock with closeOutputFile, so a write never overlaps
						// a close; once closed the field is null and later data is ignored.
						synchronized (this) {
							if (outputStream != null) {
								outputStream.write(data);
							}
						}
					} catch (IOException e) {						
						fail(e);
					}
				}
			}
		} else if (line.startsWith("OVER")) {
			// OVER means the peer has finished the audio just sent; the reaction depends on which
			// audio that was.
			if (state == VOIPState.GREETING) {
				log.debug("greeting sent -> record msg");
				startRecording();
			} else if (state == VOIPState.JINGLE) {
				log.debug("jingle finished");
				startPlayback();
			} else if (state == VOIPState.PLAYING) {
				log.debug("playback finished");
				// The CLOSE listener closes the channel once BYE has been written.
				connHandler.send("BYE").addListener(ChannelFutureListener.CLOSE);
			}
		} else if (line.startsWith("BYE")) {
			try {
				// A null future is the "recording stopped" signal, so BYE ends a recording early.
				operationComplete(null);
			} catch (Exception e) {
				log.debug("error: ", e);
			}
		} else {
			connHandler.send("UNEXPECTED COMMAND");
		}
	}

	private void startRecording() {		
		File voiceDir = new File(basePath, "voice");
		voiceDir.mkdirs();
		try {
			state = VOIPState.RECORDING;
			if (mode == VOIPMode.ECHO) {
				voiceFile = File.createTempFile("voice-", ".a", voiceDir).getAbsolutePath();
				// Echo records for 10000 ms; the answering machine below records for 60000 × 2 =
				// 120000 ms.
				timer.schedule(new RecordingCompleted(this), 10000); // record 10 sec
			} else {
				String userID = getUserID();
				if (userID == null) {
					throw new Exception("501 Access denied!"); 
				}
				voiceFile = File.createTempFile(userID + "-voice-", ".a", voiceDir).getAbsolutePath();
				timer.schedule(new RecordingCompleted(this), 60000 * 2); // record 2 min
			}								
			// Opened last, so if the temp file or user ID check throws, fail reports it and no
			// stream exists; since state is already RECORDING, later VDATA is dropped.
			outputStream = new FileOutputStream(voiceFile);
		} catch (Exception e) {
			fail(e);
		}
	}
	

	private void fail(Exception e) {
		log.error("voice comm failed", e);
		// Sends, for example, "ERROR 501 Access denied!" and closes the channel after that write.
		connHandler.send("ERROR " + e.getMessage()).addListener(ChannelFutureListener.CLOSE);
	}
	
	public void start(String[] args) {
		// args[1] selects the mode and args[2] the target or file; args[0] is not read.
		if (args.length >= 2) {
			if (args[1].equalsIgnoreCase("echo")) {
				startEcho();
			} else if (args[1].equalsIgnoreCase("call")) {
				String userID = getUserID();
				if (args.length > 2 && userID != null) {
					// A call needs a user ID and the target "admin".
					if (args[2].equals("admin")) {
						startAnsweringMachine();
					} else {
						fail(new Exception("502 Invalid target user!"));
					}
				} else {
					fail(new Exception("500 Access denied!"));
				}		
			} else if (args[1].equalsIgnoreCase("play")) {
				if (args.length > 2) {
					mode = VOIPMode.PLAYBACK;
					String userID = getUserID();
					if (userID != null) {
						// strip any directory part so only files in the voice directory can be played
						String fileId = new File(args[2]).getName();
						// Example: user ID u with args[2] "../x" gives basePath/voice/u-x.a.
						voiceFile = new File(basePath, "voice/" + userID + "-" + fileId + ".a").getAbsolutePath();
						startPlayback();
					} else {
						fail(new Exception("500 Access denied!"));
					}
				}
			}
		} else {
			fail(new Exception("505 Invalid args!"));
		}
	}

	private String getUserID() {
		return connHandler.getUserFDN();
	}

	private void startAnsweringMachine() {
		mode = VOIPMode.ANSWERING_MACHINE;
		sendJob = new SendFileAsVData(new File(basePath, "greeting_am.a").getAbsolutePath(), connHandler.getConnection(), this);
		new Thread(sendJob).start();
	}

	private void startEcho() {
		mode = VOIPMode.ECHO;
		sendJob = new SendFileAsVData(new File(basePath, "greeting.a").getAbsolutePath(), connHandler.getConnection(), this);
		new Thread(sendJob).start();
	}

	@Override
	public void operationComplete(ChannelFuture future) throws Exception {
		// A null future comes from process on BYE; non-null futures come from writes made by the
		// send job.
		if (future == null) {
			/*
			 * recording stopped
			 */
			if (state == VOIPState.RECORDING) {
				closeOutputFile();
				log.debug("recording finished");
				if (mode == VOIPMode.ECHO) {
					sendJingle();
				} else {
					connHandler.close();
				}
			}
		} else if (future.isSuccess()) {
			log.debug("vdata sent");
			/*
			 * Continue reading from file.
			 */
			sendJob.sendNext();
		} else {
			log.debug("vdata failed " + future.getCause().getMessage());
			/*
			 * Close the connection.
			 */
			connHandler.close();
		}
	}

	private synchronized void closeOutputFile() {
		if (outputStream != null) {
			try {
				log.debug("close");
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				// ignore
			}
			// Setting the field to null marks the stream closed, so repeated calls and late VDATA
			// do nothing.
			outputStream = null;
		}
	} 
	
	private void startPlayback() {
		state = VOIPState.PLAYING;
		sendJob = new SendFileAsVData(voiceFile, connHandler.getConnection(), this);
		new Thread(sendJob).start();
	}

	private void sendJingle() {
		state = VOIPState.JINGLE;
		sendJob = new SendFileAsVData(new File(basePath, "beep.a").getAbsolutePath(), connHandler.getConnection(), this);
		new Thread(sendJob).start();
	}

	public void diconnected() {
		// Stops pending recording timers and closes any partial recording.
		timer.cancel();
		closeOutputFile();
	}

}
