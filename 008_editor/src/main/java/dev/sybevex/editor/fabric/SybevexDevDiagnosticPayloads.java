/*
 * Defines the one client-to-server diagnostic payload and registers its type on the play channel.
 * registerTypes must run before Report.TYPE can be sent or received. Report checks its text on
 * every construction, so the same rule guards both the sender and the decoder, and read turns any
 * failure into a DecoderException.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexResourceIds;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Development builds only, loaded by name: a client sends a short diagnostic line to a relay test
 * server, which logs it next to the relay's own messages.
 */
public final class SybevexDevDiagnosticPayloads {
    /**
     * Cap on report length in chars, used by the record check and as the limit for both write and
     * read.
     */
    static final int MAXIMUM_CHARS = 4096;
    private static boolean registered;

    private SybevexDevDiagnosticPayloads() {
    }

    /**
     * The synchronized flag makes repeated or concurrent calls register only once; later calls
     * return at once.
     */
    public static synchronized void registerTypes() {
        if (registered) {
            return;
        }
        // The size bound allows three bytes per char plus 16, so 4096 chars give 12304.
        NativePayloadRegistry.register(PayloadTypeRegistry.playC2S(), Report.TYPE, Report.CODEC, MAXIMUM_CHARS * 3 + 16);
        registered = true;
    }

    record Report(String text) implements class_8710 {
        static final class_8710.class_9154<Report> TYPE =
                new class_8710.class_9154<>(SybevexResourceIds.id("dev_diagnostic_v1"));
        static final class_9139<class_9129, Report> CODEC =
                class_9139.method_56438((payload, buffer) -> payload.write(buffer), buffer -> read(buffer));

        /**
         * Rejects null, blank and over-long text, so an empty string or 4097 chars fails both when
         * a sender builds a report and when read decodes one.
         */
        Report {
            Objects.requireNonNull(text, "text");
            if (text.isBlank() || text.length() > MAXIMUM_CHARS) {
                throw new IllegalArgumentException("Diagnostic report is invalid");
            }
        }

        @Override
        public class_8710.class_9154<Report> method_56479() {
            return TYPE;
        }

        void write(class_2540 buffer) {
            buffer.method_10788(text, MAXIMUM_CHARS);
        }

        /**
         * Any runtime failure, while reading or in the constructor check, comes out as a
         * DecoderException that keeps the cause.
         */
        static Report read(class_2540 buffer) {
            try {
                return new Report(buffer.method_10800(MAXIMUM_CHARS));
            } catch (RuntimeException exception) {
                throw new DecoderException("Diagnostic report is invalid", exception);
            }
        }
    }
}
