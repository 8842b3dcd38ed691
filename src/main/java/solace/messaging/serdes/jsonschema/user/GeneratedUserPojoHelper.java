package solace.messaging.serdes.jsonschema.user;

import solace.messaging.serdes.SchemaHelper;
import solace.messaging.serdes.SchemaType;

/**
 * The {@code GeneratedUserPojoHelper} class implements the {@link SchemaHelper} interface
 * and provides methods to create an object that conforms to the JSON schema defined by {@link User}.
 * This class serves as a helper for creating instances of the User schema object.
 */
public class GeneratedUserPojoHelper implements SchemaHelper {
    /**
     * Stays null until createObject is called.
     */
    public User obj;

    @Override
    public void createObject() {
        // A new User is built on each call, so objects returned earlier are not changed.
        obj = new User();
        obj.setName("Test Name");
        obj.setId("9876");
        obj.setEmail("test.name@sample.example");
    }

    @Override
    public void createObject(String schemaPath) {
        // The schema path is ignored because the User class already defines the schema.
        createObject();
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
