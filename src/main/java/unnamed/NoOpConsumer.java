/*
 * A Consumer that discards its value. It suits callers that need a callback but nothing done with
 * the result. Kind decides only which cast is applied, so a value of the wrong type still throws
 * ClassCastException, while null passes either cast.
 */
package unnamed;

import java.util.function.Consumer;

public final class NoOpConsumer implements Consumer {
    public final int kind;

    public NoOpConsumer(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0: {
                // Kind 0 expects a String; any other kind expects a Boolean.
                String str = (String) obj;
                return;
            }
            default: {
                Boolean bool = (Boolean) obj;
                return;
            }
        }
    }
}
