/*
 * Stand-in for the phone's com.nokia.mid.s40.codec.DataDecoder: reads a "Conv-BEB" message, the
 * layout the project's ConvBEBWriter writes (see DataEncoder). Every getter checks the type of the
 * next element and throws IOException on a mismatch, on truncated data or on a missing end.
 */
package com.nokia.mid.s40.codec;

import java.io.IOException;
import java.util.Vector;

public class DataDecoder {

	private final byte[] data;
	private int pos;
	private final int limit;

	/**
	 * For each open container its type; an empty array (no data) is marked with a negative type,
	 * and its end is not in the data.
	 */
	private final Vector open = new Vector();

	public DataDecoder(String format, byte[] data, int offset, int length) {
		this.data = data;
		this.pos = offset;
		this.limit = offset + length;
	}

	/** Enters a struct (14), group (15) or container array (16) of named elements. */
	public void getStart(int tag) throws IOException {
		int size = next(tag);
		if (tag == 16 && size == 0) {
			open.addElement(new Integer(-16));
		} else {
			if (tag == 16)
				pos++; // the type byte of the elements
			open.addElement(new Integer(tag));
		}
	}

	/** Leaves the innermost container, which must be of type tag. */
	public void getEnd(int tag) throws IOException {
		int top = open.isEmpty() ? 0 : ((Integer) open.lastElement()).intValue();
		if (top != tag && top != -tag)
			throw new IOException("No open element of type " + tag);
		if (top > 0) {
			if (length() != 0)
				throw new IOException("End of element " + tag + " expected");
			pos += 4;
		}
		open.removeElementAt(open.size() - 1);
	}

	/** Strings: 10 and 12 are UTF-8, 13 8-bit chars, 11 UTF-16BE. */
	public String getString(int tag) throws IOException {
		int size = next(tag);
		int terminator = tag == 11 ? 2 : 1;
		if (size < terminator)
			throw new IOException("Bad string");
		String value = new String(data, pos, size - terminator, tag == 11 ? "UTF-16BE" : tag == 13 ? "ISO-8859-1" : "UTF-8");
		pos += size;
		return value;
	}

	/** Integers: 2 and 5 and 7 unsigned, 1, 4, 6 and 9 signed. */
	public long getInteger(int tag) throws IOException {
		int size = next(tag);
		if (size < 1 || size > 8)
			throw new IOException("Bad integer");
		long value = 0;
		for (int i = 0; i < size; i++)
			value = value << 8 | data[pos + i] & 0xFF;
		pos += size;
		if (tag == 1 || tag == 4 || tag == 6)
			value = value << (64 - 8 * size) >> (64 - 8 * size);
		return value;
	}

	public boolean getBoolean() throws IOException {
		int size = next(0);
		if (size < 1)
			throw new IOException("Bad boolean");
		boolean value = data[pos] != 0;
		pos += size;
		return value;
	}

	/** A packed array (16) of bytes; an empty array gives byte[0]. */
	public byte[] getByteArray() throws IOException {
		int size = next(16);
		byte[] value = new byte[size == 0 ? 0 : size - 1];
		if (size > 0) {
			if (data[pos] != 1 && data[pos] != 2)
				throw new IOException("Not a byte array");
			System.arraycopy(data, pos + 1, value, 0, value.length);
		}
		pos += size;
		return value;
	}

	/**
	 * The type of the next element; at the end of a container the type of that container, and -1
	 * at the end of the data or on bad data.
	 */
	public int getType() {
		try {
			if (atEnd())
				return open.isEmpty() ? -1 : Math.abs(((Integer) open.lastElement()).intValue());
			return pos + 5 <= limit ? data[pos + 4] : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	/** The name of the next element. */
	public String getName() throws IOException {
		if (atEnd())
			throw new IOException("No element");
		int start = pos + 5;
		int end = start;
		while (end < limit && data[end] != 0)
			end++;
		if (end >= limit)
			throw new IOException("Truncated data");
		return new String(data, start, end - start, "ISO-8859-1");
	}

	/** Whether the open container holds another element. */
	public boolean listHasMoreItems() throws IOException {
		return !atEnd();
	}

	/** Whether the next thing is the end of the open container (or of the data). */
	private boolean atEnd() throws IOException {
		if (!open.isEmpty() && ((Integer) open.lastElement()).intValue() < 0)
			return true;
		if (pos == limit)
			return true;
		return length() == 0;
	}

	private int length() throws IOException {
		if (pos + 4 > limit)
			throw new IOException("Truncated data");
		return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
	}

	/**
	 * Reads the header of the next element, which must be of type tag, and returns the size of its
	 * data, which starts at pos.
	 */
	private int next(int tag) throws IOException {
		if (atEnd())
			throw new IOException("Element of type " + tag + " expected, found the end");
		int length = length();
		if (length < 2 || length > limit - pos - 4)
			throw new IOException("Bad element length");
		if (data[pos + 4] != tag)
			throw new IOException("Element of type " + tag + " expected, found type " + data[pos + 4]);
		int elementEnd = pos + 4 + length;
		int end = pos + 5;
		while (end < elementEnd && data[end] != 0)
			end++;
		if (end == elementEnd)
			throw new IOException("Bad element name");
		int size = elementEnd - end - 1;
		pos = end + 1;
		return size;
	}
}
