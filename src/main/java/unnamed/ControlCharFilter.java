package unnamed;

import java.util.function.IntConsumer;

/**
 * Called once per code point, appending the kept ones to the shared builder.
 */
public final class ControlCharFilter implements IntConsumer {
    public final StringBuilder out;

    public ControlCharFilter(StringBuilder sb) {
        this.out = sb;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int codePoint) {
        // Keep newlines, drop control and format characters and line/paragraph separators
        int type = Character.getType(codePoint);
        // '\n' is kept, while tab and '\r' are dropped, as are U+2028 and U+2029.
        if (codePoint == '\n' || !(type == Character.CONTROL || type == Character.FORMAT || codePoint == 8232 || codePoint == 8233)) {
            this.out.appendCodePoint(codePoint);
        }
    }
}
