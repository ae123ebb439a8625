/*
 * Checked exception raised when no device id is stored or the PC answers 401.
 */
package unnamed;

public final class DisconnectedException extends Exception {
    public DisconnectedException() {
        super("연결이 끊김(페어링 필요)");
    }
}
