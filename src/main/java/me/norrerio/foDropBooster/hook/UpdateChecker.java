/*
 * Checks Modrinth for a newer release of this plugin and tells players with the admin permission
 * when they join. refreshAsync reuses the cached Status when it is less than 30 minutes old;
 * otherwise it runs queryLatest off the server thread through CompletableFuture.supplyAsync.
 * queryLatest fetches the project's version list, takes the first version_number in the response
 * with a regex, and compares it with the plugin's own version using isNewer. status and
 * lastChecked are volatile because the async thread writes them and the server thread reads them,
 * and callbacks are moved back to the main thread through the Bukkit scheduler.
 */
package me.norrerio.foDropBooster.hook;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.norrerio.foDropBooster.message.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class UpdateChecker implements Listener {

    private static final String PROJECT_ID = "fodropbooster";
    /**
     * Captures the value of the first version_number key in the raw response text; no JSON parser
     * is used, so only the first match counts.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");

    private final JavaPlugin plugin;
    private final MessageService messages;
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    /**
     * Starts as unknown, whose checked flag is false, so the first refreshAsync always sends a
     * query.
     */
    private volatile Status status = Status.unknown();
    private volatile long lastChecked;

    public UpdateChecker(JavaPlugin plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    /**
     * Resets the cache so the next check is not skipped, then starts a background check with no
     * callback.
     */
    public void reload() {
        status = Status.unknown();
        lastChecked = 0L;
        refreshAsync(false, null);
    }

    public void refreshAsync(boolean force, Consumer<Status> callback) {
        long now = System.currentTimeMillis();
        // The cache window is 30 minutes, or 1,800,000 ms; a Status with checked false is never
        // reused, so failed checks are retried on every call.
        if (!force && status.checked() && now - lastChecked < 30L * 60L * 1000L) {
            if (callback != null) {
                callback.accept(status);
            }
            return;
        }

        // Concurrent calls are not merged: two joins while the cache is cold each start a request,
        // and whichever completes last sets the status.
        CompletableFuture.supplyAsync(this::queryLatest)
                .whenComplete((newStatus, throwable) -> {
                    // Any exception from queryLatest resolves to unknown, so the failure is
                    // retried on the next call rather than cached.
                    Status resolved = throwable == null ? newStatus : Status.unknown();
                    status = resolved;
                    lastChecked = System.currentTimeMillis();
                    if (callback != null) {
                        // runTask moves the callback onto the server thread so it can message
                        // players, and it receives the captured resolved value rather than
                        // re-reading the volatile field.
                        Bukkit.getScheduler().runTask(plugin, () -> callback.accept(resolved));
                    }
                });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Only players with the admin permission trigger a check on join.
        if (!player.hasPermission("fodropbooster.admin")) {
            return;
        }
        // A message is sent only when the result shows an update; within the 30-minute window the
        // cached result is used without a new request.
        refreshAsync(false, checked -> {
            if (checked.updateAvailable()) {
                messages.send(player, "update-available", Map.of("latest", checked.latestVersion()));
            }
        });
    }

    private Status queryLatest() {
        // The running version from the plugin description is both the comparison baseline and part
        // of the User-Agent header.
        String current = plugin.getDescription().getVersion();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(System.getProperty("fodropbooster.update-url", "https://api.modrinth.com/v2/project/" + PROJECT_ID + "/version")))
                .timeout(Duration.ofSeconds(12))
                .header("User-Agent", "FoDropBooster/" + current + " (ExampleAuthor)")
                .GET()
                .build();

        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // A reply outside 2xx yields unknown instead of throwing, so a later call retries.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return Status.unknown();
            }
            Matcher matcher = VERSION_PATTERN.matcher(response.body());
            if (!matcher.find()) {
                return Status.unknown();
            }
            String latest = matcher.group(1);
            return new Status(latest, isNewer(latest, current), true);
        } catch (IOException | InterruptedException exception) {
            // Restores the interrupt flag before returning unknown, so code further up can still
            // see the interruption.
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return Status.unknown();
        }
    }

    /**
     * Strips a leading v or V, splits on runs of non-digits and compares the numbers left to
     * right, treating missing parts as 0. For example, v1.10.0 against 1.9 gives [1,10,0] against
     * [1,9], and 10 > 9 returns true. Equal versions, and 1.2 against 1.2.0, return false;
     * 1.2.0-beta splits to 1,2,0 and so counts as equal to 1.2.0.
     */
    private boolean isNewer(String latest, String current) {
        String[] latestParts = latest.replaceFirst("^[vV]", "").split("[^0-9]+");
        String[] currentParts = current.replaceFirst("^[vV]", "").split("[^0-9]+");
        int max = Math.max(latestParts.length, currentParts.length);
        for (int i = 0; i < max; i++) {
            int left = parsePart(latestParts, i);
            int right = parsePart(currentParts, i);
            if (left > right) {
                return true;
            }
            if (left < right) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns 0 past the end of the array, for the empty first piece split produces when a version
     * starts with a non-digit, and for digit runs too large for an int.
     */
    private int parsePart(String[] parts, int index) {
        if (index >= parts.length || parts[index].isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * An unknown result has an empty latestVersion and checked false; updateAvailable is true only
     * after a successful query that found a newer version.
     */
    public record Status(String latestVersion, boolean updateAvailable, boolean checked) {
        public static Status unknown() {
            return new Status("", false, false);
        }
    }
}
