/*
 * Stand-in for the podcast host. The real host of the episodes cannot be had here, so this small
 * server plays its part on this machine: the shipped episode arrays point at
 * http://localhost:8765/episode1.wav .. episode3.wav, and this serves those three files.
 *
 * Run: java stubs/PodcastHost.java [port]   (default port 8765, bound to localhost)
 *
 * Each episode is a few seconds of a sine tone (a different pitch per episode), generated in code
 * as 16-bit mono PCM WAV and served as audio/wav. Every other path answers 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class PodcastHost {

    private static final int SAMPLE_RATE = 8000;
    private static final int SECONDS = 4;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;

        final Map<String, byte[]> episodes = new HashMap<>();
        episodes.put("/episode1.wav", toneWav(440.0));
        episodes.put("/episode2.wav", toneWav(554.37));
        episodes.put("/episode3.wav", toneWav(659.25));

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                byte[] body = episodes.get(exchange.getRequestURI().getPath());
                if (body == null) {
                    send(exchange, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
                } else {
                    send(exchange, 200, "audio/wav", body);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Podcast host stand-in serving http://localhost:" + port
                + "/episode1.wav .. /episode3.wav");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A WAV file of SECONDS seconds of a sine tone at frequency Hz, faded in and out. */
    static byte[] toneWav(double frequency) {
        int samples = SAMPLE_RATE * SECONDS;
        int dataSize = samples * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataSize);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + dataSize);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeInt(out, 16);                 // fmt chunk size
        writeShort(out, 1);                // PCM
        writeShort(out, 1);                // mono
        writeInt(out, SAMPLE_RATE);
        writeInt(out, SAMPLE_RATE * 2);    // byte rate
        writeShort(out, 2);                // block align
        writeShort(out, 16);               // bits per sample
        writeAscii(out, "data");
        writeInt(out, dataSize);
        int fade = SAMPLE_RATE / 10;
        for (int i = 0; i < samples; i++) {
            double envelope = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            double value = Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * envelope * 0.5;
            writeShort(out, (int) Math.round(value * Short.MAX_VALUE));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        for (int i = 0; i < text.length(); i++) {
            out.write(text.charAt(i));
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }
}
