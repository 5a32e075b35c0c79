/*
 * Listens on a multicast group for device messages, decrypts each datagram, and turns each
 * distinct plaintext into a table row; this class sends nothing, it only receives. doInBackground
 * picks the usable IPv4 multicast interfaces, clears the shared table model on the event thread,
 * then listens first on the server port and then on the other port, each with its own socket.
 * searchDevice joins the group on every chosen interface and publishes plaintexts until one
 * repeats or a receive times out; process, on the event thread, parses each one as JSON into a
 * row. done reports progress 100 and re-enables the button that started the search.
 */
package com.pelletra.app;

import com.pelletra.model.DeviceTableModel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.json.JSONException;
import org.json.JSONObject;

public class MulticastDiscovery extends SwingWorker<Void, String> {

    private MulticastDiscovery() {
    }

    public MulticastDiscovery(DeviceTableModel model, JButton source) {
        this(model, source, 3000);
    }

    /**
     * time is the socket timeout in milliseconds for each single receive, not for a whole pass;
     * the two-argument constructor passes 3000.
     */
    public MulticastDiscovery(DeviceTableModel model, JButton source, int time) {
        super();
        this.model = model;
        this.source = source;
        this.time = time;

        try {
            this.multicastGroup = InetAddress.getByName(MULTICAST_HOST);
        } catch (UnknownHostException ex) {
            Logger.getLogger(MulticastDiscovery.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }

        // Both addresses share the group and differ only in port: one is used for the first pass,
        // the other for the second.
        this.multicastInetSocketAddress = new InetSocketAddress(this.multicastGroup, MULTICAST_PORT);
        this.serverMulticastInetSocketAddress = new InetSocketAddress(this.multicastGroup, SERVER_MULTICAST_PORT);
    }

    private static final String MULTICAST_HOST = "236.1.6.8";
    private static final int MULTICAST_PORT = 16888;
    private static final int SERVER_MULTICAST_PORT = 16880;

    private InetAddress multicastGroup;
    private InetSocketAddress multicastInetSocketAddress;
    private InetSocketAddress serverMulticastInetSocketAddress;

    private Selector selector;

    private DeviceTableModel model;
    private JButton source;

    private int time;

    /**
     * Base64-decodes the text, decrypts it with AES in ECB mode without padding, and returns the
     * UTF-8 plaintext trimmed; any failure is logged and yields an empty string, which
     * searchDevice skips.
     */
    public String aesDecryptContent(String content) {
        String originKey = "<DEVICE_AES_KEY>";
        String resultContent = "";

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(originKey.getBytes(StandardCharsets.UTF_8));

            // Upper-case hex string of the MD5 digest; its last block-size characters form the AES key
            String md5Key = IntStream.range(0, digest.length)
                    .mapToObj(i -> String.format("%02X", 0xff & digest[i]))
                    .collect(Collectors.joining(""));

            // The MD5 digest is 16 bytes, so the hex string is 32 characters; the AES block size
            // is 16, so the key is hex characters 16 to 31, whose 16 UTF-8 bytes make an AES-128
            // key.
            String key = md5Key.substring(md5Key.length() - cipher.getBlockSize());

            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            // With NoPadding the decoded length must be a multiple of 16, e.g. 48 bytes pass while
            // 50 throw IllegalBlockSizeException; bad Base64 throws IllegalArgumentException, both
            // caught below.
            byte[] b = cipher.doFinal(Base64.getDecoder().decode(content));
            // trim also strips trailing NUL and other control characters left in the last block.
            resultContent = Objects.isNull(b) ? "" : new String(b, StandardCharsets.UTF_8).trim();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | IllegalArgumentException ex) {
            Logger.getLogger(MulticastDiscovery.class.getName()).log(Level.SEVERE, null, ex);
        }

        return resultContent;
    }

    /**
     * A join failure escapes the forEach as UncheckedIOException, which the IOException catch in
     * doInBackground does not handle, so the worker ends and done() still runs.
     */
    public void searchDevice(List<NetworkInterface> networkInterface, MulticastSocket ms, SocketAddress socketAddress) throws IOException {
        HashSet<String> gatewaySet = new HashSet<>();

        System.err.println("socketAddress = " + socketAddress);

        networkInterface.forEach(ni -> {
            try {
                ms.joinGroup(socketAddress, ni);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });

        ms.setSoTimeout(this.time);
        // One 1024-byte buffer is reused for every packet; reading only dp.getLength() bytes keeps
        // leftover bytes from a longer earlier packet out of the text.
        byte b[] = new byte[1024];

        // Stops once a device answers a second time or the receive times out
        while (!isCancelled()) {
            DatagramPacket dp = new DatagramPacket(b, b.length);
            // When nothing arrives within time milliseconds this throws SocketTimeoutException,
            // leaving the method before the leave loop; doInBackground logs it and closes the
            // socket.
            ms.receive(dp);

            String recv = this.aesDecryptContent(new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8));

            if (recv.isEmpty()) {
                continue;
            }

            // Messages A, B, A publish A and B and stop at the second A; the set is local to one
            // call, so a device heard on both ports is published once per port.
            if (gatewaySet.contains(recv)) {
                break;
            }

            gatewaySet.add(recv);
            // Queues the plaintext for process, which Swing runs later on the event thread,
            // possibly with several plaintexts batched together.
            publish(recv);
        }

        networkInterface.forEach(ni -> {
            try {
                ms.leaveGroup(socketAddress, ni);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
    }

    @Override
    protected Void doInBackground() throws Exception {
        // Keeps interfaces that have at least one IPv4 address, are up, are neither loopback nor
        // virtual, and support multicast.
        List<NetworkInterface> multicastNetworkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces())
                .stream()
                .filter(ni -> {
                    try {
                        boolean isIPv4 = Collections.list(ni.getInetAddresses()).stream()
                                .filter(ia -> ia instanceof Inet4Address)
                                .collect(Collectors.toList())
                                .size() > 0;

                        return isIPv4 && !ni.isLoopback() && !ni.isVirtual() && ni.isUp() && ni.supportsMulticast();
                    } catch (SocketException ex) {
                        throw new UncheckedIOException(ex);
                    }
                })
                .collect(Collectors.toList());

        // Clears the old rows on the event thread and waits, so the clear finishes before any new
        // row is published.
        SwingUtilities.invokeAndWait(() -> this.model.setRowCount(0));

        // The server port is listened on first; its socket is closed before the second pass opens
        // its own on the other port.
        try (MulticastSocket ms = new MulticastSocket(SERVER_MULTICAST_PORT)) {
            searchDevice(multicastNetworkInterfaceList, ms, this.serverMulticastInetSocketAddress);
        } catch (IOException ex) {
            Logger.getLogger(MulticastDiscovery.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }

        try (MulticastSocket ms = new MulticastSocket(MULTICAST_PORT)) {
            searchDevice(multicastNetworkInterfaceList, ms, this.multicastInetSocketAddress);
        } catch (IOException ex) {
            Logger.getLogger(MulticastDiscovery.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }

        return null;
    }

    @Override
    protected void process(List<String> device) {
        for (String jsonString : device) {
            if (isCancelled()) {
                break;
            }
            
            try {
                JSONObject json = new JSONObject(jsonString);
                // The column order mac, ip, version, model is what Main relies on when it reads
                // column 1 as the host; a message missing any of these fields throws JSONException
                // and gets no row.
                this.model.addRow(new Object[]{json.get("mac"), json.get("ip"), json.get("version"), json.get("model")});
            } catch (JSONException ex) {
                Logger.getLogger(MulticastDiscovery.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    @Override
    protected void done() {
        // Raising progress from 0 to 100 fires the "progress" event that takes Main's bar out of
        // indeterminate mode and fills it.
        setProgress(100);
        source.setEnabled(true);
    }
}
