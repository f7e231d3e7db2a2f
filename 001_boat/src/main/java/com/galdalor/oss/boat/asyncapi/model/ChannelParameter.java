/*
 * Holds one channel address parameter as plain data; the enum and example lists start empty rather
 * than null, so callers can add to them directly.
 */
package com.galdalor.oss.boat.asyncapi.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A parameter of a channel address.
 */
@Data
public class ChannelParameter {

    private String name;
    private String description;
    private String defaultValue;
    private String location;
    private List<String> enumValues = new ArrayList<>();
    private List<String> examples = new ArrayList<>();
}
