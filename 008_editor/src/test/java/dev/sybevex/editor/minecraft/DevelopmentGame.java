package dev.sybevex.editor.minecraft;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** A game of the development build in a process of its own: the build profile is read once per process. */
public final class DevelopmentGame {
    private DevelopmentGame() {
    }

    /** Java on the tests' class path, with the development profile first; the arguments follow. */
    public static ProcessBuilder process(Path directory, String... arguments) throws IOException {
        Path profile = directory.resolve("dev/assets/sybevex/build-profile.properties");
        Files.createDirectories(profile.getParent());
        Files.writeString(profile, "profile=dev\n");
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", directory.resolve("dev") + File.pathSeparator + System.getProperty("java.class.path")));
        command.addAll(List.of(arguments));
        return new ProcessBuilder(command);
    }
}
