/*
 * Walks a directory tree through overridable hooks. For each directory, scan calls the start hook,
 * then the file or directory hook for each listed entry, then the end hook, and only afterwards
 * recurses into subdirectories whose hook returned CONTINUE. ABORT from any hook stops the walk
 * and is returned through every level; otherwise scan returns DONE.
 */
package cz.drabevex.apacheds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * dir scanner which runs depth-first search and calls different methods when
 * visiting different type of nodes
 */

public abstract class DirScanner {

	public enum ReturnCode {
		CONTINUE, SKIP, ABORT, DONE
	}

	public ReturnCode scan(String path) {
		ReturnCode ret = null;
		File root = new File(path);
		// listFiles is null when the path is not a readable directory, and then no entries are
		// visited.
		File[] files = root.listFiles();
		List<File> dirs = new ArrayList<File>(100);
		
		ret = onDirectoryScanStart(root);
		// SKIP from the start hook skips this directory without calling the end hook and reports
		// DONE, so the parent goes on.
		if (ret == ReturnCode.ABORT || ret == ReturnCode.SKIP) {
			return ret == ReturnCode.ABORT ? ret : ReturnCode.DONE;
		}
		
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					ret = onDirectory(file);
					if(ret == ReturnCode.CONTINUE){
						dirs.add(file);
					}
				} else {
					ret = onFile(file);
				}
				if (ret == ReturnCode.ABORT) {
					break;
				}
			}
		}
		
		onDirectoryScanEnd(root);
		if(ret != ReturnCode.ABORT){
			for(File dir : dirs){
				ret = scan(dir.getAbsolutePath());
				if(ret == ReturnCode.ABORT){
					break;
				}
			}
		}
		if (ret != ReturnCode.ABORT) {
			ret = ReturnCode.DONE;
		}
		return ret;
	}

	public abstract ReturnCode onFile(File file);

	public ReturnCode onDirectory(File file) {
		return ReturnCode.CONTINUE;
	}

	public ReturnCode onDirectoryScanStart(File file){
		return ReturnCode.CONTINUE;
	}
	
	public void onDirectoryScanEnd(File file){
		// do nothing
	}
}
