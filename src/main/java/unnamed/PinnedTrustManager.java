/*
 * Works in two modes chosen by the constructor. The no-argument form (kind 0) captures a
 * fingerprint: it records the SHA-256 hex of the server's leaf certificate into pin, then always
 * fails the handshake. The pin form (kind 1) accepts a server only when its leaf certificate hash
 * equals the stored pin. In both modes, client certificates are refused and no issuers are
 * advertised.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {
    public final int kind;
    /**
     * The pin is written by kind 0 and read by kind 1. It is compared as the lowercase
     * 64-character hex that toHex produces, so an uppercase pin never matches.
     */
    public String pin;

    public PinnedTrustManager() {
        this.kind = 0;
    }

    public PinnedTrustManager(String pin) {
        this.kind = 1;
        this.pin = pin;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        switch (kind) {
            case 0:
                throw new CertificateException("no");
            default:
                throw new CertificateException("no");
        }
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        switch (kind) {
            case 0:
                try {
                    // chain[0] is the leaf certificate. If hashing fails, the error is swallowed
                    // and pin keeps its earlier value.
                    byte[] encoded = chain[0].getEncoded();
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] digest = md.digest(encoded);
                    this.pin = CommandApiClient.toHex(digest);
                } catch (Exception e) {
                }
                // The throw happens whether or not capture succeeded, so this mode never completes
                // a connection; callers read pin after the failure.
                throw new CertificateException("지문만 읽고 끊음");
            default:
                try {
                    String expected = pin;
                    // A null pin, null chain or empty chain is rejected before any hashing.
                    if (expected == null || chain == null || chain.length == 0) {
                        throw new CertificateException("인증서가 짝 맺을 때와 달라요");
                    }
                    byte[] encoded = chain[0].getEncoded();
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] digest = md.digest(encoded);
                    String got = CommandApiClient.toHex(digest);
                    // Only the leaf's encoded bytes are compared; the issuers and the rest of the
                    // chain play no part.
                    if (!expected.equals(got)) {
                        throw new CertificateException("인증서가 짝 맺을 때와 달라요");
                    }
                } catch (CertificateException ce) {
                    throw ce;
                } catch (Exception e) {
                    throw new CertificateException("검사 실패");
                }
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        switch (kind) {
            case 0:
                return new X509Certificate[0];
            default:
                return new X509Certificate[0];
        }
    }
}
