package VelviNor.Logix.supplyCrates.utils;

import VelviNor.Logix.supplyCrates.SupplyCrates;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.bukkit.Bukkit;

/**
 * Reads the latest version, the plain body text of update-checker.url, off the main thread and
 * logs whether it is newer than the running one. An empty url means no check.
 */
public class UpdateChecker {

    public UpdateChecker(SupplyCrates plugin) {
        String url = plugin.getConfig().getString("update-checker.url", "");
        if (url == null || url.isEmpty())
            return;
        String current = plugin.getDescription().getVersion();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpResponse<String> response = HttpClient.newHttpClient().send(
                        HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200)
                    throw new IllegalStateException("HTTP " + response.statusCode());
                String latest = response.body().trim();
                if (isNewer(latest, current)) {
                    plugin.getLogger().info("A new version is available: " + latest + " (running " + current + ")");
                } else {
                    plugin.getLogger().info("SupplyCrates is up to date (" + current + ")");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Could not check for updates: " + e);
            }
        });
    }

    /**
     * Compares dot-separated numbers part by part, so 1.10 is newer than 1.9; parts that are not
     * numbers compare as 0.
     */
    static boolean isNewer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y)
                return x > y;
        }
        return false;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
