/*
 * Helpers for tests that launch the development game in a separate JVM and register its default
 * profile with the web service. process writes the dev build profile into the given folder and
 * builds a java command whose class path puts that folder first. acceptAgreement walks the sign-in
 * chain of challenge, session and agreement, with field pulling each step's value out of the reply
 * for the next call.
 */
package dev.sybevex.editor.minecraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A game of the development build in a process of its own: the build profile is read once per process. */
public final class DevelopmentGame {
    private DevelopmentGame() {
    }

    /** Java on the tests' class path, with the development profile first; the arguments follow. */
    public static ProcessBuilder process(Path directory, String... arguments) throws IOException {
        // The file goes under directory/dev, the entry that leads the class path below, so this
        // copy is found before any other resource at the same path.
        Path profile = directory.resolve("dev/assets/sybevex/build-profile.properties");
        Files.createDirectories(profile.getParent());
        Files.writeString(profile, "profile=dev\n");
        // Uses java.home's bin/java, so the child runs on the same Java as the tests.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", directory.resolve("dev") + File.pathSeparator + System.getProperty("java.class.path")));
        command.addAll(List.of(arguments));
        return new ProcessBuilder(command);
    }

    /** The start's profile (Player) accepts the service's agreement, as its agreement screen would; returns its access token. */
    public static String acceptAgreement(String url) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        // A name-based UUID of OfflinePlayer:Player, the derivation the game uses for an offline
        // profile, so the service registers the profile the game starts with.
        String player = "{\"profile\":{\"uuid\":\"" + UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8))
                + "\",\"name\":\"Player\"},\"client\":{}}";
        String challenge = field(post(http, url + "/api/client/auth/challenge", player, null), "challenge");
        // The session call takes the challenge back and answers with a registration token, which
        // the agreement call sends as its bearer.
        String registration = field(post(http, url + "/api/client/auth/session", "{\"challenge\":\"" + challenge + "\"}", null),
                "registrationToken");
        return field(post(http, url + "/api/client/auth/agreement", "{\"accepted\":true,\"adultAttested\":true,"
                + "\"termsVersion\":\"2026-01\",\"communityGuidelinesVersion\":\"2026-01\"}", registration), "accessToken");
    }

    private static String post(HttpClient http, String url, String body, String bearer) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
        if (bearer != null) {
            request.header("Authorization", "Bearer " + bearer);
        }
        // The status is not checked: an error body reaches field, whose assertion then fails with
        // that body as its message.
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String field(String json, String name) {
        // Matches the first occurrence of the key with a string value; a value containing a quote
        // ends the match early, and a non-string value never matches.
        Matcher value = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        assertTrue(value.find(), json);
        return value.group(1);
    }
}
