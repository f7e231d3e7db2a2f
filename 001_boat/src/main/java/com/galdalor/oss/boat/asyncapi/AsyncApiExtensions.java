package com.galdalor.oss.boat.asyncapi;

/**
 * Extension names that keep AsyncAPI specific information in an OpenAPI model.
 */
public final class AsyncApiExtensions {

    /** Extension for the AsyncAPI document. */
    public static final String ASYNCAPI = "x-boat-asyncapi";

    /** Extension for the AsyncAPI action. */
    public static final String ACTION = "x-boat-async-action";

    /** Extension for the AsyncAPI operation. */
    public static final String OPERATION = "x-boat-async-operation";

    /** Extension for the AsyncAPI channel. */
    public static final String CHANNEL = "x-boat-async-channel";

    /** Extension for the AsyncAPI message. */
    public static final String MESSAGE = "x-boat-async-message";

    /** Extension for the AsyncAPI operation reply. */
    public static final String REPLY = "x-boat-async-reply";

    /** Extension for the AsyncAPI messages. */
    public static final String MESSAGES = "x-boat-async-messages";

    /**
     * Holds constants only, and this private constructor prevents instances. All names carry the
     * x- prefix that OpenAPI reserves for extensions, so the OpenAPI model keeps them.
     */
    private AsyncApiExtensions() {
    }
}
