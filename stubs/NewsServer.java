// Stand-in for the news server, which can't be had: a small working replacement for local runs and tests.
// It serves the news of a folder in the format that app.sync.SyncThread writes and reads.
// A news item is ID.txt (title, date, then the text), with optional pictures ID.list.png (for the list)
// and ID.png (for reading). Start: java stubs/NewsServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

public class NewsServer {
	static File folder;

	public static void main(String[] args) throws IOException {
		folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", NewsServer::answer);
		server.start();
		System.out.println("news server on 127.0.0.1:" + args[0] + " serving " + folder);
	}

	/** Reads one request as SyncThread writes it and answers from the folder. */
	static void answer(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		int command = in.readByte();
		String user = in.readUTF();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (command == 0) {
			List<byte[]> pics = new ArrayList<>(), ids = new ArrayList<>(), extras = new ArrayList<>();
			for (String id : ids()) {
				List<String> lines = lines(id);
				pics.add(picture(id + ".list.png"));
				ids.add(string(id));
				extras.add(array(List.of(string(lines.get(0)), string(lines.get(1)))));
			}
			reply.write(array(pics));
			reply.write(array(ids));
			reply.write(string("Новости для " + user + ": " + ids.size()));
			reply.write(array(extras));
		} else if (command == 1) {
			String id = in.readUTF();
			if (!ids().contains(id))
				reply.write(string(""));
			else {
				List<String> lines = lines(id);
				String text = String.join("\n", lines.subList(2, lines.size()));
				boolean picture = new File(folder, id + ".png").isFile();
				reply.write(array(List.of(string(id), picture(id + ".list.png"), string(text),
						string(lines.get(0)), string(lines.get(1)), string(picture ? "есть" : "not"))));
			}
		} else if (command == 2) {
			String id = in.readUTF();
			reply.write(ids().contains(id) ? picture(id + ".png") : string("not"));
		} else {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		byte[] payload = reply.toByteArray();
		exchange.sendResponseHeaders(200, payload.length + 4);
		DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
		out.writeInt(payload.length);
		out.write(payload);
		out.close();
	}

	/** The ids of the folder's news, in the order of their file names. */
	static List<String> ids() {
		List<String> ids = new ArrayList<>();
		for (String name : folder.list())
			if (name.endsWith(".txt"))
				ids.add(name.substring(0, name.length() - 4));
		Collections.sort(ids);
		return ids;
	}

	static List<String> lines(String id) throws IOException {
		return Files.readAllLines(new File(folder, id + ".txt").toPath(), StandardCharsets.UTF_8);
	}

	/** A picture of the folder as an image object, or "not" when there is none. */
	static byte[] picture(String name) throws IOException {
		File file = new File(folder, name);
		return file.isFile() ? object(1, Files.readAllBytes(file.toPath()), -1) : string("not");
	}

	static byte[] string(String text) {
		return object(0, text.getBytes(StandardCharsets.UTF_8), -1);
	}

	static byte[] array(List<byte[]> items) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] item : items)
			content.write(item);
		return object(3, content.toByteArray(), items.size());
	}

	/** An object: type byte, 4-byte length, for an array its 4-byte count, then the bytes. */
	static byte[] object(int type, byte[] data, int count) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(type);
			out.writeInt(data.length);
			if (count >= 0)
				out.writeInt(count);
			out.write(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
