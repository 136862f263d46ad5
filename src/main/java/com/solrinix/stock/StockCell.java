/*
 * A stock cell identified solely by its key string, which also drives equals, hashCode and
 * toString. A static helper splits a key into row, column and layer.
 */
package com.solrinix.stock;

import java.io.Serializable;

/**
 * 库位。以排号、列号、层号依次相连的库位号为键，如 010203。
 */
public class StockCell implements Serializable {
	private static final long serialVersionUID = -8605105615032017001L;
	private final String key;

	public StockCell(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * 把库位号拆分为排、列、层，依次放入store[0..2]。
	 * 列号、层号各占库位号长度的三分之一(取整)，其余为排号。
	 */
	public static void fetchLineColumnLayer(String key, String[] store) {
		// For example, "010203" has len 6 and part 2, giving "01", "02", "03". "1234567" has part
		// 2, giving "123", "45", "67". A key shorter than 3 gives an empty column and layer. store
		// must hold at least 3 slots.
		int len = key.length();
		int part = len / 3;
		store[0] = key.substring(0, len - 2 * part);
		store[1] = key.substring(len - 2 * part, len - part);
		store[2] = key.substring(len - part);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StockCell && key.equals(((StockCell) obj).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
