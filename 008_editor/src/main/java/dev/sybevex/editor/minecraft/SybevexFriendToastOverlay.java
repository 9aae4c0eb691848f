/*
 * Shows friend-activity notifications as timed cards stacked upward from the bottom right of the
 * GUI, draws them with a slide-and-fade motion, and sends mouse clicks and keys to them. show()
 * filters notifications by local preferences, appends Toast records to the shared ACTIVE list
 * under the class lock, writes each one to the notification history (join invites as a
 * Join/Dismiss choice), and trims the list to the newest MAXIMUM_VISIBLE. Each drawing, tooltip
 * and input path first calls visible() to drop expired toasts and stale focus. It then runs
 * stackLayout() and positions() on that snapshot, so hit tests use the same rectangles that were
 * drawn. Keyboard focus moves only between join-invite cards and is held in focusedToastId.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.editor.minecraft.compat.NativeGui;
import dev.sybevex.editor.minecraft.ui.FabricPlayerHeadRenderer;
import dev.sybevex.editor.minecraft.ui.FabricUiCorners;
import dev.sybevex.ui.api.UiRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_8685;
import net.minecraft.class_9779;

public final class SybevexFriendToastOverlay {
  /**
   * show() removes the oldest entries until ACTIVE is no larger than this, so at most three cards
   * exist after each call.
   */
  static final int MAXIMUM_VISIBLE = 3;
  /**
   * Lifetime of a card: visible() drops a toast once its age reaches this, and the timer bar in
   * render() drains over the same span.
   */
  static final long VISIBLE_MILLIS = 7_000L;
  /**
   * Length of the ease-in at the start and the ease-out at the end of a card's life; see
   * motionProgress().
   */
  static final long MOTION_MILLIS = 220L;
  static final int CARD_WIDTH = 186;
  static final int CARD_HEIGHT = 34;
  static final int INVITE_CARD_WIDTH = 186;
  /**
   * Taller than a standard card so the Join button (y+30 to y+46) and the timer bar at y+48 fit
   * below the text.
   */
  static final int INVITE_CARD_HEIGHT = 52;
  static final int HEAD_SIZE = 18;
  static final int JOIN_BUTTON_HEIGHT = 16;

  private static final int CARD_GAP = 5;
  private static final int MARGIN = 8;
  static final int STANDARD_HEAD_SIZE = 18;
  private static final int STANDARD_LEFT_PADDING = 6;
  private static final int STANDARD_HEAD_TEXT_GAP = 5;
  private static final int STANDARD_RIGHT_PADDING = 5;
  /**
   * Text starts 6 + 18 + 5 = 29 px from the card's left edge, just past the head.
   */
  private static final int STANDARD_TEXT_LEFT_OFFSET = STANDARD_LEFT_PADDING + STANDARD_HEAD_SIZE + STANDARD_HEAD_TEXT_GAP;
  /**
   * In a 34 px card the 3 px timer bar spans y+30 to y+33, leaving a 1 px strip above the bottom
   * edge.
   */
  private static final int STANDARD_TIMER_TOP_OFFSET = CARD_HEIGHT - 4;
  private static final int STANDARD_TIMER_HEIGHT = 3;
  /**
   * For the 52 px invite card this is y+48, below the Join button, which ends at y+46.
   */
  private static final int INVITE_TIMER_TOP_OFFSET = INVITE_CARD_HEIGHT - 4;
  private static final String INVITE_DETAIL = "invited you to join";
  private static final int BACKGROUND = 0xEC101318;
  private static final int BORDER = 0xFF343B42;
  private static final int TEXT = 0xFFF2F2F2;
  private static final int MUTED = 0xFFAAB2B8;
  static final int STANDARD_BACKGROUND = 0xFF181818;
  static final int STANDARD_BORDER = 0xFF303030;
  static final int STANDARD_TITLE = 0xFFE5E5E5;
  static final int STANDARD_DETAIL = 0xFFB8B8B8;
  static final int STANDARD_TIMER = 0xFF474747;
  /**
   * One accent per Kind, in enum order, so the dot painter can be indexed by kind; clear() closes
   * it.
   */
  private static final SybevexStatusDot STATUS_DOTS = new SybevexStatusDot(
      Arrays.stream(SybevexFriendActivityTracker.Kind.values())
          .mapToInt(SybevexFriendToastOverlay::accent)
          .toArray());
  /**
   * Oldest first; guarded by the class monitor. Readers go through visible(), which returns an
   * immutable copy that can be iterated without the lock.
   */
  private static final List<Toast> ACTIVE = new ArrayList<>();
  /**
   * Pre-incremented in show(), so the first id is 1 and ids are never reused while the class is
   * loaded.
   */
  private static long nextToastId;
  /**
   * Boxed so that null means no focus; it is compared to primitive ids with Objects.equals or only
   * after a null check.
   */
  private static Long focusedToastId;

  private SybevexFriendToastOverlay() {
  }

  public static void show(
      List<SybevexFriendActivityTracker.Notification> notifications, boolean soundEnabled) {
    // The master feature switch and the notifications preference are checked first; if either is
    // off, nothing is queued, recorded or played.
    if (!LocalClientSettingsRuntime.featuresEnabled()
        || !LocalClientSettingsRuntime.preferenceEnabled("notifications.enabled")) {
      return;
    }
    // ONLINE and MESSAGE each have their own toggle; every other kind always passes the filter.
    notifications = notifications.stream().filter(notification -> switch (notification.kind()) {
      case ONLINE -> LocalClientSettingsRuntime.preferenceEnabled("notifications.friend_online");
      case MESSAGE -> LocalClientSettingsRuntime.preferenceEnabled("notifications.message_ping");
      case IN_GAME, FRIEND_REQUEST, FRIEND_ACCEPTED, JOIN_INVITE -> true;
    }).toList();
    // A sound needs both the caller's flag and the message_sounds preference.
    soundEnabled &= LocalClientSettingsRuntime.preferenceEnabled("notifications.message_sounds");
    if (notifications.isEmpty()) {
      return;
    }
    // The whole batch shares one timestamp, so its cards slide in, count down and expire together.
    long nowNanos = System.nanoTime();
    synchronized (SybevexFriendToastOverlay.class) {
      for (SybevexFriendActivityTracker.Notification notification : notifications) {
        ACTIVE.add(new Toast(++nextToastId, notification, nowNanos));
        if (notification.kind() == SybevexFriendActivityTracker.Kind.JOIN_INVITE) {
          // Captured now so that the Join callback can tell whether the social session changed
          // before the refresh finished.
          long generation = SybevexSocialRuntime.sessionGeneration();
          long id = SybevexNotificationHistory.recordChoice(
              SybevexNotificationHistory.Category.SOCIAL,
              notification.displayName(),
              SybevexFriendToastOverlay.INVITE_DETAIL,
              "Join",
              key -> {
                class_310 minecraft = class_310.method_1551();
                // Join refreshes the social snapshot and handles the result on minecraft.execute,
                // so history and connection calls run on that executor rather than on the
                // completion thread.
                SybevexSocialRuntime.refresh().whenComplete((snapshot, failure) -> minecraft.execute(() -> {
                  SybevexNotificationHistory.Entry entry = SybevexNotificationHistory.entry(key);
                  // The result is ignored if the session generation changed, the history entry is
                  // gone, or the choice is no longer SAVING (for example, dismissed or expired
                  // meanwhile).
                  if (generation != SybevexSocialRuntime.sessionGeneration()
                      || entry == null
                      || entry.choiceState() != SybevexNotificationHistory.ChoiceState.SAVING) {
                    return;
                  }
                  if (!SybevexOnlineControls.online()) {
                    SybevexNotificationHistory.reopenChoice(key, "Reconnect to join this server.");
                    return;
                  }
                  // The invite counts as still open only if the refresh succeeded and the snapshot
                  // holds an invite with the same user id and server address.
                  boolean available = failure == null && snapshot.joinInvites().stream().anyMatch(invite ->
                      invite.userId().equals(notification.userId())
                          && invite.server().equals(notification.serverAddress()));
                  if (!available) {
                    SybevexNotificationHistory.expireChoice(key, "This invite is no longer available.");
                    return;
                  }
                  SybevexNotificationHistory.resolveChoice(key, "Joining server...");
                  SybevexFriendToastOverlay.connect(minecraft, minecraft.field_1755,
                      notification.displayName(), notification.serverAddress());
                }));
                // Returns true at once while the refresh is still pending; the real outcome is
                // written later through resolveChoice, expireChoice or reopenChoice.
                return true;
              },
              "Dismiss",
              key -> {
                SybevexNotificationHistory.resolveChoice(key, "Invite dismissed.");
                return true;
              });
          SybevexNotificationHistory.setSender(id, notification.minecraftUuid());
          // The choice stays open for 600,000 ms (ten minutes) from now, well past the card's 7 s
          // on screen.
          SybevexNotificationHistory.setChoiceDeadline(id, System.currentTimeMillis() + 600_000L);
        } else if (notification.kind() != SybevexFriendActivityTracker.Kind.FRIEND_REQUEST) {
          SybevexNotificationHistory.recordSocial(
              historyTitle(notification), historyDetail(notification), notification.minecraftUuid());
        }
      }
      // Trims from the oldest end. For example, with 2 active toasts and 3 new ones there are 5,
      // so the two oldest are removed. Focus is cleared if it pointed at a removed toast. History
      // entries are kept even for toasts trimmed here.
      while (ACTIVE.size() > MAXIMUM_VISIBLE) {
        Toast removed = ACTIVE.remove(0);
        if (Objects.equals(focusedToastId, removed.id())) {
          focusedToastId = null;
        }
      }
    }
    // Played once per batch, outside the lock.
    if (soundEnabled) {
      class_310 minecraft = class_310.method_1551();
      WardrobeSounds.social(minecraft);
    }
  }

  /**
   * Builds one notification for the current user's own profile, with a server address only for
   * JOIN_INVITE. It goes through show(), so the preference filters and history recording apply as
   * usual.
   */
  public static void preview(SybevexFriendActivityTracker.Kind kind) {
    class_310 minecraft = class_310.method_1551();
    show(
        List.of(
            new SybevexFriendActivityTracker.Notification(
                "dev-preview-" + kind.name().toLowerCase(Locale.ROOT),
                minecraft.method_53462().getName(),
                minecraft.method_53462().getId(),
                kind,
                kind == SybevexFriendActivityTracker.Kind.JOIN_INVITE ? "play.local.sybevex.invalid" : null)),
        true);
  }

  /**
   * Also closes STATUS_DOTS, along with removing every card and the focus.
   */
  public static synchronized void clear() {
    ACTIVE.clear();
    STATUS_DOTS.close();
    focusedToastId = null;
  }

  /**
   * Entry point outside screens: nothing is drawn while minecraft.field_1755 is set or
   * field_1690.field_1842 is true. Integer.MIN_VALUE mouse coordinates fall left of and above any
   * button, so nothing renders as hovered.
   */
  public static void extractRenderState(class_332 graphics, class_9779 deltaTracker) {
    class_310 minecraft = class_310.method_1551();
    if (minecraft.field_1755 != null || minecraft.field_1690.field_1842) {
      return;
    }
    extract(graphics, minecraft, Integer.MIN_VALUE, Integer.MIN_VALUE);
  }

  public static void extractScreenRenderState(class_332 graphics) {
    extractScreenRenderState(graphics, Integer.MIN_VALUE, Integer.MIN_VALUE);
  }

  public static void extractScreenRenderState(
      class_332 graphics, int mouseX, int mouseY) {
    class_310 minecraft = class_310.method_1551();
    extract(graphics, minecraft, mouseX, mouseY);
  }

  /**
   * Builds the layout again so the tooltip lines up with the drawn cards. positions() lists the
   * newest card first, and only the first invite whose Join button is hovered or focused gets a
   * tooltip.
   */
  public static void extractScreenTooltip(class_332 graphics, int mouseX, int mouseY) {
    long nowNanos = System.nanoTime();
    List<Toast> visible = visible(nowNanos);
    SybevexToastLayout layout = stackLayout(
        class_310.method_1551().field_1755, visible,
        graphics.method_51421(), graphics.method_51443());
    for (PositionedToast positioned : positions(visible, graphics.method_51421(), graphics.method_51443(),
        nowNanos, layout)) {
      Toast toast = positioned.toast();
      SybevexFriendActivityTracker.Notification notification = toast.notification();
      if (notification.kind() != SybevexFriendActivityTracker.Kind.JOIN_INVITE) {
        continue;
      }
      ButtonBounds button = joinButtonBounds(positioned.x(), positioned.y(), positioned.width());
      // Hover also requires the point to lie inside the layout region, not only inside the button
      // rectangle.
      boolean hovered = button.contains(mouseX, mouseY) && layout.containsPoint(mouseX, mouseY);
      boolean focused = isFocused(toast.id());
      TooltipRequest request = tooltipRequest(notification, button, hovered, focused);
      if (request != null) {
        NativeGui.nextStratum(graphics);
        graphics.method_51438(
            class_310.method_1551().field_1772,
            class_2561.method_43470(request.text()),
            request.x(),
            request.y());
        return;
      }
    }
  }

  private static void extract(
      class_332 graphics, class_310 minecraft, int mouseX, int mouseY) {
    long nowNanos = System.nanoTime();
    List<Toast> visible = visible(nowNanos);
    // Returns before enableScissor, so an empty stack leaves the graphics state untouched.
    if (visible.isEmpty()) {
      return;
    }
    SybevexToastLayout layout = stackLayout(
        minecraft.field_1755, visible, graphics.method_51421(), graphics.method_51443());
    layout.enableScissor(graphics);
    try {
      for (PositionedToast positioned : positions(
          visible, graphics.method_51421(), graphics.method_51443(), nowNanos, layout)) {
        render(graphics, minecraft, positioned, mouseX, mouseY);
      }
    } finally {
      // In finally so that it runs even if drawing a card throws after enableScissor.
      graphics.method_44380();
    }
  }

  /**
   * Each card adds its height plus a trailing gap. For example, one standard card and one invite
   * give 34+5 + 52+5 = 96. This is one gap more than stackLayout() counts.
   */
  static synchronized int occupiedStackHeight() {
    var active = visible(System.nanoTime());
    return active.stream()
        .mapToInt(toast -> cardHeight(toast.notification().kind()) + CARD_GAP)
        .sum();
  }

  private static synchronized List<Toast> visible(long nowNanos) {
    // Age is whole milliseconds from integer division of the nanosecond difference; a card goes at
    // 7000 ms or more.
    ACTIVE.removeIf(
        toast -> (nowNanos - toast.shownAtNanos()) / 1_000_000L >= VISIBLE_MILLIS);
    // Focus on a toast that has just expired is dropped here, so later lookups do not find a
    // missing id.
    if (focusedToastId != null
        && ACTIVE.stream().noneMatch(toast -> toast.id() == focusedToastId)) {
      focusedToastId = null;
    }
    return List.copyOf(ACTIVE);
  }

  private static void render(
      class_332 graphics,
      class_310 minecraft,
      PositionedToast positioned,
      int mouseX,
      int mouseY) {
    Toast toast = positioned.toast();
    SybevexFriendActivityTracker.Notification notification = toast.notification();
    int x = positioned.x();
    int y = positioned.y();
    int width = positioned.width();
    int height = positioned.height();
    double opacity = positioned.opacity();
    class_327 font = minecraft.field_1772;
    SybevexFriendActivityTracker.Kind kind = notification.kind();
    boolean invite = kind == SybevexFriendActivityTracker.Kind.JOIN_INVITE;
    int accent = accent(notification.kind());
    // Drawing order: background, border, head outline, head, status dot, text, the Join button for
    // invites, and the timer bar last.
    graphics.method_25294(x, y, x + width, y + height, alpha(backgroundColor(kind), opacity));
    graphics.method_49601(
        x, y, width, height, alpha(borderColor(kind), opacity));
    if (accentRailVisible(kind)) {
      graphics.method_25294(x, y, x + 3, y + height, alpha(accent, opacity));
    }
    int headSize = headSize(kind);
    int avatarLeft = x + leftPadding(kind);
    int avatarTop = avatarTop(y, height, kind);
    // The first rectangle is 1 px larger on each side and filled with the border colour; the head
    // is then drawn inside it, leaving a 1 px outline.
    FabricUiCorners.playerHead(
        graphics,
        new UiRect(avatarLeft - 1, avatarTop - 1, headSize + 2, headSize + 2),
        () ->
            graphics.method_25294(
                avatarLeft - 1,
                avatarTop - 1,
                avatarLeft + headSize + 1,
                avatarTop + headSize + 1,
                alpha(borderColor(kind), opacity)));
    class_8685 headSkin = skin(minecraft, notification);
    FabricUiCorners.playerHead(
        graphics,
        new UiRect(avatarLeft, avatarTop, headSize, headSize),
        () -> FabricPlayerHeadRenderer.draw(
            graphics,
            headSkin,
            avatarLeft,
            avatarTop,
            headSize,
            alpha(0xFFFFFFFF, opacity)));
    // Anchored 2 px inside the head's bottom-right corner.
    STATUS_DOTS.draw(graphics, avatarLeft + headSize - 2, avatarTop + headSize - 2,
        accent, 7, opacity);
    int textLeft = textLeft(x, kind);
    int available = textWidth(x, width, kind);
    if (invite) {
      graphics.method_51433(
          font,
          fit(font, notification.displayName(), available),
          textLeft,
          y + 8,
          alpha(titleColor(kind), opacity),
          true);
      graphics.method_51433(
          font,
          fit(font, INVITE_DETAIL, available),
          textLeft,
          y + 18,
          alpha(detailColor(kind), opacity),
          true);
      ButtonBounds button = joinButtonBounds(x, y, width);
      boolean hovered = button.contains(mouseX, mouseY);
      boolean focused = isFocused(toast.id());
      // A lighter fill when the button is hovered or keyboard-focused. Its border likewise
      // switches from the accent to TEXT.
      int buttonColor = hovered || focused ? 0xFF9E73D2 : 0xFF8054B7;
      graphics.method_25294(
          button.left(), button.top(), button.right(), button.bottom(), alpha(buttonColor, opacity));
      graphics.method_49601(
          button.left(),
          button.top(),
          button.width(),
          button.height(),
          alpha(hovered || focused ? TEXT : accent, opacity));
      String action = "Join Server";
      graphics.method_51433(
          font,
          action,
          button.left() + Math.max(0, (button.width() - font.method_1727(action)) / 2),
          button.top() + 4,
          alpha(TEXT, opacity),
          true);
    } else {
      graphics.method_51433(
          font,
          fit(font, notification.displayName(), available),
          textLeft,
          y + 8,
          alpha(titleColor(kind), opacity),
          true);
      graphics.method_51433(
          font,
          fit(font, detail(notification.kind()), available),
          textLeft,
          y + 18,
          alpha(detailColor(kind), opacity),
          detailDropShadow(kind));
    }
    // Fraction of life left. For example, at 3500 ms it is 0.5, so on a 128 px card the bar is
    // round(126 × 0.5) = 63 px wide. It is clamped at 0 so the bar never gets a negative width.
    double remaining = Math.max(0.0, 1.0 - positioned.ageMillis() / (double) VISIBLE_MILLIS);
    int timerTop = timerTop(y, height, kind);
    int timerHeight = timerHeight(kind);
    graphics.method_25294(
        x + 1,
        timerTop,
        x + 1 + (int) Math.round((width - 2) * remaining),
        timerTop + timerHeight,
        alpha(timerColor(kind), timerOpacity(kind, opacity)));
  }

  private static class_8685 skin(
      class_310 minecraft,
      SybevexFriendActivityTracker.Notification notification) {
    // Toasts without a Minecraft UUID use the default skin; the rest are looked up in
    // NativePlayerSkinRenderCache.
    if (notification.minecraftUuid() == null) {
      return NativeDefaultPlayerSkin.get();
    }
    return NativePlayerSkinRenderCache.get()
        .getOrDefault(NativePlayerSkinRenderCache.unresolved(notification.minecraftUuid()))
        .playerSkin();
  }

  public static boolean handleMouseClick(
      class_310 minecraft,
      class_437 returnScreen,
      NativeInput.MouseButtonEvent event) {
    // Only button 0 is handled; every other button falls through with false.
    if (event.button() != 0) {
      return false;
    }
    long nowNanos = System.nanoTime();
    List<Toast> visible = visible(nowNanos);
    // Uses the return screen's field_22789 and field_22790 as GUI width and height, where the
    // drawing paths use the graphics dimensions. Clicks outside the layout region are rejected
    // before any per-card test.
    SybevexToastLayout layout = stackLayout(
        returnScreen, visible, returnScreen.field_22789, returnScreen.field_22790);
    if (!layout.containsPoint(event.x(), event.y())) {
      return false;
    }
    List<PositionedToast> positioned = positions(
        visible, returnScreen.field_22789, returnScreen.field_22790, nowNanos, layout);
    for (PositionedToast candidate : positioned) {
      // For a friend request, the whole card is the click target. If the requests screen does not
      // open, the click is not consumed and the card stays.
      if (candidate.toast().notification().kind()
              == SybevexFriendActivityTracker.Kind.FRIEND_REQUEST
          && new ButtonBounds(candidate.x(), candidate.y(),
              candidate.x() + candidate.width(), candidate.y() + candidate.height())
              .contains(event.x(), event.y())) {
        if (!SybevexSocialScreen.openRequests(minecraft, returnScreen)) {
          return false;
        }
        dismiss(candidate.toast().id());
        return true;
      }
      // For an invite, only the Join button reacts. Cards are tested newest first and the first
      // match wins.
      if (candidate.toast().notification().kind()
              == SybevexFriendActivityTracker.Kind.JOIN_INVITE
          && joinButtonBounds(candidate.x(), candidate.y(), candidate.width())
              .contains(event.x(), event.y())) {
        return confirmAndDismiss(minecraft, returnScreen, candidate.toast());
      }
    }
    return false;
  }

  public static boolean handleKeyPress(
      class_310 minecraft,
      class_437 returnScreen,
      NativeInput.KeyEvent event) {
    // Tab moves focus forward and Shift+Tab backward, even when nothing is focused yet. It returns
    // false when there is no invite to focus.
    if (event.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_TAB) {
      return focusNext((event.modifiers() & org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT) != 0);
    }
    Toast focused = focusedToast();
    if (focused == null) {
      return false;
    }
    if (event.isConfirmation()) {
      return confirmAndDismiss(minecraft, returnScreen, focused);
    }
    // Escape clears focus and is consumed; other keys are passed on.
    if (event.isEscape()) {
      synchronized (SybevexFriendToastOverlay.class) {
        focusedToastId = null;
      }
      return true;
    }
    return false;
  }

  /**
   * Throws on null arguments. It returns false without calling the consumer for anything other
   * than an invite with a valid server address.
   */
  static boolean activate(
      SybevexFriendActivityTracker.Notification notification, Consumer<String> confirmedConnection) {
    Objects.requireNonNull(notification, "notification");
    Objects.requireNonNull(confirmedConnection, "confirmedConnection");
    if (notification.kind() != SybevexFriendActivityTracker.Kind.JOIN_INVITE
        || !SybevexServerAddress.isValid(notification.serverAddress())) {
      return false;
    }
    confirmedConnection.accept(notification.serverAddress());
    return true;
  }

  private static boolean confirmAndDismiss(
      class_310 minecraft,
      class_437 returnScreen,
      Toast toast) {
    SybevexFriendActivityTracker.Notification notification = toast.notification();
    boolean activated = activate(notification, server -> connect(
        minecraft, returnScreen, notification.displayName(), server));
    // The card is removed only after activation succeeds, so an invite with an invalid address
    // stays on screen.
    if (activated) {
      dismiss(toast.id());
    }
    return activated;
  }

  private static void connect(
      class_310 minecraft,
      class_437 returnScreen,
      String displayName,
      String endpoint) {
    // The server entry is named after the inviter, for example "Alex's server".
    class_642 server = new class_642(
        displayName + "'s server",
        endpoint,
        class_642.class_8678.field_45611);
    // When minecraft.field_1687 is null, the given return screen is used; otherwise a new
    // class_442 is used.
    class_437 fallback = minecraft.field_1687 == null
        ? returnScreen
        : new class_442();
    class_412.method_36877(
        fallback,
        minecraft,
        class_639.method_2950(endpoint),
        server,
        false,
        null);
  }

  private static synchronized void dismiss(long toastId) {
    ACTIVE.removeIf(toast -> toast.id() == toastId);
    if (Objects.equals(focusedToastId, toastId)) {
      focusedToastId = null;
    }
  }

  private static boolean focusNext(boolean backwards) {
    List<Toast> visible = visible(System.nanoTime());
    List<Toast> invites = new ArrayList<>();
    // Collects invites newest first, which is bottom to top as positions() stacks them.
    for (int index = visible.size() - 1; index >= 0; index--) {
      Toast toast = visible.get(index);
      if (toast.notification().kind() == SybevexFriendActivityTracker.Kind.JOIN_INVITE) {
        invites.add(toast);
      }
    }
    if (invites.isEmpty()) {
      return false;
    }
    synchronized (SybevexFriendToastOverlay.class) {
      int current = -1;
      for (int index = 0; index < invites.size(); index++) {
        if (Objects.equals(focusedToastId, invites.get(index).id())) {
          current = index;
          break;
        }
      }
      // With no current focus, forward picks the newest invite and backward the oldest. Otherwise
      // it wraps: with 3 invites and current 0, backward gives floorMod(-1, 3) = 2.
      int next = current < 0
          ? (backwards ? invites.size() - 1 : 0)
          : Math.floorMod(current + (backwards ? -1 : 1), invites.size());
      focusedToastId = invites.get(next).id();
      return true;
    }
  }

  /**
   * The snapshot is taken before the lock. If the focused id is not in it, focus is cleared and
   * null is returned.
   */
  private static Toast focusedToast() {
    List<Toast> visible = visible(System.nanoTime());
    synchronized (SybevexFriendToastOverlay.class) {
      if (focusedToastId == null) {
        return null;
      }
      for (Toast toast : visible) {
        if (toast.id() == focusedToastId) {
          return toast;
        }
      }
      focusedToastId = null;
      return null;
    }
  }

  private static synchronized boolean isFocused(long toastId) {
    return Objects.equals(focusedToastId, toastId);
  }

  private static SybevexToastLayout stackLayout(
      class_437 screen,
      List<Toast> visible,
      int guiWidth,
      int guiHeight) {
    // Gaps lie only between cards, so n cards add (n−1) × 5; an empty list gives height 0 and
    // width 0. For example, two standard cards at guiWidth 640 are 128 px wide and 34+5+34 = 73
    // tall, so the region's top is guiHeight − 8 − 73.
    int stackHeight = Math.max(0, visible.size() - 1) * CARD_GAP;
    int stackWidth = 0;
    for (Toast toast : visible) {
      SybevexFriendActivityTracker.Kind kind = toast.notification().kind();
      stackHeight += cardHeight(kind);
      stackWidth = Math.max(
          stackWidth,
          kind == SybevexFriendActivityTracker.Kind.JOIN_INVITE
              ? inviteCardWidth(guiWidth)
              : standardCardWidth(guiWidth));
    }
    return SybevexToastLayout.forBottomStack(screen, guiWidth)
        .avoidingPreview(screen, stackWidth, guiHeight - MARGIN - stackHeight, guiHeight);
  }

  private static List<PositionedToast> positions(
      List<Toast> visible,
      int guiWidth,
      int guiHeight,
      long nowNanos,
      SybevexToastLayout layout) {
    List<PositionedToast> positions = new ArrayList<>(visible.size());
    // The right edge is the screen margin or the layout's own right bound, whichever is further
    // left.
    int right = Math.min(guiWidth - MARGIN, layout.right());
    int bottom = guiHeight - MARGIN;
    // Walks from newest to oldest, placing each card above the previous one, so the newest sits at
    // the bottom.
    for (int index = visible.size() - 1; index >= 0; index--) {
      Toast toast = visible.get(index);
      SybevexFriendActivityTracker.Kind kind = toast.notification().kind();
      int width = kind == SybevexFriendActivityTracker.Kind.JOIN_INVITE
          ? inviteCardWidth(guiWidth)
          : standardCardWidth(guiWidth);
      // Keeps the card at least 1 px wide and no wider than the space left of the right edge minus
      // the margin.
      width = Math.max(1, Math.min(width, right - MARGIN));
      int height = cardHeight(kind);
      long ageMillis = Math.max(0, (nowNanos - toast.shownAtNanos()) / 1_000_000L);
      double opacity = motionProgress(ageMillis);
      // Offsets shrink as opacity rises. At 0.5 on a 128 px card, slideX = round(136 × 0.5) = 68
      // and slideY = 5. Only the drawn position moves; the next card is stacked from the unslid
      // baseY.
      int slideX = (int) Math.round((width + MARGIN) * (1.0 - opacity));
      int slideY = (int) Math.round(10.0 * (1.0 - opacity));
      int baseY = bottom - height;
      positions.add(
          new PositionedToast(
              toast, right - width + slideX, baseY + slideY, width, height, opacity, ageMillis));
      bottom = baseY - CARD_GAP;
    }
    return positions;
  }

  /**
   * For example, age 110 gives ease(0.5) = 0.875, and age 6890 (110 ms left) also gives 0.875.
   * Ages in between give 1, and negative or expired ages give 0.
   */
  static double motionProgress(long ageMillis) {
    if (ageMillis < 0L || ageMillis >= VISIBLE_MILLIS) {
      return 0.0;
    }
    if (ageMillis < MOTION_MILLIS) {
      return ease(ageMillis / (double) MOTION_MILLIS);
    }
    long remaining = VISIBLE_MILLIS - ageMillis;
    if (remaining < MOTION_MILLIS) {
      return ease(remaining / (double) MOTION_MILLIS);
    }
    return 1.0;
  }

  static String detail(SybevexFriendActivityTracker.Kind kind) {
    return switch (kind) {
      case ONLINE -> "is now online";
      case MESSAGE -> "sent you a message";
      case IN_GAME -> "is now in game";
      case FRIEND_REQUEST -> "sent you a friend request";
      case FRIEND_ACCEPTED -> "is now your friend";
      case JOIN_INVITE -> "Join Server";
    };
  }

  static String inviteText(String displayName) {
    return "Join invite from " + displayName;
  }

  /**
   * Returns null unless the notification is an invite whose button is hovered or focused.
   */
  static String tooltipAddress(
      SybevexFriendActivityTracker.Notification notification,
      boolean hovered,
      boolean focused) {
    return notification.kind() == SybevexFriendActivityTracker.Kind.JOIN_INVITE
        && (hovered || focused)
            ? notification.serverAddress()
            : null;
  }

  static TooltipRequest tooltipRequest(
      SybevexFriendActivityTracker.Notification notification,
      ButtonBounds button,
      boolean hovered,
      boolean focused) {
    String address = tooltipAddress(notification, hovered, focused);
    // The tooltip is anchored at the button's top-left corner.
    return address == null
        ? null
        : new TooltipRequest(address, button.left(), button.top());
  }

  static int cardWidth(SybevexFriendActivityTracker.Kind kind) {
    return kind == SybevexFriendActivityTracker.Kind.JOIN_INVITE
        ? INVITE_CARD_WIDTH
        : CARD_WIDTH;
  }

  static int standardCardWidth(int guiWidth) {
    int available = Math.max(1, guiWidth - MARGIN * 2);
    int proportional = (int) Math.round(guiWidth * 0.20);
    // The width is floored at 104, capped at 186 and then fitted to the screen. For example, 480
    // gives proportional 96, so 104; 1200 gives 240, so 186; 100 gives available 84, so 84.
    return Math.min(available, Math.min(CARD_WIDTH, Math.max(104, proportional)));
  }

  static int inviteCardWidth(int guiWidth) {
    int available = Math.max(1, guiWidth - MARGIN * 2);
    int proportional = (int) Math.round(guiWidth * 0.28);
    // The same scheme with a floor of 132. For example, 640 gives round(179.2) = 179, and 480
    // gives 134.
    return Math.min(available, Math.min(INVITE_CARD_WIDTH, Math.max(132, proportional)));
  }

  static int cardHeight(SybevexFriendActivityTracker.Kind kind) {
    return kind == SybevexFriendActivityTracker.Kind.JOIN_INVITE
        ? INVITE_CARD_HEIGHT
        : CARD_HEIGHT;
  }

  /**
   * These per-kind style hooks return the same value for every kind; render() reads all its
   * colours, shadow and rail choices through them.
   */
  static int backgroundColor(SybevexFriendActivityTracker.Kind kind) {
    return STANDARD_BACKGROUND;
  }

  static int borderColor(SybevexFriendActivityTracker.Kind kind) {
    return STANDARD_BORDER;
  }

  static int titleColor(SybevexFriendActivityTracker.Kind kind) {
    return STANDARD_TITLE;
  }

  static int detailColor(SybevexFriendActivityTracker.Kind kind) {
    return STANDARD_DETAIL;
  }

  static int timerColor(SybevexFriendActivityTracker.Kind kind) {
    return STANDARD_TIMER;
  }

  static double timerOpacity(SybevexFriendActivityTracker.Kind kind, double opacity) {
    return opacity;
  }

  static boolean accentRailVisible(SybevexFriendActivityTracker.Kind kind) {
    return false;
  }

  static boolean detailDropShadow(SybevexFriendActivityTracker.Kind kind) {
    return true;
  }

  static String inviteDetail() {
    return INVITE_DETAIL;
  }

  static int headSize(SybevexFriendActivityTracker.Kind kind) {
    return STANDARD_HEAD_SIZE;
  }

  static int leftPadding(SybevexFriendActivityTracker.Kind kind) {
    return STANDARD_LEFT_PADDING;
  }

  static int avatarTop(int y, int height, SybevexFriendActivityTracker.Kind kind) {
    // The head sits at y+8 whatever the card height; in an invite card it spans y+8 to y+26, above
    // the button at y+30.
    return y + 8;
  }

  static int textLeft(int x, SybevexFriendActivityTracker.Kind kind) {
    return x + STANDARD_TEXT_LEFT_OFFSET;
  }

  static int textWidth(int x, int width, SybevexFriendActivityTracker.Kind kind) {
    // The card width minus the 29 px text offset and 5 px right padding; for example, 128 gives
    // 94. It is never below 1.
    return Math.max(1, width - (textLeft(x, kind) - x) - STANDARD_RIGHT_PADDING);
  }

  static int timerTop(int y, int height, SybevexFriendActivityTracker.Kind kind) {
    return kind == SybevexFriendActivityTracker.Kind.JOIN_INVITE
        ? y + INVITE_TIMER_TOP_OFFSET
        : y + STANDARD_TIMER_TOP_OFFSET;
  }

  static int timerHeight(SybevexFriendActivityTracker.Kind kind) {
    return STANDARD_TIMER_HEIGHT;
  }

  /**
   * Spans the card width minus 6 px on the left and 5 px on the right. For example, x=0 and width
   * 179 give left 6 and right 174, from y+30 to y+46.
   */
  static ButtonBounds joinButtonBounds(int x, int y, int width) {
    int left = x + STANDARD_LEFT_PADDING;
    int right = x + width - STANDARD_RIGHT_PADDING;
    int top = y + 30;
    return new ButtonBounds(left, top, right, top + JOIN_BUTTON_HEIGHT);
  }

  static synchronized int activeCountForTest() {
    return ACTIVE.size();
  }

  /**
   * A cubic ease-out on a clamped input: fast at first, slowing near 1. For example, ease(0.5) =
   * 0.875.
   */
  private static double ease(double value) {
    double bounded = Math.max(0.0, Math.min(1.0, value));
    return 1.0 - Math.pow(1.0 - bounded, 3.0);
  }

  private static int accent(SybevexFriendActivityTracker.Kind kind) {
    return switch (kind) {
      case ONLINE, FRIEND_ACCEPTED -> 0xFF55D68B;
      case MESSAGE -> 0xFF56A8FF;
      case IN_GAME -> 0xFF8E62C7;
      case FRIEND_REQUEST -> 0xFFFFB454;
      case JOIN_INVITE -> 0xFF9B6ADD;
    };
  }

  private static String historyTitle(SybevexFriendActivityTracker.Notification notification) {
    return notification.kind() == SybevexFriendActivityTracker.Kind.JOIN_INVITE
        ? inviteText(notification.displayName())
        : notification.displayName();
  }

  private static String historyDetail(SybevexFriendActivityTracker.Notification notification) {
    return detail(notification.kind());
  }

  private static String fit(class_327 font, String value, int width) {
    // Text that fits is returned unchanged. Otherwise the prefix from font.method_27523 for the
    // width left after "..." is kept, then "..." is appended.
    if (font.method_1727(value) <= width) {
      return value;
    }
    String suffix = "...";
    return font.method_27523(value, Math.max(0, width - font.method_1727(suffix))) + suffix;
  }

  private static int alpha(int color, double opacity) {
    // Scales only the alpha byte and leaves the RGB untouched. For example, 0xFF at opacity 0.5
    // gives round(127.5) = 128, so 0x80. Opacity is clamped to 0 to 1 first.
    int source = color >>> 24 & 0xFF;
    int changed = (int) Math.round(source * Math.max(0.0, Math.min(1.0, opacity)));
    return changed << 24 | color & 0xFFFFFF;
  }

  /**
   * shownAtNanos comes from System.nanoTime and is used only to compute age.
   */
  private record Toast(
      long id,
      SybevexFriendActivityTracker.Notification notification,
      long shownAtNanos) {}

  /**
   * Geometry and motion for one frame, computed again on every draw and input event.
   */
  private record PositionedToast(
      Toast toast, int x, int y, int width, int height, double opacity, long ageMillis) {}

  record ButtonBounds(int left, int top, int right, int bottom) {
    int width() {
      return this.right - this.left;
    }

    int height() {
      return this.bottom - this.top;
    }

    /**
     * Left and top edges are inclusive, right and bottom exclusive; it takes doubles so
     * mouse-event coordinates can be compared directly.
     */
    boolean contains(double x, double y) {
      return x >= this.left && x < this.right && y >= this.top && y < this.bottom;
    }
  }

  record TooltipRequest(String text, int x, int y) {}
}
