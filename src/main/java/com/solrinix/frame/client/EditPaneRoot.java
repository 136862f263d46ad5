package com.solrinix.frame.client;

import javax.swing.JPanel;

/**
 * 库位编辑面板的根，由客户程序填充(见StockMaintain.getCellEditor)。
 */
public class EditPaneRoot extends JPanel {
}
