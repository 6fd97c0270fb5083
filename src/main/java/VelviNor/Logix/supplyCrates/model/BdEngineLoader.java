/*
 * Turns a BDEngine export, either gzip-compressed JSON or text that BdEngineParser decodes, into a
 * ModelData tree. loadModel(File) opens the file and hands the stream to the stream overload. That
 * overload reads all bytes, chooses the decoding path from the gzip magic bytes, trims the text to
 * its outermost brackets and parses the first element of the JSON array. parsePart recurses
 * through the children to build ModelParts, calling parseKeyframe for each animation entry.
 * findMinLeafY then walks the finished tree to compute the floor offset. Read and parse failures
 * in loadModel are logged and yield null rather than a thrown exception.
 */
package VelviNor.Logix.supplyCrates.model;

import VelviNor.Logix.supplyCrates.SupplyCrates;
import VelviNor.Logix.supplyCrates.utils.BdEngineParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Loads BDEngine JSON models (plain or gzip-compressed)
 * into {@link ModelData} (a recursive ModelPart tree).
 */
public class BdEngineLoader {

    /**
     * Used only for its logger.
     */
    private final SupplyCrates plugin;

    public BdEngineLoader(SupplyCrates plugin) {
        this.plugin = plugin;
    }

    /**
     * A missing file is logged as a warning and gives null. Otherwise try-with-resources closes
     * the stream once the stream overload has consumed it.
     */
    public ModelData loadModel(File file) {
        if (!file.exists()) {
            plugin.getLogger().warning("Model file not found: " + file.getAbsolutePath());
            return null;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return loadModel(in, file.getName());
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Error reading model file", e);
            return null;
        }
    }

    /**
     * The stream is read to the end but not closed here, so the caller keeps ownership. Returns
     * null for a null or empty stream, a decoding failure, a non-array root, an empty array, or
     * any exception thrown while parsing.
     */
    public ModelData loadModel(InputStream stream, String debugName) {
        if (stream == null) return null;
        try {
            // The whole input is buffered so the first two bytes can be inspected and the gzip
            // path can then re-read it from the start.
            byte[] rawBytes = stream.readAllBytes();
            if (rawBytes.length == 0) {
                plugin.getLogger().warning("Model file is empty: " + debugName);
                return null;
            }

            String jsonString = null;

            // GZIP magic bytes: 0x1f 0x8b
            if (rawBytes.length >= 2 && rawBytes[0] == (byte) 0x1f && rawBytes[1] == (byte) 0x8b) {
                try (ByteArrayInputStream bis = new ByteArrayInputStream(rawBytes);
                     GZIPInputStream gis = new GZIPInputStream(bis);
                     BufferedReader br = new BufferedReader(new InputStreamReader(gis, StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line).append("\n");
                    jsonString = sb.toString();
                }
            } else {
                // Non-gzip input is decoded as UTF-8 text and handed to BdEngineParser. A null or
                // empty result is reported as a decode failure below.
                String content = new String(rawBytes, StandardCharsets.UTF_8);
                jsonString = BdEngineParser.parse(content);
            }

            if (jsonString == null || jsonString.isEmpty()) {
                plugin.getLogger().warning("Failed to decode model: " + debugName);
                return null;
            }

            // Skip garbage chars before '['
            if (jsonString.contains("[")) {
                // The slice runs from the first '[' to the last ']', so bytes before and after are
                // dropped; for example "xx[{...}]yy" becomes "[{...}]". If the last ']' comes
                // before the first '[', the string is left unchanged.
                int start = jsonString.indexOf("[");
                int end = jsonString.lastIndexOf("]");
                if (start != -1 && end != -1 && end > start) {
                    jsonString = jsonString.substring(start, end + 1);
                }
            }

            JsonElement element = JsonParser.parseString(jsonString);
            if (!element.isJsonArray()) return null;
            JsonArray rootArray = element.getAsJsonArray();
            if (rootArray.size() <= 0) return null;

            // Only the first element of the root array becomes the model, and further elements are
            // ignored. A first element that is not an object throws and ends in the catch below.
            JsonObject rootJson = rootArray.get(0).getAsJsonObject();
            String name = rootJson.has("name") ? rootJson.get("name").getAsString() : "model";

            ModelPart rootPart = parsePart(rootJson);
            Map<String, Integer> anims = new HashMap<>();
            if (rootJson.has("listAnim")) {
                JsonArray listAnim = rootJson.getAsJsonArray("listAnim");
                for (JsonElement ae : listAnim) {
                    JsonObject ao = ae.getAsJsonObject();
                    // Each listAnim entry must have both name and id. A repeated name keeps the
                    // last id.
                    anims.put(ao.get("name").getAsString(), ao.get("id").getAsInt());
                }
            }

            plugin.getLogger().info("Loaded model '" + name + "' from " + debugName);

            // Starting from identity means the root's own transform is included in the world
            // positions.
            float minY = findMinLeafY(rootPart, new Matrix4f().identity());
            // The offset applies only when the lowest leaf sits above 0.02. A model with no
            // leaves, which returns Float.MAX_VALUE, gives 0, as does a leaf at or below 0.02. For
            // example, a lowest leaf at y=0.5 gives 0.5, and one at y=-0.3 gives 0.
            float yFloorOffset = (minY < Float.MAX_VALUE && minY > 0.02f) ? minY : 0.0f;

            return new ModelData(name, rootPart, anims, yFloorOffset);

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error parsing model JSON for " + debugName, e);
            return null;
        }
    }

    /**
     * Builds one ModelPart and recurses depth-first, so children are added in JSON order. A
     * missing name defaults to "part". A transforms array, when present, must hold at least 16
     * numbers or get throws.
     */
    private ModelPart parsePart(JsonObject json) {
        String name = json.has("name") ? json.get("name").getAsString() : "part";

        Matrix4f transform = new Matrix4f().identity();
        if (json.has("transforms")) {
            JsonArray arr = json.getAsJsonArray("transforms");
            float[] mat = new float[16];
            for (int i = 0; i < 16; i++) mat[i] = arr.get(i).getAsFloat();

            // Array is row-major (translation at [3],[7],[11]); transpose into JOML's column-major layout
            transform.set(mat[0], mat[1], mat[2], mat[3],
                          mat[4], mat[5], mat[6], mat[7],
                          mat[8], mat[9], mat[10], mat[11],
                          mat[12], mat[13], mat[14], mat[15]);
            transform.transpose();
        }

        ModelPart part = new ModelPart(name, transform);
        // A translation beyond 100 on any axis clears all three translation components of this
        // matrix and keeps its rotation and scale; for example (0, 150, 2) becomes (0, 0, 0).
        Vector3f trans = transform.getTranslation(new Vector3f());
        if (Math.abs(trans.x) > 100 || Math.abs(trans.y) > 100 || Math.abs(trans.z) > 100) {
            transform.m30(0.0f).m31(0.0f).m32(0.0f);
        }

        // For block displays the part name is stored as the block data string.
        if (json.has("isBlockDisplay") && json.get("isBlockDisplay").getAsBoolean() && json.has("name")) {
            part.setBlockData(json.get("name").getAsString());
        }

        // Item displays take the name as the item id, defaulting to "air", plus the optional
        // tagHead.Value string, which stays null when absent.
        if (json.has("isItemDisplay") && json.get("isItemDisplay").getAsBoolean()) {
            String itemName = json.has("name") ? json.get("name").getAsString() : "air";
            String tagHead = null;
            if (json.has("tagHead")) {
                JsonObject th = json.getAsJsonObject("tagHead");
                if (th.has("Value")) tagHead = th.get("Value").getAsString();
            }
            part.setItemData(itemName, tagHead);
        }

        if (json.has("children")) {
            for (JsonElement c : json.getAsJsonArray("children")) {
                part.addChild(parsePart(c.getAsJsonObject()));
            }
        }

        if (json.has("animation")) {
            List<Keyframe> frames = new ArrayList<>();
            for (JsonElement k : json.getAsJsonArray("animation")) {
                frames.add(parseKeyframe(k.getAsJsonObject()));
            }
            // setAnimation is skipped when the animation array is empty.
            if (!frames.isEmpty()) part.setAnimation(frames);
        }

        return part;
    }

    /**
     * time is required. position and rotation stay null when absent, while scale defaults to
     * (1,1,1), so every keyframe carries a scale. scale may be a three-number array or an x/y/z
     * object.
     */
    private Keyframe parseKeyframe(JsonObject json) {
        Keyframe k = new Keyframe();
        k.time = json.get("time").getAsFloat();

        if (json.has("position")) {
            JsonObject p = json.getAsJsonObject("position");
            k.position = new Vector3f(p.get("x").getAsFloat(), p.get("y").getAsFloat(), p.get("z").getAsFloat());
        }
        if (json.has("rotation")) {
            JsonObject r = json.getAsJsonObject("rotation");
            // Rotation values are taken as radians
            float radX = r.get("x").getAsFloat();
            float radY = r.get("y").getAsFloat();
            float radZ = r.get("z").getAsFloat();
            k.rotation = new Vector3f(radX, radY, radZ);
        }
        if (json.has("scale")) {
            if (json.get("scale").isJsonArray()) {
                JsonArray s = json.getAsJsonArray("scale");
                k.scale = new Vector3f(s.get(0).getAsFloat(), s.get(1).getAsFloat(), s.get(2).getAsFloat());
            } else {
                JsonObject s = json.getAsJsonObject("scale");
                k.scale = new Vector3f(s.get("x").getAsFloat(), s.get("y").getAsFloat(), s.get("z").getAsFloat());
            }
        } else {
            k.scale = new Vector3f(1, 1, 1);
        }
        // Without anim the id stays 0, which ModelInstance treats as matching every animation.
        if (json.has("anim")) k.animId = json.get("anim").getAsInt();

        // Store Interpolation Mode
        if (json.has("interpolation")) {
            k.interpolation = json.get("interpolation").getAsString();
        }

        // --- PARSE LUT DATA ---
        // Example format: "curveFuncSave": "[{\"x\":0.0,\"y\":0.0},{\"x\":1.0,\"y\":1.0}]"
        if (json.has("curveFuncSave")) {
            // curveFuncSave holds JSON encoded inside a string, so it is parsed a second time. A
            // malformed curve is logged, and interpolation then keeps its earlier value while
            // curveLUT may hold the points read before the failure.
            try {
                String curveStr = json.get("curveFuncSave").getAsString();
                JsonArray curveArr = JsonParser.parseString(curveStr).getAsJsonArray();
                k.curveLUT = new ArrayList<>();
                for (JsonElement e : curveArr) {
                    JsonObject p = e.getAsJsonObject();
                    float x = p.get("x").getAsFloat();
                    float y = p.get("y").getAsFloat();
                    k.curveLUT.add(new Vector2f(x, y));
                }
                plugin.getLogger().info("Parsed LUT with " + k.curveLUT.size() + " points for keyframe at time " + k.time);
                // Setting "lut" is what makes ModelInstance sample curveLUT; any interpolation
                // value read from the JSON is overwritten.
                k.interpolation = "lut"; // Override mode
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to parse curveFuncSave: " + e.getMessage());
            }
        }
        return k;
    }

    /**
     * Returns the lowest world-space Y of any part that has block or item data, composing parent
     * times local matrices down the tree. Parts without display data count only through their
     * children. Returns Float.MAX_VALUE when the subtree has no such part.
     */
    private float findMinLeafY(ModelPart part, Matrix4f parent) {
        // A new matrix is built so that mul does not change the caller's parent matrix.
        Matrix4f world = new Matrix4f(parent).mul(part.getLocalTransform());
        float minY = Float.MAX_VALUE;

        boolean isLeaf = (part.getBlockData() != null || part.getItemData() != null);
        if (isLeaf) {
            Vector3f pos = world.getTranslation(new Vector3f());
            if (pos.y < minY) minY = pos.y;
        }

        for (ModelPart child : part.getChildren()) {
            float childMin = findMinLeafY(child, world);
            if (childMin < minY) minY = childMin;
        }
        return minY;
    }
}
