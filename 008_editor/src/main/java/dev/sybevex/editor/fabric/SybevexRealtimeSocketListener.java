/*
 * Receives realtime WebSocket events, joins text fragments into messages of up to 16 KiB, parses
 * them with SybevexRealtimeProtocol and hands them to SybevexRealtimeMessageHandler, which also
 * carries outgoing activity, player observation and emote calls. Every method is synchronized on
 * the listener, so socket callbacks and caller-facing methods share the closing, ready and frame
 * state under one lock. The connection becomes ready only after a "room.snapshot" message. A local
 * close, a server close, an error or a rejected frame each set closing, clear the buffer and stop
 * the handler. The last three also schedule the disconnected callback once on the executor.
 */
package dev.sybevex.editor.fabric;

import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SybevexRealtimeSocketListener implements WebSocket.Listener {
	private static final Logger LOGGER = LoggerFactory.getLogger("SybevexRealtimeSocket");

	private final SybevexRealtimeMessageHandler messages;
	private final ScheduledExecutorService executor;
	private final Runnable disconnected;
	/**
	 * Holds a partial text message across onText calls until a fragment arrives with last set;
	 * every shutdown path clears it.
	 */
	private final StringBuilder frame = new StringBuilder();
	/**
	 * Set in onOpen; callbacks from any other WebSocket instance are ignored by comparing against
	 * it.
	 */
	private WebSocket socket;
	private boolean closing;
	private boolean ready;
	/**
	 * Keeps disconnected to one run, even if a close, an error and a frame failure all happen.
	 */
	private boolean reconnectSignaled;

	SybevexRealtimeSocketListener(SybevexRealtimeTicket ticket, ScheduledExecutorService executor, Runnable disconnected) {
		this.executor = executor;
		this.disconnected = disconnected;
		this.messages = new SybevexRealtimeMessageHandler(ticket, executor);
	}

	@Override
	public synchronized void onOpen(WebSocket webSocket) {
		// A close() that ran before the connection opened leaves closing set, so the late socket
		// is aborted rather than adopted.
		if (closing) {
			webSocket.abort();
			return;
		}
		this.socket = webSocket;
		messages.opened(webSocket);
		// The Java WebSocket delivers nothing until request is called; here one message is
		// requested at a time, and onText asks for each next one.
		webSocket.request(1);
	}

	@Override
	public synchronized CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
		if (closing || socket != webSocket) {
			return null;
		}
		// Requests the next fragment before any check, so the early returns below do not stall
		// delivery.
		webSocket.request(1);
		// Frames are capped at 16 KiB
		if (frame.length() + data.length() > 16384) {
			fail("Frame exceeded 16 KiB");
			return null;
		}
		frame.append(data);
		if (!last) {
			return null;
		}
		String complete = frame.toString();
		frame.setLength(0);
		// The check above counts UTF-16 chars, so this UTF-8 byte recount catches text under 16384
		// chars that is larger in bytes; for example 10000 two-byte characters come to 20000 bytes
		// and are rejected.
		if (complete.getBytes(StandardCharsets.UTF_8).length > 16384) {
			fail("Frame exceeded 16 KiB");
			return null;
		}
		try {
			var message = SybevexRealtimeProtocol.parse(complete);
			messages.handle(message);
			// ready turns on only after the handler has taken the snapshot without throwing.
			if ("room.snapshot".equals(message.type())) {
				ready = true;
			}
		} catch (RuntimeException failure) {
			SybevexTelemetryClient.critical("protocol_error", failure);
			// report is false because the exception has just been sent to telemetry with its
			// cause.
			fail("Invalid Core realtime frame", false);
		}
		return null;
	}

	@Override
	public synchronized CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
		if (closing || socket != webSocket) {
			return null;
		}
		closing = true;
		ready = false;
		frame.setLength(0);
		messages.stop();
		LOGGER.warn("Realtime socket closed with status {} ({})", statusCode, reason);
		signalReconnect();
		return null;
	}

	@Override
	public synchronized void onError(WebSocket webSocket, Throwable error) {
		// socket is still null before onOpen, so an error during the handshake is still handled
		// and signals reconnect.
		if (closing || socket != null && socket != webSocket) {
			return;
		}
		closing = true;
		ready = false;
		frame.setLength(0);
		messages.stop();
		SybevexTelemetryClient.recovered(error);
		LOGGER.warn("Realtime socket failed ({})", error.getClass().getSimpleName());
		signalReconnect();
	}

	synchronized void close() {
		if (closing) {
			return;
		}
		closing = true;
		ready = false;
		frame.setLength(0);
		messages.stop();
		if (socket != null) {
			// Sends a normal close with status 1000 instead of aborting, and unlike the other
			// shutdown paths it signals no reconnect.
			socket.sendClose(WebSocket.NORMAL_CLOSURE, "client stopping");
		}
	}

	synchronized boolean ready() {
		return !closing && ready;
	}

	synchronized void updateActivity(boolean emoting) {
		if (!closing) {
			messages.updateActivity(emoting);
		}
	}

	synchronized void observePlayers(List<UUID> minecraftUuids) {
		// Observation and client actions wait for ready, while activity and emote calls only need
		// the listener to be open.
		if (!closing && ready) {
			messages.observePlayers(minecraftUuids);
		}
	}

	synchronized boolean clientAction(SybevexRealtimeProtocol.ClientAction action) {
		return !closing && ready && messages.clientAction(action);
	}

	synchronized void startEmote(String assetId, UUID playbackId) {
		if (!closing) {
			messages.startEmote(assetId, playbackId);
		}
	}

	synchronized void stopEmote(UUID playbackId) {
		if (!closing) {
			messages.stopEmote(playbackId);
		}
	}

	synchronized void joinEmote(UUID targetPlayerId, UUID targetPlaybackId, UUID playbackId) {
		if (!closing) {
			messages.joinEmote(targetPlayerId, targetPlaybackId, playbackId);
		}
	}

	private void fail(String detail) {
		fail(detail, true);
	}

	private void fail(String detail, boolean report) {
		if (closing) {
			return;
		}
		if (report) {
			SybevexTelemetryClient.critical("protocol_error", null);
		}
		closing = true;
		ready = false;
		frame.setLength(0);
		messages.stop();
		// socket is null when the failure comes before onOpen; abort drops the connection without
		// a close handshake.
		if (socket != null) {
			socket.abort();
		}
		LOGGER.warn("Realtime socket rejected a frame ({})", detail);
		signalReconnect();
	}

	private void signalReconnect() {
		if (reconnectSignaled) {
			return;
		}
		reconnectSignaled = true;
		try {
			// A shut-down executor rejects the task and the rejection is swallowed, so
			// reconnectSignaled stays true and no later attempt runs.
			executor.execute(disconnected);
		} catch (RejectedExecutionException ignored) {
		}
	}
}
