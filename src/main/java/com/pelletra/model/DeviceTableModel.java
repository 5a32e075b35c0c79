package com.pelletra.model;

import javax.swing.table.DefaultTableModel;

/**
 * Rows of the gateway devices found by a search: MAC, IP, version and model.
 */
public class DeviceTableModel extends DefaultTableModel {

    public DeviceTableModel() {
        super(new Object[]{"MAC", "IP", "Version", "Model"}, 0);
    }
}
