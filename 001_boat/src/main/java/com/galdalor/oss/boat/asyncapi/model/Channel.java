package com.galdalor.oss.boat.asyncapi.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.Data;

/**
 * An AsyncAPI channel: an address with its parameters and the messages sent on it.
 */
@Data
public class Channel {

    private static final Pattern PARAMETER = Pattern.compile("\\{[^}]+}");

    private String key;
    private String address;
    private String title;
    private String summary;
    private String description;
    private JsonNode bindings;
    private Map<String, ChannelParameter> parameters = new LinkedHashMap<>();
    private Map<String, Message> messages = new LinkedHashMap<>();

    /**
     * @return whether the address holds a {@code {name}} placeholder
     */
    public boolean isParameterized() {
        return address != null && PARAMETER.matcher(address).find();
    }
}
