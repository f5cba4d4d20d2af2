/*
 * Checks L's log files across repeated app starts in one JVM. Each onCreate sets the current
 * ML.tmp aside: after four starts readLog returns the last run's text, ML3.tmp holds the run
 * before it and ML.tmp is gone until the next L.d. L.d2 writes its line with a date and time
 * prefix to MSL.tmp.
 */
package proj;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import proj.unions.general.L;
import proj.unions.third.ThirdConstDefine;

/** L's log files; alone in its JVM, as ThirdConstDefine.logPath is fixed at the first app start. */
@RunWith(RobolectricTestRunner.class)
public class LogRotationTest {
	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void eachAppStartSetsLAsideKeepingThreeRunsReadsThePreviousOneAndStampsD2() throws Exception {
		String path = ThirdConstDefine.logPath;
		assertEquals(RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/", path);
		for (String run : new String[] { "run1", "run2", "run3", "run4" }) {
			// Each line logged here is set aside by the restart that follows it.
			L.d(run);
			RuntimeEnvironment.getApplication().onCreate(); // the app starts again
		}
		assertEquals("run4\n", L.readLog());
		assertEquals("run3\n", read(path + "ML3.tmp"));
		assertFalse(new File(path + "ML.tmp").exists());
		L.d("run5");
		assertEquals("run5\n", read(path + "ML.tmp"));
		L.d2("stamped");
		// The prefix has the form yyyy-MM-dd HH:mm:ss followed by "->".
		assertTrue(read(path + "MSL.tmp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d->stamped\n"));
	}
}
