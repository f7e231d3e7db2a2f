/*
 * Holds one parsed AsyncAPI operation: its action, the channel it acts on, the messages it applies
 * to and an optional reply with its own channel, address location and messages. Lombok generates
 * the accessors, and both message lists start empty.
 */
package com.galdalor.oss.boat.asyncapi.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * An AsyncAPI operation: an action on a channel with the messages it applies to.
 */
@Data
public class Operation {

    private String key;
    private Action action;
    private String title;
    private String summary;
    private String description;
    private JsonNode bindings;
    private List<String> tags = new ArrayList<>();
    /**
     * The loader test checks with assertSame that this is the very channel object held in the
     * document's channel map.
     */
    private Channel channel;
    private List<Message> messages = new ArrayList<>();
    private Reply reply;

    @Getter
    @RequiredArgsConstructor
    public enum Action {
        SEND("send"),
        RECEIVE("receive");

        private final String value;

        /**
         * @throws IllegalArgumentException for any other value, {@code null} included
         */
        public static Action fromValue(String value) {
            // Compares with each constant's document spelling using equals, so matching is
            // case-sensitive and a null argument falls through to the exception.
            for (Action action : values()) {
                if (action.value.equals(value)) {
                    return action;
                }
            }
            throw new IllegalArgumentException("unknown action '" + value + "', expected 'send' or 'receive'");
        }
    }

    @Data
    public static class Reply {
        private Channel channel;
        private String addressLocation;
        private List<Message> messages = new ArrayList<>();
    }
}
