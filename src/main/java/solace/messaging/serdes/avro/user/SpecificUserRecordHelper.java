package solace.messaging.serdes.avro.user;

import solace.messaging.serdes.SchemaHelper;
import solace.messaging.serdes.SchemaType;

/**
 * The {@code SpecificUserRecordHelper} class implements the {@link SchemaHelper} interface
 * and provides methods to create an object that conforms to the Avro schema defined by {@link User}.
 * This class serves as a helper for creating instances of the User schema object.
 */
public class SpecificUserRecordHelper implements SchemaHelper {
    public User obj;

    @Override
    public void createObject() {
        // Every call builds a new User with the same fixed id, name and email.
        obj = new User("9876", "Test Name", "test.name@sample.example");
    }

    @Override
    public void createObject(String schemaPath) {
        // The schema path is ignored because the User schema is fixed in the class itself.
        createObject();
    }

    @Override
    public Object getObject() {
        // Returns null until createObject has been called.
        return obj;
    }

    @Override
    public SchemaType getSchemaType() {
        return SchemaType.AVRO;
    }
}
