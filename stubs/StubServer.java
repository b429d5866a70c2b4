package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers that the track data names; it is no real server of any kind.
 * On localhost it plays three parts:
 * <ul>
 * <li>a SHOUTcast v1 station: an endless stream at /stream (the bytes of the first audio file of
 * its folder, in a loop, at the bitrate setting) and its status page /7.html, computed from the
 * stream connections it really serves and the song title it is set to;</li>
 * <li>a podcast host: an RSS 2.0 feed at /feed.xml listing the audio files of its folder;</li>
 * <li>a file host: the files of its folder at /media/NAME.</li>
 * </ul>
 * Start it with {@code java stubs/StubServer.java [port=8010] [media=stubs/media] [title=...]
 * [max=32] [bitrate=16]}, or from a test with {@code new StubServer(0, folder)}.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 8010;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File media;

    private volatile String songTitle = "Stub station, placeholder voice";
    private volatile int maxListeners = 32;
    private volatile int bitrate = 16;

    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    /** Starts serving at once on localhost; port 0 takes a free port. */
    public StubServer(int port, File media) throws IOException {
        this.media = media;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The SONGTITLE of /7.html; it may contain commas. */
    public void setSongTitle(String title) {
        songTitle = title;
    }

    public void setMaxListeners(int max) {
        maxListeners = max;
    }

    /** In kbit/s: the pace of the stream and the BITRATE of /7.html. */
    public void setBitrate(int kbps) {
        bitrate = kbps;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html")) {
                send(exchange, HttpURLConnection.HTTP_OK, "text/html", statusLine().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/feed.xml")) {
                send(exchange, HttpURLConnection.HTTP_OK, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/") && isServed(path.substring(7))) {
                File file = new File(media, path.substring(7));
                send(exchange, HttpURLConnection.HTTP_OK, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String statusLine() {
        // The stream status field is always 1 in this stub, whereas a SHOUTcast v1 server reports
        // 0 while no source is connected.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                + listenerAddresses.size() + "," + bitrate + "," + songTitle + "</body></html>";
    }

    private void stream(HttpExchange exchange) throws IOException {
        List<File> files = audioFiles();
        if (files.isEmpty()) {
            send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "No audio".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] audio = Files.readAllBytes(files.get(0).toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(files.get(0).getName()));
        exchange.getResponseHeaders().set("icy-name", "Stub station");
        exchange.getResponseHeaders().set("icy-genre", "Placeholder");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.getResponseHeaders().set("icy-pub", "0");
        exchange.getResponseHeaders().set("icy-notice1", "A stand-in station for tests");
        synchronized (this) {
            // maxListeners is only reported, never enforced. Every stream request is served,
            // unlike a SHOUTcast server, which turns away listeners beyond its maximum.
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            // The reply is a plain HTTP 200 with no icy-metaint header. No title metadata is
            // interleaved even when the client sends Icy-MetaData: 1, whereas a SHOUTcast v1
            // server inserts StreamTitle blocks into the audio when asked.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            // A tenth of a second of audio at a time, so the stream runs at its bitrate.
            OutputStream out = exchange.getResponseBody();
            int offset = 0;
            while (true) {
                int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
                for (int i = 0; i < chunk; i++) {
                    out.write(audio[offset]);
                    offset = (offset + 1) % audio.length;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stops.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private String feed() {
        String base = "http://localhost:" + getPort();
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n");
        xml.append("<channel>\n");
        xml.append("<title>Stub podcast</title>\n");
        xml.append("<link>").append(base).append("/feed.xml</link>\n");
        xml.append("<description>The audio files of the stub server.</description>\n");
        xml.append("<itunes:author>Stub server</itunes:author>\n");
        xml.append("<image><url>").append(base).append("/media/artwork.png</url><title>Stub podcast</title><link>")
                .append(base).append("/feed.xml</link></image>\n");
        xml.append("<itunes:image href=\"").append(base).append("/media/artwork.png\"/>\n");
        xml.append("<category>Placeholder</category>\n");
        xml.append("<itunes:category text=\"Placeholder\"/>\n");
        xml.append("<copyright>Placeholder audio, free to use</copyright>\n");
        for (File file : audioFiles()) {
            String name = escape(file.getName());
            xml.append("<item>\n");
            xml.append("<title>").append(name.substring(0, name.lastIndexOf('.'))).append("</title>\n");
            xml.append("<description>The placeholder audio file ").append(name).append(".</description>\n");
            xml.append("<enclosure url=\"").append(base).append("/media/").append(name).append("\" type=\"")
                    .append(contentType(name)).append("\" length=\"").append(file.length()).append("\"/>\n");
            xml.append("</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        return xml.toString();
    }

    /** The audio files of the folder, in name order. */
    private List<File> audioFiles() {
        List<File> files = new ArrayList<>();
        File[] all = media.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File file : all) {
                if (file.isFile() && contentType(file.getName()).startsWith("audio/")) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private boolean isServed(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.startsWith(".") && new File(media, name).isFile();
    }

    private static String contentType(String name) {
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Settings are name=value arguments: port, media, title, max, bitrate. */
    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        File media = new File("stubs/media");
        String title = null;
        int max = -1;
        int bitrate = -1;
        for (String arg : args) {
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.startsWith("port=")) {
                port = Integer.parseInt(value);
            } else if (arg.startsWith("media=")) {
                media = new File(value);
            } else if (arg.startsWith("title=")) {
                title = value;
            } else if (arg.startsWith("max=")) {
                max = Integer.parseInt(value);
            } else if (arg.startsWith("bitrate=")) {
                bitrate = Integer.parseInt(value);
            } else {
                System.err.println("Unknown setting " + arg + " (settings: port, media, title, max, bitrate)");
                System.exit(2);
            }
        }
        StubServer stub = new StubServer(port, media);
        if (title != null) {
            stub.setSongTitle(title);
        }
        if (max >= 0) {
            stub.setMaxListeners(max);
        }
        if (bitrate > 0) {
            stub.setBitrate(bitrate);
        }
        System.out.println("Stub server on http://localhost:" + stub.getPort() + "/ (/7.html, /stream, /feed.xml, /media/NAME) serving "
                + media.getPath() + "; Ctrl-C stops it");
    }
}
