/*
 * Validates a cosmetic package manifest, given as a map of JSON-like values, and holds the result
 * as an immutable record. parsePackageManifest reads each field through private helpers that throw
 * EditorImportException on a wrong type, length or character. It then checks the values against
 * patterns and allow-lists before calling the canonical constructor. The canonical constructor
 * rejects null reference components, copies the tag and texture-variant lists, and canonicalizes
 * body slots, so records built directly get the same slot rewriting. legacy builds a record for
 * older model files with format version 0 and empty identity fields.
 */
package dev.sybevex.editor.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Cosmetic package metadata.
 */
public record CosmeticMetadata(
    String schemaVersion,
    int formatVersion,
    String projectId,
    String displayName,
    String creatorName,
    String description,
    List<String> tags,
    List<String> bodySlots,
    CosmeticModelVariant modelVariant,
    int sourceRevision,
    String template,
    String compatibilityProfile,
    CosmeticPreviewCamera previewCamera,
    List<TextureVariantMetadata> textureVariants,
    String exporterId,
    String exporterVersion) {

  /** Schema accepted for cosmetic packages. */
  public static final String PACKAGE_SCHEMA = "sybevex.cosmetic.package.v1";
  /** Highest cosmetic package format understood by this editor. */
  public static final int CURRENT_FORMAT_VERSION = 1;

  /**
   * Entry-count caps enforced only by stringArray during parsing; the constructors accept longer
   * lists.
   */
  public static final int MAXIMUM_TAGS = 8;
  public static final int MAXIMUM_BODY_SLOTS = 8;

  /**
   * The form is namespace:path, with a namespace of 1 to 64 characters and a path of 1 to 127
   * characters that may contain '/'. Together with the colon that makes at most 192 characters,
   * the limit passed to requiredText. For example "creator:hats/top_hat" matches and "Creator:hat"
   * does not.
   */
  private static final Pattern PROJECT_ID = Pattern.compile(
      "[a-z0-9][a-z0-9._-]{0,63}:[a-z0-9][a-z0-9._/-]{0,126}");
  /**
   * Allows 1 to 24 characters, the same limit stringArray is given for tags.
   */
  private static final Pattern TAG = Pattern.compile("[a-z0-9][a-z0-9._-]{0,23}");
  private static final Pattern EXPORTER_ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");
  /**
   * Unlike the id, the version may use uppercase letters and '+', within 32 characters.
   */
  private static final Pattern EXPORTER_VERSION = Pattern.compile(
      "[0-9A-Za-z][0-9A-Za-z._+-]{0,31}");
  /**
   * Not in ALLOWED_BODY_SLOTS, so the older name passes parsing only because canonicalBodySlots
   * rewrites it to the arms slot before the allow-list check.
   */
  private static final String LEGACY_SHOULDERS_SLOT = "sybevex:slot/shoulders";
  private static final Set<String> ALLOWED_BODY_SLOTS = Set.of(
      "sybevex:slot/head",
      "sybevex:slot/body",
      "sybevex:slot/back",
      "sybevex:slot/arms",
      "sybevex:slot/legs",
      "sybevex:slot/multi");
  private static final Set<String> ALLOWED_TEMPLATES = Set.of(
      "cosmetic_static",
      "cosmetic_animated");
  private static final Set<String> ALLOWED_COMPATIBILITY_PROFILES = Set.of(
      "cross_version",
      "advanced");

  /**
   * Checks nulls and normalizes lists but not patterns or ranges, which is why legacy can store
   * empty identity strings. Parsed slots are canonicalized a second time here, and that second
   * pass changes nothing.
   */
  public CosmeticMetadata {
    Objects.requireNonNull(schemaVersion, "schemaVersion");
    Objects.requireNonNull(projectId, "projectId");
    Objects.requireNonNull(displayName, "displayName");
    Objects.requireNonNull(creatorName, "creatorName");
    Objects.requireNonNull(description, "description");
    // List.copyOf throws on a null list or null element and leaves the record holding an
    // unmodifiable copy.
    tags = List.copyOf(tags);
    bodySlots = canonicalBodySlots(Objects.requireNonNull(bodySlots, "bodySlots"));
    Objects.requireNonNull(modelVariant, "modelVariant");
    Objects.requireNonNull(template, "template");
    Objects.requireNonNull(compatibilityProfile, "compatibilityProfile");
    Objects.requireNonNull(previewCamera, "previewCamera");
    textureVariants = List.copyOf(textureVariants);
    Objects.requireNonNull(exporterId, "exporterId");
    Objects.requireNonNull(exporterVersion, "exporterVersion");
  }

  /**
   * Constructor without texture variants; the default texture variant becomes the sole variant.
   */
  public CosmeticMetadata(
      String schemaVersion,
      int formatVersion,
      String projectId,
      String displayName,
      String creatorName,
      String description,
      List<String> tags,
      List<String> bodySlots,
      CosmeticModelVariant modelVariant,
      int sourceRevision,
      String template,
      String compatibilityProfile,
      CosmeticPreviewCamera previewCamera,
      String exporterId,
      String exporterVersion) {
    // Supplies a one-element list holding the default texture variant.
    this(
        schemaVersion,
        formatVersion,
        projectId,
        displayName,
        creatorName,
        description,
        tags,
        bodySlots,
        modelVariant,
        sourceRevision,
        template,
        compatibilityProfile,
        previewCamera,
        List.of(TextureVariantMetadata.defaultVariant()),
        exporterId,
        exporterVersion);
  }

  /**
   * Schema and kind are checked first, so a manifest of another kind fails with that message
   * before any field-level error.
   */
  static CosmeticMetadata parsePackageManifest(Map<String, Object> root)
      throws EditorImportException {
    String schema = requiredText(root, "schemaVersion", 64);
    if (!PACKAGE_SCHEMA.equals(schema)) {
      throw new EditorImportException("Unsupported Sybevex package schema: " + schema);
    }
    String kind = requiredText(root, "kind", 16);
    if (!"cosmetic".equals(kind)) {
      throw new EditorImportException("Sybevex package kind must be cosmetic");
    }
    // An absent formatVersion yields 0; the only other accepted value is 1.
    int formatVersion = optionalFormatVersion(root.get("formatVersion"));
    String projectId = requiredText(root, "projectId", 192);
    if (!PROJECT_ID.matcher(projectId).matches()) {
      throw new EditorImportException("Package projectId must be a normalized namespaced identifier");
    }
    String displayName = requiredText(root, "displayName", 128);
    String creatorName = requiredText(root, "creatorName", 128);
    String description = optionalText(root, "description", 1024);
    List<String> tags = stringArray(root, "tags", MAXIMUM_TAGS, 24, false);
    for (String tag : tags) {
      // Any tag outside the TAG pattern fails the whole manifest; no entry is skipped.
      if (!TAG.matcher(tag).matches() || !tag.equals(tag.toLowerCase(Locale.ROOT))) {
        throw new EditorImportException("Package tags must be normalized lowercase tokens");
      }
    }
    // Must canonicalize before the allow-list loop. ["sybevex:slot/shoulders", "sybevex:slot/arms"]
    // passes stringArray's exact-duplicate check and then collapses to ["sybevex:slot/arms"].
    List<String> bodySlots = canonicalBodySlots(
        stringArray(root, "bodySlots", MAXIMUM_BODY_SLOTS, 32, true));
    // Checked after canonicalization, so the older shoulders name is accepted as arms.
    for (String slot : bodySlots) {
      if (!ALLOWED_BODY_SLOTS.contains(slot)) {
        throw new EditorImportException("Package bodySlots contains an unsupported slot: " + slot);
      }
    }

    // parse uppercases the text, so "slim" and "Slim" both map to SLIM.
    CosmeticModelVariant modelVariant = CosmeticModelVariant.parse(
        requiredText(root, "modelVariant", 16));
    // Must be a whole number from 1 to Integer.MAX_VALUE.
    int sourceRevision = positiveInteger(root.get("sourceRevision"), "sourceRevision");
    String template = requiredText(root, "template", 64);
    String compatibilityProfile = requiredText(root, "compatibilityProfile", 64);
    if (!ALLOWED_TEMPLATES.contains(template)) {
      throw new EditorImportException("Package template must be cosmetic_static or cosmetic_animated");
    }
    if (!ALLOWED_COMPATIBILITY_PROFILES.contains(compatibilityProfile)) {
      throw new EditorImportException("Package compatibilityProfile must be cross_version or advanced");
    }

    Map<String, Object> cameraMap = requiredObject(root, "previewCamera");
    CosmeticPreviewCamera previewCamera;
    // Range violations from the camera constructor surface as IllegalArgumentException and are
    // rethrown as import errors with the same message.
    try {
      previewCamera = CosmeticPreviewCamera.fromPackage(
          requiredNumber(cameraMap, "yawDegrees"),
          requiredNumber(cameraMap, "pitchDegrees"),
          requiredNumber(cameraMap, "zoom"),
          requiredNumber(cameraMap, "targetYBlocks"));
    } catch (IllegalArgumentException exception) {
      throw new EditorImportException(exception.getMessage(), exception);
    }

    Map<String, Object> exporterMap = requiredObject(root, "exporter");
    String exporterId = requiredText(exporterMap, "id", 64);
    String exporterVersion = requiredText(exporterMap, "version", 32);
    if (!EXPORTER_ID.matcher(exporterId).matches()
        || !EXPORTER_VERSION.matcher(exporterVersion).matches()) {
      throw new EditorImportException("Package exporter id or version is not normalized");
    }

    // The texture variants are passed from the raw manifest value rather than through the helpers
    // above.
    return new CosmeticMetadata(
        schema,
        formatVersion,
        projectId,
        displayName,
        creatorName,
        description,
        tags,
        bodySlots,
        modelVariant,
        sourceRevision,
        template,
        compatibilityProfile,
        previewCamera,
        TextureVariantMetadata.parse(root.get("textureVariants")),
        exporterId,
        exporterVersion);
  }

  /** Build defaults for legacy imports, leaving package identity fields empty. */
  public static CosmeticMetadata legacy(Path sourcePath, String displayName) {
    // getFileName returns null for a root path such as "/", so "legacy" is used as the fallback.
    String fileName = sourcePath.getFileName() == null
        ? "legacy"
        : sourcePath.getFileName().toString();
    // A null or blank name falls back to the file name with a case-insensitive .bbmodel suffix
    // removed, so "Hat.BBMODEL" becomes "Hat". A given name is stripped instead.
    String resolvedDisplayName = displayName == null || displayName.isBlank()
        ? fileName.replaceFirst("(?i)\\.bbmodel$", "")
        : displayName.strip();
    // Truncates to 128 characters, the displayName limit used in parsing.
    if (resolvedDisplayName.length() > 128) {
      resolvedDisplayName = resolvedDisplayName.substring(0, 128);
    }
    // Uses the constructor without texture variants, so the default texture variant is added.
    // Revision 1, UNIVERSAL and the default camera stand in for the fields a legacy file lacks.
    return new CosmeticMetadata(
        "blockbench.bbmodel.legacy",
        0,
        "",
        resolvedDisplayName,
        "",
        "",
        List.of(),
        List.of(),
        CosmeticModelVariant.UNIVERSAL,
        1,
        "",
        "",
        CosmeticPreviewCamera.DEFAULT,
        "",
        "");
  }

  /**
   * Removes duplicate slots and stores the legacy shoulder slot as the arm slot.
   */
  static List<String> canonicalBodySlots(List<String> rawBodySlots) {
    // LinkedHashSet keeps the position of each slot's first occurrence. For example [head,
    // shoulders, arms] becomes [head, arms], and [arms, shoulders] becomes [arms].
    Set<String> canonical = new LinkedHashSet<>();
    for (String slot : rawBodySlots) {
      canonical.add(LEGACY_SHOULDERS_SLOT.equals(slot) ? "sybevex:slot/arms" : slot);
    }
    return List.copyOf(canonical);
  }

  /**
   * Compares by doubleValue, so an integer 1 and 1.0 are both accepted. 1.5, 2 and the string "1"
   * are rejected.
   */
  private static int optionalFormatVersion(Object value) throws EditorImportException {
    if (value == null) {
      return 0;
    }
    if (value instanceof Number number && number.doubleValue() == CURRENT_FORMAT_VERSION) {
      return CURRENT_FORMAT_VERSION;
    }
    throw new EditorImportException("Unsupported Sybevex cosmetic formatVersion: " + value);
  }

  /**
   * A missing key reads as null and fails the instanceof check. Leading or trailing whitespace is
   * rejected rather than trimmed.
   */
  private static String requiredText(Map<String, Object> root, String field, int maximumCharacters)
      throws EditorImportException {
    Object value = root.get(field);
    if (!(value instanceof String text)
        || text.isBlank()
        || !text.equals(text.strip())
        || text.length() > maximumCharacters
        || containsControl(text, false)) {
      throw new EditorImportException("Package " + field + " must be non-blank and at most "
          + maximumCharacters + " characters");
    }
    return text;
  }

  /**
   * Unlike requiredText, this accepts empty or blank text, surrounding whitespace, and tab and
   * line-break characters. The value must still be a String.
   */
  private static String optionalText(Map<String, Object> root, String field, int maximumCharacters)
      throws EditorImportException {
    Object value = root.get(field);
    if (!(value instanceof String text) || text.length() > maximumCharacters
        || containsControl(text, true)) {
      throw new EditorImportException("Package " + field + " must be text at most "
          + maximumCharacters + " characters");
    }
    return text;
  }

  /**
   * Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F. When allowLineBreaks is
   * true, only '\n', '\r' and '\t' are exempt.
   */
  private static boolean containsControl(String value, boolean allowLineBreaks) {
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      if (Character.isISOControl(character)
          && (!allowLineBreaks
              || (character != '\n' && character != '\r' && character != '\t'))) {
        return true;
      }
    }
    return false;
  }

  /**
   * The entry count is checked before any element, so an oversized array fails regardless of
   * content. Duplicates are detected by exact string equality, which is why shoulders and arms can
   * both pass here. The result keeps input order and is unmodifiable.
   */
  private static List<String> stringArray(
      Map<String, Object> root,
      String field,
      int maximumEntries,
      int maximumCharacters,
      boolean requireNonEmpty) throws EditorImportException {
    Object value = root.get(field);
    if (!(value instanceof List<?> values)
        || values.size() > maximumEntries
        || (requireNonEmpty && values.isEmpty())) {
      throw new EditorImportException("Package " + field + " has an invalid entry count");
    }
    List<String> output = new ArrayList<>(values.size());
    Set<String> seen = new LinkedHashSet<>();
    for (Object entry : values) {
      if (!(entry instanceof String text)
          || text.isBlank()
          || !text.equals(text.strip())
          || text.length() > maximumCharacters
          || containsControl(text, false)
          || !seen.add(text)) {
        throw new EditorImportException("Package " + field + " contains an invalid or duplicate value");
      }
      output.add(text);
    }
    return List.copyOf(output);
  }

  /**
   * Only the Map check happens here; the conversion is delegated to JsonAccess.object.
   */
  private static Map<String, Object> requiredObject(Map<String, Object> root, String field)
      throws EditorImportException {
    Object value = root.get(field);
    if (!(value instanceof Map<?, ?>)) {
      throw new EditorImportException("Package " + field + " must be an object");
    }
    return JsonAccess.object(value);
  }

  /**
   * Rejects non-numbers, NaN and infinities. The message names previewCamera because the camera
   * fields are the only callers.
   */
  private static double requiredNumber(Map<String, Object> root, String field)
      throws EditorImportException {
    Object value = root.get(field);
    if (value instanceof Number number && Double.isFinite(number.doubleValue())) {
      return number.doubleValue();
    }
    throw new EditorImportException("Package previewCamera." + field + " must be finite");
  }

  /**
   * Accepts any numeric type holding a whole value. For example 3.0 gives 3, while 2.5, 0, -1 and
   * 3e9 are rejected. The upper bound keeps the int cast from saturating.
   */
  private static int positiveInteger(Object value, String field) throws EditorImportException {
    if (value instanceof Number number) {
      double parsed = number.doubleValue();
      if (Double.isFinite(parsed) && parsed >= 1.0
          && parsed <= Integer.MAX_VALUE && parsed == Math.rint(parsed)) {
        return (int) parsed;
      }
    }
    throw new EditorImportException("Package " + field + " must be a positive integer");
  }
}
