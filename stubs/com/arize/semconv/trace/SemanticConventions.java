// Replacement for the OpenInference semantic conventions (com.arize:openinference-semantic-conventions
// is not served here): the span kinds and mime type this library sets on its spans.
package com.arize.semconv.trace;

public final class SemanticConventions {

    private SemanticConventions() {
    }

    public enum OpenInferenceSpanKind {
        AGENT("AGENT"),
        CHAIN("CHAIN"),
        TOOL("TOOL");

        private final String value;

        OpenInferenceSpanKind(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum MimeType {
        JSON("application/json");

        private final String value;

        MimeType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
