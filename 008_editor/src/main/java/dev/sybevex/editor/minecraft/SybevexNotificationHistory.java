/*
 * Keeps an in-memory, process-wide list of notifications, newest first and capped at 100. Each
 * entry is either a plain message that merges repeats into a count, or a choice with primary and
 * secondary actions. All state lives in static fields guarded by the class lock. Callers add
 * entries with record, recordChoice or recordServerChoice and read immutable Entry snapshots. A
 * choice moves from AVAILABLE to SAVING in choose, whose action runs outside the lock and later
 * calls resolveChoice, reopenChoice or expireChoice. Deadlines are checked lazily whenever entry,
 * choose, actionable or snapshot runs.
 */
package dev.sybevex.editor.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class SybevexNotificationHistory {
    /**
     * Length of the auto-share countdown that startServerCountdown adds to the current time.
     * serverShareSeconds reports the same 60 seconds while the countdown is armed but not yet
     * started.
     */
    public static final long SERVER_SHARE_DELAY_MILLIS = 60_000L;

    /**
     * NONE marks plain messages. choose moves AVAILABLE to SAVING, and reopenChoice returns
     * AVAILABLE or SAVING to AVAILABLE. resolveChoice sets RESOLVED, while expireChoice and passed
     * deadlines set EXPIRED from AVAILABLE or SAVING.
     */
    public enum ChoiceState {
        NONE,
        AVAILABLE,
        SAVING,
        RESOLVED,
        EXPIRED
    }

    public enum Choice {
        PRIMARY,
        SECONDARY
    }

    public enum Category {
        SYSTEM,
        SOCIAL
    }

    @FunctionalInterface
    public interface ChoiceAction {
        /**
         * Receives the entry id and returns whether the work began. Returning false, or throwing a
         * RuntimeException, makes choose reopen the entry with a retry message.
         */
        boolean start(long notificationId);
    }

    public record ServerPrompt(String address, String displayName, byte[] icon) {
        /**
         * Rejects an invalid address before anything is stored. A missing or blank name falls back
         * to the address, and icons over 24,576 bytes are dropped. The icon array is cloned both
         * here and in the accessor, so callers cannot change the stored bytes.
         */
        public ServerPrompt {
            if (!SybevexServerAddress.isValid(address)) throw new IllegalArgumentException("Invalid server address");
            displayName = bounded(displayName, 80, address);
            icon = icon == null || icon.length > 24_576 ? null : icon.clone();
        }

        public byte[] icon() { return icon == null ? null : icon.clone(); }

        public String explanation() {
            return "Add " + address + " to your server list to display in your activity?";
        }
    }

    /**
     * Immutable view returned to callers; count is how many identical plain records were merged
     * into this entry. The shorter constructors default count to 1, friendRequest to false, and
     * the sender and server prompt to null.
     */
    public record Entry(long id, String title, String detail, long createdAtMillis,
            String primaryLabel, String secondaryLabel, ChoiceState choiceState, Category category, boolean read,
            ServerPrompt serverPrompt, UUID senderUuid, boolean friendRequest, int count) {
        public Entry(long id, String title, String detail, long createdAtMillis,
                String primaryLabel, String secondaryLabel, ChoiceState choiceState, Category category, boolean read,
                ServerPrompt serverPrompt, UUID senderUuid, boolean friendRequest) {
            this(id, title, detail, createdAtMillis, primaryLabel, secondaryLabel,
                    choiceState, category, read, serverPrompt, senderUuid, friendRequest, 1);
        }

        public Entry(long id, String title, String detail, long createdAtMillis,
                String primaryLabel, String secondaryLabel, ChoiceState choiceState, Category category, boolean read,
                ServerPrompt serverPrompt, UUID senderUuid) {
            this(id, title, detail, createdAtMillis, primaryLabel, secondaryLabel,
                    choiceState, category, read, serverPrompt, senderUuid, false);
        }

        public Entry(long id, String title, String detail, long createdAtMillis,
                String primaryLabel, String secondaryLabel, ChoiceState choiceState, Category category, boolean read,
                ServerPrompt serverPrompt) {
            this(id, title, detail, createdAtMillis, primaryLabel, secondaryLabel,
                    choiceState, category, read, serverPrompt, null, false);
        }

        public Entry(long id, String title, String detail, long createdAtMillis,
                String primaryLabel, String secondaryLabel, ChoiceState choiceState, Category category, boolean read) {
            this(id, title, detail, createdAtMillis, primaryLabel, secondaryLabel,
                    choiceState, category, read, null, null, false);
        }

        public boolean hasSenderHead() { return senderUuid != null || friendRequest; }

        public boolean actionable() { return choiceState == ChoiceState.AVAILABLE; }

        /**
         * True only after completeServerChoice has emptied the secondary label, which turns the
         * prompt into a single Manage server action.
         */
        public boolean managesServer() { return serverPrompt != null && secondaryLabel.isEmpty(); }

        /**
         * Same test as StoredEntry.pendingChoice: the choice can still be made or is being saved.
         */
        public boolean pendingChoice() { return actionable() || choiceState == ChoiceState.SAVING; }
    }

    /**
     * Mutable record behind each Entry; it is only read or written while the class lock is held.
     */
    private static final class StoredEntry {
        private final long id;
        private final Category category;
        private boolean read;
        private String title;
        private String detail;
        private final long createdAtMillis;
        private String primaryLabel;
        private ChoiceAction primaryAction;
        private String secondaryLabel;
        private ChoiceAction autoShareAction;
        /**
         * Zero means no auto-share and -1 means armed but not started. A positive value is the
         * wall-clock time at which tickServerCountdown fires the action.
         */
        private long autoShareAtMillis;
        private ChoiceAction secondaryAction;
        private ChoiceState state;
        private ServerPrompt serverPrompt;
        /**
         * Zero disables the deadline; expireChoices compares a positive value with the current
         * time.
         */
        private long choiceDeadlineMillis;
        private UUID senderUuid;
        private boolean friendRequest;
        private String friendshipId;
        private int count = 1;

        private StoredEntry(long id, Category category, String title, String detail, long createdAtMillis,
                String primaryLabel, ChoiceAction primaryAction, String secondaryLabel,
                ChoiceAction secondaryAction, ChoiceState state) {
            this.id = id;
            this.category = category == null ? Category.SYSTEM : category;
            this.title = title;
            this.detail = detail;
            this.createdAtMillis = createdAtMillis;
            this.primaryLabel = primaryLabel;
            this.primaryAction = primaryAction;
            this.secondaryLabel = secondaryLabel;
            this.secondaryAction = secondaryAction;
            this.state = state;
        }

        private boolean pendingChoice() {
            return state == ChoiceState.AVAILABLE || state == ChoiceState.SAVING;
        }

        private Entry snapshot() {
            return new Entry(id, title, detail, createdAtMillis, primaryLabel, secondaryLabel,
                    state, category, read, serverPrompt, senderUuid, friendRequest, count);
        }
    }

    static final int MAXIMUM_ENTRIES = 100;
    private static final int MAXIMUM_TITLE_LENGTH = 80;
    private static final int MAXIMUM_DETAIL_LENGTH = 4_096;
    private static final int MAXIMUM_ACTION_LABEL_LENGTH = 32;

    /**
     * Newest entries sit at the front because every record uses addFirst. find scans the whole
     * deque, which trim keeps small.
     */
    private static final Deque<StoredEntry> ENTRIES = new ArrayDeque<>();
    private static long nextId = 1L;
    /**
     * Friendship ids already seen, kept in insertion order so the oldest can be dropped once the
     * set passes 512. An id is remembered even while notifications are disabled, so enabling them
     * later does not announce old requests.
     */
    private static final Set<String> SEEN_REQUESTS = new LinkedHashSet<>();
    /**
     * Bumped by clearSocialSession and clear. Friend-request callbacks capture it and do nothing
     * once it has changed, so a reply arriving after a clear cannot touch entries.
     */
    private static long socialGeneration;

    public static synchronized void syncFriendRequests(List<SybevexSocialRuntime.IncomingRequest> requests,
            boolean enabled) {
        for (SybevexSocialRuntime.IncomingRequest request : requests) {
            boolean fresh = SEEN_REQUESTS.add(request.friendshipId());
            if (fresh && enabled) {
                long generation = socialGeneration;
                // Each button captures the generation current at creation, so a button from a
                // previous session refuses to send.
                long id = recordChoice(Category.SOCIAL,
                        request.displayName(),
                        "sent you a friend request",
                        "Accept", key -> respondToRequest(request.friendshipId(), true, key, generation),
                        "Ignore", key -> respondToRequest(request.friendshipId(), false, key, generation));
                StoredEntry entry = find(id);
                entry.friendRequest = true;
                entry.senderUuid = request.minecraftUuid();
                entry.friendshipId = request.friendshipId();
            }
        }
        Set<String> pending = requests.stream()
                .map(SybevexSocialRuntime.IncomingRequest::friendshipId).collect(java.util.stream.Collectors.toSet());
        // Only AVAILABLE entries expire here; an entry in SAVING is left for its response callback
        // to resolve or reopen.
        for (StoredEntry entry : ENTRIES) {
            if (entry.friendRequest && entry.state == ChoiceState.AVAILABLE && !pending.contains(entry.friendshipId))
                expireChoice(entry.id, "This friend request is no longer pending.");
        }
        while (SEEN_REQUESTS.size() > 512)
            SEEN_REQUESTS.remove(SEEN_REQUESTS.iterator().next());
    }

    /**
     * Takes the lock itself because choose calls actions outside it, and releases it before the
     * network call. Returning true only means the request was sent. The completion callback
     * rechecks the generation, then resolves the entry or reopens it for a retry; the refresh runs
     * outside the lock.
     */
    private static boolean respondToRequest(String friendshipId, boolean accept, long id, long generation) {
        synchronized (SybevexNotificationHistory.class) {
            if (generation != socialGeneration) return false;
        }
        if (!SybevexOnlineControls.online()) return false;
        SybevexSocialRuntime.respondToFriendRequest(friendshipId, accept).whenComplete((decision, failure) -> {
            synchronized (SybevexNotificationHistory.class) {
                if (generation != socialGeneration) return;
                if (failure == null)
                    resolveChoice(id, accept ? "Friend request accepted." : "Friend request ignored.");
                else
                    reopenChoice(id, "Could not update the request. Try again.");
            }
            if (failure == null) SybevexSocialRuntime.refresh();
        });
        return true;
    }

    /**
     * Invalidates pending callbacks, removes social entries and forgets seen ids, so the next sync
     * announces every pending request again.
     */
    public static synchronized void clearSocialSession() {
        socialGeneration++;
        clear(Category.SOCIAL);
        SEEN_REQUESTS.clear();
    }

    private SybevexNotificationHistory() {
    }

    public static synchronized long record(String title, String detail) {
        return record(Category.SYSTEM, title, detail);
    }

    /**
     * Merges into an existing entry with the same category, normalized title and detail that has
     * no pending choice, which includes resolved or expired choices. That entry's count goes up,
     * it is marked unread again and its id is returned. Recording "Saved" twice therefore yields
     * one entry with count 2.
     */
    public static synchronized long record(Category category, String title, String detail) {
        Category normalizedCategory = category == null ? Category.SYSTEM : category;
        String normalizedTitle = bounded(title, MAXIMUM_TITLE_LENGTH, "Sybevex");
        String normalizedDetail = bounded(detail, MAXIMUM_DETAIL_LENGTH, "");
        for (StoredEntry existing : ENTRIES) {
            if (existing.category == normalizedCategory && existing.title.equals(normalizedTitle) &&
                    existing.detail.equals(normalizedDetail) && !existing.pendingChoice()) {
                existing.count++; existing.read = false; return existing.id;
            }
        }
        long id = nextId++;
        ENTRIES.addFirst(new StoredEntry(id, normalizedCategory, normalizedTitle, normalizedDetail,
                System.currentTimeMillis(), "", null, "", null, ChoiceState.NONE));
        trim();
        return id;
    }

    public static synchronized int count(long id) {
        StoredEntry entry = find(id); return entry == null ? 0 : entry.count;
    }

    /**
     * Because record can return a merged entry, the sender of that existing entry is overwritten
     * with the new one.
     */
    public static synchronized long recordSocial(String title, String detail, UUID senderUuid) {
        long id = record(Category.SOCIAL, title, detail);
        find(id).senderUuid = senderUuid;
        return id;
    }

    public static synchronized void setSender(long id, UUID senderUuid) {
        StoredEntry entry = find(id);
        if (entry != null) entry.senderUuid = senderUuid;
    }

    public static synchronized long recordChoice(String title, String detail,
            String primaryLabel, ChoiceAction primaryAction, String secondaryLabel, ChoiceAction secondaryAction) {
        return recordChoice(Category.SYSTEM, title, detail, primaryLabel, primaryAction, secondaryLabel, secondaryAction);
    }

    /**
     * Choices never merge: each call adds a new AVAILABLE entry. Blank labels fall back to Choose
     * and Cancel, and StoredEntry turns a null category into SYSTEM.
     */
    public static synchronized long recordChoice(Category category, String title, String detail,
            String primaryLabel, ChoiceAction primaryAction, String secondaryLabel, ChoiceAction secondaryAction) {
        long id = nextId++;
        ENTRIES.addFirst(new StoredEntry(id, category, bounded(title, MAXIMUM_TITLE_LENGTH, "Sybevex"),
                bounded(detail, MAXIMUM_DETAIL_LENGTH, ""), System.currentTimeMillis(),
                bounded(primaryLabel, MAXIMUM_ACTION_LABEL_LENGTH, "Choose"), primaryAction,
                bounded(secondaryLabel, MAXIMUM_ACTION_LABEL_LENGTH, "Cancel"), secondaryAction,
                ChoiceState.AVAILABLE));
        trim();
        return id;
    }

    public static synchronized long recordServerChoice(String address, String displayName, byte[] icon,
            ChoiceAction share, ChoiceAction keepPrivate) {
        // Built first so an invalid address throws before any entry is added.
        ServerPrompt server = new ServerPrompt(address, displayName, icon);
        long id = recordChoice("Add " + address + "?", server.explanation(),
                "Share", share, "Keep Private", keepPrivate);
        find(id).serverPrompt = server;
        return id;
    }

    public static synchronized Entry entry(long id) {
        expireChoices();
        StoredEntry entry = find(id); return entry == null ? null : entry.snapshot();
    }

    public static synchronized void enableServerAutoShare(long id, ChoiceAction action) {
        StoredEntry entry = find(id);
        if (entry == null || entry.serverPrompt == null || !entry.pendingChoice()) return;
        // -1 marks an armed auto-share whose countdown has not started yet
        entry.autoShareAction = action; entry.autoShareAtMillis = -1L;
    }

    /**
     * Only the armed value -1 is replaced, so repeated calls do not push the deadline back. A call
     * at nowMillis 10,000 sets the share to fire at 70,000.
     */
    public static synchronized void startServerCountdown(long id, long nowMillis) {
        StoredEntry entry = find(id);
        if (entry != null && entry.autoShareAtMillis == -1L)
            entry.autoShareAtMillis = nowMillis + SERVER_SHARE_DELAY_MILLIS;
    }

    /**
     * Rounds up to whole seconds. A deadline of 70,000 at now 10,001 gives (59,999 + 999) / 1,000
     * = 60, and at 69,500 gives 1. Past the deadline it reports 0, and -1 means no countdown.
     */
    public static synchronized long serverShareSeconds(long id, long nowMillis) {
        StoredEntry entry = find(id);
        if (entry == null || entry.autoShareAction == null || !entry.pendingChoice()) return -1L;
        return entry.autoShareAtMillis == -1L ? 60L
                : Math.max(0L, (entry.autoShareAtMillis - nowMillis + 999L) / 1_000L);
    }

    /**
     * Checks under the lock, then calls choose outside it because the action must run unlocked.
     * choose rechecks the state, so a race in between just returns false. A value of 0 or -1 never
     * fires.
     */
    public static boolean tickServerCountdown(long id, long nowMillis) {
        synchronized (SybevexNotificationHistory.class) {
            StoredEntry entry = find(id);
            if (entry == null || entry.autoShareAction == null || entry.autoShareAtMillis <= 0L ||
                    nowMillis < entry.autoShareAtMillis || entry.state != ChoiceState.AVAILABLE) return false;
        }
        return choose(id, Choice.PRIMARY, true);
    }

    /**
     * Cancels any auto-share and marks the entry read, but leaves the choice state unchanged.
     */
    public static synchronized void interactWithServerPrompt(long id) {
        StoredEntry entry = find(id);
        if (entry == null || entry.serverPrompt == null) return;
        entry.autoShareAction = null; entry.autoShareAtMillis = 0L; entry.read = true;
    }

    /**
     * Turns the prompt into a lasting management entry: the state returns to AVAILABLE with only a
     * primary action. The detail is captured before the lambda because choose replaces
     * entry.detail with the saving text. Reopening with the captured text after manage runs
     * restores it, so the button can be used again.
     */
    public static synchronized void completeServerChoice(long id, boolean shared, Runnable manage) {
        StoredEntry entry = find(id);
        if (entry == null || entry.serverPrompt == null || !entry.pendingChoice()) return;
        entry.title = shared ? entry.serverPrompt.address() + " shared" : "Private server";
        entry.detail = shared ? "Shared with friends and shown in your activity."
                : "This server is private.";
        entry.autoShareAction = null; entry.autoShareAtMillis = 0L; entry.primaryLabel = "Manage server";
        entry.secondaryLabel = ""; entry.secondaryAction = null;
        String detail = entry.detail;
        entry.primaryAction = key -> { manage.run(); reopenChoice(key, detail); return true; };
        entry.state = ChoiceState.AVAILABLE;
    }

    public static boolean choose(long id, Choice choice) {
        return choose(id, choice, false);
    }

    /**
     * Under the lock this expires deadlines, accepts only AVAILABLE entries, picks the action and
     * moves the entry to SAVING. When automatic, the auto-share action is used whatever choice
     * says, and the entry stays unread. The action then runs outside the lock so it can call back
     * into this class.
     */
    private static boolean choose(long id, Choice choice, boolean automatic) {
        ChoiceAction action;
        synchronized (SybevexNotificationHistory.class) {
            expireChoices();
            StoredEntry entry = find(id);
            if (entry == null || entry.state != ChoiceState.AVAILABLE) return false;
            action = automatic ? entry.autoShareAction
                    : choice == Choice.PRIMARY ? entry.primaryAction : entry.secondaryAction;
            if (action == null) return false;
            entry.autoShareAction = null; entry.autoShareAtMillis = 0L; if (!automatic) entry.read = true;
            entry.state = ChoiceState.SAVING;
            entry.detail = "Saving your choice...";
        }
        boolean started;
        try {
            started = action.start(id);
        } catch (RuntimeException failure) {
            started = false;
        }
        // reopenChoice acts only on AVAILABLE or SAVING, so an action that already resolved or
        // expired its entry before failing is not reopened.
        if (!started) reopenChoice(id, "Could not save your choice. Try again.");
        return started;
    }

    /**
     * Applies to any choice state except NONE, including EXPIRED, and drops both actions.
     */
    public static synchronized void resolveChoice(long id, String detail) {
        StoredEntry entry = find(id);
        if (entry == null || entry.state == ChoiceState.NONE) return;
        entry.detail = bounded(detail, MAXIMUM_DETAIL_LENGTH, "Choice saved.");
        entry.state = ChoiceState.RESOLVED;
        entry.primaryAction = null;
        entry.secondaryAction = null;
    }

    public static synchronized void reopenChoice(long id, String detail) {
        StoredEntry entry = find(id);
        if (entry == null || (entry.state != ChoiceState.AVAILABLE && entry.state != ChoiceState.SAVING)) return;
        entry.detail = bounded(detail, MAXIMUM_DETAIL_LENGTH, "Choose when ready.");
        entry.state = ChoiceState.AVAILABLE;
    }

    public static synchronized void expireChoice(long id, String detail) {
        StoredEntry entry = find(id);
        if (entry == null || !entry.pendingChoice()) return;
        entry.detail = bounded(detail, MAXIMUM_DETAIL_LENGTH, "Choice expired.");
        entry.state = ChoiceState.EXPIRED;
        entry.primaryAction = null;
        entry.secondaryAction = null;
    }

    public static synchronized boolean actionable(long id) {
        expireChoices();
        StoredEntry entry = find(id);
        return entry != null && entry.state == ChoiceState.AVAILABLE;
    }

    /**
     * Expires deadlines first, then copies each entry, newest first, into an unmodifiable list.
     */
    public static synchronized List<Entry> snapshot() {
        expireChoices();
        List<Entry> snapshot = new ArrayList<>(ENTRIES.size());
        for (StoredEntry entry : ENTRIES) snapshot.add(entry.snapshot());
        return List.copyOf(snapshot);
    }

    public static synchronized List<Entry> snapshot(Category category) {
        return snapshot().stream().filter(entry -> entry.category() == category).toList();
    }

    /**
     * Reads the live deque without expiring deadlines first.
     */
    public static synchronized boolean unread(Category category) {
        return ENTRIES.stream().anyMatch(entry -> entry.category == category && !entry.read);
    }

    public static synchronized boolean markRead(long id) {
        StoredEntry entry = find(id);
        if (entry == null || entry.read) return false;
        entry.read = true; return true;
    }

    public static synchronized void markAllRead(Category category) {
        for (StoredEntry entry : ENTRIES) if (entry.category == category) entry.read = true;
    }

    /**
     * Removes the entry whatever its state; later resolveChoice or reopenChoice calls for that id
     * find nothing and return.
     */
    public static synchronized boolean dismiss(long id) {
        return ENTRIES.removeIf(entry -> entry.id == id);
    }

    public static synchronized void clear(Category category) {
        ENTRIES.removeIf(entry -> entry.category == category);
    }

    /**
     * Also restarts ids at 1, so ids handed out before the clear can match new entries. The
     * generation bump keeps friend-request callbacks from acting on them.
     */
    public static synchronized void clear() {
        socialGeneration++;
        ENTRIES.clear();
        nextId = 1L;
        SEEN_REQUESTS.clear();
    }

    public static synchronized void setChoiceDeadline(long id, long expiresAtMillis) {
        StoredEntry entry = find(id);
        if (entry != null) entry.choiceDeadlineMillis = expiresAtMillis;
    }

    /**
     * Marks each pending choice whose positive deadline has passed as EXPIRED and drops its
     * actions.
     */
    private static void expireChoices() {
        long now = System.currentTimeMillis();
        for (StoredEntry entry : ENTRIES) {
            if (entry.choiceDeadlineMillis > 0L && entry.choiceDeadlineMillis <= now && entry.pendingChoice()) {
                entry.state = ChoiceState.EXPIRED;
                entry.detail = "This request expired.";
                entry.primaryAction = null; entry.secondaryAction = null;
            }
        }
    }

    static synchronized void clearForTest() {
        clear();
    }

    /**
     * Buckets elapsed time from the floored seconds: 90 seconds gives 1min, 3 hours gives 3hrs and
     * 10 days gives 1week. Weeks run up to 48 days, so 49 days becomes 1month, and 360 days gives
     * 12 months and so a while ago. A creation time in the future counts as recent.
     */
    static String relativeTime(long createdAtMillis, long nowMillis) {
        long seconds = Math.max(0L, (nowMillis - createdAtMillis) / 1_000L);
        if (seconds < 60L) return "recent";
        long minutes = seconds / 60L;
        if (minutes < 60L) return minutes + "min";
        long hours = minutes / 60L;
        if (hours < 24L) return hours + (hours == 1L ? "hr" : "hrs");
        long days = hours / 24L;
        if (days < 7L) return days + (days == 1L ? "day" : "days");
        long weeks = days / 7L;
        if (weeks < 7L) return weeks + (weeks == 1L ? "week" : "weeks");
        long months = Math.max(1L, days / 30L);
        if (months < 12L) return months + (months == 1L ? "month" : "months");
        return "a while ago";
    }

    private static StoredEntry find(long id) {
        for (StoredEntry entry : ENTRIES) if (entry.id == id) return entry;
        return null;
    }

    /**
     * Evicts the oldest entry without a pending choice. If every entry is pending, the oldest is
     * dropped anyway, so the deque never exceeds 100.
     */
    private static void trim() {
        while (ENTRIES.size() > MAXIMUM_ENTRIES) {
            boolean removed = false;
            java.util.Iterator<StoredEntry> oldestFirst = ENTRIES.descendingIterator();
            while (oldestFirst.hasNext()) {
                if (!oldestFirst.next().pendingChoice()) { oldestFirst.remove(); removed = true; break; }
            }
            if (!removed) ENTRIES.removeLast();
        }
    }

    /**
     * Collapses each run of control or whitespace characters into one space and strips the ends;
     * null or blank input gives the fallback. Longer text keeps maximum - 3 characters plus "...",
     * so a 100-character title becomes 77 characters and an ellipsis, exactly 80.
     */
    private static String bounded(String value, int maximum, String fallback) {
        if (value == null) return fallback;
        String normalized = value.replaceAll("[\\p{Cntrl}\\s]+", " ").strip();
        if (normalized.isEmpty()) return fallback;
        if (normalized.length() <= maximum) return normalized;
        return normalized.substring(0, maximum - 3) + "...";
    }
}
