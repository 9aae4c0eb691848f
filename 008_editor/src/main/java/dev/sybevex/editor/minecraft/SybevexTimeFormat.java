/*
 * Formats instants for display as a date plus a time. The general.time_format preference picks
 * 24-hour or 12-hour time: only the exact value "24 hours" selects 24-hour, and any other value,
 * including null, gives 12-hour. format uses a fixed US month/day/year pattern, while formatChat
 * uses the default locale's short date with the same time choice.
 */
package dev.sybevex.editor.minecraft;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

public final class SybevexTimeFormat
{
    /**
     * Shared immutable formatters; withZone returns a new formatter, so these constants are never
     * changed. A time of 14:05 shows as "2:05 PM" here and "14:05" in the 24-hour one.
     */
    private static final DateTimeFormatter TWELVE = DateTimeFormatter.ofPattern("MM/dd/yy h:mm a", Locale.US);
    private static final DateTimeFormatter TWENTY_FOUR = DateTimeFormatter.ofPattern("MM/dd/yy HH:mm", Locale.US);

    private SybevexTimeFormat()
    {
    }

    public static String format(final Instant timestamp, final ZoneId zone)
    {
        return format(timestamp, zone, LocalClientSettingsRuntime.preference("general.time_format"));
    }

    public static String formatChat(final Instant timestamp, final ZoneId zone)
    {
        final var time = "24 hours".equals(LocalClientSettingsRuntime.preference("general.time_format")) ? "HH:mm" : "h:mm a";
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withZone(zone).format(timestamp)
            + " "
            + DateTimeFormatter.ofPattern(time, Locale.US).withZone(zone).format(timestamp);
    }

    static String format(final Instant timestamp, final ZoneId zone, final String preference)
    {
        return ("24 hours".equals(preference) ? TWENTY_FOUR : TWELVE).withZone(zone).format(timestamp);
    }
}
