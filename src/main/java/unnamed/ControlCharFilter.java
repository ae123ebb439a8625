package unnamed;

import java.util.function.IntConsumer;

/**
 * Called once per code point, appending the kept ones to the shared builder.
 */
public final class ControlCharFilter implements IntConsumer {
    public final StringBuilder absUnsafe;

    public ControlCharFilter(StringBuilder sb) {
        this.absUnsafe = sb;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int i) {
        // Keep newlines, drop control and format characters and line/paragraph separators
        int tmp = Character.getType(i);
        // '\n' is kept, while tab and '\r' are dropped, as are U+2028 and U+2029.
        if (i == '\n' || !(tmp == Character.CONTROL || tmp == Character.FORMAT || i == 8232 || i == 8233)) {
            this.absUnsafe.appendCodePoint(i);
        }
    }
}
