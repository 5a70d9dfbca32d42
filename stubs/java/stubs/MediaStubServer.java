/*
 * Serves one folder's audio files over HTTP on the loopback address: single files, an RSS feed
 * listing them, an endless looped MP3 stream, and a one-line status page whose listener counts
 * come from the stream handler. start binds the port and registers the four handlers on a cached
 * thread pool. The listener list is the only shared state and is guarded by synchronizing on it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not part of the app. The track arrays name a podcast feed host, an on-demand file host and a radio
 * station with its SHOUTcast status page; no machine here can reach them, so this small server on 127.0.0.1
 * stands in for all three and the track arrays point at it.
 * <p>
 * It serves the audio files of one folder under {@code /media/NAME}, an RSS feed of them at {@code /feed.xml},
 * a live stream at {@code /live} that plays the folder's first MP3 in a loop, endlessly, to each listener, and
 * the SHOUTcast v1 status page {@code /7.html}, which counts the listeners really connected to {@code /live}.
 * <p>
 * Run standalone: {@code java -cp target/test-classes stubs.MediaStubServer [port] [folder]} (or the system
 * properties {@code stubs.port} and {@code stubs.media}); defaults 8765 and {@code stubs/media}.
 */
public class MediaStubServer
{
	public static final int DEFAULT_PORT = 8765;
	public static final String DEFAULT_FOLDER = "stubs/media";
	/** Listener capacity the status page reports, as a SHOUTcast server's configuration would. */
	private static final int MAX_LISTENERS = 32;

	private HttpServer server;
	private ExecutorService executor;
	private File folder;
	private int port;
	private final List<InetAddress> listeners = new ArrayList<>();
	private int peakListeners;

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubs.port", DEFAULT_PORT);
		File folder = new File(args.length > 1 ? args[1] : System.getProperty("stubs.media", DEFAULT_FOLDER));
		int bound = new MediaStubServer().start(port, folder);
		System.out.println("Stand-in media server for " + folder + " on http://127.0.0.1:" + bound
				+ "/ (/feed.xml, /media/NAME, /live, /7.html)");
	}

	/**
	 * Starts serving {@code folder} on 127.0.0.1.
	 *
	 * @param port the port, or 0 for any free one
	 * @return the bound port
	 */
	public int start(int port, File folder) throws IOException
	{
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.port = server.getAddress().getPort();
		// Each live listener holds a thread for as long as it listens
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/media/", this::serveFile);
		server.createContext("/feed.xml", this::serveFeed);
		server.createContext("/live", this::serveLive);
		server.createContext("/7.html", this::serveStatus);
		server.start();
		return this.port;
	}

	/** Stops the server and closes every connection, live listeners included. */
	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	private static String contentType(String name)
	{
		String lower = name.toLowerCase();
		if (lower.endsWith(".mp3"))
		{
			return "audio/mpeg";
		}
		if (lower.endsWith(".ogg"))
		{
			return "audio/ogg";
		}
		if (lower.endsWith(".wav"))
		{
			return "audio/wav";
		}
		if (lower.endsWith(".m4a"))
		{
			return "audio/mp4";
		}
		return null;
	}

	/** The folder's audio files, sorted by name. */
	private File[] audioFiles()
	{
		File[] files = folder.listFiles(f -> f.isFile() && contentType(f.getName()) != null);
		if (files == null)
		{
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** GET /media/NAME: the file. */
	private void serveFile(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().substring("/media/".length());
		File file = new File(folder, name);
		if (name.contains("/") || !file.isFile() || contentType(name) == null)
		{
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
	}

	/** GET /feed.xml: an RSS 2.0 podcast feed with one item per audio file. */
	private void serveFeed(HttpExchange exchange) throws IOException
	{
		String base = "http://127.0.0.1:" + port + "/";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n");
		xml.append("<title>Stub podcast</title><link>").append(base).append("</link>\n");
		xml.append("<description>Stand-in feed of ").append(escape(folder.getName())).append("</description>\n");
		for (File file : audioFiles())
		{
			String name = file.getName();
			xml.append("<item><title>").append(escape(name.substring(0, name.lastIndexOf('.')))).append("</title>")
					.append("<enclosure url=\"").append(base).append("media/").append(escape(name))
					.append("\" type=\"").append(contentType(name)).append("\" length=\"").append(file.length())
					.append("\"/></item>\n");
		}
		xml.append("</channel></rss>\n");
		send(exchange, 200, "application/rss+xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The file the live stream loops: the folder's first MP3 (MP3 frames can be joined end to end), or null. */
	private File liveFile()
	{
		for (File file : audioFiles())
		{
			if (file.getName().toLowerCase().endsWith(".mp3"))
			{
				return file;
			}
		}
		return null;
	}

	/** The MP3 data after a leading ID3v2 tag, so that the loop repeats only audio frames. */
	private static byte[] audioFrames(File file) throws IOException
	{
		byte[] data = Files.readAllBytes(file.toPath());
		if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3')
		{
			int size = (data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f);
			return Arrays.copyOfRange(data, Math.min(data.length, 10 + size), data.length);
		}
		return data;
	}

	/** The bitrate in kbps from the first MPEG audio layer III frame header, 0 if unknown. */
	private static int bitrate(byte[] frames)
	{
		if (frames.length < 4 || (frames[0] & 0xff) != 0xff || (frames[1] & 0xe6) != 0xe2)
		{
			return 0;
		}
		int index = (frames[2] & 0xf0) >> 4;
		boolean mpeg1 = (frames[1] & 0x18) == 0x18;
		int[] kbps = mpeg1
				? new int[] { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 }
				: new int[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 };
		return kbps[index];
	}

	/** GET /live: the live file in a loop, chunked, until the listener goes away. */
	private void serveLive(HttpExchange exchange) throws IOException
	{
		File file = liveFile();
		if (file == null)
		{
			send(exchange, 404, "text/plain", "No stream".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] frames = audioFrames(file);
		InetAddress address = exchange.getRemoteAddress().getAddress();
		synchronized (listeners)
		{
			listeners.add(address);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try (OutputStream out = exchange.getResponseBody())
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", "Stub radio");
			// The stream ignores any Icy-MetaData request header and never interleaves title
			// metadata, unlike a real radio server, which sends icy-metaint and inline titles when
			// a client asks for them.
			exchange.sendResponseHeaders(200, 0);
			while (!Thread.currentThread().isInterrupted())
			{
				out.write(frames);
				out.flush();
			}
		}
		catch (IOException gone)
		{
			// The listener disconnected
		}
		finally
		{
			synchronized (listeners)
			{
				listeners.remove(address);
			}
		}
	}

	/**
	 * GET /7.html: {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}
	 * in the body, as a SHOUTcast v1 server answers it.
	 */
	private void serveStatus(HttpExchange exchange) throws IOException
	{
		File file = liveFile();
		int current;
		int unique;
		int peak;
		synchronized (listeners)
		{
			current = listeners.size();
			unique = new HashSet<>(listeners).size();
			peak = peakListeners;
		}
		String song = "";
		int kbps = 0;
		if (file != null)
		{
			String name = file.getName();
			song = escape(name.substring(0, name.lastIndexOf('.')));
			kbps = bitrate(audioFrames(file));
		}
		String body = "<html><body>" + current + "," + (file != null ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
				+ unique + "," + kbps + "," + song + "</body></html>";
		send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
	}
}
