// Stand-in: Gson itself under the shrunk name the game's build gives it; hands on to com.google.gson.
package com.d.a;

import com.google.gson.Gson;

public class f {
    private final Gson gson;

    f(Gson gson) {
        this.gson = gson;
    }

    public String a(Object src) {
        return gson.toJson(src);
    }
}
