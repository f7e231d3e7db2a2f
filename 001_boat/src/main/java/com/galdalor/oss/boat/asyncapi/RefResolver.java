package com.galdalor.oss.boat.asyncapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.Value;

/**
 * Resolves JSON {@code $ref}s of an AsyncAPI document, including references into other documents,
 * which are read once and cached. Can also rebase the relative {@code $ref}s of a schema taken from
 * another document onto the root document.
 */
public class RefResolver {

    static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

    private static final String REF = "$ref";

    // loop protection for chains of $refs: a $ref pointing to itself or another $ref pointing back
    // simply never reaches a real schema and must not recurse forever
    private static final int MAX_HOPS = 20;

    private final URI rootUri;
    private final Map<URI, JsonNode> documents = new HashMap<>();

    /**
     * @param rootUri URI of the document the root node was read from
     */
    public RefResolver(URI rootUri, JsonNode root) {
        // The root is cached under its fragment-less, normalized URI, the same key document()
        // looks up, so the root is never read again.
        this.rootUri = withoutFragment(rootUri);
        documents.put(this.rootUri, root);
    }

    public URI getRootUri() {
        return rootUri;
    }

    /**
     * Reads a YAML or JSON document into a JSON tree.
     */
    public static JsonNode read(URI uri) throws IOException {
        try (InputStream in = uri.toURL().openStream()) {
            return YAML_MAPPER.readTree(in);
        }
    }

    /**
     * @return whether the document the resolver was built from is the one the given URI points to
     */
    public boolean isRoot(URI uri) {
        return rootUri.equals(withoutFragment(uri));
    }

    /**
     * Follows {@code $ref}s until a node without one is reached.
     */
    public Target resolve(JsonNode node, URI baseUri) throws AsyncApiLoaderException {
        // For a node without $ref the returned target has a null pointer and name.
        Target target = new Target(node, baseUri, null, null);
        int hops = 0;
        while (isRef(target.getNode())) {
            // hops is checked before it is incremented, so 21 references are followed and the 22nd
            // throws. The message quotes the first $ref of the chain.
            if (hops++ > MAX_HOPS) {
                throw new AsyncApiLoaderException(
                        "Did not resolve " + node.get(REF).asText() + " after " + MAX_HOPS + " references");
            }
            target = resolveRef(target.getNode().get(REF).asText(), target.getBaseUri());
        }
        return target;
    }

    /**
     * Resolves a single {@code $ref} value against the base URI of the document it occurs in.
     */
    public Target resolveRef(String ref, URI baseUri) throws AsyncApiLoaderException {
        // "./order.yaml#/components/schemas/Order" splits into file "./order.yaml" and fragment
        // "/components/schemas/Order", named "Order"; "./order.yaml" alone resolves to the whole
        // document, named "order".
        int hash = ref.indexOf('#');
        String filePart = hash >= 0 ? ref.substring(0, hash) : ref;
        String fragment = hash >= 0 ? decode(ref.substring(hash + 1)) : "";

        // An empty file part means the document the $ref occurs in.
        URI docUri = filePart.isEmpty() ? withoutFragment(baseUri) : withoutFragment(baseUri.resolve(filePart));
        JsonNode document = document(docUri);
        // at() yields a missing node for an absent pointer, which is reported as unresolvable
        // below.
        JsonNode node = fragment.isEmpty() ? document : document.at(fragment);
        if (node == null || node.isMissingNode()) {
            throw new AsyncApiLoaderException("Cannot resolve $ref '" + ref + "' from " + baseUri);
        }
        String name = fragment.isEmpty() ? baseName(docUri) : lastSegment(fragment);
        return new Target(node, docUri, fragment, name);
    }

    /**
     * Rewrites relative {@code $ref}s of a deep copy of the given schema so they keep pointing to the
     * same documents when the copy moves to the root document: they are relative to the
     * document they are used in, not to the one the node comes from.
     */
    public JsonNode rebase(JsonNode schema, URI fromBase) {
        // Root schemas and null are returned as is, not copied. Others are deep-copied so the
        // cached document keeps its original $refs.
        if (schema == null || isRoot(fromBase)) {
            return schema;
        }
        JsonNode copy = schema.deepCopy();
        rebaseRefs(copy, withoutFragment(fromBase));
        return copy;
    }

    /**
     * @return whether the node is an unresolved JSON {@code $ref}
     */
    public static boolean isRef(JsonNode node) {
        return node != null && node.isObject() && node.has(REF);
    }

    /**
     * Last segment of a JSON pointer, unescaped: {@code #/components/schemas/~1Order~0updated}
     * yields {@code /Order~updated}.
     */
    public static String lastSegment(String pointer) {
        // "~1" is replaced before "~0", so "~01" yields "~1", not "/".
        String segment = pointer.substring(pointer.lastIndexOf('/') + 1);
        return segment.replace("~1", "/").replace("~0", "~");
    }

    private void rebaseRefs(JsonNode node, URI fromBase) {
        if (node instanceof ObjectNode) {
            ObjectNode object = (ObjectNode) node;
            JsonNode ref = object.get(REF);
            // Only textual $ref values are rewritten; other values are only descended into.
            if (ref != null && ref.isTextual()) {
                object.set(REF, TextNode.valueOf(rebaseRef(ref.asText(), fromBase)));
            }
            Iterator<JsonNode> values = object.elements();
            while (values.hasNext()) {
                rebaseRefs(values.next(), fromBase);
            }
        } else if (node instanceof ArrayNode) {
            node.forEach(child -> rebaseRefs(child, fromBase));
        }
    }

    private String rebaseRef(String ref, URI fromBase) {
        int hash = ref.indexOf('#');
        String filePart = hash >= 0 ? ref.substring(0, hash) : ref;
        String fragment = hash >= 0 ? ref.substring(hash) : "";

        // From file:/a/b/common.yaml, "types.yaml#/X" targets file:/a/b/types.yaml; with root
        // file:/a/root.yaml this becomes "b/types.yaml#/X". A target in the root becomes "#/X", or
        // "#" for the whole root.
        URI target = filePart.isEmpty() ? fromBase : fromBase.resolve(filePart);
        if (isRoot(target)) {
            return fragment.isEmpty() ? "#" : fragment;
        }
        return relativeToRoot(target) + fragment;
    }

    private String relativeToRoot(URI target) {
        // Only file URIs are made relative to the root's directory; any other target stays
        // absolute. Backslashes from Windows paths become '/'.
        if ("file".equals(target.getScheme()) && "file".equals(rootUri.getScheme())) {
            Path rootFile = Paths.get(rootUri);
            Path rootDir = rootFile.getParent();
            return rootDir.relativize(Paths.get(target)).toString().replace('\\', '/');
        }
        return target.toString();
    }

    private JsonNode document(URI uri) throws AsyncApiLoaderException {
        // Documents are read at most once per resolver; a failed read is not cached.
        JsonNode document = documents.get(uri);
        if (document == null) {
            try {
                document = read(uri);
            } catch (IOException e) {
                throw new AsyncApiLoaderException("Cannot read referenced document " + uri, e);
            }
            documents.put(uri, document);
        }
        return document;
    }

    private static URI withoutFragment(URI uri) {
        if (uri.getFragment() == null) {
            // normalize() removes "./" and "x/../" segments so equal files get equal cache keys.
            return uri.normalize();
        }
        try {
            return new URI(uri.getScheme(), uri.getSchemeSpecificPart(), null).normalize();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid URI " + uri, e);
        }
    }

    // file name without extension
    private static String baseName(URI uri) {
        String path = uri.getPath();
        String file = path.substring(path.lastIndexOf('/') + 1);
        int dot = file.lastIndexOf('.');
        // dot > 0 keeps ".hidden" whole; "order.v2.yaml" gives "order.v2".
        return dot > 0 ? file.substring(0, dot) : file;
    }

    // fragments are percent-encoded in $ref values ('+' would otherwise be decoded to a space)
    private static String decode(String fragment) {
        try {
            return URLDecoder.decode(fragment.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A resolved reference. Carries the node it resolves to, the URI and fragment it was found at
     * and a name: the last segment of the fragment, or, for a whole document
     * ({@code ./order.yaml}), the document name.
     */
    @Value
    public static class Target {
        JsonNode node;
        URI baseUri;
        String pointer;
        String name;
    }
}
