// Stand-in for the SDK's cloud server: the Gson set-up and small JSON helpers.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Modifier;

final class Json {
    /** Writes answers. Transient fields are the server's own bookkeeping and stay out. */
    static final Gson OUT = new Gson();

    /** Reads tenant.json. Unlike OUT it also fills transient fields, so the seed can set them. */
    static final Gson SEED = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();

    private Json() {
    }

    /**
     * Keeps only the listed fields, e.g. "title,summary,topic.type,id" (the include_fields query
     * parameter). A null or empty list keeps everything.
     */
    static JsonElement project(JsonElement full, String fields) {
        if (fields == null || fields.trim().isEmpty() || !full.isJsonObject()) {
            return full;
        }
        JsonObject out = new JsonObject();
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                copyPath(full.getAsJsonObject(), out, field.trim().split("\\."), 0);
            }
        }
        return out;
    }

    private static void copyPath(JsonObject from, JsonObject to, String[] path, int i) {
        JsonElement value = from.get(path[i]);
        if (value == null || value.isJsonNull()) {
            return;
        }
        if (i == path.length - 1) {
            to.add(path[i], value.deepCopy());
        } else if (value.isJsonObject()) {
            JsonElement existing = to.get(path[i]);
            JsonObject child = existing != null && existing.isJsonObject()
                    ? existing.getAsJsonObject() : new JsonObject();
            to.add(path[i], child);
            copyPath(value.getAsJsonObject(), child, path, i + 1);
        }
    }
}
