/*
 * Runs ActionRequests behind a RequestParser on a Clone that never connects, with an AdminAction
 * as the custom action. Each answer is read from the file under node/files named by the request
 * line's first field, and it ends with CRLF.
 */
package org.quateria.node.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.cache.lib.Clone;
import org.quateria.cache.lib.ClonePreferences;
import org.quateria.node.rest.lib.ActionRequests;
import org.quateria.node.rest.lib.RequestParser;
import org.quateria.util.Logger;

class ActionRequestsTest {

	@TempDir
	Path dir;

	@Test
	void requestLinesOnAnUnconnectedCloneGiveTheirAnswerFiles() throws Exception {
		String props = TestFiles.properties(dir, "node", "SERVER_PORT=" + TestFiles.freePort());
		Clone clone = new Clone(new ClonePreferences(props));
		Logger logger = clone.getClonePreferences().getLoadConfig().getLogger();
		RequestParser parser = new RequestParser(clone, new ActionRequests(clone, logger), logger);
		parser.setCustomAction(new AdminAction(clone, logger));
		Path files = dir.resolve("node/files");

		parser.handleRequest("a:x:GET:/addresses");
		assertEquals("200\n[]\r\n", TestFiles.waitFor(files.resolve("a")));
		// The unconnected clone has no addresses, so the put is refused with 406.
		parser.handleRequest("p:x:GET:/put?address=/none&key=k&value=v");
		assertEquals("406\n{\"error\":\"k not accepted on /none\"}\r\n", TestFiles.waitFor(files.resolve("p")));
		// address is present but key is missing, so the parameter check answers before any cache
		// call.
		parser.handleRequest("g:x:GET:/get?address=/none");
		assertEquals("406\n{\"error\":\"key null\"}\r\n", TestFiles.waitFor(files.resolve("g")));
		// No action handles /other, so the answer is 405 with an empty body.
		parser.handleRequest("o:x:GET:/other");
		assertEquals("405\n\r\n", TestFiles.waitFor(files.resolve("o")));
	}
}
