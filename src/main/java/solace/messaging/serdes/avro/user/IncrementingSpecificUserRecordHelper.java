package solace.messaging.serdes.avro.user;

import solace.messaging.serdes.SchemaHelper;
import solace.messaging.serdes.SchemaType;

/**
 * The {@code IncrementingSpecificUserRecordHelper} class implements the {@link SchemaHelper} interface
 * and provides methods to create an object that conforms to the Avro schema defined by {@link User}.
 * This class serves as a helper for creating instances of the User schema object.
 */
public class IncrementingSpecificUserRecordHelper implements SchemaHelper {
    public User obj;
    /**
     * Starts at 0 and rises on every createObject and getObject call, so no two results share an
     * id.
     */
    private int counter = 0;

    @Override
    public void createObject() {
        obj = new User(String.format("%d", counter), String.format("Test Name%d", counter), String.format("test.name%d@sample.example", counter));
        counter++;
    }

    @Override
    public void createObject(String schemaPath) {
        createObject();
    }

    /**
     * Each call mutates and returns the same User instance, so an earlier returned reference shows
     * the newest values. It throws NullPointerException if createObject has not run.
     */
    @Override
    public Object getObject() {
        obj.setId(String.format("%d", counter));
        obj.setName(String.format("Test Name%d", counter));
        obj.setEmail(String.format("test.name%d@sample.example", counter));
        counter++;
        return obj;
    }

    @Override
    public SchemaType getSchemaType() {
        return SchemaType.AVRO;
    }
}
