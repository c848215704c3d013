/*
 * Starts the Client in a child JVM with a generated properties file, waits for it to end, and
 * checks that it exited with a non-zero status and printed the expected message; one case points
 * it at a notary that admits only a different device ID, the other gives it a malformed port.
 */
package org.quateria.node.admin;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.notary.NotaryStandIn;

/**
 * Paths on which the Client ends its own JVM, so each Client runs in a child process.
 */
class ClientExitTest {

	@TempDir
	Path dir;

	@Test
	void clientWhoseDeviceIsRefusedSaysSoAndExits() throws Exception {
		int notaryPort = TestFiles.freePort();
		// The notary runs inside the test JVM and allows only another-device_1, so the Client's
		// own device is refused when it joins.
		new NotaryStandIn(new LoadConfig(TestFiles.properties(dir, "notary", "SERVER_PORT=" + notaryPort,
				"CACHES=/demo", "ALLOWED_DEVICES=another-device_1")));
		// The Client gets its own free port, and NotariesList points it at the in-process notary.
		String props = TestFiles.properties(dir, "client", "SERVER_PORT=" + TestFiles.freePort(),
				"NotariesList=127.0.0.1:" + notaryPort);

		String output = runClient(props);
		assertTrue(output.contains("You are not authorized on this Blockchain."), output);
	}

	@Test
	void clientWithABadPortNumberSaysSoAndExits() throws Exception {
		// 91x8 cannot be read as a port number, so the Client is expected to report it as not
		// valid and exit.
		String props = TestFiles.properties(dir, "client", "SERVER_PORT=91x8");
		String output = runClient(props);
		assertTrue(output.contains("not valid"), output);
	}

	/** Runs the Client and gives its output once it ended with a failure status. */
	private static String runClient(String props) throws Exception {
		// The child uses the test's own java executable and classpath so that it finds the
		// compiled Client; the properties path is its only argument.
		Process client = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Client.class.getName(), props)
				.redirectErrorStream(true).start();
		// waitFor returns false after 50 seconds, so a Client that never exits fails the test
		// instead of hanging it.
		assertTrue(client.waitFor(50, TimeUnit.SECONDS));
		String output = new String(client.getInputStream().readAllBytes());
		// The output is passed as the failure message, so a zero exit shows what the Client
		// printed.
		assertNotEquals(0, client.exitValue(), output);
		return output;
	}
}
