/*
 * Exercises the schema helper classes: each test calls a helper's createObject, then checks what
 * getObject returns. Specific Avro records are checked by encoding and decoding them with
 * roundTrip, the JSON POJO by serializing it with Jackson, and the generic Avro record and the
 * JSON Schema map are built from schema files the test writes into a JUnit temporary directory.
 * The tests also pin call order and failure rules: getObject before createObject throws, a missing
 * schema file throws but keeps the previous object, and the incrementing helper changes one record
 * on each getObject call.
 */
package solace.messaging.serdes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solace.messaging.serdes.avro.GenericRecordHelper;
import solace.messaging.serdes.avro.basic.Basic;
import solace.messaging.serdes.avro.basic.SpecificBasicRecordHelper;
import solace.messaging.serdes.avro.user.IncrementingSpecificUserRecordHelper;
import solace.messaging.serdes.avro.user.SpecificUserRecordHelper;
import solace.messaging.serdes.avro.user.User;
import solace.messaging.serdes.jsonschema.JsonSchemaHelper;
import solace.messaging.serdes.jsonschema.user.GeneratedUserPojoHelper;

/**
 * The schema helpers build their objects; the Avro ones survive Avro's own writer and reader.
 */
class SerdesHelpersTest {
    /**
     * JUnit injects a fresh directory for each test and deletes it afterwards, so schema files
     * written by one test never leak into another.
     */
    @TempDir
    Path dir;

    /**
     * Writes the record with a SpecificDatumWriter built from its runtime class, then reads the
     * bytes back with a reader of the same class; passing null to read makes Avro allocate a new
     * record instead of reusing one.
     */
    @SuppressWarnings("unchecked")
    static <T extends SpecificRecord> T roundTrip(T rec) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryEncoder enc = EncoderFactory.get().binaryEncoder(out, null);
        new SpecificDatumWriter<T>((Class<T>) rec.getClass()).write(rec, enc);
        // The binary encoder buffers its output, so without this flush the byte array could be
        // empty or cut short and the read would fail.
        enc.flush();
        return new SpecificDatumReader<T>((Class<T>) rec.getClass())
                .read(null, DecoderFactory.get().binaryDecoder(out.toByteArray(), null));
    }

    @Test
    void specificRecordsAndPojoAreBuiltAndReadBack() throws Exception {
        SpecificUserRecordHelper user = new SpecificUserRecordHelper();
        user.createObject("ignored");
        User back = roundTrip(user.obj);
        // Specific records compare field by field, so this equality shows that every field
        // survived encoding, not only the email checked below.
        assertEquals(user.getObject(), back);
        assertEquals("test.name@sample.example", back.getEmail());

        SpecificBasicRecordHelper basic = new SpecificBasicRecordHelper();
        basic.createObject();
        Basic b = roundTrip(basic.obj);
        assertEquals("Test Name", b.getName());
        assertEquals(5678, b.getId());

        GeneratedUserPojoHelper pojo = new GeneratedUserPojoHelper();
        pojo.createObject();
        ObjectMapper mapper = new ObjectMapper();
        // The expected text pins the values and the property order, and shows that id is
        // serialized as the string "9876", not as a number.
        assertEquals("{\"id\":\"9876\",\"name\":\"Test Name\",\"email\":\"test.name@sample.example\"}",
                mapper.writeValueAsString(pojo.getObject()));
    }

    @Test
    void incrementingHelperRaisesTheCounterOnEveryCall() throws Exception {
        IncrementingSpecificUserRecordHelper inc = new IncrementingSpecificUserRecordHelper();
        // getObject needs createObject first; called on a fresh helper it throws.
        assertThrows(NullPointerException.class, inc::getObject);
        inc.createObject();
        assertEquals("0", inc.obj.getId());
        // After createObject the id is "0"; the two getObject calls below lead to the suffix 2 in
        // name and email. Because first and second are the same instance, the helper changes one
        // record in place, so first also reads "Test Name2".
        Object first = inc.getObject();
        User second = (User) inc.getObject();
        assertSame(first, second);
        assertEquals("Test Name2", second.getName());
        assertEquals("test.name2@sample.example", roundTrip(second).getEmail());
    }

    @Test
    void genericRecordFillsEachFieldTypeAndKeepsItOnAMissingFile() throws Exception {
        Path schema = dir.resolve("all.avsc");
        // The schema has one field of each primitive Avro type plus a union whose first branch is
        // null.
        Files.writeString(schema, "{\"type\":\"record\",\"name\":\"All\",\"fields\":["
                + "{\"name\":\"i\",\"type\":\"int\"},{\"name\":\"s\",\"type\":\"string\"},"
                + "{\"name\":\"b\",\"type\":\"boolean\"},{\"name\":\"f\",\"type\":\"float\"},"
                + "{\"name\":\"d\",\"type\":\"double\"},{\"name\":\"l\",\"type\":\"long\"},"
                + "{\"name\":\"y\",\"type\":\"bytes\"},{\"name\":\"n\",\"type\":\"null\"},"
                + "{\"name\":\"u\",\"type\":[\"null\",\"int\"]}]}");
        GenericRecordHelper helper = new GenericRecordHelper();
        helper.createObject(schema.toString());
        GenericRecord rec = (GenericRecord) helper.getObject();
        // List equality uses each element's equals, so the literal types matter: 123.45f must be a
        // Float and 678.91 a Double, and 12345L a Long; a Double stored in f would fail.
        assertEquals(List.of(12345, "test string", true, 123.45f, 678.91, 12345L),
                List.of(rec.get("i"), rec.get("s"), rec.get("b"), rec.get("f"), rec.get("d"), rec.get("l")));
        // Avro's generic bytes value is a ByteBuffer, and ByteBuffer equality compares the
        // remaining contents, so the stored buffer must sit at position 0.
        assertEquals(ByteBuffer.wrap("test bytes".getBytes()), rec.get("y"));
        assertNull(rec.get("n"));
        assertNull(rec.get("u"));

        // A missing schema file raises UncheckedIOException, and the next line requires the
        // previously built record to stay in place, not be cleared.
        assertThrows(UncheckedIOException.class, () -> helper.createObject(dir.resolve("missing.avsc").toString()));
        assertSame(rec, helper.getObject());
    }

    @Test
    void jsonSchemaMapFollowsThePropertyTypes() throws Exception {
        Path schema = dir.resolve("user.json");
        Files.writeString(schema, "{\"type\":\"object\",\"properties\":{"
                + "\"name\":{\"type\":\"string\"},\"email\":{\"type\":\"string\",\"format\":\"email\"},"
                + "\"age\":{\"type\":\"integer\"},\"score\":{\"type\":\"number\"},\"ok\":{\"type\":\"boolean\"},"
                + "\"addr\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}},"
                + "\"tags\":{\"type\":\"array\"},\"none\":{\"type\":\"null\"},"
                + "\"either\":{\"type\":[\"string\",\"null\"]},\"notype\":{}}}");
        JsonSchemaHelper helper = new JsonSchemaHelper();
        helper.createObject(schema.toString());
        // A HashMap is needed because Map.of rejects null values, so the null-typed property is
        // added with put. The properties with a type array or no type are absent here, and map
        // equality requires equal key sets, so those properties must produce no entry; the nested
        // object maps to an empty map although it declares a city.
        Map<String, Object> expected = new java.util.HashMap<>(Map.of("name", "test string",
                "email", "test.name@sample.example", "age", 12345, "score", 123.45, "ok", true,
                "addr", Map.of(), "tags", List.of()));
        expected.put("none", null);
        assertEquals(expected, helper.getObject());

        // Reusing the helper with a top-level non-object schema shows that createObject replaces
        // the earlier map and that such a schema yields an empty map.
        Files.writeString(schema, "{\"type\":\"string\"}");
        helper.createObject(schema.toString());
        assertEquals(Map.of(), helper.getObject());
    }
}
