/*
 * A serializable class with nothing beyond its fixed serial version.
 */
package com.solrinix.stock;

import java.io.Serializable;

/**
 * 服务器的库存信息，由StockMaintain.getStockCells返回。
 */
public class Stock implements Serializable {
	private static final long serialVersionUID = -8605105615032018001L;
}
