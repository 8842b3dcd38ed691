package solace.messaging.serdes.jsonschema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import solace.messaging.serdes.SchemaHelper;
import solace.messaging.serdes.SchemaType;

/**
 * The {@code JsonSchemaHelper} class implements the {@link SchemaHelper} interface
 * and provides methods to create an object that conforms to the JSON schema stored in a file.
 */
public class JsonSchemaHelper implements SchemaHelper {
    /**
     * Stays null until createObject(String) reads the file; an IOException is thrown and the
     * previous value is kept.
     */
    public Object obj = null;

    /**
     * Without a schema path nothing can be read, so this leaves obj unchanged.
     */
    @Override
    public void createObject() {
    }

    @Override
    public void createObject(String schemaPath) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Read the JSON schema file
            JsonNode schemaNode = objectMapper.readTree(new File(schemaPath));

            // Get the "properties" object from the schema
            JsonNode propertiesNode = schemaNode.get("properties");
            // A missing or non-object "properties" still yields an empty map, so callers get a
            // non-null value once the file parses.
            if (propertiesNode == null || !propertiesNode.isObject()) {
                // If "properties" is not found, return an empty JSON object (Map)
                obj = new HashMap<>();
                System.out.println("Schema does not contain a 'properties' object. Creating an empty JSON object.");
            } else {
                // Construct the JSON object based on the properties in the schema
                Map<String, Object> jsonObject = new HashMap<>();
                Iterator<Map.Entry<String, JsonNode>> fields = propertiesNode.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    String fieldName = field.getKey();
                    JsonNode propertyDetails = field.getValue();
                    JsonNode typeNode = propertyDetails.get("type");
                    // Only a single text type is handled; array types such as ["string","null"]
                    // and properties with no "type" are left out of the map.
                    if (typeNode != null && typeNode.isTextual()) {
                        String type = typeNode.asText().toLowerCase();
                        switch (type) {
                            case "string":
                                JsonNode formatNode = propertyDetails.get("format");
                                // The check is exact and case-sensitive, so "Email" gets "test
                                // string".
                                if (formatNode != null && formatNode.isTextual() && "email".equals(formatNode.asText())) {
                                    jsonObject.put(fieldName, "test.name@sample.example");
                                } else {
                                    jsonObject.put(fieldName, "test string");
                                }
                                break;
                            case "integer":
                                jsonObject.put(fieldName, 12345);
                                break;
                            case "number":
                                jsonObject.put(fieldName, 123.45);
                                break;
                            case "boolean":
                                jsonObject.put(fieldName, true);
                                break;
                            case "object":
                                // Nested objects and arrays stay empty; their inner properties and
                                // items are not filled in.
                                jsonObject.put(fieldName, new HashMap<>()); // Nested object
                                break;
                            case "array":
                                jsonObject.put(fieldName, new ArrayList<>()); // Array (empty)
                                break;
                            case "null":
                                // The key is stored with a null value, so it still appears in the
                                // map.
                                jsonObject.put(fieldName, null);
                                break;
                            default:
                                // Unsupported types are skipped
                                break;
                        }
                    }
                }
                obj = jsonObject;
            }
        } catch (IOException e) {
            // Read and parse failures are logged and thrown to the caller.
            System.err.println("Failed to read or parse JSON schema file: " + schemaPath);
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Object getObject() {
        return obj;
    }

    @Override
    public SchemaType getSchemaType() {
        return SchemaType.JSON_SCHEMA;
    }
}
