package com.bellano.archicad.studserialization;

public class SerialNumber {

  private long[] values;

  /**
   * Constructor for SerialNumber.
   */
  public SerialNumber(long[] values) {
    super();
    this.values = values;
  }

  public SerialNumber(String s) throws SerialNumber$InvalidSNException {
    try {
      values = SerialCodec.decode(s);
    } catch (SerialFormatException e) {
      throw new SerialNumber$InvalidSNException();
    }
  }

  final long[] getValues() {
    return values;
  }

  public String toString() {
    return SerialCodec.encode(values);
  }
}
