/*
 * Loads a whole stream into memory, then decodes bencode from it by recursive descent, with parse,
 * number and bytes sharing one cursor, position. Integers become Long, lists ArrayList,
 * dictionaries LinkedHashMap in input key order, and strings raw byte arrays. While decoding it
 * records the exact byte span of any dictionary value stored under the key "info".
 * getInfoHashBytes must therefore run after parse, and it hashes those bytes as they were read.
 */
package app.bencode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BencodeParser {
    private final byte[] input;
    /**
     * Index of the next unread byte; each parse call leaves it just past the value it read.
     */
    private int position = 0;

    // Where the value of the "info" key stands in the input, as it was read
    private int infoStart = -1;
    /**
     * Exclusive end of the span. If several "info" keys are read, the value that finishes last
     * wins, so an outer one overrides one nested inside it.
     */
    private int infoEnd = -1;

    public BencodeParser(InputStream in) throws IOException {
        input = in.readAllBytes();
    }

    /**
     * The first byte picks the kind of value. Any byte other than i, l or d is taken as the start
     * of a string length, so garbage such as "x" fails inside bytes.
     */
    public BencodeValue parse() throws BencodeException {
        switch (next()) {
        case 'i':
            ++position;
            return new BencodeValue(number('e'));
        case 'l':
            ++position;
            List<BencodeValue> list = new ArrayList<BencodeValue>();
            // next throws at end of input, so an unterminated list or dictionary ends in
            // BencodeException rather than looping forever.
            while (next() != 'e') {
                list.add(parse());
            }
            ++position;
            return new BencodeValue(list);
        case 'd':
            ++position;
            Map<String, BencodeValue> map = new LinkedHashMap<String, BencodeValue>();
            while (next() != 'e') {
                // A repeated key replaces the earlier value but keeps its first place in the
                // LinkedHashMap order.
                String key = new String(bytes(), StandardCharsets.UTF_8);
                // Taken after the key is consumed, so the span covers only the value: in
                // "d4:infod...ee" it points at the inner 'd'.
                int start = position;
                map.put(key, parse());
                if (key.equals("info")) {
                    infoStart = start;
                    infoEnd = position;
                }
            }
            ++position;
            return new BencodeValue(map);
        default:
            return new BencodeValue(bytes());
        }
    }

    public byte[] getInfoHashBytes() throws BencodeException {
        // Also reached when parse was never called or the input had no "info" key.
        if (infoStart == -1) {
            throw new BencodeException("No info dictionary was read");
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(input, infoStart, infoEnd - infoStart);
            return sha1.digest();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new RuntimeException(e);
        }
    }

    /**
     * Peeks without consuming, and turns running off the end into a BencodeException.
     */
    private byte next() throws BencodeException {
        if (position >= input.length) {
            throw new BencodeException("Unexpected end of input at " + position);
        }
        return input[position];
    }

    /**
     * Scans to the end character and parses the ASCII text before it as a long. For "i42e", after
     * 'i' the digits are "42" and position ends past 'e'; "ie" gives an empty string and fails.
     */
    private long number(char end) throws BencodeException {
        int start = position;
        while (next() != end) {
            ++position;
        }
        // The post-increment both measures the digits and steps over the terminator.
        String digits = new String(input, start, position++ - start, StandardCharsets.US_ASCII);
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            throw new BencodeException("Invalid number '" + digits + "' at " + start);
        }
    }

    private byte[] bytes() throws BencodeException {
        long length = number(':');
        // The length is checked against the bytes left before allocating. "5:abc" has 3 left and
        // "-1:a" is negative, so both fail, and the int cast below cannot overflow.
        if (length < 0 || length > input.length - position) {
            throw new BencodeException("Invalid string length " + length + " at " + position);
        }
        byte[] result = new byte[(int) length];
        System.arraycopy(input, position, result, 0, result.length);
        position += result.length;
        return result;
    }
}
