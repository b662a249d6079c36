// Stand-in for an outside library: how the client and the debug server encode their messages.
package com.e1c.g5rt.debugger.client;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.ListValue;
import com.google.protobuf.NullValue;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum MessageFormat
{
    /**
     * A message is a protobuf Struct: strings, numbers, booleans, lists and nested messages.
     */
    PROTOBUF;

    public String contentType()
    {
        return "application/x-protobuf";
    }

    public byte[] encode(Map<String, Object> message)
    {
        return toStruct(message).toByteArray();
    }

    public Map<String, Object> decode(byte[] bytes) throws InvalidProtocolBufferException
    {
        return fromStruct(Struct.parseFrom(bytes));
    }

    /**
     * Numbers come back as Double; this reads one as an int.
     */
    public static int intOf(Object number)
    {
        return number == null ? 0 : ((Number)number).intValue();
    }

    private static Struct toStruct(Map<String, ?> map)
    {
        Struct.Builder builder = Struct.newBuilder();
        map.forEach((key, value) -> builder.putFields(key, toValue(value)));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static Value toValue(Object object)
    {
        Value.Builder value = Value.newBuilder();
        if (object == null)
        {
            value.setNullValue(NullValue.NULL_VALUE);
        }
        else if (object instanceof Boolean)
        {
            value.setBoolValue((Boolean)object);
        }
        else if (object instanceof Number)
        {
            value.setNumberValue(((Number)object).doubleValue());
        }
        else if (object instanceof Map)
        {
            value.setStructValue(toStruct((Map<String, ?>)object));
        }
        else if (object instanceof List)
        {
            ListValue.Builder list = ListValue.newBuilder();
            ((List<?>)object).forEach(item -> list.addValues(toValue(item)));
            value.setListValue(list);
        }
        else
        {
            value.setStringValue(object.toString());
        }
        return value.build();
    }

    private static Map<String, Object> fromStruct(Struct struct)
    {
        Map<String, Object> map = new LinkedHashMap<>();
        struct.getFieldsMap().forEach((key, value) -> map.put(key, fromValue(value)));
        return map;
    }

    private static Object fromValue(Value value)
    {
        switch (value.getKindCase())
        {
        case BOOL_VALUE:
            return value.getBoolValue();
        case NUMBER_VALUE:
            return value.getNumberValue();
        case STRING_VALUE:
            return value.getStringValue();
        case STRUCT_VALUE:
            return fromStruct(value.getStructValue());
        case LIST_VALUE:
            List<Object> list = new ArrayList<>();
            value.getListValue().getValuesList().forEach(item -> list.add(fromValue(item)));
            return list;
        default:
            return null;
        }
    }
}
