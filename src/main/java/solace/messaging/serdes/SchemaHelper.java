package solace.messaging.serdes;

/**
 * SchemaHelper interface provides methods for creating and retrieving an object that conforms
 * to a specified type system like Avro or JSON Schema.
 * <p>This interface defines the following methods:</p>
 * <ul>
 *     <li>{@link #createObject()}: Creates an object that conforms to the specified schema.</li>
 *     <li>{@link #createObject(String schemaPath)}: Creates an object that conforms to the specified schema.</li>
 *     <li>{@link #getObject()}: Retrieves the previously created object.</li>
 *     <li>{@link #getSchemaType()}: Retrieves the type of schema.</li>
 * </ul>
 */
public interface SchemaHelper {

    /**
     * Creates an object that conforms to the specified schema.
     * This method should create a new instance of the schema object and initialize it
     * according to the defined schema structure.
     */
    void createObject();

    /**
     * Creates an object that conforms to the specified schema.
     * This method should create a new instance of the schema object and initialize it
     * according to the defined schema structure.
     * <p>
     * {@code Object object = new Object("field1", "field2", 12345, "field4")}
     */
    void createObject(String schemaPath);

    /**
     * Retrieves the previously created object.
     * This method should return the object that was initialized using the schema.
     * <p>
     * {@code Object myObject = schemaHelper.getObject()}
     *
     * @return The object instance that conforms to the specified schema.
     */
    Object getObject();

    /**
     * Retrieves the type of schema.
     * This method should return the type of schema that the object conforms to.
     * Examples include Avro and JSON Schema.
     * <p>
     * {@code SchemaType schemaType = schemaHelper.getSchemaType()}
     *
     * @return The type of schema.
     */
    SchemaType getSchemaType();

}
