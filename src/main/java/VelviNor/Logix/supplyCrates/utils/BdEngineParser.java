package VelviNor.Logix.supplyCrates.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * Turns the text of a .bdengine file into its model JSON: plain JSON is returned as it is, other
 * text is read as base64 and gunzipped when the decoded bytes are gzip.
 */
public class BdEngineParser {

    /**
     * Returns null when the text is neither JSON nor decodable base64.
     */
    public static String parse(String content) {
        String text = content.trim();
        if (text.startsWith("[") || text.startsWith("{")) {
            return text;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(text.replaceAll("\\s", ""));
            // GZIP magic bytes: 0x1f 0x8b
            if (bytes.length >= 2 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b) {
                try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                    bytes = gis.readAllBytes();
                }
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
