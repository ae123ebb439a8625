/*
 * STAND-IN for the program on the user's PC that the app pairs with, which can't be had here. It does
 * that program's work as the app's callers need it: HTTPS with a self-signed certificate, the pairing
 * code, the device keys and their signature checks, the reply queue signed with the command key, and
 * key rotation and updates. The AI behind it is its operator, who types the replies on the console:
 *   text                      a reply
 *   /card TITLE|STATUS|BODY   a reply with a card
 *   /html HTML                a reply carrying HTML
 *   /photo FILE               a reply carrying that image
 *   /wipe                     tells the phone to wipe itself
 *   /update APK VERSIONCODE NAME  offers that file as an update
 * Start: mvn -B -q test-compile exec:java -Dexec.mainClass=pc.PcStandIn -Dexec.classpathScope=test
 */
package pc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PcStandIn {
    public static final int PORT = 8790;
    private static final char[] PASSWORD = "pcstandin".toCharArray();

    /** A paired phone: its read key, its send key, and the attestation chains it sent (kept, not checked). */
    static final class Device {
        PublicKey read, send;
        JSONArray chain, sendChain;
    }

    private final File dir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final ArrayDeque<JSONObject> queue = new ArrayDeque<>();
    private final List<String> delivered = new ArrayList<>();
    private final List<JSONObject> received = new ArrayList<>();
    private KeyPair commandKey;
    private HttpsServer server;
    private String code, fingerprint;
    private boolean busy;
    private JSONObject update;
    private File updateFile;

    public PcStandIn(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        PcStandIn pc = new PcStandIn(new File(args.length > 0 ? args[0] : "target/pc"));
        pc.start();
        System.out.println("PC stand-in at https://127.0.0.1:" + PORT);
        System.out.println("fingerprint " + pc.fingerprint());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) pc.command(line);
        }
        pc.stop();
    }

    public synchronized void start() throws Exception {
        dir.mkdirs();
        File store = new File(dir, "pc.p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "pc",
                    "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA", "-dname", "CN=PC stand-in",
                    "-ext", "san=ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        String hex = hex(MessageDigest.getInstance("SHA-256").digest(keyStore.getCertificate("pc").getEncoded()));
        fingerprint = hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLSv1.3");
        tls.init(kmf.getKeyManagers(), null, random);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        commandKey = kpg.generateKeyPair();
        newCode();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public synchronized String code() {
        return code;
    }

    public String fingerprint() {
        return fingerprint;
    }

    /** What the phone sent: {path, device, text, voice} for messages, {path, device, file} for photos. */
    public synchronized List<JSONObject> received() {
        return new ArrayList<>(received);
    }

    /** The items waiting for the phone. */
    public synchronized List<JSONObject> queued() {
        return new ArrayList<>(queue);
    }

    /** One console line, as the operator types it. */
    public synchronized void command(String line) throws Exception {
        JSONObject item = new JSONObject().put("id", hex(bytes(8))).put("kind", "reply");
        if (line.startsWith("/card ")) {
            String[] parts = line.substring(6).split("\\|", 3);
            item.put("card", new JSONObject().put("title", parts[0]).put("status", parts.length > 1 ? parts[1] : ""))
                    .put("text", parts.length > 2 ? parts[2] : "");
        } else if (line.startsWith("/html ")) {
            item.put("html", line.substring(6));
        } else if (line.startsWith("/photo ")) {
            item.put("photo", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(line.substring(7).trim()).toPath())));
        } else if (line.equals("/wipe")) {
            item.put("kind", "wipe");
        } else if (line.startsWith("/update ")) {
            String[] parts = line.substring(8).trim().split(" ", 3);
            updateFile = new File(parts[0]);
            byte[] apk = Files.readAllBytes(updateFile.toPath());
            update = new JSONObject().put("versionCode", Long.parseLong(parts[1])).put("name", parts.length > 2 ? parts[2] : parts[1])
                    .put("size", apk.length).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)));
            System.out.println("offering update " + update);
            return;
        } else {
            item.put("text", line);
        }
        // A reply answers what the phone asked, so the assistant is no longer busy.
        if ("reply".equals(item.getString("kind"))) busy = false;
        queue.add(item);
    }

    private void newCode() {
        code = String.format("%06d", random.nextInt(1_000_000));
        System.out.println("pairing code " + code);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, new byte[0], null);
                return;
            }
            synchronized (this) {
                if (path.equals("/ping")) {
                    answer(ex, 200, new byte[0], null);
                } else if (path.equals("/pair")) {
                    pair(ex, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else {
                    signed(ex, path, body);
                }
            }
        } catch (Exception e) {
            answer(ex, 400, e.toString().getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    private void pair(HttpExchange ex, JSONObject req) throws Exception {
        if (!code.equals(req.optString("code"))) {
            answer(ex, 403, new byte[0], null);
            return;
        }
        Device device = new Device();
        keys(device, req);
        String id = hex(bytes(8));
        devices.put(id, device);
        System.out.println("paired " + req.optString("name") + " as " + id);
        newCode();
        json(ex, new JSONObject().put("id", id).put("cmd_pub", Base64.getEncoder().encodeToString(commandKey.getPublic().getEncoded())), null);
    }

    private static void keys(Device device, JSONObject req) throws Exception {
        KeyFactory ec = KeyFactory.getInstance("EC");
        device.read = ec.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(req.getString("pub"))));
        device.send = ec.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(req.getString("spub"))));
        device.chain = req.optJSONArray("chain");
        device.sendChain = req.optJSONArray("schain");
    }

    private void signed(HttpExchange ex, String path, byte[] body) throws Exception {
        String dev = ex.getRequestHeaders().getFirst("x-dev");
        String ts = ex.getRequestHeaders().getFirst("x-ts");
        String nonce = ex.getRequestHeaders().getFirst("x-nonce");
        String sig = ex.getRequestHeaders().getFirst("x-sig");
        Device device = dev == null ? null : devices.get(dev);
        boolean sendKey = path.equals("/send") || path.equals("/photo") || path.equals("/rotate");
        String signedText = "POST\n" + path + "\n" + ex.getRequestHeaders().getFirst("content-type") + "\n" + ts + "\n" + nonce + "\n"
                + ex.getRequestHeaders().getFirst("x-app") + "\n" + ex.getRequestHeaders().getFirst("x-ver") + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(body));
        if (device == null || ts == null || nonce == null || sig == null || nonces.contains(nonce)
                || Math.abs(System.currentTimeMillis() - Long.parseLong(ts)) > 5 * 60_000L
                || !verify(sendKey ? device.send : device.read, signedText, sig)) {
            answer(ex, 401, new byte[0], null);
            return;
        }
        nonces.add(nonce);
        switch (path) {
            case "/next" -> {
                JSONObject item = queue.isEmpty() ? new JSONObject().put("kind", "none") : new JSONObject(queue.peek().toString());
                item.put("busy", busy).put("delivered", new JSONArray(delivered));
                if (update != null) item.put("update", update);
                delivered.clear();
                json(ex, item, nonce);
            }
            case "/ack" -> {
                String id = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("id");
                queue.removeIf(item -> item.optString("id").equals(id));
                answer(ex, 200, new byte[0], null);
            }
            case "/send" -> {
                JSONObject msg = new JSONObject(new String(body, StandardCharsets.UTF_8));
                String id = hex(bytes(8));
                System.out.println((msg.optBoolean("voice") ? "phone (voice): " : "phone: ") + msg.optString("text"));
                received.add(new JSONObject().put("path", path).put("device", dev).put("id", id)
                        .put("text", msg.optString("text")).put("voice", msg.optBoolean("voice")));
                delivered.add(id);
                busy = true;
                json(ex, new JSONObject().put("id", id), null);
            }
            case "/photo" -> {
                String id = hex(bytes(8));
                File file = new File(dir, "photo-" + id + ".jpg");
                Files.write(file.toPath(), body);
                System.out.println("phone sent a photo: " + file.getAbsolutePath());
                received.add(new JSONObject().put("path", path).put("device", dev).put("id", id).put("file", file.getPath()));
                json(ex, new JSONObject().put("id", id), null);
            }
            case "/rotate-challenge" -> json(ex, new JSONObject().put("ch", Base64.getEncoder().encodeToString(bytes(32))), null);
            case "/rotate" -> {
                keys(device, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                System.out.println("device " + dev + " has new keys");
                answer(ex, 200, new byte[0], null);
            }
            case "/update-apk" -> {
                if (updateFile == null) answer(ex, 404, new byte[0], null);
                else answer(ex, 200, Files.readAllBytes(updateFile.toPath()), null);
            }
            default -> answer(ex, 404, new byte[0], null);
        }
    }

    private static boolean verify(PublicKey key, String text, String sig) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(sig));
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends JSON; with a nonce, signed by the command key over "{nonce}\n{sha256 hex of the body}". */
    private void json(HttpExchange ex, JSONObject obj, String nonce) throws Exception {
        byte[] body = obj.toString().getBytes(StandardCharsets.UTF_8);
        String sig = null;
        if (nonce != null) {
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(commandKey.getPrivate());
            signer.update((nonce + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(body))).getBytes(StandardCharsets.UTF_8));
            sig = Base64.getEncoder().encodeToString(signer.sign());
        }
        ex.getResponseHeaders().set("content-type", "application/json");
        answer(ex, 200, body, sig);
    }

    private static void answer(HttpExchange ex, int status, byte[] body, String cmdSig) throws IOException {
        if (cmdSig != null) ex.getResponseHeaders().set("x-cmd-sig", cmdSig);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }
}
