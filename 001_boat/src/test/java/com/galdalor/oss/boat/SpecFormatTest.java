/*
 * Checks that SpecFormat.detect sorts files and raw text into ASYNCAPI, OPENAPI or UNKNOWN, using
 * top-level keys only.
 */
package com.galdalor.oss.boat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class SpecFormatTest {

    @Test
    void detectsFilesAndContent() {
        assertEquals(SpecFormat.ASYNCAPI, SpecFormat.detect(new File("src/test/resources/asyncapi/orders.yaml")));
        // A file that does not exist yields UNKNOWN rather than an exception.
        assertEquals(SpecFormat.UNKNOWN, SpecFormat.detect(new File("src/test/resources/missing.yaml")));

        assertEquals(SpecFormat.OPENAPI, SpecFormat.detect("# comment\n'openapi': 3.0.3\ninfo: {}"));
        assertEquals(SpecFormat.OPENAPI, SpecFormat.detect("swagger: '2.0'"));
        // An openapi key nested under info does not count; the top-level asyncapi key decides.
        assertEquals(SpecFormat.ASYNCAPI, SpecFormat.detect("info:\n  openapi: x\nasyncapi: 3.0.0"));
        // When both keys are at the top level, asyncapi wins.
        assertEquals(SpecFormat.ASYNCAPI, SpecFormat.detect(" {\"openapi\": \"3.0.3\", \"asyncapi\": \"3.0.0\"}"));
        assertEquals(SpecFormat.OPENAPI, SpecFormat.detect("{\"swagger\": \"2.0\"}"));
        // Unquoted keys in braces are not recognised as either format.
        assertEquals(SpecFormat.UNKNOWN, SpecFormat.detect("{openapi: 3.0.3}"));
        assertEquals(SpecFormat.UNKNOWN, SpecFormat.detect("title: none"));
        assertEquals(SpecFormat.UNKNOWN, SpecFormat.detect((String) null));
    }
}
