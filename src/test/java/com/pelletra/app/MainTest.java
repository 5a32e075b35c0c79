/*
 * Checks that opening the main window on the Swing event thread shows a window titled "Device
 * Explorer" whose content holds a table backed by an empty four-column DeviceTableModel. A
 * recursive search finds that table wherever it sits in the component tree.
 */
package com.pelletra.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.pelletra.model.DeviceTableModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startOpensDeviceExplorerWithEmptyDeviceTable() throws Exception {
        // Swing components should be created and queried on the event thread, so the whole check
        // runs there and the caller waits for it.
        EventQueue.invokeAndWait(() -> {
            Main main = new Main();
            main.setVisible(true);
            try {
                assertEquals("Device Explorer", main.getTitle());
                DeviceTableModel model = assertInstanceOf(DeviceTableModel.class, findTable(main.getContentPane()).getModel());
                assertEquals(4, model.getColumnCount());
                assertEquals(0, model.getRowCount());
            } finally {
                // Dispose in finally so the window is released even when an assertion fails.
                main.dispose();
            }
        });
    }

    /**
     * Depth-first search of the component tree that returns the first JTable found, or null when
     * no descendant is a table.
     */
    private static JTable findTable(Container container) {
        for (Component child : container.getComponents()) {
            JTable table = child instanceof JTable ? (JTable) child
                    : child instanceof Container ? findTable((Container) child) : null;
            if (table != null) {
                return table;
            }
        }
        return null;
    }
}
