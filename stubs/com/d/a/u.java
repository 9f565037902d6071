// Stand-in: Gson's parse exception under the shrunk name the game's build gives it.
package com.d.a;

public class u extends RuntimeException {
    u(Throwable cause) {
        super(cause);
    }
}
