/*
 * Talks to a paired PC over HTTPS on port 8790. The PC address, certificate pin, device id, key
 * alias and PC public key all come from the KeystoreHelper settings. buildRequest makes a random
 * nonce, a millisecond timestamp and a newline-joined canonical string covering method, path,
 * content type, app id, version and the body's SHA-256. postRequest signs that string with the
 * stored key, and postWithSignature sends it as x- headers through openConnection and
 * readResponse. fetchNext also checks the PC's ECDSA signature over the echoed nonce and body hash
 * before parsing JSON, while parseResponse checks only the status.
 */
package unnamed;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

public final class CommandApiClient {
    public final KeystoreHelper settings;
    public final String appId;
    public final int appVersion;
    /**
     * One SecureRandom is shared by the nonce generation in buildRequest and the TLS context setup
     * in openConnection.
     */
    public final SecureRandom random = new SecureRandom();

    public CommandApiClient(KeystoreHelper settings, String appId, int appVersion) {
        this.settings = settings;
        this.appId = appId;
        this.appVersion = appVersion;
    }

    public final HttpsURLConnection openConnection(String path, String contentType) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        KeystoreHelper s = settings;
        String pc = s.getString("pc", "0.0.0.0");
        String u = "https://" + pc + ":8790" + path;
        HttpsURLConnection conn = (HttpsURLConnection) new URL(u).openConnection();
        SSLContext ctx = SSLContext.getInstance("TLSv1.3");
        String pin = s.getString("pin", null);
        // A null pin reaches PinnedTrustManager in its pin-checking mode, which rejects every
        // server.
        ctx.init(null, new TrustManager[]{new PinnedTrustManager(pin)}, random);
        String pcHost = s.getString("pc", "");
        conn.setSSLSocketFactory(ctx.getSocketFactory());
        conn.setHostnameVerifier(new ExactHostVerifier(0, pcHost));
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        // Connect waits 5 s and reads wait 30 s; downloadApk raises the read timeout to 120 s
        // afterwards.
        conn.setReadTimeout(30000);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("content-type", contentType);
        return conn;
    }

    /**
     * Throws DisconnectedException when no device id is stored. The 16 random nonce bytes become
     * 32 hex characters.
     */
    public final SignedRequest buildRequest(String path, byte[] bodyBytes, String contentType) throws UnsupportedEncodingException, NoSuchAlgorithmException, DisconnectedException {
        KeystoreHelper s = settings;
        String deviceId = s.getString("dev", null);
        if (deviceId == null) throw new DisconnectedException();

        SignedRequest r = new SignedRequest();
        r.path = path;
        r.body = bodyBytes;
        r.contentType = contentType;

        byte[] nonceBytes = new byte[16];
        random.nextBytes(nonceBytes);
        r.nonce = toHex(nonceBytes);
        r.timestamp = Long.toString(System.currentTimeMillis());

        String hashHex = toHex(MessageDigest.getInstance("SHA-256").digest(bodyBytes));
        // The field order is part of what gets signed, so it must not change. Example for
        // fetchNext: "POST\n/next\napplication/json\n<millis>\n<32
        // hex>\n<appId>\n<appVersion>\n<64-hex SHA-256 of "{}">".
        String raw = "POST\n" + path + "\n" + contentType + "\n" + r.timestamp + "\n" + r.nonce + "\n" + appId + "\n" + appVersion + "\n" + hashHex;
        r.signedPayload = raw.getBytes("UTF-8");
        return r;
    }

    /**
     * The caller's nonce is copied into the response so that fetchNext can check the PC's
     * signature against the nonce this request carried.
     */
    public final HttpResponse postWithSignature(SignedRequest request, String sig) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection conn = openConnection(request.path, request.contentType);
        conn.setRequestProperty("x-dev", settings.getString("dev", ""));
        conn.setRequestProperty("x-ts", request.timestamp);
        conn.setRequestProperty("x-nonce", request.nonce);
        conn.setRequestProperty("x-app", appId);
        conn.setRequestProperty("x-ver", String.valueOf(appVersion));
        conn.setRequestProperty("x-sig", sig);

        HttpResponse resp = readResponse(conn, request.body);
        resp.nonce = request.nonce;
        return resp;
    }

    /**
     * Always uses application/json. Throws IllegalStateException when no key alias is stored,
     * before anything is sent. The string from signData goes into x-sig unchanged.
     */
    public final HttpResponse postRequest(String path, byte[] body) throws IOException, InvalidKeyException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException, DisconnectedException {
        SignedRequest r = buildRequest(path, body, "application/json");
        String alias = settings.getString("alias", null);
        if (alias == null) throw new IllegalStateException("읽기 키 없음");
        String sig = KeystoreHelper.signData(alias, r.signedPayload);
        return postWithSignature(r, sig);
    }

    /**
     * Builds the same signed headers as postWithSignature inline, so it can stream the reply to a
     * file instead of buffering it in readResponse. The signed body is "{}". A non-200 status
     * throws before the file is opened.
     */
    public final void downloadApk(File out, long maxBytes) {
        try {
            byte[] sendBody = "{}".getBytes("UTF-8");
            SignedRequest r = buildRequest("/update-apk", sendBody, "application/json");

            HttpsURLConnection conn = openConnection("/update-apk", r.contentType);
            conn.setReadTimeout(120000);
            conn.setRequestProperty("x-dev", settings.getString("dev", ""));
            conn.setRequestProperty("x-ts", r.timestamp);
            conn.setRequestProperty("x-nonce", r.nonce);
            conn.setRequestProperty("x-app", appId);
            conn.setRequestProperty("x-ver", String.valueOf(appVersion));

            String alias = settings.getString("alias", null);
            if (alias == null) throw new IllegalStateException("읽기 키 없음");
            String sig = KeystoreHelper.signData(alias, r.signedPayload);
            conn.setRequestProperty("x-sig", sig);

            // On a write failure the stream is closed and any close error is attached as
            // suppressed before rethrowing; on success it is closed normally.
            OutputStream os = conn.getOutputStream();
            try {
                os.write(r.body);
            } catch (Throwable t) {
                try {
                    os.close();
                } catch (Throwable t2) {
                    t.addSuppressed(t2);
                }
                throw t;
            }
            os.close();

            int code = conn.getResponseCode();
            if (code != 200) throw new Exception("창구 " + code);

            byte[] buf = new byte[65536];
            long total = 0;
            try (InputStream in = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(out)) {
                int n;
                // The running total is checked before each write. For example, with maxBytes 100
                // and two 64-byte reads, the second read brings the total to 128 and throws, so
                // that chunk is not written.
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > maxBytes) throw new Exception("파일이 너무 큼");
                    fos.write(buf, 0, n);
                }
            } finally {
                // Disconnects even when the size cap or a write throws.
                conn.disconnect();
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Writes the body, then reads the input stream for codes below 400 and the error stream
     * otherwise. A null error stream yields an empty body. Bodies above 8388608 bytes (8 MiB)
     * throw. The cap is checked after each write, so the buffer can pass it by up to one 8192-byte
     * chunk first. The signature is null when the x-cmd-sig header is absent.
     */
    public static HttpResponse readResponse(HttpsURLConnection conn, byte[] body) {
        try {
            OutputStream os = conn.getOutputStream();
            try {
                os.write(body);
            } catch (Throwable t) {
                try {
                    os.close();
                } catch (Throwable t2) {
                    t.addSuppressed(t2);
                }
                throw t;
            }
            os.close();

            HttpResponse r = new HttpResponse();
            int code = conn.getResponseCode();
            r.statusCode = code;

            InputStream is;
            if (code < 400) is = conn.getInputStream();
            else is = conn.getErrorStream();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];

            if (is != null) try (InputStream in = is) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                    if (bos.size() > 8388608) throw new Exception("응답이 너무 큼");
                }
            }

            r.body = bos.toByteArray();
            r.signature = conn.getHeaderField("x-cmd-sig");
            // Disconnect is reached only on the success path.
            conn.disconnect();
            return r;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * T is inferred as an unchecked type at each call site, so the compiler asks for no throws
     * clause. Because the cast is erased, the original checked exception still propagates
     * unchanged. The RuntimeException return type lets callers write "throw", which ends the
     * branch for the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * A 401 becomes DisconnectedException. Any other non-200 status, or a missing x-cmd-sig
     * header, throws. The body is parsed only after the signature over "nonce\nsha256hex(body)"
     * verifies against the stored "cmd_pub" key (Base64, X.509-encoded EC). This ties the reply to
     * this request's nonce. Although only DisconnectedException is declared, every failure escapes
     * unchecked through rethrowUnchecked.
     */
    public final JSONObject fetchNext() throws DisconnectedException {
        try {
            byte[] body = "{}".getBytes("UTF-8");
            HttpResponse resp = postRequest("/next", body);

            int code = resp.statusCode;
            if (code == 401) throw new DisconnectedException();
            if (code != 200 || resp.signature == null) throw new Exception("창구 " + resp.statusCode);

            // 저장된 공개키로 PC 서명 검증(위조 방지)
            KeyFactory kf = KeyFactory.getInstance("EC");
            PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(Base64.decode(settings.getString("cmd_pub", ""), Base64.NO_WRAP)));

            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(pub);

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String responseHashHex = toHex(md.digest(resp.body));
            String canonicalPayload = resp.nonce + "\n" + responseHashHex;
            verifier.update(canonicalPayload.getBytes("UTF-8"));

            byte[] sigBytes = Base64.decode(resp.signature, Base64.NO_WRAP);
            boolean isValid = verifier.verify(sigBytes);

            if (!isValid) throw new Exception("PC 서명 틀림 — 답 버림");
            return new JSONObject(new String(resp.body, "UTF-8"));
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Gives two lowercase hex digits per byte. Formatter treats a negative byte as unsigned, so
     * {0x0a, -1} gives "0aff"; an empty array gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Maps status the same way as fetchNext, but does no signature check on the body.
     */
    public static JSONObject parseResponse(HttpResponse resp) {
        try {
            int code = resp.statusCode;
            if (code == 401) throw new DisconnectedException();
            if (code != 200) throw new Exception("창구 " + resp.statusCode);
            return new JSONObject(new String(resp.body, "UTF-8"));
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
}
