// Stand-in replacing the torrent sites thepiratebay.online, otorrents.com, yts.ag and extratorrent.ag (no network here).
package sitestub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in replacing the torrent sites thepiratebay.online, otorrents.com, yts.ag and
 * extratorrent.ag, which this machine cannot reach. It is an HTTP proxy on 127.0.0.1 that answers
 * for those hosts itself, over plain http and over https (CONNECT, then TLS with a certificate made
 * at start), rendering every page from stubs/sites/catalogue.tsv. start() points the JVM's proxy
 * properties and default HTTPS socket factory at it, so jsoup and HttpURLConnection reach it
 * unchanged; the default hostname verification stays in force.
 */
public final class TorrentSiteStub {

    private static final String[] PROXY_PROPERTIES = {"https.proxyHost", "https.proxyPort", "http.proxyHost", "http.proxyPort"};
    private static final char[] PASSWORD = "sitestub".toCharArray();
    private static TorrentSiteStub running;

    private final Sites sites;
    private final SSLSocketFactory tls;
    private final SSLSocketFactory previousDefault;
    private final ServerSocket server;

    private TorrentSiteStub(Sites sites, SSLContext context) throws IOException {
        this.sites = sites;
        this.tls = context.getSocketFactory();
        this.previousDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts the stub, or returns the one already running. */
    public static synchronized TorrentSiteStub start() throws Exception {
        if (running != null) {
            return running;
        }
        Path file = Path.of(System.getProperty("sitestub.catalogue", "stubs/sites/catalogue.tsv"));
        SSLContext context = tlsContext();
        TorrentSiteStub stub = new TorrentSiteStub(new Sites(Catalogue.load(file)), context);
        Thread acceptor = new Thread(stub::acceptLoop, "sitestub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        for (String scheme : List.of("https", "http")) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(stub.port()));
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        running = stub;
        return stub;
    }

    /** Closes the listening socket, clears the proxy properties and restores the previous HTTPS socket factory. */
    public void stop() {
        synchronized (TorrentSiteStub.class) {
            try {
                server.close();
            } catch (IOException ignored) {
                // already closed
            }
            for (String property : PROXY_PROPERTIES) {
                System.clearProperty(property);
            }
            HttpsURLConnection.setDefaultSSLSocketFactory(previousDefault);
            if (running == this) {
                running = null;
            }
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Runs the stub until killed, e.g. for curl -x http://127.0.0.1:PORT -k https://yts.ag/browse-movies */
    public static void main(String[] args) throws Exception {
        TorrentSiteStub stub = start();
        System.out.println("sitestub proxy listening on 127.0.0.1:" + stub.port());
        Thread.currentThread().join();
    }

    /** A self-signed certificate for the four hosts and their www. names, made with the JDK's keytool. */
    private static SSLContext tlsContext() throws Exception {
        Path dir = Files.createTempDirectory("sitestub");
        Path keystore = dir.resolve("sitestub.p12");
        String san = Sites.HOSTS.stream().map(h -> "dns:" + h + ",dns:www." + h).collect(Collectors.joining(","));
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "sitestub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=sitestub", "-ext", "SAN=" + san, "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD), "-noprompt")
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        Files.delete(keystore);
        Files.delete(dir);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("sitestub", keys.getCertificate("sitestub"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "sitestub-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed by stop(), or one failed accept; the loop condition decides
            }
        }
    }

    private record Request(String method, String target, String host) {
    }

    /** One request per connection, answered with Connection: close. */
    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30_000);
            Request request = readRequest(socket.getInputStream());
            if (request == null) {
                return;
            }
            OutputStream out = socket.getOutputStream();
            if (!request.method().equals("CONNECT")) {
                answer(request, null, out);
                return;
            }
            String host = request.target().replaceFirst(":\\d+$", "").toLowerCase();
            if (!Sites.HOSTS.contains(host.replaceFirst("^www\\.", ""))) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.createSocket(socket, host, socket.getPort(), true)) {
                secure.setUseClientMode(false);
                Request inner = readRequest(secure.getInputStream());
                if (inner != null) {
                    answer(inner, host, secure.getOutputStream());
                }
            }
        } catch (IOException e) {
            // the client went away or the handshake failed; nothing to answer
        }
    }

    /** Reads the request line and headers byte by byte, so nothing past them is consumed; null on end of stream. */
    private static Request readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        int last4 = 0;
        while (last4 != 0x0D0A0D0A && (c = in.read()) != -1) {
            head.write(c);
            last4 = (last4 << 8) | c;
        }
        String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
        String[] first = lines[0].split(" ");
        if (first.length < 3) {
            return null;
        }
        String host = null;
        for (String line : lines) {
            if (line.regionMatches(true, 0, "Host:", 0, 5)) {
                host = line.substring(5).trim();
            }
        }
        return new Request(first[0], first[1], host);
    }

    /** Routes "GET http://host/path", or "GET /path" with the tunnel's or the Host header's host. */
    private void answer(Request request, String tunnelHost, OutputStream out) throws IOException {
        String target = request.target();
        String host = tunnelHost != null ? tunnelHost : request.host();
        int scheme = target.indexOf("://");
        if (scheme > 0) {
            int slash = target.indexOf('/', scheme + 3);
            host = target.substring(scheme + 3, slash < 0 ? target.length() : slash);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        host = host == null ? "" : host.toLowerCase().replaceFirst(":\\d+$", "").replaceFirst("^www\\.", "");
        int question = target.indexOf('?');
        String path = question < 0 ? target : target.substring(0, question);
        Map<String, String> query = new HashMap<>();
        if (question >= 0) {
            for (String pair : target.substring(question + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8).replaceAll("/{2,}", "/");
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Sites.Response response = sites.handle(host, path, query);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status())
                .append(response.status() == 200 ? " OK" : " Not Found")
                .append("\r\nContent-Type: ").append(response.type())
                .append("\r\nContent-Length: ").append(response.body().length).append("\r\n");
        if (response.fileName() != null) {
            head.append("Content-Disposition: attachment; filename=\"").append(response.fileName()).append("\"\r\n");
        }
        out.write(head.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body());
        out.flush();
    }
}
