/*
 * Validates social API JSON responses and turns them into SybevexSocialRuntime records. Each entry
 * point parses the payload with SybevexWardrobeApiProtocol, checks the root object's keys, then
 * hands each nested value to a private helper that reads one object or array and applies its own
 * caps. roster is the largest path: it builds the viewer, friends, favourites and private join
 * state itself, then delegates notifications, invites, incoming requests, friend servers and
 * blocked users to those helpers to fill one Snapshot. Almost every failed check throws and
 * rejects the whole payload; the join invite list alone logs and drops bad entries. All members
 * are static and the class holds no mutable state.
 */
package dev.sybevex.editor.fabric;

import dev.sybevex.editor.minecraft.SybevexServerAddress;
import dev.sybevex.editor.minecraft.SybevexSocialRuntime;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns social API JSON payloads into SybevexSocialRuntime values. Checks throw
 * IllegalArgumentException. Timestamps parsed without a wrapper surface as DateTimeParseException
 * instead.
 */
final class SybevexSocialApiProtocol {
    /**
     * Used only by joinInvites, which logs and drops malformed invites instead of failing the
     * roster.
     */
    private static final Logger LOGGER =
            LoggerFactory.getLogger("Sybevex/SocialProtocol");

    /**
     * Shared cap for the friends array, favourite identifiers, private request states and incoming
     * requests.
     */
    private static final int MAXIMUM_FRIENDS = 200;
    /**
     * Fallback used by color when a profile has no banner colour under any of its accepted key
     * spellings.
     */
    private static final int DEFAULT_BANNER_RGB = 0x4C1D95;
    /**
     * Fallback used by color when a profile has no profile colour under any of its accepted key
     * spellings.
     */
    private static final int DEFAULT_PROFILE_RGB = 0x7C3AED;
    /**
     * Base set of optional keys for every profile; profile copies it before adding caller-specific
     * extras, so this shared set is never modified.
     */
    private static final java.util.Set<String> PROFILE_OPTIONAL_FIELDS =
            java.util.Set.of("defaultSkin", "profileBanner", "profileDescription");

    private SybevexSocialApiProtocol() {
    }

    /**
     * Parses the full friend roster. Favourites are collected before the friend loop because each
     * Friend's favourite flag is computed inside that loop, and the check that every favourite is
     * a listed friend can only run after the loop has gathered all friend IDs.
     */
    static SybevexSocialRuntime.Snapshot roster(String payload) {
        var root = SybevexWardrobeApiProtocol.object(SybevexWardrobeApiProtocol.parse(payload),
                "Friend roster");
        // The root must carry friends and viewer; the set passed here names the sections that may
        // be missing, and each section's helper returns an empty or default value when its key is
        // null.
        SybevexWardrobeApiProtocol.fields(
                root,
                java.util.Set.of(
                        "friendServers", "incomingRequests", "joinInvites", "notifications", "privateJoinRequests",
                        "favoriteFriends", "blockedUsers"),
                "friends", "viewer");
        // The viewer is parsed with no extra optional keys, so availability and server are not
        // accepted on it, unlike friend entries.
        var viewer = profile(SybevexWardrobeApiProtocol.object(root.get("viewer"), "Viewer profile"),
                java.util.Set.of());
        var values = SybevexWardrobeApiProtocol.array(root.get("friends"), "friends", MAXIMUM_FRIENDS);
        var friends = new ArrayList<SybevexSocialRuntime.Friend>(values.size());
        // privateJoinRequests may be absent; an empty map then stands in, so requestValues stays
        // empty and alerts.get("notices") yields null, which privateJoinNotices turns into an
        // empty list.
        var alerts = root.get("privateJoinRequests") == null ? Map.<String, Object>of() :
                SybevexWardrobeApiProtocol.object(root.get("privateJoinRequests"), "Private server requests");
        // Key checking is skipped for an empty object, so {} is accepted as if the section were
        // missing.
        if (!alerts.isEmpty()) {
            SybevexWardrobeApiProtocol.fields(alerts, "states", "notices");
        }
        // states maps a friend's user ID to a short request state string; it is read per friend
        // below.
        var requestValues = alerts.isEmpty()
                ? Map.<String, Object>of()
                : SybevexWardrobeApiProtocol.object(alerts.get("states"), "Private request states");
        // Caps the number of state entries at the same limit as the roster; entries for users who
        // are not friends are never looked up.
        if (requestValues.size() > MAXIMUM_FRIENDS) {
            throw new IllegalArgumentException("Too many private request states");
        }
        var identifiers = new java.util.LinkedHashSet<String>();
        var favouriteIdentifiers = new java.util.LinkedHashSet<String>();
        // Each favourite is a string of at most 128 characters; a repeated identifier rejects the
        // whole roster rather than being merged.
        if (root.containsKey("favoriteFriends")) {
            for (var value : SybevexWardrobeApiProtocol.array(
                    root.get("favoriteFriends"), "Favorite Friends", MAXIMUM_FRIENDS)) {
                var favouriteIdentifier = SybevexWardrobeApiProtocol.string(value, "Favorite Friend", 128);
                if (!favouriteIdentifiers.add(favouriteIdentifier)) {
                    throw new IllegalArgumentException("Duplicate favorite Friend");
                }
            }
        }
        for (var value : values) {
            var object = SybevexWardrobeApiProtocol.object(value, "Friend");
            var identity = profile(object, java.util.Set.of("availability", "server"));
            // Rejects a user listed twice and a friend whose ID equals the viewer's; both report
            // the same duplicate message.
            if (!identifiers.add(identity.userId()) || identity.userId().equals(viewer.userId())) {
                throw new IllegalArgumentException("Friend roster contains a duplicate User");
            }
            // A friend's server is optional, up to 260 characters, and must pass
            // SybevexServerAddress.isValid when present.
            var server = SybevexWardrobeApiProtocol.optionalString(object.get("server"), "server", 260, null);
            if (server != null && !SybevexServerAddress.isValid(server)) {
                throw new IllegalArgumentException("Friend server address is invalid");
            }
            // The private request state is looked up by user ID and capped at 9 characters;
            // friends without an entry get null.
            friends.add(new SybevexSocialRuntime.Friend(
                    identity,
                    SybevexSocialRuntime.Availability.fromKey(
                            SybevexWardrobeApiProtocol.string(object.get("availability"), "availability", 16)),
                    server,
                    SybevexWardrobeApiProtocol.optionalString(
                            requestValues.get(identity.userId()), "Private request state", 9, null),
                    favouriteIdentifiers.contains(identity.userId())));
        }
        // Favourites that name someone not in the friends array fail here, after the friend loop,
        // since the full friend ID set is needed.
        if (!identifiers.containsAll(favouriteIdentifiers)) {
            throw new IllegalArgumentException("Favorite is not in the Friend roster");
        }
        // The remaining sections are parsed only after every friend passes, so an error in friends
        // is reported before any error in these.
        return new SybevexSocialRuntime.Snapshot(
                viewer,
                friends,
                notifications(root.get("notifications")),
                joinInvites(root.get("joinInvites")),
                incomingRequests(root.get("incomingRequests")),
                friendServers(root.get("friendServers")),
                privateJoinNotices(alerts.get("notices")),
                blockedUsers(root.get("blockedUsers")));
    }

    /**
     * Returns an empty list when the key is absent; otherwise reads up to 10,000 entries, each
     * needing userId (up to 128 characters) and allowing minecraftUuid.
     */
    private static List<SybevexSocialRuntime.BlockedIdentity> blockedUsers(Object value) {
        if (value == null) {
            return List.of();
        }
        var values = new ArrayList<SybevexSocialRuntime.BlockedIdentity>();
        for (var rawValue : SybevexWardrobeApiProtocol.array(value, "Blocked users", 10_000)) {
            var object = SybevexWardrobeApiProtocol.object(rawValue, "Blocked user");
            SybevexWardrobeApiProtocol.fields(object, "userId", "minecraftUuid");
            var userId = SybevexWardrobeApiProtocol.string(object.get("userId"), "Blocked user ID", 128);
            // This UUID goes straight to UUID.fromString without the canonical 8-4-4-4-12 pattern
            // check that canonicalUuid applies elsewhere.
            var uuid = SybevexWardrobeApiProtocol.optionalString(
                    object.get("minecraftUuid"), "Blocked Minecraft ID", 36, null);
            values.add(new SybevexSocialRuntime.BlockedIdentity(
                    userId, uuid == null ? null : UUID.fromString(uuid)));
        }
        return values;
    }

    /**
     * Reads at most 32 notices from the notices array of privateJoinRequests; an absent array
     * yields an empty list.
     */
    private static List<SybevexSocialRuntime.PrivateJoinNotice> privateJoinNotices(Object value) {
        if (value == null) {
            return List.of();
        }
        var notices = new ArrayList<SybevexSocialRuntime.PrivateJoinNotice>();
        for (var element : SybevexWardrobeApiProtocol.array(value, "Private server notices", 32)) {
            var object = SybevexWardrobeApiProtocol.object(element, "Private server notice");
            SybevexWardrobeApiProtocol.fields(object,
                    "id", "userId", "displayName", "minecraftUuid", "expiresAt", "kind");
            var uuid = SybevexWardrobeApiProtocol.optionalString(
                    object.get("minecraftUuid"), "Minecraft UUID", 36, null);
            // Instant.parse is not wrapped here, so a malformed expiry escapes as
            // DateTimeParseException rather than IllegalArgumentException.
            var expires = Instant.parse(SybevexWardrobeApiProtocol.string(object.get("expiresAt"), "Request expiry", 35));
            // Rejects expiries more than 120 seconds past the current clock; past expiries are
            // accepted. For example, with now at 12:00:00Z, 12:02:00Z passes and 12:02:01Z throws.
            if (expires.isAfter(Instant.now().plusSeconds(120))) {
                throw new IllegalArgumentException("Request expiry is invalid");
            }
            notices.add(new SybevexSocialRuntime.PrivateJoinNotice(
                    SybevexWardrobeApiProtocol.string(object.get("id"), "Request ID", 36),
                    SybevexWardrobeApiProtocol.string(object.get("userId"), "Request User", 128),
                    SybevexWardrobeApiProtocol.string(object.get("displayName"), "Request name", 128),
                    uuid == null ? null : canonicalUuid(uuid),
                    expires,
                    SybevexWardrobeApiProtocol.string(object.get("kind"), "Request kind", 8)));
        }
        // Returns an unmodifiable copy of the collected notices.
        return List.copyOf(notices);
    }

    /**
     * Checks a reply to a private server operation against the request that was sent. operation
     * selects both the expected status and the allowed keys; an unknown operation throws before
     * the payload's keys are looked at.
     */
    static SybevexSocialRuntime.PrivateJoinReply privateJoinReply(
            String payload, String operation, String requestIdentifier) {
        var value = SybevexWardrobeApiProtocol.object(
                SybevexWardrobeApiProtocol.parse(payload), "Private server response");
        var expectedStatus = switch (operation) {
            case "request" -> "sent";
            case "accept" -> "accepted";
            case "decline" -> "declined";
            case "join" -> "join";
            default -> throw new IllegalArgumentException("Invalid operation");
        };
        // join replies carry id and server but no status; request replies also carry expiresAt,
        // which is checked as a key but never read.
        if (operation.equals("join")) {
            SybevexWardrobeApiProtocol.fields(value, "id", "server");
        } else if (operation.equals("request")) {
            SybevexWardrobeApiProtocol.fields(value, "id", "status", "expiresAt");
        } else {
            SybevexWardrobeApiProtocol.fields(value, "id", "status");
        }
        var response = SybevexWardrobeApiProtocol.string(value.get("id"), "Request ID", 36);
        // A request reply carries a newly issued ID, so only accept, decline and join replies must
        // echo requestIdentifier.
        if (!operation.equals("request") && !response.equals(requestIdentifier)) {
            throw new IllegalArgumentException("Request response mismatch");
        }
        // Compares the raw status value, so a non-string status also fails. For accept,
        // {"id":"r1","status":"accepted"} with requestIdentifier "r1" yields a reply of ("r1",
        // "accepted", null).
        if (!operation.equals("join") && !expectedStatus.equals(value.get("status"))) {
            throw new IllegalArgumentException("Request status mismatch");
        }
        // The returned status is always expectedStatus, which for join is the literal "join"
        // rather than a value from the payload; server is null unless the reply supplied one.
        return new SybevexSocialRuntime.PrivateJoinReply(response, expectedStatus,
                SybevexWardrobeApiProtocol.optionalString(value.get("server"), "Private server", 260, null));
    }

    /**
     * Runs the full roster parse and keeps only the friends, so every roster check still applies.
     */
    static List<SybevexSocialRuntime.Friend> friends(String payload) {
        return roster(payload).friends();
    }

    /**
     * Returns nothing; it succeeds only when the reply echoes both the user ID and the operation
     * exactly, and otherwise throws.
     */
    static void friendActionReply(String payload, String userIdentifier, String operation) {
        var value = SybevexWardrobeApiProtocol.object(SybevexWardrobeApiProtocol.parse(payload), "Friend action");
        SybevexWardrobeApiProtocol.fields(value, "userId", "operation");
        if (!userIdentifier.equals(value.get("userId")) || !operation.equals(value.get("operation"))) {
            throw new IllegalArgumentException("Friend action response mismatch");
        }
    }

    /**
     * Reads a single required key, with no optional keys allowed; the value is capped at 32
     * characters before FriendRequestPermission.fromKey maps it.
     */
    static SybevexSocialRuntime.FriendRequestPermission friendRequestPermission(String payload) {
        var root = SybevexWardrobeApiProtocol.object(SybevexWardrobeApiProtocol.parse(payload), "Social preferences");
        SybevexWardrobeApiProtocol.fields(root, java.util.Set.of(), "friendRequestPermission");
        return SybevexSocialRuntime.FriendRequestPermission.fromKey(
                SybevexWardrobeApiProtocol.string(root.get("friendRequestPermission"), "friendRequestPermission", 32));
    }

    /**
     * friendshipId is capped at 36 characters and status at 16; this parser and
     * friendRequestDecision check the same keys and caps.
     */
    static SybevexSocialRuntime.FriendRequest friendRequest(String payload) {
        var root = SybevexWardrobeApiProtocol.object(SybevexWardrobeApiProtocol.parse(payload), "Friend Request");
        SybevexWardrobeApiProtocol.fields(root, "friendshipId", "status");
        return new SybevexSocialRuntime.FriendRequest(
                SybevexWardrobeApiProtocol.string(root.get("friendshipId"), "friendshipId", 36),
                SybevexWardrobeApiProtocol.string(root.get("status"), "status", 16));
    }

    static SybevexSocialRuntime.FriendRequestDecision friendRequestDecision(String payload) {
        var root = SybevexWardrobeApiProtocol.object(SybevexWardrobeApiProtocol.parse(payload), "Friend Request decision");
        SybevexWardrobeApiProtocol.fields(root, "friendshipId", "status");
        return new SybevexSocialRuntime.FriendRequestDecision(
                SybevexWardrobeApiProtocol.string(root.get("friendshipId"), "friendshipId", 36),
                SybevexWardrobeApiProtocol.string(root.get("status"), "status", 16));
    }

    /**
     * Unlike the notice and incoming request parsers, a bad expiresAt here is rethrown as
     * IllegalArgumentException.
     */
    static SybevexSocialRuntime.ServerInviteReceipt serverInviteReceipt(String payload) {
        var root = SybevexWardrobeApiProtocol.object(SybevexWardrobeApiProtocol.parse(payload), "Server Invite receipt");
        SybevexWardrobeApiProtocol.fields(root, "expiresAt", "id", "status");
        Instant expiry;
        try {
            expiry = Instant.parse(SybevexWardrobeApiProtocol.string(root.get("expiresAt"), "expiresAt", 40));
        } catch (java.time.format.DateTimeParseException invalid) {
            throw new IllegalArgumentException("Server Invite expiry is invalid");
        }
        return new SybevexSocialRuntime.ServerInviteReceipt(
                SybevexWardrobeApiProtocol.string(root.get("id"), "id", 36),
                expiry,
                SybevexWardrobeApiProtocol.string(root.get("status"), "status", 16));
    }

    /**
     * Builds a Profile from a friend, viewer or similar object. extra widens the optional keys for
     * one caller; roster passes availability and server for friend entries. Colours, tags and
     * activity are parsed by their own helpers.
     */
    private static SybevexSocialRuntime.Profile profile(Map<String, Object> object, java.util.Set<String> extra) {
        var optional = new java.util.LinkedHashSet<>(PROFILE_OPTIONAL_FIELDS);
        optional.addAll(extra);
        SybevexWardrobeApiProtocol.fields(object, optional,
                "activity", "displayName", "minecraftName", "minecraftUuid", "profileColors", "profileTags",
                "userId");
        // minecraftUuid goes to UUID.fromString without the canonical pattern check; defaultSkin
        // is capped at 8 characters before DefaultSkin.fromKey.
        var uuid = SybevexWardrobeApiProtocol.optionalString(object.get("minecraftUuid"), "minecraftUuid", 36, null);
        var skin = SybevexWardrobeApiProtocol.optionalString(object.get("defaultSkin"), "defaultSkin", 8, null);
        return new SybevexSocialRuntime.Profile(
                SybevexWardrobeApiProtocol.string(object.get("userId"), "userId", 128),
                SybevexWardrobeApiProtocol.string(object.get("displayName"), "displayName", 128),
                uuid == null ? null : UUID.fromString(uuid),
                SybevexWardrobeApiProtocol.optionalString(object.get("minecraftName"), "minecraftName", 16, null),
                skin == null ? null : SybevexSocialRuntime.DefaultSkin.fromKey(skin),
                profileColors(object.get("profileColors")),
                profileBanner(object.get("profileBanner")),
                SybevexWardrobeApiProtocol.optionalString(
                        object.get("profileDescription"), "profileDescription", 200, null),
                profileTags(object.get("profileTags")),
                activity(object.get("activity")));
    }

    /**
     * Accepts each colour under three spellings and requires a boolean premium flag.
     */
    private static SybevexSocialRuntime.ProfileColors profileColors(Object value) {
        var object = SybevexWardrobeApiProtocol.object(value, "Profile colors");
        SybevexWardrobeApiProtocol.fields(object,
                java.util.Set.of(
                        "bannerColor", "bannerColour", "bannerRgb",
                        "profileColor", "profileColour", "profileRgb"),
                "premium");
        // firstPresent picks the first key that exists, even with a null value, and color falls
        // back to the default when no colour text is given; {"premium":false} therefore gives both
        // default colours.
        return new SybevexSocialRuntime.ProfileColors(
                color(firstPresent(object, "bannerColor", "bannerColour", "bannerRgb"), "bannerColor", DEFAULT_BANNER_RGB),
                color(firstPresent(object, "profileColor", "profileColour", "profileRgb"), "profileColor", DEFAULT_PROFILE_RGB),
                SybevexWardrobeApiProtocol.bool(object.get("premium"), "premium"));
    }

    /**
     * Returns null when the profile has no banner; otherwise all three keys are required. sha256
     * is only length-capped at 64, not checked as hex.
     */
    private static SybevexSocialRuntime.ProfileBanner profileBanner(Object value) {
        if (value == null) {
            return null;
        }
        var object = SybevexWardrobeApiProtocol.object(value, "Profile banner");
        SybevexWardrobeApiProtocol.fields(object, "frameCount", "sha256", "ticksPerFrame");
        return new SybevexSocialRuntime.ProfileBanner(
                integer(object.get("frameCount"), "frameCount", 1, 60),
                SybevexWardrobeApiProtocol.string(object.get("sha256"), "sha256", 64),
                integer(object.get("ticksPerFrame"), "ticksPerFrame", 1, 40));
    }

    /**
     * Reads up to 32 tags and returns an unmodifiable list. Each tag's id, description, slot and
     * image are validated before the duplicate check, so a malformed repeat fails with its own
     * error first.
     */
    private static List<SybevexSocialRuntime.ProfileTag> profileTags(Object value) {
        var values = SybevexWardrobeApiProtocol.array(value, "profileTags", 32);
        var tags = new ArrayList<SybevexSocialRuntime.ProfileTag>(values.size());
        var identifiers = new java.util.LinkedHashSet<String>();
        for (var element : values) {
            var object = SybevexWardrobeApiProtocol.object(element, "Profile Tag");
            SybevexWardrobeApiProtocol.fields(object,
                    "color", "description", "equippedSlot", "id", "imageDimension", "imageFrameCount",
                    "imagePath", "imageTicksPerFrame", "label", "name");
            var identifier = SybevexWardrobeApiProtocol.string(object.get("id"), "tag.id", 32);
            // The id must start with a lowercase letter or digit and contain only lowercase
            // letters, digits, '_' and '-'; the pattern allows 1 to 32 characters, matching the
            // 32-character cap. "gold_tag" passes; "Gold" and "-x" fail.
            if (!identifier.matches("[a-z0-9][a-z0-9_-]{0,31}")) {
                throw new IllegalArgumentException("tag.id is invalid");
            }
            var description = SybevexWardrobeApiProtocol.string(object.get("description"), "tag.description", 256);
            // The range 1 to 1 means equippedSlot is either absent or exactly 1.
            var equippedSlot = nullableInteger(object.get("equippedSlot"), "tag.equippedSlot", 1, 1);
            var image = profileTagImage(object, identifier);
            if (!identifiers.add(identifier)) {
                throw new IllegalArgumentException("Profile contains a duplicate Tag");
            }
            tags.add(new SybevexSocialRuntime.ProfileTag(
                    identifier,
                    SybevexWardrobeApiProtocol.string(object.get("name"), "tag.name", 48),
                    SybevexWardrobeApiProtocol.string(object.get("label"), "tag.label", 12),
                    description,
                    equippedSlot,
                    requiredColor(object.get("color"), "tag.color"),
                    image));
        }
        return List.copyOf(tags);
    }

    /**
     * The four image keys must be all present or all absent. When present, the dimension must be
     * 64 and the path must fit validProfileTagImagePath. The moderator badge passes those checks
     * but still yields no image.
     */
    private static SybevexSocialRuntime.ProfileTagImage profileTagImage(
            Map<String, Object> object, String identifier) {
        // Range checks run first, so a dimension of 600 fails as out of bounds, while 32 passes
        // here and then fails the 64 check below.
        var dimension = nullableInteger(object.get("imageDimension"), "tag.imageDimension", 16, 512);
        var frames = nullableInteger(object.get("imageFrameCount"), "tag.imageFrameCount", 1, 120);
        var path = optionalImagePath(object.get("imagePath"));
        var ticksPerFrame = nullableInteger(object.get("imageTicksPerFrame"), "tag.imageTicksPerFrame", 1, 20);
        boolean absent = path == null && dimension == null && frames == null && ticksPerFrame == null;
        boolean present = path != null && dimension != null && frames != null && ticksPerFrame != null;
        if (!absent && !present) {
            throw new IllegalArgumentException("Profile Tag image metadata is incomplete");
        }
        if (present && (dimension != 64 || !validProfileTagImagePath(path, identifier))) {
            throw new IllegalArgumentException("Profile Tag image metadata is invalid");
        }
        if (!present || "/moderator-badge.svg".equals(path)) {
            return null;
        }
        // The file name after the last '/' is the hash. For tag "vip" with path
        // "/api/tags/vip/images/" followed by 64 hex digits, sha256 is those 64 digits.
        var sha256 = path.substring(path.lastIndexOf('/') + 1);
        return new SybevexSocialRuntime.ProfileTagImage(sha256, path, frames, ticksPerFrame);
    }

    /**
     * Returns null for an absent path. Otherwise the path must start with one '/', not "//", and
     * contain neither ".." nor a backslash, so it stays a single-rooted path with no parent steps.
     */
    private static String optionalImagePath(Object value) {
        var path = SybevexWardrobeApiProtocol.optionalString(value, "tag.imagePath", 512, null);
        if (path == null) {
            return null;
        }
        if (!path.startsWith("/") || path.startsWith("//")
                || path.contains("..") || path.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("tag.imagePath is invalid");
        }
        return path;
    }

    /**
     * The moderator badge path is tied to the "sybevex-moderator" tag. Every other image must sit
     * under its own tag id with a lowercase 64-digit hex file name.
     */
    private static boolean validProfileTagImagePath(String path, String identifier) {
        if ("/moderator-badge.svg".equals(path)) {
            return "sybevex-moderator".equals(identifier);
        }
        // The tag id has already matched a pattern without '/', so it cannot add extra path
        // segments to this prefix.
        var prefix = "/api/tags/" + identifier + "/images/";
        return path.startsWith(prefix)
                && path.substring(prefix.length()).matches("[0-9a-f]{64}");
    }

    /**
     * The string cap of 7 plus the pattern allow exactly '#' and six hex digits; "#7C3AED" parses
     * to 0x7C3AED, which is 8141549, and six hex digits always fit in an int.
     */
    private static int requiredColor(Object value, String field) {
        var text = SybevexWardrobeApiProtocol.string(value, field, 7);
        if (!text.matches("#[0-9A-Fa-f]{6}")) {
            throw new IllegalArgumentException("Profile color is invalid");
        }
        return Integer.parseInt(text.substring(1), 16);
    }

    /**
     * Returns null when no activity is given. The kind decides which keys are allowed and which
     * fields get values; fields a kind does not use stay null. Every kind requires startedAt,
     * which Activity.startedAt parses from a string of up to 35 characters.
     */
    private static SybevexSocialRuntime.Activity activity(Object value) {
        if (value == null) {
            return null;
        }
        var object = SybevexWardrobeApiProtocol.object(value, "Profile activity");
        var kind = SybevexWardrobeApiProtocol.string(object.get("kind"), "activity.kind", 24);
        var parsedKind = SybevexSocialRuntime.ActivityKind.fromKey(kind);
        String provider = null;
        String serverKind = null;
        Integer serverColour = null;
        String status = null;
        String streamTitle = null;
        // In-game activity requires state (up to 8 characters) and allows serverKind (up to 7) and
        // an optional "#RRGGBB" serverColor.
        if (parsedKind == SybevexSocialRuntime.ActivityKind.IN_GAME) {
            SybevexWardrobeApiProtocol.fields(object, java.util.Set.of("serverColor"),
                    "kind", "serverKind", "startedAt", "state");
            serverKind = SybevexWardrobeApiProtocol.optionalString(
                    object.get("serverKind"), "activity.serverKind", 7, null);
            status = SybevexWardrobeApiProtocol.string(object.get("state"), "activity.state", 8);
            serverColour = optionalColor(object.get("serverColor"), "activity.serverColor");
        } else if (parsedKind == SybevexSocialRuntime.ActivityKind.STREAMING) {
            SybevexWardrobeApiProtocol.fields(object, "kind", "provider", "startedAt", "title");
            provider = SybevexWardrobeApiProtocol.string(object.get("provider"), "activity.provider", 7);
            streamTitle = SybevexWardrobeApiProtocol.string(object.get("title"), "activity.title", 200);
        } else if (parsedKind == SybevexSocialRuntime.ActivityKind.ONLINE) {
            SybevexWardrobeApiProtocol.fields(object, java.util.Set.of("state"), "kind", "startedAt");
            status = SybevexWardrobeApiProtocol.optionalString(object.get("state"), "activity.state", 24, null);
        } else {
            // Any other kind accepts only kind and startedAt.
            SybevexWardrobeApiProtocol.fields(object, "kind", "startedAt");
        }
        return new SybevexSocialRuntime.Activity(
                parsedKind,
                provider,
                serverKind,
                SybevexSocialRuntime.Activity.startedAt(SybevexWardrobeApiProtocol.string(
                        object.get("startedAt"), "activity.startedAt", 35)),
                status,
                streamTitle,
                serverColour);
    }

    /**
     * Null means no colour; any other value must be a "#RRGGBB" string.
     */
    private static Integer optionalColor(Object value, String field) {
        return value == null ? null : requiredColor(value, field);
    }

    /**
     * A missing section yields NotificationPreferences.DISABLED; when present, all six booleans
     * are required.
     */
    private static SybevexSocialRuntime.NotificationPreferences notifications(Object value) {
        if (value == null) {
            return SybevexSocialRuntime.NotificationPreferences.DISABLED;
        }
        var object = SybevexWardrobeApiProtocol.object(value, "Friend notification preferences");
        SybevexWardrobeApiProtocol.fields(object,
                "enabled", "friendRequests", "inGame", "messages", "online", "soundEnabled");
        return new SybevexSocialRuntime.NotificationPreferences(
                SybevexWardrobeApiProtocol.bool(object.get("enabled"), "enabled"),
                SybevexWardrobeApiProtocol.bool(object.get("friendRequests"), "friendRequests"),
                SybevexWardrobeApiProtocol.bool(object.get("inGame"), "inGame"),
                SybevexWardrobeApiProtocol.bool(object.get("messages"), "messages"),
                SybevexWardrobeApiProtocol.bool(object.get("online"), "online"),
                SybevexWardrobeApiProtocol.bool(object.get("soundEnabled"), "soundEnabled"));
    }

    /**
     * Unlike the other lists, bad invites never fail the roster. A malformed collection becomes an
     * empty list, and each bad element, including a repeated ID, is logged and skipped while
     * earlier valid invites are kept. With IDs a, a, b, the result is a and b.
     */
    private static List<SybevexSocialRuntime.JoinInvite> joinInvites(Object value) {
        if (value == null) {
            return List.of();
        }
        List<Object> values;
        try {
            values = SybevexWardrobeApiProtocol.array(value, "joinInvites", 16);
        } catch (IllegalArgumentException exception) {
            LOGGER.warn("Ignoring malformed Local Join Invite collection");
            return List.of();
        }
        var invites = new ArrayList<SybevexSocialRuntime.JoinInvite>(values.size());
        var identifiers = new java.util.LinkedHashSet<String>();
        for (var elementValue : values) {
            try {
                var invite = joinInvite(elementValue);
                if (!identifiers.add(invite.id())) {
                    throw new IllegalArgumentException("Join Invite ID is duplicated");
                }
                invites.add(invite);
            } catch (IllegalArgumentException exception) {
                LOGGER.warn("Ignoring malformed Local Join Invite: {}", exception.getMessage());
            }
        }
        return List.copyOf(invites);
    }

    /**
     * Reads up to 200 incoming requests and rejects the roster on a repeated friendshipId.
     * minecraftName, defaultSkin and profileColors are allowed as keys but never read.
     */
    private static List<SybevexSocialRuntime.IncomingRequest> incomingRequests(Object value) {
        if (value == null) {
            return List.of();
        }
        var values = SybevexWardrobeApiProtocol.array(value, "incomingRequests", MAXIMUM_FRIENDS);
        var requests = new ArrayList<SybevexSocialRuntime.IncomingRequest>(values.size());
        var identifiers = new java.util.LinkedHashSet<String>();
        for (var elementValue : values) {
            var object = SybevexWardrobeApiProtocol.object(elementValue, "Incoming Friend Request");
            SybevexWardrobeApiProtocol.fields(object,
                    java.util.Set.of("minecraftName", "defaultSkin", "profileColors"),
                    "createdAt", "displayName", "friendshipId", "minecraftUuid", "userId");
            var identifier = SybevexWardrobeApiProtocol.string(object.get("friendshipId"),
                    "incomingRequests.friendshipId", 128);
            if (!identifiers.add(identifier)) {
                throw new IllegalArgumentException("Incoming Friend Request ID is duplicated");
            }
            var uuid = SybevexWardrobeApiProtocol.optionalString(object.get("minecraftUuid"),
                    "incomingRequests.minecraftUuid", 36, null);
            // createdAt goes through Instant.parse unwrapped, so a malformed timestamp surfaces as
            // DateTimeParseException.
            requests.add(new SybevexSocialRuntime.IncomingRequest(
                    Instant.parse(SybevexWardrobeApiProtocol.string(
                            object.get("createdAt"), "incomingRequests.createdAt", 40)),
                    SybevexWardrobeApiProtocol.string(object.get("displayName"),
                            "incomingRequests.displayName", 128),
                    identifier,
                    uuid == null ? null : canonicalUuid(uuid),
                    SybevexWardrobeApiProtocol.string(object.get("userId"), "incomingRequests.userId", 128)));
        }
        return List.copyOf(requests);
    }

    /**
     * Reads up to 100 servers; each address must be unique and pass SybevexServerAddress.isValid,
     * and both failures share one message.
     */
    private static List<SybevexSocialRuntime.FriendServer> friendServers(Object value) {
        if (value == null) {
            return List.of();
        }
        var values = SybevexWardrobeApiProtocol.array(value, "friendServers", 100);
        var servers = new ArrayList<SybevexSocialRuntime.FriendServer>(values.size());
        var identifiers = new java.util.LinkedHashSet<String>();
        for (var element : values) {
            var object = SybevexWardrobeApiProtocol.object(element, "Friend Server");
            SybevexWardrobeApiProtocol.fields(object,
                    "displayName", "friends", "lastPlayedAt", "playtimeSeconds", "server");
            var address = SybevexWardrobeApiProtocol.string(object.get("server"), "friendServers.server", 260);
            if (!identifiers.add(address) || !SybevexServerAddress.isValid(address)) {
                throw new IllegalArgumentException("Friend Server address is invalid");
            }
            servers.add(new SybevexSocialRuntime.FriendServer(
                    SybevexWardrobeApiProtocol.string(object.get("displayName"), "friendServers.displayName", 128),
                    friendServerPlayers(object.get("friends")),
                    historicalInstant(object.get("lastPlayedAt"), "friendServers.lastPlayedAt"),
                    boundedLong(object.get("playtimeSeconds"), "friendServers.playtimeSeconds", 315_576_000_000L),
                    address));
        }
        return List.copyOf(servers);
    }

    /**
     * Reads up to 20 players per server and rejects a repeated userId within that server; the same
     * user may appear under different servers.
     */
    private static List<SybevexSocialRuntime.FriendServerPlayer> friendServerPlayers(Object value) {
        var values = SybevexWardrobeApiProtocol.array(value, "friendServers.friends", 20);
        var players = new ArrayList<SybevexSocialRuntime.FriendServerPlayer>(values.size());
        var identifiers = new java.util.LinkedHashSet<String>();
        for (var element : values) {
            var object = SybevexWardrobeApiProtocol.object(element, "Friend Server player");
            SybevexWardrobeApiProtocol.fields(object,
                    "displayName", "lastPlayedAt", "minecraftUuid", "playtimeSeconds", "userId");
            var userId = SybevexWardrobeApiProtocol.string(object.get("userId"), "friendServers.friends.userId", 128);
            if (!identifiers.add(userId)) {
                throw new IllegalArgumentException("Friend Server player is duplicated");
            }
            var uuid = SybevexWardrobeApiProtocol.optionalString(
                    object.get("minecraftUuid"), "friendServers.friends.minecraftUuid", 36, null);
            players.add(new SybevexSocialRuntime.FriendServerPlayer(
                    SybevexWardrobeApiProtocol.string(object.get("displayName"), "friendServers.friends.displayName", 128),
                    historicalInstant(object.get("lastPlayedAt"), "friendServers.friends.lastPlayedAt"),
                    uuid == null ? null : canonicalUuid(uuid),
                    boundedLong(object.get("playtimeSeconds"),
                            "friendServers.friends.playtimeSeconds", 315_576_000_000L),
                    userId));
        }
        return List.copyOf(players);
    }

    /**
     * Parses an ISO-8601 instant from a string of up to 40 characters and rethrows parse failures
     * as IllegalArgumentException naming the field.
     */
    private static Instant historicalInstant(Object value, String field) {
        try {
            return Instant.parse(SybevexWardrobeApiProtocol.string(value, field, 40));
        } catch (java.time.format.DateTimeParseException invalid) {
            throw new IllegalArgumentException(field + " is invalid");
        }
    }

    /**
     * Accepts only whole, non-negative numbers up to maximum. Fractions are caught by comparing
     * the double and long views: 12.5 becomes 12 as a long, 12.5 != 12.0, so it throws.
     * Non-numbers throw a separate message.
     */
    private static long boundedLong(Object value, String field, long maximum) {
        if (value instanceof Number number) {
            var result = number.longValue();
            if (number.doubleValue() != result || result < 0 || result > maximum) {
                throw new IllegalArgumentException(field + " is out of bounds");
            }
            return result;
        }
        throw new IllegalArgumentException(field + " must be a number");
    }

    /**
     * Parses one invite for joinInvites, which catches its IllegalArgumentException; a bad
     * timestamp is therefore rewrapped so it is skipped like any other bad invite.
     */
    private static SybevexSocialRuntime.JoinInvite joinInvite(Object value) {
        var object = SybevexWardrobeApiProtocol.object(value, "Join Invite");
        SybevexWardrobeApiProtocol.fields(object,
                "createdAt", "displayName", "id", "minecraftUuid", "server", "userId");
        Instant createdAt;
        try {
            createdAt = Instant.parse(SybevexWardrobeApiProtocol.string(
                    object.get("createdAt"), "joinInvites.createdAt", 40));
        } catch (java.time.format.DateTimeParseException exception) {
            throw new IllegalArgumentException("Join Invite timestamp is invalid");
        }
        var uuid = SybevexWardrobeApiProtocol.optionalString(
                object.get("minecraftUuid"), "joinInvites.minecraftUuid", 36, null);
        var server = SybevexWardrobeApiProtocol.string(object.get("server"), "joinInvites.server", 260);
        if (!SybevexServerAddress.isValid(server)) {
            throw new IllegalArgumentException("Join Invite server is invalid");
        }
        return new SybevexSocialRuntime.JoinInvite(
                createdAt,
                SybevexWardrobeApiProtocol.string(object.get("displayName"), "joinInvites.displayName", 128),
                SybevexWardrobeApiProtocol.string(object.get("id"), "joinInvites.id", 128),
                uuid == null ? null : canonicalUuid(uuid),
                server,
                SybevexWardrobeApiProtocol.string(object.get("userId"), "joinInvites.userId", 128));
    }

    /**
     * UUID.fromString accepts groups with fewer digits than the canonical form, so the full
     * 8-4-4-4-12 hex pattern is checked first. Every caller gets the same Join Invite error
     * message.
     */
    private static UUID canonicalUuid(String value) {
        if (!value.matches("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-"
                + "[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}")) {
            throw new IllegalArgumentException("Join Invite Minecraft UUID is invalid");
        }
        return UUID.fromString(value);
    }

    /**
     * A number is taken as raw RGB from 0 to 0xFFFFFF; a string must be "#RRGGBB"; no value falls
     * back. For example, 255 and "#0000FF" both give 255.
     */
    private static int color(Object value, String field, int fallback) {
        if (value instanceof Number number) {
            return integer(number, field, 0, 0xffffff);
        }
        var text = SybevexWardrobeApiProtocol.optionalString(value, field, 7, null);
        if (text == null) {
            return fallback;
        }
        if (!text.matches("#[0-9A-Fa-f]{6}")) {
            throw new IllegalArgumentException("Profile color is invalid");
        }
        return Integer.parseInt(text.substring(1), 16);
    }

    /**
     * Uses containsKey rather than a null check, so a key that is present with a null value wins
     * over later spellings.
     */
    private static Object firstPresent(Map<String, Object> object, String first, String second, String third) {
        if (object.containsKey(first)) {
            return object.get(first);
        }
        if (object.containsKey(second)) {
            return object.get(second);
        }
        return object.get(third);
    }

    /**
     * Rejects non-numbers, fractions and values outside [minimum, maximum]. A huge value such as
     * 1e10 is clamped by intValue and then differs from the double, so it also fails.
     */
    private static int integer(Object value, String field, int minimum, int maximum) {
        if (!(value instanceof Number number)) {
            throw new IllegalArgumentException(field + " must be a number");
        }
        var raw = number.doubleValue();
        var result = number.intValue();
        if (raw != result || result < minimum || result > maximum) {
            throw new IllegalArgumentException(field + " is out of bounds");
        }
        return result;
    }

    /**
     * Absent or null stays null; any other value must pass integer's checks.
     */
    private static Integer nullableInteger(Object value, String field, int minimum, int maximum) {
        return value == null ? null : integer(value, field, minimum, maximum);
    }
}
