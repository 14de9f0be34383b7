package com.telsafen.android.solitaires;

import java.util.Arrays;

public class BitStack {
	private static final String HEX = "0123456789ABCDEF";

	private byte[] data;
	private int size, pos;

	public BitStack() {
		data = new byte[64];
	}

	// Text form of toString(): bit count, ':', then the bytes in hex
	public BitStack(String s) {
		int i = s.indexOf(':');
		size = Integer.parseInt(s.substring(0, i));
		data = new byte[(size + 7) >> 3];
		for (int j = 0; j < data.length; j++)
			data[j] = (byte) ((HEX.indexOf(s.charAt(i + 1 + 2 * j)) << 4) | HEX.indexOf(s.charAt(i + 2 + 2 * j)));
	}

	public BitStack(byte[] b) {
		data = b;
		size = b.length << 3;
	}

	void add(boolean f) {
		if (size == data.length << 3)
			data = Arrays.copyOf(data, data.length * 2 + 8);
		if (f)
			data[size >> 3] |= 0x80 >> (size & 7);
		size++;
	}

	// The low 'bits' bits of value, the highest first
	void add(int value, int bits) {
		for (int i = bits - 1; i >= 0; i--)
			add(((value >> i) & 1) != 0);
	}

	// A flag, then the value in 'a' bits if it fits there, else in 'b' bits
	void add(int value, int a, int b) {
		boolean isLong = value >= 1 << a;
		add(isLong);
		add(value, isLong ? b : a);
	}

	public boolean getFlag() {
		if (pos >= size)
			throw new ArrayIndexOutOfBoundsException(pos);
		return (data[pos >> 3] & (0x80 >> (pos++ & 7))) != 0;
	}

	int getInt(int bits) {
		int result = 0;
		for (int i = 0; i < bits; i++)
			result = (result << 1) | (getFlag() ? 1 : 0);
		return result;
	}

	public int getInt(int a, int b) {
		return getInt(getFlag() ? b : a);
	}

	// 'a' bits; all of them set means the value goes on in 'b' more bits, added to it
	public int getIntF(int a, int b) {
		int result = getInt(a);
		return result == (1 << a) - 1 ? result + getInt(b) : result;
	}

	void ResetPos() {
		pos = 0;
	}

	boolean endOfStream() {
		return pos >= size;
	}

	boolean isEmpty() {
		return size == 0;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder().append(size).append(':');
		for (int i = 0; i < (size + 7) >> 3; i++)
			s.append(HEX.charAt((data[i] >> 4) & 15)).append(HEX.charAt(data[i] & 15));
		return s.toString();
	}
}
