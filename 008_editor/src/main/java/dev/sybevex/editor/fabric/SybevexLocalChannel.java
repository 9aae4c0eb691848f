/*
 * The local channel is on only when the build profile is development, Fabric runs in a development
 * environment and the settings select the local backend.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexBuildProfile;

import net.fabricmc.loader.api.FabricLoader;

final class SybevexLocalChannel {
	private SybevexLocalChannel() {
	}

	static boolean active(SybevexCoreSettings settings) {
		return active(
				SybevexBuildProfile.development(),
				FabricLoader.getInstance().isDevelopmentEnvironment(),
				settings.localBackend()
		);
	}

	/**
	 * Takes the three flags directly and reads no global state.
	 */
	static boolean active(
			boolean developmentProfile,
			boolean loaderDevelopmentEnvironment,
			boolean localBackend
	) {
		return developmentProfile && loaderDevelopmentEnvironment && localBackend;
	}
}
