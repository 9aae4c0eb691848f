package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.LocalBackgroundSceneStore;
import dev.sybevex.editor.core.LocalClientSettingsStore;
import dev.sybevex.editor.core.SettingsUiLayoutStore;
import dev.sybevex.editor.core.WardrobeUiScale;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.api.UiTheme;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.class_2561;
import net.minecraft.class_4185;

/**
 * Settings screen that edits pending copies of the client settings. Each control writes only its
 * pending field, and most controls then clear the status line.
 */
public final class SybevexSettingsScreen extends FabricRetainedUiScreen {

	private static final Identifier LOCK_SLOT_ID = retainedId("security-lock");
	private static final Identifier CLOSE_SLOT_ID = retainedId("close");
	private static final Identifier HEADER_VERSION_SLOT_ID = retainedId("header/version");
	private static final UiStyle PANEL_STYLE = new UiStyle("color.surface", "color.text", "typography.body",
			null, null, true, 1.0).withShape(null, "settings.panel.outline", "metric.stroke.hairline");

	private static final UiStyle HEADER_BAND_STYLE = new UiStyle("settings.header.band", "color.text",
			"settings.header.label", null, null, true, 1.0);
	private static final UiStyle HEADER_TITLE_STYLE = textStyle("color.text", "settings.header.title", 1.0);

	/**
	 * Shared by every instance and volatile, so a value written on another thread is seen the next
	 * time the header identity is built.
	 */
	private static volatile String runtimeModLabel = "";

	private Category category = Category.CAMERA;
	private String selectedSectionId = "general";
	private LocalBackgroundSceneStore.Page backgroundPage = LocalBackgroundSceneStore.Page.WARDROBE;
	private double pendingIntensity;
	private double pendingAnimationFadeMillis;
	private double pendingAnimationStateDelayMillis;
	private double pendingFallDelayMillis;
	private boolean pendingInvertPreviewX;
	private boolean pendingInvertPreviewY;
	private LocalClientSettingsStore.AudienceMode pendingEmoteAudience;
	private LocalClientSettingsStore.AudienceMode pendingAccessoryAudience;
	private boolean pendingBroadcastMyEmotes;

	private boolean pendingAccessoryWarpedEmotesEnabled;
	private int pendingEmotePlayerWarpingMultiplier;
	private int pendingEmoteAccessoryWarpingMultiplier;
	private int pendingEmoteMorphWarpingMultiplier;
	private double pendingEmoteActionbarDurationSeconds;
	private String status = "";
	private boolean statusError;
	private SettingsUiLayoutStore.Layout uiLayout = SettingsUiLayoutStore.Layout.defaults();
	/**
	 * Starts from a 960 by 540 frame with the default layout until a real size is resolved. Field
	 * initializers run in textual order, so uiLayout must stay above this line and settingsTheme
	 * below it.
	 */
	private SettingsUiResponsiveTokens.Snapshot responsiveTokens = SettingsUiResponsiveTokens.resolve(
			960, 540, uiLayout);
	private UiTheme settingsTheme = settingsRetainedTheme(responsiveTokens.typography());
	private WardrobeUiScale.Viewport viewport;
	private class_4185 resetButton;
	private class_4185 saveButton;
	record HeaderGeometry(
			double railWidth,
			double contentWidth,
			String visibleTitle,
			double visibleTitleWidth,
			double fullTitleWidth,
			double compactTitleWidth,
			double searchWidth,
			double searchMinimumWidth,
			double securityWidth,
			double lockWidth,
			double height,
			int rows
	) {
		HeaderGeometry {
			visibleTitle = Objects.requireNonNull(visibleTitle, "visibleTitle");
			requireGeometryExtents(railWidth, contentWidth, visibleTitleWidth, fullTitleWidth,
					compactTitleWidth, searchWidth, searchMinimumWidth, securityWidth, lockWidth, height);
			// Only one or two header rows are representable; any other count is rejected when the
			// record is built.
			if (rows != 1 && rows != 2) {
				throw new IllegalArgumentException("Header rows must be one or two");
			}
		}
	}

	record FooterGeometry(
			double railWidth,
			double contentWidth,
			double statusWidth,
			double resetWidth,
			double saveWidth,
			double resetMinimum,
			double saveMinimum,
			double height,
			double actionHeight,
			double gap,
			boolean stacked
	) {
		FooterGeometry {
			requireGeometryExtents(railWidth, contentWidth, statusWidth, resetWidth, saveWidth,
					resetMinimum, saveMinimum, height, actionHeight, gap);
		}
	}

	record MajorGridGeometry(
			double innerWidth,
			double innerHeight,
			double bodyHeight,
			double navigationWidth,
			double contentWidth,
			double navigationViewportHeight
	) {
		MajorGridGeometry {
			requireGeometryExtents(innerWidth, innerHeight, bodyHeight, navigationWidth,
					contentWidth, navigationViewportHeight);
		}
	}

	/**
	 * Cycle is Disabled, then 1x, then each value from nextEmoteWarpingMultiplier up to 16x, then
	 * Disabled again. Disabling leaves the multiplier at 16; re-enabling resets it to 1.
	 */
	private void cycleAccessoryWarping() {
		if (!this.pendingAccessoryWarpedEmotesEnabled) {
			this.pendingAccessoryWarpedEmotesEnabled = true;
			this.pendingEmoteAccessoryWarpingMultiplier = 1;
		} else if (this.pendingEmoteAccessoryWarpingMultiplier == 16) {
			this.pendingAccessoryWarpedEmotesEnabled = false;
		} else {
			this.pendingEmoteAccessoryWarpingMultiplier = LocalClientSettingsStore.nextEmoteWarpingMultiplier(this.pendingEmoteAccessoryWarpingMultiplier);
		}
	}

	private void addCompatibilityWidgets(int left, int contentWidth) {
		// Stored as a factor from 0 to 3 and labelled as a percentage, so 1.5 is shown from 1.5 *
		// 100 = 150.
		this.addContentWidget(new SettingSlider(left, this.contentWidgetY(), contentWidth, "Female Gender emote physics",
				this.pendingIntensity, 0.0, 3.0, 0.01, value -> this.pendingIntensity = value,
				value -> SybevexSettingsScreen.formatNumber(value * 100.0) + "%"));
	}

	private void addAnimationWidgets(int left, int contentWidth) {
		int y = this.contentWidgetY();
		int rowStep = this.controlRowStep();
		// Stored in milliseconds and labelled in seconds, so 2500 ms is shown from 2500 / 1000 =
		// 2.5.
		this.addContentWidget(new SettingSlider(left, y, contentWidth, "Fade duration",
				this.pendingAnimationFadeMillis, 0.0, 5000.0, 50.0, value -> this.pendingAnimationFadeMillis = value,
				value -> SybevexSettingsScreen.formatNumber(value / 1000.0) + " seconds"));
		this.addContentWidget(new SettingSlider(left, y + rowStep, contentWidth, "State / idle buffer",
				this.pendingAnimationStateDelayMillis, 0.0, 1000.0, 50.0,
				value -> this.pendingAnimationStateDelayMillis = value,
				value -> SybevexSettingsScreen.formatNumber(value) + " ms"));
		// Range is 0 to 10000 ms in 100 ms steps, labelled in seconds like the fade slider.
		this.addContentWidget(new SettingSlider(left, y + rowStep * 2, contentWidth, "Falling activation",
				this.pendingFallDelayMillis, 0.0, 10000.0, 100.0, value -> this.pendingFallDelayMillis = value,
				value -> SybevexSettingsScreen.formatNumber(value / 1000.0) + " seconds"));
	}

	private void addEmoteWidgets(int left, int contentWidth) {
		int y = this.contentWidgetY();
		int gap = this.buttonGap();
		int rowStep = this.controlRowStep();
		// The option column is a layout fraction of the content width with a floor of 72. A width
		// of 400 at 0.25 gives 100, while 200 at 0.25 gives 50, which is raised to 72.
		int optionColumnWidth = Math.max(72, (int) Math.round(contentWidth * this.uiLayout.metrics().controlWidth()));
		this.addContentWidget(new SybevexAudienceSelector(left, y, contentWidth, this.buttonHeight(), optionColumnWidth,
				"Emotes", this.pendingEmoteAudience, mode -> {
					this.pendingEmoteAudience = mode;
					this.clearStatus();
					this.method_41843();
				}));
		this.addContentWidget(new SybevexAudienceSelector(left, y + rowStep, contentWidth, this.buttonHeight(), optionColumnWidth,
				"Accessories", this.pendingAccessoryAudience, mode -> {
					this.pendingAccessoryAudience = mode;
					this.clearStatus();
					this.method_41843();
				}));
		int lowerY = y + rowStep * 2;
		// Integer division can drop one unit. With a width of 301 and a gap of 4, each half is
		// 148, and the pair plus the gap spans 300.
		int halfWidth = (contentWidth - gap) / 2;
		this.addContentWidget(class_4185.method_46430(toggleLabel("Broadcast My Emotes", this.pendingBroadcastMyEmotes), button -> {
			this.pendingBroadcastMyEmotes = !this.pendingBroadcastMyEmotes;
			this.clearStatus();
			this.method_41843();
		}).method_46434(left, lowerY, contentWidth, this.buttonHeight()).method_46431());
		this.addContentWidget(class_4185.method_46430(class_2561.method_43470(playerBendSmoothnessLabel(this.pendingEmotePlayerWarpingMultiplier)), button -> {
			this.pendingEmotePlayerWarpingMultiplier = LocalClientSettingsStore.nextEmoteWarpingMultiplier(this.pendingEmotePlayerWarpingMultiplier);
			this.clearStatus();
			this.method_41843();
		}).method_46434(left, lowerY + rowStep, contentWidth, this.buttonHeight()).method_46431());
		this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Emote Accessory Warping: " +
				(this.pendingAccessoryWarpedEmotesEnabled ? this.pendingEmoteAccessoryWarpingMultiplier + "x" : "Disabled")), button -> {
					// Same Disabled, 1x up to 16x, Disabled cycle as cycleAccessoryWarping.
					if (!this.pendingAccessoryWarpedEmotesEnabled) {
						this.pendingAccessoryWarpedEmotesEnabled = true;
						this.pendingEmoteAccessoryWarpingMultiplier = 1;
					} else if (this.pendingEmoteAccessoryWarpingMultiplier == 16) {
						this.pendingAccessoryWarpedEmotesEnabled = false;
					} else {
						this.pendingEmoteAccessoryWarpingMultiplier = LocalClientSettingsStore.nextEmoteWarpingMultiplier(this.pendingEmoteAccessoryWarpingMultiplier);
					}
					this.clearStatus();
					this.method_41843();
				}).method_46434(left, lowerY + rowStep * 2, halfWidth, this.buttonHeight()).method_46431());
		this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Emote Morph Warping: " +
				(this.pendingAccessoryWarpedEmotesEnabled ? this.pendingEmoteMorphWarpingMultiplier + "x" : "Disabled")), button -> {
					this.cycleMorphWarping();
					this.clearStatus();
					this.method_41843();
				}).method_46434(left + halfWidth + gap, lowerY + rowStep * 2, halfWidth, this.buttonHeight()).method_46431());
		this.addContentWidget(new SettingSlider(left, lowerY + rowStep * 3, contentWidth, "Emote Actionbar",
				this.pendingEmoteActionbarDurationSeconds, 0.0, 61.0, 1.0, value -> this.pendingEmoteActionbarDurationSeconds = value,
				SybevexSettingsScreen::formatActionbarTime));
	}

	/**
	 * Accepts only 1, 2, 4, 8 and 16; any other multiplier throws. For example, 4 gives "Bend
	 * Smoothness: High (4x)".
	 */
	static String playerBendSmoothnessLabel(int multiplier) {
		return "Bend Smoothness: " + switch (multiplier) {
			case 1 -> "Standard";
			case 2 -> "Smooth";
			case 4 -> "High";
			case 8 -> "Very High";
			case 16 -> "Maximum";
			default -> throw new IllegalArgumentException("Unsupported player bend smoothness multiplier: " + multiplier);
		} + " (" + multiplier + "x)";
	}

	static LocalClientSettingsStore.EmotePerspective cycleEmotePerspective(
			LocalClientSettingsStore.EmotePerspective perspective
	) {
		return Objects.requireNonNull(perspective, "perspective").next();
	}

	static String emotePerspectiveLabel(LocalClientSettingsStore.EmotePerspective perspective) {
		return Objects.requireNonNull(perspective, "perspective").label();
	}

	static LocalClientSettingsStore.EmotePerspective defaultEmotePerspective() {
		return LocalClientSettingsStore.Snapshot.defaults().emotePerspective();
	}

	static boolean toggleWfgPhysicsFix(boolean enabled) {
		return !enabled;
	}

	static String wfgPhysicsFixLabel(boolean enabled) {
		return "WFG Physics Fix: " + (enabled ? "On" : "Off");
	}

	static boolean defaultWfgPhysicsFix() {
		return true;
	}

	/**
	 * Inverse of emoteRotateSpeedMultiplier over 1, 2, 4 and 8 only. Unlike bend smoothness, 16 is
	 * rejected here.
	 */
	static int emoteRotateSpeedSliderIndex(int multiplier) {
		return switch (multiplier) {
			case 1 -> 0;
			case 2 -> 1;
			case 4 -> 2;
			case 8 -> 3;
			default -> throw new IllegalArgumentException("Rotate speed must be 1x, 2x, 4x, or 8x");
		};
	}

	/**
	 * Rounds the slider position, clamps it to 0..3, then takes 2 to that power. 1.5 rounds to 2
	 * and gives 4x, 2.6 gives 8x, -1 clamps to 0 and gives 1x, and 9 clamps to 3 and gives 8x.
	 */
	static int emoteRotateSpeedMultiplier(double sliderIndex) {
		int snappedIndex = Math.max(0, Math.min(3, (int) Math.round(sliderIndex)));
		return 1 << snappedIndex;
	}

	private void addPreferenceWidgets(int left, int contentWidth) {
		int gap = this.buttonGap();
		int buttonWidth = (contentWidth - gap) / 2;
		int y = this.contentWidgetY() + 28;
		this.addContentWidget(class_4185.method_46430(toggleLabel("Invert Camera X", this.pendingInvertPreviewX), button -> {
			this.pendingInvertPreviewX = !this.pendingInvertPreviewX;
			this.clearStatus();
			this.method_41843();
		}).method_46434(left, y, buttonWidth, this.buttonHeight()).method_46431());
		this.addContentWidget(class_4185.method_46430(toggleLabel("Invert Camera Y", this.pendingInvertPreviewY), button -> {
			this.pendingInvertPreviewY = !this.pendingInvertPreviewY;
			this.clearStatus();
			this.method_41843();
		}).method_46434(left + buttonWidth + gap, y, buttonWidth, this.buttonHeight()).method_46431());
	}

	private void addBackgroundWidgets(int left, int contentWidth) {
		int gap = this.buttonGap();
		// Four equal columns with three gaps. The middle button spans two columns but not the gap
		// between them, so the row ends one gap short. A width of 400 and a gap of 4 give 97, 194
		// and 97, with the right edge at 396.
		int smallWidth = (contentWidth - gap * 3) / 4;
		int changeWidth = smallWidth * 2;
		int y = this.contentWidgetY();
		this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Page: " + this.backgroundPage.key()), button -> {
			this.backgroundPage = this.backgroundPage.next();
			this.method_41843();
		}).method_46434(left, y, smallWidth, this.buttonHeight()).method_46431());
		this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Change Background Scene"), button -> this.chooseBackgroundScene())
				.method_46434(left + smallWidth + gap, y, changeWidth, this.buttonHeight()).method_46431());
		this.addContentWidget(class_4185.method_46430(class_2561.method_43470("Use Default"), button -> this.clearBackgroundScene())
				.method_46434(left + smallWidth + changeWidth + gap * 2, y, smallWidth, this.buttonHeight()).method_46431());
	}

	private void addFooterButtons() {
		FooterGeometry geometry = currentFooterGeometry();
		// Widths and height are rounded and kept at least 1 even when the geometry yields zero.
		// Both footer buttons are created at the origin; only their sizes come from the footer
		// geometry here.
		int buttonHeight = Math.max(1, (int) Math.round(responsiveTokens.footer().actionHeightY()));
		this.resetButton = new FooterActionButton(0, 0, Math.max(1, (int) Math.round(geometry.resetWidth())),
				buttonHeight, this.field_22793, class_2561.method_43470("Reset Category"), false,
				button -> this.resetCategory());
		this.resetButton.field_22763 = this.category != null || this.uiLayout.redesigned()
				|| this.selectedSectionId.equals("rich_presence");
		this.method_37063(this.resetButton);
		this.saveButton = this.method_37063(new FooterActionButton(0, 0,
				Math.max(1, (int) Math.round(geometry.saveWidth())), buttonHeight, this.field_22793,
				class_2561.method_43470("Save & Done"), true, button -> this.saveAndClose()));
	}

	@Override protected int retainedScrimArgb() { return settingsScrimArgb(); }
	@Override protected UiTheme retainedTheme() { return settingsTheme; }
	/**
	 * A fresh rect copied from the current frame tokens, so it follows any re-resolved tokens.
	 */
	@Override protected UiRect retainedViewport() {
		var frame = responsiveTokens.frame();
		return new UiRect(frame.x(), frame.y(), frame.width(), frame.height());
	}
	@Override protected WardrobeUiScale.Viewport retainedCanvas() { return viewport(); }

	@Override
	protected UiNode retainedRoot() {
		// Header and footer geometry are computed first because the major grid needs both heights
		// to derive the navigation viewport height.
		UiRect panel = retainedViewport();
		var shell = responsiveTokens.shell();
		var header = responsiveTokens.header();
		var rail = responsiveTokens.rail();
		double sidebarFraction = rail.fraction();
		double navigationGap = rail.itemGapY();
		List<UiNode> navigationCategories = retainedNavigationCategories();
		List<UiNode> navigationUtilities = retainedNavigationUtilities();
		// Compact navigation lists the categories first and then the utilities. It is sized up
		// front to hold both.
		List<UiNode> compactNavigation = new ArrayList<>(navigationCategories.size()
				+ navigationUtilities.size());
		compactNavigation.addAll(navigationCategories);
		compactNavigation.addAll(navigationUtilities);
		HeaderGeometry headerGeometry = currentHeaderGeometry();
		FooterGeometry footerGeometry = currentFooterGeometry();
		MajorGridGeometry geometry = majorGridGeometry(panel, responsiveTokens,
				headerGeometry.height(), footerGeometry.height());
		// Column of header, body and footer. The body row grows to take the height the header and
		// footer leave, and splits into navigation and content.
		return UiComponents.panel(retainedId("panel"), LayoutSpec.builder(LayoutDirection.COLUMN)
				.percentSize(1, 1).padding(new Insets(shell.rootInsetY(), shell.rootInsetX(),
						shell.rootInsetY(), shell.rootInsetX()))
				.gap(shell.rowGapY()).build(), PANEL_STYLE, retainedHeader(header, headerGeometry),
				UiComponents.panel(retainedId("body"), LayoutSpec.builder(LayoutDirection.ROW)
						.preferredSize(-1.0, 0).grow(1.0).gap(shell.bodyGapX()).build(),
						UiStyle.none(),
						retainedNavigation(sidebarFraction, navigationCategories, navigationUtilities,
								compactNavigation, geometry.navigationViewportHeight(), navigationGap),
						retainedContent()),
				retainedFooter(sidebarFraction, footerGeometry));
	}
	private UiNode retainedHeader(SettingsUiResponsiveTokens.Header header, HeaderGeometry geometry) {
		return UiComponents.panel(retainedId("header"), LayoutSpec.builder(LayoutDirection.COLUMN)
				.preferredSize(-1.0, geometry.height()).gap(responsiveTokens.shell().rowGapY()).build(), HEADER_BAND_STYLE,
				UiComponents.panel(retainedId("header/primary-row"), LayoutSpec.builder(LayoutDirection.ROW)
						.preferredSize(-1.0, header.heightY()).gap(header.actionGapX())
						.build(), UiStyle.none(),
						this.retainedHeaderIdentity(header),
						UiComponents.button(retainedId("title-action"), geometry.visibleTitle(), LayoutSpec.builder(LayoutDirection.COLUMN)
								.preferredSize(geometry.visibleTitleWidth(),
										header.heightY()).build(), HEADER_TITLE_STYLE, () -> {
											// The title reacts only when dev mode is available. It
											// then replaces the status with a non-error message.
											if (SybevexDevMode.available()) { this.status = SybevexDevMode.clickSettingsLogo(this.field_22787); this.statusError = false; }
										}),
						UiComponents.panel(retainedId("header/actions"), LayoutSpec.builder(LayoutDirection.OVERLAY)
								.preferredSize(0, header.heightY()).grow(1.0).build(),
								UiStyle.none(), retainedHeaderActions(header, geometry, SybevexBuildProfile.development()))),
				UiComponents.panel(retainedId("header/search-row"), LayoutSpec.builder(LayoutDirection.ROW)
						.preferredSize(-1.0, header.actionHeightY()).build(), UiStyle.none(),
						// The search field track is sized by the rail fraction.
						UiComponents.panel(retainedId("header/rail-track"), LayoutSpec.builder(LayoutDirection.ROW)
								.percentSize(responsiveTokens.rail().fraction(), 1).build(),
								UiStyle.none(), this.retainedSearchField(header, geometry))));
	}

	/**
	 * The close slot is always square at the action height. In development a lock slot is placed
	 * before it, and the preferred width grows by the lock width plus one gap. An action height of
	 * 20, a lock width of 24 and a gap of 4 give 48.
	 */
	static UiNode retainedHeaderActions(
			SettingsUiResponsiveTokens.Header header,
			HeaderGeometry geometry,
			boolean development
	) {
		UiNode close = slot(CLOSE_SLOT_ID, header.actionHeightY(), header.actionHeightY());
		return UiComponents.panel(retainedId("header/action-buttons"), LayoutSpec.builder(LayoutDirection.ROW)
				.preferredSize(header.actionHeightY()
						+ (development ? geometry.lockWidth() + header.actionGapX() : 0),
						header.actionHeightY()).alignment(LayoutAlignment.END, LayoutAlignment.CENTER)
				.gap(header.actionGapX()).build(), UiStyle.none(),
				development
						? new UiNode[] {
								slot(LOCK_SLOT_ID, header.actionHeightY(), geometry.lockWidth()),
								close }
						: new UiNode[] { close });
	}

	private UiNode retainedHeaderIdentity(SettingsUiResponsiveTokens.Header header) {
		List<UiNode> nodes = new ArrayList<>();
		// The version text width is scaled by the rail text scale and rounded up to whole units,
		// so a width of 53 at 0.75 becomes 39.75 and then 40.
		double versionWidth = Math.ceil(this.field_22793.method_1727(runtimeModLabel)
				* runtimeRailGeometry(header.heightY()).textScale());
		nodes.add(slot(HEADER_VERSION_SLOT_ID, header.heightY(), versionWidth));
		return UiComponents.panel(retainedId("header/identity"), LayoutSpec.builder(LayoutDirection.ROW)
				.preferredSize(0, header.heightY()).grow(1)
				.alignment(LayoutAlignment.START, LayoutAlignment.CENTER)
				.gap(header.actionGapX()).build(), UiStyle.none(), nodes.toArray(UiNode[]::new));
	}

}
