/*
 * Holds the decoded serial values. The string constructor reports decoding failures as
 * InvalidSNException, and toString encodes the values again. The array is stored as given, without
 * checks.
 */
package com.bellano.archicad.studserialization;

public class SerialNumber {
	long[] values;

	public SerialNumber(long[] values) {
		this.values = values;
	}
	
	public SerialNumber(String s) throws InvalidSNException {
		try {
			this.values = SerialCodec.decode(s);
		} catch(InvalidSerialException ex) {
			throw new InvalidSNException() {};
		}
	}

	long[] getValues() {
		return values;
	}

	public String toString() {
		return SerialCodec.encode(values);
	}

	public static class InvalidSNException extends Exception {
	}

	public static class InvalidSerialException extends Exception {
	}
}
