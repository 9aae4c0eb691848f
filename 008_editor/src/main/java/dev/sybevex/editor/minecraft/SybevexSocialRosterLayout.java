/*
 * Filters friends by a case-insensitive substring of the display name or the Minecraft name, then
 * orders online friends before offline ones. Row positions are pushed down by one fixed-height
 * header for each section above them.
 */
package dev.sybevex.editor.minecraft;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Friend filtering and online/offline sectioning for the roster. */
final class SybevexSocialRosterLayout {
	static final int SECTION_HEIGHT = 18;

	private SybevexSocialRosterLayout() {
	}

	static List<SybevexSocialRuntime.Friend> filter(
			List<SybevexSocialRuntime.Friend> friends, String query) {
		// query must be non-null; a blank query matches everyone, because every string contains
		// the empty string.
		String needle = query.strip().toLowerCase(Locale.ROOT);
		return friends.stream()
				.filter(friend -> friend.displayName().toLowerCase(Locale.ROOT).contains(needle)
						|| friend.minecraftName() != null
						&& friend.minecraftName().toLowerCase(Locale.ROOT).contains(needle))
				.sorted(Comparator.comparing(SybevexSocialRosterLayout::offline))
				.toList();
	}

	static boolean offline(SybevexSocialRuntime.Friend friend) {
		return friend.availability() == SybevexSocialRuntime.Availability.OFFLINE;
	}

	static boolean sectionStart(List<SybevexSocialRuntime.Friend> friends, int index) {
		return index == 0 || offline(friends.get(index)) != offline(friends.get(index - 1));
	}

	static int sectionsBefore(List<SybevexSocialRuntime.Friend> friends, int index) {
		if (friends.isEmpty()) return 0;
		// Index is clamped, so size() can be passed. Example: [online, online, offline] at index 2
		// is offline after an online start, giving 2 headers and a 36 pixel offset.
		return offline(friends.get(Math.min(index, friends.size() - 1))) && !offline(friends.getFirst())
				? 2 : 1;
	}

	/// Map a list index to its row, shifted below the section headers above it.
	static SybevexSocialWorkspaceLayout.FriendRow row(SybevexSocialWorkspaceLayout.Sidebar sidebar,
			List<SybevexSocialRuntime.Friend> friends, int index, double scroll) {
		SybevexSocialWorkspaceLayout.FriendRow row = SybevexSocialWorkspaceLayout.friendRow(sidebar, index, scroll);
		int offset = SECTION_HEIGHT * sectionsBefore(friends, index);
		return new SybevexSocialWorkspaceLayout.FriendRow(row.left(), row.top() + offset, row.right(),
				row.bottom() + offset, index);
	}

	static int sectionSpace(SybevexSocialWorkspaceLayout.Sidebar sidebar,
			List<SybevexSocialRuntime.Friend> friends) {
		// Uses size() as the index, so the total covers every header in the list.
		return SECTION_HEIGHT * sectionsBefore(friends, friends.size());
	}
}
