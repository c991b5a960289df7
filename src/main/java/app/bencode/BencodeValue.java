/*
 * Holds one decoded value and unwraps it as the type a caller asks for, turning a mismatch into a
 * BencodeException that callers already catching IOException will see.
 */
package app.bencode;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class BencodeValue {
    // A Long, a byte[], a List of BencodeValue or a Map of String to BencodeValue
    private final Object value;

    public BencodeValue(Object value) {
        this.value = value;
    }

    /**
     * isInstance also checks the element type of arrays, so asBytes accepts only byte[]; a null
     * value would fail when building the message.
     */
    private <T> T as(Class<T> type) throws BencodeException {
        if (!type.isInstance(value)) {
            throw new BencodeException("Expected a " + type.getSimpleName() + ", got " + value.getClass().getSimpleName());
        }
        return type.cast(value);
    }

    public Map<String, BencodeValue> asMap() throws BencodeException {
        // Only the raw Map type is checked; the String and BencodeValue entry types are assumed.
        return as(Map.class);
    }

    public List<BencodeValue> asList() throws BencodeException {
        return as(List.class);
    }

    public byte[] asBytes() throws BencodeException {
        return as(byte[].class);
    }

    public String asString() throws BencodeException {
        return new String(asBytes(), StandardCharsets.UTF_8);
    }

    public Long asLong() throws BencodeException {
        return as(Long.class);
    }

    public int asInt() throws BencodeException {
        // Truncates to the low 32 bits: 4294967297 becomes 1.
        return asLong().intValue();
    }
}
