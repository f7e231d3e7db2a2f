package com.galdalor.oss.boat.asyncapi;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * What {@link AsyncApiValidator} found in a document: its title, and the errors and warnings in the
 * order they were reported.
 */
@Data
public class AsyncApiValidationResult {

    private String title;
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    public void error(String message) {
        errors.add(message);
    }

    public void warning(String message) {
        warnings.add(message);
    }
}
