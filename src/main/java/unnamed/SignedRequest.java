/*
 * Carries one request's path, content type, body, nonce, timestamp and signing bytes from
 * buildRequest to the send step.
 */
package unnamed;

public final class SignedRequest {
    public byte[] signedPayload;
    public String nonce;
    public String timestamp;
    public String path;
    public String contentType;
    public byte[] body;
}
