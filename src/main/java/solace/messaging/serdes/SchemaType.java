package solace.messaging.serdes;

/**
 * Enum representing different types of schemas.
 */
public enum SchemaType {
    /**
     * Represents the Avro schema type.
     */
    AVRO,

    /**
     * Represents the JSON Schema type.
     */
    JSON_SCHEMA
}
