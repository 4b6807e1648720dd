/*
 * STAND-IN: not part of the app. It stands in for the radio / file server the playlist's remote
 * and live tracks come from, so that nothing reaches the internet. A small HTTP server on
 * localhost, port 18080 (the port the playlist arrays name), that serves
 *   /live                       a live stream: audio/mpeg frames for as long as a client stays connected
 *   /7.html                     Shoutcast-style stats of /live, computed from the server's own state
 *   /music/remote-track.mp3     a remote file: a few silent MPEG audio frames and an ID3v1 tag
 *   /music/slow-track.mp3       the same file sent slowly (for cancelling a download)
 *   /music/page.html            a text/html page (for refusing a download that is no audio)
 * setStatsBroken(true) makes /7.html answer a page that is not the stats list.
 */
package com.belvotor.laguslanklengkap.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    public static final String TRACK_TITLE = "Stand-in Remote Track";
    public static final String TRACK_ARTIST = "Stand-in Artist";
    public static final String TRACK_ALBUM = "Stand-in Album";
    public static final String TRACK_YEAR = "2019";
    public static final String SONG_TITLE = "Stand-in Radio - Live Song";
    public static final int BITRATE = 128;
    public static final int MAX_LISTENERS = 32;

    /** MPEG-1 Layer III, 128 kbit/s, 44100 Hz, no CRC, no padding: 417 bytes a frame, 26 ms of sound. */
    private static final byte[] FRAME_HEADER = {(byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0x00};
    private static final int FRAME_LENGTH = 417;
    private static final int FRAME_MILLISECS = 26;

    private final int port;
    private final byte[] trackBytes = buildTrack(48);
    private final Set<String> uniqueListeners = new HashSet<String>();
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private volatile boolean statsBroken;
    private int currentListeners;
    private int peakListeners;

    public StubServer() {
        this.port = 18080;
    }

    public synchronized void start() throws IOException {
        if (this.server != null) {
            return;
        }
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), this.port), 0);
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StubServer");
            thread.setDaemon(true);
            return thread;
        });
        this.server.setExecutor(this.executor);
        this.server.createContext("/live", this::serveLive);
        this.server.createContext("/7.html", this::serveStats);
        this.server.createContext("/music/remote-track.mp3", exchange -> send(exchange, "audio/mpeg", this.trackBytes, 0));
        this.server.createContext("/music/slow-track.mp3", exchange -> send(exchange, "audio/mpeg", this.trackBytes, 100));
        this.server.createContext("/music/page.html", exchange -> send(exchange, "text/html",
                "<html><body>Not an audio file.</body></html>".getBytes(StandardCharsets.UTF_8), 0));
        this.running = true;
        this.server.start();
    }

    public synchronized void stop() {
        this.running = false;
        if (this.server != null) {
            this.server.stop(0);
            this.executor.shutdownNow();
            this.server = null;
        }
    }

    public int getPort() {
        return this.port;
    }

    /** When set, /7.html answers a page that is not the comma-separated stats list. */
    public void setStatsBroken(boolean broken) {
        this.statsBroken = broken;
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        synchronized (this) {
            this.currentListeners++;
            this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
            this.uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] frame = buildTrack(1);
            while (this.running) {
                out.write(frame);
                out.flush();
                Thread.sleep(FRAME_MILLISECS);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the server stops
        } finally {
            synchronized (this) {
                this.currentListeners--;
            }
            exchange.close();
        }
    }

    private void serveStats(HttpExchange exchange) throws IOException {
        String body;
        if (this.statsBroken) {
            body = "<html><body>Stream statistics are not available.</body></html>";
        } else {
            synchronized (this) {
                body = "<html><body>" + this.currentListeners + ",1," + this.peakListeners + "," + MAX_LISTENERS + ","
                        + this.uniqueListeners.size() + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
            }
        }
        send(exchange, "text/html", body.getBytes(StandardCharsets.UTF_8), 0);
    }

    /** Sends the bytes in 1 KiB pieces, waiting delayMillisecs before each piece. */
    private void send(HttpExchange exchange, String contentType, byte[] body, long delayMillisecs) throws IOException {
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            for (int offset = 0; offset < body.length; offset += 1024) {
                if (delayMillisecs > 0) {
                    Thread.sleep(delayMillisecs);
                }
                out.write(body, offset, Math.min(1024, body.length - offset));
                out.flush();
            }
        } catch (InterruptedException e) {
            // the server stops
        } finally {
            exchange.close();
        }
    }

    /** frames silent MPEG audio frames; with more than one frame an ID3v1 tag follows them. */
    private static byte[] buildTrack(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            byte[] frame = new byte[FRAME_LENGTH];
            System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
            out.write(frame, 0, frame.length);
        }
        if (frames > 1) {
            byte[] tag = new byte[128];
            tag[0] = 'T';
            tag[1] = 'A';
            tag[2] = 'G';
            putField(tag, 3, 30, TRACK_TITLE);
            putField(tag, 33, 30, TRACK_ARTIST);
            putField(tag, 63, 30, TRACK_ALBUM);
            putField(tag, 93, 4, TRACK_YEAR);
            tag[127] = (byte)255;
            out.write(tag, 0, tag.length);
        }
        return out.toByteArray();
    }

    private static void putField(byte[] tag, int offset, int length, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, tag, offset, Math.min(length, bytes.length));
    }
}
