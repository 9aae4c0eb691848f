/*
 * Turns a selected cosmetic source into an ImportedCosmetic that has passed the CosmeticCompiler.
 * Canonical .sybevex packages go to CanonicalSybevexImporter, while other packages, V3 Core
 * packages, plain .bbmodel files and emote prop subtrees are parsed here from a JSON root. The
 * parse runs in a set order: textures into a TextureCatalog, elements into meshes per material,
 * groups with their anchors, then an outliner walk that builds nodes in a SceneAssembly. Settings,
 * animations, effects and placement are then read against the node-ID map that walk produces.
 * Numeric fields are range-checked, counts are capped by ImportLimits and the class budgets, and
 * failures surface as EditorImportException.
 */
package dev.sybevex.editor.core;

import dev.sybevex.animation.api.AnimationClip;
import dev.sybevex.animation.api.BoneTrack;
import dev.sybevex.animation.api.TransformKeyframe;
import dev.sybevex.asset.CompatibilityProfile;
import dev.sybevex.asset.ContentHash;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;
import dev.sybevex.cosmetic.api.CosmeticBudget;
import dev.sybevex.cosmetic.api.CosmeticDefinition;
import dev.sybevex.cosmetic.api.CosmeticNode;
import dev.sybevex.cosmetic.api.CosmeticPlacement;
import dev.sybevex.cosmetic.api.MaterialDefinition;
import dev.sybevex.cosmetic.api.MeshData;
import dev.sybevex.cosmetic.engine.CompiledCosmetic;
import dev.sybevex.cosmetic.engine.CosmeticCompiler;
import dev.sybevex.cosmetic.engine.CosmeticValidationException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;

/** Imports a bounded portable Sybevex package or a strict practical .bbmodel subset. */
public final class BbModelImporter {
    /**
     * Default vector for translations, origins, rotations and UVs. Helpers either clone it or only
     * read it, which matters because readCube shifts the from and to arrays it gets back from
     * boundedVector in place when it applies inflate.
     */
    private static final double[] ZERO = {0.0, 0.0, 0.0};
    /**
     * Default scale and default cube "to" corner; like ZERO it is cloned by boundedVector and
     * sampleAnimationChannel before any caller can change the returned array.
     */
    private static final double[] ONE = {1.0, 1.0, 1.0};
    /**
     * Blockbench measures in sixteenths of a block, so a position multiplied by this becomes block
     * units: a 16-unit cube edge becomes 1.0 and a 4-unit offset becomes 0.25.
     */
    private static final double BLOCKBENCH_UNIT = 1.0 / 16.0;
    /**
     * Magnitude limits for boundedScalar and the vector readers; a value past them fails the
     * import instead of being clamped. A coordinate of 4096 source units is 256 blocks after
     * scaling.
     */
    private static final double MAXIMUM_ABSOLUTE_COORDINATE = 4096.0;
    /**
     * Rotation limit in degrees, ten full turns, applied to element, group, placement, locator,
     * face UV and animation rotations.
     */
    private static final double MAXIMUM_ABSOLUTE_ROTATION = 3600.0;
    /**
     * Shared magnitude limit for group scale, cube inflate and animation scale values.
     */
    private static final double MAXIMUM_ABSOLUTE_SCALE = 64.0;
    /**
     * Limit on raw pixel-space UV values before they are divided by the texture's logical UV width
     * and height.
     */
    private static final double MAXIMUM_ABSOLUTE_UV = 32768.0;
    /**
     * These three budget figures go into every CosmeticBudget built here and are also enforced
     * while parsing: nodes by SceneAssembly.addNode, vertices and triangles by readElements,
     * readMesh and SceneAssembly.addMesh, so oversized input stops before the compiler runs.
     */
    private static final int MAXIMUM_SYBEVEX_NODES = 512;
    private static final int MAXIMUM_SYBEVEX_VERTICES = 8192;
    private static final int MAXIMUM_SYBEVEX_TRIANGLES = 16384;
    /**
     * Upper bound on chunks walked by validatePngChunks, so a texture built from many tiny chunks
     * ends the walk with an error.
     */
    private static final int MAXIMUM_PNG_CHUNKS = 4096;
    /**
     * Decoded byte limit for a V3 cape strip, 24 MiB or 25,165,824 bytes; locateEmbeddedPng
     * derives its base64 character limit from it.
     */
    private static final int MAXIMUM_V3_CAPE_PNG_BYTES = 24 * 1024 * 1024;
    /**
     * Texture sources with this prefix are embedded base64 PNGs; any other non-empty source is
     * read as a local path relative to the model file, unless embedded textures are required.
     */
    private static final String PNG_DATA_URI_PREFIX = "data:image/png;base64,";
    /**
     * Compared byte by byte against the first eight bytes of every texture in validatePng.
     */
    private static final byte[] PNG_SIGNATURE =
            {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    /**
     * Decoded once when the class loads and used as texture bytes when a model declares no
     * textures or a texture entry has no source. The no-source path clones the array before
     * handing it to the catalog.
     */
    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNk+A8AAQUBAScY42YAAAAASUVORK5CYII=");
    /**
     * Face order walked by readCube, so quads are appended in this order whatever order the JSON
     * face map uses.
     */
    private static final String[] CUBE_FACES =
            {"north", "east", "south", "west", "up", "down"};
    /**
     * Added through addWarningOnce, so it appears once per import however many reference meshes
     * are dropped.
     */
    private static final String CONVENTIONAL_REFERENCE_WARNING =
            "Skipped conventionally named reference-player geometry from the cosmetic preview.";

    /**
     * Both fields are final and the class has no other instance state; each import method keeps
     * its working data in locals, catalogs and SceneAssembly objects it creates itself.
     */
    private final ImportLimits limits;
    private final CosmeticCompiler compiler;

    /**
     * Uses ImportLimits.conservativeDefaults and a fresh CosmeticCompiler for callers that have no
     * limits of their own.
     */
    public BbModelImporter() {
        this(ImportLimits.conservativeDefaults(), new CosmeticCompiler());
    }

    /**
     * Null limits or a null compiler fail at construction with the argument name, rather than
     * later inside an import.
     */
    public BbModelImporter(ImportLimits limits, CosmeticCompiler compiler) {
        this.limits = Objects.requireNonNull(limits, "limits");
        this.compiler = Objects.requireNonNull(compiler, "compiler");
    }

    /**
     * Imports a user-selected .sybevex or .bbmodel file. Unchecked failures are wrapped in one
     * generic import error, while an EditorImportException passes through with its own message.
     */
    public ImportedCosmetic importFile(Path selectedFile) throws EditorImportException {
        try {
            return importChecked(selectedFile);
        } catch (EditorImportException exception) {
            // Rethrown unchanged so validation messages reach the user with their own text; only
            // unchecked failures, such as an IllegalArgumentException from Identifier.parse or an
            // ArithmeticException from exact arithmetic, become the generic message below.
            throw exception;
        } catch (RuntimeException exception) {
            throw new EditorImportException("The selected cosmetic contains invalid geometry or metadata", exception);
        }
    }

    /** Imports an exact Core package under the given Core asset identity. */
    public ImportedCosmetic importCorePackage(Path selectedFile, String coreAssetId, String displayName)
            throws EditorImportException {
        // Passes "Core" as the creator name; boundedCoreText also falls back to "Core" when a
        // blank creator reaches the four-argument form.
        return importCorePackage(selectedFile, coreAssetId, displayName, "Core");
    }

    /**
     * A .sybevex file must be canonical and goes to CanonicalSybevexImporter. Anything else is read
     * as a V3 package, which must be an accessory or a cape.
     */
    public ImportedCosmetic importCorePackage(Path selectedFile, String coreAssetId,
            String displayName, String creatorName) throws EditorImportException {
        try {
            // The extension test lowercases with Locale.ROOT, so "Hat.SYBEVEX" takes this branch
            // as well; a null path or a path without a file name skips it.
            if (selectedFile != null && selectedFile.getFileName() != null
                    && selectedFile.getFileName().toString().toLowerCase(Locale.ROOT)
                    .endsWith(".sybevex")) {
                // Legacy .sybevex packages must be canonical and go through the dedicated importer.
                Path legacyFile = validateSourceFile(selectedFile);
                // validateSourceFile has already applied the symlink, regular-file and size checks
                // and returned the real path that the canonical test reads.
                if (!CanonicalSybevexImporter.isCanonical(legacyFile)) {
                    throw new EditorImportException(
                            "Core delivered a non-canonical legacy Sybevex package");
                }
                // The Core identity is handed to the canonical importer as given;
                // rebindCoreIdentity below applies only to V3 packages.
                return new CanonicalSybevexImporter().importFile(
                        legacyFile, coreAssetId, displayName, creatorName);
            }
            // Every other file name is read as a V3 package by SybevexV3Bbmodel.read under this
            // importer's limits; its category, JSON root, raw bytes and metadata feed the rest of
            // this method.
            SybevexV3Bbmodel.PackageData packageData = SybevexV3Bbmodel.read(selectedFile, limits);
            // Only the accessory and cape categories pass; any other category is refused with its
            // name in the message.
            if (!Set.of("accessory", "cape").contains(packageData.category())) {
                throw new EditorImportException("Core delivered a V3 " + packageData.category()
                        + " package to the cosmetic importer");
            }
            // Provisional metadata for importRoot; rebindCoreIdentity replaces it with Core-bound
            // metadata once the geometry has compiled.
            CosmeticMetadata sourceMetadata = v3SourceMetadata(packageData);
            // requireEmbeddedTextures is true here, so every texture of a V3 Core package must be
            // a PNG data URL and none is read from disk beside the package.
            ImportedCosmetic imported = importRoot(packageData.file(), packageData.root(),
                    sourceMetadata, CosmeticSourceFormat.SYBEVEX_PACKAGE, true);
            return rebindCoreIdentity(imported, packageData, coreAssetId, displayName, creatorName);
        } catch (EditorImportException failure) {
            throw failure;
        } catch (RuntimeException failure) {
            throw new EditorImportException(
                    "Core's canonical cosmetic contains invalid runtime data", failure);
        }
    }

    /**
     * Imports one bounded emote prop subtree. Only the descendants of the named object actor are
     * ingested.
     */
    ImportedCosmetic importEmoteProp(Path selectedFile, Map<String, Object> root,
            String propId, String displayName, String objectActorUuid) throws EditorImportException {
        // The path is made absolute and normalized but not passed through validateSourceFile; the
        // caller has already parsed the root, and the path is used to resolve relative texture
        // paths and to build the returned metadata.
        Path file = Objects.requireNonNull(selectedFile, "selectedFile").toAbsolutePath().normalize();
        Map<String, Object> checkedRoot = Objects.requireNonNull(root, "root");
        // Warnings collect across every step and end up on the returned ImportedCosmetic.
        List<String> warnings = new ArrayList<>();
        // Embedded textures are not required here, so a prop texture may still be a relative local
        // PNG beside the emote source.
        TextureCatalog textures = readTextures(file, checkedRoot, warnings, false);
        // Every element of the file is parsed and counted against the vertex and triangle budgets,
        // including those outside the prop subtree.
        Map<String, ElementData> elements = readElements(checkedRoot, textures, warnings);
        // Name-based anchors are off for props, so a declared group named "Head" stays an ordinary
        // group instead of attaching to the player's head.
        Map<String, GroupData> groups = readGroups(checkedRoot, warnings, false);
        ImportAssembly assembly = assemblePropSubtree(
                checkedRoot, objectActorUuid, groups, elements, warnings);
        // Materials that no prop mesh uses are dropped, which in turn drops their textures in
        // runtimeTextures.
        List<MaterialDefinition> runtimeMaterials =
                runtimeMaterials(textures.materials, assembly.meshes());
        // Props carry only the default texture variant, so no replacement textures are kept.
        List<ImportedTextureVariant> textureVariants =
                List.of(ImportedTextureVariant.defaultVariant());
        Map<ContentHash, ImportedTexture> runtimeTextures =
                runtimeTextures(textures.imported, runtimeMaterials, textureVariants);
        Identifier definitionId;
        // A prop ID that Identifier.parse rejects becomes a user-facing error here rather than the
        // generic one.
        try {
            definitionId = Identifier.parse(propId);
        } catch (IllegalArgumentException exception) {
            throw new EditorImportException("Emote prop ID is not a valid identifier", exception);
        }
        // Same compatibility profile and budget figures as importRoot, with identity placement and
        // an empty animation list.
        CosmeticDefinition definition = new CosmeticDefinition(
                definitionId, 1,
                new CompatibilityProfile("26.2", "26.2",
                        Collections.singleton("minecraft-26x"),
                        Collections.singleton("cosmetic.mesh")),
                new CosmeticBudget(MAXIMUM_SYBEVEX_NODES, MAXIMUM_SYBEVEX_VERTICES,
                        MAXIMUM_SYBEVEX_TRIANGLES, 8),
                CosmeticPlacement.identity(), runtimeMaterials, assembly.meshes(),
                assembly.nodes(), List.of());
        CompiledCosmetic compiled;
        try {
            // Compilation validates the assembled definition; its issues are listed in the error
            // message next to the prop's display name.
            compiled = compiler.compile(definition);
        } catch (CosmeticValidationException exception) {
            throw new EditorImportException("Sybevex validation rejected emote prop "
                    + displayName + ": " + exception.issues(), exception);
        }
        // Props use legacy metadata built from the file and display name, no animation options,
        // and the node variants recorded during assembly.
        return new ImportedCosmetic(file, CosmeticMetadata.legacy(file, displayName),
                definition, compiled, runtimeTextures, List.of(), assembly.nodeVariants(), warnings);
    }

    /**
     * A canonical .sybevex package goes to CanonicalSybevexImporter. Other packages are read by
     * SybevexPackageReader and their embedded metadata is checked against the model. A .bbmodel
     * takes its display name from "name", or from the file name without its extension.
     */
    private ImportedCosmetic importChecked(Path selectedFile) throws EditorImportException {
        // Returns the real path, so the rest of the import reads the resolved file rather than the
        // selected name.
        Path file = validateSourceFile(selectedFile);
        // getFileName is null for a root path; "imported" then serves as the file name for format
        // detection and fallback names.
        String filename = file.getFileName() == null ? "imported" : file.getFileName().toString();
        CosmeticSourceFormat sourceFormat = CosmeticSourceFormat.fromFileName(filename);
        // Canonical packages are delegated whole; only non-canonical .sybevex packages and
        // .bbmodel files continue to the shared importRoot path.
        if (sourceFormat == CosmeticSourceFormat.SYBEVEX_PACKAGE
                && CanonicalSybevexImporter.isCanonical(file)) {
            return new CanonicalSybevexImporter().importFile(file);
        }
        Map<String, Object> root;
        CosmeticMetadata metadata;
        if (sourceFormat == CosmeticSourceFormat.SYBEVEX_PACKAGE) {
            // SybevexPackageReader yields the embedded bbmodel bytes and the package metadata, and
            // validateEmbeddedMetadata checks that metadata against the parsed root before the
            // metadata is used.
            SybevexPackageReader.PackageData packageData = new SybevexPackageReader().readPackage(file);
            root = readRoot(packageData.bbmodel(), "Sybevex package bbmodel");
            SybevexPackageReader.validateEmbeddedMetadata(packageData.metadata(), root);
            metadata = packageData.metadata();
        } else {
            // Plain .bbmodel files are streamed from disk under the file-size limit.
            root = readRoot(file);
            // Strips the extension case-insensitively: "Top Hat.BBMODEL" gives "Top Hat", which is
            // used only when the root has no name.
            String fallbackName = filename.replaceFirst("(?i)\\.bbmodel$", "");
            String displayName = boundedDisplayName(JsonAccess.string(root, "name", fallbackName));
            metadata = CosmeticMetadata.legacy(file, displayName);
        }
        // Packages require embedded textures; a .bbmodel may still load relative local PNGs.
        return importRoot(file, root, metadata, sourceFormat,
                sourceFormat == CosmeticSourceFormat.SYBEVEX_PACKAGE);
    }

    /** Imports a package that SybevexPackageReader has already read, as importChecked does. */
    ImportedCosmetic importPackage(Path file, SybevexPackageReader.PackageData packageData)
            throws EditorImportException {
        // Same steps as the package branch of importChecked for a package the caller has already
        // read; unchecked failures become the generic import error.
        try {
            Map<String, Object> root = readRoot(packageData.bbmodel(), "Sybevex package bbmodel");
            SybevexPackageReader.validateEmbeddedMetadata(packageData.metadata(), root);
            return importRoot(file, root, packageData.metadata(), CosmeticSourceFormat.SYBEVEX_PACKAGE, true);
        } catch (RuntimeException exception) {
            throw new EditorImportException("The selected cosmetic contains invalid geometry or metadata", exception);
        }
    }

    private ImportedCosmetic importRoot(Path file, Map<String, Object> root,
            CosmeticMetadata metadata, CosmeticSourceFormat sourceFormat,
            boolean requireEmbeddedTextures) throws EditorImportException {
        // As in importChecked, a root path with no file name falls back to "imported".
        String filename = file.getFileName() == null ? "imported" : file.getFileName().toString();
        // The root's sybevex object supplies project kind, settings, node bindings and placement;
        // readPlacement separately rejects a sybevex value that is present but not an object.
        Map<String, Object> sybevexMetadata = JsonAccess.object(root.get("sybevex"));
        // A top-level sybevex_project_kind wins over sybevex.kind.
        String projectKind = JsonAccess.string(root, "sybevex_project_kind",
                JsonAccess.string(sybevexMetadata, "kind", ""));
        // Emote sources are refused here; strip and a case-insensitive comparison also catch
        // values such as " Emote ".
        if ("emote".equalsIgnoreCase(projectKind.strip())) {
            throw new EditorImportException(
                    "This is an emote source; open it from the Sybevex Emotes preview page");
        }
        List<String> warnings = new ArrayList<>();
        // Format version 0 marks a package written before format versioning; it still imports,
        // with a warning.
        if (sourceFormat == CosmeticSourceFormat.SYBEVEX_PACKAGE && metadata.formatVersion() == 0) {
            warnings.add("This pre-versioned .sybevex package can be upgraded by saving it again.");
        }

        // The order of these steps matters: elements resolve face textures through the catalog,
        // the outliner walk needs both element and group data, and the node-ID map it produces is
        // the key space for settings, anchor policies, animations and effects.
        TextureCatalog textures = readTextures(file, root, warnings, requireEmbeddedTextures);
        Map<String, ElementData> elements = readElements(root, textures, warnings);
        // Groups use name-based anchors on this path, unlike emote props.
        Map<String, GroupData> groups = readGroups(root, warnings);
        ImportAssembly assembly = assembleScene(root, groups, elements, warnings);
        // Only V3 files have runtime roots re-anchored from nodeBindings; legacy files keep the
        // anchors found during the outliner walk.
        if (SybevexV3Bbmodel.hasIdentity(root)) {
            assembly = applyV3NodeBindingAnchors(sybevexMetadata, assembly);
        }
        // Settings are read before node sides because readNodeSides returns an empty map unless a
        // SIDE setting was enabled.
        CosmeticSettings settings = readSettings(sybevexMetadata);
        Map<Identifier, CosmeticSettings.Side> nodeSides =
                readNodeSides(sybevexMetadata, assembly.nodeIds(), settings);
        // Anchor transform policies come only from V3 node bindings; legacy files get an empty
        // map.
        Map<Identifier, AnchorTransformPolicy> anchorTransformPolicies =
                SybevexV3Bbmodel.hasIdentity(root)
                        ? readAnchorTransformPolicies(sybevexMetadata, assembly.nodeIds())
                        : Map.of();
        // Animations are read before effects because effect cues look up clips by source animation
        // UUID.
        AnimationImport animationImport = readAnimations(root, assembly.nodeIds(), warnings);
        CosmeticEffects effects = SybevexV3Bbmodel.hasIdentity(root)
                ? readV3AccessoryEffects(root, groups, assembly.nodeIds(), animationImport)
                : CosmeticEffects.empty();
        // Placement does not depend on the scene; it transforms the whole cosmetic.
        CosmeticPlacement placement = readPlacement(root);
        // Filtering to materials that meshes use keeps unused textures out of the runtime texture
        // map built next.
        List<MaterialDefinition> runtimeMaterials = runtimeMaterials(textures.materials, assembly.meshes());
        // Texture variants are checked against the runtime materials, so a variant may only
        // replace a texture that some rendered mesh uses.
        List<ImportedTextureVariant> textureVariants = textures.resolveVariants(
                metadata.textureVariants(), runtimeMaterials);
        // Textures used by neither a runtime material nor a variant replacement are dropped from
        // the result.
        Map<ContentHash, ImportedTexture> runtimeTextures =
                runtimeTextures(textures.imported, runtimeMaterials, textureVariants);

        // Removes either extension case-insensitively, so "Cape.cosmiq" and "Cape.bbmodel" both
        // give "Cape" for the generated ID.
        String fallbackName = filename.replaceFirst("(?i)\\.(?:cosmiq|bbmodel)$", "");
        // A package keeps its project ID, and an unparseable one ends as the generic import error.
        // A .bbmodel gets a sybevex_import ID from its file name.
        Identifier cosmeticId = sourceFormat == CosmeticSourceFormat.SYBEVEX_PACKAGE
                ? Identifier.parse(metadata.projectId())
                : Identifier.of("sybevex_import", sanitize("cosmetic", fallbackName, 0));
        // The same compatibility profile and budget figures are built for every cosmetic
        // definition in this class; the budget reuses the parsing limits declared above.
        CompatibilityProfile compatibility =
                new CompatibilityProfile("26.2", "26.2", Collections.singleton("minecraft-26x"),
                        Collections.singleton("cosmetic.mesh"));
        CosmeticDefinition definition = new CosmeticDefinition(cosmeticId, 1, compatibility,
                new CosmeticBudget(MAXIMUM_SYBEVEX_NODES, MAXIMUM_SYBEVEX_VERTICES,
                        MAXIMUM_SYBEVEX_TRIANGLES, 8), placement, runtimeMaterials,
                assembly.meshes, assembly.nodes, animationImport.clips());
        CompiledCosmetic compiled;
        try {
            // The compiler is the final validation; its issue list is copied into the message so
            // the user sees each rejected rule.
            compiled = compiler.compile(definition);
        } catch (CosmeticValidationException exception) {
            throw new EditorImportException(
                    "Sybevex validation rejected the model: " + exception.issues(), exception);
        }
        // Appearance is empty on this path; importCorePackage supplies V3 appearance afterwards
        // through rebindCoreIdentity.
        return new ImportedCosmetic(file, metadata, definition, compiled, runtimeTextures,
                animationImport.options(), textureVariants, assembly.nodeVariants(),
                CosmeticAppearance.empty(), effects, settings, nodeSides,
                anchorTransformPolicies, warnings);
    }

    /**
     * Metadata for a V3 package before Core rebinding: it keeps the package's own project ID,
     * display name, body slots, model variant, revision and template, with a blank creator and the
     * single tag "v3".
     */
    private static CosmeticMetadata v3SourceMetadata(SybevexV3Bbmodel.PackageData packageData) {
        return new CosmeticMetadata("sybevex.package.v3", 3,
                packageData.projectId(), packageData.displayName(), "", "",
                List.of("v3"), packageData.bodySlots(), packageData.modelVariant(),
                packageData.sourceRevision(), packageData.template(), "cross_version",
                CosmeticPreviewCamera.DEFAULT,
                List.of(TextureVariantMetadata.defaultVariant()), "sybevex_creator", "3");
    }

    /** Rebinds an imported V3 package to its Core asset identity and recompiles it. */
    private ImportedCosmetic rebindCoreIdentity(ImportedCosmetic imported,
            SybevexV3Bbmodel.PackageData packageData, String coreAssetId, String coreDisplayName,
            String coreCreatorName) throws EditorImportException {
        // SHA-256 of the exact package bytes, used for the asset ID when Core supplies none that
        // fits the pattern below.
        String packageHash = ContentHash.sha256(packageData.bytes()).hex();
        // A requested ID must be exactly twelve lowercase letters or digits after strip and
        // lowercasing; otherwise the first 32 hex characters of the package hash are used, so the
        // same bytes always get the same ID. Example: " AB12CD34EF56 " becomes "ab12cd34ef56",
        // while "abc" takes the hash prefix.
        String normalizedAssetId = coreAssetId == null ? "" : coreAssetId.strip().toLowerCase(Locale.ROOT);
        if (!normalizedAssetId.matches("[a-z0-9]{12}")) {
            normalizedAssetId = packageHash.substring(0, 32);
        }
        // Display names fall back to the package's own name and are cut to 128 characters; creator
        // names fall back to "Core" and are cut to 64.
        String displayName = boundedCoreText(coreDisplayName, packageData.displayName(), 128);
        String creatorName = boundedCoreText(coreCreatorName, "Core", 64);
        // The project ID takes the "core:" prefix and the tags become "core" and "v3", replacing
        // the provisional metadata from v3SourceMetadata.
        CosmeticMetadata metadata = new CosmeticMetadata("sybevex.package.v3", 3,
                "core:" + normalizedAssetId, displayName, creatorName, "",
                List.of("core", "v3"), packageData.bodySlots(), packageData.modelVariant(),
                packageData.sourceRevision(), packageData.template(), "cross_version",
                CosmeticPreviewCamera.DEFAULT,
                List.of(TextureVariantMetadata.defaultVariant()), "sybevex_creator", "3");
        CosmeticDefinition source = imported.definition();
        // Only the identifier changes; every other part is copied from the first import, and the
        // definition is compiled again so the returned compiled cosmetic matches the rebound
        // definition.
        CosmeticDefinition definition = new CosmeticDefinition(
                Identifier.of("core", normalizedAssetId), source.version(), source.compatibility(),
                source.budget(), source.placement(), List.copyOf(source.materials().values()),
                List.copyOf(source.meshes().values()), source.nodes(),
                List.copyOf(source.animations().values()));
        CompiledCosmetic compiled;
        try {
            compiled = compiler.compile(definition);
        } catch (CosmeticValidationException failure) {
            throw new EditorImportException("Sybevex validation rejected the exact V3 Core package: "
                    + failure.issues(), failure);
        }
        // Results of the first import are carried over, while appearance is read from the package
        // metadata and the package category is recorded.
        return new ImportedCosmetic(packageData.file(), metadata, definition, compiled,
                imported.textures(), imported.animationOptions(), imported.textureVariants(),
                imported.nodeVariants(), v3Appearance(packageData.metadata()),
                imported.effects(), imported.settings(), imported.nodeSides(),
                imported.anchorTransformPolicies(), packageData.category(), imported.warnings());
    }

    private static Map<Identifier, AnchorTransformPolicy> readAnchorTransformPolicies(
            Map<String, Object> sybevexMetadata, Map<String, Identifier> nodeIds)
            throws EditorImportException {
        // nodeBindings is keyed by source node UUID, the same keys as the nodeIds map from the
        // outliner walk.
        Map<String, Object> bindings = JsonAccess.object(sybevexMetadata.get("nodeBindings"));
        Map<Identifier, AnchorTransformPolicy> output = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : bindings.entrySet()) {
            Map<String, Object> binding = JsonAccess.object(entry.getValue());
            // Bindings without a transformPolicy key contribute nothing.
            if (!binding.containsKey("transformPolicy")) {
                continue;
            }
            // A policy on a node that never became a runtime node, because it was hidden,
            // non-rendering or passthrough, fails the import rather than being dropped.
            Identifier nodeId = nodeIds.get(entry.getKey());
            if (nodeId == null) {
                throw new EditorImportException(
                        "Anchor transform policy root was not exported into the runtime scene");
            }
            output.put(nodeId, AnchorTransformPolicy.parse(binding.get("transformPolicy")));
        }
        // The map keeps binding order and cannot be changed by callers.
        return Collections.unmodifiableMap(output);
    }

    private static ImportAssembly applyV3NodeBindingAnchors(
            Map<String, Object> sybevexMetadata, ImportAssembly assembly) throws EditorImportException {
        Map<String, Object> bindings = JsonAccess.object(sybevexMetadata.get("nodeBindings"));
        Map<Identifier, Identifier> anchors = new LinkedHashMap<>();
        // Walks runtime nodes only, so bindings of nodes that were not exported are never
        // consulted.
        for (Map.Entry<String, Identifier> entry : assembly.nodeIds().entrySet()) {
            Map<String, Object> binding = JsonAccess.object(bindings.get(entry.getKey()));
            // Only a binding with an explicit null parent is a runtime root bound to an anchor.
            if (!binding.containsKey("parentNodeId") || binding.get("parentNodeId") != null) {
                continue;
            }
            String sourceAnchor = JsonAccess.string(binding, "anchorId", "");
            // Unlike readAnchorBindings, which warns and drops an unknown anchor, a V3 root
            // binding with an unknown anchor fails the import.
            Identifier anchor = knownAnchor(sourceAnchor);
            if (anchor == null) {
                throw new EditorImportException("V3 root node binding uses an unknown player anchor");
            }
            anchors.put(entry.getValue(), anchor);
        }
        // With no anchored roots the same assembly object is returned without copying.
        if (anchors.isEmpty()) {
            return assembly;
        }
        // Nodes are rebuilt in their original order; an anchored root loses its parent and gets
        // the anchor while keeping its mesh and local transform.
        List<CosmeticNode> nodes = new ArrayList<>(assembly.nodes().size());
        for (CosmeticNode node : assembly.nodes()) {
            Identifier anchor = anchors.get(node.id());
            nodes.add(anchor == null ? node : new CosmeticNode(
                    node.id(), null, anchor, node.meshId(), node.localTransform()));
        }
        return new ImportAssembly(assembly.meshes(), List.copyOf(nodes),
                assembly.nodeIds(), assembly.nodeVariants());
    }

    private static CosmeticSettings readSettings(Map<String, Object> sybevexMetadata)
            throws EditorImportException {
        // An empty settings array means no settings at all.
        List<Object> authored = JsonAccess.array(sybevexMetadata.get("settings"));
        if (authored.isEmpty()) {
            return CosmeticSettings.none();
        }
        // Since only SIDE and HIDE_WITH are accepted, each at most once and in order, no more than
        // two entries can pass the loop below.
        if (authored.size() > 4) {
            throw new EditorImportException("V3 supports at most four Cosmetic Settings");
        }
        Set<String> seen = new LinkedHashSet<>();
        // Values used when a record type is absent: side disabled with LEFT, and a HIDE_WITH of
        // NONE.
        boolean sideEnabled = false;
        CosmeticSettings.Side side = CosmeticSettings.Side.LEFT;
        CosmeticSettings.HideWith hideWith = CosmeticSettings.HideWith.NONE;
        int previousOrder = -1;
        for (Object raw : authored) {
            Map<String, Object> setting = JsonAccess.object(raw);
            // A record must have exactly the keys type, id, enabled and data, with id present but
            // null and enabled the boolean true; an extra or absent key fails.
            if (!setting.keySet().equals(Set.of("type", "id", "enabled", "data"))
                    || setting.get("id") != null || !Boolean.TRUE.equals(setting.get("enabled"))) {
                throw new EditorImportException("V3 Cosmetic Settings must be enabled, unkeyed closed records");
            }
            String type = JsonAccess.string(setting, "type", "");
            // SIDE has order 0 and HIDE_WITH order 1, and each record must rank strictly above the
            // one before, so [HIDE_WITH, SIDE] or two SIDE records are rejected.
            int order = List.of("SIDE", "HIDE_WITH").indexOf(type);
            if (order < 0 || order <= previousOrder || !seen.add(type)) {
                throw new EditorImportException("V3 Cosmetic Settings must be unique and canonically ordered");
            }
            previousOrder = order;
            Map<String, Object> data = JsonAccess.object(setting.get("data"));
            if ("SIDE".equals(type)) {
                // The SIDE data object must hold the single key side.
                if (!data.keySet().equals(Set.of("side"))) {
                    throw new EditorImportException("V3 SIDE data is not closed");
                }
                try {
                    // Side.parse's rejection becomes a message naming LEFT and RIGHT.
                    side = CosmeticSettings.Side.parse(JsonAccess.string(data, "side", ""));
                } catch (IllegalArgumentException failure) {
                    throw new EditorImportException(
                            "V3 SIDE default must be LEFT or RIGHT", failure);
                }
                sideEnabled = true;
            } else {
                // HIDE_WITH data must hold exactly these eight keys, each a JSON boolean; the
                // string "true" fails.
                Set<String> fields = Set.of(
                        "helmet", "chestplate", "leggings", "boots", "cloak", "elytra",
                        "parrot", "backSlot");
                if (!data.keySet().equals(fields) || fields.stream()
                        .anyMatch(field -> !(data.get(field) instanceof Boolean))) {
                    throw new EditorImportException("V3 HIDE_WITH data requires exactly eight booleans");
                }
                // The casts cannot fail because every field was checked to be a Boolean just
                // above.
                hideWith = new CosmeticSettings.HideWith(
                        (Boolean) data.get("helmet"), (Boolean) data.get("chestplate"),
                        (Boolean) data.get("leggings"), (Boolean) data.get("boots"),
                        (Boolean) data.get("cloak"), (Boolean) data.get("elytra"),
                        (Boolean) data.get("parrot"), (Boolean) data.get("backSlot"));
            }
        }
        // sideEnabled is true only when a SIDE record was read.
        return CosmeticSettings.of(sideEnabled, side, hideWith);
    }

    private static Map<Identifier, CosmeticSettings.Side> readNodeSides(
            Map<String, Object> sybevexMetadata, Map<String, Identifier> nodeIds,
            CosmeticSettings settings) throws EditorImportException {
        // Without an enabled SIDE setting no node is assigned a side.
        if (!settings.sideEnabled()) {
            return Map.of();
        }
        Map<String, Object> bindings = JsonAccess.object(sybevexMetadata.get("nodeBindings"));
        Map<Identifier, CosmeticSettings.Side> output = new LinkedHashMap<>();
        for (Map.Entry<String, Identifier> entry : nodeIds.entrySet()) {
            Map<String, Object> binding = JsonAccess.object(bindings.get(entry.getKey()));
            // Sides come from the binding's sourceName, matched case-insensitively anywhere in the
            // name: "Wing_Side_Left" becomes LEFT. Nodes without either marker get no side.
            String sourceName = JsonAccess.string(binding, "sourceName", "")
                    .toLowerCase(Locale.ROOT);
            boolean left = sourceName.contains("side_left");
            boolean right = sourceName.contains("side_right");
            // A name holding both markers is ambiguous and fails.
            if (left && right) {
                throw new EditorImportException("A V3 node cannot belong to both SIDE branches");
            }
            if (left || right) {
                output.put(entry.getValue(),
                        left ? CosmeticSettings.Side.LEFT : CosmeticSettings.Side.RIGHT);
            }
        }
        // An enabled SIDE setting needs at least one left node and one right node, or it fails.
        if (!output.containsValue(CosmeticSettings.Side.LEFT)
                || !output.containsValue(CosmeticSettings.Side.RIGHT)) {
            throw new EditorImportException(
                    "An enabled V3 SIDE setting requires left and right node branches");
        }
        // The result cannot be changed by callers.
        return Map.copyOf(output);
    }

    /**
     * Blank or null requests take the fallback, and the result is cut to maximum characters: a
     * 200-character name with maximum 128 keeps its first 128. The fallback is used as given,
     * without strip.
     */
    private static String boundedCoreText(String requested, String fallback, int maximum) {
        String value = requested == null ? "" : requested.strip();
        if (value.isEmpty()) {
            value = fallback;
        }
        return value.length() <= maximum ? value : value.substring(0, maximum);
    }

    private static CosmeticAppearance v3Appearance(Map<String, Object> metadata)
            throws EditorImportException {
        // An absent playerAppearance means no occlusion; when present, every occlusion record is
        // validated.
        Object rawAppearance = metadata.get("playerAppearance");
        if (rawAppearance == null) {
            return CosmeticAppearance.empty();
        }
        Map<String, Object> appearance = JsonAccess.object(rawAppearance);
        List<Object> records = JsonAccess.array(appearance.get("occlusions"));
        EnumMap<CosmeticAppearance.PlayerPart, EnumSet<CosmeticAppearance.PlayerLayer>> output =
                new EnumMap<>(CosmeticAppearance.PlayerPart.class);
        // Only these six part names are accepted; any other name fails.
        Map<String, CosmeticAppearance.PlayerPart> parts = Map.of(
                "head", CosmeticAppearance.PlayerPart.HEAD,
                "body", CosmeticAppearance.PlayerPart.BODY,
                "left_arm", CosmeticAppearance.PlayerPart.LEFT_ARM,
                "right_arm", CosmeticAppearance.PlayerPart.RIGHT_ARM,
                "left_leg", CosmeticAppearance.PlayerPart.LEFT_LEG,
                "right_leg", CosmeticAppearance.PlayerPart.RIGHT_LEG);
        for (Object rawRecord : records) {
            Map<String, Object> record = JsonAccess.object(rawRecord);
            CosmeticAppearance.PlayerPart part =
                    parts.get(JsonAccess.string(record, "part", ""));
            // Each part may appear in one record only.
            if (part == null || output.containsKey(part)) {
                throw new EditorImportException(
                        "SYBEVEX V3 player appearance contains an invalid or duplicate part");
            }
            EnumSet<CosmeticAppearance.PlayerLayer> layers =
                    EnumSet.noneOf(CosmeticAppearance.PlayerLayer.class);
            // Layers must be "base" or "outer"; a repeated layer within one record collapses in
            // the EnumSet.
            for (Object rawLayer : JsonAccess.array(record.get("layers"))) {
                if ("base".equals(rawLayer)) {
                    layers.add(CosmeticAppearance.PlayerLayer.BASE);
                } else if ("outer".equals(rawLayer)) {
                    layers.add(CosmeticAppearance.PlayerLayer.OUTER);
                } else {
                    throw new EditorImportException(
                            "SYBEVEX V3 player appearance contains an unsupported layer");
                }
            }
            // A record that names a part but no layers fails.
            if (layers.isEmpty()) {
                throw new EditorImportException(
                        "SYBEVEX V3 player appearance occlusion cannot be empty");
            }
            output.put(part, layers);
        }
        // An appearance object with an empty occlusions list is treated as no appearance.
        return output.isEmpty() ? CosmeticAppearance.empty()
                : new CosmeticAppearance(output);
    }

    private static List<MaterialDefinition> runtimeMaterials(
            List<MaterialDefinition> materials, List<MeshData> meshes) {
        // Collects the material IDs that meshes use and keeps the catalog materials found there,
        // in catalog order.
        Set<Identifier> usedIds = new LinkedHashSet<>();
        meshes.forEach(mesh -> usedIds.add(mesh.materialId()));
        return materials.stream().filter(material -> usedIds.contains(material.id())).toList();
    }

    /**
     * Missing sybevex metadata, a missing placement or an empty placement object gives identity; a
     * non-object value is an error. Translation may reach 4 source units, which is 0.25 after
     * scaling. Each scale component's magnitude may reach 1.25.
     */
    private static CosmeticPlacement readPlacement(Map<String, Object> root)
            throws EditorImportException {
        if (!root.containsKey("sybevex")) {
            return CosmeticPlacement.identity();
        }
        // Presence and type are tested apart so that an explicit non-object sybevex or placement
        // value fails instead of counting as absent.
        Object metadataValue = root.get("sybevex");
        if (!(metadataValue instanceof Map)) {
            throw new EditorImportException("Sybevex metadata must be an object");
        }
        Map<String, Object> metadata = JsonAccess.object(metadataValue);
        if (!metadata.containsKey("placement")) {
            return CosmeticPlacement.identity();
        }
        Object placementValue = metadata.get("placement");
        if (!(placementValue instanceof Map)) {
            throw new EditorImportException("Sybevex placement must be an object");
        }
        Map<String, Object> source = JsonAccess.object(placementValue);
        if (source.isEmpty()) {
            return CosmeticPlacement.identity();
        }
        // Translation and scale bounds here are tighter than the general coordinate and scale
        // limits that other fields use.
        double maximumTranslation = 4.0;
        double[] translation =
                boundedVector(source.get("translation"), ZERO, maximumTranslation,
                        "Sybevex placement translation");
        double[] rotation = boundedVector(source.get("rotation"), ZERO, MAXIMUM_ABSOLUTE_ROTATION,
                "Sybevex placement rotation");
        double[] scale = boundedVector(source.get("scale"), ONE, 1.25,
                "Sybevex placement scale");
        try {
            // CosmeticPlacement.of may reject the transform with an IllegalArgumentException,
            // which becomes an import error naming the placement bounds.
            return CosmeticPlacement.of(transform(translation, rotation, scale));
        } catch (IllegalArgumentException exception) {
            throw new EditorImportException("Sybevex cosmetic placement is outside the supported bounds",
                    exception);
        }
    }

    private static Map<ContentHash, ImportedTexture> runtimeTextures(
            Map<ContentHash, ImportedTexture> textures, List<MaterialDefinition> materials,
            List<ImportedTextureVariant> variants) {
        // A texture is kept when a runtime material uses it or a texture variant replaces with it;
        // the order of the catalog's texture map is preserved.
        Set<ContentHash> usedHashes = new LinkedHashSet<>();
        materials.forEach(material -> usedHashes.add(material.texture()));
        variants.forEach(variant -> usedHashes.addAll(variant.replacements().values()));
        Map<ContentHash, ImportedTexture> output = new LinkedHashMap<>();
        textures.forEach((hash, texture) -> {
            if (usedHashes.contains(hash)) {
                output.put(hash, texture);
            }
        });
        return output;
    }

    private Path validateSourceFile(Path selectedFile) throws EditorImportException {
        // A null path gets its own message before the file-name test.
        if (selectedFile == null) {
            throw new EditorImportException("No cosmetic file was selected");
        }
        String name = selectedFile.getFileName() == null
                ? "" : selectedFile.getFileName().toString().toLowerCase(Locale.ROOT);
        // fromFileName returns null for names it does not know, which ends the import with the
        // supported-extension message.
        CosmeticSourceFormat sourceFormat = CosmeticSourceFormat.fromFileName(name);
        if (sourceFormat == null) {
            throw new EditorImportException(
                    "Only .sybevex packages and legacy .bbmodel files can be imported");
        }
        try {
            // Symbolic links are refused outright, and the regular-file test does not follow links
            // either, so the checked file is the one that will be read.
            if (Files.isSymbolicLink(selectedFile)) {
                throw new EditorImportException("Symbolic-link cosmetic files are not allowed");
            }
            if (!Files.isRegularFile(selectedFile, LinkOption.NOFOLLOW_LINKS)) {
                throw new EditorImportException("The selected cosmetic is not a regular file");
            }
            long size = Files.size(selectedFile);
            // Packages may reach the reader's package limit or 32 MiB, whichever is larger, so at
            // least 33,554,432 bytes; .bbmodel files use the configured file limit. An empty file
            // is rejected as well.
            long maximum = sourceFormat == CosmeticSourceFormat.SYBEVEX_PACKAGE
                    ? Math.max(SybevexPackageReader.MAXIMUM_PACKAGE_BYTES, 32L * 1024L * 1024L)
                    : limits.maximumFileBytes();
            if (size <= 0L || size > maximum) {
                throw new EditorImportException("The selected cosmetic must be between 1 byte "
                        + "and " + maximum + " bytes");
            }
            // The real path returned here is what every later step opens.
            return selectedFile.toRealPath(LinkOption.NOFOLLOW_LINKS);
        } catch (IOException exception) {
            throw new EditorImportException("Could not inspect the selected cosmetic", exception);
        }
    }

    private Map<String, Object> readRoot(Path file) throws EditorImportException {
        // The raw stream is wrapped in SizeBoundedInputStream with the configured file limit
        // before the JSON reader sees it.
        try (InputStream raw = Files.newInputStream(file, StandardOpenOption.READ);
                InputStream bounded =
                        new SizeBoundedInputStream(raw, limits.maximumFileBytes())) {
            return readRoot(bounded, ".bbmodel");
        } catch (IOException exception) {
            throw new EditorImportException("Could not safely read the .bbmodel", exception);
        }
    }

    /**
     * Reads an in-memory bbmodel, such as the one embedded in a package; the label names the
     * source in error messages.
     */
    private Map<String, Object> readRoot(byte[] bytes, String label) throws EditorImportException {
        try (InputStream input = new ByteArrayInputStream(bytes)) {
            return readRoot(input, label);
        } catch (IOException exception) {
            throw new EditorImportException("Could not safely read the " + label, exception);
        }
    }

    private Map<String, Object> readRoot(InputStream input, String label)
            throws IOException, EditorImportException {
        // BoundedJsonReader applies the importer's limits while parsing; a root that arrives as an
        // empty map, including the object {}, fails with the label in the message.
        Map<String, Object> root = JsonAccess.object(new BoundedJsonReader(limits).read(input));
        if (root.isEmpty()) {
            throw new EditorImportException("The " + label + " root must be a JSON object");
        }
        return root;
    }

    private TextureCatalog readTextures(Path modelFile, Map<String, Object> root,
            List<String> warnings, boolean requireEmbeddedTextures) throws EditorImportException {
        // Texture count is capped before any texture is decoded.
        List<Object> values = JsonAccess.array(root.get("textures"));
        if (values.size() > limits.maximumTextures()) {
            throw new EditorImportException("Texture count exceeds the import limit");
        }
        // A V3 cape gets a plan and takes a separate path that streams its strip from the file;
        // every other model continues below.
        CapeTexturePlan capePlan = readV3CapeTexturePlan(root, values);
        if (capePlan != null) {
            return readV3CapeTextures(modelFile, values, capePlan);
        }
        // Project-wide resolution is optional; each dimension present must be a positive integer
        // within the texture dimension limit.
        Map<String, Object> resolution = JsonAccess.object(root.get("resolution"));
        Integer projectUvWidth = positiveIntegerOrNull(resolution.get("width"), "resolution.width");
        Integer projectUvHeight = positiveIntegerOrNull(resolution.get("height"), "resolution.height");
        TextureCatalog catalog = new TextureCatalog();
        // With no textures at all, a one-by-one placeholder under the UUID "placeholder" becomes
        // the only material, so every face still resolves to a texture.
        if (values.isEmpty()) {
            catalog.add(PLACEHOLDER_PNG, 1, 1, 1, 1, "placeholder", 0, false);
            warnings.add("No texture was embedded; the preview uses an untextured material.");
            return catalog;
        }
        for (int index = 0; index < values.size(); index++) {
            Map<String, Object> texture = JsonAccess.object(values.get(index));
            // The source is taken from source, then relative_path, then path; the first non-empty
            // one wins.
            String source = JsonAccess.string(texture, "source", "");
            if (source.isEmpty()) {
                source = JsonAccess.string(texture, "relative_path", "");
            }
            if (source.isEmpty()) {
                source = JsonAccess.string(texture, "path", "");
            }
            // When embedded textures are required, a texture with no source fails too, since an
            // empty source lacks the prefix.
            if (requireEmbeddedTextures && !source.startsWith(PNG_DATA_URI_PREFIX)) {
                throw new EditorImportException(
                        "Sybevex package textures must be embedded PNG data URLs");
            }
            byte[] bytes;
            if (source.isEmpty()) {
                bytes = PLACEHOLDER_PNG.clone();
                warnings.add("Texture " + (index + 1) + " has no source; a placeholder is used.");
            } else if (source.startsWith(PNG_DATA_URI_PREFIX)) {
                bytes = decodeEmbeddedPng(source.substring(PNG_DATA_URI_PREFIX.length()));
            } else {
                bytes = readLocalTexture(modelFile, source);
            }
            // validatePng returns the pixel width and height read from IHDR.
            int[] dimensions = validatePng(bytes, "texture " + (index + 1));
            String uuid = JsonAccess.string(texture, "uuid", "texture_" + index);
            // UV width comes from the texture's uv_width, else the project resolution, else the
            // pixel width. Example: a 64-pixel-wide PNG with no uv_width in a project of width 32
            // gets uvWidth 32, so a face UV of 16 maps to u 0.5.
            int uvWidth = positiveInteger(texture.get("uv_width"),
                    projectUvWidth == null ? dimensions[0] : projectUvWidth,
                    "texture " + (index + 1) + " uv_width");
            int uvHeight = positiveInteger(texture.get("uv_height"),
                    projectUvHeight == null ? dimensions[1] : projectUvHeight,
                    "texture " + (index + 1) + " uv_height");
            // Only the render modes "emissive" and "additive" mark the material emissive; every
            // other mode is ordinary.
            String renderMode = JsonAccess.string(texture, "render_mode", "default")
                    .strip().toLowerCase(Locale.ROOT);
            boolean emissive = "emissive".equals(renderMode) || "additive".equals(renderMode);
            // Texture index and UUID both map to the new entry, so faces may refer to it either
            // way.
            catalog.add(bytes, dimensions[0], dimensions[1], uvWidth, uvHeight,
                    uuid, index, emissive);
        }
        return catalog;
    }

    private TextureCatalog readV3CapeTextures(Path modelFile, List<Object> textures,
            CapeTexturePlan plan) throws EditorImportException {
        // The plan has already shown that the selected index exists and that its UUID matches.
        Map<String, Object> selected = JsonAccess.object(textures.get(plan.selectedIndex()));
        String source = JsonAccess.string(selected, "source", "");
        // The cape strip must be embedded; a local path is not accepted on this path.
        if (!source.startsWith(PNG_DATA_URI_PREFIX)) {
            throw new EditorImportException("SYBEVEX V3 Cape strip must be an embedded PNG data URL");
        }
        // Finds where the base64 payload sits in the package file, so the strip is described by
        // that file span rather than by a decoded byte array.
        Base64Slice slice = locateEmbeddedPng(modelFile, source);
        // Hashing needs an ImportedTexture to stream from, so a provisional instance carrying a
        // hash of empty input is built first; hashTexture streams it and the real digest goes into
        // the instance that is kept.
        ImportedTexture provisional = ImportedTexture.base64FileBackedCape(
                ContentHash.sha256(new byte[0]), modelFile, slice.offset(), slice.encodedLength(),
                slice.decodedLength(), plan.animation());
        ImportedTexture texture = ImportedTexture.base64FileBackedCape(hashTexture(provisional),
                modelFile, slice.offset(), slice.encodedLength(), slice.decodedLength(),
                plan.animation());
        try {
            // The decoder instance is discarded; constructing it runs the strict streaming
            // validation, and only its IOException matters here.
            new CapePngStripDecoder(texture);
        } catch (IOException failure) {
            throw new EditorImportException("SYBEVEX V3 Cape strip failed strict streaming validation",
                    failure);
        }
        TextureCatalog catalog = new TextureCatalog();
        // The logical UV size of the cape material is one frame: the strip width and a single
        // frame height.
        TextureEntry entry = catalog.addCape(texture, plan.animation().width(),
                plan.animation().frameHeight(), plan.selectedTextureUuid(), plan.selectedIndex());
        // Every texture of the cape, preview and strip alike, is aliased to the selected entry, so
        // any face reference resolves to the selected texture.
        for (int index = 0; index < textures.size(); index++) {
            Map<String, Object> textureRecord = JsonAccess.object(textures.get(index));
            catalog.alias(entry, requiredCapeText(textureRecord, "uuid", "texture UUID"), index);
        }
        return catalog;
    }

    private static Base64Slice locateEmbeddedPng(Path file, String source)
            throws EditorImportException {
        // Counts base64 characters only, without the data URL prefix.
        long encodedLength = source.length() - PNG_DATA_URI_PREFIX.length();
        // The payload must be a positive multiple of 4 characters and at most 33,554,436, which is
        // the encoded size of 25,165,824 bytes plus one spare block.
        if (encodedLength < 4L || (encodedLength & 3L) != 0L
                || encodedLength > (((long) MAXIMUM_V3_CAPE_PNG_BYTES + 2L) / 3L) * 4L + 4L) {
            throw new EditorImportException("SYBEVEX V3 Cape strip has an invalid encoded size");
        }
        // Trailing "=" characters shrink the decoded size: 60 characters ending in one "=" decode
        // to 15 × 3 − 1 = 44 bytes, which then fails the 45-byte floor.
        int padding = source.endsWith("==") ? 2 : source.endsWith("=") ? 1 : 0;
        int decodedLength = Math.toIntExact((encodedLength / 4L) * 3L - padding);
        // 45 bytes is the same floor as validatePng, the smallest PNG with signature, IHDR and
        // IEND.
        if (decodedLength < 45
                || decodedLength > MAXIMUM_V3_CAPE_PNG_BYTES) {
            throw new EditorImportException("SYBEVEX V3 Cape strip exceeds its PNG byte limit");
        }
        // The search needle is the data URL prefix plus at most 128 payload characters; each hit
        // is then confirmed against the whole string by matchesAscii.
        int needleLength = Math.min(source.length(), PNG_DATA_URI_PREFIX.length() + 128);
        byte[] needle = source.substring(0, needleLength).getBytes(StandardCharsets.US_ASCII);
        long matchOffset = -1L;
        int matches = 0;
        // Scans the file one byte at a time through a 64 KiB buffer, counting every confirmed
        // occurrence.
        try (InputStream input = new BufferedInputStream(Files.newInputStream(file), 65_536)) {
            int matched = 0;
            long position = 0L;
            int value;
            while ((value = input.read()) >= 0) {
                // On a mismatch the partial match restarts at 1 if the byte equals the needle's
                // first byte, else at 0.
                if (value == (needle[matched] & 0xff)) {
                    matched++;
                    if (matched == needle.length) {
                        // position is the offset of the needle's last byte, so the match began
                        // needle.length − 1 bytes earlier.
                        long candidate = position - needle.length + 1L;
                        if (matchesAscii(file, candidate, source)) {
                            matches++;
                            // The recorded offset skips the prefix and points at the first base64
                            // character.
                            matchOffset = candidate + PNG_DATA_URI_PREFIX.length();
                        }
                        matched = 0;
                    }
                } else {
                    matched = value == (needle[0] & 0xff) ? 1 : 0;
                }
                position++;
            }
        } catch (IOException failure) {
            throw new EditorImportException("Could not locate the V3 Cape strip in its package",
                    failure);
        }
        // Exactly one confirmed occurrence is required, so the offset cannot be ambiguous.
        if (matches != 1) {
            throw new EditorImportException(
                    "SYBEVEX V3 Cape strip must occur exactly once in its package bytes");
        }
        return new Base64Slice(matchOffset, Math.toIntExact(encodedLength), decodedLength);
    }

    private static boolean matchesAscii(Path file, long offset, String expected)
            throws IOException {
        // Opens its own channel for each candidate and compares from the offset in 64 KiB pieces.
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            channel.position(offset);
            ByteBuffer buffer = ByteBuffer.allocate(65_536);
            int checked = 0;
            while (checked < expected.length()) {
                buffer.clear();
                // Never reads past the end of the expected text, so the byte right after it is
                // left for the quote test.
                buffer.limit(Math.min(buffer.capacity(), expected.length() - checked));
                int read = channel.read(buffer);
                // End of file before the whole text matched means no match.
                if (read < 0) {
                    return false;
                }
                buffer.flip();
                for (int index = 0; index < read; index++) {
                    char character = expected.charAt(checked++);
                    // A non-ASCII character in the expected text can never match a single file
                    // byte, so it ends the comparison.
                    if (character > 127 || buffer.get() != (byte) character) {
                        return false;
                    }
                }
            }
            buffer.clear();
            buffer.limit(1);
            // The byte right after the text must be a double quote, so the match is a whole JSON
            // string value and not a prefix of a longer one.
            return channel.read(buffer) == 1 && buffer.get(0) == '"';
        }
    }

    private static ContentHash hashTexture(ImportedTexture texture) throws EditorImportException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65_536];
            long total = 0L;
            // Streams the texture through SHA-256 in 64 KiB reads while counting bytes.
            try (InputStream input = texture.openStream()) {
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    digest.update(buffer, 0, read);
                    total += read;
                }
            }
            // The streamed byte count must equal encodedBytes, so a stream of another length is an
            // error rather than a different hash.
            if (total != texture.encodedBytes()) {
                throw new IOException("Base64 Cape strip decoded to the wrong byte length");
            }
            // The digest is formatted as lowercase hex behind the "sha256:" prefix that
            // ContentHash.parse takes.
            return ContentHash.parse("sha256:" + HexFormat.of().formatHex(digest.digest()));
        } catch (IOException failure) {
            throw new EditorImportException("Could not hash the V3 Cape strip", failure);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is treated as an internal
            // error.
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static CapeTexturePlan readV3CapeTexturePlan(Map<String, Object> root,
            List<Object> textures) throws EditorImportException {
        // Returning null tells readTextures to use the ordinary path: non-V3 files and V3 files
        // whose kind is not "cape".
        if (!SybevexV3Bbmodel.hasIdentity(root)) {
            return null;
        }
        Map<String, Object> metadata = JsonAccess.object(root.get("sybevex"));
        if (!"cape".equals(JsonAccess.string(metadata, "kind", ""))) {
            return null;
        }
        Map<String, Object> cape = JsonAccess.object(metadata.get("cape"));
        CapeAnimationMetadata animation;
        try {
            // The four animation fields must be positive integers; limits enforced by
            // CapeAnimationMetadata surface as its IllegalArgumentException or ArithmeticException
            // and are reported together.
            animation = new CapeAnimationMetadata(requiredCapeInteger(cape, "width"),
                    requiredCapeInteger(cape, "frameHeight"), requiredCapeInteger(cape, "frameCount"),
                    requiredCapeInteger(cape, "fps"));
        } catch (IllegalArgumentException | ArithmeticException failure) {
            throw new EditorImportException("SYBEVEX V3 Cape animation metadata exceeds the client contract",
                    failure);
        }
        // The declared normalizedHeight must equal the strip height the metadata computes, so a
        // strip with a partial frame fails.
        if (requiredCapeInteger(cape, "normalizedHeight") != animation.stripHeight()) {
            throw new EditorImportException(
                    "SYBEVEX V3 Cape normalized height does not match its complete frames");
        }
        String previewUuid = requiredCapeText(cape, "textureUuid", "preview texture UUID");
        String stripUuid = requiredCapeText(cape, "stripTextureUuid", "strip texture UUID");
        // An animated cape renders from its strip texture, a static one from its preview texture.
        String selectedUuid = animation.animated() ? stripUuid : previewUuid;
        Set<String> expectedUuids = new LinkedHashSet<>();
        expectedUuids.add(previewUuid);
        if (animation.animated()) {
            expectedUuids.add(stripUuid);
        }
        // An animated cape needs two distinct UUIDs and exactly two textures, a static one exactly
        // one; giving the strip the preview's UUID collapses the set and fails.
        if (expectedUuids.size() != (animation.animated() ? 2 : 1) || textures.size() != expectedUuids.size()) {
            throw new EditorImportException(
                    "SYBEVEX V3 Cape must contain exactly its preview and animation textures");
        }
        int selectedIndex = -1;
        Set<String> actualUuids = new LinkedHashSet<>();
        for (int index = 0; index < textures.size(); index++) {
            Map<String, Object> texture = JsonAccess.object(textures.get(index));
            // Each texture needs a UUID of at most 64 characters without surrounding whitespace,
            // and no UUID may repeat.
            String uuid = requiredCapeText(texture, "uuid", "texture UUID");
            if (!actualUuids.add(uuid)) {
                throw new EditorImportException("SYBEVEX V3 Cape texture UUIDs must be unique");
            }
            if (selectedUuid.equals(uuid)) {
                selectedIndex = index;
            }
        }
        // The actual UUIDs must equal the declared ones exactly, and the selected UUID must have
        // been found.
        if (!actualUuids.equals(expectedUuids) || selectedIndex < 0) {
            throw new EditorImportException("SYBEVEX V3 Cape textures do not match their declared UUIDs");
        }
        if (animation.animated()) {
            // The animated strip must carry the render mode "cape_animation_strip".
            String renderMode = JsonAccess.string(JsonAccess.object(textures.get(selectedIndex)),
                    "render_mode", "");
            if (!"cape_animation_strip".equals(renderMode)) {
                throw new EditorImportException(
                        "SYBEVEX V3 animated Cape strip has the wrong render mode");
            }
        }
        return new CapeTexturePlan(animation, selectedUuid, selectedIndex);
    }

    private static int requiredCapeInteger(Map<String, Object> cape, String field)
            throws EditorImportException {
        // NaN marks a value that JsonAccess cannot read as a number, which the finite test then
        // rejects. Example: 16 passes, while 16.5 and 0 fail.
        double parsed = JsonAccess.numberValue(cape.get(field), Double.NaN);
        if (!Double.isFinite(parsed) || parsed < 1.0 || parsed != Math.rint(parsed)
                || parsed > Integer.MAX_VALUE) {
            throw new EditorImportException("SYBEVEX V3 Cape " + field + " must be a positive integer");
        }
        return (int) parsed;
    }

    private static String requiredCapeText(Map<String, Object> object, String field, String label)
            throws EditorImportException {
        // Blank text, text with leading or trailing whitespace, and text over 64 characters are
        // all rejected.
        String text = JsonAccess.string(object, field, "");
        if (text.isBlank() || !text.equals(text.strip()) || text.length() > 64) {
            throw new EditorImportException("SYBEVEX V3 Cape " + label + " is invalid");
        }
        return text;
    }

    private byte[] decodeEmbeddedPng(String encoded) throws EditorImportException {
        // The encoded length is checked before decoding, so an oversized string is refused without
        // allocating its bytes; the limit is the base64 size of the byte limit plus one block,
        // 4,000,004 characters for a limit of 3,000,000 bytes.
        long maximumEncoded = ((limits.maximumTextureBytes() + 2L) / 3L) * 4L + 4L;
        if (encoded.length() > maximumEncoded) {
            throw new EditorImportException("Embedded PNG exceeds the encoded texture limit");
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(encoded);
            // The byte limit is checked again after decoding, since the character bound allows up
            // to one extra block.
            if (bytes.length > limits.maximumTextureBytes()) {
                throw new EditorImportException("Embedded PNG exceeds the texture byte limit");
            }
            return bytes;
        } catch (IllegalArgumentException exception) {
            throw new EditorImportException("Embedded PNG contains invalid base64", exception);
        }
    }

    private byte[] readLocalTexture(Path modelFile, String source) throws EditorImportException {
        // Web URLs are refused before any path handling.
        if (source.startsWith("http://") || source.startsWith("https://")) {
            throw new EditorImportException("Remote texture URLs are not allowed");
        }
        try {
            // Containment is tested against the real path of the model's directory.
            Path modelRoot = modelFile.getParent().toRealPath();
            // Backslashes become forward slashes, so "textures\hat.png" resolves like
            // "textures/hat.png".
            Path relative = Path.of(source.replace('\\', '/'));
            if (relative.isAbsolute()) {
                throw new EditorImportException("Texture paths must be relative to the .bbmodel");
            }
            // The lexical check catches ".." segments: "textures/../../x.png" normalizes outside
            // the model directory and fails.
            Path candidate = modelRoot.resolve(relative).normalize();
            if (!candidate.startsWith(modelRoot)) {
                throw new EditorImportException("Texture path escapes the .bbmodel directory");
            }
            // After following links the file must still lie under the model directory and be a
            // regular file, which catches a link inside the directory that points elsewhere.
            Path realCandidate = candidate.toRealPath();
            if (!realCandidate.startsWith(modelRoot) || !Files.isRegularFile(realCandidate)) {
                throw new EditorImportException("Texture path is outside the selected asset root");
            }
            // Empty and oversized files fail before any read.
            long size = Files.size(realCandidate);
            if (size <= 0L || size > limits.maximumTextureBytes()) {
                throw new EditorImportException("Local PNG exceeds the texture byte limit");
            }
            // The read is bounded to the texture limit again while streaming.
            try (InputStream raw = Files.newInputStream(realCandidate, StandardOpenOption.READ);
                    InputStream bounded =
                            new SizeBoundedInputStream(raw, limits.maximumTextureBytes())) {
                return bounded.readAllBytes();
            }
        } catch (InvalidPathException | IOException exception) {
            throw new EditorImportException("Could not safely read local texture: " + source,
                    exception);
        }
    }

    private int[] validatePng(byte[] bytes, String label) throws EditorImportException {
        // 45 bytes is the smallest PNG this accepts: 8 signature bytes, a 25-byte IHDR chunk and a
        // 12-byte IEND chunk.
        if (bytes.length < 45 || bytes.length > limits.maximumTextureBytes()) {
            throw new EditorImportException(label + " has an invalid PNG byte length");
        }
        for (int index = 0; index < PNG_SIGNATURE.length; index++) {
            if (bytes[index] != PNG_SIGNATURE[index]) {
                throw new EditorImportException(label + " is not a PNG image");
            }
        }
        // IHDR must come first, with a data length of 13 at offset 8 and its type at offset 12.
        if (readUnsignedInt(bytes, 8) != 13L || !chunkTypeEquals(bytes, 12, "IHDR")) {
            throw new EditorImportException(label + " does not begin with a valid IHDR chunk");
        }
        // Width and height are the first two IHDR fields, big-endian at offsets 16 and 20; a value
        // with the high bit set reads negative and fails the positive test.
        int width = readBigEndianInt(bytes, 16);
        int height = readBigEndianInt(bytes, 20);
        if (width <= 0 || height <= 0 || width > limits.maximumTextureDimension()
                || height > limits.maximumTextureDimension()) {
            throw new EditorImportException(label + " dimensions exceed the import limit");
        }
        // The remaining header fields are checked before the full chunk walk, which recomputes
        // every CRC.
        validatePngHeaderFields(bytes, label);
        validatePngChunks(bytes, label);
        return new int[] {width, height};
    }

    private Map<String, ElementData> readElements(Map<String, Object> root,
            TextureCatalog textures, List<String> warnings) throws EditorImportException {
        // Elements are read from "elements", or from "cubes" when that list is empty.
        List<Object> values = JsonAccess.array(root.get("elements"));
        if (values.isEmpty()) {
            values = JsonAccess.array(root.get("cubes"));
        }
        if (values.size() > limits.maximumElements()) {
            throw new EditorImportException("Element count exceeds the import limit");
        }
        Map<String, ElementData> output = new LinkedHashMap<>();
        // Running totals over every element read so far.
        int vertices = 0;
        int triangles = 0;
        for (int index = 0; index < values.size(); index++) {
            Map<String, Object> source = JsonAccess.object(values.get(index));
            String uuid = JsonAccess.string(source, "uuid", "element_" + index);
            // Without a type, an element with a vertices key is a mesh and any other is a cube.
            String type = JsonAccess.string(source, "type",
                    source.containsKey("vertices") ? "mesh" : "cube");
            ElementData element;
            if ("cube".equals(type)) {
                element = readCube(source, uuid, index, textures, warnings);
            } else if ("mesh".equals(type)) {
                element = readMesh(source, uuid, index, textures, warnings);
            } else {
                // Any other type, such as the locators used by V3 effects, contributes no geometry
                // and is skipped with a warning.
                warnings.add("Skipped unsupported Blockbench element type '" + type + "'.");
                continue;
            }
            // Element UUIDs must be unique; the fallback UUID is derived from the index, so two
            // unnamed elements never clash with each other.
            if (output.put(uuid, element) != null) {
                throw new EditorImportException("Duplicate element UUID: " + uuid);
            }
            // Totals run over all elements so far, so the budget covers the whole source,
            // including elements later hidden.
            for (MeshData mesh : element.meshes()) {
                vertices = safeAdd(vertices, mesh.vertexCount(), "source vertex");
                triangles = safeAdd(triangles, mesh.triangleCount(), "source triangle");
            }
            if (vertices > MAXIMUM_SYBEVEX_VERTICES
                    || triangles > MAXIMUM_SYBEVEX_TRIANGLES) {
                // Bounds the source geometry before the compiler's own validation runs.
                throw new EditorImportException(
                        "Source geometry exceeds the bounded Sybevex client budget");
            }
        }
        // A model whose elements were all skipped has nothing to import.
        if (output.isEmpty()) {
            throw new EditorImportException("No supported cube or mesh elements were found");
        }
        return output;
    }

    private ElementData readCube(Map<String, Object> source, String uuid, int ordinal,
            TextureCatalog textures, List<String> warnings) throws EditorImportException {
        // Marker elements still have their transform fields bounds-checked, but return with no
        // meshes.
        boolean nonRendering = isNonRenderingMarker(source);
        double[] from = boundedVector(source.get("from"), ZERO, MAXIMUM_ABSOLUTE_COORDINATE,
                "cube from " + uuid);
        double[] to = boundedVector(source.get("to"), ONE, MAXIMUM_ABSOLUTE_COORDINATE,
                "cube to " + uuid);
        // Inflate grows the box on every side: from [0,0,0] to [4,4,4] with inflate 0.5 becomes
        // [-0.5,-0.5,-0.5] to [4.5,4.5,4.5]. A negative inflate shrinks it.
        double inflate = boundedScalar(source.get("inflate"), 0.0,
                MAXIMUM_ABSOLUTE_SCALE, "cube inflate " + uuid);
        for (int axis = 0; axis < 3; axis++) {
            from[axis] -= inflate;
            to[axis] += inflate;
        }
        // The origin defaults to the centre of the inflated box.
        double[] origin = boundedVector(source.get("origin"), midpoint(from, to),
                MAXIMUM_ABSOLUTE_COORDINATE, "cube origin " + uuid);
        double[] rotation = boundedVector(source.get("rotation"), ZERO,
                MAXIMUM_ABSOLUTE_ROTATION, "cube rotation " + uuid);
        // A marker is never visible, keeps its anchor and uses ZYX rotation like other cubes.
        if (nonRendering) {
            return new ElementData(uuid, boundedDisplayName(JsonAccess.string(source, "name",
                    "Reference " + (ordinal + 1))), origin, rotation, EulerOrder.ZYX, List.of(),
                    false, true, parseAnchor(JsonAccess.string(source, "sybevex_anchor", ""),
                    warnings));
        }
        // A cube may be flat in one axis, a plane, but a line or a point fails; a negative extent
        // fails as well.
        int positiveAxes = 0;
        for (int axis = 0; axis < 3; axis++) {
            if (to[axis] < from[axis]) {
                throw new EditorImportException("Cube has a negative size: " + uuid);
            }
            if (to[axis] > from[axis]) {
                positiveAxes++;
            }
        }
        if (positiveAxes < 2) {
            throw new EditorImportException("Cube must span at least two axes: " + uuid);
        }

        Map<String, Object> faces = JsonAccess.object(source.get("faces"));
        // The warning only informs; faces are still built below.
        if (faces.isEmpty()) {
            warnings.add("Cube " + uuid + " has no face map; full-texture default UVs were generated.");
        }
        // Insertion-ordered, so meshes come out in the order their materials first appear while
        // walking CUBE_FACES.
        Map<Identifier, MeshAssembler> builders = new LinkedHashMap<>();
        for (String faceName : CUBE_FACES) {
            if (!cubeFaceHasArea(faceName, from, to)) {
                // A zero-area face has no surface to render.
                continue;
            }
            Map<String, Object> face = JsonAccess.object(faces.get(faceName));
            // A face whose texture key is present but null is disabled; an absent key uses the
            // catalog's fallback texture.
            if (face.containsKey("texture") && face.get("texture") == null) {
                continue;
            }
            TextureEntry texture = textures.resolve(face.get("texture"), warnings, uuid, faceName);
            // Quads are grouped into one assembler per material, and the mesh ID uses the number
            // of assemblers so far: the first material gives "..._material_0", the second
            // "..._material_1".
            MeshAssembler builder = builders.computeIfAbsent(texture.materialId(),
                    material -> new MeshAssembler(Identifier.of("sybevex_import",
                            sanitize("mesh", uuid + "_material_" + builders.size(), ordinal)),
                            material));
            // Face corners are relative to the cube origin in block units, so the node transform
            // carries the origin.
            builder.addQuad(cubeFace(faceName, from, to, origin),
                    quadUv(faceName, face, texture, warnings, uuid));
        }
        List<MeshData> meshes = new ArrayList<>();
        for (MeshAssembler builder : builders.values()) {
            meshes.add(builder.build());
        }
        // A cube whose faces were all disabled still becomes an element, with no meshes, and is
        // skipped during assembly.
        if (meshes.isEmpty()) {
            warnings.add("Cube " + uuid + " has no visible faces and will not render.");
        }
        // Visibility defaults to true; cubes use ZYX rotation order.
        return new ElementData(uuid, boundedDisplayName(JsonAccess.string(source, "name",
                "Cube " + (ordinal + 1))), origin, rotation, EulerOrder.ZYX, meshes,
                JsonAccess.bool(source, "visibility", true), false,
                parseAnchor(JsonAccess.string(source, "sybevex_anchor", ""), warnings));
    }

    private static boolean cubeFaceHasArea(String faceName, double[] from, double[] to) {
        // A face has area only when the two axes spanning it have positive extent: north and south
        // need x and y, east and west need z and y, up and down need x and z.
        boolean x = to[0] > from[0];
        boolean y = to[1] > from[1];
        boolean z = to[2] > from[2];
        return switch (faceName) {
            case "north", "south" -> x && y;
            case "east", "west" -> z && y;
            case "up", "down" -> x && z;
            default -> false;
        };
    }

    private ElementData readMesh(Map<String, Object> source, String uuid, int ordinal,
            TextureCatalog textures, List<String> warnings) throws EditorImportException {
        // Unlike cubes, a mesh origin defaults to zero rather than the centre of its geometry.
        double[] origin = boundedVector(source.get("origin"), ZERO, MAXIMUM_ABSOLUTE_COORDINATE,
                "mesh origin " + uuid);
        double[] rotation = boundedVector(source.get("rotation"), ZERO,
                MAXIMUM_ABSOLUTE_ROTATION, "mesh rotation " + uuid);
        Map<String, Object> vertexSource = JsonAccess.object(source.get("vertices"));
        // A mesh needs at least one vertex and no more than the whole vertex budget.
        if (vertexSource.isEmpty() || vertexSource.size() > MAXIMUM_SYBEVEX_VERTICES) {
            throw new EditorImportException("Mesh " + uuid + " has an invalid bounded vertex count");
        }
        // The vertex map keeps source order; face vertex IDs are looked up here.
        Map<String, double[]> vertices = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : vertexSource.entrySet()) {
            double[] position = boundedVector(entry.getValue(), ZERO,
                    MAXIMUM_ABSOLUTE_COORDINATE, "mesh vertex " + uuid + " " + entry.getKey());
            // Vertex positions are only scaled to block units; they are not shifted by the origin,
            // unlike cube faces.
            vertices.put(entry.getKey(), new double[] {
                    position[0] * BLOCKBENCH_UNIT,
                    position[1] * BLOCKBENCH_UNIT,
                    position[2] * BLOCKBENCH_UNIT
            });
        }
        Map<String, Object> faces = JsonAccess.object(source.get("faces"));
        if (faces.size() > MAXIMUM_SYBEVEX_TRIANGLES) {
            throw new EditorImportException("Mesh " + uuid + " exceeds the bounded face count");
        }
        // Vertex and triangle totals for this mesh alone.
        Map<Identifier, MeshAssembler> builders = new LinkedHashMap<>();
        int assembledVertices = 0;
        int assembledTriangles = 0;
        for (Map.Entry<String, Object> faceEntry : faces.entrySet()) {
            Map<String, Object> face = JsonAccess.object(faceEntry.getValue());
            // An explicit null texture disables the face, as for cubes.
            if (face.containsKey("texture") && face.get("texture") == null) {
                continue;
            }
            List<Object> faceVertexIds = JsonAccess.array(face.get("vertices"));
            // Faces outside 3 to 32 vertices are skipped with a warning rather than failing the
            // import.
            if (faceVertexIds.size() < 3 || faceVertexIds.size() > 32) {
                warnings.add("Skipped mesh " + uuid + " face " + faceEntry.getKey()
                        + " outside the 3-32 vertex range.");
                continue;
            }
            TextureEntry texture = textures.resolve(face.get("texture"), warnings, uuid,
                    faceEntry.getKey());
            // polygon and uv grow in step, one entry per face vertex.
            List<double[]> polygon = new ArrayList<>();
            List<double[]> uv = new ArrayList<>();
            Map<String, Object> faceUv = JsonAccess.object(face.get("uv"));
            boolean complete = true;
            for (Object rawVertexId : faceVertexIds) {
                // Vertex IDs are compared as strings, so a numeric ID matches the string key in
                // the vertex map.
                String vertexId = String.valueOf(rawVertexId);
                double[] position = vertices.get(vertexId);
                if (position == null) {
                    // Skip only the face that references the missing vertex.
                    warnings.add("Skipped mesh " + uuid + " face " + faceEntry.getKey()
                            + " because vertex '" + vertexId + "' is missing.");
                    complete = false;
                    break;
                }
                polygon.add(position);
                // Each vertex takes its UV from the face UV map under its ID, defaulting to [0,0].
                double[] rawUv = boundedVector2(faceUv.get(vertexId), ZERO, MAXIMUM_ABSOLUTE_UV,
                        "mesh face UV " + uuid + " " + faceEntry.getKey() + " " + vertexId);
                // UVs are normalized and V is flipped: with a logical height of 64, v = 16 gives 1
                // − 16/64 = 0.75.
                uv.add(new double[] {
                        rawUv[0] / texture.uvWidth(),
                        1.0 - (rawUv[1] / texture.uvHeight())
                });
            }
            if (!complete) {
                continue;
            }
            // An n-vertex polygon counts n vertices and n − 2 triangles, so a quad adds 4 and 2.
            assembledVertices = safeAdd(assembledVertices, polygon.size(), "mesh vertex");
            assembledTriangles = safeAdd(assembledTriangles, polygon.size() - 2, "mesh triangle");
            // This per-mesh budget is checked here, before the running totals in readElements.
            if (assembledVertices > MAXIMUM_SYBEVEX_VERTICES
                    || assembledTriangles > MAXIMUM_SYBEVEX_TRIANGLES) {
                throw new EditorImportException(
                        "Mesh " + uuid + " exceeds the bounded geometry budget");
            }
            MeshAssembler builder = builders.computeIfAbsent(texture.materialId(),
                    material -> new MeshAssembler(Identifier.of("sybevex_import",
                            sanitize("mesh", uuid + "_material_" + builders.size(), ordinal)),
                            material));
            builder.addPolygon(polygon, uv);
        }
        List<MeshData> meshes = new ArrayList<>();
        for (MeshAssembler builder : builders.values()) {
            meshes.add(builder.build());
        }
        if (meshes.isEmpty()) {
            warnings.add("Mesh " + uuid + " has no renderable polygon faces.");
        }
        // Meshes use XYZ rotation order; the nonRendering flag comes from the role, and a marker
        // mesh keeps its meshes but is skipped during assembly.
        return new ElementData(uuid, boundedDisplayName(JsonAccess.string(source, "name",
                "Mesh " + (ordinal + 1))), origin, rotation, EulerOrder.XYZ, meshes,
                JsonAccess.bool(source, "visibility", true), isNonRenderingMarker(source),
                parseAnchor(JsonAccess.string(source, "sybevex_anchor", ""), warnings));
    }

    /** Reads the groups with conventional name-based anchors enabled. */
    private Map<String, GroupData> readGroups(Map<String, Object> root, List<String> warnings)
            throws EditorImportException {
        return readGroups(root, warnings, true);
    }

    private Map<String, GroupData> readGroups(Map<String, Object> root,
            List<String> warnings, boolean useConventionalAnchors) throws EditorImportException {
        List<Object> values = JsonAccess.array(root.get("groups"));
        // The group count shares the element limit.
        if (values.size() > limits.maximumElements()) {
            throw new EditorImportException("Group count exceeds the import limit");
        }
        // Anchor bindings are read once per call and looked up by each group's UUID.
        Map<String, Identifier> bindings = readAnchorBindings(root, warnings);
        Map<String, GroupData> output = new LinkedHashMap<>();
        for (int index = 0; index < values.size(); index++) {
            Map<String, Object> source = JsonAccess.object(values.get(index));
            String uuid = JsonAccess.string(source, "uuid", "group_" + index);
            GroupData group = readGroup(source, uuid, index, bindings.get(uuid), warnings,
                    useConventionalAnchors);
            // Duplicate group UUIDs fail the import.
            if (output.put(uuid, group) != null) {
                throw new EditorImportException("Duplicate group UUID: " + uuid);
            }
        }
        return output;
    }

    /**
     * Reads sybevex.anchorBindings keyed by group UUID. An unknown anchor only warns and the
     * binding is dropped, so the group falls back to its inline or name-based anchor.
     */
    private Map<String, Identifier> readAnchorBindings(Map<String, Object> root,
            List<String> warnings) throws EditorImportException {
        // The bindings object lives at sybevex.anchorBindings and is capped by the element limit.
        Map<String, Object> bindings = JsonAccess.object(
                JsonAccess.object(root.get("sybevex")).get("anchorBindings"));
        if (bindings.size() > limits.maximumElements()) {
            throw new EditorImportException("Sybevex anchor binding count exceeds the import limit");
        }
        Map<String, Identifier> output = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : bindings.entrySet()) {
            Map<String, Object> binding = JsonAccess.object(entry.getValue());
            String value = JsonAccess.string(binding, "anchorId", "");
            Identifier anchor = knownAnchor(value);
            if (anchor == null) {
                warnings.add("Unknown Sybevex anchor binding '" + value + "' for group "
                        + entry.getKey() + ".");
                continue;
            }
            output.put(entry.getKey(), anchor);
        }
        return output;
    }

    /**
     * Reads one group. An anchor from root metadata wins over the inline sybevex_anchor, with a
     * warning when they differ. A name-based anchor applies only when neither gives one and
     * name-based anchors are enabled.
     */
    private static GroupData readGroup(Map<String, Object> source, String uuid,
            int ordinal, Identifier metadataAnchor, List<String> warnings,
            boolean useConventionalAnchors) throws EditorImportException {
        // Names are stripped and cut to 128 characters; an absent name becomes "Group N", with N
        // counting from 1.
        String name = boundedDisplayName(JsonAccess.string(source, "name", "Group " + (ordinal + 1)));
        double[] origin = boundedVector(source.get("origin"), ZERO, MAXIMUM_ABSOLUTE_COORDINATE,
                "group origin " + uuid);
        // parseAnchor maps an unknown inline anchor to BODY with a warning, so even an unknown
        // inline value keeps the name-based anchor from applying.
        Identifier inlineAnchor = parseAnchor(JsonAccess.string(source, "sybevex_anchor", ""), warnings);
        Identifier anchor = metadataAnchor == null ? inlineAnchor : metadataAnchor;
        if (metadataAnchor != null && inlineAnchor != null && !metadataAnchor.equals(inlineAnchor)) {
            warnings.add("Root Sybevex metadata overrides a conflicting anchor on group "
                    + uuid + ".");
        }
        boolean invertLegacyChildX = false;
        if (anchor == null && useConventionalAnchors) {
            // Example: a group named "Left Arm" normalizes to "leftarm" and anchors to LEFT_ARM;
            // with an origin x of −5 the mirror flag is set for its children.
            anchor = conventionalAnchor(name);
            // A lateral limb group placed on the opposite side of the origin mirrors its
            // children's X offsets.
            invertLegacyChildX = usesOppositeLateralConvention(anchor, origin[0]);
        }
        // Rotation and scale are bounded as for other transforms; the model branch must be "wide",
        // "slim", "none" or blank.
        return new GroupData(uuid, origin, boundedVector(source.get("rotation"), ZERO,
                MAXIMUM_ABSOLUTE_ROTATION, "group rotation " + uuid),
                boundedVector(source.get("scale"), ONE, MAXIMUM_ABSOLUTE_SCALE,
                "group scale " + uuid), JsonAccess.bool(source, "visibility", true),
                isNonRenderingGroup(source), isPassthroughGroup(source),
                anchor, invertLegacyChildX,
                parseModelBranch(JsonAccess.string(source, "sybevex_model_branch", "")));
    }

    /**
     * Returns the exact V3 sparse-authoring export map keyed by stable node UUID. Legacy files use
     * {@code null} so their ordinary Blockbench visibility remains authoritative.
     */
    private static Map<String, Boolean> v3NodeExports(Map<String, Object> root) {
        if (!SybevexV3Bbmodel.hasIdentity(root)) {
            return null;
        }
        Map<String, Object> bindings = JsonAccess.object(
                JsonAccess.object(root.get("sybevex")).get("nodeBindings"));
        Map<String, Boolean> exports = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : bindings.entrySet()) {
            // A bound node without an export flag counts as not exported; nodes with no binding
            // fall back to their own visibility where this map is read.
            exports.put(entry.getKey(), JsonAccess.bool(
                    JsonAccess.object(entry.getValue()), "export", false));
        }
        return Map.copyOf(exports);
    }

    private ImportAssembly assembleScene(Map<String, Object> root,
            Map<String, GroupData> groups, Map<String, ElementData> elements,
            List<String> warnings) throws EditorImportException {
        SceneAssembly scene = new SceneAssembly();
        // Groups on the current recursion path, used for cycle detection.
        Set<String> activeGroups = new LinkedHashSet<>();
        Map<String, Boolean> v3NodeExports = v3NodeExports(root);
        // Top-level entries start with no parent, a zero origin, full visibility, no anchor and no
        // mirroring, under the universal model variant.
        for (Object entry : JsonAccess.array(root.get("outliner"))) {
            appendOutlinerEntry(entry, null, ZERO, true, null, false,
                    CosmeticModelVariant.UNIVERSAL, groups, elements, scene, activeGroups,
                    v3NodeExports, warnings);
        }
        // Elements that the outliner never referenced are attached at the scene root.
        for (ElementData element : elements.values()) {
            // Elements never named in the outliner are attached at the scene root with the same
            // starting values.
            if (!scene.visitedElements.contains(element.uuid())) {
                appendElement(element, null, ZERO, true, null, false,
                        CosmeticModelVariant.UNIVERSAL, scene, v3NodeExports, warnings);
            }
        }
        // At least one mesh must have been placed; a model whose geometry is all hidden fails
        // here.
        if (scene.renderableMeshes == 0) {
            throw new EditorImportException("No supported visible cube or mesh faces were found");
        }
        return new ImportAssembly(scene.meshes, scene.nodes, scene.nodeIds, scene.nodeVariants);
    }

    private ImportAssembly assemblePropSubtree(Map<String, Object> root, String objectActorUuid,
            Map<String, GroupData> groups, Map<String, ElementData> elements, List<String> warnings)
            throws EditorImportException {
        // The actor must be one of the file's declared groups.
        GroupData objectActor = groups.get(objectActorUuid);
        if (objectActor == null) {
            throw new EditorImportException(
                    "Emote prop references an unknown object-actor group");
        }
        List<Map<String, Object>> matches = new ArrayList<>();
        // Finds every outliner object with the actor's UUID; depth starts at 1 as in the other
        // outliner walks.
        collectOutlinerGroups(JsonAccess.array(root.get("outliner")),
                objectActorUuid, 1, matches);
        if (matches.size() != 1) {
            throw new EditorImportException(
                    "Emote prop object actor must appear exactly once in the outliner");
        }
        // A fresh scene, so only subtree nodes and meshes count against the budgets.
        SceneAssembly scene = new SceneAssembly();
        Set<String> activeGroups = new LinkedHashSet<>();
        // Only the actor's children are appended, with the actor's origin as reference, so
        // translations are relative to it and the actor itself adds no node. A null export map
        // keeps ordinary Blockbench visibility.
        for (Object child : JsonAccess.array(matches.get(0).get("children"))) {
            appendOutlinerEntry(child, null, objectActor.origin(), true, null, false,
                    CosmeticModelVariant.UNIVERSAL, groups, elements, scene, activeGroups, null,
                    warnings);
        }
        if (scene.renderableMeshes == 0) {
            throw new EditorImportException("Emote prop has no supported visible geometry");
        }
        return new ImportAssembly(scene.meshes, scene.nodes, scene.nodeIds, scene.nodeVariants);
    }

    private void collectOutlinerGroups(List<Object> entries, String wantedUuid, int depth,
            List<Map<String, Object>> matches) throws EditorImportException {
        if (depth > limits.maximumJsonDepth()) {
            throw new EditorImportException("Blockbench outliner exceeds the nesting limit");
        }
        for (Object entry : entries) {
            // Plain strings are element references and cannot be the actor.
            if (entry instanceof String) {
                continue;
            }
            Map<String, Object> node = JsonAccess.object(entry);
            // Any non-string entry must be a filled object.
            if (node.isEmpty()) {
                throw new EditorImportException("Blockbench outliner contains an invalid group");
            }
            if (wantedUuid.equals(JsonAccess.string(node, "uuid", ""))) {
                matches.add(node);
            }
            List<Object> childEntries = JsonAccess.array(node.get("children"));
            if (!childEntries.isEmpty()) {
                // Descends into every subgroup, so a repeated UUID deep in the tree is still
                // counted.
                collectOutlinerGroups(childEntries, wantedUuid, depth + 1, matches);
            }
        }
    }

    /**
     * Turns Blockbench animations into clips and player-facing options. Values under
     * sybevex.animationBindings, keyed by animation UUID, take precedence over the animation's
     * inline sybevex_* fields.
     */
    private AnimationImport readAnimations(Map<String, Object> root,
            Map<String, Identifier> nodeIds, List<String> warnings) throws EditorImportException {
        List<Object> values = JsonAccess.array(root.get("animations"));
        // Animation count and binding count are both capped before any keyframe is read.
        if (values.size() > limits.maximumAnimations()) {
            throw new EditorImportException("Animation count exceeds the bounded import limit");
        }
        Map<String, Object> metadata = JsonAccess.object(root.get("sybevex"));
        Map<String, Object> bindings = JsonAccess.object(metadata.get("animationBindings"));
        if (bindings.size() > limits.maximumAnimations()) {
            throw new EditorImportException(
                    "Sybevex animation binding count exceeds the bounded import limit");
        }
        // The major format version decides whether legacy axis mirroring applies; an absent or
        // unreadable version gives -1.
        double formatMajor = parseMajorVersion(JsonAccess.string(JsonAccess.object(root.get("meta")),
                "format_version", ""));
        // Clips in source order; options in source order followed by aliases.
        List<AnimationClip> clips = new ArrayList<>();
        List<CosmeticAnimationOption> options = new ArrayList<>();
        // Source-UUID maps for duplicate detection, alias resolution and effect cues.
        Map<String, AnimationClip> clipsBySourceUuid = new LinkedHashMap<>();
        Map<String, CosmeticAnimationOption> optionsBySourceUuid = new LinkedHashMap<>();
        Set<Identifier> clipIds = new LinkedHashSet<>();
        // These totals run across all animations, so the channel and keyframe limits cover the
        // whole file.
        int totalChannels = 0;
        int totalKeyframes = 0;
        int fallbackCount = 0;
        for (int animationIndex = 0; animationIndex < values.size(); animationIndex++) {
            Map<String, Object> source = JsonAccess.object(values.get(animationIndex));
            String name = boundedDisplayName(JsonAccess.string(source, "name",
                    "Animation " + (animationIndex + 1)));
            // Animations without a UUID get "animation_N", which is also their key for bindings.
            String sourceUuid = JsonAccess.string(source, "uuid", "animation_" + animationIndex);
            Map<String, Object> binding = JsonAccess.object(bindings.get(sourceUuid));
            Map<String, Object> animators = JsonAccess.object(source.get("animators"));
            // The animator count of one animation is checked against the file-wide channel limit
            // first.
            if (animators.size() > limits.maximumAnimationChannels()) {
                throw new EditorImportException("Animation " + name
                        + " exceeds the bounded channel count");
            }
            // derivedDuration tracks the latest keyed time over this animation's tracks.
            List<BoneTrack> tracks = new ArrayList<>();
            long derivedDuration = 0L;
            int sourceKeyframes = 0;
            for (Map.Entry<String, Object> animatorEntry : animators.entrySet()) {
                Map<String, Object> animator = JsonAccess.object(animatorEntry.getValue());
                List<Object> keyframes = JsonAccess.array(animator.get("keyframes"));
                // Animators without keyframes neither count nor warn.
                if (keyframes.isEmpty()) {
                    continue;
                }
                // Counts include animators whose target is unmapped, so the limits measure the
                // source data rather than what is kept.
                sourceKeyframes = safeAdd(sourceKeyframes, keyframes.size(), "animation keyframe");
                totalChannels = safeAdd(totalChannels, 1, "animation channel");
                totalKeyframes = safeAdd(totalKeyframes, keyframes.size(), "animation keyframe");
                if (totalChannels > limits.maximumAnimationChannels()
                        || totalKeyframes > limits.maximumAnimationKeyframes()) {
                    throw new EditorImportException(
                            "Animation channel or keyframe count exceeds the bounded import limit");
                }
                // Targets are source node UUIDs; hidden, non-rendering and passthrough nodes have
                // no runtime ID and are skipped with a warning.
                Identifier target = nodeIds.get(animatorEntry.getKey());
                if (target == null) {
                    warnings.add("Animation " + name + " skipped an unmapped or non-rendering target "
                            + boundedDisplayName(animatorEntry.getKey()) + ".");
                    continue;
                }
                TrackBuildResult track = buildAnimationTrack(
                        target, keyframes, formatMajor, name, warnings);
                // A track is null when none of its keyframes had a supported channel with data
                // points.
                if (track != null) {
                    tracks.add(track.track());
                    derivedDuration = Math.max(derivedDuration, track.durationMillis());
                }
            }
            // The declared length is read even when no track survives, so an out-of-range length
            // fails regardless.
            long declaredDuration = animationSecondsToMillis(source.get("length"), name, warnings);
            if (tracks.isEmpty()) {
                if (sourceKeyframes == 0) {
                    warnings.add("Skipped empty animation " + name + " (0 keyframes).");
                } else {
                    warnings.add("Animation " + name
                            + " produced no supported transform tracks from "
                            + sourceKeyframes + " source keyframes.");
                }
                continue;
            }
            // Duration is the longer of the declared and keyed lengths, at least 1 ms: length 2.0
            // s with keys up to 2.5 s gives 2500 ms.
            long duration = Math.max(1L, Math.max(declaredDuration, derivedDuration));
            if (duration > limits.maximumAnimationMillis()) {
                throw new EditorImportException(
                        "Animation duration exceeds the bounded import limit: " + name);
            }
            Identifier clipId = animationClipId(
                    source, binding, name, animationIndex, clipIds, warnings);
            // Tracks join the clip in animator order.
            AnimationClip.Builder clipBuilder = AnimationClip.builder(clipId, duration);
            for (BoneTrack track : tracks) {
                clipBuilder.track(track);
            }
            AnimationClip clip = clipBuilder.build();
            clips.add(clip);
            // Source UUIDs must be unique so that cues and aliases find exactly one clip.
            if (clipsBySourceUuid.put(sourceUuid, clip) != null) {
                throw new EditorImportException("Animation UUIDs must be unique");
            }
            // The trigger sets the default playback mode and the default fallback flag.
            TriggerInfo trigger = animationTrigger(source, binding, name, warnings);
            CosmeticAnimationOption.PlaybackMode playbackMode =
                    playbackMode(source, binding, trigger, name, warnings);
            long loopStart = 0L;
            long loopEnd = duration;
            // Loop bounds are read only from the binding's loop object. Example: with a 2000 ms
            // clip, startMs 500 and endMs 1500 loop that span, while endMs 2500 resets to 0–2000
            // with a warning.
            if (playbackMode == CosmeticAnimationOption.PlaybackMode.LOOP) {
                Map<String, Object> loop = JsonAccess.object(binding.get("loop"));
                loopStart = boundedMetadataMillis(
                        loop.get("startMs"), 0L, name, "loop start", warnings);
                loopEnd = boundedMetadataMillis(
                        loop.get("endMs"), duration, name, "loop end", warnings);
                if (loopStart < 0L || loopEnd <= loopStart || loopEnd > duration) {
                    warnings.add("Animation " + name
                            + " has an invalid loop range; the full clip is used.");
                    loopStart = 0L;
                    loopEnd = duration;
                }
            }
            boolean fallback = animationFallback(source, binding, trigger, name, warnings);
            // Binding values win over inline ones; transition defaults to 100 ms within 0–5000,
            // priority to 100 within 0–1000.
            int transitionMillis = boundedMetadataInteger(
                    binding.containsKey("transitionMs")
                            ? binding.get("transitionMs") : source.get("sybevex_transition_ms"),
                    100, 0, 5000, name, "transition", warnings);
            int priority = boundedMetadataInteger(
                    binding.containsKey("priority")
                            ? binding.get("priority") : source.get("sybevex_priority"),
                    100, 0, 1000, name, "priority", warnings);
            CosmeticAnimationOption option = CosmeticAnimationOption.clip(
                    name, clip, playbackMode, loopStart, loopEnd,
                    trigger == null
                            ? CosmeticAnimationOption.TriggerKind.NONE : trigger.kind(),
                    trigger == null ? null : trigger.id(),
                    fallback, transitionMillis, priority);
            options.add(option);
            optionsBySourceUuid.put(sourceUuid, option);
            if (fallback) {
                fallbackCount++;
            }
        }
        // Several fallbacks are allowed but warned about.
        if (fallbackCount > 1) {
            warnings.add("More than one imported animation is marked as the state fallback.");
        }
        // A V3 accessory binding with aliasOf reuses the option of the animation its chain ends
        // at, under the alias binding's own clip id.
        if (SybevexV3Bbmodel.hasIdentity(root)) {
            Set<String> animationUuids = new LinkedHashSet<>();
            // Collects the UUIDs as written, with "" for an animation that has none.
            values.forEach(value -> animationUuids.add(JsonAccess.string(JsonAccess.object(value), "uuid", "")));
            for (Map.Entry<String, String> alias : SybevexV3Bbmodel.resolveAccessoryAnimationAliases(
                    bindings, animationUuids).entrySet()) {
                // An alias whose target produced no clip is warned about and skipped.
                CosmeticAnimationOption target = optionsBySourceUuid.get(alias.getValue());
                if (target == null) {
                    warnings.add("Animation alias " + boundedDisplayName(alias.getKey())
                            + " names an animation that produced no clip.");
                    continue;
                }
                // The alias takes its clip ID from its own binding; the index passed lies past
                // every source index, so a local ID built from it differs in its suffix, and the
                // shared used set still settles any collision.
                options.add(target.asAlias(animationClipId(Map.of(), JsonAccess.object(bindings.get(alias.getKey())),
                        target.displayName(), values.size() + options.size(), clipIds, warnings)));
            }
        }
        return new AnimationImport(clips, options, clipsBySourceUuid);
    }

    private CosmeticEffects readV3AccessoryEffects(Map<String, Object> root,
            Map<String, GroupData> groups, Map<String, Identifier> nodeIds,
            AnimationImport animations) throws EditorImportException {
        Map<String, Object> metadata = JsonAccess.object(root.get("sybevex"));
        List<Object> rawResources = JsonAccess.array(metadata.get("resourceReferences"));
        Map<String, Object> rawLocatorBindings = JsonAccess.object(metadata.get("effectLocatorBindings"));
        // At most 64 resources and 64 locator bindings.
        if (rawResources.size() > 64 || rawLocatorBindings.size() > 64) {
            throw new EditorImportException("V3 accessory effects exceed the runtime resource limit");
        }
        Map<String, String> resourceIds = new LinkedHashMap<>();
        // Resources split into sound and particle maps keyed by local ID; resourceIds maps each
        // source ID to its local ID.
        Map<String, CosmeticEffects.Audio> audio = new LinkedHashMap<>();
        Map<String, CosmeticEffects.Particle> particles = new LinkedHashMap<>();
        for (Object value : rawResources) {
            Map<String, Object> resource = JsonAccess.object(value);
            String sourceId = requiredV3Text(resource, "id", "effect resource ID");
            // Both the source ID and its normalized local ID must be unique: "FX/Spark" and
            // "spark" both normalize to "spark" and fail together.
            String localId = v3EffectId(sourceId, "effect resource");
            if (resourceIds.put(sourceId, localId) != null
                    || resourceIds.values().stream().filter(localId::equals).count() != 1) {
                throw new EditorImportException("V3 accessory effect resource IDs must be unique");
            }
            // The type is compared case-insensitively.
            String type = requiredV3Text(resource, "type", "effect resource type").toLowerCase(Locale.ROOT);
            if ("particle_template".equals(type)) {
                // A particle template is a reference to a built-in preset, without raw media.
                if (!JsonAccess.bool(resource, "referenceOnly", false)
                        || JsonAccess.bool(resource, "rawMediaIncluded", false)) {
                    throw new EditorImportException("V3 particle templates must be bounded references");
                }
                // The preset is normalized like every other effect ID, and assetRef must equal
                // "sybevex:particle/" plus that normalized preset. A preset "FX/Spark" needs the
                // reference "sybevex:particle/spark".
                String preset = v3EffectId(requiredV3Text(resource, "presetId", "particle preset"),
                        "particle preset");
                if (!("sybevex:particle/" + preset).equals(
                        requiredV3Text(resource, "assetRef", "particle asset reference"))) {
                    throw new EditorImportException(
                            "V3 particle preset and asset reference do not match");
                }
                particles.put(localId, v3Particle(localId, preset));
            } else if ("particle_effect".equals(type)) {
                // Authored particle effects are parsed by SybevexAuthoredParticleParser with
                // access to the whole root.
                particles.put(localId, SybevexAuthoredParticleParser.parse(localId, resource, root));
            } else if ("sound".equals(type)) {
                // Sounds must carry their bytes: referenceOnly must be stated false, since it
                // defaults to true, and rawMediaIncluded must be true.
                if (JsonAccess.bool(resource, "referenceOnly", true)
                        || !JsonAccess.bool(resource, "rawMediaIncluded", false)) {
                    throw new EditorImportException("V3 sound effects must contain their exact source bytes");
                }
                CosmeticEffects.AudioKind audioKind = switch (requiredV3Text(resource, "soundKind",
                        "sound kind").toLowerCase(Locale.ROOT)) {
                    case "sound_effect" -> CosmeticEffects.AudioKind.SOUND_EFFECT;
                    case "music" -> CosmeticEffects.AudioKind.MUSIC;
                    default -> throw new EditorImportException(
                            "V3 sound resource has an unsupported sound kind");
                };
                // The data URL is decoded, then the Ogg stream is walked for sample rate, channel
                // count and duration.
                byte[] bytes = embeddedV3Ogg(resource);
                OggInfo info = inspectV3Ogg(bytes);
                audio.put(localId, new CosmeticEffects.Audio(
                        localId, bytes, audioKind, info.sampleRateHz(), info.channels(),
                        info.durationMillis()));
            } else {
                throw new EditorImportException("V3 accessory contains an unsupported effect resource");
            }
        }
        // In V3 every element must have a UUID; this index holds the raw locator elements that
        // readElements skipped.
        Map<String, Map<String, Object>> rawElements = indexRawElements(root);
        // Parent UUIDs for every outliner entry, used to find each locator's runtime parent.
        Map<String, String> outlinerParents = indexOutlinerParents(root);
        Map<String, String> locatorIds = new LinkedHashMap<>();
        Map<String, CosmeticEffects.Locator> locators = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : rawLocatorBindings.entrySet()) {
            String sourceUuid = entry.getKey();
            Map<String, Object> binding = JsonAccess.object(entry.getValue());
            // The binding key must equal its sourceNodeUuid, so a binding cannot point at another
            // node.
            if (!sourceUuid.equals(requiredV3Text(binding, "sourceNodeUuid", "effect locator source UUID"))) {
                throw new EditorImportException("V3 effect locator binding does not match its source UUID");
            }
            String localId = v3EffectId(requiredV3Text(binding, "id", "effect locator ID"), "effect locator");
            // Each source UUID and each normalized locator ID may appear once.
            if (locatorIds.put(sourceUuid, localId) != null || locators.containsKey(localId)) {
                throw new EditorImportException("V3 accessory effect locator IDs must be unique");
            }
            Map<String, Object> element = rawElements.get(sourceUuid);
            String role = requiredV3Text(binding, "role", "effect locator role");
            // The bound element must be a locator whose sybevex_role equals the binding role, and
            // the role must be one of the two effect locator roles. exportGeometry must be stated
            // false, since its default of true is rejected.
            if (element == null || !"locator".equals(JsonAccess.string(element, "type", ""))
                    || !role.equals(JsonAccess.string(element, "sybevex_role", ""))
                    || !Set.of("particle_effect_locator", "sound_effect_locator").contains(role)
                    || JsonAccess.bool(binding, "exportGeometry", true)) {
                throw new EditorImportException("V3 effect locator has conflicting source metadata");
            }
            String sourceResourceId = requiredV3Text(binding, "resourceId", "effect locator resource");
            // The locator's resource must exist and be of the matching kind, and the element's
            // sybevex_resource_id must name the same source resource.
            String resourceId = resourceIds.get(sourceResourceId);
            boolean particleLocator = "particle_effect_locator".equals(role);
            if (resourceId == null || particleLocator != particles.containsKey(resourceId)
                    || (!particleLocator && !audio.containsKey(resourceId))
                    || !sourceResourceId.equals(JsonAccess.string(element, "sybevex_resource_id", ""))) {
                throw new EditorImportException("V3 particle locator references an unknown particle resource");
            }
            // The locator hangs off the nearest ancestor that became a runtime node.
            String runtimeParentUuid = nearestRuntimeParent(sourceUuid, outlinerParents, groups, nodeIds);
            GroupData runtimeParent = groups.get(runtimeParentUuid);
            // Position and rotation are read from the raw locator element with the usual bounds.
            // Example: position [0,24,2] under a parent origin of [0,24,0] gives a translation of
            // (0, 0, 0.125).
            double[] position = boundedVector(element.get("position"), ZERO,
                    MAXIMUM_ABSOLUTE_COORDINATE, "effect locator position");
            double[] rotation = boundedVector(element.get("rotation"), ZERO,
                    MAXIMUM_ABSOLUTE_ROTATION, "effect locator rotation");
            // The locator position is made relative to the origin of its runtime parent group.
            locators.put(localId, new CosmeticEffects.Locator(localId,
                    nodeIds.get(runtimeParentUuid), new Transform(new Vector3(
                    (position[0] - runtimeParent.origin()[0]) * BLOCKBENCH_UNIT,
                    (position[1] - runtimeParent.origin()[1]) * BLOCKBENCH_UNIT,
                    (position[2] - runtimeParent.origin()[2]) * BLOCKBENCH_UNIT),
                    eulerDegrees(rotation), Vector3.ONE)));
        }
        // Cue IDs, and the resources and locators that cues reference, are gathered so
        // unreferenced declarations can be detected afterwards.
        List<CosmeticEffects.Cue> cues = new ArrayList<>();
        Set<String> cueIds = new LinkedHashSet<>();
        Set<String> usedResources = new LinkedHashSet<>();
        Set<String> usedLocators = new LinkedHashSet<>();
        // Cue types other than particle and sound are ignored.
        for (Object value : JsonAccess.array(metadata.get("timelineCues"))) {
            Map<String, Object> cue = JsonAccess.object(value);
            String type = requiredV3Text(cue, "type", "effect cue type").toLowerCase(Locale.ROOT);
            if (!Set.of("particle", "sound").contains(type)) {
                continue;
            }
            // Cue IDs are normalized like other effect IDs and must be unique afterwards.
            String cueId = v3EffectId(requiredV3Text(cue, "id", "effect cue ID"), "effect cue");
            if (!cueIds.add(cueId)) {
                throw new EditorImportException("V3 effect cue IDs must be unique");
            }
            String animationUuid = requiredV3Text(cue, "animationUuid", "effect cue animation UUID");
            // The cue's animation must have produced a clip.
            AnimationClip clip = animations.clipsBySourceUuid().get(animationUuid);
            if (clip == null) {
                throw new EditorImportException("V3 effect cue references an unknown animation");
            }
            // Times are whole non-negative milliseconds within the clip, and an end time, when
            // given, must lie after the start: with a 1000 ms clip, atMs 200 and endAtMs 800 pass,
            // endAtMs 200 fails.
            long atMillis = requiredV3Millis(cue.get("atMs"), "effect cue time");
            Long endAtMillis = cue.get("endAtMs") == null
                    ? null : requiredV3Millis(cue.get("endAtMs"), "effect cue end time");
            if (atMillis < 0L || atMillis > clip.durationMillis()
                    || endAtMillis != null
                    && (endAtMillis <= atMillis || endAtMillis > clip.durationMillis())) {
                throw new EditorImportException("V3 effect cue is outside its animation timeline");
            }
            String resourceId = resourceIds.get(
                    requiredV3Text(cue, "resourceId", "effect cue resource"));
            // The locator is optional for sound cues and required for particle cues.
            String locatorId = cue.get("locatorUuid") == null ? null
                    : locatorIds.get(requiredV3Text(cue, "locatorUuid", "effect cue locator"));
            CosmeticEffects.CueKind cueKind = "particle".equals(type)
                    ? CosmeticEffects.CueKind.PARTICLE : CosmeticEffects.CueKind.SOUND;
            // The resource kind must match the cue kind.
            boolean matchingResource = cueKind == CosmeticEffects.CueKind.PARTICLE
                    ? particles.containsKey(resourceId) : audio.containsKey(resourceId);
            // A cue whose resource is absent or of the other kind, or a particle cue without a
            // locator, fails.
            if (resourceId == null || !matchingResource
                    || cueKind == CosmeticEffects.CueKind.PARTICLE && locatorId == null) {
                throw new EditorImportException("V3 effect cue has conflicting resource or locator metadata");
            }
            CosmeticEffects.Particle particle = particles.get(resourceId);
            // Authored particles, those with an appearance, must state both runtimeExport true and
            // sourceOnly false.
            if (particle != null && particle.appearance() != null) {
                if (!JsonAccess.bool(cue, "runtimeExport", false)
                        || JsonAccess.bool(cue, "sourceOnly", true)) {
                    throw new EditorImportException("V3 authored particle cues must be runtime-exported");
                }
                // Attached emitters run without a timeline end, while finite ones need one.
                boolean attached = particle.physics().emitterLifetime()
                        == CosmeticEffects.EmitterLifetime.ATTACHED;
                if (attached == (endAtMillis != null)) {
                    throw new EditorImportException(attached
                            ? "V3 attached particle cues cannot have a timeline end"
                            : "V3 finite particle cues require a timeline end");
                }
            }
            usedResources.add(resourceId);
            if (locatorId != null) {
                usedLocators.add(locatorId);
            }
            // The last constructor argument is 1.0 for every cue.
            cues.add(new CosmeticEffects.Cue(cueId, clip.id(), atMillis, endAtMillis,
                    cueKind, resourceId, locatorId, 1.d));
        }
        // Every declared resource and locator must be referenced by at least one cue.
        if (!usedResources.equals(Set.copyOf(resourceIds.values()))
                || !usedLocators.equals(Set.copyOf(locators.keySet()))) {
            throw new EditorImportException(
                    "V3 accessory contains an unreferenced effect resource or locator");
        }
        try {
            // The constructor's own validation failures become import errors.
            return new CosmeticEffects(audio, particles, locators, cues);
        } catch (IllegalArgumentException failure) {
            throw new EditorImportException("V3 accessory effects are invalid", failure);
        }
    }

    private static Map<String, Map<String, Object>> indexRawElements(Map<String, Object> root)
            throws EditorImportException {
        // In V3 every element needs a UUID and none may repeat; the result is immutable.
        Map<String, Map<String, Object>> indexed = new LinkedHashMap<>();
        for (Object value : JsonAccess.array(root.get("elements"))) {
            Map<String, Object> element = JsonAccess.object(value);
            String uuid = requiredV3Text(element, "uuid", "element UUID");
            if (indexed.put(uuid, element) != null) {
                throw new EditorImportException("V3 element UUIDs must be unique");
            }
        }
        return Map.copyOf(indexed);
    }

    private Map<String, String> indexOutlinerParents(Map<String, Object> root)
            throws EditorImportException {
        Map<String, String> parents = new LinkedHashMap<>();
        // Top-level entries get a null parent.
        indexOutlinerParents(JsonAccess.array(root.get("outliner")), null, 1, parents);
        return Collections.unmodifiableMap(new LinkedHashMap<>(parents));
    }

    private void indexOutlinerParents(List<Object> entries, String parentUuid, int depth,
            Map<String, String> parents) throws EditorImportException {
        if (depth > limits.maximumJsonDepth()) {
            throw new EditorImportException("Blockbench outliner exceeds the nesting limit");
        }
        for (Object entry : entries) {
            // A string entry is an element reference whose parent is the enclosing group.
            if (entry instanceof String uuid) {
                putOutlinerParent(parents, uuid, parentUuid);
                continue;
            }
            Map<String, Object> group = JsonAccess.object(entry);
            String groupUuid = requiredV3Text(group, "uuid", "outliner group UUID");
            putOutlinerParent(parents, groupUuid, parentUuid);
            indexOutlinerParents(JsonAccess.array(group.get("children")),
                    groupUuid, depth + 1, parents);
        }
    }

    private static void putOutlinerParent(Map<String, String> parents, String uuid,
            String parentUuid) throws EditorImportException {
        // Any UUID appearing twice in the outliner fails, whether element or group.
        if (parents.containsKey(uuid)) {
            throw new EditorImportException("V3 outliner nodes must appear exactly once");
        }
        parents.put(uuid, parentUuid);
    }

    private static String nearestRuntimeParent(String sourceUuid,
            Map<String, String> outlinerParents, Map<String, GroupData> groups,
            Map<String, Identifier> nodeIds) throws EditorImportException {
        String parentUuid = outlinerParents.get(sourceUuid);
        Set<String> visited = new LinkedHashSet<>();
        // Walks up while the parent has no runtime ID. Only identity non-rendering groups may be
        // passed over, because the locator transform is built from the runtime parent alone; a
        // hidden, passthrough or transformed group in between fails.
        while (parentUuid != null && !nodeIds.containsKey(parentUuid)) {
            if (!visited.add(parentUuid)) {
                throw new EditorImportException("V3 effect locator contains a cyclic parent chain");
            }
            GroupData skipped = groups.get(parentUuid);
            if (skipped == null || !skipped.nonRendering()
                    || !isZero(skipped.rotation()) || !isOne(skipped.scale())) {
                throw new EditorImportException(
                        "V3 effect locator may skip only identity non-rendering marker groups");
            }
            parentUuid = outlinerParents.get(parentUuid);
        }
        // The walk must end at a group that became a runtime node; reaching the top fails.
        if (parentUuid == null || !groups.containsKey(parentUuid)) {
            throw new EditorImportException("V3 effect locator has no renderable runtime parent");
        }
        return parentUuid;
    }

    private static boolean isZero(double[] vector) {
        // Exact comparisons, so 0.0001 is not zero.
        return vector.length == 3 && vector[0] == 0.0 && vector[1] == 0.0 && vector[2] == 0.0;
    }

    private static boolean isOne(double[] vector) {
        return vector.length == 3 && vector[0] == 1.0 && vector[1] == 1.0 && vector[2] == 1.0;
    }

    private static String requiredV3Text(Map<String, Object> source, String field, String label)
            throws EditorImportException {
        Object value = source.get(field);
        // Rejects non-strings, blank text and text over 512 characters; the stripped text is
        // returned.
        if (!(value instanceof String text) || text.isBlank() || text.length() > 512) {
            throw new EditorImportException("V3 " + label + " is invalid");
        }
        return text.strip();
    }

    private static long requiredV3Millis(Object value, String label) throws EditorImportException {
        // Must be a JSON number, not a numeric string, with no fractional part.
        if (!(value instanceof Number number)) {
            throw new EditorImportException("V3 " + label + " is invalid");
        }
        double numeric = number.doubleValue();
        if (!Double.isFinite(numeric) || numeric != Math.rint(numeric)
                || numeric < 0.0 || numeric > Long.MAX_VALUE) {
            throw new EditorImportException("V3 " + label + " is invalid");
        }
        return (long) numeric;
    }

    private static String v3EffectId(String source, String label) throws EditorImportException {
        // Lowercases, keeps the text after the last "/", space or ":", replaces other disallowed
        // characters with "_", then drops leading characters until a letter:
        // "sybevex:particle/Glow-2" becomes "glow-2", while "42" becomes empty and fails.
        String normalized = source.strip().toLowerCase(Locale.ROOT)
                .replaceAll("^.*[/ :]", "").replaceAll("[^a-z0-9._-]+", "_")
                .replaceAll("^[^a-z]+", "");
        if (normalized.isEmpty()) {
            throw new EditorImportException("V3 " + label + " has no stable runtime ID");
        }
        // IDs are cut to 64 characters.
        return normalized.length() <= 64 ? normalized : normalized.substring(0, 64);
    }

    private static byte[] embeddedV3Ogg(Map<String, Object> resource) throws EditorImportException {
        Object value = resource.get("embeddedOgg");
        // The data URL itself is capped at 24 Mi characters before decoding.
        if (!(value instanceof String data) || data.length() > 24 * 1024 * 1024) {
            throw new EditorImportException("V3 embedded sound is invalid");
        }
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

    private static OggInfo inspectV3Ogg(byte[] bytes) throws EditorImportException {
        // Decoded streams must be 64 bytes to 16 MiB.
        if (bytes.length < 64 || bytes.length > 16 * 1024 * 1024) {
            throw new EditorImportException("V3 sound is not a bounded Ogg stream");
        }
        // Stays -1 until the identification marker is found.
        int vorbisOffset = -1;
        // The Vorbis identification header begins with packet type 1 and the word "vorbis"; it is
        // searched for within the first 4096 bytes.
        byte[] signature = {0x01, 'v', 'o', 'r', 'b', 'i', 's'};
        for (int offset = 0, limit = Math.min(bytes.length - signature.length, 4096);
                offset <= limit && vorbisOffset < 0; offset++) {
            boolean match = true;
            for (int index = 0; index < signature.length; index++) {
                match &= bytes[offset + index] == signature[index];
            }
            if (match) {
                vorbisOffset = offset;
            }
        }
        if (vorbisOffset < 0 || vorbisOffset + 16 > bytes.length) {
            throw new EditorImportException("V3 sound is not Ogg Vorbis");
        }
        // In that header the channel count is the byte 11 past the marker and the sample rate the
        // little-endian 32-bit value 12 past it.
        int channels = Byte.toUnsignedInt(bytes[vorbisOffset + 11]);
        long sampleRateValue = unsignedIntLittleEndian(bytes, vorbisOffset + 12);
        if (sampleRateValue > Integer.MAX_VALUE) {
            throw new EditorImportException("V3 sound sample rate is invalid");
        }
        int sampleRate = (int) sampleRateValue;
        // Stays -1 until a page with a non-negative granule is seen.
        long finalGranule = -1L;
        int pageOffset = 0;
        int nextOffset;
        // Walks every Ogg page: a 27-byte header starting "OggS" with version 0, a segment count
        // at offset 26, then one lacing byte per segment whose sum is the payload size.
        while (pageOffset < bytes.length) {
            if (pageOffset + 27 > bytes.length || bytes[pageOffset] != 'O'
                    || bytes[pageOffset + 1] != 'g' || bytes[pageOffset + 2] != 'g'
                    || bytes[pageOffset + 3] != 'S' || bytes[pageOffset + 4] != 0) {
                throw new EditorImportException("V3 sound contains an invalid Ogg page");
            }
            int segmentCount = Byte.toUnsignedInt(bytes[pageOffset + 26]);
            int payloadOffset = pageOffset + 27 + segmentCount;
            if (payloadOffset > bytes.length) {
                throw new EditorImportException("V3 sound contains a truncated Ogg page");
            }
            int payloadBytes = 0;
            for (int index = 0; index < segmentCount; index++) {
                payloadBytes = Math.addExact(payloadBytes,
                        Byte.toUnsignedInt(bytes[pageOffset + 27 + index]));
            }
            nextOffset = Math.addExact(payloadOffset, payloadBytes);
            if (nextOffset > bytes.length || nextOffset <= pageOffset) {
                throw new EditorImportException("V3 sound contains a truncated Ogg payload");
            }
            // The granule position at offset 6 is a 64-bit little-endian value; negative values
            // are ignored, and the largest one gives the stream's sample count.
            long granule = signedLongLittleEndian(bytes, pageOffset + 6);
            if (granule >= 0L) {
                finalGranule = Math.max(finalGranule, granule);
            }
            pageOffset = nextOffset;
        }
        // Pages must end exactly at the end of the buffer, and sample rate and channel count must
        // lie within runtime bounds.
        if (pageOffset != bytes.length || finalGranule <= 0L
                || sampleRate < 8_000 || sampleRate > 48_000
                || channels < 1 || channels > 2) {
            throw new EditorImportException("V3 sound metadata is outside runtime bounds");
        }
        // Duration is samples over rate: a final granule of 441,000 at 44,100 Hz gives 10,000 ms.
        long duration = Math.round(finalGranule * 1000.0d / sampleRate);
        if (duration < 1L || duration > 120_000L) {
            throw new EditorImportException("V3 sound duration is outside runtime bounds");
        }
        return new OggInfo(sampleRate, channels, Math.toIntExact(duration));
    }

    private static long unsignedIntLittleEndian(byte[] bytes, int offset) {
        // Assembles four bytes least significant first as an unsigned value in a long.
        return (long) Byte.toUnsignedInt(bytes[offset])
                | ((long) Byte.toUnsignedInt(bytes[offset + 1]) << 8)
                | ((long) Byte.toUnsignedInt(bytes[offset + 2]) << 16)
                | ((long) Byte.toUnsignedInt(bytes[offset + 3]) << 24);
    }

    private static long signedLongLittleEndian(byte[] bytes, int offset) {
        // Assembles eight bytes least significant first; the top byte carries the sign.
        long value = 0L;
        for (int index = 0; index < 8; index++) {
            value |= ((long) Byte.toUnsignedInt(bytes[offset + index])) << (index * 8);
        }
        return value;
    }

    private static CosmeticEffects.Particle v3Particle(String id, String preset)
            throws EditorImportException {
        // Delegates preset lookup to CosmeticParticleProfiles under the normalized local ID.
        return CosmeticParticleProfiles.fromPreset(id, preset);
    }

    private TrackBuildResult buildAnimationTrack(Identifier target,
            List<Object> sourceKeyframes, double formatMajor, String animationName,
            List<String> warnings) throws EditorImportException {
        // One point list per supported channel; other channel names warn once.
        Map<String, List<ChannelPoint>> channels = new HashMap<>();
        channels.put("position", new ArrayList<>());
        channels.put("rotation", new ArrayList<>());
        channels.put("scale", new ArrayList<>());
        // A sorted set of every keyed time across the three channels; each becomes one output
        // keyframe.
        Set<Long> times = new TreeSet<>();
        for (Object value : sourceKeyframes) {
            Map<String, Object> keyframe = JsonAccess.object(value);
            String channelName = JsonAccess.string(keyframe, "channel", "")
                    .strip().toLowerCase(Locale.ROOT);
            List<ChannelPoint> channel = channels.get(channelName);
            if (channel == null) {
                addWarningOnce(warnings, "Animation " + animationName
                        + " skipped one or more unsupported keyframe channels.");
                continue;
            }
            List<Object> dataPoints = JsonAccess.array(keyframe.get("data_points"));
            if (dataPoints.isEmpty()) {
                continue;
            }
            long time = animationSecondsToMicros(keyframe.get("time"), animationName, warnings);
            double[] fallback = "scale".equals(channelName) ? ONE : ZERO;
            // Only the last data point of a keyframe is used; scale defaults to one, the others to
            // zero.
            double[] vector = animationVector(JsonAccess.object(
                    dataPoints.get(dataPoints.size() - 1)), channelName, fallback,
                    animationName, warnings);
            // An unreadable format version gives -1 and leaves values unmirrored.
            if (formatMajor >= 0.0 && formatMajor < 5.0) {
                // Format versions before 5 mirror the X axis of positions and rotations, and
                // the Y axis of rotations.
                if ("position".equals(channelName) || "rotation".equals(channelName)) {
                    vector[0] = -vector[0];
                }
                if ("rotation".equals(channelName)) {
                    vector[1] = -vector[1];
                }
            }
            String interpolation = JsonAccess.string(keyframe,
                    "interpolation", "linear").strip().toLowerCase(Locale.ROOT);
            // "step" holds the value until the next key; anything other than step or linear plays
            // as linear with a warning.
            boolean step = "step".equals(interpolation);
            if (!step && !"linear".equals(interpolation)) {
                addWarningOnce(warnings, "Animation " + animationName
                        + " uses unsupported interpolation; this bounded preview falls back to linear interpolation.");
            }
            channel.add(new ChannelPoint(time, vector, step));
            times.add(time);
        }
        // No supported keys means no track.
        if (times.isEmpty()) {
            return null;
        }
        for (List<ChannelPoint> channel : channels.values()) {
            // The sort is stable, so keys at one time stay in source order for the collapse that
            // follows.
            channel.sort((left, right) -> Long.compare(left.timeMicros(), right.timeMicros()));
            collapseDuplicateAnimationTimes(channel, animationName, warnings);
        }
        BoneTrack.Builder track = BoneTrack.builder(target);
        // Each keyed time samples all three channels, so a channel without a key there is
        // interpolated: position keys at 0 s and 1 s with a rotation key at 0.5 s give three
        // keyframes, with position at 0.5 s at the midpoint.
        for (long time : times) {
            double[] position = sampleAnimationChannel(channels.get("position"), time, ZERO);
            double[] rotation = sampleAnimationChannel(channels.get("rotation"), time, ZERO);
            double[] scale = sampleAnimationChannel(channels.get("scale"), time, ONE);
            Transform transform = new Transform(
                    new Vector3(position[0] * BLOCKBENCH_UNIT, position[1] * BLOCKBENCH_UNIT,
                            position[2] * BLOCKBENCH_UNIT),
                    eulerDegrees(rotation),
                    new Vector3(scale[0], scale[1], scale[2]));
            // A keyframe steps when any channel has a step key at exactly that time.
            track.keyframe(isStepAt(channels, time)
                    ? TransformKeyframe.stepMicros(time, transform)
                    : TransformKeyframe.linearMicros(time, transform));
        }
        // Microseconds are rounded up to milliseconds with a 1 ms floor: 1,500,001 µs gives 1501
        // ms, 1,500,000 µs gives 1500 ms.
        long maximumMicros = times.stream().mapToLong(Long::longValue).max().orElse(1L);
        return new TrackBuildResult(track.build(), Math.max(1L, (maximumMicros + 999L) / 1_000L));
    }

    private static void collapseDuplicateAnimationTimes(List<ChannelPoint> points,
            String animationName, List<String> warnings) {
        // The points must already be sorted by time.
        if (points.size() < 2) {
            return;
        }
        // Built fresh and copied back, so the caller's list is replaced in place.
        List<ChannelPoint> unique = new ArrayList<>(points.size());
        for (ChannelPoint point : points) {
            int lastIndex = unique.size() - 1;
            if (lastIndex >= 0
                    && unique.get(lastIndex).timeMicros() == point.timeMicros()) {
                // The last keyframe at a given timestamp replaces the earlier ones.
                unique.set(lastIndex, point);
                addWarningOnce(warnings, "Animation " + animationName
                        + " contains duplicate channel keyframes at one timestamp; the final source keyframe wins.");
                continue;
            }
            unique.add(point);
        }
        points.clear();
        points.addAll(unique);
    }

    private long animationSecondsToMillis(Object raw, String animationName,
            List<String> warnings) throws EditorImportException {
        if (raw == null) {
            // An absent length counts as zero, so duration then comes from the keys.
            return 0L;
        }
        Double value = finiteNumber(raw);
        if (value == null) {
            addWarningOnce(warnings, "Animation " + animationName
                    + " contains a non-numeric time expression; 0 ms is used.");
            return 0L;
        }
        // The range is 0 up to the duration limit in seconds; 0.5 s gives 500 ms and 2.0004 s
        // rounds to 2000 ms.
        if (value < 0.0 || value > limits.maximumAnimationMillis() / 1_000.0) {
            throw new EditorImportException("Animation " + animationName
                    + " contains a time outside the bounded duration range");
        }
        return Math.round(value * 1_000.0);
    }

    private long animationSecondsToMicros(Object raw, String animationName,
            List<String> warnings) throws EditorImportException {
        if (raw == null) {
            return 0L;
        }
        Double value = finiteNumber(raw);
        if (value == null) {
            addWarningOnce(warnings, "Animation " + animationName
                    + " contains a non-numeric time expression; 0 ms is used.");
            return 0L;
        }
        if (value < 0.0 || value > limits.maximumAnimationMillis() / 1_000.0) {
            throw new EditorImportException("Animation " + animationName
                    + " contains a time outside the bounded duration range");
        }
        // Same rules as the millisecond form at microsecond precision: 0.5 s gives 500,000.
        return Math.round(value * 1_000_000.0);
    }

    private static double[] animationVector(Map<String, Object> data, String channel,
            double[] fallback, String animationName, List<String> warnings)
            throws EditorImportException {
        // The bound depends on the channel; callers pass only the three known names.
        double maximum = switch (channel) {
            case "position" -> MAXIMUM_ABSOLUTE_COORDINATE;
            case "rotation" -> MAXIMUM_ABSOLUTE_ROTATION;
            case "scale" -> MAXIMUM_ABSOLUTE_SCALE;
            default -> throw new IllegalArgumentException("Unknown animation channel: " + channel);
        };
        return new double[] {
                animationComponent(data.get("x"), fallback[0], maximum,
                        animationName, channel, "x", warnings),
                animationComponent(data.get("y"), fallback[1], maximum,
                        animationName, channel, "y", warnings),
                animationComponent(data.get("z"), fallback[2], maximum,
                        animationName, channel, "z", warnings)
        };
    }

    private static double animationComponent(Object raw, double fallback, double maximum,
            String animationName, String channel, String axis, List<String> warnings)
            throws EditorImportException {
        // An absent component takes the channel's neutral value; a non-numeric string warns once
        // and does the same.
        if (raw == null) {
            return fallback;
        }
        Double value = finiteNumber(raw);
        if (value == null) {
            addWarningOnce(warnings, "Animation " + animationName
                    + " contains a non-numeric " + channel
                    + " expression; unsupported components use their neutral value.");
            return fallback;
        }
        if (Math.abs(value) > maximum) {
            throw new EditorImportException("Animation " + animationName + " " + channel + " "
                    + axis + " is outside the supported finite range");
        }
        return value;
    }

    private static Double finiteNumber(Object raw) {
        double value;
        // Accepts JSON numbers and numeric strings; NaN and infinities, including the strings
        // "NaN" and "Infinity", count as non-numeric.
        if (raw instanceof Number number) {
            value = number.doubleValue();
        } else if (raw instanceof String text) {
            try {
                value = Double.parseDouble(text);
            } catch (NumberFormatException ignored) {
                return null;
            }
        } else {
            return null;
        }
        return Double.isFinite(value) ? value : null;
    }

    private static double[] sampleAnimationChannel(List<ChannelPoint> points,
            long time, double[] fallback) {
        // An unkeyed channel gives its fallback.
        if (points == null || points.isEmpty()) {
            return fallback.clone();
        }
        ChannelPoint previous = points.get(0);
        // Before the first key the first value holds; after the last key the last value holds.
        if (time <= previous.timeMicros()) {
            return previous.value().clone();
        }
        for (int index = 1; index < points.size(); index++) {
            ChannelPoint next = points.get(index);
            if (time <= next.timeMicros()) {
                // A step key holds its value until the next key; otherwise values blend linearly.
                // Example: 0 at 0 µs and 10 at 1,000,000 µs give 2.5 at 250,000 µs.
                if (previous.step() || next.timeMicros() == previous.timeMicros()) {
                    return previous.value().clone();
                }
                double alpha = (double) (time - previous.timeMicros())
                        / (double) (next.timeMicros() - previous.timeMicros());
                return new double[] {
                        previous.value()[0] + (next.value()[0] - previous.value()[0]) * alpha,
                        previous.value()[1] + (next.value()[1] - previous.value()[1]) * alpha,
                        previous.value()[2] + (next.value()[2] - previous.value()[2]) * alpha
                };
            }
            previous = next;
        }
        return previous.value().clone();
    }

    private static boolean isStepAt(Map<String, List<ChannelPoint>> channels, long time) {
        // Checks every channel at the exact time.
        for (List<ChannelPoint> points : channels.values()) {
            for (ChannelPoint point : points) {
                if (point.timeMicros() == time && point.step()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the clip ID from the binding "id", then the inline sybevex_clip_id, else a local ID
     * built from the name and animation index. An invalid or already used ID falls back to the
     * local one. That local ID carries the index, so it normally differs, and "_collision_N" names
     * are tried only if it is taken as well.
     */
    private static Identifier animationClipId(Map<String, Object> source,
            Map<String, Object> binding, String name, int animationIndex,
            Set<Identifier> used, List<String> warnings) {
        // A binding id, even an invalid one, takes precedence over the inline sybevex_clip_id.
        String explicit = JsonAccess.string(binding, "id",
                JsonAccess.string(source, "sybevex_clip_id", "")).strip();
        Identifier candidate = null;
        if (!explicit.isEmpty()) {
            try {
                candidate = Identifier.parse(explicit);
            } catch (IllegalArgumentException exception) {
                warnings.add("Animation " + name
                        + " has an invalid Sybevex clip ID; a local ID is used.");
            }
        }
        // The local ID comes from the name and index, e.g. "Walk" at index 2 gives the path
        // "animation/walk_2".
        Identifier fallback = Identifier.of("sybevex_import", sanitize("animation", name, animationIndex));
        if (candidate == null) {
            candidate = fallback;
        }
        // An ID already used, explicit or not, falls back to the local ID with a warning.
        if (!used.add(candidate)) {
            warnings.add("Animation " + name + " duplicates clip ID " + candidate + "; a local ID is used.");
            candidate = fallback;
            // Collision names count up from 1 until the used set accepts one.
            for (int collision = 1; !used.add(candidate); collision++) {
                candidate = Identifier.of("sybevex_import",
                        sanitize("animation", name + "_collision_" + collision, animationIndex));
            }
        }
        return candidate;
    }

    /**
     * A "trigger" key in the binding decides on its own: null means no trigger, and its id must be
     * a known trigger of the stated kind. Without that key, the inline sybevex_trigger_kind and
     * sybevex_trigger apply. With neither, the trigger is inferred from the name.
     */
    private static TriggerInfo animationTrigger(Map<String, Object> source,
            Map<String, Object> binding, String name, List<String> warnings) {
        if (binding.containsKey("trigger")) {
            // The object is read before the null test; an explicit null trigger means no trigger
            // at all and no name inference.
            Map<String, Object> trigger = JsonAccess.object(binding.get("trigger"));
            if (binding.get("trigger") == null) {
                return null;
            }
            // IDs are normalized like names, so "Crouch-Walk" becomes "crouch_walk".
            String id = normalizeAnimationToken(JsonAccess.string(trigger, "id", ""));
            String kind = JsonAccess.string(trigger, "kind", "").strip().toLowerCase(Locale.ROOT);
            TriggerInfo detected = knownTrigger(id);
            CosmeticAnimationOption.TriggerKind expected = switch (kind) {
                case "player_state" -> CosmeticAnimationOption.TriggerKind.PLAYER_STATE;
                case "player_event" -> CosmeticAnimationOption.TriggerKind.PLAYER_EVENT;
                default -> null;
            };
            // The stated kind must agree with the known trigger: "land" with kind player_state
            // fails with a warning.
            if (detected != null && expected != null && detected.kind() == expected) {
                return detected;
            }
            warnings.add("Animation " + name + " has unsupported Sybevex state/event metadata.");
            return null;
        }
        // Inline metadata applies only when its kind is neither empty nor "none".
        String inlineKind = JsonAccess.string(source, "sybevex_trigger_kind", "none")
                .strip().toLowerCase(Locale.ROOT);
        if (!inlineKind.isEmpty() && !"none".equals(inlineKind)) {
            String inlineId = normalizeAnimationToken(JsonAccess.string(source,
                    "sybevex_trigger", ""));
            TriggerInfo detected = knownTrigger(inlineId);
            CosmeticAnimationOption.TriggerKind expected = switch (inlineKind) {
                case "player_state" -> CosmeticAnimationOption.TriggerKind.PLAYER_STATE;
                case "player_event" -> CosmeticAnimationOption.TriggerKind.PLAYER_EVENT;
                default -> null;
            };
            if (detected != null && expected != null && detected.kind() == expected) {
                return detected;
            }
            warnings.add("Animation " + name + " has unsupported inline Sybevex state/event metadata.");
            return null;
        }
        // With no metadata the trigger comes from the animation name.
        return inferTriggerFromName(name);
    }

    private static TriggerInfo inferTriggerFromName(String name) {
        // Names may start with "state" or "event" and one of ".", ":", "/", "_", space or "-":
        // "State: Walking" gives the walking state, "event.walk" gives nothing because walking is
        // a state, and "Walk Cycle" gives nothing because "walk_cycle" is unknown.
        String raw = name == null ? "" : name.strip().toLowerCase(Locale.ROOT);
        CosmeticAnimationOption.TriggerKind expected = null;
        if (raw.matches("^state[.:/_ -].*")) {
            expected = CosmeticAnimationOption.TriggerKind.PLAYER_STATE;
            raw = raw.replaceFirst("^state[.:/_ -]+", "");
        } else if (raw.matches("^event[.:/_ -].*")) {
            expected = CosmeticAnimationOption.TriggerKind.PLAYER_EVENT;
            raw = raw.replaceFirst("^event[.:/_ -]+", "");
        }
        TriggerInfo detected = knownTrigger(normalizeAnimationToken(raw));
        return detected != null && (expected == null || detected.kind() == expected)
                ? detected : null;
    }

    private static TriggerInfo knownTrigger(String token) {
        // Tokens map to canonical trigger IDs; the boolean is the default loop, true for states
        // except jumping and dead, and events never loop by default.
        return switch (token) {
            case "idle", "stand", "standing" -> stateTrigger("idle", true);
            case "walk", "walking" -> stateTrigger("walking", true);
            case "run", "running", "sprint", "sprinting" -> stateTrigger("sprinting", true);
            case "crouch", "crouching", "sneak", "sneaking" -> stateTrigger("crouching", true);
            case "crouch_walk", "crouch_walking", "sneak_walk", "sneak_walking" ->
                    stateTrigger("crouch_walking", true);
            case "jump", "jumping", "rising" -> stateTrigger("jumping", false);
            case "fall", "falling", "airborne" -> stateTrigger("falling", true);
            case "sit", "sitting", "ride", "riding", "mounted" -> stateTrigger("riding", true);
            case "lay", "laying", "sleep", "sleeping" -> stateTrigger("sleeping", true);
            case "water", "in_water", "treading_water" -> stateTrigger("in_water", true);
            case "swim", "swimming" -> stateTrigger("swimming", true);
            case "crawl", "crawling" -> stateTrigger("crawling", true);
            case "fall_flying", "elytra", "elytra_gliding", "glide", "gliding" ->
                    stateTrigger("fall_flying", true);
            case "climb", "climbing", "ladder" -> stateTrigger("climbing", true);
            case "fly", "flying", "creative_flying", "spectator_flying" ->
                    stateTrigger("creative_flying", true);
            case "use_item", "using_item", "eating", "drinking", "charging_bow" ->
                    stateTrigger("using_item", true);
            case "block", "blocking", "shield" -> stateTrigger("blocking", true);
            case "fish", "fishing" -> stateTrigger("fishing", true);
            case "row", "rowing", "boat_rowing" -> stateTrigger("rowing", true);
            case "spin", "spin_attack", "riptide" -> stateTrigger("spin_attack", true);
            case "dead", "death_pose" -> stateTrigger("dead", false);
            case "land", "landing" -> eventTrigger("land");
            case "attack", "attacking", "swing" -> eventTrigger("attack");
            case "hurt", "damage", "damaged" -> eventTrigger("hurt");
            default -> null;
        };
    }

    private static TriggerInfo stateTrigger(String id, boolean defaultLoop) {
        return new TriggerInfo(CosmeticAnimationOption.TriggerKind.PLAYER_STATE, id, defaultLoop);
    }

    private static TriggerInfo eventTrigger(String id) {
        return new TriggerInfo(CosmeticAnimationOption.TriggerKind.PLAYER_EVENT, id, false);
    }

    private static CosmeticAnimationOption.PlaybackMode playbackMode(
            Map<String, Object> source, Map<String, Object> binding, TriggerInfo trigger,
            String name, List<String> warnings) {
        // The inline loop mode comes first; a loop key in the binding replaces it.
        String sourceMode = JsonAccess.string(source, "loop", "").strip().toLowerCase(Locale.ROOT);
        String mode = sourceMode;
        if (binding.containsKey("loop")) {
            Object loopValue = binding.get("loop");
            Map<String, Object> loop = JsonAccess.object(loopValue);
            Object modeValue = loop.get("mode");
            // A binding loop whose mode is not a string plays once with a warning, whatever the
            // inline mode.
            if (!(modeValue instanceof String)) {
                warnings.add("Animation " + name
                        + " has invalid authoritative loop metadata; it will play once.");
                return CosmeticAnimationOption.PlaybackMode.ONCE;
            }
            mode = ((String) modeValue).strip().toLowerCase(Locale.ROOT);
        }
        // With no mode, looping follows the trigger: a walking animation loops, a landing event
        // plays once.
        if (mode.isEmpty()) {
            return trigger != null && trigger.defaultLoop()
                    ? CosmeticAnimationOption.PlaybackMode.LOOP
                    : CosmeticAnimationOption.PlaybackMode.ONCE;
        }
        return switch (mode) {
            case "once" -> CosmeticAnimationOption.PlaybackMode.ONCE;
            case "loop" -> CosmeticAnimationOption.PlaybackMode.LOOP;
            case "hold" -> CosmeticAnimationOption.PlaybackMode.HOLD;
            default -> {
                warnings.add("Animation " + name + " has unsupported loop mode '"
                        + boundedDisplayName(mode) + "'; it will play once.");
                yield CosmeticAnimationOption.PlaybackMode.ONCE;
            }
        };
    }

    /**
     * An idle trigger makes the animation a fallback by default. An inline boolean sybevex_fallback
     * overrides that, and a binding "fallback" overrides both. A non-boolean binding value
     * disables fallback.
     */
    private static boolean animationFallback(Map<String, Object> source,
            Map<String, Object> binding, TriggerInfo trigger, String animationName,
            List<String> warnings) {
        // The inferred fallback is true only for the idle state.
        boolean inferred = trigger != null && "idle".equals(trigger.id());
        Object inline = source.get("sybevex_fallback");
        // The inline value applies only when it is a real boolean.
        boolean inlineValue = inline instanceof Boolean ? ((Boolean) inline).booleanValue() : inferred;
        if (inline != null && !(inline instanceof Boolean)) {
            warnings.add("Animation " + animationName
                    + " has invalid inline fallback metadata; the inferred safe default is used.");
        }
        // Without a binding fallback key, the inline or inferred value stands.
        if (!binding.containsKey("fallback")) {
            return inlineValue;
        }
        Object authoritative = binding.get("fallback");
        if (authoritative instanceof Boolean) {
            return (Boolean) authoritative;
        }
        warnings.add("Animation " + animationName
                + " has invalid authoritative fallback metadata; fallback is disabled.");
        return false;
    }

    private static long boundedMetadataMillis(Object raw, long fallback, String animationName,
            String field, List<String> warnings) {
        if (raw == null) {
            return fallback;
        }
        Double value = finiteNumber(raw);
        // Must be a whole non-negative number: 250.5 falls back with a warning.
        if (value == null || value != Math.rint(value) || value < 0.0
                || value > Long.MAX_VALUE) {
            warnings.add("Animation " + animationName + " has an invalid "
                    + field + "; the safe default is used.");
            return fallback;
        }
        return value.longValue();
    }

    private static int boundedMetadataInteger(Object raw, int fallback, int minimum,
            int maximum, String animationName, String field, List<String> warnings) {
        if (raw == null) {
            return fallback;
        }
        Double value = finiteNumber(raw);
        // Out-of-range or fractional values warn and use the default: a priority of 2000 gives
        // 100.
        if (value == null || value != Math.rint(value)
                || value < minimum || value > maximum) {
            warnings.add("Animation " + animationName + " has an invalid "
                    + field + "; the safe default is used.");
            return fallback;
        }
        return value.intValue();
    }

    private static String normalizeAnimationToken(String value) {
        // Whitespace, dots, slashes and hyphens become underscores, other non-alphanumerics are
        // dropped and edge underscores trimmed: " Use.Item " gives "use_item".
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT)
                .replaceAll("[\\s./-]+", "_").replaceAll("[^a-z0-9_]", "")
                .replaceAll("^_+|_+$", "");
    }

    private static double parseMajorVersion(String value) {
        try {
            // Parses up to the first dot: "4.10" gives 4.0, "5" gives 5.0, "" gives -1.
            int separator = value.indexOf('.');
            return Double.parseDouble(separator < 0 ? value : value.substring(0, separator));
        } catch (NumberFormatException exception) {
            return -1.0;
        }
    }

    private void appendOutlinerEntry(Object entry, Identifier parentId, double[] parentOrigin,
            boolean parentVisible, Identifier directParentAnchor, boolean directParentInvertsX,
            CosmeticModelVariant inheritedVariant,
            Map<String, GroupData> groups, Map<String, ElementData> elements,
            SceneAssembly scene, Set<String> activeGroups,
            Map<String, Boolean> v3NodeExports, List<String> warnings)
            throws EditorImportException {
        // Strings are element UUIDs; a UUID with no parsed element, such as a skipped locator, is
        // ignored.
        if (entry instanceof String) {
            String uuid = (String) entry;
            ElementData element = elements.get(uuid);
            if (element != null) {
                // Each element may be placed once; the visited set is also how assembleScene finds
                // unreferenced elements.
                if (!scene.visitedElements.add(uuid)) {
                    throw new EditorImportException("Element appears more than once in the outliner: " + uuid);
                }
                appendElement(element, parentId, parentOrigin, parentVisible,
                        directParentAnchor, directParentInvertsX, inheritedVariant, scene,
                        v3NodeExports, warnings);
            }
            return;
        }
        Map<String, Object> source = JsonAccess.object(entry);
        if (source.isEmpty()) {
            return;
        }
        // Groups without a UUID get a fallback from the current node count.
        String groupUuid = JsonAccess.string(source, "uuid", "group_" + scene.nodeIds.size());
        GroupData group = groups.get(groupUuid);
        // A group found only in the outliner is read from the outliner object itself, with
        // name-based anchors on and no metadata anchor.
        if (group == null) {
            group = readGroup(source, groupUuid, scene.nodeIds.size(), null, warnings, true);
        }
        // activeGroups holds the groups on the current path, so a group nested in itself is a
        // cycle; visitedGroups spans the whole walk and catches a group listed twice.
        if (!activeGroups.add(groupUuid)) {
            throw new EditorImportException("Cycle detected in outliner group " + groupUuid);
        }
        if (!scene.visitedGroups.add(groupUuid)) {
            throw new EditorImportException("Group appears more than once in the outliner: " + groupUuid);
        }
        // A group's own model branch replaces the inherited one for itself and its subtree.
        CosmeticModelVariant activeVariant = group.modelVariant() == null
                ? inheritedVariant : group.modelVariant();
        // Visibility needs a visible parent and a rendering group; V3 export flags take precedence
        // over the group's own flag where a binding exists.
        boolean visible = parentVisible && !group.nonRendering()
                && (v3NodeExports == null
                ? group.visible()
                : v3NodeExports.getOrDefault(groupUuid, group.visible()));
        Identifier groupId = null;
        if (group.passthrough()) {
            // A passthrough import group is ignored entirely; children retain the inherited export
            // decision and the enclosing runtime parent rather than pointing at a stripped node.
            visible = parentVisible;
        } else if (visible) {
            // Only visible, non-passthrough groups become nodes.
            groupId = scene.nodeId(groupUuid);
            // An anchored group becomes a root on its anchor with zero translation; an unanchored
            // group without a parent attaches to the ROOT anchor.
            Identifier groupParent = group.anchor() == null ? parentId : null;
            Identifier groupAnchor = group.anchor() != null
                    ? group.anchor() : groupParent == null ? CosmeticAnchors.ROOT : null;
            // Translation is measured from the parent's origin and mirrored in X when the direct
            // parent says so: origin [2,24,0] under [0,24,0] gives [2,0,0], 0.125 blocks after
            // scaling, or −0.125 mirrored.
            double[] translation = group.anchor() == null
                    ? relativeTranslation(group.origin(), parentOrigin, directParentInvertsX)
                    : ZERO;
            scene.addNode(new CosmeticNode(groupId, groupParent, groupAnchor, null,
                    transform(translation, group.rotation(), group.scale())));
            scene.recordNodeVariant(groupId, activeVariant);
        }
        // Children of a passthrough or hidden group keep the enclosing parentId, and children of
        // a passthrough group also keep the enclosing parent origin.
        Identifier childParent = visible && !group.passthrough() ? groupId : parentId;
        double[] childOrigin = group.passthrough() ? parentOrigin : group.origin();
        // Children receive this group's anchor and mirror flag as their direct-parent values.
        for (Object child : JsonAccess.array(source.get("children"))) {
            appendOutlinerEntry(child, childParent, childOrigin, visible,
                    group.anchor(), group.invertLegacyChildX(), activeVariant, groups, elements,
                    scene, activeGroups, v3NodeExports, warnings);
        }
        // Leaving the group removes it from the current path only; visitedGroups still records it.
        activeGroups.remove(groupUuid);
    }

    private void appendElement(ElementData element, Identifier parentId,
            double[] parentOrigin, boolean parentVisible,
            Identifier directParentAnchor, boolean directParentInvertsX,
            CosmeticModelVariant modelVariant,
            SceneAssembly scene, Map<String, Boolean> v3NodeExports,
            List<String> warnings) throws EditorImportException {
        // V3 export flags win over the element's own visibility where a binding exists.
        boolean exported = v3NodeExports == null
                ? element.visible()
                : v3NodeExports.getOrDefault(element.uuid(), element.visible());
        // Hidden, unexported, marker and mesh-less elements add nothing.
        if (!parentVisible || !exported || element.nonRendering()
                || element.meshes().isEmpty()) {
            return;
        }
        // Reference player parts are dropped, such as an element named "Head Layer" directly under
        // a head-anchored group.
        if (isConventionalReferenceMesh(directParentAnchor, element.name())) {
            addWarningOnce(warnings, CONVENTIONAL_REFERENCE_WARNING);
            return;
        }
        Identifier elementId = scene.nodeId(element.uuid());
        // Anchoring follows the same rules as for groups.
        Identifier elementParent = element.anchor() == null ? parentId : null;
        Identifier elementAnchor = element.anchor() != null
                ? element.anchor() : elementParent == null ? CosmeticAnchors.ROOT : null;
        double[] translation = element.anchor() == null
                ? relativeTranslation(element.origin(), parentOrigin, directParentInvertsX)
                : ZERO;
        Transform local = transform(translation, element.rotation(), ONE, element.rotationOrder());
        // A single-material element is one node carrying its mesh.
        if (element.meshes().size() == 1) {
            MeshData mesh = element.meshes().get(0);
            scene.addMesh(mesh);
            scene.addNode(new CosmeticNode(elementId, elementParent, elementAnchor,
                    mesh.id(), local));
            scene.recordNodeVariant(elementId, modelVariant);
            scene.renderableMeshes++;
            return;
        }
        // A multi-material element becomes an empty node plus one identity child per mesh, with
        // IDs ending "_material_part_0", "_material_part_1" and so on.
        scene.addNode(new CosmeticNode(elementId, elementParent, elementAnchor, null, local));
        scene.recordNodeVariant(elementId, modelVariant);
        int index = 0;
        for (MeshData mesh : element.meshes()) {
            scene.addMesh(mesh);
            Identifier childId = scene.nodeId(element.uuid() + "_material_part_" + index);
            scene.addNode(new CosmeticNode(childId, elementId, null, mesh.id(),
                    Transform.identity()));
            scene.recordNodeVariant(childId, modelVariant);
            scene.renderableMeshes++;
            index++;
        }
    }

    private static Identifier parseAnchor(String value, List<String> warnings) {
        // Blank or "none" means no anchor; unknown values fall back to BODY with a warning.
        if (value == null || value.isBlank() || "none".equalsIgnoreCase(value)) {
            return null;
        }
        Identifier anchor = knownAnchor(value);
        if (anchor == null) {
            warnings.add("Unknown anchor '" + value + "' fell back to the body preview anchor.");
            return CosmeticAnchors.BODY;
        }
        return anchor;
    }

    private static Identifier knownAnchor(String value) {
        if (value == null) {
            return null;
        }
        // Matches the anchors' text forms after strip and lowercase, plus the aliases torso for
        // BODY and the two shoulders for the arms.
        String normalized = value.strip().toLowerCase(Locale.ROOT);
        if (CosmeticAnchors.HEAD.toString().equals(normalized)) {
            return CosmeticAnchors.HEAD;
        }
        if (CosmeticAnchors.ROOT.toString().equals(normalized)) {
            return CosmeticAnchors.ROOT;
        }
        if (CosmeticAnchors.HITBOX.toString().equals(normalized)) {
            return CosmeticAnchors.HITBOX;
        }
        if (CosmeticAnchors.WAIST.toString().equals(normalized)) {
            return CosmeticAnchors.WAIST;
        }
        if (CosmeticAnchors.BODY.toString().equals(normalized)) {
            return CosmeticAnchors.BODY;
        }
        if ("sybevex:player/torso".equals(normalized)) {
            return CosmeticAnchors.BODY;
        }
        if (CosmeticAnchors.BACK.toString().equals(normalized)) {
            return CosmeticAnchors.BACK;
        }
        if (CosmeticAnchors.LEFT_ARM.toString().equals(normalized)) {
            return CosmeticAnchors.LEFT_ARM;
        }
        if (CosmeticAnchors.RIGHT_ARM.toString().equals(normalized)) {
            return CosmeticAnchors.RIGHT_ARM;
        }
        if (CosmeticAnchors.LEFT_LEG.toString().equals(normalized)) {
            return CosmeticAnchors.LEFT_LEG;
        }
        if (CosmeticAnchors.RIGHT_LEG.toString().equals(normalized)) {
            return CosmeticAnchors.RIGHT_LEG;
        }
        if ("sybevex:player/left_shoulder".equals(normalized)) {
            return CosmeticAnchors.LEFT_ARM;
        }
        if ("sybevex:player/right_shoulder".equals(normalized)) {
            return CosmeticAnchors.RIGHT_ARM;
        }
        return null;
    }

    private static Identifier conventionalAnchor(String name) {
        // Non-alphanumerics are removed before matching: "Left_Arm" gives "leftarm" and "L-Arm"
        // gives "larm".
        String normalized = name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return switch (normalized) {
            case "head" -> CosmeticAnchors.HEAD;
            case "root", "playerroot" -> CosmeticAnchors.ROOT;
            case "waist", "hips", "hip", "pelvis" -> CosmeticAnchors.WAIST;
            case "body", "torso", "chest" -> CosmeticAnchors.BODY;
            case "back" -> CosmeticAnchors.BACK;
            case "leftshoulder", "shoulderleft", "lshoulder", "leftarm", "armleft", "larm" ->
                    CosmeticAnchors.LEFT_ARM;
            case "rightshoulder", "shoulderright", "rshoulder", "rightarm", "armright", "rarm" ->
                    CosmeticAnchors.RIGHT_ARM;
            case "leftleg", "legleft", "lleg" -> CosmeticAnchors.LEFT_LEG;
            case "rightleg", "legright", "rleg" -> CosmeticAnchors.RIGHT_LEG;
            default -> null;
        };
    }

    private static boolean usesOppositeLateralConvention(Identifier anchor, double originX) {
        // Mirroring applies when a left anchor sits at negative X or a right anchor at positive X;
        // x = 0 never mirrors.
        if (originX < 0.0d) {
            return CosmeticAnchors.LEFT_ARM.equals(anchor)
                    || CosmeticAnchors.LEFT_LEG.equals(anchor);
        }
        if (originX > 0.0d) {
            return CosmeticAnchors.RIGHT_ARM.equals(anchor)
                    || CosmeticAnchors.RIGHT_LEG.equals(anchor);
        }
        return false;
    }

    private static boolean isConventionalReferenceMesh(Identifier parentAnchor, String childName) {
        if (parentAnchor == null) {
            return false;
        }
        // Names are compared without case or punctuation; either arm name counts under either arm
        // anchor, and likewise for legs.
        String normalized = childName == null
                ? "" : childName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (CosmeticAnchors.HEAD.equals(parentAnchor)) {
            return "head".equals(normalized)
                    || "hat".equals(normalized)
                    || "hatlayer".equals(normalized)
                    || "headlayer".equals(normalized);
        }
        if (CosmeticAnchors.BODY.equals(parentAnchor)) {
            return "body".equals(normalized)
                    || "bodylayer".equals(normalized)
                    || "torso".equals(normalized)
                    || "torsolayer".equals(normalized);
        }
        if (CosmeticAnchors.LEFT_ARM.equals(parentAnchor)
                || CosmeticAnchors.RIGHT_ARM.equals(parentAnchor)) {
            return "leftarm".equals(normalized)
                    || "leftarmlayer".equals(normalized)
                    || "rightarm".equals(normalized)
                    || "rightarmlayer".equals(normalized);
        }
        if (CosmeticAnchors.LEFT_LEG.equals(parentAnchor)
                || CosmeticAnchors.RIGHT_LEG.equals(parentAnchor)) {
            return "leftleg".equals(normalized)
                    || "leftleglayer".equals(normalized)
                    || "rightleg".equals(normalized)
                    || "rightleglayer".equals(normalized);
        }
        return false;
    }

    private static Quaternion eulerDegrees(double[] rotation) {
        return eulerDegrees(rotation, EulerOrder.ZYX);
    }

    private static Quaternion eulerDegrees(double[] rotation, EulerOrder order) {
        Quaternion x = Quaternion.fromAxisAngle(new Vector3(1.0, 0.0, 0.0),
                Math.toRadians(rotation[0]));
        Quaternion y = Quaternion.fromAxisAngle(new Vector3(0.0, 1.0, 0.0),
                Math.toRadians(rotation[1]));
        Quaternion z = Quaternion.fromAxisAngle(new Vector3(0.0, 0.0, 1.0),
                Math.toRadians(rotation[2]));
        // XYZ multiplies x·y·z and ZYX multiplies z·y·x, so the two orders compose the same angles
        // in reverse.
        return order == EulerOrder.XYZ ? x.multiply(y).multiply(z) : z.multiply(y).multiply(x);
    }

    private static Transform transform(double[] translation, double[] rotation, double[] scale) {
        // The three-argument form uses ZYX, the order of cubes, groups and placement.
        return transform(translation, rotation, scale, EulerOrder.ZYX);
    }

    private static Transform transform(double[] translation, double[] rotation,
            double[] scale, EulerOrder order) {
        // Translation is scaled to block units, rotation converted from degrees, and scale used as
        // given.
        return new Transform(
                new Vector3(translation[0] * BLOCKBENCH_UNIT,
                        translation[1] * BLOCKBENCH_UNIT, translation[2] * BLOCKBENCH_UNIT),
                eulerDegrees(rotation, order),
                new Vector3(scale[0], scale[1], scale[2]));
    }

    private static double[][] cubeFace(String name, double[] from, double[] to, double[] origin) {
        // Corners are relative to the origin in block units: from [0,0,0] to [16,16,16] with
        // origin [8,8,8] spans −0.5 to 0.5 on every axis.
        double x0 = (from[0] - origin[0]) * BLOCKBENCH_UNIT;
        double y0 = (from[1] - origin[1]) * BLOCKBENCH_UNIT;
        double z0 = (from[2] - origin[2]) * BLOCKBENCH_UNIT;
        double x1 = (to[0] - origin[0]) * BLOCKBENCH_UNIT;
        double y1 = (to[1] - origin[1]) * BLOCKBENCH_UNIT;
        double z1 = (to[2] - origin[2]) * BLOCKBENCH_UNIT;
        // Each face lists four corners in a set winding; north lies at z0 and south at z1.
        switch (name) {
            case "north":
                return points(x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
            case "south":
                return points(x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1);
            case "west":
                return points(x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0);
            case "east":
                return points(x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
            case "up":
                return points(x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
            case "down":
                return points(x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
            default:
                throw new IllegalArgumentException("Unknown cube face: " + name);
        }
    }

    private static double[][] quadUv(String faceName, Map<String, Object> face,
            TextureEntry texture, List<String> warnings, String elementUuid)
            throws EditorImportException {
        // Fewer than four UV values give the full texture; extra values are ignored.
        List<Object> values = JsonAccess.array(face.get("uv"));
        double u0 = values.size() >= 4 ? boundedScalar(values.get(0), 0.0,
                MAXIMUM_ABSOLUTE_UV, "face UV u0") : 0.0;
        double v0 = values.size() >= 4 ? boundedScalar(values.get(1), 0.0,
                MAXIMUM_ABSOLUTE_UV, "face UV v0") : 0.0;
        double u1 = values.size() >= 4 ? boundedScalar(values.get(2), texture.uvWidth(),
                MAXIMUM_ABSOLUTE_UV, "face UV u1") : texture.uvWidth();
        double v1 = values.size() >= 4 ? boundedScalar(values.get(3), texture.uvHeight(),
                MAXIMUM_ABSOLUTE_UV, "face UV v1") : texture.uvHeight();
        // Corners in the order top-left, top-right, bottom-left, bottom-right, normalized with V
        // flipped: uv [0,0,16,16] on a 64×64 logical texture runs u 0 to 0.25 and v 1.0 to 0.75.
        double[][] semanticCorners = {
                {u0 / texture.uvWidth(), 1.0 - (v0 / texture.uvHeight())},
                {u1 / texture.uvWidth(), 1.0 - (v0 / texture.uvHeight())},
                {u0 / texture.uvWidth(), 1.0 - (v1 / texture.uvHeight())},
                {u1 / texture.uvWidth(), 1.0 - (v1 / texture.uvHeight())}
        };
        int turns = quarterTurns(face.get("rotation"), warnings, elementUuid, faceName);
        // Each quarter turn reorders the corners to bottom-left, top-left, bottom-right, top-right
        // of the previous arrangement.
        for (int turn = 0; turn < turns; turn++) {
            double[] topLeft = semanticCorners[0];
            semanticCorners = new double[][] {
                    semanticCorners[2], topLeft, semanticCorners[3], semanticCorners[1]
            };
        }
        // Horizontal faces map the UV corners in a different order from the side faces.
        if ("up".equals(faceName) || "down".equals(faceName)) {
            return new double[][] {
                    semanticCorners[0], semanticCorners[2], semanticCorners[3], semanticCorners[1]
            };
        }
        // Side faces pair corners with the quad in the order bottom-right, top-right, top-left,
        // bottom-left.
        return new double[][] {
                semanticCorners[3], semanticCorners[1], semanticCorners[0], semanticCorners[2]
        };
    }

    private static int quarterTurns(Object value, List<String> warnings,
            String elementUuid, String faceName) throws EditorImportException {
        double rotation = boundedScalar(value, 0.0, MAXIMUM_ABSOLUTE_ROTATION,
                "face UV rotation " + elementUuid + " " + faceName);
        // Normalized into 0–360: −90 becomes 270, three turns. Any angle that is not a quarter
        // turn warns and applies none.
        double normalized = ((rotation % 360.0) + 360.0) % 360.0;
        if (normalized == 0.0) {
            return 0;
        }
        if (normalized == 90.0) {
            return 1;
        }
        if (normalized == 180.0) {
            return 2;
        }
        if (normalized == 270.0) {
            return 3;
        }
        warnings.add("Unsupported UV rotation " + rotation + " on " + elementUuid
                + " " + faceName + "; expected a quarter turn.");
        return 0;
    }

    private static double[][] points(double... values) {
        // Groups a flat list into triples; a length not divisible by 3 drops the remainder.
        double[][] output = new double[values.length / 3][3];
        for (int index = 0; index < output.length; index++) {
            output[index][0] = values[index * 3];
            output[index][1] = values[index * 3 + 1];
            output[index][2] = values[index * 3 + 2];
        }
        return output;
    }

    private static double[] midpoint(double[] first, double[] second) {
        return new double[] {
                (first[0] + second[0]) * 0.5,
                (first[1] + second[1]) * 0.5,
                (first[2] + second[2]) * 0.5
        };
    }

    private static double[] subtract(double[] value, double[] origin) {
        return new double[] {value[0] - origin[0], value[1] - origin[1], value[2] - origin[2]};
    }

    private static double[] relativeTranslation(
            double[] value, double[] origin, boolean invertX) {
        double[] translation = subtract(value, origin);
        // Mirroring flips only X.
        if (invertX) {
            translation[0] = -translation[0];
        }
        return translation;
    }

    private static int safeAdd(int left, int right, String label) throws EditorImportException {
        // Assumes non-negative counts; a sum past Integer.MAX_VALUE fails instead of wrapping.
        if (right > Integer.MAX_VALUE - left) {
            throw new EditorImportException("Imported " + label + " count overflowed");
        }
        return left + right;
    }

    private static boolean isNonRenderingMarker(Map<String, Object> source) {
        // Marker elements are references or particle emitter markers; they never render.
        String role = JsonAccess.string(source, "sybevex_role", "");
        return "reference".equals(role) || "particle_emitter_marker".equals(role);
    }

    private static boolean isNonRenderingGroup(Map<String, Object> source) {
        // A non-rendering group hides itself and everything below it.
        String role = JsonAccess.string(source, "sybevex_role", "");
        return "reference".equals(role) || "reference_root".equals(role);
    }

    private static boolean isPassthroughGroup(Map<String, Object> source) {
        // Passthrough groups add no node; their children attach to the enclosing parent.
        String role = JsonAccess.string(source, "sybevex_role", "");
        return "model_variant_root".equals(role) || "authoring_structure".equals(role);
    }

    private static CosmeticModelVariant parseModelBranch(String value)
            throws EditorImportException {
        // Blank or "none" inherits the parent's variant; any other unknown value fails.
        if (value == null || value.isBlank() || "none".equalsIgnoreCase(value)) {
            return null;
        }
        if ("wide".equalsIgnoreCase(value)) {
            return CosmeticModelVariant.WIDE;
        }
        if ("slim".equalsIgnoreCase(value)) {
            return CosmeticModelVariant.SLIM;
        }
        throw new EditorImportException("Unknown Sybevex model branch: " + value);
    }

    private static double[] boundedVector(Object value, double[] fallback,
            double maximumAbsolute, String label) throws EditorImportException {
        // Null gives a copy of the fallback; fewer than three items fail, extra items are ignored,
        // and a null item takes the fallback's component.
        if (value == null) {
            return fallback.clone();
        }
        List<Object> items = JsonAccess.array(value);
        if (items.size() < 3) {
            throw new EditorImportException(label + " must contain three numeric values");
        }
        return new double[] {
                boundedScalar(items.get(0), fallback[0], maximumAbsolute, label + " x"),
                boundedScalar(items.get(1), fallback[1], maximumAbsolute, label + " y"),
                boundedScalar(items.get(2), fallback[2], maximumAbsolute, label + " z")
        };
    }

    private static double[] boundedVector2(Object value, double[] fallback,
            double maximumAbsolute, String label) throws EditorImportException {
        // Two-component form used for mesh UVs, with the same rules.
        if (value == null) {
            return new double[] {fallback[0], fallback[1]};
        }
        List<Object> items = JsonAccess.array(value);
        if (items.size() < 2) {
            throw new EditorImportException(label + " must contain two numeric values");
        }
        return new double[] {
                boundedScalar(items.get(0), fallback[0], maximumAbsolute, label + " u"),
                boundedScalar(items.get(1), fallback[1], maximumAbsolute, label + " v")
        };
    }

    private static double boundedScalar(Object value, double fallback,
            double maximumAbsolute, String label) throws EditorImportException {
        if (value == null) {
            return fallback;
        }
        // Values JsonAccess cannot read as numbers give NaN and fail the finite test.
        double parsed = JsonAccess.numberValue(value, Double.NaN);
        if (!Double.isFinite(parsed) || Math.abs(parsed) > maximumAbsolute) {
            throw new EditorImportException(label + " is outside the supported finite range");
        }
        return parsed;
    }

    private static void addWarningOnce(List<String> warnings, String warning) {
        // Exact-text match over the list, so repeated warnings of one kind collapse.
        if (!warnings.contains(warning)) {
            warnings.add(warning);
        }
    }

    private static void validatePngHeaderFields(byte[] bytes, String label)
            throws EditorImportException {
        // Reads IHDR bit depth, colour type, compression, filter and interlace at offsets 24 to
        // 28; compression and filter must be 0 and interlace 0 or 1.
        int bitDepth = bytes[24] & 0xff;
        int colorType = bytes[25] & 0xff;
        boolean compatible = validBitDepth(colorType, bitDepth);
        if (!compatible || (bytes[26] & 0xff) != 0 || (bytes[27] & 0xff) != 0
                || (bytes[28] & 0xff) > 1) {
            throw new EditorImportException(label + " has unsupported or invalid IHDR fields");
        }
    }

    private static boolean validBitDepth(int colorType, int bitDepth) {
        // Colour type and bit depth pairs that PNG allows: greyscale 1–16, truecolour, grey-alpha
        // and RGBA at 8 or 16, palette 1–8.
        switch (colorType) {
            case 0:
                return bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8
                        || bitDepth == 16;
            case 2:
            case 4:
            case 6:
                return bitDepth == 8 || bitDepth == 16;
            case 3:
                return bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8;
            default:
                return false;
        }
    }

    private static void validatePngChunks(byte[] bytes, String label)
            throws EditorImportException {
        int offset = PNG_SIGNATURE.length;
        int chunks = 0;
        boolean sawIdat = false;
        boolean sawIend = false;
        // The loop runs while a minimal 12-byte chunk still fits.
        while (offset <= bytes.length - 12) {
            if (++chunks > MAXIMUM_PNG_CHUNKS) {
                throw new EditorImportException(label + " contains too many PNG chunks");
            }
            long length = readUnsignedInt(bytes, offset);
            // Chunk data must fit before the CRC; the comparison is done in long, so a length near
            // 2^32 cannot wrap.
            if (length > bytes.length - offset - 12L) {
                throw new EditorImportException(label + " contains a truncated PNG chunk");
            }
            int dataLength = (int) length;
            int typeOffset = offset + 4;
            int dataOffset = offset + 8;
            int crcOffset = dataOffset + dataLength;
            CRC32 crc = new CRC32();
            // The CRC covers type and data, not the length field.
            crc.update(bytes, typeOffset, 4 + dataLength);
            if (crc.getValue() != readUnsignedInt(bytes, crcOffset)) {
                throw new EditorImportException(label + " contains a PNG chunk with an invalid CRC");
            }
            // The first chunk must be IHDR with 13 data bytes.
            if (chunks == 1 && (!chunkTypeEquals(bytes, typeOffset, "IHDR") || dataLength != 13)) {
                throw new EditorImportException(label + " does not start with exactly one IHDR chunk");
            }
            sawIdat |= chunkTypeEquals(bytes, typeOffset, "IDAT");
            if (chunkTypeEquals(bytes, typeOffset, "IEND")) {
                // IEND must be empty and end the buffer exactly, so trailing bytes fail.
                if (dataLength != 0 || crcOffset + 4 != bytes.length) {
                    throw new EditorImportException(label + " has an invalid IEND chunk");
                }
                sawIend = true;
                break;
            }
            offset = crcOffset + 4;
        }
        // A buffer ending without IEND or with no IDAT fails.
        if (!sawIdat || !sawIend) {
            throw new EditorImportException(label
                    + " must contain IDAT data and a terminal IEND chunk");
        }
    }

    private static boolean chunkTypeEquals(byte[] bytes, int offset, String value) {
        return bytes[offset] == (byte) value.charAt(0)
                && bytes[offset + 1] == (byte) value.charAt(1)
                && bytes[offset + 2] == (byte) value.charAt(2)
                && bytes[offset + 3] == (byte) value.charAt(3);
    }

    private static long readUnsignedInt(byte[] bytes, int offset) {
        // Reads the four bytes big-endian and widens them without sign, so four 0xff bytes give
        // 4,294,967,295.
        return ((long) readBigEndianInt(bytes, offset)) & 0xffff_ffffL;
    }

    private static int readBigEndianInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24)
                | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8)
                | (bytes[offset + 3] & 0xff);
    }

    private static String boundedDisplayName(String value) {
        // Null or blank gives "Imported Cosmetic"; other names are stripped and cut to 128
        // characters.
        String trimmed = value == null ? "Imported Cosmetic" : value.strip();
        if (trimmed.isEmpty()) {
            return "Imported Cosmetic";
        }
        return trimmed.length() <= 128 ? trimmed : trimmed.substring(0, 128);
    }

    private Integer positiveIntegerOrNull(Object value, String label)
            throws EditorImportException {
        // An absent value gives null, meaning no project-wide override.
        return value == null ? null : positiveInteger(value, 0, label);
    }

    private int positiveInteger(Object value, int fallback, String label)
            throws EditorImportException {
        if (value == null) {
            // An absent value takes the fallback, which must itself be positive.
            if (fallback <= 0) {
                throw new EditorImportException(label + " must be a positive integer");
            }
            return fallback;
        }
        double parsed = JsonAccess.numberValue(value, Double.NaN);
        // Whole numbers from 1 to the texture dimension limit pass: 16 passes, 16.5 and 0 fail.
        if (!Double.isFinite(parsed) || parsed <= 0.0 || parsed != Math.rint(parsed)
                || parsed > limits.maximumTextureDimension()) {
            throw new EditorImportException(label + " must be a positive bounded integer");
        }
        return (int) parsed;
    }

    private static String sanitize(String prefix, String value, int ordinal) {
        // Lowercases, replaces runs of disallowed characters with "_", trims edge punctuation,
        // caps at 88 characters and appends the ordinal: prefix "cosmetic", "My Hat!" and ordinal
        // 0 give "cosmetic/my_hat_0".
        String normalized = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._/-]+", "_");
        normalized = normalized.replaceAll("^[_./-]+|[_./-]+$", "");
        if (normalized.isEmpty()) {
            // A name with nothing left uses the ordinal, so "!!!" at 3 with prefix "mesh" gives
            // "mesh/3_3".
            normalized = Integer.toString(ordinal);
        }
        if (normalized.length() > 88) {
            normalized = normalized.substring(0, 88);
        }
        return prefix + "/" + normalized + "_" + ordinal;
    }

    /**
     * Collects materials and texture bytes and answers face texture references by index or UUID;
     * readTextures or readV3CapeTextures fills it, then element readers resolve against it.
     */
    private static final class TextureCatalog {
        /**
         * Materials in the order textures were added; runtimeMaterials later filters them by use.
         */
        private final List<MaterialDefinition> materials = new ArrayList<>();
        /**
         * Keyed by content hash, so two identical PNGs share one stored texture while keeping
         * separate materials.
         */
        private final Map<ContentHash, ImportedTexture> imported = new LinkedHashMap<>();
        /**
         * Lookup tables for face references; aliases may point several indexes or UUIDs at one
         * entry.
         */
        private final Map<Integer, TextureEntry> byIndex = new LinkedHashMap<>();
        private final Map<String, TextureEntry> byUuid = new LinkedHashMap<>();
        /**
         * The entry used for absent and unresolved references: the first texture added, or the
         * cape entry.
         */
        private TextureEntry fallback;

        private void add(byte[] bytes, int width, int height, int uvWidth, int uvHeight,
                String uuid, int ordinal, boolean emissive) {
            ContentHash hash = ContentHash.sha256(bytes);
            // Material ID from the texture UUID and ordinal, e.g. "material/skin_0" for UUID
            // "skin" at index 0.
            Identifier materialId = Identifier.of("sybevex_import", sanitize("material", uuid, ordinal));
            materials.add(new MaterialDefinition(materialId, hash, emissive, true));
            imported.put(hash, new ImportedTexture(hash, bytes, width, height, uvWidth, uvHeight));
            TextureEntry entry = new TextureEntry(materialId, hash, uvWidth, uvHeight);
            byIndex.put(ordinal, entry);
            byUuid.put(uuid, entry);
            if (fallback == null) {
                fallback = entry;
            }
        }

        private TextureEntry addCape(ImportedTexture texture, int uvWidth, int uvHeight,
                String uuid, int ordinal) {
            ContentHash hash = texture.hash();
            Identifier materialId = Identifier.of("sybevex_import", sanitize("material", uuid, ordinal));
            // Cape materials are never emissive.
            materials.add(new MaterialDefinition(materialId, hash, false, true));
            imported.put(hash, texture);
            TextureEntry entry = new TextureEntry(materialId, hash, uvWidth, uvHeight);
            alias(entry, uuid, ordinal);
            // The cape entry always becomes the fallback.
            fallback = entry;
            return entry;
        }

        private void alias(TextureEntry entry, String uuid, int ordinal) {
            byIndex.put(ordinal, entry);
            byUuid.put(uuid, entry);
        }

        private TextureEntry resolve(Object reference, List<String> warnings,
                String elementUuid, String faceName) {
            TextureEntry resolved = null;
            // Numbers must be whole and within int range to be used as an index.
            if (reference instanceof Number) {
                double number = ((Number) reference).doubleValue();
                if (Double.isFinite(number) && number == Math.rint(number)
                        && number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                    resolved = byIndex.get((int) number);
                }
            } else if (reference instanceof String) {
                String text = (String) reference;
                // Strings match a UUID first, then an index with or without "#": "#1" and "1" both
                // give texture index 1.
                resolved = byUuid.get(text);
                if (resolved == null) {
                    try {
                        String numeric = text.startsWith("#") ? text.substring(1) : text;
                        resolved = byIndex.get(Integer.parseInt(numeric));
                    } catch (NumberFormatException ignored) {
                        // The warning below is sufficient for a non-numeric unresolved reference.
                    }
                }
            } else if (reference == null) {
                // A missing reference silently uses the first imported texture.
                return fallback;
            }
            // Unresolved references warn once per element and face, then use the fallback.
            if (resolved == null) {
                addWarningOnce(warnings, "Missing texture reference on element "
                        + elementUuid + " face " + faceName + "; the first imported texture is used.");
                return fallback;
            }
            return resolved;
        }

        private List<ImportedTextureVariant> resolveVariants(
                List<TextureVariantMetadata> variants, List<MaterialDefinition> runtimeMaterials)
                throws EditorImportException {
            // Only textures used by runtime materials may be replaced.
            Set<ContentHash> used = new LinkedHashSet<>();
            runtimeMaterials.forEach(material -> used.add(material.texture()));
            List<ImportedTextureVariant> output = new ArrayList<>(variants.size());
            for (TextureVariantMetadata variant : variants) {
                Map<ContentHash, ContentHash> replacements = new LinkedHashMap<>();
                for (Map.Entry<String, String> replacement : variant.replacements().entrySet()) {
                    TextureEntry base = byUuid.get(replacement.getKey());
                    TextureEntry target = byUuid.get(replacement.getValue());
                    // Base and replacement must be known UUIDs and the base must be in use.
                    if (base == null || target == null || !used.contains(base.hash())) {
                        throw new EditorImportException("Texture variant " + variant.id()
                                + " references an unknown base or replacement texture");
                    }
                    // A replacement must keep the same logical UV size so existing UVs still map.
                    if (base.uvWidth() != target.uvWidth() || base.uvHeight() != target.uvHeight()) {
                        throw new EditorImportException("Texture variant " + variant.id()
                                + " changes the logical UV dimensions");
                    }
                    replacements.put(base.hash(), target.hash());
                }
                output.add(new ImportedTextureVariant(variant.id(), variant.displayName(),
                        replacements, variant.previewColors()));
            }
            // The result is immutable.
            return List.copyOf(output);
        }
    }

    /**
     * Resolved texture reference: its material, its hash and the logical UV size used to normalize
     * face UVs.
     */
    private record TextureEntry(Identifier materialId, ContentHash hash, int uvWidth, int uvHeight) {}

    /**
     * Span of a cape's base64 payload in its package file: offset of the first character,
     * character count and decoded byte count.
     */
    private record Base64Slice(long offset, int encodedLength, int decodedLength) {}

    /**
     * Result of readV3CapeTexturePlan: the animation metadata and which texture, by UUID and
     * index, is rendered.
     */
    private record CapeTexturePlan(
            CapeAnimationMetadata animation,
            String selectedTextureUuid,
            int selectedIndex) {}

    /**
     * A parsed element before placement; cube meshes hold geometry relative to the origin, and
     * nonRendering marks elements skipped during assembly.
     */
    private record ElementData(
            String uuid,
            String name,
            double[] origin,
            double[] rotation,
            EulerOrder rotationOrder,
            List<MeshData> meshes,
            boolean visible,
            boolean nonRendering,
            Identifier anchor) {}

    /**
     * Rotation order of an element: cubes, groups and placement use ZYX, meshes XYZ.
     */
    private enum EulerOrder {
        XYZ,
        ZYX
    }

    /**
     * A parsed group; invertLegacyChildX mirrors children's X offsets, and a null modelVariant
     * inherits from the parent.
     */
    private record GroupData(
            String uuid,
            double[] origin,
            double[] rotation,
            double[] scale,
            boolean visible,
            boolean nonRendering,
            boolean passthrough,
            Identifier anchor,
            boolean invertLegacyChildX,
            CosmeticModelVariant modelVariant) {}

    /**
     * Working state of one outliner walk; each assembly creates its own.
     */
    private static final class SceneAssembly {
        private final List<MeshData> meshes = new ArrayList<>();
        /**
         * Nodes are added parents first, since a group or element node is added before its
         * children.
         */
        private final List<CosmeticNode> nodes = new ArrayList<>();
        /**
         * Maps source UUIDs to runtime node IDs; after the walk it is the key map for bindings,
         * animations and effects.
         */
        private final Map<String, Identifier> nodeIds = new LinkedHashMap<>();
        private final Map<Identifier, CosmeticModelVariant> nodeVariants = new LinkedHashMap<>();
        /**
         * Element and group UUIDs already placed, used to reject repeats.
         */
        private final Set<String> visitedElements = new LinkedHashSet<>();
        private final Set<String> visitedGroups = new LinkedHashSet<>();
        /**
         * Running totals across all placed meshes, checked on each addMesh.
         */
        private int vertices;
        private int triangles;
        /**
         * Meshes placed, counted per material part; zero means nothing visible.
         */
        private int renderableMeshes;

        private Identifier nodeId(String uuid) {
            // IDs are allocated once per UUID from the sanitized UUID and the count of IDs so far,
            // so the first node gets ordinal 0.
            return nodeIds.computeIfAbsent(uuid,
                    value -> Identifier.of("sybevex_import",
                            sanitize("node", value, nodeIds.size())));
        }

        private void addNode(CosmeticNode node) throws EditorImportException {
            // Checked before adding, so at most MAXIMUM_SYBEVEX_NODES nodes are kept.
            if (nodes.size() >= MAXIMUM_SYBEVEX_NODES) {
                throw new EditorImportException("Imported hierarchy exceeds the Sybevex node budget");
            }
            nodes.add(node);
        }

        private void recordNodeVariant(Identifier nodeId, CosmeticModelVariant modelVariant) {
            // A null variant is recorded as UNIVERSAL.
            nodeVariants.put(nodeId, modelVariant == null
                    ? CosmeticModelVariant.UNIVERSAL : modelVariant);
        }

        private void addMesh(MeshData mesh) throws EditorImportException {
            // These budgets cover placed meshes only, unlike the source totals in readElements
            // that include hidden elements.
            vertices = safeAdd(vertices, mesh.vertexCount(), "vertex");
            triangles = safeAdd(triangles, mesh.triangleCount(), "triangle");
            if (vertices > MAXIMUM_SYBEVEX_VERTICES || triangles > MAXIMUM_SYBEVEX_TRIANGLES) {
                throw new EditorImportException("Imported geometry exceeds the Sybevex client budget");
            }
            meshes.add(mesh);
        }
    }

    private record ImportAssembly(
            List<MeshData> meshes, List<CosmeticNode> nodes,
            Map<String, Identifier> nodeIds,
            Map<Identifier, CosmeticModelVariant> nodeVariants) {
        /**
         * Copies make the assembly immutable and independent of the SceneAssembly that built it.
         */
        private ImportAssembly {
            meshes = List.copyOf(meshes);
            nodes = List.copyOf(nodes);
            nodeIds = Collections.unmodifiableMap(new LinkedHashMap<>(nodeIds));
            nodeVariants = Collections.unmodifiableMap(new LinkedHashMap<>(nodeVariants));
        }
    }

    private record AnimationImport(
            List<AnimationClip> clips,
            List<CosmeticAnimationOption> options,
            Map<String, AnimationClip> clipsBySourceUuid) {
        /**
         * Copies make the import result immutable and detached from the working lists of
         * readAnimations.
         */
        private AnimationImport {
            clips = List.copyOf(clips);
            options = List.copyOf(options);
            clipsBySourceUuid = Collections.unmodifiableMap(new LinkedHashMap<>(clipsBySourceUuid));
        }
    }

    /**
     * Facts read from an Ogg Vorbis stream by inspectV3Ogg.
     */
    private record OggInfo(int sampleRateHz, int channels, int durationMillis) {}

    /**
     * A known trigger: its kind, canonical ID and whether it loops when no loop mode is given.
     */
    private record TriggerInfo(
            CosmeticAnimationOption.TriggerKind kind,
            String id,
            boolean defaultLoop) {}

    private record ChannelPoint(
            long timeMicros,
            double[] value,
            boolean step) {
        /**
         * Cloned on the way in and again by the accessor, so the stored vector cannot change after
         * construction.
         */
        private ChannelPoint {
            value = value.clone();
        }

        public double[] value() {
            return value.clone();
        }
    }

    /**
     * A built track and its last keyed time in whole milliseconds, rounded up.
     */
    private record TrackBuildResult(BoneTrack track, long durationMillis) {}

}
