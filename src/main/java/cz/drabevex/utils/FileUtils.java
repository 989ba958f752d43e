package cz.drabevex.utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File operations that log a failure instead of throwing.
 */
public final class FileUtils {

	private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

	/**
	 * @return true when the file does not exist afterwards
	 */
	public static boolean tryDelete(File file) {
		if (file.delete() || !file.exists()) {
			return true;
		}
		log.warn("failed to delete '" + file.getAbsolutePath() + "'");
		return false;
	}

	public static boolean tryRename(File from, File to) {
		if (from.renameTo(to)) {
			return true;
		}
		log.warn("failed to rename '" + from.getAbsolutePath() + "' to '" + to.getAbsolutePath() + "'");
		return false;
	}

	/**
	 * @return true when the directory exists afterwards
	 */
	public static boolean tryMkdirs(File dir) {
		if (dir.mkdirs() || dir.isDirectory()) {
			return true;
		}
		log.warn("failed to create directory '" + dir.getAbsolutePath() + "'");
		return false;
	}

	/**
	 * The file name without the directories that some browsers send with an upload, e.g.
	 * "C:\\dir\\file.p12" gives "file.p12".
	 */
	public static String stripWindowsPath(String fileName) {
		return fileName.substring(Math.max(fileName.lastIndexOf('\\'), fileName.lastIndexOf('/')) + 1);
	}

	private FileUtils() {}
}
