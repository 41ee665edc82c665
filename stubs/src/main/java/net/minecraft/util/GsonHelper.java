// Stand-in for the host's (Minecraft) class net.minecraft.util.GsonHelper: only what the mod calls.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {}

    private static JsonElement member(JsonObject json, String name) {
        if (!json.has(name)) throw new JsonSyntaxException("Missing " + name);
        JsonElement e = json.get(name);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + name + " to be a primitive, was " + e);
        return e;
    }

    /** getAsString */
    public static String m_13906_(JsonObject json, String name) { return member(json, name).getAsString(); }

    /** getAsInt */
    public static int m_13927_(JsonObject json, String name) {
        try {
            // Any primitive is accepted here, so a numeric string such as "5" gives 5. The host
            // requires a JSON number and throws otherwise.
            return member(json, name).getAsInt();
        } catch (NumberFormatException e) {
            throw new JsonSyntaxException("Expected " + name + " to be an int", e);
        }
    }

    /** getAsInt with a default */
    public static int m_13824_(JsonObject json, String name, int fallback) { return json.has(name) ? m_13927_(json, name) : fallback; }
}
