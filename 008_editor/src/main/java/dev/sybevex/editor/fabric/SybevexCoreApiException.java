/*
 * An unchecked exception that carries a Kind, a code string and, depending on the constructor,
 * either an authentication observation or a cause. Its message is "Sybevex Core request failed: "
 * followed by the code. All three package constructors delegate to the private one, so an instance
 * never holds both an observation and a cause.
 */
package dev.sybevex.editor.fabric;

/** Minecraft-free control signal preserved from a Core response. */
final class SybevexCoreApiException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	enum Kind {
		TRANSIENT,
		DEVELOPMENT_ACCESS_DENIED,
		DEVELOPMENT_JAR_REQUIRED,
		INVALID_CREDENTIALS,
		CLIENT_UPGRADE_REQUIRED,
		IDENTITY_CONFLICT,
		OTHER
	}

	private final Kind kind;
	private final String code;
	private final SybevexAuthenticationObservation observation;

	SybevexCoreApiException(Kind kind, String code) {
		this(kind, code, null, null);
	}

	SybevexCoreApiException(Kind kind, String code, Throwable cause) {
		this(kind, code, null, cause);
	}

	SybevexCoreApiException(Kind kind, String code, SybevexAuthenticationObservation observation) {
		this(kind, code, observation, null);
	}

	private SybevexCoreApiException(
		Kind kind,
		String code,
		SybevexAuthenticationObservation observation,
		Throwable cause
	) {
		super("Sybevex Core request failed: " + code, cause);
		this.kind = kind;
		this.code = code;
		this.observation = observation;
	}

	Kind kind() {
		return kind;
	}

	String code() {
		return code;
	}

	/**
	 * Null unless the exception was built with the observation constructor.
	 */
	SybevexAuthenticationObservation observation() {
		return observation;
	}
}
