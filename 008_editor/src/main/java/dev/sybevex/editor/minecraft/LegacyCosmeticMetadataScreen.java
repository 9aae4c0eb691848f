/*
 * Collects a project ID, names, description, tags, body slot and arm fit for a raw .bbmodel over a
 * details page and a model page, then passes an immutable Submission and the source path to a
 * SaveHandler on a background executor. Layout comes from a retained node tree built in
 * retainedRoot, whose slot identifiers mark where each widget goes; afterRetainedLayout reads
 * those bounds and moves the live widgets created in method_25426 onto them. The mutable fields
 * page, saving, publishedPath and status decide both the tree and which widgets get built, and
 * page changes and save results are followed by a call to method_41843. A generation counter ties
 * each save to this screen, so results that arrive after method_25432 has run, or after another
 * screen became current, are dropped.
 */
package dev.sybevex.editor.minecraft;

import dev.sybevex.core.Identifier;
import dev.sybevex.editor.core.CosmeticModelVariant;
import dev.sybevex.editor.core.CosmeticPreviewCamera;
import dev.sybevex.editor.minecraft.ui.FabricRetainedUiScreen;
import dev.sybevex.editor.minecraft.ui.MenuUiRuntime;
import dev.sybevex.ui.api.Insets;
import dev.sybevex.ui.api.LayoutAlignment;
import dev.sybevex.ui.api.LayoutDirection;
import dev.sybevex.ui.api.LayoutSpec;
import dev.sybevex.ui.api.UiComponents;
import dev.sybevex.ui.api.UiNode;
import dev.sybevex.ui.api.UiRect;
import dev.sybevex.ui.api.UiStyle;
import dev.sybevex.ui.engine.UiFrame;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;

/**
 * A two-page form that collects metadata for a .bbmodel not exported with the Sybevex plugin. It
 * hands the file to SaveHandler off-thread and opens the screen from destinationFactory with the
 * saved path.
 */
public final class LegacyCosmeticMetadataScreen extends FabricRetainedUiScreen {
    /**
     * Called on a background executor with the absolute, normalized source path; it must return
     * the path of the written package, because save turns a null result into a failure, and any
     * exception it throws becomes the on-screen error.
     */
    @FunctionalInterface
    public interface SaveHandler {
        Path save(Path rawBbmodel, Submission submission) throws Exception;
    }

    /**
     * Immutable snapshot of the form, taken in save before the background work starts, so edits
     * made while saving cannot reach the handler.
     */
    public record Submission(
            String projectId,
            String displayName,
            String creatorName,
            String description,
            List<String> tags,
            List<String> bodySlots,
            CosmeticModelVariant modelVariant,
            CosmeticPreviewCamera previewCamera
    ) {
        /**
         * List.copyOf both copies the lists and rejects null lists or null tags; the two variant
         * fields are checked explicitly because nothing else here would catch a null.
         */
        public Submission {
            tags = List.copyOf(tags);
            bodySlots = List.copyOf(bodySlots);
            Objects.requireNonNull(modelVariant, "modelVariant");
            Objects.requireNonNull(previewCamera, "previewCamera");
        }
    }

    /**
     * Only ARMS leads to the extra arm-width questions; every other slot resolves to UNIVERSAL in
     * resolvedModelVariant.
     */
    enum BodySlot {
        HEAD("sybevex:slot/head", "Head"),
        BODY("sybevex:slot/body", "Body / torso"),
        BACK("sybevex:slot/back", "Back"),
        ARMS("sybevex:slot/arms", "Arms"),
        LEGS("sybevex:slot/legs", "Legs"),
        MULTI("sybevex:slot/multi", "Multiple areas");

        /**
         * Stored in the Submission as the single entry of bodySlots.
         */
        private final String id;
        private final class_2561 label;

        /**
         * The label text is built once per constant and reused by the cycling button.
         */
        BodySlot(String id, String label) {
            this.id = id;
            this.label = class_2561.method_43470(label);
        }

        String id() {
            return id;
        }

        class_2561 label() {
            return label;
        }
    }

    /**
     * DETAILS comes first; MODEL is reached only through nextPage and left through the Back
     * button.
     */
    private enum Page {
        DETAILS,
        MODEL
    }

    /**
     * Names each text input, so a validation failure can color and focus the matching box.
     */
    private enum Field {
        PROJECT_ID,
        DISPLAY_NAME,
        CREATOR_NAME,
        DESCRIPTION,
        TAGS
    }

    /**
     * Edit colors for the text boxes: colorField paints the failing field with ERROR and every
     * other box with TEXT.
     */
    private static final int TEXT = -1577745;
    private static final int ERROR = -1016712;
    /**
     * Each slot identifier is used twice, in the node tree from retainedRoot and in
     * afterRetainedLayout, which reads its laid-out bounds; the two uses must stay in step or a
     * widget is left unplaced.
     */
    private static final Identifier PROJECT_ID_SLOT = id("legacy-metadata/project-id");
    private static final Identifier DISPLAY_NAME_SLOT = id("legacy-metadata/display-name");
    private static final Identifier CREATOR_NAME_SLOT = id("legacy-metadata/creator-name");
    private static final Identifier DESCRIPTION_SLOT = id("legacy-metadata/description");
    private static final Identifier TAGS_SLOT = id("legacy-metadata/tags");
    private static final Identifier BODY_SLOT = id("legacy-metadata/body-slot");
    private static final Identifier ARM_VARIANT_SLOT = id("legacy-metadata/arm-variant");
    private static final Identifier OTHER_BODY_SLOT = id("legacy-metadata/other-body");
    private static final Identifier FOOTER_ONE_SLOT = id("legacy-metadata/footer-one");
    private static final Identifier FOOTER_TWO_SLOT = id("legacy-metadata/footer-two");
    private static final Identifier FOOTER_THREE_SLOT = id("legacy-metadata/footer-three");
    private static final UiStyle PANEL_STYLE = new UiStyle(
            "color.surface",
            "color.text",
            "typography.body",
            "metric.radius.large",
            "metric.shadow.soft",
            true,
            0.97d
    );
    private static final UiStyle FIELD_STYLE = new UiStyle(
            "color.surface.raised",
            "color.text",
            "typography.body",
            "metric.radius.small",
            null,
            true,
            0.78d
    );
    private static final UiStyle HEADING_STYLE = textStyle("color.text", "typography.heading");
    private static final UiStyle MUTED_STYLE = textStyle("color.text.muted", "typography.body");
    private static final UiStyle WARNING_STYLE = textStyle("color.presence.idle", "typography.body");
    /**
     * A namespace of 1 to 64 characters, a colon, then a path of 1 to 127 characters, each part
     * starting with a lowercase letter or digit; local:my_cool_hat matches, while Local:hat or
     * local: does not. The pattern alone allows up to 192 characters, so validateDetails also caps
     * the length at 128.
     */
    private static final Pattern PROJECT_ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}:[a-z0-9][a-z0-9._/-]{0,126}");
    /**
     * One tag is 1 to 24 characters and starts with a lowercase letter or digit.
     */
    private static final Pattern TAG = Pattern.compile("[a-z0-9][a-z0-9._-]{0,23}");

    private final class_437 cancelTarget;
    /**
     * Made absolute and normalized once in the constructor; this exact path is passed to the save
     * handler.
     */
    private final Path source;
    private final SaveHandler saveHandler;
    /**
     * Receives the normalized saved path and supplies the screen shown after a successful save.
     */
    private final Function<Path, class_437> destinationFactory;
    private final String sourceLabel;
    /**
     * page, saving and publishedPath together decide which widgets method_25426 builds and which
     * nodes retainedRoot returns.
     */
    private Page page = Page.DETAILS;
    /**
     * Form values live in these fields rather than in the widgets, so they survive widget rebuilds
     * and page switches.
     */
    private String projectId;
    private String displayName;
    private String creatorName = "";
    private String description = "";
    private String tags = "";
    /**
     * With the default BODY slot the saved variant is UNIVERSAL; the WIDE default only matters
     * once ARMS is chosen.
     */
    private BodySlot bodySlot = BodySlot.BODY;
    private CosmeticModelVariant intendedArmVariant = CosmeticModelVariant.WIDE;
    private boolean supportsOtherBodyType;
    /**
     * Each method_25426 run resets these to null; a null reference means the widget belongs to a
     * page not currently shown, and place, colorField and focus all skip it.
     */
    private class_342 projectIdBox;
    private class_342 displayNameBox;
    private class_342 creatorNameBox;
    private class_342 descriptionBox;
    private class_342 tagsBox;
    private class_5676<BodySlot> bodySlotButton;
    private class_5676<CosmeticModelVariant> armVariantButton;
    private class_5676<Boolean> otherBodyButton;
    private class_4185 footerOneButton;
    private class_4185 footerTwoButton;
    private class_4185 footerThreeButton;
    /**
     * statusError selects the error style and lets refreshValidation replace this text as the user
     * types; while it is false, typing leaves the informational status alone.
     */
    private String status = "Complete these details before converting the file.";
    private boolean statusError;
    private boolean saving;
    /**
     * Non-null only after the handler succeeded; from then on only the return button is built and
     * save refuses to run again.
     */
    private Path publishedPath;
    /**
     * Incremented on each save and in method_25432; completeSave compares it with the value
     * captured when its save began and ignores results from any other generation.
     */
    private long lifecycleGeneration;

    public LegacyCosmeticMetadataScreen(
            class_437 cancelTarget,
            Path rawBbmodel,
            SaveHandler saveHandler,
            Function<Path, class_437> destinationFactory
    ) {
        super(class_2561.method_43470("Convert legacy Blockbench cosmetic"), cancelTarget);
        this.cancelTarget = Objects.requireNonNull(cancelTarget, "cancelTarget");
        this.source = Objects.requireNonNull(rawBbmodel, "rawBbmodel").toAbsolutePath().normalize();
        this.saveHandler = Objects.requireNonNull(saveHandler, "saveHandler");
        this.destinationFactory = Objects.requireNonNull(destinationFactory, "destinationFactory");
        // The default name and ID come from the file name: My Cool Hat.bbmodel gives display name
        // My Cool Hat and project ID local:my_cool_hat. normalizedPath stops at 122 characters, so
        // the ID is at most 6 + 122 = 128 characters.
        sourceLabel = safeFileName(source);
        displayName = defaultDisplayName(sourceLabel);
        projectId = "local:" + normalizedPath(displayName);
    }

    @Override
    protected void method_25426() {
        // Every reference is cleared first so widgets from a previous page stay out of place,
        // colorField and focus; only the ones re-created below become non-null again.
        projectIdBox = null;
        displayNameBox = null;
        creatorNameBox = null;
        descriptionBox = null;
        tagsBox = null;
        bodySlotButton = null;
        armVariantButton = null;
        otherBodyButton = null;
        footerOneButton = null;
        footerTwoButton = null;
        footerThreeButton = null;
        // After a successful save only the return footer is built, and validation coloring is
        // skipped because no text boxes exist.
        if (publishedPath != null) {
            addFooterWidgets();
            return;
        }
        if (page == Page.DETAILS) {
            addDetailWidgets();
        } else {
            addModelWidgets();
        }
        addFooterWidgets();
        // Colors the freshly created boxes from the current values without narrating.
        refreshValidation(false);
        // Re-applies the disabled state to the newly created widgets while a save is still
        // running, so the form cannot be submitted twice.
        if (saving) {
            setControlsActive(false);
        }
    }

    @Override
    protected UiNode retainedRoot() {
        // The status line uses the error color only while statusError is set.
        UiStyle statusStyle = statusError ? textStyle("color.presence.dnd", "typography.body") : MUTED_STYLE;
        // Children stack as title, two warnings, source, step, page content, status and footer;
        // contentNode and footerNode pick the slots that match the widgets method_25426 created
        // for the same state.
        return UiComponents.panel(
                id("legacy-metadata/panel"),
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .percentSize(0.90d, 0.90d)
                        .minimumSize(340d, 320d)
                        .maximumSize(920d, 640d)
                        .padding(Insets.all(14d))
                        .gap(6d)
                        .alignment(LayoutAlignment.CENTER, LayoutAlignment.CENTER)
                        .build(),
                PANEL_STYLE,
                text("legacy-metadata/title", field_22785.getString(), 27d, HEADING_STYLE),
                text(
                        "legacy-metadata/warning-origin",
                        "Warning: this .bbmodel was not exported with the Sybevex Blockbench plugin.",
                        18d,
                        WARNING_STYLE
                ),
                text(
                        "legacy-metadata/warning-copy",
                        "Save creates a new .sybevex copy and keeps the .bbmodel unchanged.",
                        18d,
                        WARNING_STYLE
                ),
                text("legacy-metadata/source", "Source: " + sourceLabel, 17d, MUTED_STYLE),
                text("legacy-metadata/step", stepLabel(), 17d, MUTED_STYLE),
                contentNode(),
                text("legacy-metadata/status", status, 24d, statusStyle),
                footerNode()
        );
    }

    @Override
    protected void afterRetainedLayout(UiFrame frame) {
        // Each widget is moved onto the bounds of its slot node; place does nothing when the
        // widget is null or the slot is absent from the current tree, as with the arm controls on
        // a non-ARMS page.
        place(projectIdBox, retainedHost().bounds(PROJECT_ID_SLOT));
        place(displayNameBox, retainedHost().bounds(DISPLAY_NAME_SLOT));
        place(creatorNameBox, retainedHost().bounds(CREATOR_NAME_SLOT));
        place(descriptionBox, retainedHost().bounds(DESCRIPTION_SLOT));
        place(tagsBox, retainedHost().bounds(TAGS_SLOT));
        place(bodySlotButton, retainedHost().bounds(BODY_SLOT));
        place(armVariantButton, retainedHost().bounds(ARM_VARIANT_SLOT));
        place(otherBodyButton, retainedHost().bounds(OTHER_BODY_SLOT));
        place(footerOneButton, retainedHost().bounds(FOOTER_ONE_SLOT));
        place(footerTwoButton, retainedHost().bounds(FOOTER_TWO_SLOT));
        place(footerThreeButton, retainedHost().bounds(FOOTER_THREE_SLOT));
    }

    @Override
    public class_2561 method_25435() {
        // The returned text repeats both warnings and ends with the current status, so it carries
        // the latest progress or error message.
        return class_2561.method_43470(
                "Convert legacy Blockbench cosmetic. Warning: this model was not exported with the Sybevex Blockbench plugin. "
                        + "Some anchors, textures, or animations might be broken. Save creates a new .sybevex copy in the "
                        + "developer cosmetics folder and keeps the original .bbmodel unchanged. "
                        + status
        );
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // The Cancel and return buttons route through here; while a save is running the request is
        // ignored and the screen stays open.
        if (saving) {
            return;
        }
        field_22787.method_1507(cancelTarget);
    }

    @Override
    public void method_25432() {
        // Bumping the generation makes any in-flight save result stale, so completeSave returns
        // without changing state or switching screens.
        lifecycleGeneration++;
        saving = false;
        super.method_25432();
    }

    private void addDetailWidgets() {
        // Each maximum length matches the limit checked in validateDetails; tags allow 199
        // characters, exactly eight 24-character tags joined by seven commas (8 * 24 + 7).
        projectIdBox = addTextBox("Project ID", "creator:cosmetic_name", projectId, 128, value -> projectId = value);
        displayNameBox = addTextBox("Display name", "Cosmetic name", displayName, 64, value -> displayName = value);
        creatorNameBox = addTextBox("Creator name", "Public credit", creatorName, 64, value -> creatorName = value);
        descriptionBox = addTextBox(
                "Description",
                "Short public description (optional)",
                description,
                512,
                value -> description = value
        );
        tagsBox = addTextBox("Tags", "lowercase, comma-separated", tags, 199, value -> tags = value);
    }

    private void addModelWidgets() {
        // Widgets are created at a placeholder position and size; afterRetainedLayout moves and
        // sizes them onto their slot bounds.
        bodySlotButton = method_37063(class_5676.method_32606(BodySlot::label)
                .method_32619(bodySlot)
                .method_32624(BodySlot.values())
                .method_32617(
                        0,
                        0,
                        1,
                        20,
                        class_2561.method_43470("Body slot"),
                        (button, selected) -> {
                            // Changing the slot updates the fit message and calls method_41843 so
                            // the arm questions are built only when ARMS is selected.
                            bodySlot = selected;
                            status = modelFitStatus();
                            method_41843();
                        }
                ));
        // Only ARMS needs the arm-width and compatibility buttons; the other slots always save as
        // UNIVERSAL.
        if (!asksForBodyModel(bodySlot)) {
            return;
        }
        // UNIVERSAL is not offered in this button; it results from answering Yes to the next
        // question, through resolvedModelVariant.
        armVariantButton = method_37063(class_5676.method_32606(LegacyCosmeticMetadataScreen::modelVariantLabel)
                .method_32619(intendedArmVariant)
                .method_32624(CosmeticModelVariant.WIDE, CosmeticModelVariant.SLIM)
                .method_32617(
                        0,
                        0,
                        1,
                        20,
                        class_2561.method_43470("Intended player model"),
                        (button, selected) -> intendedArmVariant = selected
                ));
        otherBodyButton = method_37063(class_5676
                .method_32606((Boolean value) -> class_2561.method_43470(value ? "Yes" : "No"))
                .method_32619(supportsOtherBodyType)
                .method_32624(false, true)
                .method_32617(
                        0,
                        0,
                        1,
                        20,
                        class_2561.method_43470("Also supports the other body type"),
                        (button, selected) -> supportsOtherBodyType = selected
                ));
    }

    /**
     * The buttons built here must match the slots footerNode lays out: one after publishing, two
     * on the details page and three on the model page.
     */
    private void addFooterWidgets() {
        if (publishedPath != null) {
            footerOneButton = method_37063(
                    class_4185.method_46430(class_2561.method_43470("Return to wardrobe"), button -> method_25419())
                            .method_46434(0, 0, 1, 20)
                            .method_46431()
            );
            return;
        }
        if (page == Page.DETAILS) {
            footerOneButton = method_37063(
                    class_4185.method_46430(class_2561.method_43470("Cancel"), button -> method_25419())
                            .method_46434(0, 0, 1, 20)
                            .method_46431()
            );
            footerTwoButton = method_37063(
                    class_4185.method_46430(class_2561.method_43470("Next: slot & fit"), button -> nextPage())
                            .method_46434(0, 0, 1, 20)
                            .method_46431()
            );
            return;
        }
        footerOneButton = method_37063(
                class_4185.method_46430(class_2561.method_43470("Back"), button -> setPage(Page.DETAILS))
                        .method_46434(0, 0, 1, 20)
                        .method_46431()
        );
        footerTwoButton = method_37063(
                class_4185.method_46430(class_2561.method_43470("Cancel"), button -> method_25419())
                        .method_46434(0, 0, 1, 20)
                        .method_46431()
        );
        footerThreeButton = method_37063(
                class_4185.method_46430(class_2561.method_43470("Save .sybevex"), button -> save())
                        .method_46434(0, 0, 1, 20)
                        .method_46431()
        );
    }

    /**
     * Creates a box pre-filled with the stored value; every edit writes back through the responder
     * and revalidates, so the field colors follow the text.
     */
    private class_342 addTextBox(
            String narrationLabel,
            String hint,
            String value,
            int maximumLength,
            Consumer<String> responder
    ) {
        class_342 box = new class_342(field_22793, 0, 0, 1, 20, class_2561.method_43470(narrationLabel));
        box.method_1880(maximumLength);
        box.method_47404(class_2561.method_43470(hint));
        box.method_1852(value);
        box.method_1863(updated -> {
            responder.accept(updated);
            refreshValidation(false);
        });
        return method_37063(box);
    }

    /**
     * The model page is reached only with valid details; otherwise the first failure is shown,
     * narrated and focused.
     */
    private void nextPage() {
        Validation validation = validateDetails();
        if (validation != null) {
            showValidation(validation, true);
            focus(validation.field());
            return;
        }
        setPage(Page.MODEL);
    }

    /**
     * Clears the error flag so a message from the previous page does not carry over.
     */
    private void setPage(Page nextPage) {
        page = nextPage;
        statusError = false;
        status = nextPage == Page.DETAILS
                ? "Complete these details before converting the file."
                : modelFitStatus();
        method_41843();
    }

    /**
     * Ignored while a save is pending or after one succeeded, so repeated clicks start at most one
     * save.
     */
    private void save() {
        if (saving || publishedPath != null) {
            return;
        }
        // Details are checked again because Back lets the user edit them after passing nextPage; a
        // failure jumps back to the details page.
        Validation validation = validateDetails();
        if (validation != null) {
            setPage(Page.DETAILS);
            showValidation(validation, true);
            focus(validation.field());
            return;
        }
        // All values are read here on the calling thread; the body slot becomes a one-entry list
        // and the variant comes from resolvedModelVariant.
        Submission submission = new Submission(
                projectId,
                displayName,
                creatorName,
                description,
                parsedTags(),
                List.of(bodySlot.id()),
                resolvedModelVariant(bodySlot, intendedArmVariant, supportsOtherBodyType),
                CosmeticPreviewCamera.DEFAULT
        );
        saving = true;
        // The captured generation lets completeSave recognize results that belong to an earlier
        // save or to a screen already removed.
        long generation = ++lifecycleGeneration;
        statusError = false;
        status = "Saving and validating the cosmetic package...";
        setControlsActive(false);
        // The handler runs on the class_156.method_18349 executor; checked exceptions and a null
        // result are wrapped in CompletionException, and the outcome is handed to completeSave on
        // field_44944.
        CompletableFuture.supplyAsync(() -> {
            try {
                return Objects.requireNonNull(saveHandler.save(source, submission), "Save handler returned no saved package path");
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }, class_156.method_18349()).whenCompleteAsync(
                (savedPath, failure) -> completeSave(generation, savedPath, failure),
                field_44944
        );
    }

    /**
     * Returns silently for a stale generation or when this screen is no longer current. On success
     * the saved path is stored before the destination is built, so if destinationFactory throws or
     * returns null, failReopen can still name the saved file.
     */
    private void completeSave(long generation, Path savedPath, Throwable failure) {
        if (generation != lifecycleGeneration || field_22787.field_1755 != this) {
            return;
        }
        if (failure == null) {
            publishedPath = savedPath.toAbsolutePath().normalize();
            saving = false;
            try {
                class_437 destination = Objects.requireNonNull(
                        destinationFactory.apply(publishedPath),
                        "Destination factory returned no screen"
                );
                field_22787.method_1507(destination);
            } catch (RuntimeException exception) {
                failReopen(exception);
            }
            return;
        }
        // rootCause strips the CompletionException wrappers so the handler's own message is shown.
        failSave("Could not save: ", rootCause(failure));
    }

    /**
     * Returns the form to an editable state so the user can correct the problem and save again.
     */
    private void failSave(String prefix, Exception failure) {
        saving = false;
        statusError = true;
        status = prefix + safeMessage(failure);
        setControlsActive(true);
        method_37064(true);
    }

    /**
     * saving is already false and publishedPath stays set, so the rebuilt screen offers only the
     * return button while the status names the saved file.
     */
    private void failReopen(Exception failure) {
        statusError = true;
        status = "Saved at " + safeFileName(publishedPath)
                + ", but wardrobe could not reopen: " + safeMessage(failure);
        method_41843();
        method_37064(true);
    }

    /**
     * Only children that are class_339 instances are toggled; the stored form values are
     * untouched.
     */
    private void setControlsActive(boolean active) {
        method_25396().forEach(child -> {
            if (child instanceof class_339 widget) {
                widget.field_22763 = active;
            }
        });
    }

    /**
     * Runs on every keystroke. The status changes only while an error is already shown: it follows
     * the current failure, or becomes a success or fit message once everything passes.
     */
    private void refreshValidation(boolean narrate) {
        Validation validation = validateDetails();
        colorField(projectIdBox, validation, Field.PROJECT_ID);
        colorField(displayNameBox, validation, Field.DISPLAY_NAME);
        colorField(creatorNameBox, validation, Field.CREATOR_NAME);
        colorField(descriptionBox, validation, Field.DESCRIPTION);
        colorField(tagsBox, validation, Field.TAGS);
        if (validation == null) {
            if (statusError) {
                statusError = false;
                status = page == Page.DETAILS
                        ? "Details look valid. Continue to slot and compatibility."
                        : modelFitStatus();
            }
            return;
        }
        if (statusError) {
            status = validation.message();
        }
        if (narrate) {
            method_37064(true);
        }
    }

    /**
     * Sets the error flag before refreshing, so the message stays visible and later edits keep
     * updating it.
     */
    private void showValidation(Validation validation, boolean narrate) {
        statusError = true;
        status = validation.message();
        refreshValidation(narrate);
    }

    /**
     * Checks fields in display order and returns only the first failure, or null when all pass;
     * the description may be empty but must be trimmed, at most 512 characters and free of control
     * characters.
     */
    private Validation validateDetails() {
        // The length test is needed because the pattern alone accepts up to 192 characters.
        if (projectId.length() > 128 || !PROJECT_ID.matcher(projectId).matches()) {
            return new Validation(
                    Field.PROJECT_ID,
                    "Project ID must be lowercase namespace:path, at most 128 characters."
            );
        }
        Validation displayValidation = validateRequiredText(
                Field.DISPLAY_NAME,
                "Display name",
                displayName,
                64
        );
        if (displayValidation != null) {
            return displayValidation;
        }
        Validation creatorValidation = validateRequiredText(
                Field.CREATOR_NAME,
                "Creator name",
                creatorName,
                64
        );
        if (creatorValidation != null) {
            return creatorValidation;
        }
        if (!description.equals(description.strip()) || description.length() > 512 || containsControl(description)) {
            return new Validation(
                    Field.DESCRIPTION,
                    "Description must be at most 512 characters with no leading or trailing spaces."
            );
        }
        try {
            parsedTags();
        } catch (IllegalArgumentException exception) {
            return new Validation(Field.TAGS, exception.getMessage());
        }
        return null;
    }

    /**
     * For example " Hat" fails because of its leading space, and a 65-character name fails against
     * a 64 maximum.
     */
    private static Validation validateRequiredText(
            Field field,
            String label,
            String value,
            int maximumLength
    ) {
        if (value.isBlank() || !value.equals(value.strip()) || value.length() > maximumLength || containsControl(value)) {
            return new Validation(
                    field,
                    label + " must be non-blank, trimmed, and at most " + maximumLength + " characters."
            );
        }
        return null;
    }

    /**
     * Throws IllegalArgumentException with a user-facing message, which validateDetails turns into
     * a TAGS failure; save only calls it after validation has passed.
     */
    private List<String> parsedTags() {
        if (tags.isBlank()) {
            return List.of();
        }
        // The -1 limit keeps trailing empty entries, so "hat," yields an empty tag that fails the
        // pattern instead of being dropped.
        String[] values = tags.split(",", -1);
        // Counted before trimming, so nine entries fail even when some are empty.
        if (values.length > 8) {
            throw new IllegalArgumentException("Use no more than eight comma-separated tags.");
        }
        // Insertion order is kept; "hat, red ,hat" strips to hat, red, hat and fails on the second
        // hat.
        Set<String> unique = new LinkedHashSet<>();
        for (String value : values) {
            String tag = value.strip();
            if (!TAG.matcher(tag).matches()) {
                throw new IllegalArgumentException(
                        "Tags must be unique lowercase words using letters, numbers, dot, dash, or underscore."
                );
            }
            if (!unique.add(tag)) {
                throw new IllegalArgumentException("Remove duplicate tags before saving.");
            }
        }
        return List.copyOf(unique);
    }

    /**
     * Does nothing when the box for the field was not built, as on the model page.
     */
    private void focus(Field field) {
        class_342 target = switch (field) {
            case PROJECT_ID -> projectIdBox;
            case DISPLAY_NAME -> displayNameBox;
            case CREATOR_NAME -> creatorNameBox;
            case DESCRIPTION -> descriptionBox;
            case TAGS -> tagsBox;
        };
        if (target != null) {
            method_25395(target);
        }
    }

    /**
     * Because validateDetails stops at the first failure, at most one box is colored as an error
     * at a time.
     */
    private static void colorField(class_342 box, Validation validation, Field field) {
        if (box != null) {
            box.method_1868(validation != null && validation.field() == field ? ERROR : TEXT);
        }
    }

    private String modelFitStatus() {
        return asksForBodyModel(bodySlot)
                ? "Arm cosmetics can target one body type or support BOTH with the same geometry."
                : "This body slot does not change between models, so compatibility is BOTH.";
    }

    /**
     * Below a width of 520 the detail fields stack in one column; at 520 or more they pair into
     * two rows with the description on its own row.
     */
    private boolean useTwoColumns() {
        return field_22789 >= 520;
    }

    private String stepLabel() {
        if (publishedPath != null) {
            return "Cosmetic copy saved";
        }
        return page == Page.DETAILS ? "Details - step 1 of 2" : "Slot & compatibility - step 2 of 2";
    }

    /**
     * After publishing, an empty growing panel takes the place of the form.
     */
    private UiNode contentNode() {
        if (publishedPath != null) {
            return UiComponents.panel(
                    id("legacy-metadata/published-space"),
                    LayoutSpec.builder(LayoutDirection.COLUMN)
                            .preferredSize(-1d, 0d)
                            .grow(1d)
                            .build(),
                    UiStyle.none()
            );
        }
        return page == Page.DETAILS ? detailsNode() : modelNode();
    }

    private UiNode detailsNode() {
        if (!useTwoColumns()) {
            return UiComponents.panel(
                    id("legacy-metadata/details"),
                    growingColumn(),
                    UiStyle.none(),
                    field("legacy-metadata/project-field", "Project ID", PROJECT_ID_SLOT),
                    field("legacy-metadata/name-field", "Display name", DISPLAY_NAME_SLOT),
                    field("legacy-metadata/creator-field", "Creator name", CREATOR_NAME_SLOT),
                    field("legacy-metadata/description-field", "Description", DESCRIPTION_SLOT),
                    field("legacy-metadata/tags-field", "Tags (comma-separated)", TAGS_SLOT)
            );
        }
        return UiComponents.panel(
                id("legacy-metadata/details"),
                growingColumn(),
                UiStyle.none(),
                fieldRow(
                        "legacy-metadata/details-row-one",
                        field("legacy-metadata/project-field", "Project ID", PROJECT_ID_SLOT),
                        field("legacy-metadata/name-field", "Display name", DISPLAY_NAME_SLOT)
                ),
                fieldRow(
                        "legacy-metadata/details-row-two",
                        field("legacy-metadata/creator-field", "Creator name", CREATOR_NAME_SLOT),
                        field("legacy-metadata/tags-field", "Tags (comma-separated)", TAGS_SLOT)
                ),
                field("legacy-metadata/description-field", "Description", DESCRIPTION_SLOT)
        );
    }

    /**
     * The arm slots are listed only for ARMS, matching addModelWidgets, which creates those
     * buttons only for that slot.
     */
    private UiNode modelNode() {
        String help = asksForBodyModel(bodySlot)
                ? "Choose the intended arm width and whether the same cosmetic supports both."
                : "Body compatibility: BOTH (wide + slim) is automatic for this slot.";
        if (!asksForBodyModel(bodySlot)) {
            return UiComponents.panel(
                    id("legacy-metadata/model"),
                    growingColumn(),
                    UiStyle.none(),
                    text("legacy-metadata/model-help", help, 28d, MUTED_STYLE),
                    field("legacy-metadata/body-field", "Body slot", BODY_SLOT)
            );
        }
        return UiComponents.panel(
                id("legacy-metadata/model"),
                growingColumn(),
                UiStyle.none(),
                text("legacy-metadata/model-help", help, 28d, MUTED_STYLE),
                field("legacy-metadata/body-field", "Body slot", BODY_SLOT),
                field("legacy-metadata/arm-field", "Intended player model", ARM_VARIANT_SLOT),
                field("legacy-metadata/other-body-field", "Also supports the other body type", OTHER_BODY_SLOT)
        );
    }

    /**
     * Slot counts mirror addFooterWidgets; a button without a slot here would never be placed.
     */
    private UiNode footerNode() {
        if (publishedPath != null) {
            return actionRow("legacy-metadata/footer", FOOTER_ONE_SLOT);
        }
        return page == Page.DETAILS
                ? actionRow("legacy-metadata/footer", FOOTER_ONE_SLOT, FOOTER_TWO_SLOT)
                : actionRow(
                        "legacy-metadata/footer",
                        FOOTER_ONE_SLOT,
                        FOOTER_TWO_SLOT,
                        FOOTER_THREE_SLOT
                );
    }

    /**
     * A labeled placeholder: the inner panel carries the slot identifier and FIELD_STYLE, and the
     * live widget is positioned over its bounds.
     */
    private static UiNode field(String path, String label, Identifier slot) {
        return UiComponents.panel(
                id(path),
                LayoutSpec.builder(LayoutDirection.COLUMN)
                        .preferredSize(-1d, 38d)
                        .grow(1d)
                        .gap(2d)
                        .build(),
                UiStyle.none(),
                text(path + "/label", label, 14d, MUTED_STYLE),
                UiComponents.panel(
                        slot,
                        LayoutSpec.builder(LayoutDirection.COLUMN)
                                .preferredSize(-1d, 20d)
                                .build(),
                        FIELD_STYLE
                )
        );
    }

    private static UiNode fieldRow(String path, UiNode left, UiNode right) {
        return UiComponents.panel(
                id(path),
                LayoutSpec.builder(LayoutDirection.ROW)
                        .preferredSize(-1d, 38d)
                        .grow(1d)
                        .gap(8d)
                        .build(),
                UiStyle.none(),
                left,
                right
        );
    }

    /**
     * Each slot panel gets the same grow weight, so the buttons share the row width.
     */
    private static UiNode actionRow(String path, Identifier... slots) {
        UiNode[] children = new UiNode[slots.length];
        for (int index = 0; index < slots.length; index++) {
            children[index] = UiComponents.panel(
                    slots[index],
                    LayoutSpec.builder(LayoutDirection.COLUMN)
                            .preferredSize(0d, 20d)
                            .grow(1d)
                            .build(),
                    UiStyle.none()
            );
        }
        return UiComponents.panel(
                id(path),
                LayoutSpec.builder(LayoutDirection.ROW)
                        .preferredSize(-1d, 20d)
                        .gap(8d)
                        .build(),
                UiStyle.none(),
                children
        );
    }

    private static LayoutSpec growingColumn() {
        return LayoutSpec.builder(LayoutDirection.COLUMN)
                .preferredSize(-1d, 0d)
                .grow(1d)
                .gap(5d)
                .build();
    }

    private static UiNode text(String path, String value, double height, UiStyle style) {
        return UiComponents.text(
                id(path),
                value,
                LayoutSpec.builder(LayoutDirection.COLUMN).preferredSize(-1d, height).build(),
                style
        );
    }

    /**
     * Text-only style with no background, radius or shadow.
     */
    private static UiStyle textStyle(String color, String typography) {
        return new UiStyle(null, color, typography, null, null, false, 1d);
    }

    /**
     * Bounds are rounded to whole pixels, and width and height are kept at least 1; a width of 0.4
     * rounds to 0 and is raised to 1. MenuUiRuntime.bindWidget receives the unrounded bounds.
     */
    private static void place(class_339 widget, UiRect bounds) {
        if (widget == null || bounds == null) {
            return;
        }
        widget.method_46421((int) Math.round(bounds.x()));
        widget.method_46419((int) Math.round(bounds.y()));
        widget.method_25358(Math.max(1, (int) Math.round(bounds.width())));
        widget.method_53533(Math.max(1, (int) Math.round(bounds.height())));
        MenuUiRuntime.bindWidget(widget, bounds);
    }

    private static Identifier id(String path) {
        return Identifier.of("sybevex", path);
    }

    /**
     * Used for display and narration: falls back to cosmetic.bbmodel when the path has no file
     * name, replaces control characters with underscores and keeps at most 128 characters.
     */
    private static String safeFileName(Path source) {
        Path fileName = source.getFileName();
        String value = fileName == null ? "cosmetic.bbmodel" : fileName.toString();
        StringBuilder safe = new StringBuilder(Math.min(value.length(), 128));
        for (int index = 0; index < value.length() && safe.length() < 128; index++) {
            char character = value.charAt(index);
            safe.append(Character.isISOControl(character) ? '_' : character);
        }
        return safe.toString();
    }

    /**
     * The extension check ignores case, so Hat.BBMODEL also gives Hat; a blank result becomes
     * Untitled Cosmetic, and longer names are cut to 64 characters and stripped again.
     */
    private static String defaultDisplayName(String fileName) {
        String value = fileName.toLowerCase(Locale.ROOT).endsWith(".bbmodel")
                ? fileName.substring(0, fileName.length() - ".bbmodel".length())
                : fileName;
        value = value.strip();
        if (value.isBlank()) {
            return "Untitled Cosmetic";
        }
        return value.length() > 64 ? value.substring(0, 64).strip() : value;
    }

    /**
     * Lowercases, keeps a-z, 0-9, dot, underscore and dash, turns each run of other characters
     * into one underscore, drops runs at the start, then trims trailing non-alphanumerics. "Hat!!
     * v2 " becomes hat_v2_ and then hat_v2; input with nothing usable gives untitled.
     */
    private static String normalizedPath(String value) {
        StringBuilder output = new StringBuilder();
        boolean previousSeparator = false;
        String lowered = value.toLowerCase(Locale.ROOT);
        for (int index = 0; index < lowered.length() && output.length() < 122; index++) {
            char character = lowered.charAt(index);
            boolean accepted = character >= 'a' && character <= 'z'
                    || character >= '0' && character <= '9'
                    || character == '.'
                    || character == '_'
                    || character == '-';
            if (accepted) {
                output.append(character);
                previousSeparator = false;
            } else if (!previousSeparator && output.length() > 0) {
                output.append('_');
                previousSeparator = true;
            }
        }
        while (!output.isEmpty() && !Character.isLetterOrDigit(output.charAt(output.length() - 1))) {
            output.deleteCharAt(output.length() - 1);
        }
        return output.isEmpty() ? "untitled" : output.toString();
    }

    private static boolean containsControl(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps error text to one line for the status: falls back to the exception's simple class name
     * when there is no message, turns newlines and tabs into spaces, and cuts messages over 180
     * characters to the first 180 plus an ellipsis.
     */
    private static String safeMessage(Exception exception) {
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            return exception.getClass().getSimpleName();
        }
        String safe = message.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').strip();
        return safe.length() > 180 ? safe.substring(0, 180) + "..." : safe;
    }

    /**
     * Unwraps nested CompletionException layers; a cause that is not an Exception, such as an
     * Error, is wrapped in a RuntimeException so failSave can take it.
     */
    private static Exception rootCause(Throwable failure) {
        Throwable current = failure;
        while (current instanceof CompletionException
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current instanceof Exception exception ? exception : new RuntimeException(current);
    }

    private static class_2561 modelVariantLabel(CosmeticModelVariant value) {
        return switch (value) {
            case UNIVERSAL -> class_2561.method_43470("BOTH (wide + slim)");
            case WIDE -> class_2561.method_43470("Wide (4px arms)");
            case SLIM -> class_2561.method_43470("Slim (3px arms)");
        };
    }

    /**
     * Only ARMS returns true; a null slot throws NullPointerException.
     */
    static boolean asksForBodyModel(BodySlot slot) {
        return Objects.requireNonNull(slot, "slot") == BodySlot.ARMS;
    }

    /**
     * Only an ARMS cosmetic that does not support the other body type keeps the chosen width:
     * (ARMS, SLIM, false) gives SLIM, (ARMS, SLIM, true) gives UNIVERSAL and (HEAD, WIDE, false)
     * gives UNIVERSAL. The arm variant must be non-null even when it is ignored.
     */
    static CosmeticModelVariant resolvedModelVariant(
            BodySlot slot,
            CosmeticModelVariant intendedArmVariant,
            boolean supportsOtherBodyType
    ) {
        Objects.requireNonNull(intendedArmVariant, "intendedArmVariant");
        return asksForBodyModel(slot) && !supportsOtherBodyType
                ? intendedArmVariant
                : CosmeticModelVariant.UNIVERSAL;
    }

    /**
     * Pairs the failing field with the message shown in the status line.
     */
    private record Validation(Field field, String message) {
    }
}
