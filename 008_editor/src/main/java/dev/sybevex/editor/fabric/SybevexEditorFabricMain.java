/*
 * Fabric entry point that decides which Sybevex parts to start on this side. It first claims the
 * "main" slot through SybevexVersionElection and stops if the claim is refused. Outside a client
 * it also stops unless the relay or the multi-client test setting is on. Payload types are
 * registered before any server is initialized, and development-only pieces are loaded by class
 * name through reflection.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexBuildProfile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SybevexEditorFabricMain implements ModInitializer {
	private static final Logger LOGGER = LoggerFactory.getLogger("Sybevex/TestRelay");

	@Override
	public void onInitialize() {
		if (!SybevexVersionElection.claim("main", ModInitializer.class, this)) return;
		boolean relayEnabled = SybevexTestRelaySettings.enabled();
		boolean multiClientTestEnabled = SybevexMultiClientTestSettings.enabled();
		boolean clientEnvironment = FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
		// On a dedicated server Sybevex stays inactive unless the relay or the multi-client test is
		// switched on.
		if (!clientEnvironment && !relayEnabled && !multiClientTestEnabled) {
			LOGGER.warn("Sybevex is client-only and should not be installed on a dedicated server; disabling Sybevex");
			return;
		}
		boolean developmentBuild = SybevexBuildProfile.development();
		if (clientEnvironment || relayEnabled) SybevexTestRelayPayloads.registerTypes();
		// Development payloads follow the same client-or-relay condition as the regular payload
		// types, but only in a development build.
		if (developmentBuild && (clientEnvironment || relayEnabled)) {
			initializeDevelopmentComponent("dev diagnostic payloads", "SybevexDevDiagnosticPayloads", "registerTypes");
		}
		if (multiClientTestEnabled) {
			SybevexMultiClientTestServer.initialize();
			LOGGER.debug("Isolated Core-backed multi-client test server enabled");
		}
		if (relayEnabled) {
			SybevexTestRelayServer.initialize();
			if (developmentBuild) {
				initializeDevelopmentComponent("dev diagnostic server", "SybevexDevDiagnosticServer", "initialize");
				LOGGER.debug("Operator-requested Sybevex dev diagnostics enabled");
			}
			LOGGER.warn("Experimental session-only cosmetic relay enabled; data is not authorized or persisted");
		}
	}

	/**
	 * Loads a class from this package by simple name and invokes its no-argument static method.
	 * Any reflective failure, including an exception thrown inside that method, becomes an
	 * IllegalStateException that aborts onInitialize.
	 */
	private static void initializeDevelopmentComponent(String label, String simpleClassName, String method) {
		try {
			Class.forName("dev.sybevex.editor.fabric." + simpleClassName)
					.getDeclaredMethod(method)
					.invoke(null);
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Could not initialize " + label, failure);
		}
	}
}
