/*
 * Serves resources 27, 93 and 101 from a local HTTP server named in a rewritten JAD, then marks
 * them missing in the table. It checks that loadTOC2 downloads them once, shows a byte count while
 * they arrive, keeps them for the next load, and fails when neither the store nor the server has
 * them. The static table and the missing count are put back in finally for later tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Resources left out of a lite JAR come once from the JAD's Download-URL */
public class DownloadTest {

	/**
	 * One image id and the first and last sound ids of the pack.
	 */
	static final int[] MISSING = { 27, 93, 101 };

	@Test
	public void missingResourcesAreDownloadedOnceKeptAndServed() throws Exception {
		// the two static files of the server: the missing resources in the pack's format
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		// Port 0 takes a free port, which is read back to rewrite Download-URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Path jad = Files.createTempFile("lite", ".jad");
		Files.write(jad, new String(Files.readAllBytes(Paths.get(Phone.JAD)), StandardCharsets.UTF_8)
				.replaceAll("Download-URL: .*", "Download-URL: http://127.0.0.1:" + server.getAddress().getPort() + "/")
				.getBytes(StandardCharsets.UTF_8));
		Phone phone = new Phone(jad.toString()).toMenu();
		// Copied before the test zeroes entries of this shared static table.
		int[] toc = MIDletApp.toc.clone();
		try {
			// The restable.dat layout: count, data size, then offset and size per id, written
			// little-endian below.
			int[] served = new int[2 + 2 * MISSING.length];
			served[0] = MISSING.length;
			for (int k = 0; k < MISSING.length; k++) {
				byte[] bytes = MIDletApp.getRes(MISSING[k]);
				served[2 + 2 * k] = data.size();
				served[3 + 2 * k] = bytes.length;
				data.write(bytes);
			}
			served[1] = data.size();
			for (int value : served)
				for (int shift = 0; shift < 32; shift += 8)
					table.write(value >> shift);

			AtomicInteger requests = new AtomicInteger();
			int[] countWhileComing = { 0 };
			// Sending half the body, waiting for the byte count to rise, then sending the rest
			// proves that progress shows mid-download.
			server.createContext("/", exchange -> {
				requests.incrementAndGet();
				boolean isTable = exchange.getRequestURI().getPath().equals("/restable.dat");
				byte[] body = (isTable ? table : data).toByteArray();
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body, 0, body.length / 2);
				out.flush();
				phone.await("byte count", () -> phone.game().m_nResLoadedB > 0, 5);
				countWhileComing[0] = phone.game().m_nResLoadedB;
				out.write(body, body.length / 2, body.length - body.length / 2);
				out.close();
			});
			server.start();

			// as a lite restable.dat leaves them out
			for (int id : MISSING)
				MIDletApp.toc[2 * (id + 1) + 1] = 0;
			// The zeroed slot 2*(id+1)+1 is an id's size, for example slot 57 for id 27.
			MIDletApp.nummissing = MISSING.length;
			assertTrue(phone.app.loadTOC2());
			// One request for the table and one for the data.
			assertEquals(2, requests.get());
			assertTrue("bytes: shown while they come", countWhileComing[0] > 0);
			assertEquals(0, phone.game().m_nResLoadedB);
			for (int id : MISSING)
				assertArrayEquals(MIDletApp.getRes(id), slice(data.toByteArray(), served, id));

			// the next start: the record store has them
			MIDletApp.res2 = null;
			MIDletApp.toc2 = null;
			assertTrue(phone.app.loadTOC2());
			assertEquals("no second download", 2, requests.get());
			assertEquals("MThd", new String(MIDletApp.getRes(101), 0, 4, StandardCharsets.US_ASCII));

			server.stop(0);
			// With the store gone and the server stopped, nothing can supply the missing ids.
			RecordStore.deleteRecordStore("file");
			assertFalse("no server answering", phone.app.loadTOC2());
		} finally {
			server.stop(0);
			MIDletApp.toc = toc;
			MIDletApp.nummissing = 0;
			phone.quit();
			Files.delete(jad);
		}
	}

	static byte[] slice(byte[] data, int[] served, int id) {
		for (int k = 0; k < MISSING.length; k++)
			if (MISSING[k] == id)
				return java.util.Arrays.copyOfRange(data, served[2 + 2 * k], served[2 + 2 * k] + served[3 + 2 * k]);
		return null;
	}
}
