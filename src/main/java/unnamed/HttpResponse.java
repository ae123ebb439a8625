/*
 * Holds one PC reply: status, body bytes, the x-cmd-sig header and the sending request's nonce.
 */
package unnamed;

public final class HttpResponse {
    public String nonce;
    public byte[] body;
    public int statusCode;
    public String signature;
}
