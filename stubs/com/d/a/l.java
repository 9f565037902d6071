// Stand-in: Gson's JsonElement under the shrunk name the game's build gives it; hands on to com.google.gson.
package com.d.a;

import com.google.gson.JsonElement;

public class l {
    final JsonElement element;

    l(JsonElement element) {
        this.element = element;
    }

    public o k() {
        return new o(element.getAsJsonObject());
    }

    public int e() {
        return element.getAsInt();
    }

    public String b() {
        return element.getAsString();
    }

    public boolean q() {
        return element.isJsonPrimitive();
    }
}
