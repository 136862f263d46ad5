/*
 * Builds an HTML detail message for a given device maker.
 */
package com.solrinix.stock;

/**
 * 生成html消息
 */
public interface DetailMessageFetch {
	public String getHTMLFormattedMessageFor(DeviceMaker stockComponent);
}
