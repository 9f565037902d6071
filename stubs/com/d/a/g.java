// Stand-in: Gson's GsonBuilder under the shrunk name the game's build gives it; hands on to com.google.gson.
package com.d.a;

import com.google.gson.GsonBuilder;

public class g {
    private final GsonBuilder builder = new GsonBuilder();

    public g a() {
        builder.disableHtmlEscaping();
        return this;
    }

    public f b() {
        return new f(builder.create());
    }
}
