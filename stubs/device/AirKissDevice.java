// Stand-in for an AirKiss Wi-Fi device, which is not here. It binds ADDRESS:10000 (address
// reuse), decodes the SSID and password from the lengths of the packets it receives, prints
// them, answers the sender on port 10000 with [r, 6 MAC bytes, r, r, r, r] (r: the random byte
// it decoded), then closes. Run: java stubs/device/AirKissDevice.java ADDRESS MAC
// (MAC as 12 hex digits, colons allowed); tests call run(ADDRESS, MAC).
package device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AirKissDevice {

    private final int[] recent = new int[4];
    private int total = -1;
    private int ssidCrc = -1;
    private int pwdLen = -1;
    private final Map<Integer, byte[]> groups = new HashMap<>();
    private int pendingCrc = -1;
    private int groupCrc;
    private int groupIndex;
    private ByteArrayOutputStream group;

    public static void main(String[] args) throws IOException {
        run(args[0], args[1]);
    }

    /** Returns {ssid, password} as decoded, once the sender has been answered. */
    public static String[] run(String address, String mac) throws IOException {
        String hex = mac.replace(":", "");
        byte[] macBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            macBytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        AirKissDevice device = new AirKissDevice();
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(address, 10000));
            System.out.println("Device listening on " + address + ":10000");
            byte[] buffer = new byte[1500];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            byte[] data;
            do {
                packet.setLength(buffer.length);
                // This stub reads the payload lengths of datagrams sent to its own socket. A real
                // AirKiss device sniffs Wi-Fi frame lengths before it joins any network.
                socket.receive(packet);
                device.add(packet.getLength());
            } while ((data = device.decoded()) == null);

            byte r = data[device.pwdLen];
            String pwd = new String(data, 0, device.pwdLen, StandardCharsets.UTF_8);
            String ssid = new String(data, device.pwdLen + 1, device.total - device.pwdLen - 1, StandardCharsets.UTF_8);
            System.out.println("Device decoded SSID: " + ssid + ", password: " + pwd);
            byte[] reply = {r, macBytes[0], macBytes[1], macBytes[2], macBytes[3], macBytes[4], macBytes[5], r, r, r, r};
            // This stub answers the sender directly by unicast. A real AirKiss device broadcasts
            // its reply to UDP port 10000.
            socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), 10000));
            System.out.println("Device answered " + packet.getAddress().getHostAddress() + ":10000");
            return new String[]{ssid, pwd};
        }
    }

    private void add(int value) {
        System.arraycopy(recent, 1, recent, 0, 3);
        recent[3] = value;
        int a = recent[0] & 0xF, b = recent[1] & 0xF, c = recent[2] & 0xF, d = recent[3] & 0xF;
        if (highNibbles(0)) { // magic field: total length and SSID CRC; 8 stands for a high nibble of 0
            total = (a == 8 ? 0 : a) << 4 | b;
            ssidCrc = c << 4 | d;
        } else if (highNibbles(4) && crc8(new byte[]{(byte) (a << 4 | b)}) == (c << 4 | d)) { // prefix field
            pwdLen = a << 4 | b;
        }

        if (value >= 0x100) { // a data byte of the current group
            if (group != null) {
                group.write(value & 0xFF);
                if (group.size() == 4) {
                    endGroup();
                }
            }
            return;
        }
        endGroup(); // a shorter last group ends at the next value that is not data
        if (value >= 0x80 && pendingCrc < 0) {
            pendingCrc = value;
        } else if (value >= 0x80) { // CRC, then index: a group starts
            groupCrc = pendingCrc;
            groupIndex = value & 0x7F;
            group = new ByteArrayOutputStream();
            pendingCrc = -1;
        } else {
            pendingCrc = -1;
        }
    }

    private boolean highNibbles(int first) {
        for (int i = 0; i < 4; i++) {
            if (recent[i] >> 4 != first + i) {
                return false;
            }
        }
        return true;
    }

    private void endGroup() {
        if (group != null && group.size() > 0) {
            byte[] bytes = group.toByteArray();
            byte[] checked = new byte[bytes.length + 1];
            checked[0] = (byte) groupIndex;
            System.arraycopy(bytes, 0, checked, 1, bytes.length);
            if ((crc8(checked) & 0x7F) == (groupCrc & 0x7F)) {
                groups.put(groupIndex, bytes);
            }
        }
        group = null;
    }

    /** The whole data (password, random byte, SSID) once every part is in and checks out. */
    private byte[] decoded() {
        if (total < 0 || pwdLen < 0 || pwdLen >= total) {
            return null;
        }
        byte[] data = new byte[total];
        for (int index = 0; index * 4 < total; index++) {
            byte[] bytes = groups.get(index);
            if (bytes == null || bytes.length != Math.min(4, total - index * 4)) {
                return null;
            }
            System.arraycopy(bytes, 0, data, index * 4, bytes.length);
        }
        byte[] ssid = new byte[total - pwdLen - 1];
        System.arraycopy(data, pwdLen + 1, ssid, 0, ssid.length);
        return crc8(ssid) == ssidCrc ? data : null;
    }

    /** CRC-8/MAXIM: polynomial 0x8C (reflected), initial value 0, no final XOR. */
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
}
