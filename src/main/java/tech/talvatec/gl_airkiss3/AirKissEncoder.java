package tech.talvatec.gl_airkiss3;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Encodes an SSID and password as AirKiss packet lengths. The data sent is the password, one
 * random byte and the SSID (UTF-8); the device echoes the random byte in its reply.
 */
public class AirKissEncoder {

    /**
     * Each round sends the guide, then the magic field, then the prefix and sequence block 15
     * times; the full list repeats this 5 times.
     */
    private static final int ROUNDS = 5;
    private static final int GUIDE_TIMES = 50;
    private static final int MAGIC_TIMES = 20;
    private static final int PREFIX_SEQUENCE_TIMES = 15;

    private final List<Integer> encodedData = new ArrayList<>();
    private final char randomChar;

    public AirKissEncoder(String ssid, String pwd) {
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pwdBytes = pwd.getBytes(StandardCharsets.UTF_8);
        // 1..127: never 0 (the receive buffer is zero-filled) and never a negative byte
        randomChar = (char) (new Random().nextInt(127) + 1);
        byte[] data = new byte[pwdBytes.length + 1 + ssidBytes.length];
        System.arraycopy(pwdBytes, 0, data, 0, pwdBytes.length);
        data[pwdBytes.length] = (byte) randomChar;
        System.arraycopy(ssidBytes, 0, data, pwdBytes.length + 1, ssidBytes.length);

        int total = data.length;
        // Only the low 8 bits of total go into the magic field, as two nibbles. For a total of 10
        // the nibbles are 0 and 0xA.
        int totalHigh = total >> 4 & 0xF;
        int ssidCrc = crc8(ssidBytes);
        int pwdLen = pwdBytes.length;
        // The CRC is taken over the password length as a single byte.
        int pwdLenCrc = crc8(new byte[]{(byte) pwdLen});
        // prefix field, then sequence field: groups of 4 data bytes, each after its CRC and index
        List<Integer> prefixSequence = new ArrayList<>();
        add(prefixSequence, 0x40 | (pwdLen >> 4 & 0xF), 0x50 | (pwdLen & 0xF),
                0x60 | (pwdLenCrc >> 4 & 0xF), 0x70 | (pwdLenCrc & 0xF));
        // The data goes out in groups of 4 bytes, and the last group may be shorter. A total of 10
        // gives groups of 4, 4 and 2.
        for (int index = 0; index * 4 < total; index++) {
            int length = Math.min(4, total - index * 4);
            byte[] group = new byte[length + 1];
            group[0] = (byte) index;
            System.arraycopy(data, index * 4, group, 1, length);
            // Only 7 CRC bits are sent, because 0x80 marks CRC and index values. The CRC covers
            // the index byte followed by the group's data.
            add(prefixSequence, 0x80 | (crc8(group) & 0x7F), 0x80 | index);
            for (int j = 1; j <= length; j++) {
                // 0x100 lifts every data byte above all control values, so the receiver can tell
                // data apart.
                add(prefixSequence, 0x100 | (group[j] & 0xFF));
            }
        }

        for (int round = 0; round < ROUNDS; round++) {
            for (int i = 0; i < GUIDE_TIMES; i++) {
                add(encodedData, 1, 2, 3, 4);
            }
            for (int i = 0; i < MAGIC_TIMES; i++) {
                // A high nibble of 0 is sent as 8, and the receiver reads 8 back as 0.
                add(encodedData, totalHigh == 0 ? 0x08 : totalHigh, 0x10 | (total & 0xF),
                        0x20 | (ssidCrc >> 4 & 0xF), 0x30 | (ssidCrc & 0xF));
            }
            for (int i = 0; i < PREFIX_SEQUENCE_TIMES; i++) {
                encodedData.addAll(prefixSequence);
            }
        }
    }

    private static void add(List<Integer> to, int... values) {
        for (int value : values) {
            to.add(value);
        }
    }

    /**
     * CRC-8/MAXIM: polynomial 0x31 bit-reversed (0x8C), initial value 0, no final XOR.
     */
    private static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * Returns the live list, so any change a caller makes alters this encoder's output.
     */
    public List<Integer> getEncodedData() {
        return encodedData;
    }

    public char getRandomChar() {
        return randomChar;
    }
}
