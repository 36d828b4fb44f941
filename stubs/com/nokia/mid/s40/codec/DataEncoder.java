/*
 * Stand-in for the phone's com.nokia.mid.s40.codec.DataEncoder: builds a "Conv-BEB" message, the
 * layout the project's ConvBEBReader parses. An element is a 4-byte big-endian length L, a type
 * byte, a NUL-terminated name and its data (L counts all after itself); a 4-byte 0 closes the
 * innermost struct (14), group (15) or container array (16).
 */
package com.nokia.mid.s40.codec;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class DataEncoder {

	/** The bytes written so far; an open container array writes into its own buffer. */
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** For each open container: its type, and for an array its name and the parent buffer. */
	private final Vector open = new Vector();

	public DataEncoder(String format) {
	}

	/** Opens a struct (14), a group (15) or a container array (16) of named elements. */
	public void putStart(int tag, String name) {
		if (tag == 16) {
			open.addElement(new Object[] { new Integer(tag), name, out });
			out = new ByteArrayOutputStream();
		} else {
			header(tag, name, 0);
			open.addElement(new Object[] { new Integer(tag) });
		}
	}

	/**
	 * Closes the innermost container, which must be of type tag. An array's data is the type byte
	 * of its elements, the elements and the 0 end; an empty array has no data at all.
	 */
	public void putEnd(int tag, String name) {
		Object[] top = open.isEmpty() ? null : (Object[]) open.lastElement();
		if (top == null || ((Integer) top[0]).intValue() != tag)
			throw new IllegalStateException("putEnd(" + tag + ") does not match the open element");
		open.removeElementAt(open.size() - 1);
		if (tag != 16) {
			int32(0);
			return;
		}
		byte[] items = out.toByteArray();
		out = (ByteArrayOutputStream) top[2];
		if (items.length == 0) {
			header(16, (String) top[1], 0);
		} else {
			header(16, (String) top[1], 1 + items.length + 4);
			out.write(items[4]);
			out.write(items, 0, items.length);
			int32(0);
		}
	}

	/** Strings: 10 as UTF-8, 13 as 8-bit chars, each NUL-terminated; 11 as UTF-16BE ending in 00 00. */
	public void put(int tag, String name, String value) {
		if (value == null)
			value = "";
		byte[] bytes;
		int terminator = 1;
		try {
			if (tag == 11) {
				bytes = value.getBytes("UTF-16BE");
				terminator = 2;
			} else if (tag == 13) {
				bytes = value.getBytes("ISO-8859-1");
			} else {
				bytes = value.getBytes("UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
		header(tag, name, bytes.length + terminator);
		out.write(bytes, 0, bytes.length);
		for (int i = 0; i < terminator; i++)
			out.write(0);
	}

	/** A bool (0): one byte, 1 for true. */
	public void put(int tag, String name, boolean value) {
		header(tag, name, 1);
		out.write(value ? 1 : 0);
	}

	/**
	 * An integer, big-endian, in the width of its type: 1 byte for 1 and 2, 2 for 3 to 5, 4 for 6
	 * to 8, 8 for 9. Only the low bytes are written, so a negative short fits type 5.
	 */
	public void put(int tag, String name, long value) {
		int width = tag <= 2 ? 1 : tag <= 5 ? 2 : tag <= 8 ? 4 : 8;
		header(tag, name, width);
		for (int shift = (width - 1) * 8; shift >= 0; shift -= 8)
			out.write((int) (value >> shift) & 0xFF);
	}

	/** A packed array (16) of bytes (element type 1); an empty one has no data. */
	public void put(int tag, String name, byte[] value) {
		if (value.length == 0) {
			header(tag, name, 0);
		} else {
			header(tag, name, 1 + value.length);
			out.write(1);
			out.write(value, 0, value.length);
		}
	}

	public byte[] getData() {
		return out.toByteArray();
	}

	private void header(int tag, String name, int dataSize) {
		int32(1 + name.length() + 1 + dataSize);
		out.write(tag);
		for (int i = 0; i < name.length(); i++)
			out.write((byte) name.charAt(i));
		out.write(0);
	}

	private void int32(int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
