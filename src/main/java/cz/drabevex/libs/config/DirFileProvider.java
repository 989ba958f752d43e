/*
 * Finds files across an ordered list of directories fixed at construction. exists reports whether
 * the name is a regular file in any of them. getOptions merges the names of all regular files into
 * one sorted list without duplicates.
 */
package cz.drabevex.libs.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A file chosen from a directory: baseDir/subDir, then baseDir/altSubDir, and baseDir itself when
 * there is no subdirectory or includeBaseDir is set.
 */
public class DirFileProvider extends FileProvider {

	/**
	 * The order is subDir, then altSubDir if given, then baseDir if included; only baseDir is used
	 * when no subDir is given.
	 */
	private final List<File> dirs = new ArrayList<>();

	public DirFileProvider(String baseDir) {
		dirs.add(new File(baseDir));
	}

	public DirFileProvider(String baseDir, String subDir, boolean includeBaseDir) {
		this(baseDir, subDir, null, includeBaseDir);
	}

	public DirFileProvider(String baseDir, String subDir, String altSubDir, boolean includeBaseDir) {
		dirs.add(new File(baseDir, subDir));
		if (altSubDir != null) {
			dirs.add(new File(baseDir, altSubDir));
		}
		if (includeBaseDir) {
			dirs.add(new File(baseDir));
		}
	}

	@Override
	public boolean exists(ConfigSection section, String fileName) {
		for (File dir : dirs) {
			if (new File(dir, fileName).isFile()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<String> getOptions() {
		// A TreeSet sorts the names and keeps a name found in two directories only once.
		TreeSet<String> ret = new TreeSet<>();
		for (File dir : dirs) {
			File[] files = dir.listFiles(File::isFile);
			// listFiles returns null for a directory that is missing or cannot be read, and such a
			// directory is skipped.
			if (files != null) {
				for (File f : files) {
					ret.add(f.getName());
				}
			}
		}
		return new ArrayList<>(ret);
	}
}
