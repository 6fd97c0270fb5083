/*
 * Standalone console tool, run through main and not through the plugin. It reads one model file
 * from a fixed path, converts it with BdEngineParser.parse and parses the result as JSON. When the
 * top level is an array, it writes the animation list and the first child entry to dump.txt.
 */
package VelviNor.Logix.supplyCrates.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;

public class DeepInspectParser {

    public static void main(String[] args) {
        try {
            String path = "C:\\Users\\user\\Downloads\\Loot Barrel.bdengine";
            String content = Files.readString(Paths.get(path));
            String jsonString = BdEngineParser.parse(content);
            
            JsonElement element = JsonParser.parseString(jsonString);
            // A top level that is not an array writes nothing and prints no message.
            if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                JsonElement anims = null;
                JsonElement children = null;

                // Later objects overwrite earlier ones, so the last listAnim and the last children
                // value found are the ones dumped.
                for (JsonElement e : array) {
                    if (e.isJsonObject()) {
                        JsonObject obj = e.getAsJsonObject();
                        if (obj.has("listAnim")) anims = obj.get("listAnim");
                        if (obj.has("children")) children = obj.get("children");
                    }
                }

                StringBuilder sb = new StringBuilder();
                if (anims != null) {
                    sb.append("=== ANIMATIONS ===\n");
                    sb.append(anims.toString()).append("\n");
                }

                if (children != null) {
                    sb.append("=== CHILDREN ===\n");
                    // Only the first child is written; an empty children value, or one that is not
                    // an array, leaves just the heading.
                    if (children.isJsonArray() && children.getAsJsonArray().size() > 0) {
                        sb.append(children.getAsJsonArray().get(0).toString()).append("\n");
                    }
                }

                // The path is relative, so the file lands in the current working directory and is
                // overwritten on each run.
                Files.writeString(Paths.get("dump.txt"), sb.toString());
                System.out.println("Dumped to dump.txt");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
