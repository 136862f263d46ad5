/*
 * Hands out decreasing negative numbers and keeps the sequence position in a 12-byte file: an
 * 8-byte big-endian timestamp followed by a 4-byte big-endian int. The constructor restores the
 * counter from that file, optionally only when the timestamp falls on today's date, and
 * storeNoIntoFile writes it back. nextNeg is synchronized so calls from several threads do not
 * interleave.
 */
package com.solrinix.stock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;


public final class InstNoGenerator {
	/**
	 * Next number to return, left at -1 when the file is missing, unreadable or from another day.
	 */
	private int negNo = -1;
	private final File noFile;
	private final int min;

	public InstNoGenerator() {
		this(Integer.MIN_VALUE, true);
	}

	public InstNoGenerator(int min, boolean renewFirstForEveryday) {
		this(new File("WMCS_instNo.ser"), min, renewFirstForEveryday);
	}

	public InstNoGenerator(File noFile, int min, boolean renewFirstForEveryday) {
		this.min = min;
		this.noFile = noFile;
		if (noFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(noFile);
				byte[] bs = new byte[Math.min(12, fis.available())];
				fis.read(bs);
				Calendar lastDate = null;
				Calendar today = null;
				if (renewFirstForEveryday) {
					today = Calendar.getInstance();
					lastDate = (Calendar) today.clone();
					lastDate.setTime(new Date(getLong(bs, 0)));
				}
				// With daily renewal on, the saved counter is kept only if both the day of year
				// and the year match today.
				if (!renewFirstForEveryday
						|| (Calendar.getInstance().get(
								Calendar.DAY_OF_YEAR) == lastDate
										.get(Calendar.DAY_OF_YEAR) && today.get(Calendar.YEAR) == lastDate.get(Calendar.YEAR))) {
					this.negNo = getInt(bs, 8);

					if(negNo >= 0){
						// A stored 0 becomes -1 and a positive n becomes -n, and a file shorter
						// than 12 bytes yields 0 here, hence -1.
						negNo = (negNo == 0) ? -1 : -negNo;
					}
				}
			} catch (IOException e) {
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	public synchronized int nextNeg() {
		// Example with min -3 and negNo -3: this call returns -3. The next call sees -4 below min,
		// resets to -1, returns -1 and leaves -2.
		int nwNo = negNo--;
		if (nwNo < min) {
			negNo = -1;
			nwNo = negNo--;
		}
		return nwNo;
	}

	long getLong(byte[] longBytes, int start) {
		return ((long) getInt(longBytes, 0) << 32)
				+ (getInt(longBytes, 4) & 0xFFFFFFFFL);
	}

	/**
	 * Returns 0 when fewer than four bytes remain from start; bytes 00 00 01 02 give 258.
	 */
	int getInt(byte[] intBytes, int start) {
		if (intBytes.length - start < 4)
			return 0;
		return ((intBytes[start] & 0xFF) << 24)
				+ ((intBytes[start + 1] & 0xFF) << 16)
				+ ((intBytes[start + 2] & 0xFF) << 8)
				+ ((intBytes[start + 3] & 0xFF));
	}

	byte[] getBytes(long value) {
		byte[] bs = new byte[8];
		bs[0] = (byte) (value >>> 56);
		bs[1] = (byte) (value >>> 48);
		bs[2] = (byte) (value >>> 40);
		bs[3] = (byte) (value >>> 32);
		bs[4] = (byte) (value >>> 24);
		bs[5] = (byte) (value >>> 16);
		bs[6] = (byte) (value >>> 8);
		bs[7] = (byte) (value);
		return bs;
	}

	byte[] getBytes(int value) {
		byte[] bs = new byte[4];
		bs[0] = (byte) (value >>> 24);
		bs[1] = (byte) (value >>> 16);
		bs[2] = (byte) (value >>> 8);
		bs[3] = (byte) (value);
		return bs;
	}

	public void storeNoIntoFile() {
		FileOutputStream saveNoStream = null;
		try {
			if (!noFile.exists())
				noFile.createNewFile();
			saveNoStream = new FileOutputStream(noFile);
			saveNoStream
					.write(getBytes(Calendar.getInstance().getTime().getTime()));
			// Saves one below the current counter, after the current time in milliseconds, and the
			// constructor reads both back.
			saveNoStream.write(getBytes(negNo - 1));
		} catch (IOException e) {
		} finally {
			if (saveNoStream != null) {
				try {
					saveNoStream.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
