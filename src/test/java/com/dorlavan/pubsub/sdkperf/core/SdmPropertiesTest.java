/*
 * Feeds SdmProperties the structured-data description lines, either from a file or from a list of
 * strings, and reads back what was parsed. msg: lines set the message type and flags, hdr: lines
 * set header properties, and each remaining line is a typed field. A malformed line throws
 * PubSubException, whose text names the problem.
 */
package com.dorlavan.pubsub.sdkperf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Structured-data property files: message type, header properties, typed fields, refused lines.
 */
class SdmPropertiesTest
{
    @TempDir
    Path dir;

    @Test
    void mapFileWithHeadersAndEveryFieldType() throws Exception
    {
        Path file = dir.resolve("map.sdm");
        // Lines starting with '#' and blank lines are skipped, and "1" turns the binary attachment
        // on. Timestamp and sequence number come back as long. A field's value runs to the end of
        // the line ("hello world"), and the uint64 maximum exceeds a long, so it comes back as a
        // BigInteger.
        Files.write(file, Arrays.asList("# a map message", "msg:type=map", "msg:useBinaryAttachment=1",
                "hdr:correlationId=c1", "hdr:replyTo=reply/t", "hdr:timestamp=1700000000000", "hdr:senderId=s1",
                "hdr:sequenceNumber=42", "", "bool name=flag value=0", "int32 name=n value=-5",
                "uint64 name=big value=18446744073709551615", "string name=greeting value=hello world",
                "float name=f value=1.5", "double name=d value=2.25"));
        SdmProperties sdm = new SdmProperties();
        sdm.parseInputFile(file.toString());
        assertTrue(sdm.isMapMsg() && sdm.useBinAttach());
        assertEquals(List.of("c1", "reply/t", 1700000000000L, "s1", 42L), List.of(sdm.getHdrPropCorrelationId(),
                sdm.getHdrPropReplyTo(), sdm.getHdrPropTimestamp(), sdm.getHdrPropSenderId(), sdm.getHdrPropSequenceNumber()));
        // The map keeps the fields in file order, which is what lets both lists be compared in
        // order.
        assertEquals(List.of("flag", "n", "big", "greeting", "f", "d"), List.copyOf(sdm.getMapFields().keySet()));
        assertEquals(List.of(false, -5, new BigInteger("18446744073709551615"), "hello world", 1.5f, 2.25),
                List.copyOf(sdm.getMapFields().values()));
    }

    @Test
    void streamFieldsNeedNoNameAndATypeLineStartsAfresh() throws Exception
    {
        SdmProperties sdm = new SdmProperties();
        // The second msg:type line starts afresh and drops the map field x. Stream fields need no
        // name, "a=b" keeps everything after the first '=', and bool accepts "yes" as true.
        sdm.parseInputStrings(List.of("msg:type=map", "int8 name=x value=1", "msg:type=stream", "int8 value=7",
                "string value=a=b", "bool value=yes"));
        assertEquals(List.of(7, "a=b", true), sdm.getStreamFields());
        assertTrue(sdm.getMapFields().isEmpty());
    }

    /**
     * Each row holds a bad line and a fragment of the expected error text; a msg:type line comes
     * first so that field lines are read as map fields.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "msg:type                  | Didn't find '='",
            "msg:type=list             | type type not understood",
            "msg:colour=red            | Didn't understand msg property",
            "hdr:priority=4            | Didn't understand msg property",
            "int32 name=a              | Didn't find value",
            "int32 value=5             | Didn't find name",
            "char name=c value=x       | Field Type not supported" })
    void badLineIsRefused(String line, String message)
    {
        SdmProperties sdm = new SdmProperties();
        PubSubException e = assertThrows(PubSubException.class,
                () -> sdm.parseInputStrings(List.of("msg:type=map", line)));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }
}
