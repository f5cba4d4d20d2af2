/*
 * Checks which Logger the app picks and how FileLogger writes. FileLogger is shown to write each
 * line with its level tag, a time stamp and the caller's class, to forward every call including
 * close to a wrapped logger, and to move a file already at its path aside under a name with a
 * 12-digit time inserted before the extension or added at the end.
 */
package proj;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import proj.core.GameApplication;
import proj.debug.ConsoleLogger;
import proj.debug.FileLogger;
import proj.debug.Logger;
import proj.debug.NullLogger;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
	private static final String STAMP = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

	@Test
	public void debugSwitchPicksTheAppLogger() {
		boolean debug = GameApplication.getInstance().getBoolean("DEBUG_SWITCH");
		Logger logger = GameApplication.getInstance().getLogger();
		// With DEBUG_SWITCH on, ConsoleLogger's output reaches ShadowLog; with it off, NullLogger
		// records nothing.
		assertEquals(debug ? ConsoleLogger.class : NullLogger.class, logger.getClass());
		logger.warn("switch check");
		assertEquals(debug, ShadowLog.getLogs().stream().anyMatch(l -> "switch check".equals(l.msg)));
	}

	@Test
	public void fileLoggerWritesStampedLinesForwardsClosesAndMovesAnOldLogAside() throws Exception {
		List<String> inner = new ArrayList<>();
		Logger wrapped = new Logger() {
			public void debug(String m) { inner.add(m); }
			public void info(String m) { inner.add(m); }
			public void warn(String m) { inner.add(m); }
			public void error(String m) { inner.add(m); }
			public void close() { inner.add("closed"); }
		};
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
		File log = new File(dir, "game.log");
		FileLogger first = new FileLogger(wrapped, log.getPath());
		first.debug("DEBG");
		first.info("INFO");
		first.warn("WARN");
		first.error("EROR");
		first.close();
		assertEquals(Arrays.asList("DEBG", "INFO", "WARN", "EROR", "closed"), inner);
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(4, lines.size());
		for (int i = 0; i < 4; i++) {
			String tag = inner.get(i);
			// The messages were chosen equal to the level tags, so a line reads like
			// [WARN][stamp]proj.LogTest:WARN.
			assertTrue(lines.get(i), lines.get(i).matches("\\[" + tag + "\\]\\[" + STAMP + "\\]" + LogTest.class.getName() + ":" + tag));
		}
		// No earlier file was at the path, so nothing was moved aside.
		assertEquals(Arrays.asList("game.log"), Arrays.asList(dir.list())); // nothing to move aside yet

		new FileLogger(log.getPath()).close();
		String[] names = dir.list();
		// '.' sorts before any digit, so game.log is first and the moved-aside copy second.
		Arrays.sort(names);
		assertEquals(2, names.length);
		assertTrue(names[1], names[1].matches("game\\d{12}\\.log")); // time before the extension
		assertEquals(lines, Files.readAllLines(new File(dir, names[1]).toPath()));
		// The new logger started game.log empty after moving the old content aside.
		assertEquals(0, log.length());

		File plain = new File(dir, "gamelog"); // no extension: the time goes at the end
		new FileLogger(plain.getPath()).close();
		// The second open moves the empty file left by the first aside, giving four names; gamelog
		// sorts before gamelog plus digits, so that copy is last.
		new FileLogger(plain.getPath()).close();
		names = dir.list();
		Arrays.sort(names);
		assertEquals(4, names.length);
		assertTrue(names[3], plain.isFile() && names[3].matches("gamelog\\d{12}"));
	}
}
