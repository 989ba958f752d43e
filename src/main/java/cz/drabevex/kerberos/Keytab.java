package cz.drabevex.kerberos;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.directory.server.kerberos.shared.keytab.KeytabEntry;

/**
 * Keytab file entries, read by ApacheDS's keytab decoder. That decoder joins the principal name
 * components with a backslash ("HTTP\host@REALM"); here they are joined with "/" as Kerberos
 * writes them, so the names compare with a ticket's service name.
 */
public class Keytab {

	private final List<KeytabEntry> entries = new ArrayList<>();

	public static Keytab read(File file) throws IOException {
		Keytab keytab = new Keytab();
		for (KeytabEntry e : org.apache.directory.server.kerberos.shared.keytab.Keytab.read(file).getEntries()) {
			keytab.entries.add(new KeytabEntry(e.getPrincipalName().replace('\\', '/'), e.getPrincipalType(),
					e.getTimeStamp(), e.getKeyVersion(), e.getKey()));
		}
		return keytab;
	}

	public List<KeytabEntry> getEntries() {
		return entries;
	}
}
