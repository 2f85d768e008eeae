/*
 * Turns a material folder's config.json, read as UTF-8, into a MaterialConfig whose image path
 * points inside that same folder.
 */
package app.beauty.core.data.resource.material;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.beauty.core.data.resource.config.makeup.MaterialConfig;

/**
 * 读取素材目录下的config.json
 */
public class MaterialParser {

    public static MaterialConfig parseConfig(String folder) throws IOException, JSONException {
        // A missing config.json throws IOException, and malformed JSON throws JSONException.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(folder, "config.json").toPath()), "UTF-8"));
        MaterialConfig config = new MaterialConfig();
        // getString throws JSONException when "image" is absent; e.g. folder .../lipstick with
        // "lips.png" gives .../lipstick/lips.png.
        config.image = folder + File.separator + json.getString("image");
        // An absent "strength" falls back to 1, the full blend.
        config.strength = (float) json.optDouble("strength", 1);
        return config;
    }
}
