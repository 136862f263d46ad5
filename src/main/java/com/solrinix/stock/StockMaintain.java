package com.solrinix.stock;

import com.solrinix.frame.client.EditPaneRoot;

import java.util.List;

/**
 * StockMaintain should be implemented by clients.
 *
 */
public interface StockMaintain {
/**
 * returns the stock information of a server.
 * @param serverID is a server that communicates to this client.
 */
Stock getStockCells(Object serverID);

/**
 * gets the information of a line.
 * @param serverID is a server that communicates to this client.
 */
List getLineCells(Object serverID, String lineID);

/**
 * updates a cell information and returns updated cell key. Returns null if not changed.
 */
String updateCell(Object conn, StockCell ca);

/**
 * gets a editor object on a cell.
 * @param serverID a serverID
 * @param cell a StockCell
 * {@link EditPaneRoot}
 */
EditPaneRoot getCellEditor(Object serverID, StockCell cell);
}
