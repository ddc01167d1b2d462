// Replacement for the alremex JSON validator (not served by any registry): parses JSON with Jackson
// and checks it against an Apache Avro schema parsed by Avro itself.
package alremex.util.json.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public final class JsonValidator {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonValidator() {
    }

    /**
     * Returns the records of {@code content} (one JSON object, or an array of them) that fit the
     * Avro {@code schemaJson}; empty when none fits or the content is no JSON.
     */
    public static List<ObjectNode> validateWithAvro(String schemaJson, String content) {
        Schema schema = new Schema.Parser().parse(schemaJson);
        List<ObjectNode> valid = new ArrayList<>();
        JsonNode root;
        try {
            root = content == null ? null : MAPPER.readTree(content);
        } catch (JsonProcessingException e) {
            return valid;
        }
        if (root == null) {
            return valid;
        }
        Iterable<JsonNode> records = root.isArray() ? root : List.of(root);
        for (JsonNode record : records) {
            if (record instanceof ObjectNode objectNode && fits(schema, objectNode)) {
                valid.add(objectNode);
            }
        }
        return valid;
    }

    /**
     * Parses {@code json}; throws IllegalArgumentException when it is no JSON.
     */
    public static JsonNode validateJson(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getOriginalMessage(), e);
        }
    }

    /**
     * Rewrites JSON in its compact form; content that is no JSON is returned as it is.
     */
    public static String normalizeJson(String content) {
        try {
            return content == null ? null : MAPPER.writeValueAsString(MAPPER.readTree(content));
        } catch (JsonProcessingException e) {
            return content;
        }
    }

    private static boolean fits(Schema schema, JsonNode node) {
        return switch (schema.getType()) {
            case RECORD -> node.isObject() && fieldsFit(schema, node);
            case ENUM -> node.isTextual() && schema.getEnumSymbols().contains(node.asText());
            case ARRAY -> node.isArray() && allFit(schema.getElementType(), node.elements());
            case MAP -> node.isObject() && allFit(schema.getValueType(), node.elements());
            case UNION -> schema.getTypes().stream().anyMatch(type -> fits(type, node));
            case STRING, BYTES, FIXED -> node.isTextual();
            case INT -> node.isInt();
            case LONG -> node.isIntegralNumber() && node.canConvertToLong();
            case FLOAT, DOUBLE -> node.isNumber();
            case BOOLEAN -> node.isBoolean();
            case NULL -> node.isNull();
        };
    }

    private static boolean fieldsFit(Schema schema, JsonNode node) {
        for (Schema.Field field : schema.getFields()) {
            JsonNode value = node.get(field.name());
            boolean present = value != null;
            if (present ? !fits(field.schema(), value) : !field.hasDefaultValue() && !fits(field.schema(), MAPPER.nullNode())) {
                return false;
            }
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            if (schema.getField(it.next().getKey()) == null) {
                return false;
            }
        }
        return true;
    }

    private static boolean allFit(Schema schema, Iterator<JsonNode> elements) {
        while (elements.hasNext()) {
            if (!fits(schema, elements.next())) {
                return false;
            }
        }
        return true;
    }
}
