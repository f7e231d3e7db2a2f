/*
 * Turns a YAML/JSON tree into an AsyncApiDocument model, resolving $refs through one RefResolver.
 * load(File) checks that the file exists and delegates to load(URI), which reads the tree and
 * hands it to parse. parse creates a single-use Builder that first checks the version, then fills
 * the model in a fixed order: top-level fields, servers, component schemas, component messages,
 * channels, and finally operations. Later steps look up objects built by earlier ones. This lets
 * channel messages, operation messages and operation channels that point into the root document
 * reuse existing instances. Traits are merged into message and operation definitions before their
 * fields are read.
 */
package com.galdalor.oss.boat.asyncapi;

import com.galdalor.oss.boat.asyncapi.RefResolver.Target;
import com.galdalor.oss.boat.asyncapi.model.AsyncApiDocument;
import com.galdalor.oss.boat.asyncapi.model.Channel;
import com.galdalor.oss.boat.asyncapi.model.ChannelParameter;
import com.galdalor.oss.boat.asyncapi.model.Message;
import com.galdalor.oss.boat.asyncapi.model.Operation;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Loads AsyncAPI 3.0 / 3.1 documents (YAML or JSON) from a file or URI, resolving internal and cross-file
 * {@code $ref}s, into an {@link AsyncApiDocument}.
 *
 * <p>AsyncAPI 3 separates the definition into {@code channels} (addresses), {@code operations} (actions on a channel)
 * and reusable {@code components}. Channel messages that reference a component message of the same document get a
 * copy of that component message.</p>
 */
@Slf4j
public final class AsyncApiLoader {

    /** Supported AsyncAPI versions. */
    public static final List<String> SUPPORTED_VERSIONS = Collections.unmodifiableList(Arrays.asList("3.0.0", "3.1.0"));

    private static final String REF = "$ref";
    private static final String MESSAGES = "messages";
    private static final String CHANNEL = "channel";
    private static final String PAYLOAD = "payload";
    private static final String HEADERS = "headers";
    private static final String SCHEMA_FORMAT = "schemaFormat";
    private static final String SCHEMA = "schema";
    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";
    private static final String SUMMARY = "summary";
    private static final String ADDRESS = "address";
    private static final String BINDINGS = "bindings";
    private static final String LOCATION = "location";
    private static final String CORRELATION_ID = "correlationId";

    /**
     * These match the pointer part of a resolved $ref inside the root document. Captured keys are
     * still JSON Pointer escaped, so callers unescape them: "/channels/user~1signup" captures
     * "user~1signup", which becomes "user/signup".
     */
    private static final Pattern CHANNEL_POINTER = Pattern.compile("^/channels/([^/]+)$");
    private static final Pattern CHANNEL_MESSAGE_POINTER = Pattern.compile("^/channels/([^/]+)/messages/([^/]+)$");
    private static final Pattern COMPONENT_MESSAGE_POINTER = Pattern.compile("^/components/messages/([^/]+)$");

    /**
     * Throwing here blocks instantiation, including through reflection.
     */
    private AsyncApiLoader() {
        throw new AssertionError("Private constructor");
    }

    /**
     * Loads an AsyncAPI API from a local file.
     *
     * @param file local file to load
     * @return the parsed API Document
     * @throws AsyncApiLoaderException if the document could not be loaded or parsed.
     */
    public static AsyncApiDocument load(File file) throws AsyncApiLoaderException {
        // Checked before converting to a URI, so a missing file reports its absolute path rather
        // than a read failure.
        if (!file.exists()) {
            throw new AsyncApiLoaderException(
                "Could not load AsyncAPI from file: " + file.getAbsolutePath() + ". File does not exist!");
        }
        return load(file.toURI());
    }

    /**
     * Loads an AsyncAPI document from a URI.
     *
     * @param location location to read the document from
     * @return the parsed API Document
     * @throws AsyncApiLoaderException if the document could not be loaded or parsed.
     */
    public static AsyncApiDocument load(URI location) throws AsyncApiLoaderException {
        log.debug("Reading AsyncAPI from: {}", location);
        JsonNode raw;
        try {
            // Only IOException is wrapped here; any parse failure is reported by parse.
            raw = RefResolver.read(location);
        } catch (IOException e) {
            throw new AsyncApiLoaderException("Could not read AsyncAPI from: " + location, e);
        }
        return parse(raw, location);
    }

    /**
     * Parses an AsyncAPI document that is already read from a location. References are resolved relative to that
     * location.
     *
     * @param document the root YAML/JSON node of the document
     * @param location location the document was read from
     * @return the parsed API Document
     * @throws AsyncApiLoaderException if the document is not a supported AsyncAPI document or could not be resolved.
     */
    public static AsyncApiDocument parse(JsonNode document, URI location) throws AsyncApiLoaderException {
        // A new Builder is created for every call, because it holds the model being filled and the
        // resolver bound to this document.
        return new Builder(document, location).build();
    }

    /**
     * Verifies that the document is a supported AsyncAPI 3 document, based on its {@code asyncapi} version field.
     *
     * @return the supported version it applies to
     * @throws AsyncApiLoaderException if the document is not an AsyncAPI document or an unsupported version
     */
    static String checkVersion(JsonNode document) throws AsyncApiLoaderException {
        // Rejects null, array and scalar roots before any field access.
        if (document == null || !document.isObject()) {
            throw new AsyncApiLoaderException("AsyncAPI document must be a YAML or JSON object");
        }
        JsonNode asyncapi = document.get("asyncapi");
        if (asyncapi == null) {
            throw new AsyncApiLoaderException("Not an AsyncAPI document: missing 'asyncapi' version field");
        }
        // asText also accepts non-text values, but a version like "3.0" still fails the match
        // below, because it has no third part to follow "3.0.".
        String version = asyncapi.asText();
        // 2.x documents get a dedicated migration message instead of the generic one below.
        if (version.startsWith("2.")) {
            throw new AsyncApiLoaderException("AsyncAPI " + version
                + " is not supported. Migrate the document to AsyncAPI 3"
                + " (https://www.asyncapi.com/docs/migration/migrating-to-v3)");
        }
        // Only major.minor is compared. "3.0.2" starts with "3.0." and returns the canonical
        // "3.0.0", not the document's own text. "3.10.0" does not start with "3.1." and is
        // rejected.
        for (String supported : SUPPORTED_VERSIONS) {
            if (version.startsWith(minorVersion(supported) + ".")) {
                return supported;
            }
        }
        // The error lists the accepted families, here "3.0.x or 3.1.x".
        throw new AsyncApiLoaderException("AsyncAPI " + version + " is not supported, expected " + SUPPORTED_VERSIONS.stream()
            .map(v -> minorVersion(v) + ".x").collect(Collectors.joining(" or ")));
    }

    /**
     * Drops the last dot-separated part, so "3.1.0" becomes "3.1"; the input must contain a dot.
     */
    private static String minorVersion(String version) {
        return version.substring(0, version.lastIndexOf('.'));
    }

    /**
     * Holds the raw tree, the root URI, the shared resolver and the model being filled; build is
     * meant to be called once per instance.
     */
    private static final class Builder {

        private final JsonNode raw;
        private final URI root;
        private final RefResolver resolver;

        private final AsyncApiDocument document = new AsyncApiDocument();

        private Builder(JsonNode raw, URI location) {
            this.raw = raw;
            this.resolver = new RefResolver(location, raw);
            // The root is read back from the resolver, so the stored location and the base for
            // top-level refs match the URI the resolver works with.
            this.root = resolver.getRootUri();
        }

        private AsyncApiDocument build() throws AsyncApiLoaderException {
            checkVersion(raw);

            document.setRaw(raw);
            document.setLocation(root);
            document.setAsyncapi(raw.get("asyncapi").asText());
            document.setId(text(raw, "id"));
            document.setDefaultContentType(text(raw, "defaultContentType"));

            // path returns a missing node when info is absent, and text then yields null for each
            // field instead of failing.
            JsonNode info = raw.path("info");
            document.getInfo().setTitle(text(info, TITLE));
            document.getInfo().setVersion(text(info, "version"));
            document.getInfo().setDescription(text(info, DESCRIPTION));

            parseServers();

            JsonNode components = raw.path("components");
            // Component schemas are stored as-is, without following refs. A {schemaFormat, schema}
            // wrapper is unwrapped, and its format is recorded under the same key.
            for (Entry<String, JsonNode> schema : fields(components.path("schemas"))) {
                JsonNode node = schema.getValue();
                if (isMultiFormatSchema(node)) {
                    document.getComponentSchemaFormats().put(schema.getKey(), node.get(SCHEMA_FORMAT).asText());
                    node = node.get(SCHEMA);
                }
                document.getComponentSchemas().put(schema.getKey(), node);
            }
            // Component messages are parsed before channels, so componentMessage can return them
            // when channel messages reference them.
            for (Entry<String, JsonNode> message : fields(components.path(MESSAGES))) {
                String pointer = "/components/messages/" + escape(message.getKey());
                document.getComponentMessages().put(message.getKey(),
                    parseMessage(message.getValue(), root, message.getKey(), pointer));
            }

            // Channels are parsed before operations, so resolveChannelRef and resolveMessageRef
            // find existing instances instead of building duplicates.
            for (Entry<String, JsonNode> channel : fields(raw.path("channels"))) {
                document.getChannels().put(channel.getKey(), parseChannel(channel.getValue(), root, channel.getKey()));
            }
            for (Entry<String, JsonNode> operation : fields(raw.path("operations"))) {
                document.getOperations().put(operation.getKey(),
                    parseOperation(operation.getKey(), operation.getValue()));
            }
            return document;
        }

        private void parseServers() throws AsyncApiLoaderException {
            for (Entry<String, JsonNode> server : fields(raw.path("servers"))) {
                // A server entry may be a $ref; only the listed fields of the resolved node are
                // kept.
                JsonNode resolved = resolver.resolve(server.getValue(), root).getNode();
                AsyncApiDocument.Server s = new AsyncApiDocument.Server();
                s.setKey(server.getKey());
                s.setHost(text(resolved, "host"));
                s.setProtocol(text(resolved, "protocol"));
                s.setProtocolVersion(text(resolved, "protocolVersion"));
                s.setPathname(text(resolved, "pathname"));
                s.setDescription(text(resolved, DESCRIPTION));
                document.getServers().put(server.getKey(), s);
            }
        }

        private Channel parseChannel(JsonNode channelNode, URI base, String key) throws AsyncApiLoaderException {
            // The target's base URI, not the one passed in, is used for nested parameters and
            // messages. Refs inside a channel defined in another file therefore resolve relative
            // to that file.
            Target target = resolver.resolve(channelNode, base);
            JsonNode node = target.getNode();

            Channel channel = new Channel();
            channel.setKey(key);
            channel.setAddress(text(node, ADDRESS));
            channel.setTitle(text(node, TITLE));
            channel.setSummary(text(node, SUMMARY));
            channel.setDescription(text(node, DESCRIPTION));
            channel.setBindings(node.get(BINDINGS));

            for (Entry<String, JsonNode> parameter : fields(node.path("parameters"))) {
                String parameterName = parameter.getKey();
                channel.getParameters().put(parameterName, parseParameter(parameterName, parameter.getValue(), target.getBaseUri()));
            }
            for (Entry<String, JsonNode> message : fields(node.path(MESSAGES))) {
                // Channel message pointers are built from escaped keys. Message "a/b" on channel
                // "c" gives "/channels/c/messages/a~1b".
                String pointer = "/channels/" + escape(key) + "/messages/" + escape(message.getKey());
                Message componentMessage = componentMessage(message.getValue(), target.getBaseUri());
                // A reference to a root component message yields a copy re-keyed to this channel's
                // key and pointer. Anything else is parsed fresh.
                Message parsed = componentMessage != null
                    ? componentMessage.copy(message.getKey(), pointer)
                    : parseMessage(message.getValue(), target.getBaseUri(), message.getKey(), pointer);
                channel.getMessages().put(message.getKey(), parsed);
            }
            return channel;
        }

        /**
         * If the given node is a reference to a message in this document's {@code #/components/messages}, then that
         * component message is returned; otherwise {@code null}.
         */
        private Message componentMessage(JsonNode node, URI base) throws AsyncApiLoaderException {
            // Inline messages return null so that the caller parses them itself.
            if (!RefResolver.isRef(node)) {
                return null;
            }
            Target target = resolver.resolveRef(node.get(REF).asText(), base);
            // A ref into another file returns null even when its pointer is
            // /components/messages/..., because only the root document's components were
            // collected.
            if (!resolver.isRoot(target.getBaseUri())) {
                return null;
            }
            Matcher matcher = COMPONENT_MESSAGE_POINTER.matcher(target.getPointer());
            // Also null when the pointer names a component key that was not parsed.
            return matcher.matches() ? document.getComponentMessages().get(unescape(matcher.group(1))) : null;
        }

        private ChannelParameter parseParameter(String name, JsonNode parameterNode, URI base)
            throws AsyncApiLoaderException {
            // The parameter may be a $ref. path makes absent enum or examples iterate nothing,
            // leaving the lists empty.
            JsonNode node = resolver.resolve(parameterNode, base).getNode();
            ChannelParameter parameter = new ChannelParameter();
            parameter.setName(name);
            parameter.setDescription(text(node, DESCRIPTION));
            parameter.setDefaultValue(text(node, "default"));
            parameter.setLocation(text(node, LOCATION));
            node.path("enum").forEach(v -> parameter.getEnumValues().add(v.asText()));
            node.path("examples").forEach(v -> parameter.getExamples().add(v.asText()));
            return parameter;
        }

        private Message parseMessage(JsonNode messageNode, URI base, String key, String pointer)
            throws AsyncApiLoaderException {
            Target target = resolver.resolve(messageNode, base);
            // Traits are merged before any field is read, so trait-supplied values appear as if
            // they were declared on the message.
            JsonNode node = applyTraits(target);

            Message message = new Message();
            message.setKey(key);
            message.setPointer(pointer);
            String name = text(node, "name");
            // Name fallback order: the explicit name field, then the ref target's name, then the
            // map key.
            message.setName(name != null ? name : (target.getName() != null ? target.getName() : key));
            message.setTitle(text(node, TITLE));
            message.setSummary(text(node, SUMMARY));
            message.setDescription(text(node, DESCRIPTION));
            message.setContentType(text(node, "contentType"));
            message.setBindings(node.get(BINDINGS));

            JsonNode payload = node.get(PAYLOAD);
            // A multi-format payload is unwrapped and its schemaFormat recorded. A plain schema is
            // stored unchanged, and an absent payload is stored as null.
            if (isMultiFormatSchema(payload)) {
                message.setPayloadSchemaFormat(payload.get(SCHEMA_FORMAT).asText());
                payload = payload.get(SCHEMA);
            }
            message.setPayload(payload);

            JsonNode headers = node.get(HEADERS);
            if (isMultiFormatSchema(headers)) {
                message.setHeadersSchemaFormat(headers.get(SCHEMA_FORMAT).asText());
                headers = headers.get(SCHEMA);
            }
            message.setHeaders(headers);

            JsonNode correlationIdNode = node.get(CORRELATION_ID);
            // The correlationId may itself be a $ref; only its location and description are kept.
            if (correlationIdNode != null) {
                JsonNode resolved = resolver.resolve(correlationIdNode, root).getNode();
                Message.CorrelationId correlationId = new Message.CorrelationId();
                correlationId.setLocation(text(resolved, LOCATION));
                correlationId.setDescription(text(resolved, DESCRIPTION));
                message.setCorrelationId(correlationId);
            }
            return message;
        }

        private Operation parseOperation(String key, JsonNode operationNode) throws AsyncApiLoaderException {
            // Operations are resolved against the root, and their own base URI is used for every
            // nested ref.
            Target target = resolver.resolve(operationNode, root);
            JsonNode node = applyTraits(target);
            URI base = target.getBaseUri();

            Operation operation = new Operation();
            operation.setKey(key);
            // An action rejected by Operation.Action.fromValue is reported as a loader error
            // naming the operation key.
            try {
                operation.setAction(Operation.Action.fromValue(text(node, "action")));
            } catch (IllegalArgumentException e) {
                throw new AsyncApiLoaderException("Operation '" + key + "': " + e.getMessage());
            }
            operation.setTitle(text(node, TITLE));
            operation.setSummary(text(node, SUMMARY));
            operation.setDescription(text(node, DESCRIPTION));
            operation.setBindings(node.get(BINDINGS));

            // Tags may be refs; tags without a name are skipped.
            for (JsonNode tag : node.path("tags")) {
                String name = text(resolver.resolve(tag, base).getNode(), "name");
                if (name != null) {
                    operation.getTags().add(name);
                }
            }

            // The channel is required and must be a $ref. The messages fall back to the channel's
            // messages when the operation lists none.
            Channel channel = resolveChannelRef(node.get(CHANNEL), base, "Operation '" + key + "'");
            operation.setChannel(channel);
            operation.setMessages(resolveMessages(node.get(MESSAGES), base, channel));

            JsonNode replyNode = node.get("reply");
            if (replyNode != null) {
                operation.setReply(parseReply(replyNode, base, key));
            }
            return operation;
        }

        private Operation.Reply parseReply(JsonNode replyNode, URI base, String operationKey)
            throws AsyncApiLoaderException {
            Target target = resolver.resolve(replyNode, base);
            JsonNode node = target.getNode();

            Operation.Reply reply = new Operation.Reply();
            // Both channel and address are optional in a reply. Without a channel and explicit
            // messages, the reply gets an empty message list.
            if (node.has(CHANNEL)) {
                reply.setChannel(resolveChannelRef(node.get(CHANNEL), target.getBaseUri(),
                    "Reply of operation '" + operationKey + "'"));
            }
            if (node.has(ADDRESS)) {
                // The address may be a $ref; only its location expression is kept.
                JsonNode address = resolver.resolve(node.get(ADDRESS), target.getBaseUri()).getNode();
                reply.setAddressLocation(text(address, LOCATION));
            }
            reply.setMessages(resolveMessages(node.get(MESSAGES), target.getBaseUri(), reply.getChannel()));
            return reply;
        }

        private List<Message> resolveMessages(JsonNode messagesNode, URI base, Channel channel)
            throws AsyncApiLoaderException {
            List<Message> resolved = new ArrayList<>();
            // An explicit array is resolved entry by entry using its position as the index. A
            // missing or non-array value falls back to the channel. Without a channel the result
            // stays empty.
            if (messagesNode != null && messagesNode.isArray()) {
                int i = 0;
                for (JsonNode ref : messagesNode) {
                    resolved.add(resolveMessageRef(ref, base, i++));
                }
            } else if (channel != null) {
                // no explicit messages on the operation: it applies to all messages of the channel
                resolved.addAll(channel.getMessages().values());
            }
            return resolved;
        }

        private Message resolveMessageRef(JsonNode messageNode, URI base, int index)
            throws AsyncApiLoaderException {
            if (!RefResolver.isRef(messageNode)) {
                // Inline operation messages get a positional key such as "message0" and no
                // pointer, because they live in no channel or component map.
                return parseMessage(messageNode, base, "message" + index, null);
            }
            Target target = resolver.resolveRef(messageNode.get(REF).asText(), base);
            // Shared instances are only found for refs into the root document. A channel message
            // match is tried before a component message match.
            if (resolver.isRoot(target.getBaseUri())) {
                Matcher channelMessage = CHANNEL_MESSAGE_POINTER.matcher(target.getPointer());
                if (channelMessage.matches()) {
                    Channel channel = document.getChannels().get(unescape(channelMessage.group(1)));
                    Message message = channel == null
                        ? null : channel.getMessages().get(unescape(channelMessage.group(2)));
                    if (message != null) {
                        return message;
                    }
                }
                Matcher componentMessage = COMPONENT_MESSAGE_POINTER.matcher(target.getPointer());
                if (componentMessage.matches()) {
                    Message message = document.getComponentMessages().get(unescape(componentMessage.group(1)));
                    if (message != null) {
                        return message;
                    }
                }
            }
            // Passes the original ref node, so parseMessage resolves it again and keys the new
            // message by the target's name.
            return parseMessage(messageNode, base, target.getName(), null);
        }

        private Channel resolveChannelRef(JsonNode channelNode, URI base, String owner)
            throws AsyncApiLoaderException {
            // An inline channel object is rejected, because operations and replies must point at a
            // channel.
            if (!RefResolver.isRef(channelNode)) {
                throw new AsyncApiLoaderException(owner + " must reference a channel using $ref");
            }
            Target target = resolver.resolveRef(channelNode.get(REF).asText(), base);
            // A ref to a root channel returns the instance already stored in the document. Any
            // other target is parsed as a new Channel that is not added to the document's channel
            // map.
            if (resolver.isRoot(target.getBaseUri())) {
                Matcher matcher = CHANNEL_POINTER.matcher(target.getPointer());
                if (matcher.matches()) {
                    Channel existing = document.getChannels().get(unescape(matcher.group(1)));
                    if (existing != null) {
                        return existing;
                    }
                }
            }
            return parseChannel(channelNode, base, target.getName());
        }

        /**
         * Returns the effective node: the target's own definition with all of its {@code traits} applied. Values of
         * the node itself override trait values.
         */
        private ObjectNode applyTraits(Target target) throws AsyncApiLoaderException {
            // Traits can only be merged into objects; the error shows the location as uri#pointer.
            if (!target.getNode().isObject()) {
                throw new AsyncApiLoaderException(
                    "Expected an object at " + target.getBaseUri() + "#" + target.getPointer());
            }
            ObjectNode node = rebased(target);
            // remove works on the rebased copy, so the source tree keeps its traits.
            JsonNode traits = node.remove("traits");
            if (traits == null || !traits.isArray()) {
                return node;
            }
            // Traits merge into an empty node in list order, and the node's own fields go last.
            // Traits A {contentType: a, x: 1} and B {contentType: b} with node {x: 2} give
            // {contentType: b, x: 2}.
            ObjectNode merged = RefResolver.YAML_MAPPER.createObjectNode();
            for (JsonNode traitRef : traits) {
                // Each trait may be a $ref, and is resolved against the base of the definition
                // that lists it.
                Target trait = resolver.resolve(traitRef, target.getBaseUri());
                mergePatch(merged, rebased(trait));
            }
            mergePatch(merged, node);
            return merged;
        }

        /**
         * Returns a copy of the node where {@code $ref}s in the copied fields are rebased on the node's own location,
         * so that merging a trait into another document does not break them.
         */
        private ObjectNode rebased(Target target) {
            // Only the four listed fields are rebased; $refs elsewhere in the copy keep their
            // original form.
            ObjectNode copy = target.getNode().deepCopy();
            for (String field : new String[] {PAYLOAD, HEADERS, CORRELATION_ID, BINDINGS}) {
                if (copy.has(field)) {
                    copy.set(field, resolver.rebase(copy.get(field), target.getBaseUri()));
                }
            }
            return copy;
        }

        /** JSON-merge-patch: overrides in {@code overrides} take precedence over {@code target}. */
        private static void mergePatch(ObjectNode target, JsonNode overrides) {
            // A null override removes the key, and two objects merge recursively. Any other value,
            // arrays included, replaces the old value with a deep copy. Merging {a: {c: null, d:
            // 3}} into {a: {b: 1, c: 2}} gives {a: {b: 1, d: 3}}.
            Iterator<Entry<String, JsonNode>> fields = overrides.fields();
            while (fields.hasNext()) {
                Entry<String, JsonNode> field = fields.next();
                JsonNode current = target.get(field.getKey());
                if (field.getValue().isNull()) {
                    target.remove(field.getKey());
                } else if (current instanceof ObjectNode && field.getValue().isObject()) {
                    mergePatch((ObjectNode) current, field.getValue());
                } else {
                    target.set(field.getKey(), field.getValue().deepCopy());
                }
            }
        }

        private static boolean isMultiFormatSchema(JsonNode node) {
            // Both keys are required; an object that has only schemaFormat is treated as a plain
            // schema.
            return node != null && node.isObject() && node.has(SCHEMA_FORMAT) && node.has(SCHEMA);
        }

        private static Iterable<Entry<String, JsonNode>> fields(JsonNode node) {
            // Adapts Jackson's field iterator to an Iterable for for-each. A missing or non-object
            // node yields an empty iterator, so absent sections loop zero times.
            return node::fields;
        }

        private static String text(JsonNode node, String field) {
            // Returns null for a null node, an absent field or an explicit JSON null. Other values
            // go through asText, so the number 1 becomes "1".
            JsonNode value = node == null ? null : node.get(field);
            return value == null || value.isNull() ? null : value.asText();
        }

    }

    static String escape(String token) {
        // "~" must be replaced first, or the "~" added by "~1" would be escaped again. "a/b~c"
        // becomes "a~1b~0c".
        return token.replace("~", "~0").replace("/", "~1");
    }

    private static String unescape(String token) {
        // Replaces in the reverse order of escape, so "~01" decodes to "~1" instead of "/".
        return token.replace("~1", "/").replace("~0", "~");
    }

}
