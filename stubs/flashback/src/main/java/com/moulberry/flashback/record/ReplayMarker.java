// Stand-in for the Flashback mod (a replay timeline marker), written from the Sybevex mod's callers
// only: a colour, an optional position and a description.
package com.moulberry.flashback.record;

public record ReplayMarker(int colour, MarkerPosition position, String description) {
    /** Where in the world a marker points; the Sybevex mod gives none. */
    public static final class MarkerPosition {
    }
}
