// Stand-in for the station's stream server, which is outside the project: serves an endless stream
// of silent MP3 frames over HTTP on localhost, with ICY metadata when the request asks for it
// ("Icy-MetaData: 1"), its StreamTitle cycling through the titles given.
// Start: java stubs/StreamServer.java [port] [title ...]   (port 8000 when none is given)

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class StreamServer implements Runnable {
    /** Audio bytes between two metadata blocks: one second at 128 kbit/s. */
    static final int METAINT = 16000;
    /** Metadata blocks that each title stays for. */
    static final int BLOCKS_PER_TITLE = 10;
    /** One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, joint stereo, with empty side info: silence. */
    static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    private final ServerSocket serverSocket;
    private final List<String> titles;
    /** The User-Agent of the last request. */
    public volatile String lastUserAgent;

    public StreamServer(int port, List<String> titles) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.titles = titles;
        Thread thread = new Thread(this, "stream-server");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        List<String> titles = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
        StreamServer server = new StreamServer(port, titles);
        System.out.println("Streaming on http://localhost:" + server.port() + "/");
        Thread.currentThread().join();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "stream-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            boolean icy = false;
            for (String line = readLine(socket.getInputStream()); !line.isEmpty(); line = readLine(socket.getInputStream())) {
                String header = line.toLowerCase(Locale.ROOT);
                if (header.startsWith("icy-metadata:")) icy = header.substring(13).trim().equals("1");
                if (header.startsWith("user-agent:")) lastUserAgent = line.substring(11).trim();
            }
            OutputStream out = socket.getOutputStream();
            // Lower-case ICY headers, as Icecast sends them.
            String head = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Test stream\r\n"
                    + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            int framePos = 0;
            for (long block = 0; ; block++) {
                for (int left = icy ? METAINT : FRAME.length; left > 0; ) {
                    int n = Math.min(left, FRAME.length - framePos);
                    out.write(FRAME, framePos, n);
                    framePos = (framePos + n) % FRAME.length;
                    left -= n;
                }
                if (icy) out.write(metadata(block));
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    /** A metadata block: a new title every BLOCKS_PER_TITLE blocks, else the empty block. */
    private byte[] metadata(long block) {
        if (titles.isEmpty() || block % BLOCKS_PER_TITLE != 0) return new byte[1];
        String title = titles.get((int) (block / BLOCKS_PER_TITLE % titles.size()));
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int length = Math.min(255, (text.length + 15) / 16);
        byte[] meta = new byte[1 + length * 16];
        meta[0] = (byte) length;
        System.arraycopy(text, 0, meta, 1, Math.min(text.length, length * 16));
        return meta;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
