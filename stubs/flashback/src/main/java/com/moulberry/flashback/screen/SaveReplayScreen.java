// Stand-in for the Flashback mod (the screen that saves a finished recording), written from the
// Sybevex mod's callers only: its save button exports the recording as
// <game folder>/flashback/replays/<name>.zip.
package com.moulberry.flashback.screen;

import java.nio.file.Path;

import com.moulberry.flashback.record.ReplayExporter;

import net.fabricmc.loader.api.FabricLoader;

public class SaveReplayScreen {
    private final Path recordingFolder;
    private final String replayName;

    public SaveReplayScreen(Path recordingFolder, String replayName) {
        this.recordingFolder = recordingFolder;
        this.replayName = replayName;
    }

    public void saveReplay() {
        ReplayExporter.export(recordingFolder, FabricLoader.getInstance().getGameDir()
                .resolve("flashback/replays").resolve(replayName + ".zip"), replayName);
    }
}
