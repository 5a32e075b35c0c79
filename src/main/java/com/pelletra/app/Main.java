/*
 * Builds a fixed-size window holding one tab with a device table, Search and Exit buttons and a
 * progress bar, and runs a device search on demand. Search disables itself, makes the bar
 * indeterminate and starts a new MulticastDiscovery worker that shares the table's
 * DeviceTableModel; the worker clears and fills that model, then reports a progress of 100 and
 * re-enables the button. Double-clicking a row opens that row's column 1 value, which the worker
 * fills from the device's "ip" field, as an http address in the desktop browser. The constructor
 * relies on initComponents having run first, because it reads the table's model and the packed
 * size.
 */
package com.pelletra.app;

import com.pelletra.model.DeviceTableModel;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

/**
 * DeviceExplorer
 * Lists gateway devices found on the local network.
 *
 * Search Device using AES, Multicast
 *
 * UDP Multicast Address : 236.1.6.8
 * UDP Multicast Service Port : 16888
 * Server side Multicast Service Port : 16880
 *
 * Device response: Base64 encoded, AES encrypted UTF-8 JSON object
 * with at least the fields "mac", "ip", "version" and "model".
 */
public class Main extends JFrame {

    /**
     * The same model object the table displays; each search worker gets it, clears it and appends
     * one row per device found.
     */
    private final DeviceTableModel tableModel;

    public Main() {
        // Must come first: it creates jtDevice and installs the DeviceTableModel that the cast
        // below reads, and its pack() sets the preferred size used for centering.
        initComponents();
        ImageIcon imageIcon = new ImageIcon(Main.class.getResource("/META-INF/favicon.png"));
        super.setIconImage(imageIcon.getImage());

        // The cast holds because initComponents installs a DeviceTableModel on jtDevice; reading
        // it before initComponents would find jtDevice still null.
        this.tableModel = (DeviceTableModel) jtDevice.getModel();

        // Centers the window on the screen using the content pane's preferred size, e.g. a
        // 1920x1080 screen and a 600x300 pane give a location of (660, 390).
        Dimension dimScreen = super.getToolkit().getScreenSize();
        Dimension dimForm = super.getContentPane().getPreferredSize();
        super.setLocation((dimScreen.width - dimForm.width) / 2, (dimScreen.height - dimForm.height) / 2);
    }

    /**
     * Creates every component field, wires the mouse and button listeners, and nests three
     * GroupLayouts: table in the titled panel, panel plus buttons and progress bar in the tab, tab
     * in the frame.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jtpContent = new JTabbedPane();
        jpDeviceExplorer = new JPanel();
        jpDevice = new JPanel();
        jScrollPane2 = new JScrollPane();
        jtDevice = new JTable();
        jpbSearch = new JProgressBar();
        jbExit = new JButton();
        jbSearch = new JButton();

        // Closing the window ends the JVM just as the Exit button does, so a search still running
        // is stopped with it.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Device Explorer");
        setResizable(false);

        jpDeviceExplorer.setRequestFocusEnabled(false);

        jpDevice.setBorder(BorderFactory.createTitledBorder("Gateway Device"));

        // The table starts empty; its columns and rows come only from DeviceTableModel and the
        // worker's process step.
        jtDevice.setModel(new DeviceTableModel());

        jtDevice.addMouseListener(
                new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jtDeviceMouseClicked(evt);
            }
        });

        jScrollPane2.setViewportView(jtDevice);

        GroupLayout jpDeviceLayout = new GroupLayout(jpDevice);
        jpDevice.setLayout(jpDeviceLayout);
        jpDeviceLayout.setHorizontalGroup(
                jpDeviceLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jpDeviceLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 563, Short.MAX_VALUE)
                        .addContainerGap()));
        jpDeviceLayout.setVerticalGroup(
                jpDeviceLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jpDeviceLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 159, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        jbExit.setText("Exit");
        jbExit.addActionListener(
                new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jbExitActionPerformed(evt);
            }
        });

        jbSearch.setText("Search");
        jbSearch.addActionListener(
                new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jbSearchActionPerformed(evt);
            }
        });

        GroupLayout jpDeviceExplorerLayout = new GroupLayout(jpDeviceExplorer);
        jpDeviceExplorer.setLayout(jpDeviceExplorerLayout);
        jpDeviceExplorerLayout.setHorizontalGroup(
                jpDeviceExplorerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jpDeviceExplorerLayout.createSequentialGroup()
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jbSearch)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jbExit)
                        .addGap(12, 12, 12))
                .addGroup(jpDeviceExplorerLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jpDeviceExplorerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jpDevice, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jpbSearch, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap()));
        jpDeviceExplorerLayout.setVerticalGroup(
                jpDeviceExplorerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jpDeviceExplorerLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jpDevice, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jpDeviceExplorerLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jbSearch)
                                .addComponent(jbExit))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jpbSearch, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        jpDevice.getAccessibleContext().setAccessibleName("Gateway Device");

        jtpContent.addTab("Device Explorer", jpDeviceExplorer);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jtpContent)
                        .addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jtpContent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        // Sizes the frame to its preferred layout; since resizing is off, this is the final window
        // size.
        pack();
    }

    private void jbExitActionPerformed(ActionEvent evt) {
        System.exit(0);
    }

    /**
     * Only a double click acts; getSelectedRow gives the row the first click selected.
     */
    private void jtDeviceMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            JTable source = (JTable) evt.getSource();
            int row = source.getSelectedRow();

            // Where the desktop API is missing, a double click does nothing.
            if (Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().browse(URI.create("http://" + source.getModel().getValueAt(row, 1)));
                } catch (IOException ex) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Each click builds a new worker, as a SwingWorker runs only once.
     */
    private void jbSearchActionPerformed(ActionEvent evt) {
        // Stays disabled until the worker's done() re-enables it, so only one search runs at a
        // time.
        jbSearch.setEnabled(false);

        // The bar keeps moving until the first "progress" event; the worker only reports progress
        // in done(), so it jumps straight to 100 when the search ends.
        jpbSearch.setIndeterminate(true);

        MulticastDiscovery md = new MulticastDiscovery(tableModel, jbSearch);
        // SwingWorker fires property changes on the event thread, so the listener may update the
        // bar directly.
        md.addPropertyChangeListener(pce -> {
            if (pce.getPropertyName().equals("progress")) {
                jpbSearch.setIndeterminate(false);
                jpbSearch.setValue((Integer) pce.getNewValue());
            }
        });
        // Runs doInBackground on a worker thread and returns at once, leaving the event thread
        // free to repaint.
        md.execute();
    }

    /**
     * The look and feel is set before any component exists so all of them pick it up; if it fails,
     * the error is logged and the default look remains.
     */
    public static void main(String args[]) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The frame is built and shown on the event thread, as Swing components require.
        EventQueue.invokeLater(() -> new Main().setVisible(true)
        );
    }

    /**
     * Component fields created and laid out in initComponents; only jtDevice, jbSearch and
     * jpbSearch are used after setup.
     */
    private JScrollPane jScrollPane2;
    private JButton jbExit;
    private JButton jbSearch;
    private JPanel jpDevice;
    private JPanel jpDeviceExplorer;
    private JProgressBar jpbSearch;
    private JTable jtDevice;
    private JTabbedPane jtpContent;
}
