/*
 * Tests SyncThread's reply reading against an HttpServer in this process that answers every
 * request with the bytes in reply. Each test gets a new screen and thread, and the queue is
 * cleared afterwards. served counts finished replies so that request() can wait for one round
 * trip.
 */
package app.sync;

import static org.junit.Assert.*;

import app.ui.Main;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** SyncThread's reader, on replies that the test makes and serves on this machine. */
public class SyncThreadTest {
	static HttpServer server;
	static volatile byte[] reply;
	static volatile int served;
	NewsScreen screen;
	SyncThread thread;

	@BeforeClass
	public static void start() throws Exception {
		// the emulator's device, for images and connections
		org.microemu.app.Headless.main(new String[0]);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Each request gets the same bytes, with a status of 200 and their exact length.
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
			served++;
		});
		server.start();
		// Main.startApp never runs here, so clientInfo is set by hand.
		Main.clientInfo = "test";
	}

	@Before
	public void startThread() {
		screen = new NewsScreen();
		thread = new SyncThread(screen);
		thread.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		thread.setUserId("user");
		thread.setToken("token");
		thread.start();
	}

	@After
	public void stopThread() {
		thread.clearQueue();
	}

	/** Serves the reply to one request and waits until the thread has handled it. */
	void request(int command, Object param, ByteBuffer answer) throws InterruptedException {
		reply = answer.array();
		// The wait ends only when this reply has been served and SyncThread.requestType is -1
		// again.
		int count = served + 1;
		thread.enqueue((byte) command, param);
		while (served < count || SyncThread.requestType != -1)
			Thread.sleep(10);
	}

	@Test
	public void badLengthOrShortReplyFailsTheRequest() throws Exception {
		// Slots are laid out as setNewsList builds them; the string in slot 5 marks a picture to
		// fetch.
		Object[] item = {"1", null, null, "", "", "yes"};
		// The payload size of 9 matches the bytes, but the array's length is -1; the next reply
		// declares 1 payload byte before a 6-byte string; the last declares a 5-byte string but
		// sends only 1 byte.
		request(2, item, ByteBuffer.allocate(13).putInt(9).put((byte) 3).putInt(-1).putInt(0));
		assertEquals(1, screen.resultStatus);
		screen.resultStatus = -1;
		request(2, item, ByteBuffer.allocate(15).putInt(1).put((byte) 0).putInt(2).put((byte) 'a').put((byte) 'b'));
		assertEquals(1, screen.resultStatus);
		screen.resultStatus = -1;
		request(2, item, ByteBuffer.allocate(10).putInt(6).put((byte) 0).putInt(5).put((byte) 'a'));
		assertEquals(1, screen.resultStatus);
	}

	@Test
	public void arrayOfArraysReadsWhole() throws Exception {
		// An array with count 2 holds an array with count 1 containing "a", then "b"; "c" follows.
		// These take 36 of the 46 bytes. The array lengths are 0, so elements are expected to be
		// read by count.
		ByteBuffer bytes = ByteBuffer.allocate(46).put((byte) 3).putInt(0).putInt(2)
				.put((byte) 3).putInt(0).putInt(1).put((byte) 0).putInt(1).put((byte) 'a')
				.put((byte) 0).putInt(1).put((byte) 'b')
				.put((byte) 0).putInt(1).put((byte) 'c');
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.array()));
		// readObject is called here without a request, so the payload size is set by hand.
		thread.payloadSize = 46;
		assertArrayEquals(new Object[] {new Object[] {"a"}, "b"}, (Object[]) thread.readObject(in));
		assertEquals("c", thread.readObject(in));
	}

	@Test
	public void payloadOverFreeMemoryReleasesMemoryAndReportsOnlyInTheRequestsMode() throws Exception {
		Object[] open = {"1", null, "text", "", "", null};
		Object[] other = {"2", null, "text", "", "", "yes"};
		screen.newsById.put("1", open);
		screen.newsById.put("2", other);
		// onData puts the screen in mode 3 with open as its item; slot 5 is null, so no picture is
		// queued.
		screen.onData(open);
		ByteBuffer huge = ByteBuffer.allocate(4).putInt(Integer.MAX_VALUE);
		request(0, null, huge);
		// A list request does not report its failure in mode 3, but releaseMemory still drops
		// every text except the open one.
		assertEquals(-1, screen.resultStatus);
		assertEquals("text", open[2]);
		assertNull(other[2]);
		request(2, open, huge);
		// A picture request does report status 2, and the open item gets defaultImage.
		assertEquals(2, screen.resultStatus);
		assertSame(screen.defaultImage, open[5]);
	}
}
