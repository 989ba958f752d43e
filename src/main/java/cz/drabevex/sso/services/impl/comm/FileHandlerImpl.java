/*
 * Serves file requests on a client connection from an mp3 playlist read from a directory.
 * loadPlayList builds the list; get answers the name [next] by streaming the next playlist entry,
 * in round-robin order, through a SendFileJob. Any other name, and any request while the current
 * job is unfinished, gets an FERROR reply. Only one transfer is tracked at a time.
 */
package cz.drabevex.sso.services.impl.comm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHandlerImpl implements FileHandler {
	private static final Logger log = LoggerFactory.getLogger(FileHandlerImpl.class);

	/**
	 * Empty until loadPlayList succeeds; a failed load keeps the previous list.
	 */
	private Optional<ArrayList<Path>> audioFiles = Optional.empty();
	/**
	 * Next playlist position, wrapped modulo the list size before each use.
	 */
	private int audioFileIdx = 0;
	private Optional<SendFileJob> sendJob = Optional.empty();
	
	@Override
	public void loadPlayList(String audioPath) {

		ArrayList<Path> playlist = new ArrayList<Path>();
		try {
			// Only entries whose path ends in .mp3 are kept, in the order the directory stream
			// returns them.
			try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(audioPath), path -> path.toString().endsWith(".mp3"))) {
				dir.forEach(path -> playlist.add(path));
			}
			
			audioFiles = Optional.ofNullable(playlist);
		} catch (IOException e) {
			log.warn("Failed to read audio file list from '" + audioPath + "'!", e);
		}
	}

	@Override
	public void get(ConnectionHandler conn, String reqId, String fName) {
		try {
			if (sendJob.isPresent() && !sendJob.get().isFinished()) {
				conn.send("FERROR " + ConnectionHandler.encodeArg(reqId) + " " + ConnectionHandler.encodeArg("Another FGET already in progress.") + "\r\n");
			} else if ("[next]".equals(fName)) {
				sendNextAudioFile(conn, reqId);
			} else {
				// Any other name is answered through the same not-found reply below.
				throw new FileNotFoundException();
			}
		} catch (FileNotFoundException e) {
			conn.send("FERROR " + ConnectionHandler.encodeArg(reqId) + " " + ConnectionHandler.encodeArg("file not found") + "\r\n");
		}
	}

	private void sendNextAudioFile(ConnectionHandler conn, String reqId) throws FileNotFoundException {
		// An absent or empty playlist is reported as file not found.
		if (audioFiles.map(list -> !list.isEmpty()).orElse(false)) {
			ArrayList<Path> files = audioFiles.get();
			// Wrapping here also keeps the index valid after a reload gives a shorter list, e.g.
			// index 5 with 3 files becomes 2.
			audioFileIdx = audioFileIdx % files.size();
			
			FileInputStream is = new FileInputStream(files.get(audioFileIdx).toString());
			sendJob = Optional.ofNullable(new SendFileJob(reqId, is, conn.getConnection()));
			sendJob.get().sendNext();
			audioFileIdx++;
		} else {
			throw new FileNotFoundException();
		}
	}

}
