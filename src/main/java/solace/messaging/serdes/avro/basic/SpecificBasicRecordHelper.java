package solace.messaging.serdes.avro.basic;

import solace.messaging.serdes.SchemaHelper;
import solace.messaging.serdes.SchemaType;

/**
 * The {@code SpecificBasicRecordHelper} class implements the {@link SchemaHelper} interface
 * and provides methods to create an object that conforms to the Avro schema defined by {@link Basic}.
 * This class serves as a helper for creating instances of the Basic schema object.
 */
public class SpecificBasicRecordHelper implements SchemaHelper {
    public Basic obj;

    @Override
    public void createObject() {
        // Each call replaces obj with a new Basic holding the same fixed values.
        obj = new Basic("Test Name", 5678);
    }

    @Override
    public void createObject(String schemaPath) {
        // The schema path is ignored because the Basic schema is fixed in the class itself.
        createObject();
    }

    @Override
    public Object getObject() {
        return obj;
    }

    @Override
    public SchemaType getSchemaType() {
        return SchemaType.AVRO;
    }
}
