/*
 * Checks both sides of the Fabric client update exchange: requestPath() builds the query from the
 * running client and Minecraft versions, and offer() accepts a JSON reply only if its key set,
 * field formats, channel and origin all match, returning an Offer or null. Both use one version
 * grammar of four numeric release parts plus an optional "-dev" or "-<minecraft version>-fabric"
 * suffix, which version() checks before compare() orders versions. Each check in this class fails
 * with the same IllegalArgumentException from invalid().
 */
package dev.sybevex.editor.fabric;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class SybevexUpdateProtocol {
    private static final Set<String> OFFER_FIELDS = Set.of(
            "available", "downloadPath", "fileBytes", "fileName", "latestVersion", "sha256");
    private static final String RELEASE_VERSION = "[0-9]+(\\.[0-9]+){3}";
    private static final String TARGET_VERSION = RELEASE_VERSION + "-[0-9]+(?:\\.[0-9]+){1,2}-fabric";
    private static final String VERSION_PATTERN = "(?:" + TARGET_VERSION + "|" + RELEASE_VERSION + "(?:-dev)?)";
    private static final String UPDATE_ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    private SybevexUpdateProtocol() {
    }

    static String requestPath(String clientVersion, String minecraftVersion, boolean development) {
        version(clientVersion);
        if (minecraftVersion == null || minecraftVersion.length() > 32
                || !minecraftVersion.matches("(?:0|[1-9][0-9]*)(?:\\.(?:0|[1-9][0-9]*)){1,2}")) {
            throw invalid();
        }
        // Splitting on dots and hyphens also yields "dev" or "fabric", which never start with "0",
        // so only numeric parts such as "01" fail.
        for (String component : clientVersion.split("[.-]")) {
            if (component.length() > 1 && component.startsWith("0")) {
                throw invalid();
            }
        }
        if (clientVersion.endsWith("-fabric") && !clientVersion.endsWith("-" + minecraftVersion + "-fabric")) {
            throw invalid();
        }
        return "api/client/update?channel=" + (development ? "development" : "production")
                + "&loader=fabric&minecraftVersion="
                + URLEncoder.encode(minecraftVersion, StandardCharsets.UTF_8)
                + "&version=" + URLEncoder.encode(clientVersion, StandardCharsets.UTF_8);
    }

    /**
     * Treats the call as development exactly when the current version ends in "-dev".
     */
    static Offer offer(String json, URI apiOrigin, String currentVersion) {
        return offer(json, apiOrigin, currentVersion, "26.2", currentVersion != null && currentVersion.endsWith("-dev"));
    }

    /**
     * A reply of {"available": false} with no other key returns null; an available reply must
     * carry exactly the six OFFER_FIELDS keys, and fileBytes must lie between 1 byte and 64 MiB.
     */
    static Offer offer(String json, URI apiOrigin, String currentVersion, String minecraftVersion, boolean development) {
        Map<String, Object> response = SybevexWardrobeApiProtocol.object(SybevexWardrobeApiProtocol.parse(json), "Update");
        boolean available = SybevexWardrobeApiProtocol.bool(response.get("available"), "available");
        if (!available) {
            if (!response.keySet().equals(Set.of("available"))) {
                throw invalid();
            }
            return null;
        }
        if (!response.keySet().equals(OFFER_FIELDS)) {
            throw invalid();
        }
        String latestVersion = text(response.get("latestVersion"), "latestVersion", 64);
        String fileName = text(response.get("fileName"), "fileName", 128);
        String downloadPath = text(response.get("downloadPath"), "downloadPath", 160);
        String sha256 = text(response.get("sha256"), "sha256", 64);
        long fileBytes = SybevexWardrobeApiProtocol.integer(response.get("fileBytes"), "fileBytes", 1L, 64L * 1024L * 1024L);
        // A fabric-targeted client may only move to a release for the same Minecraft version, and
        // the check below demands that of the client's own version too.
        boolean targeted = currentVersion != null && currentVersion.matches(TARGET_VERSION);
        String versionPattern = targeted
                ? RELEASE_VERSION + "-" + Pattern.quote(minecraftVersion) + "-fabric"
                : development ? RELEASE_VERSION + "-dev" : RELEASE_VERSION;
        String pathPattern = development
                ? "/api/client/update/" + UPDATE_ID
                : "/downloads/" + Pattern.quote(fileName);
        if (targeted && !currentVersion.matches(versionPattern)) {
            throw invalid();
        }
        // compare() re-validates currentVersion, so a null or malformed one fails here, and an
        // equal version counts as no update.
        if (!latestVersion.matches(versionPattern) || compare(latestVersion, currentVersion) <= 0
                || !fileName.matches("[0-9A-Za-z._-]+\\.jar")
                || !downloadPath.matches(pathPattern) || !sha256.matches("[0-9a-f]{64}")) {
            throw invalid();
        }
        // Dropping the leading slash resolves the path relative to the origin's own path;
        // sameOrigin then rejects any result on another scheme, host or port.
        URI downloadUri = apiOrigin.resolve(downloadPath.substring(1));
        if (!sameOrigin(apiOrigin, downloadUri)) {
            throw invalid();
        }
        return new Offer(latestVersion, fileName, fileBytes, sha256, downloadUri, development);
    }

    static int compare(String left, String right) {
        BigInteger[] first = version(left);
        BigInteger[] second = version(right);
        for (int index = 0; index < first.length; index++) {
            int result = first[index].compareTo(second[index]);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Leading zeros are rejected here only for fabric versions, across both release and Minecraft
     * parts; the numbers come from the text before the first hyphen.
     */
    private static BigInteger[] version(String version) {
        if (version == null || version.length() > 64 || !version.matches(VERSION_PATTERN)) {
            throw invalid();
        }
        if (version.endsWith("-fabric")) {
            String core = version.substring(0, version.length() - "-fabric".length());
            for (String component : core.split("[.-]")) {
                if (component.length() > 1 && component.startsWith("0")) {
                    throw invalid();
                }
            }
        }
        int suffix = version.indexOf('-');
        String core = suffix < 0 ? version : version.substring(0, suffix);
        String[] parts = core.split("\\.");
        BigInteger[] values = new BigInteger[parts.length];
        try {
            for (int index = 0; index < parts.length; index++) {
                values[index] = new BigInteger(parts[index]);
            }
        } catch (NumberFormatException exception) {
            throw invalid();
        }
        return values;
    }

    private static String text(Object value, String field, int limit) {
        return SybevexWardrobeApiProtocol.plainString(value, field, limit);
    }

    private static boolean sameOrigin(URI expected, URI actual) {
        return expected.getScheme().equals(actual.getScheme())
                && expected.getHost().equals(actual.getHost())
                && expected.getPort() == actual.getPort();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Core update response is invalid");
    }

    record Offer(
            String version,
            String fileName,
            long fileBytes,
            String sha256,
            URI downloadUri,
            boolean development) {
        Offer(String version, String fileName, long fileBytes, String sha256, URI downloadUri) {
            this(version, fileName, fileBytes, sha256, downloadUri, version.endsWith("-dev"));
        }
    }
}
