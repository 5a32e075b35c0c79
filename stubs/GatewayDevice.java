/*
 * Stand-in for the gateway devices on the local network: hardware that these machines lack.
 * It announces the devices named on its command line as MulticastDiscovery expects them:
 * each one's JSON object, zero-padded to whole AES blocks, encrypted with AES/ECB/NoPadding
 * and Base64-encoded, one datagram each to the group 236.1.6.8, all of them in turn, round
 * after round until it is stopped. Time-to-live 0 keeps the datagrams on this machine.
 *
 * Usage: java stubs/GatewayDevice.java [--interface NAME] [--server] mac,ip,version,model ...
 *   --interface NAME  send through this network interface (lo for the tests)
 *   --server          send to the server-side port 16880 instead of 16888
 */

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GatewayDevice {

    private static final String MULTICAST_HOST = "236.1.6.8";
    private static final int MULTICAST_PORT = 16888;
    private static final int SERVER_MULTICAST_PORT = 16880;
    private static final long ROUND_INTERVAL_MILLIS = 500;

    public static void main(String[] args) throws Exception {
        String interfaceName = null;
        int port = MULTICAST_PORT;
        List<byte[]> announcements = new ArrayList<>();

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        byte[] digest = MessageDigest.getInstance("MD5").digest("<DEVICE_AES_KEY>".getBytes(StandardCharsets.UTF_8));
        String md5Key = HexFormat.of().withUpperCase().formatHex(digest);
        String key = md5Key.substring(md5Key.length() - cipher.getBlockSize());
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));

        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--interface")) {
                interfaceName = args[++i];
            } else if (args[i].equals("--server")) {
                port = SERVER_MULTICAST_PORT;
            } else {
                String[] device = args[i].split(",", 4);
                String json = String.format("{\"mac\":\"%s\",\"ip\":\"%s\",\"version\":\"%s\",\"model\":\"%s\"}",
                        (Object[]) device);
                byte[] plain = json.getBytes(StandardCharsets.UTF_8);
                int blocks = (plain.length + cipher.getBlockSize() - 1) / cipher.getBlockSize();
                byte[] encrypted = cipher.doFinal(Arrays.copyOf(plain, blocks * cipher.getBlockSize()));
                announcements.add(Base64.getEncoder().encode(encrypted));
            }
        }

        InetAddress group = InetAddress.getByName(MULTICAST_HOST);
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.setTimeToLive(0);
            if (interfaceName != null) {
                socket.setNetworkInterface(NetworkInterface.getByName(interfaceName));
            }
            System.out.println("Announcing " + announcements.size() + " devices to " + MULTICAST_HOST + ":" + port);
            while (true) {
                for (byte[] announcement : announcements) {
                    socket.send(new DatagramPacket(announcement, announcement.length, group, port));
                }
                Thread.sleep(ROUND_INTERVAL_MILLIS);
            }
        }
    }
}
