/*
 * Accepts a connection only when the host string equals the stored host exactly; both kind values
 * behave the same.
 */
package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class ExactHostVerifier implements HostnameVerifier {
    public final int kind;
    public final String expectedHost;

    public ExactHostVerifier(int kind, String expectedHost) {
        this.kind = kind;
        this.expectedHost = expectedHost;
    }

    @Override
    public final boolean verify(String host, SSLSession session) {
        switch (kind) {
            case 0:
                // The comparison is case-sensitive, so "PC" does not match "pc".
                return host.equals(expectedHost);
            default:
                return host.equals(expectedHost);
        }
    }
}
