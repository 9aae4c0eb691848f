/*
 * Converts one Blockbench source into a framed emote package published in a chosen folder.
 * convertToDirectory reads the source bytes once and works only from that snapshot. It copies them
 * into a staging folder inside the destination, checks the metadata for a one-actor stationary
 * emote, and imports the staged copy. It then builds and frames payload and manifest, reads the
 * framed file back to compare manifest, hash, tracks and sampled poses, and hard-links it under a
 * free name. Staged files are deleted in the finally block whether conversion succeeds or fails.
 */
package dev.sybevex.editor.core;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Transform;
import dev.sybevex.core.Vector3;
import dev.sybevex.cosmetic.api.CosmeticAnchors;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Converts one stationary single-player Blockbench file into local `.sybevex` bytes.
 */
public final class BbModelEmoteConverter {
    /**
     * Upper bound on the name ordinals publishAtomically tries before giving up.
     */
    private static final int MAXIMUM_COLLISION_ATTEMPTS = 10_000;
    private static final String PACKAGE_SUFFIX = ".sybevex";
    private static final List<Identifier> SEMANTIC_TARGETS = List.of(
            CosmeticAnchors.ROOT,
            CosmeticAnchors.BODY,
            CosmeticAnchors.HEAD,
            CosmeticAnchors.LEFT_ARM,
            CosmeticAnchors.RIGHT_ARM,
            CosmeticAnchors.LEFT_LEG,
            CosmeticAnchors.RIGHT_LEG);
    /**
     * The set serves equality and subset checks; the list gives a fixed order for counting and
     * comparing tracks.
     */
    private static final Set<Identifier> SEMANTIC_TARGET_SET = Set.copyOf(SEMANTIC_TARGETS);

    private final ImportLimits limits;
    private final BbModelEmoteImporter importer;
    private final EmotePackageReader packageReader;

    public BbModelEmoteConverter() {
        // The public constructor uses conservative limits; the other lets the limits be chosen.
        // One limits object is shared by the importer, package reader, snapshot read and metadata
        // JSON reader.
        this(ImportLimits.conservativeDefaults());
    }

    BbModelEmoteConverter(ImportLimits limits) {
        this.limits = Objects.requireNonNull(limits, "limits");
        this.importer = new BbModelEmoteImporter(limits);
        this.packageReader = new EmotePackageReader(limits);
    }

    /**
     * Converts in one operation: snapshot, strict preflight, reparsed verification, publication.
     */
    public ConversionResult convertToDirectory(Path sourceBbmodel, Path outputDirectory)
            throws EditorImportException {
        Path source = requireSource(sourceBbmodel);
        Path destination = requireOutputDirectory(outputDirectory);
        // Everything after this line comes from the snapshot, so later edits to the source file
        // cannot change the hash, metadata check or import.
        byte[] sourceSnapshot = readSourceSnapshot(source);
        ContentHash sourceHash = ContentHash.sha256(sourceSnapshot);
        Path stagingDirectory = null;
        Path stagedSource = null;
        Path stagedPackage = null;
        try {
            // Staging inside the destination keeps the staged package on the same filesystem as
            // the final hard link.
            stagingDirectory = Files.createTempDirectory(destination, ".sybevex-emote-stage-");
            stagedSource = stagingDirectory.resolve("source.bbmodel");
            writeDurably(stagedSource, sourceSnapshot);
            // Metadata is checked on the raw snapshot before the importer runs on the staged copy.
            requireStationarySoloMetadata(sourceSnapshot);
            ImportedEmote imported = importer.importFile(stagedSource);
            PackageCounts counts = requirePackageV1Shape(imported);
            byte[] payloadBytes = EmotePackageReader.encodePayload(imported);
            // Payload is capped at 524288 bytes and the manifest below at 65536 bytes; either
            // overflow aborts before anything is written.
            if (payloadBytes.length > 524288) {
                throw new EditorImportException("The normalized emote animation exceeds the package payload limit");
            }
            ContentHash payloadHash = ContentHash.sha256(payloadBytes);
            // Format strings and literals are fixed for v1; the counts come from
            // requirePackageV1Shape, the source hash from the snapshot and the payload hash from
            // the encoded payload.
            EmotePackageManifest manifest = new EmotePackageManifest(
                    "sybevex.emote.package.v1",
                    "emote",
                    "sybevex.emote.animation.v0",
                    imported.projectId(),
                    imported.displayName(),
                    source.getFileName().toString(),
                    imported.animationName(),
                    imported.durationMillis(),
                    imported.loop(),
                    "stationary",
                    1,
                    0,
                    counts.targetCount(),
                    counts.keyframeCount(),
                    sourceHash,
                    payloadHash);
            byte[] manifestBytes = EmotePackageReader.encodeManifest(manifest);
            if (manifestBytes.length > 65536) {
                throw new EditorImportException("The normalized emote manifest exceeds its limit");
            }
            byte[] packageBytes = EmotePackageReader.framePackage(manifestBytes, payloadBytes);
            ContentHash packageHash = ContentHash.sha256(packageBytes);
            stagedPackage = stagingDirectory.resolve("verify.sybevex");
            writeDurably(stagedPackage, packageBytes);
            // The framed file is read back from disk by the package reader, so encoding and
            // decoding are checked against each other before publication.
            verifyGeneratedPackage(stagedPackage, manifest, packageHash, imported);
            // Publication is the last step and runs only after verification passes.
            Path published = publishAtomically(stagedPackage, destination,
                    outputStem(source), packageBytes);
            return new ConversionResult(source, published, manifest, packageHash);
        } catch (EditorImportException exception) {
            throw exception;
        } catch (IOException exception) {
            throw new EditorImportException(
                    "Could not safely save the converted Sybevex emote package", exception);
        } catch (IllegalArgumentException exception) {
            throw new EditorImportException(
                    "The emote cannot be represented by Sybevex package v1", exception);
        } finally {
            // Files are deleted before the folder because deleteIfExists fails on a non-empty
            // directory. The published package is a separate hard link, so removing the staged
            // name leaves it in place.
            deleteQuietly(stagedPackage);
            deleteQuietly(stagedSource);
            deleteQuietly(stagingDirectory);
        }
    }

    private Path requireSource(Path selected) throws EditorImportException {
        if (selected == null) {
            throw new EditorImportException("A Blockbench emote source is required");
        }
        // The name check ignores case, so "Wave.BBMODEL" is accepted; a path with no file name is
        // treated as "" and rejected.
        Path source = selected.toAbsolutePath().normalize();
        String fileName = source.getFileName() == null ? "" : source.getFileName().toString();
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".bbmodel")) {
            throw new EditorImportException("The emote converter accepts only .bbmodel files");
        }
        // Symbolic links are refused as well as directories and other non-regular files.
        if (Files.isSymbolicLink(source)
                || !Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
            throw new EditorImportException(
                    "The emote source must be a regular non-symbolic-link file");
        }
        return source;
    }

    private static Path requireOutputDirectory(Path selected) throws EditorImportException {
        if (selected == null) {
            throw new EditorImportException("A local emote destination is required");
        }
        Path directory = selected.toAbsolutePath().normalize();
        try {
            if (Files.isSymbolicLink(directory)
                    || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                throw new EditorImportException(
                        "The emote destination must be an existing non-symbolic-link directory");
            }
            // The resolved real path is returned and used for staging and publication; the
            // symbolic link test is then repeated on the given path.
            Path realDirectory = directory.toRealPath();
            if (Files.isSymbolicLink(directory)) {
                throw new EditorImportException("The emote destination cannot be a symbolic link");
            }
            return realDirectory;
        } catch (IOException exception) {
            throw new EditorImportException(
                    "Could not safely inspect the local emote destination", exception);
        }
    }

    private byte[] readSourceSnapshot(Path source) throws EditorImportException {
        // The source is opened without following links and read through a stream bounded by the
        // file size limit; an empty read is rejected.
        try (InputStream raw = Files.newInputStream(
                source, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
                InputStream bounded = new SizeBoundedInputStream(raw, limits.maximumFileBytes())) {
            byte[] snapshot = bounded.readAllBytes();
            if (snapshot.length == 0) {
                throw new EditorImportException("The Blockbench emote source is empty");
            }
            return snapshot;
        } catch (EditorImportException exception) {
            throw exception;
        } catch (IOException exception) {
            throw new EditorImportException(
                    "Could not read a bounded snapshot of the Blockbench emote", exception);
        }
    }

    private void requireStationarySoloMetadata(byte[] snapshot) throws EditorImportException {
        Map<String, Object> root;
        try (InputStream input = new ByteArrayInputStream(snapshot)) {
            // The snapshot is parsed again with the bounded JSON reader under the same limits,
            // separately from the importer.
            Object decoded = new BoundedJsonReader(limits).read(input);
            root = requiredObject(decoded, "Blockbench document root");
        } catch (EditorImportException exception) {
            throw exception;
        } catch (IOException exception) {
            throw new EditorImportException(
                    "Could not validate the Blockbench emote metadata snapshot", exception);
        }
        // The nested sybevex.emote fields are mandatory. The flat root-level fields below are
        // checked only when present.
        Map<String, Object> sybevex = requiredObject(root.get("sybevex"), "Sybevex metadata");
        Map<String, Object> emote = requiredObject(sybevex.get("emote"), "Sybevex emote metadata");
        // requireInteger accepts any finite Number equal to the expected value, so 1 and 1.0 both
        // pass.
        requireInteger(emote.get("actorCount"), 1,
                "Sybevex emote package v1 requires one actor; actorCount");
        requireBoolean(emote.get("containsProps"), false, "emote containsProps");
        requireBoolean(emote.get("traversable"), false, "stationary emote traversable");
        requireString(emote.get("movementIntent"),
                "stationary", "emote movementIntent");
        // The flat root fields are checked only if present; a present key with JSON null fails
        // because null is not a Number or Boolean.
        requireOptionalInteger(root, "sybevex_emote_actor_count", 1,
                "Sybevex emote package v1 requires one actor; sybevex_emote_actor_count");
        // This overload uses the field name itself as the error label.
        requireOptionalBoolean(root, "sybevex_emote_contains_props", false);
        requireOptionalBoolean(root, "sybevex_emote_traversable", false,
                "stationary emote sybevex_emote_traversable");
    }

    private static Map<String, Object> requiredObject(Object value, String label)
            throws EditorImportException {
        if (!(value instanceof Map<?, ?>)) {
            throw new EditorImportException(label + " must be a JSON object");
        }
        return JsonAccess.object(value);
    }

    private static void requireInteger(Object value, int expected, String label)
            throws EditorImportException {
        // For example, 2, 1.5 or NaN fail against expected 1, and so does a string "1".
        if (!(value instanceof Number number)
                || !Double.isFinite(number.doubleValue())
                || number.doubleValue() != expected) {
            throw new EditorImportException(label + " must be exactly " + expected);
        }
    }

    private static void requireBoolean(Object value, boolean expected, String label)
            throws EditorImportException {
        // Only a real Boolean equal to the expected value passes; null or a string "false" fails.
        if (!(value instanceof Boolean actual) || actual != expected) {
            throw new EditorImportException(label + " must be exactly " + expected);
        }
    }

    private static void requireString(Object value, String expected, String label)
            throws EditorImportException {
        if (!(value instanceof String actual) || !expected.equals(actual)) {
            throw new EditorImportException(label + " must be exactly '" + expected + "'");
        }
    }

    private static void requireOptionalInteger(Map<String, Object> object, String field,
            int expected, String label) throws EditorImportException {
        if (object.containsKey(field)) {
            requireInteger(object.get(field), expected, label);
        }
    }

    private static void requireOptionalBoolean(Map<String, Object> object, String field,
            boolean expected) throws EditorImportException {
        requireOptionalBoolean(object, field, expected, field);
    }

    private static void requireOptionalBoolean(Map<String, Object> object, String field,
            boolean expected, String label) throws EditorImportException {
        if (object.containsKey(field)) {
            requireBoolean(object.get(field), expected, label);
        }
    }

    private static PackageCounts requirePackageV1Shape(ImportedEmote emote)
            throws EditorImportException {
        if (emote.actors().size() != 1) {
            throw new EditorImportException("Sybevex emote package v1 requires exactly one actor");
        }
        if (!emote.props().isEmpty()) {
            throw new EditorImportException("Sybevex emote package v1 does not support props");
        }
        ImportedEmote.Actor actor = emote.actors().get(0);
        // Pivots must cover all seven bones exactly, while animated tracks may cover any subset of
        // them.
        if (!actor.bonePivotOffsetsBlocks().keySet().equals(SEMANTIC_TARGET_SET)) {
            throw new EditorImportException(
                    "The emote must retain pivots for exactly the seven semantic player bones");
        }
        if (!SEMANTIC_TARGET_SET.containsAll(actor.boneTracks().keySet())) {
            throw new EditorImportException("The emote contains a non-semantic animation target");
        }
        // The actor track counts as one target, so at most 8 targets exist: seven bones plus the
        // actor track. Example: an actor track with 2 position frames and a head track with 3
        // rotation and 1 scale frames gives 2 targets and 6 keyframes.
        int targets = actor.actorTrack() == null ? 0 : 1;
        int keyframes = keyframeCount(actor.actorTrack());
        for (Identifier target : SEMANTIC_TARGETS) {
            EmoteTransformTrack track = actor.boneTracks().get(target);
            if (track == null) {
                continue;
            }
            targets++;
            keyframes = Math.addExact(keyframes, keyframeCount(track));
        }
        if (targets < 1 || keyframes < 1) {
            throw new EditorImportException("The emote needs at least one authored transform keyframe");
        }
        // v1 budgets are 8 targets and 4096 keyframes in total.
        if (targets > 8
                || keyframes > 4096) {
            throw new EditorImportException(
                    "The emote animation exceeds package v1 track budgets");
        }
        return new PackageCounts(targets, keyframes);
    }

    /**
     * Sums position, rotation and scale keyframes; a missing track counts as zero.
     */
    private static int keyframeCount(EmoteTransformTrack track) {
        if (track == null) {
            return 0;
        }
        return track.positionKeyframes().size()
                + track.rotationEulerDegreesKeyframes().size()
                + track.scaleKeyframes().size();
    }

    private void verifyGeneratedPackage(
            Path stagedPackage,
            EmotePackageManifest expectedManifest,
            ContentHash expectedPackageHash,
            ImportedEmote expectedEmote) throws EditorImportException {
        EmotePackageReader.PackageData verified = packageReader.readPackage(stagedPackage);
        // Manifest and package hash must match exactly what was built before writing.
        if (!expectedManifest.equals(verified.manifest())) {
            throw new EditorImportException(
                    "The generated package did not retain its normalized manifest");
        }
        if (!expectedPackageHash.equals(verified.packageHash())) {
            throw new EditorImportException(
                    "The generated package did not retain its content hash");
        }
        requireEquivalentAnimation(expectedEmote, verified.emote());
    }

    private static void requireEquivalentAnimation(ImportedEmote expected, ImportedEmote actual)
            throws EditorImportException {
        // The read-back copy must keep header fields and the one-actor, no-prop shape before its
        // actor is inspected.
        boolean sameHeader = expected.projectId().equals(actual.projectId())
                && expected.displayName().equals(actual.displayName())
                && expected.animationName().equals(actual.animationName())
                && expected.durationMillis() == actual.durationMillis()
                && expected.loop() == actual.loop()
                && actual.actors().size() == 1
                && actual.props().isEmpty();
        if (!sameHeader) {
            throw verificationMismatch("identity or timing");
        }
        ImportedEmote.Actor left = expected.actors().get(0);
        ImportedEmote.Actor right = actual.actors().get(0);
        boolean sameActor = left.index() == right.index()
                && left.id().equals(right.id())
                && sameDouble(left.formationOffsetBlocks(), right.formationOffsetBlocks())
                && sameVector(left.pivotOffsetBlocks(), right.pivotOffsetBlocks())
                && left.bonePivotOffsetsBlocks().keySet().equals(right.bonePivotOffsetsBlocks().keySet())
                && left.boneTracks().keySet().equals(right.boneTracks().keySet())
                && sameTrack(left.actorTrack(), right.actorTrack());
        if (!sameActor) {
            throw verificationMismatch("actor wrapper or target set");
        }
        // Pivots and tracks are compared bone by bone in the fixed semantic order, so the first
        // differing bone is named in the error.
        for (Identifier target : SEMANTIC_TARGETS) {
            if (!sameVector(left.bonePivotOffsetsBlocks().get(target),
                    right.bonePivotOffsetsBlocks().get(target))
                    || !sameTrack(left.boneTracks().get(target), right.boneTracks().get(target))) {
                throw verificationMismatch("semantic track " + target);
            }
        }
        // Both copies are sampled for actor 1 at the same times; the bone key sets and every
        // transform must match.
        for (long atMillis : verificationTimes(expected)) {
            EmoteActorPose leftPose = expected.sampleActor(1, atMillis);
            EmoteActorPose rightPose = actual.sampleActor(1, atMillis);
            if (!sameTransform(leftPose.actorTransform(), rightPose.actorTransform())
                    || !leftPose.bonePose().transforms().keySet()
                    .equals(rightPose.bonePose().transforms().keySet())) {
                throw verificationMismatch("runtime sample at " + atMillis + " ms");
            }
            for (Identifier target : leftPose.bonePose().transforms().keySet()) {
                if (!sameTransform(leftPose.bonePose().transform(target),
                        rightPose.bonePose().transform(target))) {
                    throw verificationMismatch("runtime sample at " + atMillis + " ms");
                }
            }
        }
    }

    /**
     * Sample times are every authored keyframe plus 0 and the duration, with a midpoint added
     * between neighbours more than 1 ms apart. Example: keyframes 0, 250, 251 and duration 1000
     * give 0, 125, 250, 251, 625, 1000; no midpoint is added between 250 and 251.
     */
    private static List<Long> verificationTimes(ImportedEmote emote) {
        TreeSet<Long> authored = new TreeSet<>(emote.keyframeTimesMillis());
        authored.add(0L);
        authored.add(emote.durationMillis());
        List<Long> ordered = new ArrayList<>(authored);
        TreeSet<Long> samples = new TreeSet<>(authored);
        for (int index = 1; index < ordered.size(); index++) {
            long left = ordered.get(index - 1);
            long right = ordered.get(index);
            if (right - left > 1L) {
                samples.add(left + ((right - left) / 2L));
            }
        }
        return List.copyOf(samples);
    }

    private static boolean sameTrack(EmoteTransformTrack left, EmoteTransformTrack right) {
        // The same instance or both null counts as equal; exactly one null does not.
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return sameFrames(left.positionKeyframes(), right.positionKeyframes())
                && sameFrames(left.rotationEulerDegreesKeyframes(),
                        right.rotationEulerDegreesKeyframes())
                && sameFrames(left.scaleKeyframes(), right.scaleKeyframes());
    }

    private static boolean sameFrames(
            List<EmoteTransformTrack.Keyframe> left,
            List<EmoteTransformTrack.Keyframe> right) {
        if (left.size() != right.size()) {
            return false;
        }
        for (int index = 0; index < left.size(); index++) {
            EmoteTransformTrack.Keyframe first = left.get(index);
            EmoteTransformTrack.Keyframe second = right.get(index);
            // Keyframes must agree in time, step flag and value, position by position.
            if (first.atMillis() != second.atMillis()
                    || first.step() != second.step()
                    || !sameVector(first.value(), second.value())) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameTransform(Transform left, Transform right) {
        return sameVector(left.translation(), right.translation())
                && sameQuaternion(left.rotation(), right.rotation())
                && sameVector(left.scale(), right.scale());
    }

    private static boolean sameVector(Vector3 left, Vector3 right) {
        if (left == right) {
            return true;
        }
        return left != null && right != null
                && sameDouble(left.x(), right.x())
                && sameDouble(left.y(), right.y())
                && sameDouble(left.z(), right.z());
    }

    private static boolean sameQuaternion(Quaternion left, Quaternion right) {
        return sameDouble(left.x(), right.x())
                && sameDouble(left.y(), right.y())
                && sameDouble(left.z(), right.z())
                && sameDouble(left.w(), right.w());
    }

    /**
     * Exact bit comparison with no tolerance, except that 0.0 and -0.0 are treated as equal and
     * NaN matches NaN, since doubleToLongBits maps every NaN to one bit pattern.
     */
    private static boolean sameDouble(double left, double right) {
        double normalizedLeft = left == 0.0 ? 0.0 : left;
        double normalizedRight = right == 0.0 ? 0.0 : right;
        return Double.doubleToLongBits(normalizedLeft) == Double.doubleToLongBits(normalizedRight);
    }

    private static EditorImportException verificationMismatch(String section) {
        return new EditorImportException(
                "The generated package changed the emote's " + section);
    }

    /**
     * CREATE_NEW fails if the file exists and never overwrites. The loop repeats because one write
     * may be partial, and force(true) flushes content and metadata to storage.
     */
    private static void writeDurably(Path target, byte[] bytes) throws IOException {
        try (FileChannel channel = FileChannel.open(target,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer remaining = ByteBuffer.wrap(bytes);
            while (remaining.hasRemaining()) {
                channel.write(remaining);
            }
            channel.force(true);
        }
    }

    /**
     * Publishes by hard link, which fails rather than replacing an existing name. An existing
     * byte-identical file is reused, so repeating a conversion returns the same path. Example:
     * "wave.sybevex" exists with other bytes and "wave (2).sybevex" is free, so the package is
     * linked there.
     */
    private static Path publishAtomically(
            Path stagedPackage,
            Path destination,
            String stem,
            byte[] expectedBytes) throws EditorImportException {
        // Tries "stem.sybevex", then "stem (2).sybevex", and so on, up to MAXIMUM_COLLISION_ATTEMPTS
        // names.
        for (int ordinal = 1; ordinal <= MAXIMUM_COLLISION_ATTEMPTS; ordinal++) {
            String suffix = ordinal == 1 ? "" : " (" + ordinal + ")";
            Path target = destination.resolve(stem + suffix + PACKAGE_SUFFIX);
            // Rejects a name that would resolve outside the destination folder itself.
            if (!destination.equals(target.getParent())) {
                throw new EditorImportException("The generated emote package name is not direct");
            }
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                if (isByteIdenticalPackage(target, expectedBytes)) {
                    return target;
                }
                continue;
            }
            try {
                Files.createLink(target, stagedPackage);
                return target;
            } catch (FileAlreadyExistsException collision) {
                if (isByteIdenticalPackage(target, expectedBytes)) {
                    return target;
                }
            } catch (IOException | UnsupportedOperationException | SecurityException exception) {
                throw new EditorImportException(
                        "This filesystem cannot atomically publish a no-overwrite emote package",
                        exception);
            }
        }
        throw new EditorImportException(
                "Too many same-name Sybevex emote packages exist in the destination folder");
    }

    /**
     * Compares size first, then reads one byte more than expected, so a file that grew after the
     * size check gives a longer array and no match. Any read failure counts as not identical.
     */
    static boolean isByteIdenticalPackage(Path candidate, byte[] expected) {
        try {
            if (Files.isSymbolicLink(candidate)
                    || !Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(candidate) != expected.length) {
                return false;
            }
            try (InputStream input = Files.newInputStream(
                    candidate, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                // Arrays.equals returns true only when both length and content match.
                return Arrays.equals(input.readNBytes(expected.length + 1), expected);
            }
        } catch (IOException | SecurityException exception) {
            return false;
        }
    }

    private static String outputStem(Path source) throws EditorImportException {
        String name = source.getFileName().toString();
        // Cuts the suffix by length, which works for any letter case because requireSource already
        // matched it case-insensitively; "Wave.BBMODEL" gives "Wave".
        String stem = name.substring(0, name.length() - ".bbmodel".length());
        // A name such as ".bbmodel", "..bbmodel" or " .bbmodel" leaves no usable stem and is
        // rejected.
        if (stem.isBlank() || stem.equals(".") || stem.equals("..")) {
            throw new EditorImportException("The Blockbench emote needs a usable direct file name");
        }
        return stem;
    }

    static void deleteQuietly(Path target) {
        // Null is accepted because a failure can occur before a staged path is assigned.
        if (target == null) {
            return;
        }
        try {
            Files.deleteIfExists(target);
        } catch (IOException | SecurityException ignored) {
            // Best-effort cleanup of staged files.
        }
    }

    /**
     * Target and keyframe totals from requirePackageV1Shape, passed into the manifest.
     */
    private record PackageCounts(int targetCount, int keyframeCount) {
    }

    /** Local result of a conversion. */
    public record ConversionResult(
            Path source,
            Path packageFile,
            EmotePackageManifest manifest,
            ContentHash packageHash) {
        /**
         * Both paths are stored absolute and normalized; every component must be non-null.
         */
        public ConversionResult {
            source = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
            packageFile = Objects.requireNonNull(packageFile, "packageFile")
                    .toAbsolutePath().normalize();
            Objects.requireNonNull(manifest, "manifest");
            Objects.requireNonNull(packageHash, "packageHash");
        }
    }
}
