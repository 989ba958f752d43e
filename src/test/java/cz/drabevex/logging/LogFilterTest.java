/*
 * Feeds four log lines through LogFilter with AppLogLineParser and checks that only lines
 * containing every keyword are kept. In a keyword, ? matches any one character, and case is
 * ignored.
 */
package cz.drabevex.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LogFilterTest {

	@Test
	void keepsOnlyLinesMatchingEveryWildcardKeywordIgnoringCase() {
		List<LogLine> lines = new ArrayList<>();
		// ? needs exactly one character, so loginfailed fails the first keyword. The bob line
		// passes the first keyword but lacks alice.
		LogFilter<LogLine> filter = new LogFilter<>(0, -1, "LOGIN?FAILED alice", new AppLogLineParser(), lines);
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		for (String line : new String[] {
				"2025-04-07 10:00:01 [auth] WARN Login_Failed for ALICE",
				"2025-04-07 10:00:02 [auth] WARN login-failed for alice",
				"2025-04-07 10:00:03 [auth] WARN login failed for bob",
				"2025-04-07 10:00:04 [auth] WARN loginfailed for alice" }) {
			// filled in write mode from position 0, as LogReader hands each line over
			buffer.put(line.getBytes(StandardCharsets.UTF_8));
			filter.onLogLine(buffer);
		}
		// The expected strings show that getMsg holds only the text after the level.
		assertEquals(List.of("Login_Failed for ALICE", "login-failed for alice"), lines.stream().map(LogLine::getMsg).toList());
		// getTotalLines is two here, the accepted lines, not the four that were fed in.
		assertEquals(2, filter.getTotalLines());
	}
}
