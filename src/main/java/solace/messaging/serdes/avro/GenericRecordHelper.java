package solace.messaging.serdes.avro;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import org.apache.avro.Schema;
import org.apache.avro.SchemaParser;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

import solace.messaging.serdes.SchemaHelper;
import solace.messaging.serdes.SchemaType;

/**
 * The {@code GenericRecordHelper} class implements the {@link SchemaHelper} interface
 * and provides methods to create an object that conforms to the Avro schema stored in a file.
 */
public class GenericRecordHelper implements SchemaHelper {
    /**
     * Stays null until createObject(String) succeeds; a failed parse throws and leaves the previous
     * value in place.
     */
    public Object obj = null;

    /**
     * No schema path is given, so nothing is built and getObject keeps returning the current
     * value.
     */
    @Override
    public void createObject() {}

    @Override
    public void createObject(String schemaPath) {
        try {
            Schema parsedSchema;
            try (FileInputStream fis = new FileInputStream(schemaPath)) {
                parsedSchema = new SchemaParser().parse(fis).mainSchema();
            }
            // Create a generic record based on the parsed schema
            GenericRecord record = new GenericData.Record(parsedSchema);


            // Only the field's own type is examined, so a union such as ["null","int"] reports
            // "union" and hits the default.
            for (Schema.Field f : parsedSchema.getFields()) {
                String type = f.schema().getType().getName();

                // Create test data according to field type
                switch (type.toLowerCase()) {
                    // Types not listed here, such as records, enums, arrays, maps, unions and
                    // fixed, are left unset in the record.
                    case "int":
                        record.put(f.name(), 12345);
                        break;
                    case "string":
                        record.put(f.name(), "test string");
                        break;
                    case "boolean":
                        record.put(f.name(), true);
                        break;
                    case "float":
                        record.put(f.name(), 123.45f);
                        break;
                    case "double":
                        record.put(f.name(), 678.91);
                        break;
                    case "long":
                        record.put(f.name(), 12345L);
                        break;
                    case "bytes":
                        // getBytes uses the platform default charset, so the byte content can
                        // differ between machines.
                        record.put(f.name(), ByteBuffer.wrap("test bytes".getBytes()));
                        break;
                    case "null":
                        record.put(f.name(), null);
                        break;
                    default:
                        break;
                }

            }
            obj = record;
        } catch (IOException ioException) {
            // A file that cannot be read is thrown to the caller.
            throw new UncheckedIOException(ioException);
        }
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
