/*
 * Acts as a SHOUTcast v1 server for one local MP3. The constructor reads the file, skips any ID3v2
 * tag, takes the bitrate from the first frame header and builds the title from two tags. start()
 * routes /stream, /7.html and /files/ to handlers on a cached thread pool. Stream handlers count
 * listeners per client address in a synchronized map, which /7.html reports along with the peak.
 */
package net.mivorio.dev260045.app408352.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for a live station's SHOUTcast v1 server (outside service), so live entries work on this machine.
 * Serves on localhost:
 * GET /stream       the MP3 it holds (files/track.mp3), looped endlessly at its bitrate; each one is a listener;
 * GET /7.html       CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE from its own state;
 * GET /files/NAME   a file of its folder, with Content-Length and Range (206).
 * Run: mvn -q compile exec:java -Dexec.mainClass=net.mivorio.dev260045.app408352.stub.StatusServer -Dexec.args=18000
 */
public class StatusServer {
    public static final int DEFAULT_PORT = 18000;
    public static final File FOLDER = new File("stubs/net/mivorio/dev260045/app408352/stub/files");
    private static final String STREAM_FILE = "track.mp3";
    private static final int MAX_LISTENERS = 100;
    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final File folder;
    private final byte[] audio;
    private final int audioStart;
    private final int bitrate;
    private final String songTitle;
    private final Map<String, Integer> listeners = new HashMap<>();
    private int peak;
    private HttpServer server;
    private ExecutorService executor;

    public StatusServer() throws IOException {
        this(FOLDER);
    }

    public StatusServer(File folder) throws IOException {
        this.folder = folder;
        audio = Files.readAllBytes(new File(folder, STREAM_FILE).toPath());
        audioStart = audio[0] == 'I' && audio[1] == 'D' && audio[2] == '3'
                ? 10 + ((audio[6] & 0x7f) << 21 | (audio[7] & 0x7f) << 14 | (audio[8] & 0x7f) << 7 | (audio[9] & 0x7f)) : 0;
        bitrate = MPEG1_LAYER3_KBPS[(audio[audioStart + 2] >> 4) & 0x0f];
        songTitle = tag("TPE1") + " - " + tag("TIT2");
    }

    /** Text of an ID3v2.3 frame of the held file, "" when absent. */
    private String tag(String id) {
        for (int i = 10; i + 10 < audioStart; ) {
            int size = ByteBuffer.wrap(audio, i + 4, 4).getInt();
            if (size <= 0) {
                break;
            }
            if (new String(audio, i, 4, StandardCharsets.ISO_8859_1).equals(id)) {
                return new String(audio, i + 11, size - 1,
                        audio[i + 10] == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1).trim();
            }
            i += 10 + size;
        }
        return "";
    }

    /** Starts serving on localhost; port 0 picks a free port (see getPort()). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/files/", this::file);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private synchronized String statusLine() {
        int current = 0;
        for (int n : listeners.values()) {
            current += n;
        }
        // The stream status is always 1 here, while a real SHOUTcast v1 server reports 0 when no
        // source is connected.
        return current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + "," + bitrate + "," + songTitle;
    }

    private synchronized void addListener(String address, int delta) {
        int n = listeners.getOrDefault(address, 0) + delta;
        if (n > 0) {
            listeners.put(address, n);
        } else {
            listeners.remove(address);
        }
        int current = 0;
        for (int c : listeners.values()) {
            current += c;
        }
        peak = Math.max(peak, current);
    }

    private void status(HttpExchange exchange) throws IOException {
        byte[] body = ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stand-in station");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.getResponseHeaders().set("icy-pub", "0");
        // Answers with an HTTP status line and never inserts metadata, even when the client sends
        // Icy-MetaData, while a SHOUTcast v1 server replies "ICY 200 OK" and can interleave titles
        // every icy-metaint bytes.
        exchange.sendResponseHeaders(200, 0);
        addListener(address, 1);
        long started = System.currentTimeMillis();
        long sent = 0;
        int bytesPerSecond = bitrate * 1000 / 8;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int pos = audioStart; ; ) {
                int n = Math.min(4096, audio.length - pos);
                out.write(audio, pos, n);
                out.flush();
                sent += n;
                pos = pos + n < audio.length ? pos + n : audioStart;
                long ahead = sent * 1000 / bytesPerSecond - (System.currentTimeMillis() - started);
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the server stops
        } finally {
            addListener(address, -1);
            exchange.close();
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range != null ? RANGE.matcher(range.trim()) : null;
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                end = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] body = new byte[(int) (end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(body);
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StatusServer server = new StatusServer(args.length > 1 ? new File(args[1]) : FOLDER);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Status server stand-in on http://localhost:" + server.getPort()
                + "/ (/stream, /7.html, /files/" + STREAM_FILE + "); now playing: " + server.songTitle);
    }
}
