/*
 * Copies the bundled schema LDIF resources into a JDBM partition, one entry per resource, found on
 * the class path or as files by matching their paths against a pattern. extractOrCopy sorts the
 * resource names so that parents come before their children, and reads each one through readEntry.
 * Entries whose DN is already in the partition are skipped. The others get entryCSN and entryUUID
 * values if they lack them, and are then added. Every entry is built against the schema manager,
 * so that manager has to be ready before the call.
 */
package cz.drabevex.apacheds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.directory.api.ldap.model.constants.SchemaConstants;
import org.apache.directory.api.ldap.model.csn.CsnFactory;
import org.apache.directory.api.ldap.model.entry.DefaultEntry;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.ldif.LdifReader;
import org.apache.directory.api.ldap.model.schema.SchemaManager;
import org.apache.directory.api.ldap.schemaextractor.impl.DefaultSchemaLdifExtractor;
import org.apache.directory.api.ldap.schemaextractor.impl.ResourceMap;
import org.apache.directory.server.core.api.interceptor.context.AddOperationContext;
import org.apache.directory.server.core.api.interceptor.context.HasEntryOperationContext;
import org.apache.directory.server.core.partition.impl.btree.jdbm.JdbmPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counterpart of ApacheDS DefaultSchemaLdifExtractor that stores the bundled schema LDIF entries
 * (one entry per file) in the schema partition instead of a directory.
 */
public class SchemaLdifToPartitionExtractor {

	private static final Logger log = LoggerFactory.getLogger(SchemaLdifToPartitionExtractor.class);

	/**
	 * Matches paths with a "schema" segment, then either separator, then "ou=schema", ending in
	 * ".ldif", so it works with both forward and backward slash paths.
	 */
	private static final Pattern EXTRACT_PATTERN = Pattern.compile(".*schema[/\\Q\\\\E]ou=schema.*\\.ldif");

	private final SchemaManager schemaManager;
	private final JdbmPartition partition;
	/**
	 * Supplies the entryCSN values for entries read without one.
	 */
	private final CsnFactory csnFactory = new CsnFactory(1);

	public SchemaLdifToPartitionExtractor(SchemaManager schemaManager, JdbmPartition partition) {
		this.schemaManager = schemaManager;
		this.partition = partition;
	}

	/**
	 * Entries already in the partition are kept (as the directory extractor keeps extracted
	 * files).
	 */
	public void extractOrCopy(boolean overwrite) throws IOException, LdapException {
		Map<String, Boolean> resources = ResourceMap.getResources(EXTRACT_PATTERN);
		// parents first: a JDBM partition adds an entry only below an existing one
		List<String> names = new ArrayList<>(resources.keySet());
		// Sorts by segment count, then by name; "schema/ou=schema.ldif" (2 segments) goes before
		// "schema/ou=schema/cn=core.ldif" (3), so a parent is added before its children.
		names.sort(Comparator.comparingInt(SchemaLdifToPartitionExtractor::depth).thenComparing(Comparator.naturalOrder()));

		int added = 0;
		for (String name : names) {
			Entry entry = new DefaultEntry(schemaManager, readEntry(name, resources.get(name)));
			// An existing entry is left unchanged and is not counted in added.
			if (partition.hasEntry(new HasEntryOperationContext(null, entry.getDn()))) {
				continue;
			}
			// A CSN or UUID present in the LDIF is kept; only a missing one is generated.
			if (!entry.containsAttribute(SchemaConstants.ENTRY_CSN_AT)) {
				entry.add(SchemaConstants.ENTRY_CSN_AT, csnFactory.newInstance().toString());
			}
			if (!entry.containsAttribute(SchemaConstants.ENTRY_UUID_AT)) {
				entry.add(SchemaConstants.ENTRY_UUID_AT, UUID.randomUUID().toString());
			}
			partition.add(new AddOperationContext(null, entry));
			added++;
		}
		log.info("{} schema entries copied into partition '{}'", added, partition.getId());
	}

	private static int depth(String resource) {
		// Splits on both '/' and '\', so the depth is the same whichever separator the resource
		// map uses.
		return resource.split("[/\\\\]").length;
	}

	/**
	 * The flag from ResourceMap chooses the source: a class loader resource, or a file path on
	 * disk.
	 */
	private static Entry readEntry(String resource, boolean inClassLoader) throws IOException, LdapException {
		LdifReader reader;
		if (inClassLoader) {
			InputStream in = DefaultSchemaLdifExtractor.getUniqueResourceAsStream(resource, "LDIF file in schema repository");
			reader = new LdifReader(in);
		} else {
			reader = new LdifReader(new File(resource));
		}
		try {
			// Only the first entry of the resource is read, since each file holds one entry; the
			// finally block closes the reader even if reading fails.
			return reader.next().getEntry();
		} finally {
			reader.close();
		}
	}
}
