/*
 * One HTTP server per JVM on a fixed local port: start() binds once, and if the port is already
 * taken it accepts a server that answers a feed request with its own Server header. handle()
 * routes each path to a generated feed, an MP3 body of repeated frames, a timed live run or a
 * status line. All of these read the static fields and system properties at the moment of the
 * request.
 */
package com.valmelio.indo.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast hosts the app's playlists name, which can't be had here: a small HTTP
 * server on localhost:8765, run beside the app by the tests and by the start command. It serves
 * one RSS feed per podcast screen (/podcastNNNNN/feed.xml), their episodes' audio
 * (/podcastNNNNN/episodeK.mp3), Audio148726's remote file (/audio148726/remote.mp3) and a live
 * stream (/live): a bounded run of silent MP3 frames, with its SHOUTcast status page (/7.html).
 */
public final class PodcastHost {

	public static final String HOST = "localhost";
	public static final int PORT = 8765;
	public static final String BASE = "http://" + HOST + ":" + PORT;
	/** The podcast screens, one feed each. */
	public static final String[] PODCASTS = {"16823", "16824", "16827", "16828", "16830", "16832",
			"16833", "16835", "16836", "16840", "16841", "16842", "16843", "22925"};
	public static final int EPISODES = 3;

	/**
	 * While this system property is "true", episodes and Audio148726's remote file are sent 1 KB
	 * every 100 ms, so a test can watch a download's progress or cancel it midway. A property, so
	 * it holds whichever class loader started the host.
	 */
	public static final String SLOW_EPISODES = "podcasthost.slowEpisodes";
	/** While this system property is "true", the live stream's status page is not found. */
	public static final String STATUS_DOWN = "podcasthost.statusDown";
	/** While this system property is "true", each feed has a newer fourth episode on top. */
	public static final String NEW_EPISODE = "podcasthost.newEpisode";

	/** Frames sent on one live connection: about 4 seconds at 128 kbit/s. */
	static final int LIVE_FRAMES = 150;

	// The live stream's state, as a SHOUTcast server reports it.
	public static volatile int listeners;
	public static volatile int peakListeners;
	public static volatile int maxListeners = 32;
	public static volatile int bitrate = 128;
	public static volatile String songTitle = "Live at the Indo studio";

	private static HttpServer server;

	private PodcastHost() {
	}

	/** Starts the host unless it already runs; may be called any number of times. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		final HttpServer s;
		try {
			s = HttpServer.create(new InetSocketAddress(HOST, PORT), 16);
		} catch (BindException e) {
			if (answers()) {
				return; // Started by another class loader of this JVM (another Robolectric sandbox).
			}
			throw e;
		}
		s.createContext("/", PodcastHost::handle);
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "PodcastHost");
			t.setDaemon(true);
			return t;
		}));
		s.start();
		server = s;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static boolean answers() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/podcast" + PODCASTS[0] + "/feed.xml").openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			try {
				return c.getResponseCode() == 200 && "PodcastHost".equals(c.getHeaderField("Server"));
			} finally {
				c.disconnect();
			}
		} catch (IOException e) {
			return false;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			exchange.getResponseHeaders().set("Server", "PodcastHost");
			// No kept-alive connections, so a stopped host is unreachable at once.
			exchange.getResponseHeaders().set("Connection", "close");
			final String path = exchange.getRequestURI().getPath();
			final String[] parts = path.split("/");
			if (path.equals("/live")) {
				live(exchange);
			} else if (path.equals("/7.html") && !Boolean.getBoolean(STATUS_DOWN)) {
				send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/audio148726/remote.mp3")) {
				if (Boolean.getBoolean(SLOW_EPISODES)) {
					trickle(exchange, mp3(20));
				} else {
					send(exchange, "audio/mpeg", mp3(20));
				}
			} else if (parts.length == 3 && parts[1].startsWith("podcast") && isPodcast(parts[1].substring(7))) {
				final String n = parts[1].substring(7);
				if (parts[2].equals("feed.xml")) {
					send(exchange, "application/rss+xml; charset=utf-8", feed(n).getBytes(StandardCharsets.UTF_8));
				} else if (parts[2].matches("episode[1-" + EPISODES + "]\\.mp3")) {
					final byte[] episode = mp3(episodeFrames(parts[2].charAt(7) - '0'));
					if (Boolean.getBoolean(SLOW_EPISODES)) {
						trickle(exchange, episode);
					} else {
						send(exchange, "audio/mpeg", episode);
					}
				} else {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				}
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private static boolean isPodcast(String n) {
		for (String p : PODCASTS) {
			if (p.equals(n)) {
				return true;
			}
		}
		return false;
	}

	private static int episodeFrames(int k) {
		return 10 * k;
	}

	/** The feed of podcast screen n: EPISODES items, or one more under NEW_EPISODE, newest first. */
	static String feed(String n) {
		final StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n")
				.append("<title>Podcast ").append(n).append("</title>\n")
				.append("<link>").append(BASE).append("/podcast").append(n).append("/</link>\n")
				.append("<description>Episodes of podcast ").append(n).append(".</description>\n")
				.append("<language>en</language>\n")
				.append("<itunes:author>Indo Studio</itunes:author>\n")
				.append("<itunes:category text=\"Education\"/>\n");
		for (int k = Boolean.getBoolean(NEW_EPISODE) ? EPISODES + 1 : EPISODES; k >= 1; k--) {
			final int frames = episodeFrames(k);
			xml.append("<item>\n")
					.append("<title>Episode ").append(k).append("</title>\n")
					.append("<description><![CDATA[Episode ").append(k).append(" of podcast ").append(n).append(".]]></description>\n")
					.append("<pubDate>").append(String.format("%s, 0%d Jan 2024 08:00:00 +0000", new String[] {"", "Mon", "Tue", "Wed", "Thu"}[k], k)).append("</pubDate>\n")
					.append("<enclosure url=\"").append(BASE).append("/podcast").append(n).append("/episode").append(k)
					.append(".mp3\" type=\"audio/mpeg\" length=\"").append(frames * FRAME_LENGTH).append("\"/>\n")
					.append("<itunes:duration>00:").append(String.format("%02d", k)).append(":00</itunes:duration>\n")
					.append("</item>\n");
		}
		return xml.append("</channel>\n</rss>\n").toString();
	}

	/** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, no padding: 417 bytes a frame. */
	static final int FRAME_LENGTH = 417;

	/** A run of silent MP3 frames (a header, then zeroed side information and data). */
	static byte[] mp3(int frames) {
		final byte[] bytes = new byte[frames * FRAME_LENGTH];
		for (int f = 0; f < frames; f++) {
			bytes[f * FRAME_LENGTH] = (byte) 0xFF;
			bytes[f * FRAME_LENGTH + 1] = (byte) 0xFB;
			bytes[f * FRAME_LENGTH + 2] = (byte) 0x90;
			bytes[f * FRAME_LENGTH + 3] = (byte) 0xC4;
		}
		return bytes;
	}

	/**
	 * The live stream's SHOUTcast status page: current listeners, stream status (1: on the air),
	 * peak, max, unique listeners (each connection counts as one), bitrate and song title.
	 */
	static String status() {
		return "<html><body>" + listeners + ",1," + peakListeners + "," + maxListeners + "," + listeners
				+ "," + bitrate + "," + songTitle + "</body></html>";
	}

	private static void live(HttpExchange exchange) throws IOException {
		synchronized (PodcastHost.class) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", "Indo Live");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			exchange.sendResponseHeaders(200, 0);
			final byte[] frame = mp3(1);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < LIVE_FRAMES; i++) {
					out.write(frame);
					out.flush();
					Thread.sleep(26);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (IOException e) {
				// The listener hung up.
			}
		} finally {
			synchronized (PodcastHost.class) {
				listeners--;
			}
		}
	}

	private static void trickle(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int i = 0; i < body.length; i += 1024) {
				out.write(body, i, Math.min(1024, body.length - i));
				out.flush();
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// The client hung up.
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		send(exchange, 200, type, body);
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
