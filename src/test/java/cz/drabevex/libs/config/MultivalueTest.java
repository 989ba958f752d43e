/*
 * Checks that make and parse round-trip items that contain the separator, quotes, backslashes or
 * nothing at all. It also checks that parse trims blanks around unquoted items but keeps inner
 * spaces.
 */
package cz.drabevex.libs.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MultivalueTest {

	@Test
	void itemsKeepSeparatorsQuotesAndBackslashes() {
		List<String> items = Arrays.asList("cn=a,o=org", "say \"hi\"", "c:\\dir", "");
		assertEquals(items, Multivalue.parse(Multivalue.make(items, ','), ','));
		assertEquals(Arrays.asList("a", "b c"), Multivalue.parse(" a , b c", ','));
	}
}
