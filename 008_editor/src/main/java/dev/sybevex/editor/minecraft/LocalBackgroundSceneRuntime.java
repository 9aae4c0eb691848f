package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.core.BbModelEmoteImporter;
import dev.sybevex.editor.core.EditorImportException;
import dev.sybevex.editor.core.ImportedEmote;
import dev.sybevex.editor.core.LocalBackgroundSceneStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Client-side adapter for persisted background scenes. */
public final class LocalBackgroundSceneRuntime {
  /**
   * Until initialize runs, this path is relative to the working directory.
   */
  private static Path configFile = Path.of("config", "sybevex", "sybevex_background_scenes.properties");
  private static LocalBackgroundSceneStore store = new LocalBackgroundSceneStore(configFile);

  private LocalBackgroundSceneRuntime() {}

  /** Points the runtime at the given config file. */
  public static synchronized void initialize(Path file) {
    // The path is stored absolute and normalized, so configFile() reports a stable location.
    configFile = Objects.requireNonNull(file, "file").toAbsolutePath().normalize();
    store = new LocalBackgroundSceneStore(configFile);
  }

  /** Loads a saved page. Storage and import failures propagate to the caller. */
  public static synchronized Optional<ImportedEmote> load(LocalBackgroundSceneStore.Page page)
      throws IOException, EditorImportException {
    var selected = store.load(page);
    if (selected.isEmpty()) {
      return Optional.empty();
    }
    // A saved source that no longer imports, or has the wrong lane, throws instead of returning
    // empty.
    return Optional.of(importMainScene(selected.orElseThrow()));
  }

  /** Validates and persists the Background Scene, then returns its imported copy. */
  public static synchronized ImportedEmote save(LocalBackgroundSceneStore.Page page, Path source)
      throws IOException, EditorImportException {
    // The import runs before the save, so a rejected file is never persisted. The store keeps the
    // imported source, not the argument.
    var imported = importMainScene(source);
    store.save(page, imported.source());
    return imported;
  }

  public static synchronized void clear(LocalBackgroundSceneStore.Page page) throws IOException {
    store.clear(page);
  }

  public static synchronized Path configFile() {
    return configFile;
  }

  private static ImportedEmote importMainScene(Path source) throws EditorImportException {
    // The animation name decides intent; the source file name is not checked.
    var imported = new BbModelEmoteImporter().importFile(source);
    // Names are compared after strip and lowercase, so " Scene.Main " is accepted.
    var name = imported.animationName().strip().toLowerCase(Locale.ROOT);
    if (!name.equals("main") && !name.equals("scene.main") && !name.equals("actor lanes: main")) {
      throw new EditorImportException(
          "Background scenes need main, scene.main, or actor.N.main animation lanes");
    }
    return imported;
  }
}
