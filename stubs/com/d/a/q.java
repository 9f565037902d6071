// Stand-in: Gson's JsonParser under the shrunk name the game's build gives it; hands on to com.google.gson.
package com.d.a;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class q {
    /** Malformed text throws u. */
    public l a(String json) {
        try {
            return new l(JsonParser.parseString(json));
        } catch (JsonParseException e) {
            throw new u(e);
        }
    }
}
