/*
 * Drives a Client connected to a NotaryStandIn that serves /demo and /ledger. Request lines go
 * into the Client's requests_fifo and events_fifo files, answers are read from files/<id> and
 * events from events/<name>. The @BeforeAll setup waits until the Client has learned both
 * addresses. Because the fields are static and the methods ordered, the ledger test runs on the
 * state the first test leaves.
 */
package org.quateria.node.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.notary.NotaryStandIn;

/**
 * The Client as main starts it, joined to the notary stand-in. The stand-in is a notary Node: its
 * watchdog ends this test JVM after 60 s without a client.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientEndToEndTest {

	@TempDir
	static Path dir;
	static Path client;
	static Client program;

	@BeforeAll
	static void start() throws Exception {
		// Each side gets its own free port, written into its properties file.
		int notaryPort = TestFiles.freePort();
		new NotaryStandIn(new LoadConfig(TestFiles.properties(dir, "notary", "SERVER_PORT=" + notaryPort,
				"CACHES=/demo,/ledger")));
		// NotariesList points the Client at the notary's port on 127.0.0.1.
		program = new Client(new String[] { TestFiles.properties(dir, "client",
				"SERVER_PORT=" + TestFiles.freePort(), "NotariesList=127.0.0.1:" + notaryPort) });
		program.initComponents();
		client = dir.resolve("client");
		// Polls every 100 ms, at most 300 times, so about 30 s, until both caches are known.
		for (int i = 0; i < 300 && program.getClone().getAddresses().length < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, program.getClone().getAddresses().length, Arrays.toString(program.getClone().getAddresses()));
	}

	private static JsonObject answer(String file) throws Exception {
		String text = TestFiles.waitFor(client.resolve("files/" + file));
		assertTrue(text.startsWith("200\n"), text);
		// substring(4) skips the four characters of "200\n", leaving the JSON object.
		return JsonParser.parseString(text.substring(4)).getAsJsonObject();
	}

	@Test
	@Order(1)
	void putComesBackAsAnEventAndAnswersGet() throws Exception {
		// the first batch of events goes to events/tmp, the Client's initial name, so this runs first
		TestFiles.send(client.resolve("requests_fifo"), "p1:x:GET:/put?address=/demo&key=k&value=first");
		TestFiles.waitFor(client.resolve("events/tmp"));
		// Renaming the events file to ev lets the second put's event be read apart from the first
		// batch.
		TestFiles.send(client.resolve("events_fifo"), "x?action=setEventsFileName&fileName=ev");
		TestFiles.send(client.resolve("requests_fifo"), "p2:x:GET:/put?address=/demo&key=k&value=second");
		assertEquals(true, answer("p2").get("result").getAsBoolean());

		JsonObject event = JsonParser.parseString(TestFiles.waitFor(client.resolve("events/ev")).trim()).getAsJsonObject();
		assertEquals("k", event.get("key").getAsString());
		// The second write to k in /demo is expected at sequence 1, after the first put.
		assertEquals(1, event.get("sequence").getAsLong());
		// The event carries the body in a different text form from the /get answer below, which
		// gives the plain value.
		assertEquals("c2Vjb25k", event.get("body").getAsString());

		TestFiles.send(client.resolve("requests_fifo"), "g:x:GET:/get?address=/demo&key=k");
		JsonObject got = answer("g");
		assertEquals("second", got.get("body").getAsString());
		assertEquals(1, got.get("sequence").getAsLong());
	}

	@Test
	@Order(2)
	void ledgerQueryAnswersTheEntryOrAMissingParameter() throws Exception {
		TestFiles.send(client.resolve("requests_fifo"), "l1:x:GET:/put?address=/ledger&key=a&value=one");
		TestFiles.send(client.resolve("requests_fifo"), "l2:x:GET:/put?address=/ledger&key=b&value=two");
		// ledger queries may overtake puts at the notary: wait until both came back
		for (int i = 0; i < 300 && program.getClone().get("/ledger", "b") == null; i++) {
			Thread.sleep(100);
		}

		// With a put before b, seq=1 is expected to give a one-element array holding only b's
		// entry.
		TestFiles.send(client.resolve("requests_fifo"), "q1:x:GET:/ledger/bySequence?address=/ledger&seq=1");
		String text = TestFiles.waitFor(client.resolve("files/q1"));
		assertTrue(text.startsWith("200\n"), text);
		// This answer is a JSON array, unlike the single object that /get returns.
		JsonArray entries = JsonParser.parseString(text.substring(4)).getAsJsonArray();
		assertEquals(1, entries.size());
		assertEquals("b", entries.get(0).getAsJsonObject().get("key").getAsString());
		assertEquals("dHdv", entries.get(0).getAsJsonObject().get("body").getAsString());

		TestFiles.send(client.resolve("requests_fifo"), "q2:x:GET:/ledger/bySequence?address=/ledger");
		// Without seq, the ledger query answers 406 naming the parameter, in the same form as the
		// missing-parameter answers of ActionRequests.
		assertEquals("406\n{\"error\":\"seq null\"}\r\n", TestFiles.waitFor(client.resolve("files/q2")));
	}
}
