/*
 * Validates an AsyncAPI document in two passes: it reads the raw tree, checks its version,
 * validates it against the bundled JSON schema for that version, then parses it into a model and
 * checks the references between channels, operations, replies and messages. Schema errors do not
 * stop parsing, so the reference checks can add further errors. Read, version and parse failures
 * are recorded on the result and end validation early. Compiled schemas are cached in a static map
 * behind a synchronized accessor.
 */
package com.galdalor.oss.boat.asyncapi;

import com.galdalor.oss.boat.asyncapi.model.AsyncApiDocument;
import com.galdalor.oss.boat.asyncapi.model.Channel;
import com.galdalor.oss.boat.asyncapi.model.Message;
import com.galdalor.oss.boat.asyncapi.model.Operation;
import com.fasterxml.jackson.databind.JsonNode;
import com.networknt.schema.JsonMetaSchema;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.NonValidationKeyword;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Validates an AsyncAPI document against the AsyncAPI JSON schema of its version, shipped as a
 * resource, and then checks the references between channels, operations and messages of the
 * parsed document.
 */
@Slf4j
public class AsyncApiValidator {

    /**
     * Filled with the version returned by checkVersion, so each supported version needs its own
     * resource, otherwise loadSchema throws IllegalStateException.
     */
    private static final String SCHEMA_RESOURCE = "/asyncapi/asyncapi-%s-schema.json";

    // {param} placeholders of a channel address, and the AsyncAPI runtime expressions a reply
    // address location may use
    private static final Pattern ADDRESS_PARAMETER = Pattern.compile("\\{([^}]+)}");
    /**
     * Accepts $message.header or $message.payload, optionally followed by '#' and a pointer
     * starting with '/': "$message.header#/replyTo" and "$message.payload" match,
     * "$message.header#replyTo" does not.
     */
    private static final Pattern RUNTIME_EXPRESSION =
            Pattern.compile("^\\$message\\.(header|payload)(#(/.*)?)?$");

    // compiled JSON schemas, loaded once per version
    private static final Map<String, JsonSchema> SCHEMAS = new HashMap<>();

    /**
     * Validates an AsyncAPI document file.
     */
    public AsyncApiValidationResult validate(File file) {
        return validate(file.toURI());
    }

    /**
     * Validates the AsyncAPI document at the given URI.
     */
    public AsyncApiValidationResult validate(URI location) {
        AsyncApiValidationResult result = new AsyncApiValidationResult();
        JsonNode raw;
        try {
            // A read failure is the only error reported; no title is set.
            raw = RefResolver.read(location);
        } catch (IOException e) {
            result.error("Cannot read " + location + ": " + e.getMessage());
            return result;
        }
        return validate(raw, location, result);
    }

    /**
     * Validates an AsyncAPI document already read into JSON nodes; the location is the base for
     * resolving its references.
     */
    public AsyncApiValidationResult validate(JsonNode raw, URI location) {
        return validate(raw, location, new AsyncApiValidationResult());
    }

    private AsyncApiValidationResult validate(JsonNode raw, URI location, AsyncApiValidationResult result) {
        String version;
        try {
            // The version comes first because it selects the schema resource; when it fails, that
            // single error is returned without a title.
            version = AsyncApiLoader.checkVersion(raw);
        } catch (AsyncApiLoaderException e) {
            result.error(e.getMessage());
            return result;
        }
        // asText(null) leaves the title null when info or info.title is absent.
        result.setTitle(raw.path("info").path("title").asText(null));

        // Sorting by instance location gives a stable order, and the LinkedHashSet drops identical
        // formatted messages while keeping that order.
        getSchema(version).validate(raw).stream()
                .sorted(Comparator.comparing(message -> message.getInstanceLocation().toString()))
                .map(AsyncApiValidator::format)
                .collect(Collectors.toCollection(LinkedHashSet::new))
                .forEach(result::error);

        AsyncApiDocument document;
        try {
            // Parsing runs even after schema errors; if it fails, the reference checks are
            // skipped.
            document = AsyncApiLoader.parse(raw, location);
        } catch (AsyncApiLoaderException e) {
            result.error(e.getMessage());
            return result;
        }
        checkReferences(document, result);
        return result;
    }

    /**
     * Checks the references of the document and reports every problem found.
     */
    private static void checkReferences(AsyncApiDocument document, AsyncApiValidationResult result) {
        for (Channel channel : document.getChannels().values()) {
            checkAddressParameters(channel, result);
        }
        for (Operation operation : document.getOperations().values()) {
            String owner = "Operation '" + operation.getKey() + "'";
            Channel channel = operation.getChannel();
            // Fails both for a null channel and for a channel object that is not the one
            // registered under its key in 'channels'.
            if (!isDeclared(document, channel)) {
                result.error(owner + " must reference a channel declared under 'channels' "
                        + "(#/channels/...)");
            } else {
                checkMessagesBelongToChannel(owner, operation.getMessages(), channel, result);
            }
            // Only a warning; with no messages, the membership and format checks find nothing to
            // report.
            if (operation.getMessages().isEmpty()) {
                result.warning(owner + " has no messages, no code is generated for it");
            }
            operation.getMessages().forEach(message -> checkSchemaFormat(owner, message, result));
            if (operation.getReply() != null) {
                checkReply(document, owner, operation.getReply(), result);
            }
        }
        document.getComponentSchemaFormats().forEach((name, format) -> {
            if (!SchemaFormats.isSupported(format)) {
                result.warning("Schema '" + name + "' uses schema format '" + format
                        + "', which is not supported for code generation");
            }
        });
    }

    private static void checkReply(AsyncApiDocument document, String owner, Operation.Reply reply,
                                   AsyncApiValidationResult result) {
        // Lower-cases the first letter of the owner: "Operation 'send'" becomes "Reply of
        // operation 'send'".
        String replyOwner = "Reply of " + owner.toLowerCase().charAt(0) + owner.substring(1);
        if (reply.getChannel() != null) {
            if (!isDeclared(document, reply.getChannel())) {
                result.error(replyOwner + " must reference a channel declared under 'channels' "
                        + "(#/channels/...)");
            } else {
                checkMessagesBelongToChannel(replyOwner, reply.getMessages(), reply.getChannel(), result);
            }
        }
        // Checked independently of the channel, so a reply may carry both a channel and an address
        // location.
        if (reply.getAddressLocation() != null
                && !RUNTIME_EXPRESSION.matcher(reply.getAddressLocation()).matches()) {
            result.error(replyOwner + " address location '" + reply.getAddressLocation()
                    + "' must be a runtime expression like $message.header#/replyTo");
        }
        // Neither being set is only a warning, not an error.
        if (reply.getChannel() == null && reply.getAddressLocation() == null) {
            result.warning(replyOwner + " has neither a channel nor an address, the reply "
                    + "destination is unknown");
        }
    }

    private static void checkMessagesBelongToChannel(String owner, Iterable<Message> messages,
                                                     Channel channel, AsyncApiValidationResult result) {
        for (Message message : messages) {
            // A message counts as belonging only when it is among the values of the channel's own
            // messages map.
            if (!channel.getMessages().containsValue(message)) {
                result.error(owner + " message '" + message.getName() + "' must reference a message "
                        + "of channel '" + channel.getKey() + "' "
                        + "(#/channels/" + channel.getKey() + "/messages/...)");
            }
        }
    }

    private static void checkAddressParameters(Channel channel, AsyncApiValidationResult result) {
        if (channel.getAddress() == null) {
            return;
        }
        Matcher matcher = ADDRESS_PARAMETER.matcher(channel.getAddress());
        // Each placeholder occurrence is checked, so an undeclared name used twice, as in
        // "{id}/x/{id}", yields two errors.
        while (matcher.find()) {
            if (!channel.getParameters().containsKey(matcher.group(1))) {
                result.error("Channel '" + channel.getKey() + "' address parameter '"
                        + matcher.group(1) + "' is not declared under 'parameters'");
            }
        }
    }

    private static void checkSchemaFormat(String owner, Message message, AsyncApiValidationResult result) {
        // Payload and headers formats are checked alike; a null format means the default schema
        // format and is skipped.
        for (String format : new String[]{message.getPayloadSchemaFormat(), message.getHeadersSchemaFormat()}) {
            if (format != null && !SchemaFormats.isSupported(format)) {
                result.warning(owner + " message '" + message.getName() + "' uses schema format '"
                        + format + "', which is not supported for code generation");
            }
        }
    }

    private static boolean isDeclared(AsyncApiDocument document, Channel channel) {
        // Identity comparison: a channel with a matching key that is not the same object stored
        // under 'channels' counts as undeclared.
        return channel != null && document.getChannels().get(channel.getKey()) == channel;
    }

    private static String format(ValidationMessage message) {
        String text = message.getMessage();
        // A message not already prefixed gets the location added, e.g. location "$.info" and text
        // "x" give "$.info: x".
        String location = message.getInstanceLocation().toString();
        // some validation messages already start with the instance location
        return text.startsWith(location) ? text : location + ": " + text;
    }

    /**
     * Synchronized because HashMap is not thread-safe; computeIfAbsent compiles each version once,
     * and an exception from loadSchema propagates with nothing cached.
     */
    private static synchronized JsonSchema getSchema(String version) {
        return SCHEMAS.computeIfAbsent(version, AsyncApiValidator::loadSchema);
    }

    private static JsonSchema loadSchema(String version) {
        // 'example' is accepted as a keyword without being validated
        JsonMetaSchema draft7 = JsonMetaSchema.builder(JsonMetaSchema.getV7())
                .keyword(new NonValidationKeyword("example"))
                .build();

        JsonSchemaFactory factory = JsonSchemaFactory.getInstance(
                SpecVersion.VersionFlag.V7, builder -> builder
                        .metaSchema(draft7)
                        // no network access: http/https references fail instead of being fetched
                        .schemaLoaders(loaders -> loaders.add(iri -> {
                            // Returning null for non-http IRIs leaves them to the other loaders;
                            // http and https IRIs get a loader that throws IOException when
                            // opened.
                            String value = iri.toString();
                            if (!value.startsWith("http:") && !value.startsWith("https:")) {
                                return null;
                            }
                            return () -> {
                                throw new IOException("Remote schema loading is disabled: " + value);
                            };
                        })));

        String resource = String.format(SCHEMA_RESOURCE, version);
        // The leading slash in the resource path resolves it from the classpath root.
        try (InputStream in = AsyncApiValidator.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Missing AsyncAPI schema resource " + resource);
            }
            // The schema is compiled inside the try-with-resources, so the stream is closed only
            // after it has been fully read.
            return factory.getSchema(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read AsyncAPI schema resource " + resource, e);
        }
    }
}
