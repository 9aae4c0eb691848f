/*
 * Wraps an HttpClient body handler so that incoming bytes are counted and the response fails with
 * an IOException once they pass a limit. Each response gets a fresh Subscriber, which passes the
 * subscription, data and completion on to the wrapped subscriber. A done flag lets at most one
 * terminal signal through.
 */
package dev.sybevex.editor.fabric.compat;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

/** Wraps a body handler so the response fails once its body exceeds a byte limit. */
public final class BoundedBodyHandler {
	private BoundedBodyHandler() {
	}

	public static <T> HttpResponse.BodyHandler<T> limiting(
			HttpResponse.BodyHandler<T> handler,
			long maximumBytes
	) {
		Objects.requireNonNull(handler, "handler");
		if (maximumBytes < 0) {
			throw new IllegalArgumentException("Negative body limit");
		}
		// A new Subscriber is made for each response, so every response starts with the full byte
		// budget.
		return info -> new Subscriber<>(handler.apply(info), maximumBytes);
	}

	private static final class Subscriber<T> implements HttpResponse.BodySubscriber<T> {
		private final HttpResponse.BodySubscriber<T> downstream;
		/**
		 * The bytes still allowed, counted down from the limit as buffers arrive.
		 */
		private long remaining;
		private Flow.Subscription subscription;
		private boolean done;

		private Subscriber(HttpResponse.BodySubscriber<T> downstream, long maximumBytes) {
			this.downstream = Objects.requireNonNull(downstream, "downstream");
			remaining = maximumBytes;
		}

		@Override
		public CompletionStage<T> getBody() {
			return downstream.getBody();
		}

		@Override
		public void onSubscribe(Flow.Subscription incoming) {
			Objects.requireNonNull(incoming, "subscription");
			// A second subscription, or one that arrives after termination, is cancelled so that
			// only one upstream feeds the counter.
			if (subscription != null || done) {
				incoming.cancel();
				return;
			}
			subscription = incoming;
			downstream.onSubscribe(incoming);
		}

		@Override
		public void onNext(List<ByteBuffer> buffers) {
			if (done) {
				return;
			}
			// The whole batch is checked before anything is forwarded. With a limit of 10 and
			// buffers of 6 and 5, the second buffer fails and neither is passed on, while a body
			// of exactly 10 bytes passes.
			for (ByteBuffer buffer : buffers) {
				int bytes = buffer.remaining();
				if (bytes > remaining) {
					done = true;
					// Upstream is cancelled first, then the error is reported, and done turns any
					// later upstream onError or onComplete into a no-op.
					subscription.cancel();
					downstream.onError(new IOException("HTTP body exceeds byte limit"));
					return;
				}
				remaining -= bytes;
			}
			downstream.onNext(buffers);
		}

		@Override
		public void onError(Throwable failure) {
			if (done) {
				return;
			}
			done = true;
			downstream.onError(failure);
		}

		@Override
		public void onComplete() {
			if (done) {
				return;
			}
			done = true;
			downstream.onComplete();
		}
	}
}
