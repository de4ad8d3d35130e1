/*
 * Runs the MIDlet end to end in the window-less emulator against the NewsServer process serving a
 * temporary folder. The steps run in name order and share the static screen and server process, so
 * each step starts from the state the one before it left: step 1 receives the list, step 2 opens
 * the first item, step 3 stops the server and reopens that item, step 4 expects list requests to
 * fail, and step 5 exits.
 */
package app.sync;

import static org.junit.Assert.*;

import app.ui.Main;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The jobs through the MIDlet in the window-less emulator, against the stub on a folder the test writes; in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewsReaderTest {
	static File folder;
	static Process stub;
	static NewsScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		folder = Files.createTempDirectory("news").toFile();
		Files.writeString(new File(folder, "1.txt").toPath(), "Первая\n01.12.2026\nТекст первой новости.");
		Files.writeString(new File(folder, "2.txt").toPath(), "Вторая\n02.12.2026\nТекст второй.");
		// There is no 1.list.png, so the list entry has no picture, and this 40-pixel-wide picture
		// arrives only when the item is opened.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "1.png"));
		int port;
		// Binding port 0 picks a free port, and closing the socket frees it for the server
		// process.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/NewsServer.java", "" + port, folder.getPath()).start();
		waitFor(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		File jad = new File(folder, "news.jad");
		// Every 8080 in news.jad becomes the chosen port, so the MIDlet's properties point at the
		// server process.
		Files.writeString(jad.toPath(), Files.readString(Path.of("news.jad")).replace("8080", "" + port));
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "app.ui.Main"});
		waitFor(() -> Main.canvas != null);
		screen = (NewsScreen) Main.canvas.screen;
	}

	@AfterClass
	public static void stop() {
		stub.destroy();
	}

	/**
	 * Polls up to 300 times at 100 ms, then asserts once more, so a timeout fails the test.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/** A key or a command as the emulator hands it to the MIDlet's display. */
	static void key(int gameAction) {
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(Main.canvas.getKeyCode(gameAction));
	}

	static void command(int type) {
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().commandAction(new Command("", type, 1), Main.canvas);
	}

	@Test
	public void step1ListShowsTheFolderInOrder() throws Exception {
		waitFor(() -> screen.ids != null);
		assertArrayEquals(new Object[] {"1", "2"}, screen.ids);
		assertEquals("Первая", ((Object[]) screen.newsById.get("1"))[3]);
		assertEquals("Вторая", ((Object[]) screen.newsById.get("2"))[3]);
		assertEquals("Новости для reader: 2", screen.mess);
	}

	@Test
	public void step2OpenBringsTextAndPicture() throws Exception {
		// Selection is 0, so news "1" opens; its text is still null, so it is requested from the
		// server.
		key(Canvas.FIRE);
		// onData queues a picture request while slot 5 holds a string, so the test waits for an
		// Image there.
		waitFor(() -> screen.mode == 3 && screen.item[5] instanceof Image);
		assertEquals("Текст первой новости.", screen.item[2]);
		assertEquals(40, ((Image) screen.item[5]).getWidth());
	}

	@Test
	public void step3BackThenReopenNeedsNoServer() throws Exception {
		command(Command.BACK);
		waitFor(() -> screen.mode == 7);
		// With the server gone, the reopen can only succeed because slot 2 already holds the text,
		// so open takes the local request.
		stub.destroy();
		stub.waitFor();
		key(Canvas.FIRE);
		waitFor(() -> screen.mode == 3);
		assertEquals("Текст первой новости.", screen.item[2]);
	}

	@Test
	public void step4FailedListShowsMessageAndCanBeAskedAgain() throws Exception {
		command(Command.BACK);
		// onRequestStarted clears ids, and with the server gone the request fails with message 1.
		screen.sync.enqueue((byte) 0, null);
		waitFor(() -> screen.message == 1 && screen.ids == null);
		// The first FIRE only closes the message; the second, with ids still null, queues the list
		// again, which fails again.
		key(Canvas.FIRE);
		waitFor(() -> screen.message == 0);
		key(Canvas.FIRE);
		waitFor(() -> screen.message == 1);
	}

	@Test
	public void step5ExitEndsSyncThread() throws Exception {
		// The screen is in mode 7, so canExit allows it; destroyApp clears the sync queue.
		command(Command.EXIT);
		screen.sync.join(10000);
		assertFalse(screen.sync.isAlive());
	}
}
