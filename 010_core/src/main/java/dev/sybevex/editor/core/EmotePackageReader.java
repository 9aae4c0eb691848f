package dev.sybevex.editor.core;

import dev.sybevex.asset.ContentHash;
import dev.sybevex.core.Identifier;
import dev.sybevex.core.Quaternion;
import dev.sybevex.core.Vector3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Writes and reads the one-player emote package {@code sybevex.emote.package.v1}: the
 * SybevexContainer framing around an EmotePackageManifest and a payload in
 * {@code sybevex.emote.animation.v0}, the normalized actor tracks of the emote as JSON. The
 * manifest and payload are written in canonical JSON form.
 */
public final class EmotePackageReader {
    /** 32 MiB, the .sybevex limit every emote reader applies. */
    static final long MAXIMUM_PACKAGE_BYTES = 32L * 1024L * 1024L;

    private final ImportLimits limits;

    public EmotePackageReader() {
        this(ImportLimits.conservativeDefaults());
    }

    public EmotePackageReader(ImportLimits limits) {
        this.limits = Objects.requireNonNull(limits, "limits");
    }

    public PackageData readPackage(Path selectedFile) throws EditorImportException {
        Path file = Objects.requireNonNull(selectedFile, "selectedFile").toAbsolutePath().normalize();
        String name = file.getFileName() == null ? "" : file.getFileName().toString();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".sybevex") || Files.isSymbolicLink(file)
                || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new EditorImportException("An emote package must be a regular .sybevex file");
        }
        byte[] bytes;
        try (InputStream raw = Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
             InputStream bounded = new SizeBoundedInputStream(raw, MAXIMUM_PACKAGE_BYTES)) {
            bytes = bounded.readAllBytes();
        } catch (IOException failure) {
            throw new EditorImportException("Could not read the emote package", failure);
        }
        return decode(file, bytes);
    }

    /** Reads package bytes already in memory; {@code fileName} stands in for the source path. */
    public PackageData readPackage(byte[] packageBytes, String fileName) throws EditorImportException {
        Objects.requireNonNull(packageBytes, "packageBytes");
        if (fileName == null || fileName.isBlank() || fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0
                || packageBytes.length > MAXIMUM_PACKAGE_BYTES) {
            throw new EditorImportException("The emote package name or size is invalid");
        }
        return decode(Path.of(fileName), packageBytes);
    }

    private PackageData decode(Path source, byte[] bytes) throws EditorImportException {
        SybevexContainer.Parts parts = SybevexContainer.read(bytes, EmotePackageManifest.MAXIMUM_PAYLOAD_BYTES);
        EmotePackageManifest manifest = manifest(parts.manifest());
        if (!manifest.payloadHash().equals(ContentHash.sha256(parts.payload()))) {
            throw new EditorImportException("The emote package payload does not match its manifest hash");
        }
        ImportedEmote emote = decodePayload(source, parts.payload());
        if (!manifest.projectId().equals(emote.projectId())
                || !manifest.displayName().equals(emote.displayName())
                || !manifest.animationName().equals(emote.animationName())
                || manifest.durationMillis() != emote.durationMillis()
                || manifest.loop() != emote.loop()
                || manifest.actorCount() != emote.actors().size()) {
            throw new EditorImportException("The emote package payload disagrees with its manifest");
        }
        return new PackageData(emote, manifest, ContentHash.sha256(bytes));
    }

    public static byte[] encodeManifest(EmotePackageManifest manifest) {
        LinkedHashMap<String, Object> root = new LinkedHashMap<>();
        root.put("schemaVersion", manifest.schemaVersion());
        root.put("kind", manifest.kind());
        root.put("payloadSchema", manifest.payloadSchema());
        root.put("projectId", manifest.projectId());
        root.put("displayName", manifest.displayName());
        root.put("sourceFileName", manifest.sourceFileName());
        root.put("animationName", manifest.animationName());
        root.put("durationMillis", manifest.durationMillis());
        root.put("loop", manifest.loop());
        root.put("movementMode", manifest.movementMode());
        root.put("actorCount", manifest.actorCount());
        root.put("propCount", manifest.propCount());
        root.put("targetCount", manifest.targetCount());
        root.put("keyframeCount", manifest.keyframeCount());
        root.put("sourceHash", manifest.sourceHash().toString());
        root.put("payloadHash", manifest.payloadHash().toString());
        return JsonText.encode(root, true);
    }

    /** Encodes the emote's header and actor tracks; props, effects and logic are not part of v0. */
    public static byte[] encodePayload(ImportedEmote emote) {
        if (!emote.props().isEmpty()) {
            throw new IllegalArgumentException("The emote animation payload does not carry props");
        }
        List<Object> actors = new ArrayList<>();
        for (ImportedEmote.Actor actor : emote.actors()) {
            LinkedHashMap<String, Object> pivots = new LinkedHashMap<>();
            actor.bonePivotOffsetsBlocks().forEach((bone, pivot) -> pivots.put(bone.toString(), vector(pivot)));
            LinkedHashMap<String, Object> tracks = new LinkedHashMap<>();
            actor.boneTracks().forEach((bone, track) -> tracks.put(bone.toString(), track(track)));
            actors.add(ClosedJson.map(
                    "index", actor.index(),
                    "id", actor.id(),
                    "formationOffsetBlocks", actor.formationOffsetBlocks(),
                    "pivotOffsetBlocks", vector(actor.pivotOffsetBlocks()),
                    "rigProfile", actor.rigProfile().sourceId(),
                    "bonePivotOffsetsBlocks", pivots,
                    "actorTrack", actor.actorTrack() == null ? null : track(actor.actorTrack()),
                    "boneTracks", tracks));
        }
        return JsonText.encode(ClosedJson.map(
                "schemaVersion", EmotePackageManifest.ANIMATION_SCHEMA,
                "projectId", emote.projectId(),
                "displayName", emote.displayName(),
                "animationName", emote.animationName(),
                "durationMillis", emote.durationMillis(),
                "loop", emote.loop(),
                "mirrorAllowed", emote.emoteMirrorAllowed(),
                "actors", actors), true);
    }

    public static byte[] framePackage(byte[] manifest, byte[] payload) {
        return SybevexContainer.frame(manifest, payload);
    }

    static EmotePackageManifest manifest(Map<String, Object> root) throws EditorImportException {
        String label = "Emote package manifest";
        ClosedJson.requireFields(root, label, "schemaVersion", "kind", "payloadSchema", "projectId", "displayName",
                "sourceFileName", "animationName", "durationMillis", "loop", "movementMode", "actorCount",
                "propCount", "targetCount", "keyframeCount", "sourceHash", "payloadHash");
        try {
            return new EmotePackageManifest(
                    ClosedJson.string(root, "schemaVersion", label),
                    ClosedJson.string(root, "kind", label),
                    ClosedJson.string(root, "payloadSchema", label),
                    ClosedJson.string(root, "projectId", label),
                    ClosedJson.string(root, "displayName", label),
                    ClosedJson.string(root, "sourceFileName", label),
                    ClosedJson.string(root, "animationName", label),
                    ClosedJson.integer(root, "durationMillis", label),
                    bool(root, "loop", label),
                    ClosedJson.string(root, "movementMode", label),
                    ClosedJson.integerInt(root, "actorCount", label),
                    ClosedJson.integerInt(root, "propCount", label),
                    ClosedJson.integerInt(root, "targetCount", label),
                    ClosedJson.integerInt(root, "keyframeCount", label),
                    ContentHash.parse(ClosedJson.string(root, "sourceHash", label)),
                    ContentHash.parse(ClosedJson.string(root, "payloadHash", label)));
        } catch (IllegalArgumentException | NullPointerException invalid) {
            throw new EditorImportException("Emote package manifest is invalid", invalid);
        }
    }

    private ImportedEmote decodePayload(Path source, byte[] payload) throws EditorImportException {
        Object parsed;
        try {
            parsed = new BoundedJsonReader(limits).read(new ByteArrayInputStream(payload));
        } catch (IOException failure) {
            throw new EditorImportException("The emote animation payload is not valid JSON", failure);
        }
        String label = "Emote animation";
        Map<String, Object> root = ClosedJson.object(parsed, label);
        ClosedJson.requireFields(root, label, "schemaVersion", "projectId", "displayName", "animationName",
                "durationMillis", "loop", "mirrorAllowed", "actors");
        if (!EmotePackageManifest.ANIMATION_SCHEMA.equals(ClosedJson.string(root, "schemaVersion", label))) {
            throw new EditorImportException("Unsupported emote animation schema");
        }
        try {
            List<ImportedEmote.Actor> actors = new ArrayList<>();
            for (Object rawActor : ClosedJson.array(root.get("actors"), "Emote animation actors")) {
                actors.add(actor(ClosedJson.object(rawActor, "Emote animation actor")));
            }
            return new ImportedEmote(source,
                    ClosedJson.string(root, "projectId", label),
                    ClosedJson.string(root, "displayName", label),
                    ClosedJson.string(root, "animationName", label),
                    ClosedJson.integer(root, "durationMillis", label),
                    bool(root, "loop", label),
                    actors, List.of(), List.of(), CosmeticEffects.empty(), Map.of(),
                    EmoteMovementPolicy.stationary(), bool(root, "mirrorAllowed", label), List.of());
        } catch (IllegalArgumentException | NullPointerException invalid) {
            throw new EditorImportException("The emote animation payload is invalid", invalid);
        }
    }

    private static ImportedEmote.Actor actor(Map<String, Object> actor) throws EditorImportException {
        String label = "Emote animation actor";
        ClosedJson.requireFields(actor, label, "index", "id", "formationOffsetBlocks", "pivotOffsetBlocks",
                "rigProfile", "bonePivotOffsetsBlocks", "actorTrack", "boneTracks");
        Map<Identifier, Vector3> pivots = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry
                : ClosedJson.object(actor.get("bonePivotOffsetsBlocks"), "Emote bone pivots").entrySet()) {
            pivots.put(Identifier.parse(entry.getKey()), vector(entry.getValue()));
        }
        Map<Identifier, EmoteTransformTrack> tracks = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry
                : ClosedJson.object(actor.get("boneTracks"), "Emote bone tracks").entrySet()) {
            tracks.put(Identifier.parse(entry.getKey()), track(entry.getValue()));
        }
        return new ImportedEmote.Actor(
                ClosedJson.integerInt(actor, "index", label),
                ClosedJson.string(actor, "id", label),
                number(actor.get("formationOffsetBlocks")),
                vector(actor.get("pivotOffsetBlocks")),
                pivots,
                EmoteRigProfile.fromSourceId(ClosedJson.string(actor, "rigProfile", label)),
                actor.get("actorTrack") == null ? null : track(actor.get("actorTrack")),
                tracks);
    }

    private static Map<String, Object> track(EmoteTransformTrack track) {
        List<Object> quaternions = new ArrayList<>();
        for (EmoteTransformTrack.RotationKeyframe frame : track.rotationQuaternionKeyframes()) {
            Quaternion value = frame.value();
            quaternions.add(ClosedJson.map("atMillis", frame.atMillis(),
                    "value", List.of(value.x(), value.y(), value.z(), value.w()), "step", frame.step()));
        }
        return ClosedJson.map(
                "position", frames(track.positionKeyframes()),
                "rotation", frames(track.rotationEulerDegreesKeyframes()),
                "rotationQuaternion", quaternions,
                "scale", frames(track.scaleKeyframes()));
    }

    private static List<Object> frames(List<EmoteTransformTrack.Keyframe> frames) {
        List<Object> output = new ArrayList<>(frames.size());
        for (EmoteTransformTrack.Keyframe frame : frames) {
            output.add(ClosedJson.map("atMillis", frame.atMillis(), "value", vector(frame.value()),
                    "step", frame.step()));
        }
        return output;
    }

    private static EmoteTransformTrack track(Object value) throws EditorImportException {
        Map<String, Object> track = ClosedJson.object(value, "Emote track");
        ClosedJson.requireFields(track, "Emote track", "position", "rotation", "rotationQuaternion", "scale");
        EmoteTransformTrack.Builder builder = EmoteTransformTrack.builder();
        for (String channel : List.of("position", "rotation", "scale")) {
            for (Object rawFrame : ClosedJson.array(track.get(channel), "Emote track " + channel)) {
                Map<String, Object> frame = keyframe(rawFrame);
                builder.keyframe(channel, ClosedJson.integer(frame, "atMillis", "Emote keyframe"),
                        vector(frame.get("value")), bool(frame, "step", "Emote keyframe"));
            }
        }
        for (Object rawFrame : ClosedJson.array(track.get("rotationQuaternion"), "Emote track rotationQuaternion")) {
            Map<String, Object> frame = keyframe(rawFrame);
            List<?> rotation = ClosedJson.array(frame.get("value"), "Emote quaternion");
            if (rotation.size() != 4) {
                throw new EditorImportException("An emote quaternion needs four numbers");
            }
            builder.quaternionKeyframe(ClosedJson.integer(frame, "atMillis", "Emote keyframe"),
                    new Quaternion(number(rotation.get(0)), number(rotation.get(1)), number(rotation.get(2)),
                            number(rotation.get(3))),
                    bool(frame, "step", "Emote keyframe"));
        }
        return builder.build();
    }

    private static Map<String, Object> keyframe(Object value) throws EditorImportException {
        Map<String, Object> frame = ClosedJson.object(value, "Emote keyframe");
        ClosedJson.requireFields(frame, "Emote keyframe", "atMillis", "value", "step");
        return frame;
    }

    private static List<Object> vector(Vector3 value) {
        return List.of(value.x(), value.y(), value.z());
    }

    private static Vector3 vector(Object value) throws EditorImportException {
        List<?> items = ClosedJson.array(value, "Emote vector");
        if (items.size() != 3) {
            throw new EditorImportException("An emote vector needs three numbers");
        }
        return new Vector3(number(items.get(0)), number(items.get(1)), number(items.get(2)));
    }

    private static double number(Object value) throws EditorImportException {
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
            throw new EditorImportException("Emote animation numbers must be finite");
        }
        return number.doubleValue();
    }

    private static boolean bool(Map<String, Object> object, String field, String label) throws EditorImportException {
        if (!(object.get(field) instanceof Boolean value)) {
            throw new EditorImportException(label + " " + field + " must be a boolean");
        }
        return value;
    }

    /** One read package: the decoded emote, its manifest, and the SHA-256 of the package bytes. */
    public record PackageData(ImportedEmote emote, EmotePackageManifest manifest, ContentHash packageHash) {
        public PackageData {
            Objects.requireNonNull(emote, "emote");
            Objects.requireNonNull(manifest, "manifest");
            Objects.requireNonNull(packageHash, "packageHash");
        }
    }
}
