/*
 * Turns a selected emote source into an ImportedEmote. Canonical .sybevex files go to
 * CanonicalSybevexImporter, while V3 packages and plain Blockbench drafts are parsed as JSON and
 * validated by importRoot. importRoot reads groups, elements and the outliner tree first, then
 * actors and props, which register animation targets keyed by source UUID. readAnimation, the V3
 * visibility cues and the V3 effects are then resolved against that finished target map. Each
 * import builds its own local maps and passes them down by parameter, and the public entry points
 * report failures as EditorImportException.
 */
package dev.sybevex.editor.core;

import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.cosmetic.engine.CosmeticCompiler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Its own fields are final and set at construction; the working maps of an import live only in the
 * importRoot call chain.
 */
public final class BbModelEmoteImporter {
    /**
     * Required value of meta.format_version in every non-canonical source; V3 packages and drafts
     * share it.
     */
    private static final String BLOCKBENCH_FORMAT_VERSION = "5.0";
    /**
     * Required meta.model_format; a Blockbench file saved under a different model format is
     * refused before any Sybevex metadata is read.
     */
    private static final String MODEL_FORMAT = "sybevex_cosmetic";
    /**
     * Coordinate profile demanded from drafts; V3 packages must instead name
     * sybevex.blockbench.v3, as chosen in importRoot.
     */
    private static final String COORDINATE_PROFILE = "sybevex.blockbench.draft.v0";
    /**
     * Schema version demanded from drafts, swapped for sybevex.package.v3 when the root carries a
     * V3 identity.
     */
    private static final String DRAFT_SCHEMA = "sybevex.blockbench.emote.draft.v0";
    /**
     * Upper bound on actorCount; together with the lower bound of one it gives the range named in
     * the actor-count error.
     */
    private static final int MAXIMUM_ACTORS = 4;
    /**
     * Stripped length cap for IDs, names and labels checked by boundedText; boundedStructureName
     * falls back to the UUID instead of failing when a name is longer.
     */
    private static final int MAXIMUM_TEXT_LENGTH = 128;
    /**
     * Bound on the absolute formation offset after conversion to blocks. With 16 units per block,
     * an offset of 128 units (8 blocks) passes and 129 units fails.
     */
    private static final double MAXIMUM_FORMATION_BLOCKS = 8.0;
    /**
     * Per-axis bound, in blocks, on how far a node's resolved origin may sit from its expected
     * origin, and on a prop pivot's distance from the scene origin.
     */
    private static final double MAXIMUM_PIVOT_OFFSET_BLOCKS = 8.0;
    /**
     * Per-axis cap for a position keyframe after division by units per block, so 64 units is the
     * largest accepted offset.
     */
    private static final double MAXIMUM_TRANSLATION_BLOCKS = 4.0;
    /**
     * Per-axis cap on the absolute Euler angle of a rotation keyframe, ten full turns either way.
     */
    private static final double MAXIMUM_ROTATION_DEGREES = 3_600.0;
    /**
     * Lowest per-axis scale in draft animations; readAnimation lowers it to zero for sources
     * declaring the V3 schema.
     */
    private static final double MINIMUM_SCALE = 0.05;
    /**
     * Highest per-axis scale accepted for any animation scale keyframe.
     */
    private static final double MAXIMUM_SCALE = 4.0;
    /**
     * The single structural transform an actor's structures object may name; the value is the bone
     * identifier that receives the structure's pivot offset and animation track.
     */
    private static final Map<String, Identifier> STRUCTURAL_BONES = Map.of(
            "upper_body", CosmeticAnchors.UPPER_BODY);

    /**
     * Import bounds shared with the JSON reader, the geometry importer and the count checks in
     * this class; fixed at construction.
     */
    private final ImportLimits limits;
    /**
     * Builds prop geometry from the same root document and receives the same limits as this
     * importer.
     */
    private final BbModelImporter geometryImporter;

    /**
     * Uses the conservative default limits.
     */
    public BbModelEmoteImporter() {
        this(ImportLimits.conservativeDefaults());
    }

    public BbModelEmoteImporter(ImportLimits limits) {
        // Fails fast on null so later limit lookups can assume a value.
        this.limits = Objects.requireNonNull(limits, "limits");
        // A fresh CosmeticCompiler is created here, so this geometry importer does not share a
        // compiler instance with others.
        this.geometryImporter = new BbModelImporter(limits, new CosmeticCompiler());
    }

    /**
     * Imports the file with no animation selected, so a V3 package with compiled logic imports all
     * catalog clips. The catch order passes the importer's own failures through with their message
     * and wraps read errors and runtime failures, such as a null path, into one checked type.
     */
    public ImportedEmote importFile(Path selectedFile) throws EditorImportException {
        try {
            return importChecked(selectedFile, null);
        } catch (EditorImportException exception) {
            throw exception;
        } catch (IOException exception) {
            throw new EditorImportException("Could not read the selected emote", exception);
        } catch (RuntimeException exception) {
            throw new EditorImportException("The selected emote contains invalid draft data", exception);
        }
    }

    /** Reloads one authored animation while preserving all actor, scene, and prop bindings from the source file. */
    public ImportedEmote importAnimation(Path selectedFile, String animationName) throws EditorImportException {
        try {
            // A null name becomes an empty string, which boundedText rejects, so null, blank and
            // over-long names fail before the file is opened. The stripped name is what must then
            // match an animation name exactly.
            String selectedAnimation = boundedText(animationName == null ? "" : animationName,
                    "selected animation name");
            return importChecked(selectedFile, selectedAnimation);
        } catch (EditorImportException exception) {
            throw exception;
        } catch (IOException exception) {
            throw new EditorImportException("Could not read the selected emote", exception);
        } catch (RuntimeException exception) {
            throw new EditorImportException("The selected emote contains invalid draft data", exception);
        }
    }

    /**
     * Imports the selected file and replaces its project ID with a Core asset identity and,
     * when given, its display name.
     */
    public ImportedEmote importCorePackage(Path selectedFile, String coreAssetId, String coreDisplayName)
            throws EditorImportException {
        // The full import runs first, so a malformed file is reported before a bad asset ID, and a
        // bad ID still costs one complete parse.
        ImportedEmote imported = importFile(selectedFile);
        // Whitespace and case are normalized before the pattern check: " AB12cd34EF56 " becomes
        // "ab12cd34ef56" and the project ID becomes "core:ab12cd34ef56".
        String normalizedAssetId = coreAssetId == null ? ""
                : coreAssetId.strip().toLowerCase(Locale.ROOT);
        // Exactly twelve ASCII lowercase letters or digits; eleven or thirteen characters, or any
        // punctuation, are rejected.
        if (!normalizedAssetId.matches("[a-z0-9]{12}")) {
            throw new EditorImportException("Core emote asset ID is invalid");
        }
        // A null or blank display name keeps the imported one; otherwise the replacement is
        // stripped and bounded like other emote text.
        String displayName = coreDisplayName == null || coreDisplayName.isBlank()
                ? imported.displayName()
                : boundedText(coreDisplayName, "Core display name");
        // Every other field is copied across unchanged; the logic Optional is unwrapped back to a
        // nullable program because the constructor takes the program directly.
        return new ImportedEmote(imported.source(), "core:" + normalizedAssetId, displayName,
                imported.animationName(), imported.durationMillis(), imported.loop(), imported.actors(),
                imported.props(), imported.visibilityCues(), imported.effects(), imported.effectLocatorTracks(),
                imported.movementPolicy(), imported.emoteMirrorAllowed(), imported.clips(), imported.logic().orElse(null),
                imported.warnings());
    }

    /**
     * Decodes a payload that was already read. The path must still name a regular, non-link
     * .sybevex file, but only the payload bytes are parsed. The payload must be non-empty and
     * within the file byte limit, and no animation can be selected on this path.
     */
    ImportedEmote importPackagePayload(Path source, byte[] payload) throws EditorImportException {
        try {
            // requireNonNull turns a null path into a NullPointerException, which the
            // RuntimeException branch wraps as a decode failure.
            Path file = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
            // The file on disk is inspected only for link status, type and name, while the payload
            // must hold between one byte and the configured file limit. A null payload fails here
            // with a runtime exception that is wrapped below.
            if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    || file.getFileName() == null
                    || !file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".sybevex")
                    || payload.length <= 0 || payload.length > limits.maximumFileBytes()) {
                throw new EditorImportException("The packaged emote draft is not a safe local file");
            }
            // Canonical and V3 package detection are skipped and the payload is parsed directly as
            // a root document; importRoot still tells a V3 root apart by its identity. The path is
            // kept as the source reference handed to prop geometry import.
            return importRoot(file, readRoot(payload), null);
        } catch (EditorImportException exception) {
            throw exception;
        } catch (IOException | RuntimeException exception) {
            throw new EditorImportException("Could not decode the packaged emote draft", exception);
        }
    }

    /**
     * Tries the canonical .sybevex format first, then a V3 package, then a plain Blockbench draft.
     * For canonical files, a selected animation is only compared with that file's animation name.
     */
    private ImportedEmote importChecked(Path selectedFile, String selectedAnimationName)
            throws IOException, EditorImportException {
        // Validation resolves the path to its absolute normalized form and enforces type,
        // extension and size before any content is read.
        Path file = validateSourceFile(selectedFile);
        if (CanonicalSybevexImporter.isCanonical(file)) {
            ImportedEmote imported = new CanonicalSybevexImporter().importEmoteFile(file);
            // The canonical importer takes no selection argument, so a selected name is checked
            // afterwards against the single animation name it reports.
            if (selectedAnimationName != null
                    && !selectedAnimationName.equals(imported.animationName())) {
                throw new EditorImportException("Animation " + selectedAnimationName + " was not found");
            }
            return imported;
        }
        // readIfV3 yields null for files that are not V3 packages, which falls through to the
        // plain draft reader.
        SybevexV3Bbmodel.PackageData packageData = SybevexV3Bbmodel.readIfV3(file, limits);
        if (packageData != null) {
            // A V3 package of another category is refused here rather than failing later on
            // missing emote metadata.
            if (!"emote".equals(packageData.category())) {
                throw new EditorImportException("The selected V3 " + packageData.category()
                        + " package is not an emote");
            }
            // The package's own file path and parsed root replace the selected path for the rest
            // of the import.
            return importRoot(packageData.file(), packageData.root(), selectedAnimationName);
        }
        // Plain drafts are parsed with the bounded JSON reader from the validated path.
        return importRoot(file, readRoot(file), selectedAnimationName);
    }

    /**
     * Validates the root document and assembles the ImportedEmote. The order is fixed: structure
     * maps and the outliner come first, actors and props then register targets, node bindings are
     * matched against those targets, clips are read against the merged target map, and cues and
     * effects are bounded by the resulting clip durations.
     */
    private ImportedEmote importRoot(Path file, Map<String, Object> root, String selectedAnimationName)
            throws EditorImportException {
        // The Blockbench meta block is checked before the Sybevex block, so a file of another
        // model format fails with that mismatch first.
        Map<String, Object> modelMetadata = requiredObject(root.get("meta"), "Blockbench metadata");
        requireEqual(requiredString(modelMetadata, "format_version"), BLOCKBENCH_FORMAT_VERSION,
                "Blockbench format version");
        requireEqual(requiredString(modelMetadata, "model_format"), MODEL_FORMAT, "model format");
        requireEqual(requiredString(root, "sybevex_project_kind"), "emote", "project kind");

        Map<String, Object> metadata = requiredObject(root.get("sybevex"), "Sybevex emote metadata");
        // A V3 identity on the root switches the accepted schema and coordinate profile, the
        // source of the display name, the draft flags and several later rules.
        boolean v3Package = SybevexV3Bbmodel.hasIdentity(root);
        requireEqual(requiredString(metadata, "schemaVersion"),
                v3Package ? "sybevex.package.v3" : DRAFT_SCHEMA, "emote schema");
        requireEqual(requiredString(metadata, "kind"), "emote", "project kind");
        requireEqual(requiredString(metadata, "coordinateProfile"),
                v3Package ? "sybevex.blockbench.v3" : COORDINATE_PROFILE,
                "coordinate profile");
        // Drafts must declare themselves as drafts and not as runtime-ready exports; V3 packages
        // carry neither flag and skip both checks.
        if (!v3Package) {
            if (!requiredBoolean(metadata, "draft")) {
                throw new EditorImportException("The Blockbench source is not marked as an emote draft");
            }
            if (requiredBoolean(metadata, "runtimeExportReady")) {
                throw new EditorImportException("The local draft importer cannot interpret a production emote export");
            }
        }
        String projectId = boundedText(requiredString(metadata, "projectId"), "project ID");
        // V3 packages take the display name from the root name; drafts take it from displayName in
        // the Sybevex block.
        String displayName = boundedText(v3Package ? requiredString(root, "name")
                : requiredString(metadata, "displayName"), "display name");
        int unitsPerBlock = requiredInteger(metadata.get("unitsPerBlock"), "units per block");
        // The value is fixed at 16, yet it is still threaded through later calls as the divisor
        // that converts units to blocks.
        if (unitsPerBlock != 16) {
            throw new EditorImportException("The draft coordinate profile requires 16 units per block");
        }

        Map<String, Object> emoteMetadata = requiredObject(metadata.get("emote"), "emote settings");
        EmoteRigProfile rigProfile;
        try {
            // A missing rigProfile defaults to simple; an unknown ID surfaces from fromSourceId as
            // IllegalArgumentException and is reported as unsupported.
            rigProfile = EmoteRigProfile.fromSourceId(JsonAccess.string(emoteMetadata, "rigProfile", "simple"));
        } catch (IllegalArgumentException failure) {
            throw new EditorImportException("Emote rig profile is unsupported");
        }
        EmoteMovementPolicy movementPolicy = readMovementPolicy(root, emoteMetadata, v3Package);
        // Read after the movement policy, so movement errors are reported before actor-count
        // errors.
        int actorCount = requiredInteger(emoteMetadata.get("actorCount"), "actor count");
        // Zero, negative or more than four actors are refused; fractional values already failed in
        // requiredInteger.
        if (actorCount < 1 || actorCount > MAXIMUM_ACTORS) {
            throw new EditorImportException("Emote actor count must be from one through four");
        }
        boolean emoteMirrorAllowed = readEmoteMirrorAllowed(metadata, actorCount);

        // Groups and elements are indexed first because the outliner walk checks each referenced
        // UUID against them and requires every one to appear exactly once.
        Map<String, Map<String, Object>> groups = readGroups(root);
        Map<String, Map<String, Object>> elements = readElements(root);
        OutlinerIndex outliner = readOutliner(root, groups, elements);
        // The size bound is applied before any binding is inspected, capping the per-binding work
        // in readActors and readProps.
        Map<String, Object> nodeBindings = requiredObject(metadata.get("nodeBindings"), "emote node bindings");
        if (nodeBindings.size() > limits.maximumElements()) {
            throw new EditorImportException("Emote node binding count exceeds the import limit");
        }

        // Actor reading needs the outliner parents to check semantic parents and returns both
        // bound targets and V3 authoring-structure targets.
        ActorImport actors = readActors(metadata, actorCount, unitsPerBlock, groups, elements, nodeBindings,
                outliner.parents(), v3Package, rigProfile);
        // Insertion order is kept and repeated warnings collapse, so a warning raised once per
        // keyframe appears a single time.
        LinkedHashSet<String> warnings = new LinkedHashSet<>();
        if (!v3Package) {
            warnings.add("Local preview only: this editable Blockbench draft is not a production emote export.");
        }
        // Props are read after actors because the Props root must be a direct child of the scene
        // group that actor reading located.
        PropImport props = readProps(file, root, metadata, actorCount, actors.sceneUuid(), groups, elements,
                nodeBindings, outliner, warnings, v3Package);
        // Actor targets seed the map directly; authoring and prop targets go through putTarget so
        // a UUID claimed twice fails.
        LinkedHashMap<String, Target> animationTargets = new LinkedHashMap<>(actors.targets());
        for (Map.Entry<String, Target> entry : actors.authoringTargets().entrySet()) {
            putTarget(animationTargets, entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Target> entry : props.targets().entrySet()) {
            putTarget(animationTargets, entry.getKey(), entry.getValue());
        }
        // Effect locators are added last because their parent must already be registered as an
        // actor-one bone target.
        if (v3Package) {
            addV3EffectAnimationTargets(metadata, outliner, animationTargets);
        }

        // Only actor targets and prop UUIDs are expected to carry node bindings; authoring
        // structures and effect locators are absent from this set. A missing or extra binding key
        // fails the set comparison.
        LinkedHashSet<String> expectedBindings = new LinkedHashSet<>(actors.targets().keySet());
        expectedBindings.addAll(props.bindingUuids());
        if (!nodeBindings.keySet().equals(expectedBindings)) {
            throw new EditorImportException(
                    "Emote node bindings must exactly match actors and declared prop descendants");
        }

        // Drafts have no clip catalog; V3 sources always build one from metadata.
        EmoteClipCatalog catalog = v3Package ? EmoteClipCatalog.fromMetadata(metadata) : null;
        EmoteLogicProgram logic = null;
        // All catalog clips are imported together only when nothing is selected and compiled logic
        // is present; any other combination imports a single clip.
        boolean multiClip = catalog != null && selectedAnimationName == null && metadata.get("logic") != null;
        if (multiClip) {
            // The decoded logic is first normalized with loop false because clip loop modes are
            // unknown until animations are read; a generated single-clip program comes out in its
            // three-rule ONCE form, which the second normalization below recognizes.
            logic = new EmoteLogicJsonCodec().decode(requiredObject(metadata.get("logic"), "compiled emote logic"));
            logic = normalizeGeneratedDefaultLogic(logic, catalog, false);
            // Resolution checks run before any clip is read, so unresolved logic fails without
            // animation parsing.
            EmoteLogicResolver.requireResolved(logic, catalog);
            EmoteLogicResolver.requireLocalExecutable(logic, actorCount);
        }
        List<ClipImport> clipImports = new ArrayList<>();
        if (multiClip) {
            // Each descriptor selects its animation by source name, and each read receives an
            // immutable copy of the target map.
            for (EmoteClipDescriptor descriptor : catalog.clips()) {
                clipImports.add(new ClipImport(descriptor, readAnimation(root, metadata,
                        Map.copyOf(animationTargets), actors.sceneUuid(), actorCount,
                        unitsPerBlock, warnings, descriptor.sourceName())));
            }
        } else {
            // Without a selection every bound animation is read and combined into one lane set;
            // with a selection only that animation contributes.
            AnimationImport animation = readAnimation(root, metadata, Map.copyOf(animationTargets),
                    actors.sceneUuid(), actorCount, unitsPerBlock, warnings, selectedAnimationName);
            EmoteClipDescriptor descriptor;
            // Sources without a catalog, or with an empty one, get a synthetic actor-scoped legacy
            // clip whose ID parses as an Identifier.
            if (catalog == null || catalog.clips().isEmpty()) {
                descriptor = new EmoteClipDescriptor("legacy", "sybevex:legacy/emote",
                        animation.name(), EmoteClipDescriptor.Scope.ACTOR, 1, 1);
            } else if (selectedAnimationName == null) {
                descriptor = catalog.clips().get(0);
            } else {
                // The selected name must match the source name of exactly one catalog descriptor;
                // zero or several matches both fail.
                List<EmoteClipDescriptor> matches = catalog.clips().stream()
                        .filter(candidate -> selectedAnimationName.equals(candidate.sourceName())).toList();
                if (matches.size() != 1) {
                    throw new EditorImportException("Selected animation must have exactly one stable clip binding");
                }
                descriptor = matches.get(0);
            }
            clipImports.add(new ClipImport(descriptor, animation));
        }

        // Built from the whole catalog, so cues may name clips that were not imported on the
        // single-clip path.
        Map<String, String> clipIdsByUuid = new LinkedHashMap<>();
        Map<String, Long> durationsByClip = new LinkedHashMap<>();
        if (catalog != null) {
            for (EmoteClipDescriptor descriptor : catalog.clips()) {
                clipIdsByUuid.put(descriptor.sourceUuid(), descriptor.id());
            }
        }
        for (ClipImport clip : clipImports) {
            durationsByClip.put(clip.descriptor().id(), clip.animation().durationMillis());
        }
        // Catalog clips that were not imported borrow the first imported clip's duration. Example:
        // selecting a 1500 ms clip from a two-clip catalog bounds the other clip's cues to 0
        // through 1500 ms as well.
        long fallbackDuration = clipImports.get(0).animation().durationMillis();
        clipIdsByUuid.values().forEach(id -> durationsByClip.putIfAbsent(id, fallbackDuration));
        // Only V3 packages carry timeline cues; drafts get an empty cue map and an empty effect
        // set.
        Map<String, List<ImportedEmote.VisibilityCue>> visibilityByClip = v3Package
                ? readV3VisibilityCues(metadata, props.props(), clipIdsByUuid, durationsByClip) : Map.of();
        CosmeticEffects effects = v3Package
                ? readV3Effects(metadata, root, groups, elements, outliner, animationTargets,
                clipIdsByUuid, durationsByClip) : CosmeticEffects.empty();
        // On the single-clip path effects keep only the cues of the imported clip; resources and
        // locators are kept whole.
        CosmeticEffects importedEffects = multiClip
                ? effects : effectsFor(effects, clipImports.get(0).descriptor().id());
        LinkedHashMap<String, ImportedEmoteClip> importedClips = new LinkedHashMap<>();
        // Each clip pairs the shared actor and prop definitions with its own tracks, visibility
        // cues and effect cues.
        for (ClipImport clipImport : clipImports) {
            AnimationImport animation = clipImport.animation();
            String clipId = clipImport.descriptor().id();
            List<ImportedEmote.Actor> importedActors = importedActors(actors, animation);
            List<ImportedEmote.Prop> importedProps = importedProps(props, animation);
            // Identifier.parse receives the catalog ID or the legacy ID; a runtime failure from
            // parsing is wrapped by the public entry points.
            ImportedEmoteClip clip = new ImportedEmoteClip(Identifier.parse(clipId),
                    clipImport.descriptor().sourceUuid(), animation.name(), animation.durationMillis(),
                    animation.loop(), importedActors, importedProps, visibilityByClip.getOrDefault(clipId, List.of()),
                    effectsFor(importedEffects, clipId), animation.locatorTracks());
            importedClips.put(clipId, clip);
        }
        // With one imported clip the logic is normalized again using that clip's real loop flag,
        // turning the generated ONCE program into its looping form when the animation loops.
        if (logic != null && importedClips.size() == 1) {
            logic = normalizeGeneratedDefaultLogic(logic, catalog,
                    importedClips.values().iterator().next().loop());
        }
        // The first clip in insertion order supplies the top-level name, duration, loop flag and
        // tracks; on the multi-clip path that is the first catalog clip.
        ImportedEmoteClip animation = importedClips.values().iterator().next();
        return new ImportedEmote(file, projectId, displayName, animation.name(), animation.durationMillis(),
                animation.loop(), animation.actors(), animation.props(), animation.visibilityCues(), importedEffects,
                animation.effectLocatorTracks(), movementPolicy, emoteMirrorAllowed, importedClips, logic,
                new ArrayList<>(warnings));
    }

    /**
     * Combines actor definitions with one clip's tracks in actor order; an actor whose wrapper was
     * not animated gets a null container track, and one without bone lanes gets an empty bone map.
     */
    private static List<ImportedEmote.Actor> importedActors(ActorImport actors, AnimationImport animation) {
        List<ImportedEmote.Actor> output = new ArrayList<>(actors.actors().size());
        for (ActorDefinition actor : actors.actors()) {
            output.add(new ImportedEmote.Actor(actor.index(), actor.id(), actor.formationOffsetBlocks(),
                    actor.pivotOffsetBlocks(), actor.bonePivotOffsetsBlocks(), actor.rigProfile(),
                    animation.containerTracks().get(actor.index()),
                    animation.boneTracks().getOrDefault(actor.index(), Map.of())));
        }
        return List.copyOf(output);
    }

    /**
     * Pairs prop definitions with one clip's prop tracks, looked up by prop source UUID; a prop
     * without a lane in this clip gets a null track.
     */
    private static List<ImportedEmote.Prop> importedProps(PropImport props, AnimationImport animation) {
        List<ImportedEmote.Prop> output = new ArrayList<>(props.props().size());
        for (PropDefinition prop : props.props()) {
            output.add(new ImportedEmote.Prop(prop.index(), prop.id(), prop.sourceUuid(), prop.name(),
                    prop.pivotBlocks(), prop.geometry(), animation.propTracks().get(prop.sourceUuid()),
                    prop.defaultVisible()));
        }
        return List.copyOf(output);
    }

    /**
     * Recognizes the generated default program for a one-clip catalog, one state named main with
     * the rules enter to play once with 150 ms blend, finished to complete, and cancel to
     * complete, and rebuilds it bound to the catalog clip. A program that differs in any checked
     * detail is returned unchanged.
     */
    private static EmoteLogicProgram normalizeGeneratedDefaultLogic(
            EmoteLogicProgram logic, EmoteClipCatalog catalog, boolean authoredLoop) {
        if (catalog.clips().size() != 1 || logic.states().size() != 1
                || !"main".equals(logic.initialState())) {
            return logic;
        }
        EmoteLogicProgram.State state = logic.states().getFirst();
        List<EmoteLogicProgram.Rule> rules = state.rules();
        if (!"main".equals(state.id()) || rules.size() != 3
                || !(rules.get(0).event() instanceof EmoteLogicProgram.EnterEvent)
                || !(rules.get(0).action() instanceof EmoteLogicProgram.PlayAnimationAction play)
                || play.mode() != EmoteLogicProgram.AnimationMode.ONCE
                || play.blendMillis() != 150
                || !(rules.get(1).event() instanceof EmoteLogicProgram.AnimationFinishedEvent finished)
                || !(rules.get(1).action() instanceof EmoteLogicProgram.CompleteAction)
                || !(rules.get(2).event() instanceof EmoteLogicProgram.CancelEvent)
                || !(rules.get(2).action() instanceof EmoteLogicProgram.CompleteAction)
                || !play.clipId().equals(finished.clipId())) {
            return logic;
        }
        EmoteClipDescriptor clip = catalog.clips().getFirst();
        // The play target must match the clip scope, all for scene-scoped clips and host
        // otherwise; a mismatch leaves the program as authored.
        String expectedTarget = clip.scope() == EmoteClipDescriptor.Scope.SCENE ? "all" : "host";
        if (!expectedTarget.equals(play.target())) {
            return logic;
        }
        // The rebuilt play action uses the catalog clip ID and keeps the authored target and blend
        // time; the mode follows the authored loop flag.
        EmoteLogicProgram.PlayAnimationAction normalizedPlay = new EmoteLogicProgram.PlayAnimationAction(clip.id(),
                play.target(), authoredLoop ? EmoteLogicProgram.AnimationMode.LOOP_UNTIL_INTERRUPTED
                : EmoteLogicProgram.AnimationMode.ONCE, play.blendMillis());
        // A looping play drops the finished rule and keeps enter plus the original cancel rule; a
        // one-shot play keeps three rules with the finished event rebound to the catalog clip ID.
        List<EmoteLogicProgram.Rule> normalizedRules = authoredLoop
                ? List.of(new EmoteLogicProgram.Rule(new EmoteLogicProgram.EnterEvent(), normalizedPlay),
                rules.get(2))
                : List.of(new EmoteLogicProgram.Rule(new EmoteLogicProgram.EnterEvent(), normalizedPlay),
                new EmoteLogicProgram.Rule(new EmoteLogicProgram.AnimationFinishedEvent(clip.id()),
                        new EmoteLogicProgram.CompleteAction()), rules.get(2));
        // The schema and the state name are written as fixed values in the rebuilt program.
        return new EmoteLogicProgram("sybevex.emote.logic.v0", "main",
                List.of(new EmoteLogicProgram.State("main", normalizedRules)));
    }

    /**
     * Keeps the audio resources, particles and locators but narrows cues to those of one clip, so
     * a single clip carries only its own timeline.
     */
    private static CosmeticEffects effectsFor(CosmeticEffects effects, String clipId) {
        return new CosmeticEffects(effects.audio(), effects.particles(), effects.locators(),
                effects.cuesFor(Identifier.parse(clipId)));
    }

    /**
     * An absent wearerCustomization means mirroring is off. When present it must be an object with
     * exactly the one key, and enabling mirroring with two or more actors fails.
     */
    private static boolean readEmoteMirrorAllowed(Map<String, Object> metadata, int actorCount)
            throws EditorImportException {
        Object raw = metadata.get("wearerCustomization");
        if (raw == null) {
            return false;
        }
        Map<String, Object> customization = requiredObject(raw, "wearer customization");
        if (!customization.keySet().equals(Set.of("emoteMirrorAllowed"))) {
            throw new EditorImportException("Wearer customization is not closed");
        }
        boolean allowed = requiredBoolean(customization, "emoteMirrorAllowed");
        if (allowed && actorCount != 1) {
            throw new EditorImportException("Wearer emote mirroring requires exactly one actor");
        }
        return allowed;
    }

    /**
     * Cross-checks the traversable flag against movementIntent and the optional root mirrors. V3
     * packages must state the intent; drafts may omit it, but a stated intent must match.
     * Traversable false requires stationary and forbids any speed; traversable true requires a
     * finite speed equal to the root speed when that is present.
     */
    private static EmoteMovementPolicy readMovementPolicy(
            Map<String, Object> root, Map<String, Object> emote, boolean v3Package) throws EditorImportException {
        boolean traversable = requiredBoolean(emote, "traversable");
        Object rawIntent = emote.get("movementIntent");
        String expectedIntent = traversable ? "full_body_traversable" : "stationary";
        if ((v3Package || rawIntent != null) && !expectedIntent.equals(rawIntent)) {
            throw new EditorImportException("Emote movementIntent must be " + expectedIntent);
        }
        if (root.containsKey("sybevex_emote_traversable")
                && requiredBoolean(root, "sybevex_emote_traversable") != traversable) {
            throw new EditorImportException(
                    "Root traversable metadata conflicts with the emote movement policy");
        }

        Object rawSpeed = emote.get("movementSpeedBlocksPerSecond");
        Object rawRootSpeed = root.get("sybevex_emote_movement_speed_blocks_per_second");
        if (!traversable) {
            if (rawSpeed != null || rawRootSpeed != null) {
                throw new EditorImportException("Static emotes cannot declare a movement speed");
            }
            return EmoteMovementPolicy.stationary();
        }

        double speed = requiredFinite(rawSpeed, "traversable emote movement speed");
        // Double.compare is exact and treats 0.0 and -0.0 as different, so both speeds must be the
        // same number.
        if (rawRootSpeed != null
                && Double.compare(requiredFinite(rawRootSpeed, "root traversable emote movement speed"),
                speed) != 0) {
            throw new EditorImportException(
                    "Root movement speed conflicts with the emote movement policy");
        }
        try {
            // The policy's own range check is surfaced with its message.
            return EmoteMovementPolicy.traversable(speed);
        } catch (IllegalArgumentException failure) {
            throw new EditorImportException(failure.getMessage());
        }
    }

    /**
     * Registers each V3 effect locator as an actor-one LOCATOR target keyed by its UUID and
     * carrying the normalized locator ID in the propUuid slot, which readAnimation uses as the
     * locator track key. The parent check needs actor bone targets already in the map.
     */
    private void addV3EffectAnimationTargets(
            Map<String, Object> metadata,
            OutlinerIndex outliner,
            Map<String, Target> targets) throws EditorImportException {
        Map<String, Object> bindings = requiredObject(
                metadata.get("effectLocatorBindings"), "effect locator bindings");
        for (Map.Entry<String, Object> entry : bindings.entrySet()) {
            String locatorUuid = entry.getKey();
            // Only emptiness, length and control characters are checked, and the unstripped key is
            // what gets registered.
            validateUuidText(locatorUuid, "effect locator UUID");
            Map<String, Object> binding = requiredObject(entry.getValue(), "effect locator binding");
            Target parent = targets.get(outliner.parentOf(locatorUuid));
            if (parent == null || parent.kind() != TargetKind.BONE || parent.actorIndex() != 1) {
                throw new EditorImportException(
                        "V3 effect locators must be direct children of actor-one semantic bones");
            }
            putTarget(targets, locatorUuid, new Target(1, TargetKind.LOCATOR, null,
                    localEffectId(requiredString(binding, "id"), "effect locator")));
        }
    }

    /**
     * Validates each actor's root, semantic bones and optional structures against the scene and
     * the rig profile, collecting pivot offsets and animation targets. Actor metadata may come in
     * any order, but indices must cover 1 through actorCount with no gaps or repeats.
     */
    private ActorImport readActors(
            Map<String, Object> metadata,
            int actorCount,
            int unitsPerBlock,
            Map<String, Map<String, Object>> groups,
            Map<String, Map<String, Object>> elements,
            Map<String, Object> nodeBindings,
            Map<String, String> outlinerParents,
            boolean v3Package,
            EmoteRigProfile rigProfile) throws EditorImportException {
        List<Object> values = JsonAccess.array(metadata.get("actors"));
        if (values.size() != actorCount) {
            throw new EditorImportException("Emote actor metadata does not match actorCount");
        }
        // The outliner records top-level nodes with an empty parent, so this requires the scene
        // group at the top level.
        String sceneUuid = findSingleGroupRole(groups, "emote_scene");
        if (!"".equals(outlinerParents.get(sceneUuid))) {
            throw new EditorImportException("The emote scene must be a top-level outliner group");
        }
        // The scene group must rest within the pivot bound of the world origin with zero rotation;
        // the returned offset is discarded.
        readAuthoredPivotOffset(requiredObject(groups.get(sceneUuid), "emote scene group"), null,
                Vector3.ZERO, unitsPerBlock, "Emote Scene");

        Map<Integer, ActorDefinition> byIndex = new HashMap<>();
        Map<String, Target> targets = new LinkedHashMap<>();
        Map<String, Target> authoringTargets = new LinkedHashMap<>();
        // Armature and armature-bone elements join the groups here so semantic bones may be
        // outliner groups or armature bones.
        Map<String, Map<String, Object>> transformNodes = new LinkedHashMap<>(groups);
        elements.forEach((uuid, element) -> {
            String type = JsonAccess.string(element, "type", "");
            if ("armature".equals(type) || "armature_bone".equals(type)) {
                transformNodes.put(uuid, element);
            }
        });
        Map<String, Identifier> semanticBones = rigProfile.bones();
        for (Object value : values) {
            Map<String, Object> source = requiredObject(value, "emote actor");
            int index = requiredInteger(source.get("index"), "actor index");
            // An index outside 1..actorCount or seen before fails; with the count check above this
            // already forces contiguity.
            if (index < 1 || index > actorCount || byIndex.containsKey(index)) {
                throw new EditorImportException("Emote actor indices must be unique and contiguous");
            }
            String id = boundedText(requiredString(source, "id"), "actor ID");
            String rootUuid = requiredUuid(source, "rootUuid", "actor " + index + " root");
            double offsetUnits = requiredFinite(source.get("formationOffsetUnits"),
                    "actor " + index + " formation offset");
            // Example: 32 units becomes 2 blocks, and a negative offset places the actor on the
            // other side.
            double formationOffsetBlocks = offsetUnits / unitsPerBlock;
            if (Math.abs(formationOffsetBlocks) > MAXIMUM_FORMATION_BLOCKS) {
                throw new EditorImportException("Actor formation offset exceeds the preview bound");
            }
            // Actor roots are expected at the formation offset on X with zero Y and Z; the pivot
            // offset records the allowed deviation.
            Vector3 expectedActorOrigin = new Vector3(offsetUnits, 0.0, 0.0);
            Vector3 actorPivotOffsetBlocks = validateNode(rootUuid, "emote_actor", index, null,
                    sceneUuid, expectedActorOrigin, unitsPerBlock, transformNodes, nodeBindings,
                    outlinerParents, v3Package);
            putTarget(targets, rootUuid, new Target(index, TargetKind.CONTAINER, null, null));

            Map<String, Object> bones = requiredObject(source.get("bones"), "actor bones");
            // The bone map keys must equal the profile's bone names exactly; a missing or extra
            // bone fails.
            if (!bones.keySet().equals(semanticBones.keySet())) {
                throw new EditorImportException("Actor " + index + " must bind exactly the "
                        + rigProfile.sourceId() + " semantic player bones");
            }
            Map<String, String> declaredBoneUuids = new LinkedHashMap<>();
            for (String semanticBone : semanticBones.keySet()) {
                String boneUuid = requiredUuid(bones, semanticBone, "actor " + index + " " + semanticBone);
                declaredBoneUuids.put(semanticBone, boneUuid);
            }
            // Mirror detection applies only to V3 Simple rigs whose declared bones are all
            // armature bones.
            boolean mirroredSimpleArmature = v3Package && rigProfile == EmoteRigProfile.SIMPLE
                    && usesMirroredSimpleArmatureBasis(declaredBoneUuids, transformNodes);
            // V3 rigs that are not mirrored may have left and right bones declared on the opposite
            // side; they are swapped by position before validation. Drafts and mirrored rigs keep
            // the declared mapping.
            Map<String, String> boneUuids = v3Package && !mirroredSimpleArmature
                    ? normalizeLateralBones(
                    declaredBoneUuids, offsetUnits, transformNodes, rigProfile)
                    : declaredBoneUuids;
            // This map is keyed by UUID and holds the declared name. After a lateral swap, the
            // group's sybevex_player_bone is therefore still checked against what the file
            // declared, while parent and origin checks use the swapped name.
            Map<String, String> declaredSemanticsByUuid = new HashMap<>();
            declaredBoneUuids.forEach((semanticBone, uuid) ->
                    declaredSemanticsByUuid.put(uuid, semanticBone));
            Map<Identifier, Vector3> bonePivotOffsetsBlocks = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : boneUuids.entrySet()) {
                String semanticBone = entry.getKey();
                // The expected parent is resolved through boneUuids, so after a lateral swap
                // children follow the swapped bone.
                String expectedParent = expectedBoneParent(rigProfile, semanticBone, rootUuid, boneUuids);
                String actualParent = outlinerParents.get(entry.getValue());
                // A V3 Simple bone that is not below its expected parent but sits in an
                // authoring_structure group is instead expected under the root bone, and
                // validateNode walks up through structure groups. Example: left_arm inside an Arms
                // structure under root passes.
                if (v3Package && rigProfile == EmoteRigProfile.SIMPLE
                        && !isDescendantOf(entry.getValue(), expectedParent, outlinerParents)
                        && groups.containsKey(actualParent)
                        && "authoring_structure".equals(
                        JsonAccess.string(groups.get(actualParent), "sybevex_role", ""))) {
                    expectedParent = boneUuids.get("root");
                }
                Identifier boneId = semanticBones.get(semanticBone);
                // The declared semantic name is checked against the node's own labels, while
                // parent and origin use the swapped name.
                Vector3 pivotOffsetBlocks = validateNode(entry.getValue(), "player_bone", index,
                        declaredSemanticsByUuid.get(entry.getValue()),
                        expectedParent, expectedBoneOrigin(rigProfile, semanticBone, offsetUnits),
                        unitsPerBlock, transformNodes, nodeBindings, outlinerParents, v3Package,
                        mirroredSimpleArmature, offsetUnits);
                bonePivotOffsetsBlocks.put(boneId, pivotOffsetBlocks);
                // Mirrored armature bones get a target that reflects positions and rotations when
                // their tracks are read.
                putTarget(targets, entry.getValue(), mirroredSimpleArmature
                        ? Target.mirroredBone(index, boneId) : new Target(index, TargetKind.BONE, boneId, null));
            }
            Map<String, Object> structures = optionalObject(source.get("structures"), "actor structures");
            // Precise rigs take no structural transforms; Simple rigs may declare only upper_body.
            if (rigProfile == EmoteRigProfile.PRECISE && !structures.isEmpty()) {
                throw new EditorImportException(
                        "Precise Emote actors cannot declare Simple structural transforms");
            }
            if (!STRUCTURAL_BONES.keySet().containsAll(structures.keySet())) {
                throw new EditorImportException("Actor " + index + " declares an unknown structural transform");
            }
            for (Map.Entry<String, Object> entry : structures.entrySet()) {
                String semanticBone = entry.getKey();
                String structureUuid = requiredUuid(structures, semanticBone,
                        "actor " + index + " " + semanticBone);
                Identifier boneId = STRUCTURAL_BONES.get(semanticBone);
                // A structure must be an emote_transform node under the root bone at the Simple
                // upper_body origin; its pivot offset and target use the upper-body anchor
                // identifier.
                Vector3 pivotOffsetBlocks = validateNode(structureUuid, "emote_transform", index,
                        semanticBone, boneUuids.get("root"),
                        expectedBoneOrigin(semanticBone, offsetUnits), unitsPerBlock,
                        transformNodes, nodeBindings, outlinerParents, v3Package);
                bonePivotOffsetsBlocks.put(boneId, pivotOffsetBlocks);
                putTarget(targets, structureUuid, new Target(index, TargetKind.BONE, boneId, null));
            }
            // Template structures are discovered only for V3 Simple rigs; a declared upper_body
            // structure disables discovery of an Upper Body authoring structure.
            if (v3Package && rigProfile == EmoteRigProfile.SIMPLE) {
                addV3AuthoringStructureTargets(index, offsetUnits, rootUuid, boneUuids, groups,
                        outlinerParents, bonePivotOffsetsBlocks, authoringTargets,
                        structures.containsKey("upper_body"), unitsPerBlock);
            }
            byIndex.put(index, new ActorDefinition(index, id, formationOffsetBlocks,
                    actorPivotOffsetBlocks, Map.copyOf(bonePivotOffsetsBlocks), rigProfile));
        }

        List<ActorDefinition> actors = new ArrayList<>(actorCount);
        // Actors are listed in index order regardless of their order in metadata; a missing index
        // fails.
        for (int index = 1; index <= actorCount; index++) {
            ActorDefinition actor = byIndex.get(index);
            if (actor == null) {
                throw new EditorImportException("Emote actor indices must be contiguous");
            }
            actors.add(actor);
        }
        return new ActorImport(List.copyOf(actors), Map.copyOf(targets),
                Map.copyOf(authoringTargets), sceneUuid);
    }

    /**
     * Returns a copy of the declared bone map with left and right UUIDs swapped where the rig was
     * authored mirrored. For Precise rigs a swapped upper limb carries its lower limb along;
     * Simple rigs test arms and legs independently.
     */
    private static Map<String, String> normalizeLateralBones(
            Map<String, String> declared,
            double formationOffsetUnits,
            Map<String, Map<String, Object>> transformNodes,
            EmoteRigProfile rigProfile) throws EditorImportException {
        Map<String, String> normalized = new LinkedHashMap<>(declared);
        if (rigProfile == EmoteRigProfile.PRECISE) {
            if (normalizeLateralPair(normalized, "left_arm_upper", "right_arm_upper",
                    formationOffsetUnits, transformNodes)) {
                swapLateralPair(normalized, "left_arm_lower", "right_arm_lower");
            }
            if (normalizeLateralPair(normalized, "left_leg_upper", "right_leg_upper",
                    formationOffsetUnits, transformNodes)) {
                swapLateralPair(normalized, "left_leg_lower", "right_leg_lower");
            }
            return normalized;
        }
        normalizeLateralPair(normalized, "left_arm", "right_arm", formationOffsetUnits, transformNodes);
        normalizeLateralPair(normalized, "left_leg", "right_leg", formationOffsetUnits, transformNodes);
        return normalized;
    }

    /**
     * Treats a V3 Simple rig as mirrored when each declared bone is an armature_bone element and
     * the left limbs sit at negative raw X while the right limbs sit at positive raw X, each
     * beyond 1e-6. One non-armature bone returns false.
     */
    private static boolean usesMirroredSimpleArmatureBasis(
            Map<String, String> bones,
            Map<String, Map<String, Object>> transformNodes) throws EditorImportException {
        for (String uuid : bones.values()) {
            Map<String, Object> node = requiredObject(transformNodes.get(uuid),
                    "Simple armature bone " + uuid);
            if (!"armature_bone".equals(JsonAccess.string(node, "type", ""))) {
                return false;
            }
        }
        // Raw origins are compared with zero rather than with the formation offset.
        return localOriginX(bones, transformNodes, "left_arm") < -1.0e-6
                && localOriginX(bones, transformNodes, "right_arm") > 1.0e-6
                && localOriginX(bones, transformNodes, "left_leg") < -1.0e-6
                && localOriginX(bones, transformNodes, "right_leg") > 1.0e-6;
    }

    /**
     * Reads the raw origin X of one bone without adding parent origins.
     */
    private static double localOriginX(
            Map<String, String> bones,
            Map<String, Map<String, Object>> transformNodes,
            String semanticBone) throws EditorImportException {
        Map<String, Object> node = requiredObject(transformNodes.get(bones.get(semanticBone)),
                "Simple " + semanticBone + " armature bone");
        return requiredVector(node.get("origin"), semanticBone + " origin").x();
    }

    /**
     * Swaps a pair when the left bone sits below the formation offset on X and the right bone
     * above it, each beyond 1e-6. Example: at offset 0, left_arm at -5 and right_arm at 5 are
     * swapped, so left_arm then names the node at +5, matching the Simple expected origin. Returns
     * whether a swap happened.
     */
    private static boolean normalizeLateralPair(
            Map<String, String> bones,
            String left,
            String right,
            double formationOffsetUnits,
            Map<String, Map<String, Object>> transformNodes) throws EditorImportException {
        Vector3 leftOrigin = requiredVector(
                requiredObject(transformNodes.get(bones.get(left)), left + " group").get("origin"),
                left + " origin");
        Vector3 rightOrigin = requiredVector(
                requiredObject(transformNodes.get(bones.get(right)), right + " group").get("origin"),
                right + " origin");
        if (leftOrigin.x() < formationOffsetUnits - 1.0e-6
                && rightOrigin.x() > formationOffsetUnits + 1.0e-6) {
            swapLateralPair(bones, left, right);
            return true;
        }
        return false;
    }

    /**
     * Exchanges the two UUIDs in place; both keys must already be present.
     */
    private static void swapLateralPair(Map<String, String> bones, String left, String right) {
        String leftUuid = bones.get(left);
        bones.put(left, bones.get(right));
        bones.put(right, leftUuid);
    }

    /**
     * Scans all groups for one actor's V3 template structures and registers them as authoring
     * targets. A named Upper Body Transform becomes an upper-body bone target; an
     * authoring_structure group under the actor root becomes an upper-body, Arms or Lower Body
     * target according to exactly which semantic bones lie below it. Groups matching none of these
     * are ignored.
     */
    private static void addV3AuthoringStructureTargets(
            int actorIndex,
            double formationOffsetUnits,
            String actorRootUuid,
            Map<String, String> boneUuids,
            Map<String, Map<String, Object>> groups,
            Map<String, String> outlinerParents,
            Map<Identifier, Vector3> bonePivotOffsetsBlocks,
            Map<String, Target> targets,
            boolean hasDeclaredUpperBody,
            int unitsPerBlock) throws EditorImportException {
        // Descendant sets are compared for equality, so a structure holding body, head and both
        // arms is Upper Body, while one that also holds a leg matches nothing.
        Set<String> upperBodyBones = Set.of("body", "head", "left_arm", "right_arm");
        Set<String> armBones = Set.of("left_arm", "right_arm");
        Set<String> legBones = Set.of("left_leg", "right_leg");
        boolean foundUpperBody = false;
        boolean foundArms = false;
        boolean foundLegs = false;

        for (Map.Entry<String, Map<String, Object>> entry : groups.entrySet()) {
            String uuid = entry.getKey();
            Map<String, Object> group = entry.getValue();
            if (isV3UpperBodyTransform(group, uuid, actorIndex, boneUuids, outlinerParents)) {
                Vector3 pivotOffsetBlocks = validateV3AuthoringStructure(group,
                        expectedBoneOrigin("upper_body", formationOffsetUnits), unitsPerBlock,
                        "V3 Upper Body Transform");
                // putIfAbsent lets a declared upper_body structure keep its pivot offset.
                bonePivotOffsetsBlocks.putIfAbsent(CosmeticAnchors.UPPER_BODY, pivotOffsetBlocks);
                putTarget(targets, uuid, new Target(actorIndex, TargetKind.BONE, CosmeticAnchors.UPPER_BODY, null));
                continue;
            }
            // Plain authoring structures must lie somewhere under this actor's root; those of
            // other actors are skipped.
            if (!"authoring_structure".equals(JsonAccess.string(group, "sybevex_role", ""))
                    || !isDescendantOf(uuid, actorRootUuid, outlinerParents)) {
                continue;
            }
            String modelBranch = JsonAccess.string(group, "sybevex_model_branch", "")
                    .strip().toLowerCase(Locale.ROOT);
            // A structure that selects a model branch other than none is left out.
            if (!modelBranch.isEmpty() && !"none".equals(modelBranch)) {
                continue;
            }
            LinkedHashSet<String> descendants = new LinkedHashSet<>();
            for (Map.Entry<String, String> bone : boneUuids.entrySet()) {
                if (isDescendantOf(bone.getValue(), uuid, outlinerParents)) {
                    descendants.add(bone.getKey());
                }
            }
            String label = "V3 authoring structure " + boundedStructureName(group, uuid);
            // An upper-body structure is taken only when the actor declared none, and a second one
            // fails.
            if (descendants.equals(upperBodyBones) && !hasDeclaredUpperBody) {
                if (foundUpperBody) {
                    throw new EditorImportException("Actor " + actorIndex
                            + " has more than one Upper Body authoring structure");
                }
                Vector3 pivotOffsetBlocks = validateV3AuthoringStructure(group,
                        expectedBoneOrigin("upper_body", formationOffsetUnits), unitsPerBlock, label);
                bonePivotOffsetsBlocks.put(CosmeticAnchors.UPPER_BODY, pivotOffsetBlocks);
                putTarget(targets, uuid, new Target(actorIndex, TargetKind.BONE,
                        CosmeticAnchors.UPPER_BODY, null));
                foundUpperBody = true;
            } else if (descendants.equals(armBones)) {
                if (foundArms) {
                    throw new EditorImportException("Actor " + actorIndex
                            + " has more than one Arms authoring structure");
                }
                // Arms and Lower Body structures must rest within the pivot bound of origin zero
                // with zero rotation and unit scale; their offset is not stored.
                validateV3AuthoringStructure(group, Vector3.ZERO, unitsPerBlock, label);
                // The target fans one position track out to both arm bones during readAnimation.
                putTarget(targets, uuid, Target.inheritedTranslation(actorIndex,
                        Set.of(CosmeticAnchors.LEFT_ARM, CosmeticAnchors.RIGHT_ARM)));
                foundArms = true;
            } else if (descendants.equals(legBones)) {
                if (foundLegs) {
                    throw new EditorImportException("Actor " + actorIndex
                            + " has more than one Lower Body authoring structure");
                }
                validateV3AuthoringStructure(group, Vector3.ZERO, unitsPerBlock, label);
                putTarget(targets, uuid, Target.inheritedTranslation(actorIndex,
                        Set.of(CosmeticAnchors.LEFT_LEG, CosmeticAnchors.RIGHT_LEG)));
                foundLegs = true;
            }
        }
    }

    /**
     * Matches a group named exactly "<actor index> Upper Body Transform", such as "1 Upper Body
     * Transform", whose role, anchor, model branch and player bone fields are literally none,
     * whose export is Boolean false, and which is a direct child of the actor's root bone. A
     * missing field fails the literal comparison and returns false.
     */
    private static boolean isV3UpperBodyTransform(
            Map<String, Object> group,
            String uuid,
            int actorIndex,
            Map<String, String> boneUuids,
            Map<String, String> outlinerParents) throws EditorImportException {
        if (!(actorIndex + " Upper Body Transform").equals(JsonAccess.string(group, "name", "").strip())
                || !"none".equals(JsonAccess.string(group, "sybevex_role", ""))
                || !"none".equals(JsonAccess.string(group, "sybevex_anchor", ""))
                || !"none".equals(JsonAccess.string(group, "sybevex_model_branch", ""))
                || !"none".equals(JsonAccess.string(group, "sybevex_player_bone", ""))
                || !Boolean.FALSE.equals(group.get("export"))
                || !boneUuids.get("root").equals(outlinerParents.get(uuid))) {
            return false;
        }
        // The actor index is read only after the cheaper checks pass; a missing index on a
        // matching group throws instead of returning false.
        if (requiredInteger(group.get("sybevex_actor_index"), "Upper Body actor index") != actorIndex) {
            return false;
        }
        // No semantic bone may lie below it, which separates it from authoring structures that
        // wrap bones.
        return boneUuids.values().stream().noneMatch(
                boneUuid -> isDescendantOf(boneUuid, uuid, outlinerParents));
    }

    /**
     * Requires zero rest rotation, an origin within the pivot bound of the expected origin, and
     * unit scale within 1e-9 per axis, a missing scale counting as unit. Returns the pivot offset
     * in blocks.
     */
    private static Vector3 validateV3AuthoringStructure(
            Map<String, Object> group, Vector3 expectedOrigin, int unitsPerBlock, String label)
            throws EditorImportException {
        Vector3 pivotOffset = readAuthoredPivotOffset(
                group, null, expectedOrigin, unitsPerBlock, label);
        Vector3 scale = group.get("scale") == null ? Vector3.ONE
                : requiredVector(group.get("scale"), label + " scale");
        if (!close(scale.x(), 1.0) || !close(scale.y(), 1.0) || !close(scale.z(), 1.0)) {
            throw new EditorImportException(label + " has a non-identity structural rest scale");
        }
        return pivotOffset;
    }

    /**
     * Walks parent links upward starting at the node's parent, so a node is not its own
     * descendant. The walk stops at the empty top-level parent, an unknown node, or after size
     * plus one steps, which bounds a cyclic parent map.
     */
    private static boolean isDescendantOf(
            String uuid, String ancestorUuid, Map<String, String> outlinerParents) {
        String current = outlinerParents.get(uuid);
        int traversed = 0;
        while (current != null && !current.isEmpty() && traversed++ <= outlinerParents.size()) {
            if (ancestorUuid.equals(current)) {
                return true;
            }
            current = outlinerParents.get(current);
        }
        return false;
    }

    /**
     * Used only in error labels; an empty or over-long name is replaced by the UUID instead of
     * failing.
     */
    private static String boundedStructureName(Map<String, Object> group, String fallback) {
        String name = JsonAccess.string(group, "name", "").strip();
        return name.isEmpty() || name.length() > MAXIMUM_TEXT_LENGTH ? fallback : name;
    }

    /**
     * Elements are optional: a missing key yields an empty map, while a present non-array fails.
     * UUIDs must be unique, and the result is immutable.
     */
    private Map<String, Map<String, Object>> readElements(Map<String, Object> root)
            throws EditorImportException {
        Object rawElements = root.get("elements");
        if (rawElements == null) {
            return Map.of();
        }
        List<Object> values = requiredArray(rawElements, "Blockbench elements");
        if (values.size() > limits.maximumElements()) {
            throw new EditorImportException("Emote element count exceeds the import limit");
        }
        Map<String, Map<String, Object>> elements = new LinkedHashMap<>();
        for (Object value : values) {
            Map<String, Object> element = requiredObject(value, "Blockbench element");
            String uuid = requiredUuid(element, "uuid", "Blockbench element");
            if (elements.put(uuid, element) != null) {
                throw new EditorImportException("Duplicate Blockbench element UUID " + uuid);
            }
        }
        return Map.copyOf(elements);
    }

    /**
     * Validates declared scene props and returns their definitions, PROP targets keyed by group
     * UUID, and each UUID that must carry a node binding. The containsProps flag, the props
     * metadata block and any props_root group must agree; each prop must be a direct child of the
     * Props root with its full descendant tree declared and bound.
     */
    private PropImport readProps(
            Path file,
            Map<String, Object> root,
            Map<String, Object> metadata,
            int actorCount,
            String sceneUuid,
            Map<String, Map<String, Object>> groups,
            Map<String, Map<String, Object>> elements,
            Map<String, Object> nodeBindings,
            OutlinerIndex outliner,
            Set<String> warnings,
            boolean v3Package) throws EditorImportException {
        Map<String, Object> settings = requiredObject(metadata.get("emote"), "emote settings");
        boolean containsProps = requiredBoolean(settings, "containsProps");
        // The object actor rule is required only when props are declared.
        if (containsProps) {
            requireEqual(requiredString(settings, "objectActorRule"), "direct_group_child_of_props",
                    "object actor rule");
        }
        // The root flag is optional, but when present it must match the structured flag.
        if (root.containsKey("sybevex_emote_contains_props")
                && requiredRootBoolean(root, "sybevex_emote_contains_props") != containsProps) {
            throw new EditorImportException("Root and structured prop capability metadata conflict");
        }

        Object rawProps = metadata.get("props");
        boolean emptyLegacyProps = false;
        // A no-props source may still carry the empty legacy marker: exactly the keys rootUuid and
        // objectActors, a null root and an empty array. Other props content with containsProps
        // false fails below.
        if (!containsProps && rawProps != null) {
            Map<String, Object> legacyProps = requiredObject(rawProps, "emote props");
            emptyLegacyProps = legacyProps.keySet().equals(Set.of("rootUuid", "objectActors"))
                    && legacyProps.get("rootUuid") == null
                    && requiredArray(legacyProps.get("objectActors"), "prop object actors").isEmpty();
        }
        if (rawProps == null || emptyLegacyProps) {
            if (containsProps) {
                throw new EditorImportException(
                        "This emote declares prop capability without structured prop metadata");
            }
            // Without prop metadata no group may claim the props_root role.
            for (Map<String, Object> group : groups.values()) {
                if ("props_root".equals(JsonAccess.string(group, "sybevex_role", ""))) {
                    throw new EditorImportException("The emote has a Props group without declared prop metadata");
                }
            }
            if (emptyLegacyProps) {
                warnings.add("Ignored an empty legacy props marker from a no-props creator draft.");
            }
            return new PropImport(List.of(), Map.of(), Set.of());
        }
        if (!containsProps) {
            throw new EditorImportException("Structured prop metadata requires emote containsProps capability");
        }

        Map<String, Object> propsMetadata = requiredObject(rawProps, "emote props");
        String propsRootUuid = requiredUuid(propsMetadata, "rootUuid", "props root");
        // The declared root must be the single props_root group and a direct child of the scene.
        String roleRootUuid = findSingleGroupRole(groups, "props_root");
        if (!propsRootUuid.equals(roleRootUuid)) {
            throw new EditorImportException("Prop metadata references the wrong Props root");
        }
        if (!sceneUuid.equals(outliner.parentOf(propsRootUuid))) {
            throw new EditorImportException("The Props root must be a direct child of Emote Scene");
        }
        Map<String, Object> propsRootGroup = requiredObject(groups.get(propsRootUuid), "Props root group");
        validateNoPropAnchor(propsRootGroup, "Props root");
        // The Props root itself must be visible and neutral at rest.
        validatePropStructuralGroup(propsRootGroup, "Props root", false);
        List<Object> values = requiredArray(propsMetadata.get("objectActors"), "prop object actors");
        // Example: a solo emote allows two props, and a two- to four-actor emote allows six.
        int maximumProps = actorCount == 1 ? 2 : 6;
        if (values.size() > maximumProps) {
            throw new EditorImportException("This emote supports at most " + maximumProps + " scene props");
        }

        Map<String, Object> budgets = optionalObject(metadata.get("budgets"), "emote budgets");
        Map<String, Object> anchorBindings = optionalObject(metadata.get("anchorBindings"), "emote anchor bindings");
        if (anchorBindings.containsKey(propsRootUuid)) {
            throw new EditorImportException("Props root cannot bind to a player anchor");
        }
        // A budget count is optional but must equal the number of declared props.
        if (budgets.containsKey("objectActors")
                && requiredInteger(budgets.get("objectActors"), "prop budget count") != values.size()) {
            throw new EditorImportException("The declared prop budget does not match objectActors");
        }

        List<PropDefinition> definitions = new ArrayList<>(values.size());
        Map<String, Target> targets = new LinkedHashMap<>();
        LinkedHashSet<String> bindingUuids = new LinkedHashSet<>();
        LinkedHashSet<String> objectActorUuids = new LinkedHashSet<>();
        LinkedHashSet<String> propIds = new LinkedHashSet<>();
        for (int ordinal = 0; ordinal < values.size(); ordinal++) {
            Map<String, Object> source = requiredObject(values.get(ordinal), "prop object actor");
            String id = boundedText(requiredString(source, "id"), "prop ID");
            String sourceUuid = requiredUuid(source, "sourceUuid", "prop object actor");
            String name = boundedText(requiredString(source, "name"), "prop name");
            // IDs and source UUIDs are tracked separately; a repeat in either fails.
            if (!propIds.add(id) || !objectActorUuids.add(sourceUuid)) {
                throw new EditorImportException("Prop IDs and source UUIDs must be unique");
            }
            Map<String, Object> group = requiredObject(groups.get(sourceUuid),
                    "prop object-actor group " + sourceUuid);
            validateNoPropAnchor(group, "Prop " + name);
            if (anchorBindings.containsKey(sourceUuid)) {
                throw new EditorImportException("Scene props cannot bind to player anchors");
            }
            if (!propsRootUuid.equals(outliner.parentOf(sourceUuid))) {
                throw new EditorImportException("Every object actor must be a direct child of Props");
            }
            String groupRole = JsonAccess.string(group, "sybevex_role", "");
            // Prop groups must use role none or object_actor, actor index 0, and no player bone;
            // the actor index field is required.
            if ((!"none".equals(groupRole) && !"object_actor".equals(groupRole))
                    || requiredInteger(group.get("sybevex_actor_index"), "prop group actor index") != 0
                    || !Set.of("", "none").contains(
                            JsonAccess.string(group, "sybevex_player_bone", ""))) {
                throw new EditorImportException("Prop object actor conflicts with player semantics");
            }
            // Divided by 16 directly, which matches unitsPerBlock because importRoot enforces 16.
            // Example: origin [16, 8, -32] gives [1, 0.5, -2] blocks; an axis beyond 8 blocks (128
            // units) fails.
            Vector3 pivotUnits = requiredVector(group.get("origin"), "prop pivot");
            Vector3 pivotBlocks = new Vector3(pivotUnits.x() / 16.0, pivotUnits.y() / 16.0,
                    pivotUnits.z() / 16.0);
            if (maximum(Math.abs(pivotBlocks.x()), Math.abs(pivotBlocks.y()),
                    Math.abs(pivotBlocks.z())) > MAXIMUM_PIVOT_OFFSET_BLOCKS) {
                throw new EditorImportException("Prop pivot exceeds the preview bound");
            }
            // A missing visibility flag means visible.
            boolean defaultVisible = !group.containsKey("visibility")
                    || requiredBoolean(group, "visibility");
            // V3 props may start hidden; a draft prop with visibility false fails here, so draft
            // props that pass are visible by default.
            validatePropStructuralGroup(group, "Prop " + name, v3Package);
            Map<String, Object> objectBinding = requiredObject(
                    nodeBindings.get(sourceUuid), "object-actor binding " + sourceUuid);
            // The object binding must repeat the prop's role, ID, UUID, name and Props root parent
            // exactly.
            requirePropBindingText(objectBinding, "role", "object_actor", name);
            requirePropBindingText(objectBinding, "id", id, name);
            requirePropBindingText(objectBinding, "sourceUuid", sourceUuid, name);
            requirePropBindingText(objectBinding, "sourceName", name, name);
            requirePropBindingText(objectBinding, "parentUuid", propsRootUuid, name);
            bindingUuids.add(sourceUuid);

            // Computed from the outliner; a prop group with no children fails, as does a declared
            // list that differs from the closure in either direction.
            Set<String> descendants = descendantClosure(sourceUuid, outliner);
            if (descendants.isEmpty()) {
                throw new EditorImportException("Prop " + name + " has no geometry descendants");
            }
            Set<String> declaredNodes = stringSet(source.get("nodeUuids"), "prop node UUIDs");
            for (String declaredNode : declaredNodes) {
                validateUuidText(declaredNode, "prop node UUID");
            }
            if (!declaredNodes.equals(descendants)) {
                throw new EditorImportException("Prop " + name
                        + " nodeUuids must match its full outliner descendant closure");
            }
            for (String nodeUuid : descendants) {
                if (anchorBindings.containsKey(nodeUuid)) {
                    throw new EditorImportException("Scene prop descendants cannot bind to player anchors");
                }
                // Each descendant's binding must name its owning prop and its actual outliner
                // parent.
                Map<String, Object> nodeBinding = requiredObject(nodeBindings.get(nodeUuid),
                        "object-actor node binding " + nodeUuid);
                requirePropBindingText(nodeBinding, "role", "object_actor_node", name);
                requirePropBindingText(nodeBinding, "objectActorUuid", sourceUuid, name);
                requirePropBindingText(nodeBinding, "parentUuid", outliner.parentOf(nodeUuid), name);
                Map<String, Object> element = elements.get(nodeUuid);
                Map<String, Object> childGroup = groups.get(nodeUuid);
                if (element != null) {
                    requirePropBindingText(nodeBinding, "sourceName", requiredString(element, "name"), name);
                    validateNoPropAnchor(element, "Prop element " + nodeUuid);
                    String elementRole = JsonAccess.string(element, "sybevex_role", "");
                    if (!elementRole.isEmpty() && !"none".equals(elementRole)
                            && !"object_actor_node".equals(elementRole)) {
                        throw new EditorImportException("Prop elements cannot reuse player or structural roles");
                    }
                    // A missing type is inferred as mesh when vertices are present and cube
                    // otherwise; locators, armatures and other types are refused in props.
                    String type = JsonAccess.string(element, "type",
                            element.containsKey("vertices") ? "mesh" : "cube")
                            .strip().toLowerCase(Locale.ROOT);
                    if (!Set.of("cube", "mesh").contains(type)) {
                        throw new EditorImportException("Prop " + name
                                + " contains unsupported element type " + type);
                    }
                } else if (childGroup != null) {
                    requirePropBindingText(nodeBinding, "sourceName", requiredString(childGroup, "name"), name);
                    validateNoPropAnchor(childGroup, "Prop group " + nodeUuid);
                    String role = JsonAccess.string(childGroup, "sybevex_role", "");
                    if ((!role.isEmpty() && !"none".equals(role) && !"object_actor_node".equals(role))
                            || requiredInteger(childGroup.get("sybevex_actor_index"),
                            "prop child group actor index") != 0) {
                        throw new EditorImportException("Prop descendants cannot reuse player or structural roles");
                    }
                } else {
                    throw new EditorImportException("Prop descendant is missing from source maps");
                }
                bindingUuids.add(nodeUuid);
            }

            // Prop geometry is built from the same root document and file; its warnings are
            // prefixed with the prop name.
            ImportedCosmetic geometry = geometryImporter.importEmoteProp(
                    file, root, id, name, sourceUuid);
            for (String warning : geometry.warnings()) {
                warnings.add("Prop " + name + ": " + warning);
            }
            // Prop indices are 1-based in declaration order.
            definitions.add(new PropDefinition(ordinal + 1, id, sourceUuid, name, pivotBlocks,
                    geometry, defaultVisible));
            // Props use actor index 0, which keeps actor-scoped animations off them.
            putTarget(targets, sourceUuid, new Target(0, TargetKind.PROP, null, sourceUuid));
        }
        // Set equality ignores order but rejects any child of Props that was not declared.
        if (!new LinkedHashSet<>(outliner.childrenOf(propsRootUuid)).equals(objectActorUuids)) {
            throw new EditorImportException(
                    "Props may contain only metadata-declared direct object-actor groups");
        }
        return new PropImport(List.copyOf(definitions), Map.copyOf(targets), Set.copyOf(bindingUuids));
    }

    /**
     * Compares one binding field with the value derived from the source; a missing or blank field
     * fails inside requiredString before the comparison.
     */
    private static void requirePropBindingText(
            Map<String, Object> binding,
            String field,
            String expected,
            String propName) throws EditorImportException {
        if (!expected.equals(requiredString(binding, field))) {
            throw new EditorImportException("Prop " + propName
                    + " has conflicting " + field + " metadata");
        }
    }

    /**
     * Collects node_visibility cues per clip ID from the V3 timeline. IDs must be unique across
     * all cue types, since uniqueness is checked before the type filter. A cue must name a catalog
     * animation, a declared prop root, and a time inside that clip's duration.
     */
    private Map<String, List<ImportedEmote.VisibilityCue>> readV3VisibilityCues(
            Map<String, Object> metadata, List<PropDefinition> props,
            Map<String, String> clipIdsByUuid, Map<String, Long> durationsByClip)
            throws EditorImportException {
        Map<String, Integer> propIndexByUuid = new HashMap<>();
        for (PropDefinition prop : props) {
            propIndexByUuid.put(prop.sourceUuid(), prop.index());
        }
        Map<String, List<ImportedEmote.VisibilityCue>> output = new LinkedHashMap<>();
        Set<String> cueIds = new HashSet<>();
        for (Object rawCue : requiredArray(metadata.get("timelineCues"), "timeline cues")) {
            Map<String, Object> cue = requiredObject(rawCue, "timeline cue");
            String id = boundedText(requiredString(cue, "id"), "timeline cue ID");
            if (!cueIds.add(id)) {
                throw new EditorImportException("Timeline cue IDs must be unique");
            }
            // Type matching ignores case and surrounding whitespace; sound and particle cues are
            // left to readV3Effects.
            String type = requiredString(cue, "type").strip().toLowerCase(Locale.ROOT);
            if (!"node_visibility".equals(type)) {
                continue;
            }
            String clipId = clipIdsByUuid.get(
                    requiredUuid(cue, "animationUuid", "visibility cue animation"));
            if (clipId == null) {
                throw new EditorImportException("V3 node_visibility cue references an unknown animation");
            }
            String nodeUuid = requiredUuid(cue, "nodeUuid", "visibility cue target");
            // Prop roots are the only valid targets; prop descendants and actor nodes are refused.
            Integer propIndex = propIndexByUuid.get(nodeUuid);
            if (propIndex == null) {
                throw new EditorImportException("V3 node_visibility cues must target a declared Prop root");
            }
            long atMillis = requiredLong(cue.get("atMs"), "visibility cue time");
            // Both ends are inclusive, so a cue at exactly the clip duration passes.
            if (atMillis < 0 || atMillis > durationsByClip.getOrDefault(clipId, -1L)) {
                throw new EditorImportException("V3 node_visibility cue is outside the playable timeline");
            }
            output.computeIfAbsent(clipId, ignored -> new ArrayList<>())
                    .add(new ImportedEmote.VisibilityCue(propIndex, atMillis,
                            requiredBoolean(cue, "visible")));
        }
        // Per-clip lists are frozen before the map is copied.
        LinkedHashMap<String, List<ImportedEmote.VisibilityCue>> copied = new LinkedHashMap<>();
        output.forEach((clipId, cues) -> copied.put(clipId, List.copyOf(cues)));
        return Map.copyOf(copied);
    }

    /**
     * Builds the effect set from V3 resource references, effect locator bindings and sound or
     * particle cues. Resources are normalized first, locators are resolved against particle
     * resources and actor-one bone targets, and cues are checked against both; finally every
     * resource and locator must be used by at least one cue.
     */
    private CosmeticEffects readV3Effects(
            Map<String, Object> metadata,
            Map<String, Object> root,
            Map<String, Map<String, Object>> groups,
            Map<String, Map<String, Object>> elements,
            OutlinerIndex outliner,
            Map<String, Target> targets,
            Map<String, String> clipIdsByUuid,
            Map<String, Long> durationsByClip)
            throws EditorImportException {
        List<Object> rawResources = requiredArray(
                metadata.get("resourceReferences"), "resource references");
        Map<String, Object> rawLocatorBindings = requiredObject(
                metadata.get("effectLocatorBindings"), "effect locator bindings");
        // Resources and locators are each capped at 64 entries.
        if (rawResources.size() > 64 || rawLocatorBindings.size() > 64) {
            throw new EditorImportException("V3 emote effects exceed the runtime resource limit");
        }

        Map<String, String> resourceIds = new LinkedHashMap<>();
        Map<String, CosmeticEffects.Audio> audio = new LinkedHashMap<>();
        Map<String, CosmeticEffects.Particle> particles = new LinkedHashMap<>();
        for (Object rawResource : rawResources) {
            Map<String, Object> resource = requiredObject(rawResource, "effect resource");
            String sourceId = boundedText(requiredString(resource, "id"), "effect resource ID");
            // Uniqueness is checked on the raw ID and again after normalization.
            if (resourceIds.containsKey(sourceId)) {
                throw new EditorImportException("V3 effect resource IDs must be unique");
            }
            String localId = localEffectId(sourceId, "effect resource");
            // Example: "fx/Spark" and "Spark" both normalize to "spark" and collide.
            if (resourceIds.containsValue(localId)) {
                throw new EditorImportException(
                        "V3 effect resource IDs collide after runtime normalization");
            }
            resourceIds.put(sourceId, localId);
            String type = requiredString(resource, "type").strip().toLowerCase(Locale.ROOT);
            if ("particle_template".equals(type)) {
                // Templates must be references without embedded media.
                if (!requiredBoolean(resource, "referenceOnly")
                        || requiredBoolean(resource, "rawMediaIncluded")) {
                    throw new EditorImportException("V3 particle templates must be bounded references");
                }
                String preset = localEffectId(requiredString(resource, "presetId"), "particle preset");
                // Example: preset "Sparkle" normalizes to "sparkle", so assetRef must read
                // "sybevex:particle/sparkle".
                if (!("sybevex:particle/" + preset).equals(requiredString(resource, "assetRef"))) {
                    throw new EditorImportException("V3 particle preset and asset reference do not match");
                }
                particles.put(localId, particle(localId, preset));
            } else if ("particle_effect".equals(type)) {
                // Authored particle effects are parsed with access to the full root document.
                particles.put(localId, SybevexAuthoredParticleParser.parse(localId, resource, root));
            } else if ("sound".equals(type)) {
                // Sounds follow the opposite rule from templates: they must embed their bytes
                // rather than reference them.
                if (requiredBoolean(resource, "referenceOnly")
                        || !requiredBoolean(resource, "rawMediaIncluded")) {
                    throw new EditorImportException("V3 sound effects must contain their exact source bytes");
                }
                String soundKind = requiredString(resource, "soundKind")
                        .strip().toLowerCase(Locale.ROOT);
                CosmeticEffects.AudioKind audioKind = switch (soundKind) {
                    case "sound_effect" -> CosmeticEffects.AudioKind.SOUND_EFFECT;
                    case "music" -> CosmeticEffects.AudioKind.MUSIC;
                    default -> throw new EditorImportException(
                            "V3 sound resource has an unsupported sound kind");
                };
                // The decoded bytes are inspected for sample rate, channels and duration before
                // the audio entry is created.
                byte[] bytes = embeddedOgg(resource);
                OggInfo info = inspectOgg(bytes);
                audio.put(localId, new CosmeticEffects.Audio(localId, bytes, audioKind,
                        info.sampleRateHz(), info.channels(), info.durationMillis()));
            } else {
                throw new EditorImportException("V3 emote contains an unsupported effect resource");
            }
        }

        Map<String, String> locatorIds = new LinkedHashMap<>();
        Map<String, CosmeticEffects.Locator> locators = new LinkedHashMap<>();
        // A locator parent is a group or an armature bone element.
        Map<String, Map<String, Object>> transformNodes = new HashMap<>(groups);
        // Elements overlay groups in this lookup so armature-bone parents resolve by UUID.
        transformNodes.putAll(elements);
        for (Map.Entry<String, Object> entry : rawLocatorBindings.entrySet()) {
            String sourceUuid = entry.getKey();
            validateUuidText(sourceUuid, "effect locator UUID");
            Map<String, Object> binding = requiredObject(entry.getValue(), "effect locator binding");
            String localId = localEffectId(requiredString(binding, "id"), "effect locator");
            // A locator ID that normalizes to one already taken fails.
            if (locatorIds.put(sourceUuid, localId) != null || locators.containsKey(localId)) {
                throw new EditorImportException("V3 effect locator IDs must be unique");
            }
            // The binding must point back at its own key.
            if (!sourceUuid.equals(requiredUuid(binding, "sourceNodeUuid", "effect locator source"))) {
                throw new EditorImportException("V3 effect locator binding does not match its source UUID");
            }
            Map<String, Object> element = requiredObject(elements.get(sourceUuid), "effect locator element");
            // The element must be a locator with the particle locator role, the binding must
            // agree, and exportGeometry must be false.
            if (!"locator".equals(JsonAccess.string(element, "type", ""))
                    || !"particle_effect_locator".equals(JsonAccess.string(element, "sybevex_role", ""))
                    || !"particle_effect_locator".equals(requiredString(binding, "role"))
                    || requiredBoolean(binding, "exportGeometry")) {
                throw new EditorImportException("V3 effect locator has conflicting source metadata");
            }
            String sourceResourceId = requiredString(binding, "resourceId");
            String resourceId = resourceIds.get(sourceResourceId);
            // The element's sybevex_resource_id is compared in source form. The lookup must resolve
            // to a particle resource, because sounds cannot feed a locator.
            if (resourceId == null || !particles.containsKey(resourceId)
                    || !sourceResourceId.equals(requiredString(element, "sybevex_resource_id"))) {
                throw new EditorImportException("V3 particle locator references an unknown particle resource");
            }
            String parentUuid = outliner.parentOf(sourceUuid);
            Target parentTarget = targets.get(parentUuid);
            // Same parent rule as addV3EffectAnimationTargets, checked against the same merged
            // target map.
            if (parentTarget == null || parentTarget.kind() != TargetKind.BONE
                    || parentTarget.actorIndex() != 1) {
                throw new EditorImportException(
                        "V3 effect locators must be direct children of actor-one semantic bones");
            }
            Map<String, Object> parent = requiredObject(transformNodes.get(parentUuid),
                    "effect locator parent");
            Vector3 position = requiredVector(element.get("position"), "effect locator position");
            Vector3 parentOrigin = resolvedArmatureOrigin(parentUuid, parent, transformNodes,
                    outliner.parents(), "effect locator parent");
            // The locator offset is taken from the parent's origin, summed up the chain for an
            // armature bone, and divided by 16. Example: position [8, 30, 0] under a parent at
            // [8, 24, 0] gives [0, 0.375, 0].
            Vector3 localPosition = new Vector3(
                    (position.x() - parentOrigin.x()) / 16.0,
                    (position.y() - parentOrigin.y()) / 16.0,
                    (position.z() - parentOrigin.z()) / 16.0);
            // A missing rotation counts as zero; degrees go through eulerDegrees and scale is
            // fixed at one.
            Vector3 rotation = element.get("rotation") == null ? Vector3.ZERO
                    : requiredVector(element.get("rotation"), "effect locator rotation");
            locators.put(localId, new CosmeticEffects.Locator(localId, parentTarget.boneId(),
                    new Transform(localPosition, eulerDegrees(rotation), Vector3.ONE)));
        }

        List<CosmeticEffects.Cue> cues = new ArrayList<>();
        Set<String> cueIds = new HashSet<>();
        Set<String> usedResources = new HashSet<>();
        Set<String> usedLocators = new HashSet<>();
        for (Object rawCue : requiredArray(metadata.get("timelineCues"), "timeline cues")) {
            Map<String, Object> cue = requiredObject(rawCue, "timeline cue");
            // Types are matched after strip and lowercase; other cue types, such as
            // node_visibility, are skipped.
            String type = requiredString(cue, "type").strip().toLowerCase(Locale.ROOT);
            if (!Set.of("sound", "particle").contains(type)) {
                continue;
            }
            // Effect cue IDs are unique after normalization, a stricter test than the raw-ID check
            // in the visibility pass.
            String cueId = localEffectId(requiredString(cue, "id"), "effect cue");
            if (!cueIds.add(cueId)) {
                throw new EditorImportException("V3 effect cue IDs must be unique");
            }
            String clipId = clipIdsByUuid.get(
                    requiredUuid(cue, "animationUuid", "effect cue animation"));
            if (clipId == null) {
                throw new EditorImportException("V3 effect cue references an unknown animation");
            }
            long atMillis = requiredLong(cue.get("atMs"), "effect cue time");
            // endAtMs is optional.
            Long endAtMillis = cue.get("endAtMs") == null ? null
                    : requiredLong(cue.get("endAtMs"), "effect cue end time");
            long durationMillis = durationsByClip.getOrDefault(clipId, -1L);
            // Example: in a 2000 ms clip, start 500 with end 500 fails, end 2000 passes and end
            // 2001 fails.
            if (atMillis < 0 || atMillis > durationMillis
                    || (endAtMillis != null && (endAtMillis <= atMillis || endAtMillis > durationMillis))) {
                throw new EditorImportException("V3 effect cue is outside the playable timeline");
            }
            String sourceResourceId = requiredString(cue, "resourceId");
            String resourceId = resourceIds.get(sourceResourceId);
            if (resourceId == null) {
                throw new EditorImportException("V3 effect cue references an unknown resource");
            }
            CosmeticEffects.CueKind kind;
            String locatorId = null;
            if ("sound".equals(type)) {
                kind = CosmeticEffects.CueKind.SOUND;
                // A sound cue must use an audio resource and carry no locator.
                if (!audio.containsKey(resourceId) || cue.get("locatorUuid") != null) {
                    throw new EditorImportException("V3 sound cue has conflicting resource metadata");
                }
            } else {
                kind = CosmeticEffects.CueKind.PARTICLE;
                String locatorUuid = requiredUuid(cue, "locatorUuid", "particle cue locator");
                locatorId = locatorIds.get(locatorUuid);
                if (!particles.containsKey(resourceId) || locatorId == null) {
                    throw new EditorImportException(
                            "V3 particle cue has conflicting resource or locator metadata");
                }
                CosmeticEffects.Particle particle = particles.get(resourceId);
                // Particles that carry an appearance must be runtime-exported, and their end time
                // must agree with the emitter lifetime: attached emitters take no end, finite ones
                // need one.
                if (particle.appearance() != null) {
                    if (!requiredBoolean(cue, "runtimeExport") || requiredBoolean(cue, "sourceOnly")) {
                        throw new EditorImportException(
                                "V3 authored particle cues must be runtime-exported");
                    }
                    boolean attached = particle.physics().emitterLifetime()
                            == CosmeticEffects.EmitterLifetime.ATTACHED;
                    if (attached == (endAtMillis != null)) {
                        throw new EditorImportException(attached
                                ? "V3 attached particle cues cannot have a timeline end"
                                : "V3 finite particle cues require a timeline end");
                    }
                }
                usedLocators.add(locatorId);
            }
            usedResources.add(resourceId);
            cues.add(new CosmeticEffects.Cue(cueId, Identifier.parse(clipId), atMillis,
                    endAtMillis, kind, resourceId, locatorId, 1.0d));
        }
        // Every normalized resource and every locator must be referenced by at least one cue.
        if (!usedResources.equals(resourceIds.values().stream().collect(Collectors.toSet()))
                || !usedLocators.equals(Set.copyOf(locators.keySet()))) {
            throw new EditorImportException(
                    "V3 emote contains an unreferenced effect resource or locator");
        }
        // The constructor's own consistency checks are reported as invalid effects.
        try {
            return new CosmeticEffects(audio, particles, locators, cues);
        } catch (IllegalArgumentException failure) {
            throw new EditorImportException("V3 emote effects are invalid", failure);
        }
    }

    /**
     * Delegates preset lookup to CosmeticParticleProfiles.
     */
    private static CosmeticEffects.Particle particle(String id, String preset)
            throws EditorImportException {
        return CosmeticParticleProfiles.fromPreset(id, preset);
    }

    /**
     * Lowercases, removes everything through the last slash, space or colon, replaces runs of
     * other disallowed characters with an underscore, drops leading non-letters, and cuts to 64
     * characters. Example: "Fx:Particle/My Spark!" becomes "spark_", while "123" becomes empty and
     * fails.
     */
    private static String localEffectId(String source, String label) throws EditorImportException {
        String normalized = source.strip().toLowerCase(Locale.ROOT)
                .replaceAll("^.*[/ :]", "")
                .replaceAll("[^a-z0-9._-]+", "_")
                .replaceAll("^[^a-z]+", "");
        if (normalized.isEmpty()) {
            throw new EditorImportException("V3 " + label + " has no stable runtime ID");
        }
        return normalized.length() <= 64 ? normalized : normalized.substring(0, 64);
    }

    /**
     * Accepts only a data URI with the exact Ogg base64 prefix; the basic decoder refuses line
     * breaks and other characters outside the base64 alphabet.
     */
    private static byte[] embeddedOgg(Map<String, Object> resource) throws EditorImportException {
        String data = requiredString(resource, "embeddedOgg");
        String prefix = "data:audio/ogg;base64,";
        if (!data.startsWith(prefix)) {
            throw new EditorImportException("V3 sound is not an embedded Ogg data URI");
        }
        try {
            return Base64.getDecoder().decode(data.substring(prefix.length()));
        } catch (IllegalArgumentException failure) {
            throw new EditorImportException("V3 sound contains invalid base64", failure);
        }
    }

    /**
     * Reads channel count and sample rate from the first identification header found, then walks
     * the buffer page by page for the largest granule position and converts it to a duration. The
     * buffer must consist of whole pages back to back from its first byte; trailing bytes fail.
     */
    private static OggInfo inspectOgg(byte[] bytes) throws EditorImportException {
        if (bytes.length < 64 || bytes.length > 16 * 1024 * 1024) {
            throw new EditorImportException("V3 sound is not a bounded Ogg stream");
        }
        int vorbisOffset = -1;
        byte[] signature = {1, 118, 111, 114, 98, 105, 115};
        // At most the first 4097 offsets are searched, and the limit also keeps the signature
        // inside the buffer.
        int searchLimit = Math.min(bytes.length - signature.length, 4096);
        // The first Vorbis identification header found is used.
        outer:
        for (int offset = 0; offset <= searchLimit && vorbisOffset < 0; offset++) {
            for (int index = 0; index < signature.length; index++) {
                if (bytes[offset + index] != signature[index]) {
                    continue outer;
                }
            }
            vorbisOffset = offset;
        }
        // Sixteen bytes from the signature start must be available so the channel byte and the
        // four sample-rate bytes can be read.
        if (vorbisOffset < 0 || vorbisOffset + 16 > bytes.length) {
            throw new EditorImportException("V3 sound is not Ogg Vorbis");
        }
        // Channels sit 11 bytes after the signature start, and the sample rate in the four
        // little-endian bytes after that.
        int channels = Byte.toUnsignedInt(bytes[vorbisOffset + 11]);
        long sampleRateValue = unsignedIntLittleEndian(bytes, vorbisOffset + 12);
        if (sampleRateValue > Integer.MAX_VALUE) {
            throw new EditorImportException("V3 sound sample rate is invalid");
        }
        int sampleRate = (int) sampleRateValue;
        int offset = 0;
        long finalGranule = -1L;
        while (offset < bytes.length) {
            // A page needs a full 27-byte header, the OggS capture pattern and stream structure
            // version zero.
            if (offset + 27 > bytes.length || bytes[offset] != 'O' || bytes[offset + 1] != 'g'
                    || bytes[offset + 2] != 'g' || bytes[offset + 3] != 'S'
                    || bytes[offset + 4] != 0) {
                throw new EditorImportException("V3 sound contains an invalid Ogg page");
            }
            // The segment table follows the header; the payload size is the sum of its lacing
            // values.
            int segmentCount = Byte.toUnsignedInt(bytes[offset + 26]);
            int payloadOffset = offset + 27 + segmentCount;
            if (payloadOffset > bytes.length) {
                throw new EditorImportException("V3 sound contains a truncated Ogg page");
            }
            int payloadBytes = 0;
            for (int index = 0; index < segmentCount; index++) {
                payloadBytes = Math.addExact(payloadBytes,
                        Byte.toUnsignedInt(bytes[offset + 27 + index]));
            }
            int nextOffset = Math.addExact(payloadOffset, payloadBytes);
            if (nextOffset > bytes.length || nextOffset <= offset) {
                throw new EditorImportException("V3 sound contains a truncated Ogg payload");
            }
            // The granule position sits at byte 6 of the page header; negative values, such as -1
            // on pages where no packet ends, are ignored.
            long granule = signedLongLittleEndian(bytes, offset + 6);
            if (granule >= 0L) {
                finalGranule = Math.max(finalGranule, granule);
            }
            offset = nextOffset;
        }
        // A stream with no positive granule, a rate outside 8000 to 48000 Hz, or other than one or
        // two channels is refused.
        if (finalGranule <= 0L || sampleRate < 8_000 || sampleRate > 48_000
                || channels < 1 || channels > 2) {
            throw new EditorImportException("V3 sound metadata is outside runtime bounds");
        }
        // Example: a final granule of 96000 at 48000 Hz gives 2000 ms; durations below 1 ms or
        // above 120000 ms fail.
        long durationMillis = Math.round(finalGranule * 1_000.0d / sampleRate);
        if (durationMillis < 1L || durationMillis > 120_000L) {
            throw new EditorImportException("V3 sound duration is outside runtime bounds");
        }
        return new OggInfo(sampleRate, channels, Math.toIntExact(durationMillis));
    }

    /**
     * Example: bytes 0x80, 0xBB, 0x00, 0x00 give 48000. The long result keeps values above
     * Integer.MAX_VALUE positive.
     */
    private static long unsignedIntLittleEndian(byte[] bytes, int offset) {
        return Byte.toUnsignedInt(bytes[offset])
                | ((long) Byte.toUnsignedInt(bytes[offset + 1]) << 8)
                | ((long) Byte.toUnsignedInt(bytes[offset + 2]) << 16)
                | ((long) Byte.toUnsignedInt(bytes[offset + 3]) << 24);
    }

    /**
     * The top byte shifts into bit 63, so eight 0xFF bytes yield -1.
     */
    private static long signedLongLittleEndian(byte[] bytes, int offset) {
        long value = 0L;
        for (int index = 0; index < 8; index++) {
            value |= ((long) Byte.toUnsignedInt(bytes[offset + index])) << (index * 8);
        }
        return value;
    }

    /**
     * Builds a quaternion from X, Y and Z angles in degrees, composed as z·y·x.
     */
    private static Quaternion eulerDegrees(Vector3 rotation) {
        Quaternion x = Quaternion.fromAxisAngle(new Vector3(1.0d, 0.0d, 0.0d),
                Math.toRadians(rotation.x()));
        Quaternion y = Quaternion.fromAxisAngle(new Vector3(0.0d, 1.0d, 0.0d),
                Math.toRadians(rotation.y()));
        Quaternion z = Quaternion.fromAxisAngle(new Vector3(0.0d, 0.0d, 1.0d),
                Math.toRadians(rotation.z()));
        return z.multiply(y).multiply(x);
    }

    /**
     * Same test as requiredBoolean, used for root-level flags.
     */
    private static boolean requiredRootBoolean(Map<String, Object> root, String field)
            throws EditorImportException {
        Object value = root.get(field);
        if (value instanceof Boolean checked) {
            return checked;
        }
        throw new EditorImportException(field + " must be a boolean");
    }

    /**
     * Requires a prop structural group to rest at zero rotation with an origin within 8 blocks of
     * the scene origin at a fixed 16 units per block, unit scale, no model branch, and, unless
     * allowHidden, no explicit visibility false.
     */
    private static void validatePropStructuralGroup(Map<String, Object> group, String label,
            boolean allowHidden)
            throws EditorImportException {
        readAuthoredPivotOffset(group, null, Vector3.ZERO, 16, label);
        Vector3 scale = group.get("scale") == null ? Vector3.ONE
                : requiredVector(group.get("scale"), label + " scale");
        if (!close(scale.x(), 1.0) || !close(scale.y(), 1.0) || !close(scale.z(), 1.0)) {
            throw new EditorImportException(label + " has a non-identity structural rest scale");
        }
        if (!allowHidden && group.containsKey("visibility") && !requiredBoolean(group, "visibility")) {
            throw new EditorImportException(label + " is hidden in the source outliner");
        }
        String modelBranch = JsonAccess.string(group, "sybevex_model_branch", "")
                .strip().toLowerCase(Locale.ROOT);
        if (!modelBranch.isEmpty() && !"none".equals(modelBranch)) {
            throw new EditorImportException(label + " cannot select a player model branch");
        }
    }

    /**
     * Empty and none, after strip and lowercase, both mean no anchor.
     */
    private static void validateNoPropAnchor(Map<String, Object> source, String label)
            throws EditorImportException {
        String anchor = JsonAccess.string(source, "sybevex_anchor", "")
                .strip().toLowerCase(Locale.ROOT);
        if (!anchor.isEmpty() && !"none".equals(anchor)) {
            throw new EditorImportException(label + " cannot bind to a player anchor");
        }
    }

    /**
     * Breadth-first walk of the outliner children below a node, excluding the node itself; a
     * repeated child fails, and an empty result means no descendants.
     */
    private static Set<String> descendantClosure(String rootUuid, OutlinerIndex outliner)
            throws EditorImportException {
        LinkedHashSet<String> descendants = new LinkedHashSet<>();
        ArrayList<String> pending = new ArrayList<>(outliner.childrenOf(rootUuid));
        for (int index = 0; index < pending.size(); index++) {
            String uuid = pending.get(index);
            if (!descendants.add(uuid)) {
                throw new EditorImportException("Prop outliner contains a repeated descendant");
            }
            pending.addAll(outliner.childrenOf(uuid));
        }
        return Set.copyOf(descendants);
    }

    /**
     * Requires a raw key to strip to 1 to 64 characters without control characters; the caller
     * keeps its unstripped value.
     */
    private static void validateUuidText(String value, String label) throws EditorImportException {
        String checked = value.strip();
        if (checked.isEmpty() || checked.length() > 64 || containsControl(checked)) {
            throw new EditorImportException(label + " is invalid");
        }
    }

    /**
     * Validates every Blockbench animation against its animation binding, then combines the
     * selected or all bound animations into tracks keyed by actor, bone, prop and locator. Unbound
     * animations count only toward the global channel and keyframe limits. Authored animations
     * must share one scope and one loop mode, and the combined duration is the longest lane.
     */
    private AnimationImport readAnimation(
            Map<String, Object> root,
            Map<String, Object> metadata,
            Map<String, Target> targets,
            String sceneUuid,
            int actorCount,
            int unitsPerBlock,
            Set<String> warnings,
            String selectedAnimationName) throws EditorImportException {
        // Zero scale is allowed only when the metadata declares the V3 schema.
        boolean allowZeroScale = "sybevex.package.v3".equals(
                JsonAccess.string(metadata, "schemaVersion", ""));
        List<Object> values = JsonAccess.array(root.get("animations"));
        if (values.size() > limits.maximumAnimations()) {
            throw new EditorImportException("Emote animation count exceeds the import limit");
        }
        Map<String, Object> bindings = requiredObject(
                metadata.get("animationBindings"), "emote animation bindings");
        if (bindings.size() > limits.maximumAnimations()) {
            throw new EditorImportException("Emote animation binding count exceeds the import limit");
        }
        List<AuthoredAnimation> authored = new ArrayList<>();
        Set<String> sourceAnimationUuids = new LinkedHashSet<>();
        int totalChannels = 0;
        int totalKeyframes = 0;
        int selectedAnimationMatches = 0;
        // Each animation is validated even when a selection is given, and the channel and keyframe
        // totals accumulate across all of them.
        for (int animationIndex = 0; animationIndex < values.size(); animationIndex++) {
            Map<String, Object> source = requiredObject(
                    values.get(animationIndex), "animation " + (animationIndex + 1));
            // Expressions are rejected before any other field is read.
            rejectExpressions(source);
            // override is required and must be false.
            if (requiredBoolean(source, "override")) {
                throw new EditorImportException("Animation " + (animationIndex + 1)
                        + " uses unsupported override mode");
            }
            String uuid = requiredUuid(source, "uuid", "animation " + (animationIndex + 1));
            if (!sourceAnimationUuids.add(uuid)) {
                throw new EditorImportException("Duplicate Blockbench animation UUID " + uuid);
            }
            String name = boundedText(requiredString(source, "name"), "animation name");
            // Counted for bound and unbound animations alike, so a duplicate of the selected name
            // is caught even when one copy is unbound.
            if (selectedAnimationName != null && selectedAnimationName.equals(name)) {
                selectedAnimationMatches++;
            }
            Map<String, Object> animators = optionalObject(source.get("animators"),
                    "animation " + name + " animators");
            if (animators.size() > limits.maximumAnimationChannels()) {
                throw new EditorImportException("Animation " + name + " has too many targets");
            }
            // An unbound animation adds its non-empty channels to the totals and is then skipped.
            if (!bindings.containsKey(uuid)) {
                for (Map.Entry<String, Object> entry : animators.entrySet()) {
                    Map<String, Object> animator = requiredObject(entry.getValue(),
                            "animation " + name + " target " + entry.getKey());
                    List<Object> keyframes = optionalArray(animator.get("keyframes"),
                            "animation " + name + " keyframes");
                    if (!keyframes.isEmpty()) {
                        totalChannels = safeAdd(totalChannels, 1);
                        totalKeyframes = safeAdd(totalKeyframes, keyframes.size());
                    }
                }
                if (totalChannels > limits.maximumAnimationChannels()
                        || totalKeyframes > limits.maximumAnimationKeyframes()) {
                    throw new EditorImportException(
                            "Emote channel or keyframe count exceeds the import limit");
                }
                continue;
            }
            Map<String, Object> binding = requiredObject(bindings.get(uuid), "animation binding for " + name);
            if (!name.equals(requiredString(binding, "sourceName"))) {
                throw new EditorImportException("Animation " + name
                        + " source-name metadata does not match");
            }
            int keyframeCount = 0;
            Set<String> declaredTargets = stringSet(binding.get("targetUuids"), "animation target UUIDs");
            LinkedHashSet<String> authoredTargets = new LinkedHashSet<>();
            for (Map.Entry<String, Object> entry : animators.entrySet()) {
                Map<String, Object> animator = requiredObject(entry.getValue(),
                        "animation " + name + " target " + entry.getKey());
                String animatorType = requiredString(animator, "type");
                List<Object> keyframes = optionalArray(animator.get("keyframes"),
                        "animation " + name + " keyframes");
                // Effect keyframes count toward the declared keyframe count but are not added to
                // the authored targets.
                if ("effect".equals(animatorType)) {
                    requireEqual(entry.getKey(), "effects", "effect animator ID");
                    if (!keyframes.isEmpty()) {
                        keyframeCount = safeAdd(keyframeCount, keyframes.size());
                        totalChannels = safeAdd(totalChannels, 1);
                        totalKeyframes = safeAdd(totalKeyframes, keyframes.size());
                    }
                    continue;
                }
                if (!"bone".equals(animatorType) && !"armature_bone".equals(animatorType)) {
                    throw new EditorImportException("animator type must be bone or armature_bone");
                }
                // Empty channels are skipped and do not count.
                if (keyframes.isEmpty()) {
                    continue;
                }
                totalChannels = safeAdd(totalChannels, 1);
                totalKeyframes = safeAdd(totalKeyframes, keyframes.size());
                // Animated channels missing from targetUuids count toward limits but are otherwise
                // ignored, so authoredTargets stays a subset of the declared set.
                if (!declaredTargets.contains(entry.getKey())) {
                    continue;
                }
                authoredTargets.add(entry.getKey());
                keyframeCount = safeAdd(keyframeCount, keyframes.size());
            }
            // Totals are checked after each animation against everything read so far.
            if (totalChannels > limits.maximumAnimationChannels()
                    || totalKeyframes > limits.maximumAnimationKeyframes()) {
                throw new EditorImportException(
                        "Emote channel or keyframe count exceeds the import limit");
            }
            int declaredKeyframes = requiredInteger(binding.get("keyframeCount"),
                    "animation keyframe count");
            if (declaredKeyframes != keyframeCount) {
                throw new EditorImportException(
                        "Animation " + name + " keyframe metadata does not match its source");
            }
            // Equality therefore demands that each declared target has at least one keyframe.
            if (!declaredTargets.equals(authoredTargets)) {
                throw new EditorImportException(
                        "Animation " + name + " target metadata does not match its source");
            }
            // A bound animation with no counted keyframes is skipped without scope or duration
            // checks.
            if (keyframeCount == 0) {
                continue;
            }
            String scope = requiredString(binding, "scope").strip().toLowerCase(Locale.ROOT);
            String inlineScope = JsonAccess.string(source, "sybevex_emote_scope", "")
                    .strip().toLowerCase(Locale.ROOT);
            // Scope in the binding and inline on the animation must agree after strip and
            // lowercase.
            if (!scope.equals(inlineScope)) {
                throw new EditorImportException(
                        "Animation " + name + " has conflicting scope metadata");
            }
            int actorIndex = 0;
            // The inline actor index is required for both scopes; scene animations must give 0 and
            // omit actorIndex from the binding.
            int inlineActor = requiredInteger(source.get("sybevex_emote_actor_index"),
                    "inline animation actor index");
            if ("actor".equals(scope)) {
                actorIndex = requiredInteger(binding.get("actorIndex"), "animation actor index");
                if (actorIndex != inlineActor || actorIndex < 1 || actorIndex > actorCount) {
                    throw new EditorImportException("Animation " + name + " has an invalid actor index");
                }
            } else if ("scene".equals(scope)) {
                if (inlineActor != 0 || binding.get("actorIndex") != null) {
                    throw new EditorImportException(
                            "Animation " + name + " has an invalid scene actor index");
                }
            } else {
                throw new EditorImportException("Animation " + name + " has an unsupported scope");
            }
            // Length is in seconds and must convert to at least 1 ms, up to the configured limit.
            long durationMillis = secondsToMillis(source.get("length"), "animation " + name + " length");
            if (durationMillis <= 0L || durationMillis > limits.maximumAnimationMillis()) {
                throw new EditorImportException("Animation " + name + " duration is outside the import limit");
            }
            String loopMode = JsonAccess.string(source, "loop", "once").strip().toLowerCase(Locale.ROOT);
            // hold is treated the same as once.
            boolean loop = switch (loopMode) {
                case "loop" -> true;
                case "once", "hold" -> false;
                default -> throw new EditorImportException(
                        "Animation " + name + " has an unsupported loop mode");
            };
            // Animations passing the checks are collected, filtered to the selected name when one
            // is given.
            if (selectedAnimationName == null || selectedAnimationName.equals(name)) {
                authored.add(new AuthoredAnimation(
                        name, scope, actorIndex, durationMillis, loop, animators, authoredTargets));
            }
        }
        // Each binding key must name an animation in the file; unbound animations are allowed.
        if (!sourceAnimationUuids.containsAll(bindings.keySet())) {
            throw new EditorImportException(
                    "Emote animation bindings must reference Blockbench animation UUIDs");
        }
        if (selectedAnimationName != null && selectedAnimationMatches == 0) {
            throw new EditorImportException("Animation " + selectedAnimationName + " was not found");
        }
        // Two animations sharing the selected name are refused even if only one is bound.
        if (selectedAnimationMatches > 1) {
            throw new EditorImportException(
                    "Animation " + selectedAnimationName + " is duplicated");
        }
        if (authored.isEmpty() && selectedAnimationName != null) {
            throw new EditorImportException(
                    "Animation " + selectedAnimationName + " has no authored transform keyframes");
        }
        if (authored.isEmpty()) {
            throw new EditorImportException("The emote has no authored transform keyframes");
        }
        // Scene and actor lanes cannot be mixed; a scene source supports one animation and an
        // actor source one lane per actor.
        Set<String> scopes = new HashSet<>();
        authored.forEach(authoredAnimation -> scopes.add(authoredAnimation.scope()));
        if (scopes.size() != 1) {
            throw new EditorImportException(
                    "Scene and actor animation lanes are both authored; preview precedence is undefined");
        }
        if ("scene".equals(authored.get(0).scope()) && authored.size() != 1) {
            throw new EditorImportException("The local preview currently supports one authored scene animation");
        }
        if ("actor".equals(authored.get(0).scope())) {
            Set<Integer> actorLanes = new HashSet<>();
            for (AuthoredAnimation animation : authored) {
                if (!actorLanes.add(animation.actorIndex())) {
                    throw new EditorImportException(
                            "The local preview supports one authored lane per actor");
                }
            }
        }
        // Example: actor lanes of 1500 ms and 2000 ms give 2000 ms; a looping lane next to a
        // one-shot lane fails.
        boolean loop = authored.get(0).loop();
        long durationMillis = 0L;
        for (AuthoredAnimation animation : authored) {
            if (animation.loop() != loop) {
                throw new EditorImportException(
                        "Actor animation lanes must use the same loop mode");
            }
            durationMillis = Math.max(durationMillis, animation.durationMillis());
        }
        Map<Integer, EmoteTransformTrack> containerTracks = new LinkedHashMap<>();
        Map<Integer, Map<Identifier, EmoteTransformTrack>> boneTracks = new LinkedHashMap<>();
        Map<Integer, Map<Identifier, EmoteTransformTrack>> inheritedTranslationTracks = new LinkedHashMap<>();
        Map<String, EmoteTransformTrack> propTracks = new LinkedHashMap<>();
        Map<String, EmoteTransformTrack> locatorTracks = new LinkedHashMap<>();
        for (AuthoredAnimation animation : authored) {
            for (String targetUuid : animation.authoredTargets()) {
                Map<String, Object> animator = requiredObject(animation.animators().get(targetUuid),
                        "animation target " + targetUuid);
                Target target = targets.get(targetUuid);
                // An unregistered target is tolerated only on the scene group in a scene animation
                // whose keys are neutral time-zero setup; it is then skipped with a warning.
                if (target == null) {
                    if ("scene".equals(animation.scope()) && sceneUuid.equals(targetUuid)
                            && isNeutralSceneSetupAnimator(animator, animation.name(), unitsPerBlock)) {
                        warnings.add("Ignored neutral time-zero setup keys on the structural Emote Scene.");
                        continue;
                    }
                    throw new EditorImportException("Animation " + animation.name()
                            + " targets an undeclared or structural node " + targetUuid);
                }
                // Actor animations may drive only their own actor's non-prop targets; scene
                // animations may drive any registered target.
                if ("actor".equals(animation.scope())) {
                    if (target.kind() == TargetKind.PROP) {
                        throw new EditorImportException(
                                "Actor animation " + animation.name() + " cannot target a scene prop");
                    }
                    if (target.actorIndex() != animation.actorIndex()) {
                        throw new EditorImportException(
                                "Actor animation " + animation.name() + " targets another actor");
                    }
                }
                // Mirrored armature targets have their vectors reflected while the track is read.
                EmoteTransformTrack track = readTrack(
                        animator, animation.name(), animation.durationMillis(),
                        unitsPerBlock, allowZeroScale, target.mirrorX(), warnings);
                if (target.kind() == TargetKind.CONTAINER) {
                    if (containerTracks.put(target.actorIndex(), track) != null) {
                        throw new EditorImportException("An actor has more than one wrapper track");
                    }
                    // A container track is stored separately from the bone tracks rather than
                    // merged into the Root bone.
                    warnings.add("This draft animates Actor wrappers; preview keeps wrapper and Root transforms as separate layers.");
                } else if (target.kind() == TargetKind.BONE) {
                    Map<Identifier, EmoteTransformTrack> actorBones = boneTracks.computeIfAbsent(
                            target.actorIndex(), ignored -> new LinkedHashMap<>());
                    if (actorBones.put(target.boneId(), track) != null) {
                        throw new EditorImportException("An actor bone is animated by more than one lane");
                    }
                } else if (target.kind() == TargetKind.INHERITED_TRANSLATION) {
                    // Template structures may only translate; the one track is assigned to each
                    // inherited bone and merged after all lanes are read.
                    requirePositionOnlyAuthoringTrack(track, animation.name());
                    Map<Identifier, EmoteTransformTrack> actorTranslations = inheritedTranslationTracks.computeIfAbsent(
                            target.actorIndex(), ignored -> new LinkedHashMap<>());
                    for (Identifier boneId : target.inheritedBoneIds()) {
                        if (actorTranslations.put(boneId, track) != null) {
                            throw new EditorImportException(
                                    "An actor bone inherits translation from more than one authoring structure");
                        }
                    }
                    warnings.add("Converted position-only V3 template structure animation onto descendant player bones.");
                } else if (target.kind() == TargetKind.PROP) {
                    if (propTracks.put(target.propUuid(), track) != null) {
                        throw new EditorImportException("A scene prop is animated by more than one lane");
                    }
                } else if (locatorTracks.put(target.propUuid(), track) != null) {
                    throw new EditorImportException("An effect locator is animated by more than one lane");
                }
            }
        }
        // Merging runs after all lanes so direct bone rotation and scale from any animation join
        // the inherited position.
        mergeInheritedTranslationTracks(boneTracks, inheritedTranslationTracks);
        // Example: lanes "Actor.1.Main" and "actor.2.main" are named "Actor lanes: main", while
        // lanes "wave" and "bow" give "Actor lanes".
        String animationName = authored.size() == 1 ? authored.get(0).name()
                : authored.stream().allMatch(authoredAnimation -> authoredAnimation.name()
                        .toLowerCase(Locale.ROOT).matches("actor\\.[1-4]\\.main"))
                        ? "Actor lanes: main" : "Actor lanes";
        return new AnimationImport(animationName, durationMillis, loop,
                Map.copyOf(containerTracks), immutableNestedMap(boneTracks), Map.copyOf(propTracks),
                Map.copyOf(locatorTracks));
    }

    /**
     * Template structure tracks must have position keys and nothing else.
     */
    private static void requirePositionOnlyAuthoringTrack(
            EmoteTransformTrack track, String animationName) throws EditorImportException {
        if (track.positionKeyframes().isEmpty() || !track.rotationEulerDegreesKeyframes().isEmpty()
                || !track.rotationQuaternionKeyframes().isEmpty() || !track.scaleKeyframes().isEmpty()) {
            throw new EditorImportException("Animation " + animationName
                    + " uses rotation or scale on an Arms/Lower Body template structure; animate the player bones directly for those channels");
        }
    }

    /**
     * Folds inherited position tracks into each actor's bone tracks, creating a bone map for an
     * actor that has no direct lanes.
     */
    private static void mergeInheritedTranslationTracks(
            Map<Integer, Map<Identifier, EmoteTransformTrack>> boneTracks,
            Map<Integer, Map<Identifier, EmoteTransformTrack>> inheritedTracks)
            throws EditorImportException {
        for (Map.Entry<Integer, Map<Identifier, EmoteTransformTrack>> actorEntry
                : inheritedTracks.entrySet()) {
            Map<Identifier, EmoteTransformTrack> actorBones = boneTracks.computeIfAbsent(
                    actorEntry.getKey(), ignored -> new LinkedHashMap<>());
            for (Map.Entry<Identifier, EmoteTransformTrack> inherited : actorEntry.getValue().entrySet()) {
                EmoteTransformTrack direct = actorBones.get(inherited.getKey());
                actorBones.put(inherited.getKey(), mergeInheritedTranslation(direct, inherited.getValue()));
            }
        }
    }

    /**
     * A bone without a direct track takes the inherited track unchanged. Otherwise the direct
     * track must have no position keys, and the result takes position from the inherited track and
     * rotation and scale from the direct one, keeping step flags.
     */
    private static EmoteTransformTrack mergeInheritedTranslation(
            EmoteTransformTrack direct, EmoteTransformTrack inherited)
            throws EditorImportException {
        if (direct == null) {
            return inherited;
        }
        if (!direct.positionKeyframes().isEmpty()) {
            throw new EditorImportException(
                    "A player bone and its Arms/Lower Body authoring structure both animate position");
        }
        EmoteTransformTrack.Builder merged = EmoteTransformTrack.builder();
        for (EmoteTransformTrack.Keyframe keyframe : inherited.positionKeyframes()) {
            merged.keyframe("position", keyframe.atMillis(), keyframe.value(), keyframe.step());
        }
        for (EmoteTransformTrack.Keyframe keyframe : direct.rotationEulerDegreesKeyframes()) {
            merged.keyframe("rotation", keyframe.atMillis(), keyframe.value(), keyframe.step());
        }
        for (EmoteTransformTrack.RotationKeyframe keyframe : direct.rotationQuaternionKeyframes()) {
            merged.quaternionKeyframe(keyframe.atMillis(), keyframe.value(), keyframe.step());
        }
        for (EmoteTransformTrack.Keyframe keyframe : direct.scaleKeyframes()) {
            merged.keyframe("scale", keyframe.atMillis(), keyframe.value(), keyframe.step());
        }
        return merged.build();
    }

    /**
     * Returns true only for one to three keyframes on distinct channels, all at time 0 with linear
     * interpolation and a single data point exactly equal to identity: zero position and rotation,
     * or unit scale. Missing boolean flags and out-of-range vectors throw instead of returning
     * false.
     */
    private boolean isNeutralSceneSetupAnimator(
            Map<String, Object> animator, String animationName, int unitsPerBlock)
            throws EditorImportException {
        if (requiredBoolean(animator, "rotation_global") || requiredBoolean(animator, "quaternion_interpolation")) {
            return false;
        }
        List<Object> keyframes = requiredArray(animator.get("keyframes"), "emote keyframes");
        if (keyframes.isEmpty() || keyframes.size() > 3) {
            return false;
        }
        Set<String> channels = new HashSet<>();
        for (Object value : keyframes) {
            Map<String, Object> keyframe = requiredObject(value, "emote keyframe");
            String channel = requiredString(keyframe, "channel").strip().toLowerCase(Locale.ROOT);
            if (!Set.of("position", "rotation", "scale").contains(channel)
                    || !channels.add(channel)
                    || requiredFinite(keyframe.get("time"), "scene setup keyframe time") != 0.0
                    || !"linear".equals(JsonAccess.string(keyframe, "interpolation", "linear")
                    .strip().toLowerCase(Locale.ROOT))) {
                return false;
            }
            List<Object> dataPoints = requiredArray(keyframe.get("data_points"),
                    "scene setup keyframe data points");
            if (dataPoints.size() != 1) {
                return false;
            }
            Vector3 vector = readAnimationVector(requiredObject(dataPoints.get(0),
                    "scene setup keyframe data point"), channel, unitsPerBlock, animationName, false);
            Vector3 identity = "scale".equals(channel) ? Vector3.ONE : Vector3.ZERO;
            // Exact comparison with no tolerance, so a rotation of 1e-12 is not neutral.
            if (vector.x() != identity.x() || vector.y() != identity.y() || vector.z() != identity.z()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts one animator's keyframes into a transform track, checking channel, time,
     * interpolation and one literal data point per key. Catmull-Rom and Bezier keys are added as
     * linear with a warning; step keys keep their step flag.
     */
    private EmoteTransformTrack readTrack(
            Map<String, Object> animator,
            String animationName,
            long durationMillis,
            int unitsPerBlock,
            boolean allowZeroScale,
            boolean mirrorX,
            Set<String> warnings) throws EditorImportException {
        // Both flags are required and must be false.
        if (requiredBoolean(animator, "rotation_global") || requiredBoolean(animator, "quaternion_interpolation")) {
            throw new EditorImportException("Animation " + animationName
                    + " uses an unsupported global/quaternion animator");
        }
        List<Object> keyframes = requiredArray(animator.get("keyframes"), "emote keyframes");
        EmoteTransformTrack.Builder builder = EmoteTransformTrack.builder();
        try {
            for (Object value : keyframes) {
                Map<String, Object> keyframe = requiredObject(value, "emote keyframe");
                String channel = requiredString(keyframe, "channel").strip().toLowerCase(Locale.ROOT);
                if (!Set.of("position", "rotation", "scale").contains(channel)) {
                    throw new EditorImportException("Animation " + animationName
                            + " uses unsupported channel " + channel);
                }
                long atMillis = secondsToMillis(keyframe.get("time"), "animation " + animationName + " keyframe time");
                // A key may sit exactly at the duration but not past it.
                if (atMillis > durationMillis) {
                    throw new EditorImportException("Animation " + animationName
                            + " has a keyframe past its declared duration");
                }
                String interpolation = JsonAccess.string(keyframe, "interpolation", "linear")
                        .strip().toLowerCase(Locale.ROOT);
                boolean step = "step".equals(interpolation);
                if ("catmullrom".equals(interpolation)) {
                    warnings.add("Local preview approximates Catmull-Rom keyframes as linear interpolation.");
                } else if ("bezier".equals(interpolation)) {
                    warnings.add("Local preview approximates Bezier keyframes as linear interpolation.");
                } else if (!step && !"linear".equals(interpolation)) {
                    throw new EditorImportException("Animation " + animationName
                            + " uses unsupported interpolation " + interpolation);
                }
                List<Object> dataPoints = JsonAccess.array(keyframe.get("data_points"));
                if (dataPoints.size() != 1) {
                    throw new EditorImportException("Animation " + animationName
                            + " keyframes need one literal data point");
                }
                Vector3 vector = readAnimationVector(requiredObject(dataPoints.get(0), "keyframe data point"),
                        channel, unitsPerBlock, animationName, allowZeroScale);
                if (mirrorX) {
                    vector = mirrorAnimationVector(channel, vector);
                }
                builder.keyframe(channel, atMillis, vector, step);
            }
            // IllegalArgumentException from the builder, while adding or building, is reported as
            // ambiguous keyframes.
            return builder.build();
        } catch (IllegalArgumentException exception) {
            throw new EditorImportException("Animation " + animationName
                    + " contains ambiguous transform keyframes", exception);
        }
    }

    /**
     * Reads x, y and z as finite numbers and applies the channel's unit conversion and bounds.
     * Example: a position of 32 units becomes 2 blocks, while 65 units (about 4.06 blocks) fails.
     */
    private static Vector3 readAnimationVector(
            Map<String, Object> data,
            String channel,
            int unitsPerBlock,
            String animationName,
            boolean allowZeroScale) throws EditorImportException {
        double x = requiredFinite(data.get("x"), animationName + " " + channel + " x");
        double y = requiredFinite(data.get("y"), animationName + " " + channel + " y");
        double z = requiredFinite(data.get("z"), animationName + " " + channel + " z");
        if ("position".equals(channel)) {
            x /= unitsPerBlock;
            y /= unitsPerBlock;
            z /= unitsPerBlock;
            if (maximum(Math.abs(x), Math.abs(y), Math.abs(z)) > MAXIMUM_TRANSLATION_BLOCKS) {
                throw new EditorImportException("Animation translation exceeds the player preview bound");
            }
        } else if ("rotation".equals(channel)) {
            if (maximum(Math.abs(x), Math.abs(y), Math.abs(z)) > MAXIMUM_ROTATION_DEGREES) {
                throw new EditorImportException("Animation rotation exceeds the player preview bound");
            }
        } else {
            // Bounds are inclusive: 0.05 and 4.0 pass, while 0.049 fails unless zero scale is
            // allowed.
            double minimumScale = allowZeroScale ? 0.0 : MINIMUM_SCALE;
            if (minimum(x, y, z) < minimumScale || maximum(x, y, z) > MAXIMUM_SCALE) {
                throw new EditorImportException("Animation scale must remain between "
                        + minimumScale + " and " + MAXIMUM_SCALE);
            }
        }
        return new Vector3(x, y, z);
    }

    /**
     * Reflects a keyframe across the YZ plane: position negates X, rotation negates the Y and Z
     * angles, and scale is unchanged. Example: rotation (10, 20, 30) becomes (10, -20, -30).
     */
    private static Vector3 mirrorAnimationVector(String channel, Vector3 value) {
        return switch (channel) {
            case "position" -> new Vector3(-value.x(), value.y(), value.z());
            case "rotation" -> new Vector3(value.x(), -value.y(), -value.z());
            default -> value;
        };
    }

    /**
     * Groups are required, bounded by the element limit and keyed by unique UUID in document
     * order.
     */
    private Map<String, Map<String, Object>> readGroups(Map<String, Object> root) throws EditorImportException {
        List<Object> values = requiredArray(root.get("groups"), "Blockbench groups");
        if (values.size() > limits.maximumElements()) {
            throw new EditorImportException("Emote group count exceeds the import limit");
        }
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Object value : values) {
            Map<String, Object> group = requiredObject(value, "Blockbench group");
            String uuid = requiredUuid(group, "uuid", "Blockbench group");
            if (groups.put(uuid, group) != null) {
                throw new EditorImportException("Duplicate Blockbench group UUID " + uuid);
            }
        }
        return groups;
    }

    /**
     * Builds parent and child indexes from the outliner tree, recording top-level nodes with an
     * empty parent. Every group and element must appear exactly once.
     */
    private OutlinerIndex readOutliner(Map<String, Object> root,
            Map<String, Map<String, Object>> groups,
            Map<String, Map<String, Object>> elements)
            throws EditorImportException {
        List<Object> values = requiredArray(root.get("outliner"), "Blockbench outliner");
        Map<String, String> parents = new LinkedHashMap<>();
        Map<String, List<String>> children = new LinkedHashMap<>();
        Set<String> visitedGroups = new LinkedHashSet<>();
        Set<String> visitedElements = new LinkedHashSet<>();
        for (Object value : values) {
            readOutlinerNode(value, "", 1, groups, elements, parents, children,
                    visitedGroups, visitedElements);
        }
        if (!visitedGroups.equals(groups.keySet())) {
            throw new EditorImportException(
                    "Every Blockbench group must appear exactly once in the outliner");
        }
        if (!visitedElements.equals(elements.keySet())) {
            throw new EditorImportException(
                    "Every Blockbench element must appear exactly once in the outliner");
        }
        return new OutlinerIndex(parents, children);
    }

    /**
     * Indexes one outliner entry: a string is a leaf element, while an object must be a group or
     * an armature element, and only those may own children. Depth and total node count are bounded
     * by the limits.
     */
    private void readOutlinerNode(Object value, String parentUuid, int depth,
            Map<String, Map<String, Object>> groups,
            Map<String, Map<String, Object>> elements,
            Map<String, String> parents, Map<String, List<String>> childIndex,
            Set<String> visitedGroups, Set<String> visitedElements)
            throws EditorImportException {
        if (depth > limits.maximumJsonDepth()) {
            throw new EditorImportException("Blockbench outliner exceeds the nesting limit");
        }
        if (value instanceof String elementUuid) {
            validateUuidText(elementUuid, "Blockbench element UUID");
            if (!elements.containsKey(elementUuid)) {
                throw new EditorImportException("Outliner references unknown element " + elementUuid);
            }
            // A repeat shows up in the visited set or in the parent map and fails either way.
            if (!visitedElements.add(elementUuid) || parents.put(elementUuid, parentUuid) != null) {
                throw new EditorImportException("Outliner repeats element " + elementUuid);
            }
            childIndex.computeIfAbsent(parentUuid, ignored -> new ArrayList<>()).add(elementUuid);
            // The parent map holds every node seen so far, so its size is the running node count.
            if (parents.size() > limits.maximumElements()) {
                throw new EditorImportException("Emote outliner node count exceeds the import limit");
            }
            return;
        }

        Map<String, Object> node = requiredObject(value, "Blockbench outliner node");
        String uuid = requiredUuid(node, "uuid", "Blockbench outliner node");
        Map<String, Object> element = elements.get(uuid);
        if (element != null) {
            String type = JsonAccess.string(element, "type", "");
            if (!"armature".equals(type) && !"armature_bone".equals(type)) {
                throw new EditorImportException(
                        "Only armature elements may own Blockbench outliner children");
            }
            if (!visitedElements.add(uuid) || parents.put(uuid, parentUuid) != null) {
                throw new EditorImportException("Outliner repeats element " + uuid);
            }
            childIndex.computeIfAbsent(parentUuid, ignored -> new ArrayList<>()).add(uuid);
            childIndex.computeIfAbsent(uuid, ignored -> new ArrayList<>());
            if (parents.size() > limits.maximumElements()) {
                throw new EditorImportException("Emote outliner node count exceeds the import limit");
            }
            for (Object child : requiredArray(node.get("children"), "outliner children for " + uuid)) {
                readOutlinerNode(child, uuid, depth + 1, groups, elements, parents, childIndex,
                        visitedGroups, visitedElements);
            }
            return;
        }
        if (!groups.containsKey(uuid)) {
            throw new EditorImportException("Outliner references unknown node " + uuid);
        }
        if (!visitedGroups.add(uuid) || parents.put(uuid, parentUuid) != null) {
            throw new EditorImportException("Outliner repeats group " + uuid);
        }
        childIndex.computeIfAbsent(parentUuid, ignored -> new ArrayList<>()).add(uuid);
        childIndex.computeIfAbsent(uuid, ignored -> new ArrayList<>());
        if (parents.size() > limits.maximumElements()) {
            throw new EditorImportException("Emote outliner node count exceeds the import limit");
        }
        // Groups must carry a children array, even if empty.
        List<Object> childValues = requiredArray(node.get("children"), "outliner children for " + uuid);
        for (Object child : childValues) {
            readOutlinerNode(child, uuid, depth + 1, groups, elements, parents, childIndex,
                    visitedGroups, visitedElements);
        }
    }

    /**
     * Returns the UUID of the single group with this role; zero or two matches fail with the same
     * message.
     */
    private static String findSingleGroupRole(
            Map<String, Map<String, Object>> groups, String role) throws EditorImportException {
        String result = null;
        for (Map.Entry<String, Map<String, Object>> entry : groups.entrySet()) {
            if (role.equals(JsonAccess.string(entry.getValue(), "sybevex_role", ""))) {
                if (result != null) {
                    throw new EditorImportException("Emote needs exactly one " + role + " group");
                }
                result = entry.getKey();
            }
        }
        if (result == null) {
            throw new EditorImportException("Emote needs exactly one " + role + " group");
        }
        return result;
    }

    /**
     * Overload without armature mirroring.
     */
    private static Vector3 validateNode(
            String uuid,
            String role,
            int actorIndex,
            String semanticBone,
            String expectedParent,
            Vector3 expectedOrigin,
            int unitsPerBlock,
            Map<String, Map<String, Object>> groups,
            Map<String, Object> nodeBindings,
            Map<String, String> outlinerParents,
            boolean allowAuthoringStructure) throws EditorImportException {
        return validateNode(uuid, role, actorIndex, semanticBone, expectedParent, expectedOrigin,
                unitsPerBlock, groups, nodeBindings, outlinerParents, allowAuthoringStructure,
                false, 0.0);
    }

    /**
     * Cross-checks a bound node's group and binding: the same role, the same actor index, the same
     * semantic bone when one is given, and a declared parent equal to the outliner parent. Returns
     * the pivot offset in blocks from the expected origin.
     */
    private static Vector3 validateNode(
            String uuid,
            String role,
            int actorIndex,
            String semanticBone,
            String expectedParent,
            Vector3 expectedOrigin,
            int unitsPerBlock,
            Map<String, Map<String, Object>> groups,
            Map<String, Object> nodeBindings,
            Map<String, String> outlinerParents,
            boolean allowAuthoringStructure,
            boolean mirrorArmatureX,
            double mirrorCenterX) throws EditorImportException {
        Map<String, Object> group = requiredObject(groups.get(uuid), "bound group " + uuid);
        Map<String, Object> binding = requiredObject(nodeBindings.get(uuid), "node binding " + uuid);
        if (!role.equals(JsonAccess.string(group, "sybevex_role", ""))
                || !role.equals(JsonAccess.string(binding, "role", ""))) {
            throw new EditorImportException("Bound node " + uuid + " has a conflicting role");
        }
        int groupActor = requiredInteger(group.get("sybevex_actor_index"), "group actor index");
        int bindingActor = requiredInteger(binding.get("actorIndex"), "binding actor index");
        if (groupActor != actorIndex || bindingActor != actorIndex) {
            throw new EditorImportException("Bound node " + uuid + " belongs to another actor");
        }
        if (semanticBone != null
                && (!semanticBone.equals(JsonAccess.string(group, "sybevex_player_bone", ""))
                || !semanticBone.equals(JsonAccess.string(binding, "semanticBone", "")))) {
            throw new EditorImportException("Bound node " + uuid + " has a conflicting semantic bone");
        }
        String declaredParent = JsonAccess.string(binding, "parentUuid", "");
        String actualParent = outlinerParents.get(uuid);
        if (!declaredParent.equals(actualParent)) {
            throw new EditorImportException("Bound node " + uuid + " has an invalid outliner parent");
        }
        // When authoring structures are allowed, the actual parent may be a chain of
        // authoring_structure groups ending at the expected parent; the walk is capped at the
        // group count.
        if (!expectedParent.equals(actualParent)) {
            if (!allowAuthoringStructure) {
                throw new EditorImportException("Bound node " + uuid + " has an invalid semantic parent");
            }
            String ancestor = actualParent;
            int traversed = 0;
            while (!expectedParent.equals(ancestor)) {
                Map<String, Object> structure = groups.get(ancestor);
                if (structure == null
                        || !"authoring_structure".equals(
                        JsonAccess.string(structure, "sybevex_role", ""))
                        || ++traversed > groups.size()) {
                    throw new EditorImportException("Bound node " + uuid
                            + " is not nested under its semantic actor root");
                }
                ancestor = outlinerParents.get(ancestor);
            }
        }
        // Mirrored Simple armatures are reflected about the actor's formation center.
        String label = "Bound node " + uuid;
        Vector3 resolvedOrigin = resolvedArmatureOrigin(uuid, group, groups, outlinerParents, label);
        // Example: center 16 units and resolved X 21 become X 11.
        if (mirrorArmatureX) {
            resolvedOrigin = new Vector3(mirrorCenterX * 2.0 - resolvedOrigin.x(),
                    resolvedOrigin.y(), resolvedOrigin.z());
        }
        // The binding's pivotUnits is compared with the raw origin, while the bound is measured
        // from the resolved origin.
        return readAuthoredPivotOffset(group, binding, resolvedOrigin, expectedOrigin,
                unitsPerBlock, label);
    }

    /**
     * Non-armature-bone nodes return their own origin. An armature bone adds parent origins up the
     * chain until a non-bone parent, whose origin is added too, or a missing node. Example: bone
     * [0, -4, 0] under bone [5, 22, 0] under an armature at [0, 0, 0] resolves to [5, 18, 0].
     */
    private static Vector3 resolvedArmatureOrigin(
            String uuid,
            Map<String, Object> node,
            Map<String, Map<String, Object>> nodes,
            Map<String, String> outlinerParents,
            String label) throws EditorImportException {
        Vector3 resolved = requiredVector(node.get("origin"), label + " origin");
        if (!"armature_bone".equals(JsonAccess.string(node, "type", ""))) {
            return resolved;
        }
        String parentUuid = outlinerParents.get(uuid);
        int depth = 0;
        while (parentUuid != null && !parentUuid.isEmpty()) {
            // The depth cap turns a cyclic parent chain into an error.
            if (depth++ > nodes.size()) {
                throw new EditorImportException(label + " has a cyclic armature hierarchy");
            }
            Map<String, Object> parent = nodes.get(parentUuid);
            if (parent == null) {
                break;
            }
            if (parent.get("origin") != null) {
                resolved = resolved.add(requiredVector(parent.get("origin"), label + " parent origin"));
            }
            if (!"armature_bone".equals(JsonAccess.string(parent, "type", ""))) {
                break;
            }
            parentUuid = outlinerParents.get(parentUuid);
        }
        return resolved;
    }

    /**
     * Precise origins are fixed per bone and ignore the formation offset; Simple origins are
     * absolute and shifted on X by the offset. Example: a Simple left_arm at offset 32 is expected
     * at (37, 22, 0).
     */
    private static Vector3 expectedBoneOrigin(
            EmoteRigProfile rigProfile,
            String bone,
            double formationOffsetUnits) {
        if (rigProfile == EmoteRigProfile.PRECISE) {
            return switch (bone) {
                case "root" -> Vector3.ZERO;
                case "torso_lower" -> new Vector3(0.0, 12.0, 0.0);
                case "torso_upper", "head" -> new Vector3(0.0, 6.0, 0.0);
                case "left_arm_upper" -> new Vector3(5.0, 4.0, 0.0);
                case "right_arm_upper" -> new Vector3(-5.0, 4.0, 0.0);
                case "left_arm_lower", "right_arm_lower" -> new Vector3(0.0, -4.0, 0.0);
                case "left_leg_upper" -> new Vector3(1.9, 0.0, 0.0);
                case "right_leg_upper" -> new Vector3(-1.9, 0.0, 0.0);
                case "left_leg_lower", "right_leg_lower" -> new Vector3(0.0, -6.0, 0.0);
                // Unknown bones throw IllegalArgumentException, which the public entry points wrap
                // as a runtime failure.
                default -> throw new IllegalArgumentException("Unknown Precise semantic bone " + bone);
            };
        }
        return switch (bone) {
            case "root" -> new Vector3(formationOffsetUnits, 0.0, 0.0);
            case "body", "head" -> new Vector3(formationOffsetUnits, 24.0, 0.0);
            case "upper_body" -> new Vector3(formationOffsetUnits, 24.0, 0.0);
            case "left_arm" -> new Vector3(formationOffsetUnits + 5.0, 22.0, 0.0);
            case "right_arm" -> new Vector3(formationOffsetUnits - 5.0, 22.0, 0.0);
            case "left_leg" -> new Vector3(formationOffsetUnits + 2.0, 12.0, 0.0);
            case "right_leg" -> new Vector3(formationOffsetUnits - 2.0, 12.0, 0.0);
            default -> throw new IllegalArgumentException("Unknown semantic bone " + bone);
        };
    }

    /**
     * Simple-profile shortcut used for structural transforms.
     */
    private static Vector3 expectedBoneOrigin(String bone, double formationOffsetUnits) {
        return expectedBoneOrigin(EmoteRigProfile.SIMPLE, bone, formationOffsetUnits);
    }

    /**
     * Uses the group's own origin as the resolved origin.
     */
    private static Vector3 readAuthoredPivotOffset(
            Map<String, Object> group,
            Map<String, Object> binding,
            Vector3 expectedOrigin,
            int unitsPerBlock,
            String label) throws EditorImportException {
        return readAuthoredPivotOffset(group, binding, requiredVector(group.get("origin"), label + " origin"),
                expectedOrigin, unitsPerBlock, label);
    }

    /**
     * Requires zero rest rotation within 1e-9 and returns resolved minus expected origin in
     * blocks, bounded per axis. Example: resolved (37, 23, 0) against expected (37, 22, 0) gives
     * (0, 0.0625, 0).
     */
    private static Vector3 readAuthoredPivotOffset(
            Map<String, Object> group,
            Map<String, Object> binding,
            Vector3 resolvedOrigin,
            Vector3 expectedOrigin,
            int unitsPerBlock,
            String label) throws EditorImportException {
        Vector3 origin = requiredVector(group.get("origin"), label + " origin");
        Vector3 rotation = requiredVector(group.get("rotation"), label + " rotation");
        if (!close(rotation.x(), 0.0) || !close(rotation.y(), 0.0) || !close(rotation.z(), 0.0)) {
            throw new EditorImportException(label + " has a nonzero rest rotation");
        }
        Vector3 offsetUnits = resolvedOrigin.add(expectedOrigin.multiply(-1.0));
        Vector3 offsetBlocks = offsetUnits.multiply(1.0 / unitsPerBlock);
        if (maximum(Math.abs(offsetBlocks.x()), Math.abs(offsetBlocks.y()),
                Math.abs(offsetBlocks.z())) > MAXIMUM_PIVOT_OFFSET_BLOCKS) {
            throw new EditorImportException(label + " pivot exceeds the preview bound");
        }
        validatePivotBinding(binding, origin, label);
        return offsetBlocks;
    }

    /**
     * Pivot metadata is optional: with no binding or neither key nothing is checked; otherwise
     * both keys are required, pivotUnits must equal the raw origin within 1e-9, and the target
     * must be shared.
     */
    private static void validatePivotBinding(
            Map<String, Object> binding, Vector3 origin, String label) throws EditorImportException {
        if (binding == null) {
            return;
        }
        boolean hasPivot = binding.containsKey("pivotUnits");
        boolean hasTarget = binding.containsKey("pivotTarget");
        if (!hasPivot && !hasTarget) {
            return;
        }
        if (hasPivot != hasTarget) {
            throw new EditorImportException(label + " must declare pivot coordinates and target together");
        }
        Object rawPivot = binding.get("pivotUnits");
        Vector3 declared = requiredVector(rawPivot, label + " declared pivot");
        if (!close(declared.x(), origin.x()) || !close(declared.y(), origin.y())
                || !close(declared.z(), origin.z())) {
            throw new EditorImportException(label + " pivot metadata conflicts with its group origin");
        }
        String target = requiredString(binding, "pivotTarget").strip().toLowerCase(Locale.ROOT);
        if (!"shared".equals(target)) {
            throw new EditorImportException(label + " uses an unsupported pivot target " + target);
        }
    }

    /**
     * Maps a semantic bone to the UUID its node must sit under: the actor root for root, otherwise
     * the parent bone in the profile's hierarchy, looked up in the possibly swapped bone map.
     */
    private static String expectedBoneParent(
            EmoteRigProfile rigProfile,
            String bone,
            String actorRoot,
            Map<String, String> bones) {
        if (rigProfile == EmoteRigProfile.PRECISE) {
            return switch (bone) {
                case "root" -> actorRoot;
                case "torso_lower" -> bones.get("root");
                case "torso_upper", "left_leg_upper", "right_leg_upper" -> bones.get("torso_lower");
                case "head", "left_arm_upper", "right_arm_upper" -> bones.get("torso_upper");
                case "left_arm_lower" -> bones.get("left_arm_upper");
                case "right_arm_lower" -> bones.get("right_arm_upper");
                case "left_leg_lower" -> bones.get("left_leg_upper");
                case "right_leg_lower" -> bones.get("right_leg_upper");
                default -> throw new IllegalArgumentException("Unknown Precise semantic bone " + bone);
            };
        }
        return switch (bone) {
            case "root" -> actorRoot;
            case "body", "left_leg", "right_leg" -> bones.get("root");
            case "head", "left_arm", "right_arm" -> bones.get("body");
            default -> throw new IllegalArgumentException("Unknown semantic bone " + bone);
        };
    }

    /**
     * Registers a target and fails if the UUID already had one, so one source node feeds at most
     * one kind of track.
     */
    private static void putTarget(Map<String, Target> targets, String uuid, Target target)
            throws EditorImportException {
        if (targets.put(uuid, target) != null) {
            throw new EditorImportException("A source UUID is bound to more than one emote target");
        }
    }

    /**
     * A non-blank value in any of the four fields fails, including numbers: a blend_weight of 0
     * becomes "0" and is refused.
     */
    private static void rejectExpressions(Map<String, Object> animation) throws EditorImportException {
        for (String field : List.of("anim_time_update", "blend_weight", "start_delay", "loop_delay")) {
            Object value = animation.get(field);
            if (value != null && !String.valueOf(value).isBlank()) {
                throw new EditorImportException(
                        "Emote animation expressions are not allowed in local preview: " + field);
            }
        }
    }

    /**
     * Normalizes the path, refuses links and non-regular files, checks the extension
     * case-insensitively, and bounds the size by package type.
     */
    private Path validateSourceFile(Path selectedFile) throws IOException, EditorImportException {
        Path file = Objects.requireNonNull(selectedFile, "selectedFile").toAbsolutePath().normalize();
        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new EditorImportException("The selected emote must be a regular local file");
        }
        String name = file.getFileName() == null ? "" : file.getFileName().toString().toLowerCase(Locale.ROOT);
        boolean canonicalPackage = name.endsWith(".sybevex");
        if (!name.endsWith(".bbmodel") && !canonicalPackage) {
            throw new EditorImportException("The emote preview accepts only .bbmodel or .sybevex files");
        }
        long size = Files.size(file);
        // .sybevex files are capped at 32 MiB (33,554,432 bytes). .bbmodel files are capped at the
        // larger of the configured limit and 500 MiB (524,288,000 bytes), so a smaller configured
        // limit does not lower this cap.
        long maximumBytes = canonicalPackage ? 33_554_432L
                : Math.max(limits.maximumFileBytes(), 524_288_000L);
        // Empty files fail along with oversized ones.
        if (size <= 0 || size > maximumBytes) {
            throw new EditorImportException("The emote source exceeds the bounded file size");
        }
        return file;
    }

    private Map<String, Object> readRoot(Path file) throws IOException, EditorImportException {
        // The file is opened without following links, matching the earlier link check.
        try (InputStream input = Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            return requiredObject(new BoundedJsonReader(limits).read(input), "emote document root");
        }
    }

    private Map<String, Object> readRoot(byte[] bytes) throws IOException, EditorImportException {
        try (InputStream input = new ByteArrayInputStream(bytes)) {
            return requiredObject(new BoundedJsonReader(limits).read(input), "emote document root");
        }
    }

    /**
     * An empty JSON object passes; a non-Map value fails whenever JsonAccess.object yields nothing
     * for it.
     */
    private static Map<String, Object> requiredObject(Object value, String label) throws EditorImportException {
        Map<String, Object> result = JsonAccess.object(value);
        if (result.isEmpty() && !(value instanceof Map<?, ?>)) {
            throw new EditorImportException(label + " must be a JSON object");
        }
        return result;
    }

    /**
     * The raw value must be a List before conversion, so null fails.
     */
    private static List<Object> requiredArray(Object value, String label) throws EditorImportException {
        if (!(value instanceof List<?>)) {
            throw new EditorImportException(label + " must be a JSON array");
        }
        return JsonAccess.array(value);
    }

    /**
     * A missing value means empty; a present value of the wrong type still fails.
     */
    private static Map<String, Object> optionalObject(Object value, String label)
            throws EditorImportException {
        return value == null ? Map.of() : requiredObject(value, label);
    }

    private static List<Object> optionalArray(Object value, String label) throws EditorImportException {
        return value == null ? List.of() : requiredArray(value, label);
    }

    /**
     * Only a real JSON boolean passes; the string "true" and a missing key fail.
     */
    private static boolean requiredBoolean(Map<String, Object> source, String field)
            throws EditorImportException {
        Object value = source.get(field);
        if (value instanceof Boolean checked) {
            return checked;
        }
        throw new EditorImportException(field + " must be a boolean");
    }

    /**
     * Returns the text unstripped; blank or non-string values fail.
     */
    private static String requiredString(Map<String, Object> source, String field)
            throws EditorImportException {
        Object value = source.get(field);
        if (!(value instanceof String text) || text.isBlank()) {
            throw new EditorImportException("Missing or blank " + field);
        }
        return text;
    }

    /**
     * Strips and bounds the identifier to 64 characters without control characters; no UUID format
     * is enforced.
     */
    private static String requiredUuid(Map<String, Object> source, String field, String label)
            throws EditorImportException {
        String value = requiredString(source, field).strip();
        if (value.length() > 64 || containsControl(value)) {
            throw new EditorImportException(label + " UUID is invalid");
        }
        return value;
    }

    /**
     * Strips, then requires 1 to 128 characters with no control characters, and returns the
     * stripped text.
     */
    private static String boundedText(String value, String label) throws EditorImportException {
        String checked = value.strip();
        if (checked.isEmpty() || checked.length() > MAXIMUM_TEXT_LENGTH || containsControl(checked)) {
            throw new EditorImportException("Emote " + label + " is invalid");
        }
        return checked;
    }

    /**
     * Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F, so tabs and newlines
     * count.
     */
    private static boolean containsControl(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                return true;
            }
        }
        return false;
    }

    private static void requireEqual(String actual, String expected, String label) throws EditorImportException {
        if (!expected.equals(actual)) {
            throw new EditorImportException("Unsupported " + label + ": " + actual);
        }
    }

    /**
     * Accepts a finite number or numeric string with no fractional part: 3, 3.0 and "3" pass, 3.5
     * fails.
     */
    private static int requiredInteger(Object value, String label) throws EditorImportException {
        double number = requiredFinite(value, label);
        if (number != Math.rint(number) || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw new EditorImportException(label + " must be an integer");
        }
        return (int) number;
    }

    private static long requiredLong(Object value, String label) throws EditorImportException {
        double number = requiredFinite(value, label);
        if (number != Math.rint(number) || number < Long.MIN_VALUE || number > Long.MAX_VALUE) {
            throw new EditorImportException(label + " must be an integer");
        }
        return (long) number;
    }

    /**
     * Numeric strings are parsed, so "1e2" reads as 100; "NaN" and "Infinity" parse but fail the
     * finiteness check.
     */
    private static double requiredFinite(Object value, String label) throws EditorImportException {
        final double number;
        if (value instanceof Number numeric) {
            number = numeric.doubleValue();
        } else if (value instanceof String text) {
            try {
                number = Double.parseDouble(text);
            } catch (NumberFormatException exception) {
                throw new EditorImportException(label + " must be a numeric literal", exception);
            }
        } else {
            throw new EditorImportException(label + " must be a numeric literal");
        }
        if (!Double.isFinite(number)) {
            throw new EditorImportException(label + " must be finite");
        }
        return number;
    }

    /**
     * Exactly three finite components; a failing component is labelled x, y or z.
     */
    private static Vector3 requiredVector(Object value, String label) throws EditorImportException {
        List<Object> components = requiredArray(value, label);
        if (components.size() != 3) {
            throw new EditorImportException(label + " must contain exactly three components");
        }
        return new Vector3(requiredFinite(components.get(0), label + " x"),
                requiredFinite(components.get(1), label + " y"),
                requiredFinite(components.get(2), label + " z"));
    }

    /**
     * Absolute tolerance of 1e-9 used for rest rotation, scale and pivot comparisons.
     */
    private static boolean close(double left, double right) {
        return Math.abs(left - right) <= 1.0e-9;
    }

    /**
     * Seconds must lie between zero and the animation limit; rounding to the nearest millisecond
     * maps 0.0416 s to 42 ms.
     */
    private long secondsToMillis(Object value, String label) throws EditorImportException {
        double seconds = requiredFinite(value, label);
        if (seconds < 0.0 || seconds > limits.maximumAnimationMillis() / 1_000.0) {
            throw new EditorImportException(label + " is outside the bounded duration range");
        }
        return Math.round(seconds * 1_000.0);
    }

    /**
     * Each entry must be a non-blank string seen once; the set keeps document order.
     */
    private static Set<String> stringSet(Object value, String label) throws EditorImportException {
        List<Object> values = JsonAccess.array(value);
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (Object item : values) {
            if (!(item instanceof String text) || text.isBlank() || !result.add(text)) {
                throw new EditorImportException(label + " must contain unique nonblank strings");
            }
        }
        return result;
    }

    /**
     * Overflow of a running count becomes an import failure instead of wrapping around.
     */
    private static int safeAdd(int left, int right) throws EditorImportException {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            throw new EditorImportException("Emote source count overflow", exception);
        }
    }

    private static double maximum(double x, double y, double z) {
        return Math.max(x, Math.max(y, z));
    }

    private static double minimum(double x, double y, double z) {
        return Math.min(x, Math.min(y, z));
    }

    /**
     * Freezes the inner bone maps before the outer map.
     */
    private static Map<Integer, Map<Identifier, EmoteTransformTrack>> immutableNestedMap(
            Map<Integer, Map<Identifier, EmoteTransformTrack>> source) {
        Map<Integer, Map<Identifier, EmoteTransformTrack>> result = new LinkedHashMap<>();
        source.forEach((actor, tracks) -> result.put(actor, Map.copyOf(tracks)));
        return Map.copyOf(result);
    }

    /**
     * Selects which track map readAnimation stores a target's track in.
     */
    private enum TargetKind {
        CONTAINER,
        BONE,
        INHERITED_TRANSLATION,
        PROP,
        LOCATOR
    }

    /**
     * An animation target for one source UUID. boneId is set for bones, propUuid holds a prop's
     * group UUID or a locator's normalized ID, inheritedBoneIds lists the bones fed by a template
     * structure, and mirrorX marks mirrored armature bones.
     */
    private record Target(int actorIndex, TargetKind kind, Identifier boneId, String propUuid,
                          Set<Identifier> inheritedBoneIds, boolean mirrorX) {
        private Target(int actorIndex, TargetKind kind, Identifier boneId, String propUuid) {
            this(actorIndex, kind, boneId, propUuid, Set.of(), false);
        }

        private static Target mirroredBone(int actorIndex, Identifier boneId) {
            return new Target(actorIndex, TargetKind.BONE, boneId, null, Set.of(), true);
        }

        private static Target inheritedTranslation(int actorIndex, Set<Identifier> inheritedBoneIds) {
            return new Target(actorIndex, TargetKind.INHERITED_TRANSLATION, null, null,
                    Set.copyOf(inheritedBoneIds), false);
        }
    }

    /**
     * One validated Blockbench animation kept for track reading; authoredTargets holds the
     * declared targets that have keyframes.
     */
    private record AuthoredAnimation(
            String name,
            String scope,
            int actorIndex,
            long durationMillis,
            boolean loop,
            Map<String, Object> animators,
            Set<String> authoredTargets) {
    }

    /**
     * Per-actor rest data; offsets are in blocks and bone pivots are keyed by bone identifier.
     */
    private record ActorDefinition(int index, String id, double formationOffsetBlocks,
                                   Vector3 pivotOffsetBlocks, Map<Identifier, Vector3> bonePivotOffsetsBlocks,
                                   EmoteRigProfile rigProfile) {
    }

    /**
     * targets must carry node bindings while authoringTargets do not; the two are merged for
     * animation.
     */
    private record ActorImport(List<ActorDefinition> actors, Map<String, Target> targets,
                               Map<String, Target> authoringTargets, String sceneUuid) {
    }

    /**
     * index is 1-based in metadata order; pivotBlocks is measured from the scene origin.
     */
    private record PropDefinition(int index, String id, String sourceUuid, String name,
                                  Vector3 pivotBlocks, ImportedCosmetic geometry, boolean defaultVisible) {
    }

    /**
     * bindingUuids lists each prop root and its descendants, matched against node bindings.
     */
    private record PropImport(List<PropDefinition> props, Map<String, Target> targets, Set<String> bindingUuids) {
    }

    /**
     * Stream facts read from the identification header and the final granule position.
     */
    private record OggInfo(int sampleRateHz, int channels, int durationMillis) {
    }

    /**
     * Parent and child indexes of the outliner; top-level nodes have an empty parent.
     */
    private record OutlinerIndex(Map<String, String> parents, Map<String, List<String>> children) {
        /**
         * Copies both maps and each child list so the index is immutable.
         */
        private OutlinerIndex {
            parents = Map.copyOf(parents);
            Map<String, List<String>> copiedChildren = new LinkedHashMap<>();
            children.forEach((uuid, values) -> copiedChildren.put(uuid, List.copyOf(values)));
            children = Map.copyOf(copiedChildren);
        }

        /**
         * Returns the empty string for top-level nodes and null for unknown UUIDs.
         */
        private String parentOf(String uuid) {
            return parents.get(uuid);
        }

        /**
         * Leaves and unknown UUIDs give an empty list.
         */
        private List<String> childrenOf(String uuid) {
            return children.getOrDefault(uuid, List.of());
        }
    }

    /**
     * Tracks for one clip; containerTracks and boneTracks are keyed by actor index, propTracks by
     * prop UUID and locatorTracks by locator ID.
     */
    private record AnimationImport(
            String name,
            long durationMillis,
            boolean loop,
            Map<Integer, EmoteTransformTrack> containerTracks,
            Map<Integer, Map<Identifier, EmoteTransformTrack>> boneTracks,
            Map<String, EmoteTransformTrack> propTracks,
            Map<String, EmoteTransformTrack> locatorTracks) {
    }

    /**
     * Links a catalog or legacy descriptor to the animation read for it.
     */
    private record ClipImport(EmoteClipDescriptor descriptor, AnimationImport animation) {
    }
}
