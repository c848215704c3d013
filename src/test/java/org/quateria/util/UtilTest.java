/*
 * Checks that the Logger filters messages by the level in dbf/logParam and keeps its default level
 * when that file can't be read. Checks that RegExValidator chooses a built-in pattern, an integer
 * range or a raw regex from its argument. Checks that Alarm_Action.write leaves exactly one
 * pipe-joined alert file.
 */
package org.quateria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

	@TempDir
	Path dir;

	@Test
	void loggerWritesUpToItsLogParamLevelOnly() throws Exception {
		Logger logger = new Logger(dir.toString());
		// logParam is written after the Logger is built, so the test relies on the level being
		// read when messages are logged; under this line WARNING is kept and INFO dropped.
		Files.write(dir.resolve("dbf/logParam"), "Srv\t40\t40\n".getBytes());
		logger.log_srvMsg("Srv", "S", Logger.WARNING, "kept");
		logger.log_srvMsg("Srv", "S", Logger.INFO, "dropped");

		// The log file name joins both name arguments, with today's date as a yyMMdd suffix after
		// a dot.
		String log = Files.readString(dir.resolve("log/SrvS." + new SimpleDateFormat("yyMMdd").format(new Date())));
		assertTrue(log.contains("kept"));
		assertFalse(log.contains("dropped"));
	}

	@Test
	void loggerWithAnUnreadableLogParamKeepsTheDefaultLevel() throws Exception {
		Logger logger = new Logger(dir.toString());
		// logParam is made a directory, so reading it fails; the default level must still pass
		// INFO and drop DEBUG.
		Files.createDirectories(dir.resolve("dbf/logParam"));
		logger.log_srvMsg("Srv", "S", Logger.INFO, "kept");
		logger.log_srvMsg("Srv", "S", Logger.DEBUG, "dropped");

		String log = Files.readString(dir.resolve("log/SrvS." + new SimpleDateFormat("yyMMdd").format(new Date())));
		assertTrue(log.contains("kept"));
		assertFalse(log.contains("dropped"));
	}

	@Test
	void regExValidatorPicksBuiltInsRangesAndPatterns() {
		// A built-in type is chosen by passing its constant's number as a string.
		assertTrue(new RegExValidator(String.valueOf(RegExValidator.INTEGER)).match("123"));
		assertFalse(new RegExValidator(String.valueOf(RegExValidator.INTEGER)).match("12a"));
		assertTrue(new RegExValidator(String.valueOf(RegExValidator.EMAIL)).match("ops@example.org"));
		// With intRange,0,10, 5 lies inside and 11 lies outside; the bound 10 itself is not tested
		// here.
		assertTrue(new RegExValidator("intRange,0,10").match("5"));
		assertFalse(new RegExValidator("intRange,0,10").match("11"));
		// SAFE accepts the characters of an email address but rejects angle brackets.
		assertTrue(new RegExValidator(String.valueOf(RegExValidator.SAFE)).match("ops@example.org"));
		assertFalse(new RegExValidator(String.valueOf(RegExValidator.SAFE)).match("<b>"));
		// Any other string is used as a regex on the whole input: "abd" fails even though its
		// prefix "ab" matches.
		assertTrue(new RegExValidator("[a-c]+").match("abc"));
		assertFalse(new RegExValidator("[a-c]+").match("abd"));
	}

	@Test
	void alarmWriteLeavesOneAlertFile() throws Exception {
		// write returns true, and its six arguments end up joined by | in order.
		assertTrue(new Alarm_Action(dir.toString(), "disk").write("30", "full", 2, "ops", "12.50", "no space"));
		// Alerts go under the folder named by the second constructor argument, inside an alerts
		// subfolder.
		File[] alerts = dir.resolve("disk/alerts").toFile().listFiles();
		assertEquals(1, alerts.length);
		assertEquals("30|full|2|ops|12.50|no space", Files.readString(alerts[0].toPath()));
	}
}
