package com.galdalor.oss.boat.asyncapi;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * The {@code schemaFormat} values an AsyncAPI message document may declare for its payload or
 * headers.
 */
final class SchemaFormats {

    /**
     * The JSON Schema draft versions a {@code schemaFormat} may name, as {@code ;version=} values.
     */
    enum Draft {

        DRAFT_04("draft-04"),
        DRAFT_06("draft-06"),
        DRAFT_07("draft-07"),
        DRAFT_2019_09("draft-2019-09"),
        DRAFT_2020_12("draft-2020-12");

        private final String version;

        Draft(String version) {
            this.version = version;
        }

        String getVersion() {
            return version;
        }

        boolean isOpenApi31() {
            return this == DRAFT_2019_09 || this == DRAFT_2020_12;
        }

        static Optional<Draft> fromVersion(String version) {
            return Arrays.stream(values()).filter(draft -> draft.version.equals(version)).findFirst();
        }
    }

    private static final Set<String> JSON_SCHEMA_MEDIA_TYPES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "application/schema+json",
            "application/schema+yaml")));

    private static final Set<String> OTHER_FORMATS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "application/vnd.aai.asyncapi;version=3.0.0",
            "application/vnd.aai.asyncapi+json;version=3.0.0",
            "application/vnd.aai.asyncapi+yaml;version=3.0.0",
            "application/vnd.aai.asyncapi;version=3.1.0",
            "application/vnd.aai.asyncapi+json;version=3.1.0",
            "application/vnd.aai.asyncapi+yaml;version=3.1.0",
            "application/vnd.oai.openapi;version=3.0.0",
            "application/vnd.oai.openapi+json;version=3.0.0",
            "application/vnd.oai.openapi+yaml;version=3.0.0")));

    /**
     * All explicitly listed formats: the other formats, plus each JSON Schema media type on its own
     * and combined with each draft version.
     */
    static final Set<String> SUPPORTED;

    static {
        // 9 other formats plus 2 media types times (1 bare + 5 drafts) gives 21 entries.
        Set<String> supported = new LinkedHashSet<>(OTHER_FORMATS);
        for (String mediaType : JSON_SCHEMA_MEDIA_TYPES) {
            supported.add(mediaType);
            for (Draft draft : Draft.values()) {
                supported.add(mediaType + ";version=" + draft.getVersion());
            }
        }
        SUPPORTED = Collections.unmodifiableSet(supported);
    }

    private SchemaFormats() {
    }

    /**
     * @return whether the given format (possibly {@code null}) is accepted for code generation
     */
    static boolean isSupported(String schemaFormat) {
        if (schemaFormat == null) {
            // no schemaFormat means the default Schema Object is in use
            return true;
        }
        // "Application/Schema+JSON; version=draft-07" becomes
        // "application/schema+json;version=draft-07".
        String normalized = normalize(schemaFormat);
        // Other formats must match exactly after normalizing, so an added parameter or a different
        // version is unsupported.
        if (OTHER_FORMATS.contains(normalized)) {
            return true;
        }
        // For JSON Schema media types only the version parameter is checked; other parameters are
        // ignored and may come in any order.
        String[] parts = normalized.split(";");
        if (!JSON_SCHEMA_MEDIA_TYPES.contains(parts[0])) {
            return false;
        }
        String version = versionParameter(parts);
        // A missing version is accepted; a version naming no known draft is not.
        return version == null || Draft.fromVersion(version).isPresent();
    }

    /**
     * @return the JSON Schema draft the given format names, empty when the format names no known
     * draft (the default {@code schemaFormat} included)
     */
    static Optional<Draft> draft(String schemaFormat) {
        if (schemaFormat == null) {
            return Optional.empty();
        }
        String[] parts = normalize(schemaFormat).split(";");
        if (!JSON_SCHEMA_MEDIA_TYPES.contains(parts[0])) {
            return Optional.empty();
        }
        String version = versionParameter(parts);
        // A JSON Schema media type without a version names no draft.
        return version == null ? Optional.empty() : Draft.fromVersion(version);
    }

    private static String normalize(String schemaFormat) {
        return schemaFormat.replace(" ", "").toLowerCase(Locale.ROOT);
    }

    private static String versionParameter(String[] parts) {
        for (int i = 1; i < parts.length; i++) {
            // The first version parameter wins.
            if (parts[i].startsWith("version=")) {
                return parts[i].substring("version=".length());
            }
        }
        return null;
    }
}
