/*
 * Turns a loaded AsyncAPI document into an OpenAPI model by building the OpenAPI JSON tree by hand
 * and then giving its text to the swagger parser. Each Projection pass first marks which messages
 * operations and replies use. It then copies the supported component schemas, lifts every
 * message's payload and headers into components.schemas, and emits one POST path per operation
 * message, with a request body, responses and extension nodes for the channel, message and reply.
 * The message-to-refs map is written as a components extension, read back from the parsed model
 * once any bundling and deduplication have run, and then removed. Warnings gathered along the way
 * are logged and returned with the model.
 */
package com.galdalor.oss.boat.asyncapi;

import com.galdalor.oss.boat.asyncapi.model.AsyncApiDocument;
import com.galdalor.oss.boat.asyncapi.model.Channel;
import com.galdalor.oss.boat.asyncapi.model.ChannelParameter;
import com.galdalor.oss.boat.asyncapi.model.Message;
import com.galdalor.oss.boat.asyncapi.model.Operation;
import com.galdalor.oss.boat.transformers.Bundler;
import com.galdalor.oss.boat.transformers.DeduplicateSchemasTransformer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

/**
 * Projects an {@link AsyncApiDocument} onto an in-memory {@link OpenAPI} model. The projected JSON
 * is read by the swagger parser and, optionally, bundled by {@link Bundler} and deduplicated by
 * {@link DeduplicateSchemasTransformer}.
 *
 * <p>Every operation message becomes one {@code POST /{operationId}} path, classified by its
 * {@code x-boat-async-action} extension. Schemas with an unsupported {@code schemaFormat} are
 * skipped with a warning - or, when an operation message refers to them, rejected. JSON Schema
 * keywords the chosen OpenAPI version cannot express are reported as warnings.</p>
 */
@Slf4j
@Getter
@Setter
@Accessors(chain = true)
public class AsyncApiOpenApiProjector {

  /** The OpenAPI version projected documents declare by default. */
  public static final String DEFAULT_OPENAPI_VERSION = "3.0.3";

  private static final String REF = "$ref";
  private static final String SCHEMA_REF_PREFIX = "#/components/schemas/";
  private static final String DEFAULT_CONTENT_TYPE = "application/json";
  private static final String DESCRIPTION = "description";
  private static final String CONTENT = "content";
  private static final String SCHEMA = "schema";
  private static final String NAME = "name";
  private static final String HEADERS = "headers";
  private static final String WHICH_OPENAPI = ", which OpenAPI ";
  private static final String PATH_SEPARATOR = "/";
  /**
   * One shared factory builds every node of the projected tree.
   */
  private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

  /**
   * The version prefix is checked before anything is built, so "2.0" or "3.2.0" fail at once. Each
   * call makes a fresh Projection, so one configured projector can serve several documents in
   * turn.
   */
  public AsyncApiProjection project(AsyncApiDocument document) throws AsyncApiLoaderException {
    // "3.0.3" and "3.1.0" pass; "3.1" without the trailing dot matches neither prefix and throws.
    if (!openApiVersion.startsWith("3.0.") && !openApiVersion.startsWith("3.1.")) {
      throw new AsyncApiLoaderException(
          "Unsupported projection OpenAPI version " + openApiVersion + ", expected 3.0.x or 3.1.x");
    }

    return new Projection(document).run();
  }

  /**
   * Besides the header value, this also decides which keyword warnings checkKeywords emits.
   */
  private String openApiVersion = DEFAULT_OPENAPI_VERSION;
  /**
   * When false, neither Bundler nor DeduplicateSchemasTransformer runs, whatever
   * deduplicateSchemas says.
   */
  private boolean bundle = true;
  /**
   * Takes effect only while bundle is also true.
   */
  private boolean deduplicateSchemas = true;

  /** One projection pass; mutable working state stays off the reusable projector. */
  private final class Projection {

    private final AsyncApiDocument document;
    /**
     * Filled by every step and by the parser, then logged and handed back with the result.
     */
    private final List<String> warnings = new ArrayList<>();
    /**
     * root becomes the whole OpenAPI document; schemas is attached to it later as
     * components.schemas and is also what schemaRef checks for taken names.
     */
    private final ObjectNode root = NODES.objectNode();
    private final ObjectNode schemas = NODES.objectNode();
    /** Message identity to the payload / headers refs it resolved to. */
    private final Map<Message, AsyncApiProjection.MessageSchemas> messageSchemas = new IdentityHashMap<>();
    /** Schema nodes already lifted into {@code components.schemas}, to share one component per node. */
    private final Map<JsonNode, String> registeredSchemas = new IdentityHashMap<>();
    /** Messages referenced by operations or their replies, whose schemas must convert cleanly. */
    private final Set<Message> usedMessages = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Components skipped for their schemaFormat; refs to them make a message unsupported. */
    private final Set<String> unsupportedComponents = new HashSet<>();
    /**
     * Built from the document's location and raw tree so the keyword checks can follow refs.
     */
    private final RefResolver resolver;

    private Projection(AsyncApiDocument document) {
      this.document = document;
      this.resolver = new RefResolver(document.getLocation(), document.getRaw());
    }

    /**
     * The order of steps is required. usedMessages must be complete before messages are
     * registered, because that decides between throwing and warning. Component schemas must be
     * copied first, so that unsupportedComponents is known and their names count as taken.
     * Messages must be registered before operations, because request bodies and message nodes look
     * up messageSchemas.
     */
    private AsyncApiProjection run() throws AsyncApiLoaderException {
      // Reply messages count as used too, so an unsupported reply schema also fails the
      // projection.
      document.getOperations().values().forEach(operation -> {
        usedMessages.addAll(operation.getMessages());
        if (operation.getReply() != null) {
          usedMessages.addAll(operation.getReply().getMessages());
        }
      });

      root.put("openapi", openApiVersion);
      root.set("info", info());
      root.set(AsyncApiExtensions.ASYNCAPI, asyncApiInfo());

      // Supported component schemas keep their own names. Each is deep-copied so the projected
      // tree does not share nodes with the loaded document.
      document.getComponentSchemas()
          .forEach((name, schema) -> {
            String owner = "Schema '" + name + "'";
            String format = document.getComponentSchemaFormats().get(name);
            // A skipped component is left out of components.schemas. Its name is recorded so
            // messages that point at it can be detected.
            if (!SchemaFormats.isSupported(format)) {
              unsupportedComponents.add(name);
              warnings.add(owner + " uses unsupported schema format '" + format + "' and is skipped");
              return;
            }

            schemas.set(name, schema.deepCopy());
            checkKeywords(owner, schema, format);
          });

      // allMessages lists each message object once, so none is lifted twice.
      for (Message message : allMessages()) {
        registerMessageSchemas(message);
      }

      ObjectNode paths = NODES.objectNode();
      ArrayNode tags = NODES.arrayNode();
      Set<String> tagNames = new LinkedHashSet<>();
      for (Operation operation : document.getOperations().values()) {
        addOperation(operation, paths, tagNames);
      }
      // The LinkedHashSet keeps each tag name once, in first-seen order across operations.
      tagNames.forEach(tag -> tags.addObject().put(NAME, tag));
      // The top-level tags array is left out when no operation contributed a tag.
      if (!tags.isEmpty()) {
        root.set("tags", tags);
      }
      root.set("paths", paths);

      ObjectNode components = root.putObject("components");
      components.set("schemas", schemas);
      // The extension carries refs keyed by message pointer through parsing. readMessageSchemas
      // removes it again.
      components.set(AsyncApiExtensions.MESSAGES, messageSchemaExtension());

      OpenAPI openAPI = parse();
      if (bundle) {
        // The bundler gets the document location as its base.
        new Bundler(document.getLocation().toString()).transform(openAPI);
        if (deduplicateSchemas) {
          new DeduplicateSchemasTransformer().transform(openAPI);
        }
      }

      // Refs are read from the final model, after any bundling and deduplication.
      Map<String, AsyncApiProjection.MessageSchemas> schemasByPointer = readMessageSchemas(openAPI);
      warnings.forEach(warning -> log.warn("{}: {}", document.getLocation(), warning));
      return new AsyncApiProjection(openAPI, warnings, schemasByPointer);
    }

    /**
     * OpenAPI requires title and version, so "AsyncAPI" and "1.0.0" stand in when the source lacks
     * them.
     */
    private ObjectNode info() {
      ObjectNode info = NODES.objectNode();
      AsyncApiDocument.Info source = document.getInfo();
      info.put("title", source.getTitle() != null ? source.getTitle() : "AsyncAPI");
      if (source.getDescription() != null) {
        info.put(DESCRIPTION, source.getDescription());
      }
      info.put("version", source.getVersion() != null ? source.getVersion() : "1.0.0");
      return info;
    }

    /**
     * The servers array is always written, even when the document has no servers.
     */
    private ObjectNode asyncApiInfo() {
      ObjectNode info = NODES.objectNode();
      info.put("version", document.getAsyncapi());
      putIfNotNull(info, "id", document.getId());
      putIfNotNull(info, "defaultContentType", document.getDefaultContentType());

      ArrayNode servers = info.putArray("servers");
      document.getServers().values().forEach(server -> {
        ObjectNode serverNode = servers.addObject();
        serverNode.put(NAME, server.getKey());
        putIfNotNull(serverNode, "host", server.getHost());
        putIfNotNull(serverNode, "protocol", server.getProtocol());
        putIfNotNull(serverNode, "pathname", server.getPathname());
      });

      return info;
    }

    /** Every message once, whether referenced by operations, channels or components. */
    private Iterable<Message> allMessages() {
      // Membership is by identity, so two distinct but equal Message objects are both kept. The
      // order is component messages, then channel messages, then the used ones not yet seen.
      Set<Message> messages = Collections.newSetFromMap(new IdentityHashMap<>());
      List<Message> ordered = new ArrayList<>();
      document.getComponentMessages().values()
          .forEach(message -> addOnce(messages, ordered, message));
      document.getChannels().values()
          .forEach(channel -> channel.getMessages().values()
              .forEach(message -> addOnce(messages, ordered, message)));
      usedMessages.forEach(message -> addOnce(messages, ordered, message));
      return ordered;
    }

    private void addOnce(Set<Message> seen, List<Message> ordered, Message message) {
      if (seen.add(message)) {
        ordered.add(message);
      }
    }

    /** Lift a message's payload and headers into {@code components.schemas}, named after the
     * message's type name. */
    private void registerMessageSchemas(Message message) throws AsyncApiLoaderException {
      // Owner labels prefix every warning about this message.
      String owner = "Message '" + message.getName() + "'";
      String unsupported = unsupportedFormat(message);
      // An unsupported message that an operation or reply uses aborts the projection. An unused
      // one is only skipped, gets no messageSchemas entry, and later lookups see null.
      if (unsupported != null) {
        if (usedMessages.contains(message)) {
          throw new AsyncApiLoaderException(
              owner + " uses schema format '" + unsupported + "', which is not supported. Supported"
                  + " formats: " + SchemaFormats.SUPPORTED);
        }

        warnings.add(owner + " uses unsupported schema format '" + unsupported + "' and is skipped");
        return;
      }

      // Yields preferred names such as typeName + "Payload". schemaRef may append a number if that
      // name is taken.
      String typeName = AsyncApiNames.toTypeName(message.getName());
      String payloadRef = schemaRef(message.getPayload(), message.getPayloadSchemaFormat(),
          typeName + "Payload", owner + " payload");
      String headersRef = schemaRef(message.getHeaders(), message.getHeadersSchemaFormat(),
          typeName + "Headers", owner + " headers");
      // A missing payload or headers schema is stored as a null ref.
      messageSchemas.put(message, new AsyncApiProjection.MessageSchemas(payloadRef, headersRef));
    }

    /** The first schemaFormat a message carries or refers to that cannot be projected, if any. */
    private String unsupportedFormat(Message message) {
      // The payload format is checked first, so when both formats are unsupported the payload's is
      // reported.
      for (String format : new String[] {message.getPayloadSchemaFormat(), message.getHeadersSchemaFormat()}) {
        if (!SchemaFormats.isSupported(format)) {
          return format;
        }
      }

      // This catches messages whose own format is fine but whose schema is a bare ref to a skipped
      // component. The component is found by the ref's last segment.
      for (JsonNode schema : new JsonNode[] {message.getPayload(), message.getHeaders()}) {
        if (schema != null && isComponentSchemaRef(schema)) {
          String name = RefResolver.lastSegment(schema.get(REF).asText());
          if (unsupportedComponents.contains(name)) {
            return document.getComponentSchemaFormats().get(name);
          }
        }
      }

      return null;
    }

    /**
     * Returns null for no schema, the ref itself for a bare component ref, or the ref of a newly
     * lifted or earlier lifted copy.
     */
    private String schemaRef(JsonNode schema, String schemaFormat, String preferredName, String owner) {
      // Both a Java null and a JSON null mean there is no schema.
      if (schema == null || schema.isNull()) {
        return null;
      }

      // A bare component ref is reused unchanged. That component was already copied and checked,
      // so it is not checked again here.
      if (isComponentSchemaRef(schema)) {
        return schema.get(REF).asText();
      }

      // already lifted - share one component per node
      String registered = registeredSchemas.get(schema);
      // The lookup is by identity. One node shared by two messages yields one component, while
      // equal but distinct nodes each get their own.
      if (registered != null) {
        return registered;
      }

      String name = preferredName;
      // If "OrderPayload" is taken, the loop tries "OrderPayload2", then "OrderPayload3", stopping
      // at the first free name.
      for (int counter = 2; schemas.has(name); name = preferredName + counter++) {
        // first free name
      }
      // The copy goes into the tree, while the source node stays as the identity key.
      schemas.set(name, schema.deepCopy());
      checkKeywords(owner, schema, schemaFormat);

      String ref = SCHEMA_REF_PREFIX + name;
      registeredSchemas.put(schema, ref);
      return ref;
    }

    private void addOperation(Operation operation, ObjectNode paths, Set<String> tagNames) {
      List<Message> messages = operation.getMessages();
      // Returning here also keeps this operation's tags out of the tag list.
      if (messages.isEmpty()) {
        warnings.add("Operation '" + operation.getKey() + "' has no messages and is skipped");
        return;
      }

      // Without tags of its own, an operation is tagged with its channel key. Without a channel as
      // well, the tag list stays empty.
      List<String> tags = operation.getTags().isEmpty() && operation.getChannel() != null
          ? Collections.singletonList(operation.getChannel().getKey()) : operation.getTags();
      tagNames.addAll(tags);

      for (Message message : messages) {
        // one message keeps the clean operation id, further messages get their type name appended
        String operationId = messages.size() == 1
            ? operation.getKey() : operation.getKey() + AsyncApiNames.toTypeName(message.getName());
        String path = PATH_SEPARATOR + operationId;
        // The first path written wins. This triggers when, say, another operation's key already
        // equals a combined id.
        if (paths.has(path)) {
          warnings.add("Duplicate operation id '" + operationId + "', skipping message '"
              + message.getName() + "'");
          continue;
        }

        paths.putObject(path).set("post", operationPost(operation, message, operationId, tags));
      }
    }

    private ObjectNode operationPost(Operation operation, Message message, String operationId, List<String> tags) {
      ObjectNode post = NODES.objectNode();
      post.put("operationId", operationId);
      ArrayNode tagsNode = post.putArray("tags");
      tags.forEach(tagsNode::add);
      // The summary falls back to the operation title when no summary is set.
      putIfNotNull(post, "summary", operation.getSummary() != null ? operation.getSummary() : operation.getTitle());
      putIfNotNull(post, DESCRIPTION, operation.getDescription());
      // These extensions keep the action, operation key, channel and message, which plain OpenAPI
      // fields cannot carry.
      post.put(AsyncApiExtensions.ACTION, operation.getAction().getValue());
      post.put(AsyncApiExtensions.OPERATION, operation.getKey());
      if (operation.getChannel() != null) {
        post.set(AsyncApiExtensions.CHANNEL, channelNode(operation.getChannel()));
      }
      post.set(AsyncApiExtensions.MESSAGE, messageNode(message));

      // The request body is built before responses. addResponses may also add the reply extension
      // to post.
      addRequestBody(post, message);
      addResponses(post, operation);
      return post;
    }

    private void addRequestBody(ObjectNode post, Message message) {
      AsyncApiProjection.MessageSchemas schemasOfMessage = messageSchemas.get(message);
      // There is no body when the message was skipped, so it has no entry, or when it has no
      // payload.
      if (schemasOfMessage == null || schemasOfMessage.getPayloadRef() == null) {
        return;
      }

      ObjectNode requestBody = post.putObject("requestBody");
      requestBody.put("required", true);
      requestBody.putObject(CONTENT).putObject(contentType(message)).putObject(SCHEMA)
          .put(REF, schemasOfMessage.getPayloadRef());
    }

    private void addResponses(ObjectNode post, Operation operation) {
      ObjectNode responses = post.putObject("responses");
      Operation.Reply reply = operation.getReply();
      if (reply != null) {
        // replyNode runs before the emptiness check below because it may add the "200" response.
        post.set(AsyncApiExtensions.REPLY, replyNode(operation, reply, responses));
      }

      // OpenAPI needs at least one response, so "202 Accepted" fills in whenever no reply payload
      // produced a "200".
      if (responses.isEmpty()) {
        responses.putObject("202").put(DESCRIPTION, "Accepted");
      }
    }

    private ObjectNode replyNode(Operation operation, Operation.Reply reply, ObjectNode responses) {
      ObjectNode replyNode = NODES.objectNode();
      if (reply.getChannel() != null) {
        replyNode.set("channel", channelNode(reply.getChannel()));
      }
      putIfNotNull(replyNode, "addressLocation", reply.getAddressLocation());

      // A reply without messages keeps only its channel and address, and no "200" response is
      // added.
      if (reply.getMessages().isEmpty()) {
        return replyNode;
      }

      if (reply.getMessages().size() > 1) {
        warnings.add("Reply of operation '" + operation.getKey() + "' has several messages, only '"
            + reply.getMessages().get(0).getName() + "' is used");
      }

      // Only the first reply message is projected. The rest are reported in the warning above.
      Message replyMessage = reply.getMessages().get(0);
      replyNode.set("message", messageNode(replyMessage));

      AsyncApiProjection.MessageSchemas replySchemas = messageSchemas.get(replyMessage);
      // The "200" response is written only for a registered reply message that has a payload.
      if (replySchemas != null && replySchemas.getPayloadRef() != null) {
        ObjectNode ok = responses.putObject("200");
        ok.put(DESCRIPTION, "Reply");
        ok.putObject(CONTENT).putObject(contentType(replyMessage)).putObject(SCHEMA)
            .put(REF, replySchemas.getPayloadRef());
      }

      return replyNode;
    }

    /**
     * The "address" key is always present, as JSON null when the channel has none. The parameter
     * and enum arrays are always present, possibly empty.
     */
    private ObjectNode channelNode(Channel channel) {
      ObjectNode node = NODES.objectNode();
      node.put(NAME, channel.getKey());
      if (channel.getAddress() != null) {
        node.put("address", channel.getAddress());
      } else {
        node.putNull("address");
      }
      node.put("parameterized", channel.isParameterized());
      putIfNotNull(node, DESCRIPTION, channel.getDescription());

      ArrayNode parameters = node.putArray("parameters");
      for (ChannelParameter parameter : channel.getParameters().values()) {
        ObjectNode parameterNode = parameters.addObject();
        parameterNode.put(NAME, parameter.getName());
        putIfNotNull(parameterNode, DESCRIPTION, parameter.getDescription());
        putIfNotNull(parameterNode, "default", parameter.getDefaultValue());
        putIfNotNull(parameterNode, "location", parameter.getLocation());
        ArrayNode enumValues = parameterNode.putArray("enum");
        parameter.getEnumValues().forEach(enumValues::add);
      }

      return node;
    }

    /**
     * The headers ref appears only when the message's headers were lifted.
     */
    private ObjectNode messageNode(Message message) {
      ObjectNode node = NODES.objectNode();
      node.put(NAME, message.getName());
      putIfNotNull(node, "title", message.getTitle());
      putIfNotNull(node, "summary", message.getSummary());
      node.put("contentType", contentType(message));

      AsyncApiProjection.MessageSchemas schemasOfMessage = messageSchemas.get(message);
      if (schemasOfMessage != null && schemasOfMessage.getHeadersRef() != null) {
        node.putObject(HEADERS).put(REF, schemasOfMessage.getHeadersRef());
      }

      if (message.getCorrelationId() != null) {
        ObjectNode correlationId = node.putObject("correlationId");
        putIfNotNull(correlationId, "location", message.getCorrelationId().getLocation());
        putIfNotNull(correlationId, DESCRIPTION, message.getCorrelationId().getDescription());
      }

      return node;
    }

    /**
     * The content type falls back from the message's own value, to the document default, to
     * application/json.
     */
    private String contentType(Message message) {
      if (message.getContentType() != null) {
        return message.getContentType();
      }

      return document.getDefaultContentType() != null ? document.getDefaultContentType() : DEFAULT_CONTENT_TYPE;
    }

    /** Every message's payload / headers refs, keyed by the message's AsyncAPI pointer. */
    private ObjectNode messageSchemaExtension() {
      ObjectNode extension = NODES.objectNode();
      messageSchemas.forEach((message, refs) -> {
        if (message.getPointer() == null) {
          return;
        }

        // If two messages share a pointer, the one visited later replaces the earlier entry.
        ObjectNode node = extension.putObject(message.getPointer());
        if (refs.getPayloadRef() != null) {
          node.putObject("payload").put(REF, refs.getPayloadRef());
        }
        if (refs.getHeadersRef() != null) {
          node.putObject(HEADERS).put(REF, refs.getHeadersRef());
        }
      });
      return extension;
    }

    private OpenAPI parse() throws AsyncApiLoaderException {
      ParseOptions options = new ParseOptions();
      // Resolving is off, so refs in the projected text stay as written.
      options.setResolve(false);
      SwaggerParseResult result = new OpenAPIV3Parser().readContents(root.toString(), null, options);
      // With no model, the parser's messages travel in the exception; otherwise they are kept as
      // warnings.
      if (result.getOpenAPI() == null) {
        throw new AsyncApiLoaderException("Cannot project AsyncAPI " + document.getLocation() + " onto OpenAPI",
            result.getMessages() == null ? Collections.emptyList() : result.getMessages());
      }

      if (result.getMessages() != null) {
        result.getMessages().forEach(message -> warnings.add("Projected OpenAPI: " + message));
      }

      return result.getOpenAPI();
    }

    private Map<String, AsyncApiProjection.MessageSchemas> readMessageSchemas(OpenAPI openAPI) {
      Map<String, AsyncApiProjection.MessageSchemas> result = new LinkedHashMap<>();
      if (openAPI.getComponents() == null || openAPI.getComponents().getExtensions() == null) {
        return result;
      }

      // The extension is removed so it does not remain in the returned model.
      Object extension = openAPI.getComponents().getExtensions().remove(AsyncApiExtensions.MESSAGES);
      // A missing or non-map extension yields an empty map.
      if (!(extension instanceof Map)) {
        return result;
      }

      ((Map<String, Object>) extension).forEach((pointer, value) -> {
        // The parser turns each object written by messageSchemaExtension into a Map, and refOf
        // pulls the "$ref" string out of each part.
        Map<String, Object> refs = (Map<String, Object>) value;
        result.put(pointer, new AsyncApiProjection.MessageSchemas(
            refOf(refs.get("payload")), refOf(refs.get(HEADERS))));
      });

      // An extensions map left empty is reset to null.
      if (openAPI.getComponents().getExtensions().isEmpty()) {
        openAPI.getComponents().setExtensions(null);
      }

      return result;
    }

    /**
     * For a 3.0.x target, this warns when the draft is one OpenAPI 3.1 fits and lists keywords 3.0
     * cannot express. For 3.1.x, it warns only for draft-04 schemas using keywords that read
     * differently there. An unknown draft leaves only the 3.0 keyword scan.
     */
    private void checkKeywords(String owner, JsonNode schema, String schemaFormat) {
      Optional<SchemaFormats.Draft> draft = SchemaFormats.draft(schemaFormat);
      URI base = document.getLocation();

      if (openApiVersion.startsWith("3.0.")) {
        if (draft.filter(SchemaFormats.Draft::isOpenApi31).isPresent()) {
          warnings.add(owner + " is JSON Schema " + draft.get().getVersion()
              + WHICH_OPENAPI + openApiVersion + " only partly supports. Set the projection"
              + " OpenAPI version to 3.1.0.");
        }

        Set<String> found = SchemaKeywords.notInOpenApi30(schema, base, resolver);
        if (!found.isEmpty()) {
          warnings.add(owner + " uses " + found + WHICH_OPENAPI + openApiVersion
              + " cannot express; these keywords are ignored. Set the projection OpenAPI version"
              + " to 3.1.0 to keep them.");
        }
      } else if (draft.filter(SchemaFormats.Draft.DRAFT_04::equals).isPresent()) {
        Set<String> found = SchemaKeywords.draft04Only(schema, base, resolver);
        if (!found.isEmpty()) {
          warnings.add(owner + " is JSON Schema draft-04 and uses " + found + WHICH_OPENAPI + openApiVersion
              + " reads differently. Set the projection OpenAPI version to 3.0.3.");
        }
      }
    }
  }

  /**
   * Only an object whose single key is "$ref" into components.schemas counts. A "$ref" with
   * siblings such as a description is treated as an inline schema and lifted.
   */
  private static boolean isComponentSchemaRef(JsonNode schema) {
    return schema.isObject() && schema.size() == 1 && schema.has(REF)
        && schema.get(REF).asText().startsWith(SCHEMA_REF_PREFIX);
  }

  /**
   * Returns null for values that are not maps and for maps without "$ref".
   */
  private static String refOf(Object value) {
    if (value instanceof Map) {
      Object ref = ((Map<?, ?>) value).get(REF);
      return ref == null ? null : ref.toString();
    }

    return null;
  }

  /**
   * A null value leaves the field out entirely instead of writing JSON null.
   */
  private static void putIfNotNull(ObjectNode node, String field, String value) {
    if (value != null) {
      node.put(field, value);
    }
  }
}
