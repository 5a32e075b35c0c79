/*
 * Tests MulticastDiscovery's search, parsing and decryption. The first test runs GatewayDevice in
 * a separate JVM and checks that the search stops once devices repeat and lists each device once.
 * The others use a group port no process sends to, a socket with scripted datagrams, direct calls
 * to process on the event thread, and a direct call to aesDecryptContent.
 */
package com.pelletra.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelletra.model.DeviceTableModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Every datagram of these tests stays on the loopback interface lo.
 */
class MulticastDiscoveryTest {

    private static final String MULTICAST_HOST = "236.1.6.8";

    @Test
    void searchListsEachAnnouncedDeviceOnce() throws Exception {
        // The relative stubs path resolves against the working directory, so the tests must run
        // from the project root; the child announces both devices through lo.
        Process device = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/GatewayDevice.java", "--interface", "lo",
                "00:11:22:33:44:55,192.168.1.10,1.0.2,GW-100",
                "66:77:88:99:AA:BB,192.168.1.11,2.1.0,GW-200")
                .redirectErrorStream(true)
                .start();
        try {
            // The stand-in prints one line as it starts announcing
            new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();

            DeviceTableModel model = new DeviceTableModel();
            // The third argument limits the search; assertions later in this test expect the
            // search to return before it runs out.
            MulticastDiscovery discovery = new MulticastDiscovery(model, new JButton(), 3000);
            long start = System.currentTimeMillis();
            // 16888 is the port GatewayDevice sends to without --server.
            try (MulticastSocket ms = new MulticastSocket(16888)) {
                discovery.searchDevice(List.of(NetworkInterface.getByName("lo")), ms, new InetSocketAddress(MULTICAST_HOST, 16888));
            }
            // The devices are announced round after round every 500 ms. Finishing within 3000 ms
            // shows the search ended when a device repeated instead of waiting out the limit.
            assertTrue(System.currentTimeMillis() - start < 3000, "search did not stop when a device repeated");

            // Published devices reach the model on the event thread
            long deadline = System.currentTimeMillis() + 3000;
            while (model.getRowCount() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // The model is read on the event thread because rows are added there.
            SwingUtilities.invokeAndWait(() -> {
                assertEquals(2, model.getRowCount());
                // The HashSet ignores row order. Each row Vector equals a List that holds the same
                // elements in order.
                assertEquals(Set.of(
                        List.of("00:11:22:33:44:55", "192.168.1.10", "1.0.2", "GW-100"),
                        List.of("66:77:88:99:AA:BB", "192.168.1.11", "2.1.0", "GW-200")),
                        new HashSet<>(model.getDataVector()));
            });
        } finally {
            device.destroy();
        }
    }

    @Test
    void searchWithNothingAnnouncingTimesOut() throws Exception {
        MulticastDiscovery discovery = new MulticastDiscovery(new DeviceTableModel(), new JButton(), 500);
        long start = System.currentTimeMillis();
        // Nothing sends to 16880 here, so the only way out of the search is the timeout.
        try (MulticastSocket ms = new MulticastSocket(16880)) {
            assertThrows(SocketTimeoutException.class, () -> discovery.searchDevice(
                    List.of(NetworkInterface.getByName("lo")), ms, new InetSocketAddress(MULTICAST_HOST, 16880)));
        }
        // The search must have waited at least the full 500 ms before throwing.
        assertTrue(System.currentTimeMillis() - start >= 500);
    }

    @Test
    void searchGoesOnPastDatagramsThatDoNotDecrypt() throws Exception {
        MulticastDiscovery discovery = new MulticastDiscovery(new DeviceTableModel(), new JButton(), 500);
        // The search must still reach the timeout, so neither the non-Base64 entry nor the string
        // that arrives twice may end it.
        Iterator<String> datagrams = List.of("not base64!", "AAAAAAA=", "AAAAAAA=").iterator();
        // An unbound socket whose receive hands out the scripted payloads and then times out, so
        // no network or interfaces are used.
        try (MulticastSocket ms = new MulticastSocket(null) {
            @Override
            public void receive(DatagramPacket p) throws java.io.IOException {
                if (!datagrams.hasNext()) {
                    throw new SocketTimeoutException();
                }
                p.setData(datagrams.next().getBytes(StandardCharsets.UTF_8));
            }
        }) {
            assertThrows(SocketTimeoutException.class, () -> discovery.searchDevice(
                    List.of(), ms, new InetSocketAddress(MULTICAST_HOST, 16888)));
        }
    }

    @Test
    void processSkipsEntriesThatAreNotDeviceJson() throws Exception {
        DeviceTableModel model = new DeviceTableModel();
        MulticastDiscovery discovery = new MulticastDiscovery(model, new JButton());
        // Only the third entry has all four fields. The empty string and the object with just a
        // MAC must be skipped without failing.
        SwingUtilities.invokeAndWait(() -> discovery.process(List.of("", "{\"mac\":\"00:11:22:33:44:55\"}",
                "{\"mac\":\"66:77:88:99:AA:BB\",\"ip\":\"192.168.1.11\",\"version\":\"2.1.0\",\"model\":\"GW-200\"}")));
        assertEquals(List.of(List.of("66:77:88:99:AA:BB", "192.168.1.11", "2.1.0", "GW-200")), List.copyOf(model.getDataVector()));
    }

    @Test
    void decryptGivesEmptyForContentThatIsNotWholeAesBlocks() {
        MulticastDiscovery discovery = new MulticastDiscovery(new DeviceTableModel(), new JButton());
        // Five bytes is not a multiple of the 16-byte AES block, so decryption yields an empty
        // string.
        assertEquals("", discovery.aesDecryptContent(Base64.getEncoder().encodeToString(new byte[5])));
    }
}
