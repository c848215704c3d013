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

class RefusedJoinTest {

	@TempDir
	Path dir;

	@Test
	void clientWhoseDeviceIsRefusedSaysSoAndExits() throws Exception {
		int notaryPort = TestFiles.freePort();
		new NotaryStandIn(new LoadConfig(TestFiles.properties(dir, "notary", "SERVER_PORT=" + notaryPort,
				"CACHES=/demo", "ALLOWED_DEVICES=another-device_1")));
		String props = TestFiles.properties(dir, "client", "SERVER_PORT=" + TestFiles.freePort(),
				"NotariesList=127.0.0.1:" + notaryPort);

		// the rejected Client ends its own JVM
		Process client = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Client.class.getName(), props)
				.redirectErrorStream(true).start();
		assertTrue(client.waitFor(50, TimeUnit.SECONDS));
		String output = new String(client.getInputStream().readAllBytes());
		assertTrue(output.contains("You are not authorized on this Blockchain."), output);
		assertNotEquals(0, client.exitValue());
	}
}
