/*
 * Reads a line-based property text, from a file or from a list of strings, into one mutable
 * description of a message: a map or stream body, a binary-attachment flag, header values and
 * typed body fields. parseInputStrings is the only parser, and parseInputFile just reads every
 * line as UTF-8 and passes the lines to it. Lines starting with "msg:" set the body mode, lines
 * starting with "hdr:" set header values, and every other non-blank line that does not start with
 * # defines a field, which is stored according to the current mode. State builds up across calls,
 * so a second parse adds fields unless a msg:type line clears them first. The getters return the
 * live collections, and toString renders the whole state.
 */
package com.dorlavan.pubsub.sdkperf.core;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

public class SdmProperties {
    // Prefixes
    final static String MSG_PROP_PREFIX = "msg:";
    /**
     * Prefixes are matched case-sensitively after the line is trimmed, and the rest is trimmed
     * again, so "msg:  type = map" is accepted.
     */
    final static String HDR_PROP_PREFIX = "hdr:";
    
    // Keys for msg properties
    final static String MSG_PROP_KEY_TYPE = "type";
    /**
     * Any value under this key other than exactly "0" turns the flag on, so "false" or "no" also
     * enable it.
     */
    final static String MSG_PROP_KEY_LOCATION = "useBinaryAttachment";

    // Values for msg:type
    final static String MSG_PROP_VALUE_STREAM = "stream";
    final static String MSG_PROP_VALUE_MAP = "map";
    
    // Keys for hdr header/properties
    final static String HDR_PROP_KEY_REPLY_TO = "replyTo";
    final static String HDR_PROP_KEY_CORRELATION_ID = "correlationId";
    final static String HDR_PROP_KEY_MESSAGE_ID = "messageId";
    final static String HDR_PROP_KEY_MESSAGE_TYPE = "messageType";
    final static String HDR_PROP_KEY_TIMESTAMP = "timestamp";
    final static String HDR_PROP_KEY_TOPICSEQUENCE = "topicSequence";
    final static String HDR_PROP_KEY_USERDATA = "userData";
    final static String HDR_PROP_SEQUENCE_NUMBER = "sequenceNumber";
    final static String HDR_PROP_SENDER_ID = "senderId";
    
    /**
     * Field lines are split at the first occurrence of each of these markers.
     */
    final static String FIELD_NAME_KEY = "name=";
    final static String FIELD_VALUE_KEY = "value=";

    
    // Everything is private, access using get methods
    
    // If false it is stream
    private boolean _isMapMsg = false;
    
    // if false, it will use the binary-meta - user-map
    private boolean _useBinAttach = false;

    // Map : <Name      -> Value>
    // Stream  : <Empty list -> Field value list>
    private ArrayList<Object> _streamFields = new ArrayList<Object>();
    /**
     * Insertion order is kept, so fields come out in file order. A repeated name replaces the
     * value but keeps the name's first position.
     */
    private LinkedHashMap<String,Object> _mapFields = new LinkedHashMap<String,Object>();
    
    // Message header properties
    private String _hdrPropCorrelationId = "";
    private String _hdrPropMessageId = "";
    private String _hdrPropMessageType = "";
    /**
     * The defaults stay in place until a hdr line overwrites them: -1 for timestamp and sequence
     * number, 0 for topic sequence.
     */
    private long   _hdrPropTimestamp = -1;
    private String _hdrPropReplyTo = "";
    private long   _hdrPropTopicSequence = 0;
    private String _hdrPropUserData = "";
    private long   _hdrPropSequenceNumber = -1;
    private String _hdrPropSenderId =  "";


    
    /**
     * Parse an input file
     * 
     * @param inputFileName SDKPerf property file name
     * @throws Exception 
     */
    public void parseInputFile(String inputFileName) throws Exception {
        // A missing or unreadable file is thrown to the caller, leaving all properties unchanged.
        parseInputStrings(Files.readAllLines(Paths.get(inputFileName), StandardCharsets.UTF_8));

    }

    /**
     * Parse a series of strings
     * @param inputLines
     * @throws Exception
     */
    public void parseInputStrings(List<String> inputLines) throws Exception {
        for (String line : inputLines) {
            line = line.trim();
            
            // Trimming runs first, so indented comments and whitespace-only lines are also
            // skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            
            if (line.startsWith(MSG_PROP_PREFIX)) {
                line = line.substring(MSG_PROP_PREFIX.length()).trim();
                // The split is at the first '=', so a value may itself contain '=', as in
                // "hdr:userData=a=b".
                int equalPosition = line.indexOf('=');
                if (equalPosition == -1) {
                    throw new PubSubException("Line not understood.  Didn't find '=' in line: " + line);
                }
                String key = line.substring(0, equalPosition).trim();
                String value = line.substring(equalPosition + 1).trim();
                
                if (key.equals(MSG_PROP_KEY_TYPE)) {
                    if (value.equals(MSG_PROP_VALUE_MAP)) {
                        _isMapMsg = true;
                    } else if (value.equals(MSG_PROP_VALUE_STREAM)) {
                        _isMapMsg = false;
                    } else {
                        throw new PubSubException("type type not understood: " + value);
                    }
                    // Changing the type drops every field parsed so far. The type line must
                    // therefore come before the field lines, or it discards them.
                    _streamFields.clear();
                    _mapFields.clear();
                    
                } else if (key.equals(MSG_PROP_KEY_LOCATION)) {
                    _useBinAttach = !value.equals("0");
                } else {
                    throw new PubSubException("Line not understood.  Didn't understand msg property: " + line);
                }
            } else if (line.startsWith(HDR_PROP_PREFIX)) {
                line = line.substring(HDR_PROP_PREFIX.length()).trim();
                int equalPosition = line.indexOf('=');
                if (equalPosition == -1) {
                    throw new PubSubException("Line not understood.  Didn't find '=' in line: " + line);
                }
                String key = line.substring(0, equalPosition).trim();
                String value = line.substring(equalPosition + 1).trim();
                
                switch (key) {
                    case HDR_PROP_KEY_REPLY_TO:
                        _hdrPropReplyTo = value;
                        break;
                        
                    case HDR_PROP_KEY_CORRELATION_ID:
                        _hdrPropCorrelationId = value;
                        break;
                        
                    case HDR_PROP_KEY_MESSAGE_ID:
                        _hdrPropMessageId = value;
                        break;
                        
                    case HDR_PROP_KEY_MESSAGE_TYPE:
                        _hdrPropMessageType = value;
                        break;
                        
                    case HDR_PROP_KEY_TIMESTAMP:
                        // A non-numeric value throws an unchecked NumberFormatException. Lines
                        // already processed stay applied, so the object can be left partly
                        // updated.
                        _hdrPropTimestamp = Long.parseLong(value);
                        break;
                        
                    case HDR_PROP_KEY_TOPICSEQUENCE:
                        _hdrPropTopicSequence = Long.parseLong(value);
                        break;
                    
                    case HDR_PROP_KEY_USERDATA:
                        _hdrPropUserData = value;
                        break;
                        
                    case HDR_PROP_SEQUENCE_NUMBER:
                        _hdrPropSequenceNumber = Long.parseLong(value);
                        break;

                    case HDR_PROP_SENDER_ID:
                        _hdrPropSenderId = value;
                        break;

                    // Any header key not listed above, including a misspelt one, stops the whole
                    // parse.
                    default:
                        
                        throw new PubSubException("Line not understood.  Didn't understand msg property: " + line);
                }
                
            } else {
                // A field line looks like "int32 name=count value=42" in map mode or "string
                // value=hi" in stream mode. Only map mode needs the name marker.
                int namePos = line.indexOf(FIELD_NAME_KEY);
                int valuePos = line.indexOf(FIELD_VALUE_KEY);
                int fieldTypePos = valuePos;
                String fieldName = "";
                if (valuePos == -1) {
                    throw new PubSubException("Line not understood.  Didn't find value: " + line);
                }
                
                if (_isMapMsg) {
                    if (namePos == -1) {
                        throw new PubSubException("Line not understood.  Didn't find name: " + line);
                    }
                    
                    fieldTypePos = namePos;
                    
                    int nameStart = namePos + FIELD_NAME_KEY.length();
                    // The -1 drops the single separator character just before "value=". For "int32
                    // name=count value=42": namePos=6, valuePos=17, nameStart=11,
                    // nameEnd=11+(17-6-5-1)=16, so the name is "count".
                    int nameEnd   = nameStart + (valuePos - namePos - FIELD_NAME_KEY.length() - 1);
                    fieldName = line.substring(nameStart, nameEnd).trim();
                }

                // In stream mode the type is everything before "value=". If "name=" is present
                // there it ends up inside the type text, but the prefix tests below still match.
                String fieldType = line.substring(0, fieldTypePos).trim();
                // Everything after "value=" is the raw value. For strings this keeps inner spaces
                // but loses leading and trailing whitespace.
                line = line.substring(valuePos + FIELD_VALUE_KEY.length()).trim();

                Object fieldValue;
                
                // Types are matched by prefix, so "boolean", "int32" and "uint64" all match. For
                // bool, any text except "0" becomes true.
                if (fieldType.startsWith("bool")) {
                    fieldValue = Boolean.valueOf(!line.equals("0"));
                } else if (fieldType.startsWith("uint") || fieldType.startsWith("int")) {
                    
                    try {
                        // Values that fit in an int become Integer, while larger ones such as
                        // "3000000000" become BigInteger. Non-numeric text makes the BigInteger
                        // constructor throw NumberFormatException.
                        fieldValue = Integer.parseInt(line);
                    } catch (NumberFormatException nfe) {
                        // If it doesn't fit in an int, make it an arbitrary big int
                        fieldValue = new BigInteger(line, 10);
                    }
                    
                    
                } else if (fieldType.startsWith("string")) {
                    fieldValue = line;
                } else if (fieldType.startsWith("float")) {
                    // Parse failures for float and double propagate unchecked, just like the
                    // integer case.
                    fieldValue = Float.parseFloat(line);
                } else if (fieldType.startsWith("double")) {
                    fieldValue = Double.parseDouble(line);
                } else {
                    // Any unknown type prefix stops the parse. Fields added earlier in the same
                    // call are kept.
                    throw new PubSubException("Field Type not supported: " + fieldType);
                }
                
                if (_isMapMsg) {
                    // In stream mode the name is ignored and the fields keep only their order.
                    _mapFields.put(fieldName, fieldValue);
                } else {
                    _streamFields.add(fieldValue);
                }
            }
        }

    }
    
    public boolean isMapMsg() {
        return _isMapMsg;
    }
    public boolean useBinAttach() {
        return _useBinAttach;
    }
    /**
     * The list returned is the internal one, so a caller who changes it changes this object's
     * state.
     */
    public ArrayList<Object> getStreamFields() {
        return _streamFields;
    }
    /**
     * This is the internal map as well. Later parses keep writing into it unless a msg:type line
     * clears it.
     */
    public LinkedHashMap<String, Object> getMapFields() {
        return _mapFields;
    }
    public String getHdrPropCorrelationId() {
        return _hdrPropCorrelationId;
    }
    public String getHdrPropMessageId() {
        return _hdrPropMessageId;
    }
    public String getHdrPropMessageType() {
        return _hdrPropMessageType;
    }
    /**
     * Returns -1 when no timestamp line has been parsed.
     */
    public long getHdrPropTimestamp() {
        return _hdrPropTimestamp;
    }
    public String getHdrPropReplyTo() {
        return _hdrPropReplyTo;
    }
    public long getHdrPropTopicSequence() {
        return _hdrPropTopicSequence;
    }
    public String getHdrPropUserData() {
        return _hdrPropUserData;
    }
    /**
     * Returns -1 when no sequence number line has been parsed.
     */
    public long getHdrPropSequenceNumber() {
    	return _hdrPropSequenceNumber;
    }
    public String getHdrPropSenderId() {
    	return _hdrPropSenderId;
    }
    
    

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        
        buf.append("{\n");
        // The location label follows the same rule as parsing: a value other than "0" shows
        // "Binary Attachment".
        buf.append(" Msg Location  : ").append(_useBinAttach ? "Binary Attachment" : "Binary Meta - User Map").append(" \n");
        buf.append(" Msg Type      : ").append(_isMapMsg ? "MAP" : "STREAM").append(" \n");
        
        buf.append(" Hdr ReplyTo   : ").append(_hdrPropReplyTo).append("\n");

        buf.append(" Hdr Cor Id    : ").append(_hdrPropCorrelationId).append("\n");

        buf.append(" Hdr Msg Id    : ").append(_hdrPropMessageId).append("\n");

        buf.append(" Hdr Msg Type  : ").append(_hdrPropMessageType).append("\n");

        buf.append(" Hdr Timestamp : ").append(_hdrPropTimestamp ).append("\n");
        buf.append(" Hdr Topic Seq : ").append(_hdrPropTopicSequence ).append("\n");
        buf.append(" Hdr User Data : ").append(_hdrPropUserData ).append("\n");
        buf.append(" Sequence Number : ").append(_hdrPropSequenceNumber ).append("\n");
        buf.append(" Sender Id : ").append(_hdrPropSenderId ).append("\n");
        
        buf.append(" Structured Fields   : \n");
        // Only the collection for the current mode is printed. Map entries are shown as
        // name="value", and stream entries are shown bare, one per line.
        if (_isMapMsg) {
            // An empty map or list still adds one empty line, because joining nothing yields ""
            // and a newline follows.
            buf.append(_mapFields.entrySet().stream().map(e -> "  " + e.getKey() + "=\"" + e.getValue() + "\"").collect(Collectors.joining("\n"))).append("\n");
        } else {
            buf.append(_streamFields.stream().map(e -> "  " + e).collect(Collectors.joining("\n"))).append("\n");
        }
        buf.append("}\n");

        return buf.toString();
    }

}
