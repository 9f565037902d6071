// Stand-in: Gson's JsonObject under the shrunk name the game's build gives it; hands on to com.google.gson.
package com.d.a;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class o extends l {
    o(JsonObject object) {
        super(object);
    }

    public boolean a(String name) {
        return ((JsonObject) element).has(name);
    }

    /** Null when the member is absent, as in Gson. */
    public l b(String name) {
        JsonElement member = ((JsonObject) element).get(name);
        return member == null ? null : new l(member);
    }
}
