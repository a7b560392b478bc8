// Stand-in for the dump formatter host: the memory of a text dump, its regions read in the dump's byte order.
package com.ibm.jvm.dump.format;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class DvAddressSpace {

  final TreeMap<Long, byte[]> regions = new TreeMap<Long, byte[]>(); // start address -> bytes
  final Map<String, String> hints = new HashMap<String, String>();
  final Map<String, Long> fields = new LinkedHashMap<String, Long>(); // "type path" -> offset, in dump order
  final DvProcess process = new DvProcess();
  boolean bigEndian = true;
  int pointerSize = 4;

  public DvAddress createAddress(long address) {
    return new DvAddress(address);
  }

  public int pointerSize() {
    return pointerSize;
  }

  public DvProcess[] getProcesses() {
    return new DvProcess[] { process };
  }

  public byte readByte(DvAddress address) throws DvAddressException {
    return read(address.getAddressAsLong(), 1)[0];
  }

  public int readInt(DvAddress address) throws DvAddressException {
    return (int) readNumber(address.getAddressAsLong(), 4);
  }

  public long readLong(DvAddress address) throws DvAddressException {
    return readNumber(address.getAddressAsLong(), 8);
  }

  public DvAddress readPointer(DvAddress address) throws DvAddressException {
    return new DvAddress(readNumber(address.getAddressAsLong(), pointerSize));
  }

  public byte[] readBytes(DvAddress address, int n) throws DvAddressException {
    long addr = address.getAddressAsLong();
    Map.Entry<Long, byte[]> region = regionOf(addr);
    byte[] data = region.getValue();
    int offset = (int) (addr - region.getKey());
    byte[] result = new byte[Math.min(n, data.length - offset)];
    System.arraycopy(data, offset, result, 0, result.length);
    return result;
  }

  boolean contains(long addr) {
    Map.Entry<Long, byte[]> region = regions.floorEntry(addr);
    return region != null && addr - region.getKey() < region.getValue().length;
  }

  /** The n bytes at addr, all of which must lie in one region. */
  byte[] read(long addr, int n) throws DvAddressException {
    byte[] result = readBytes(new DvAddress(addr), n);
    if (result.length < n) {
      throw new DvAddressException("0x" + Long.toHexString(addr + result.length) + " is not in the dump");
    }
    return result;
  }

  void write(long addr, byte[] bytes) throws DvAddressException {
    Map.Entry<Long, byte[]> region = regionOf(addr);
    byte[] data = region.getValue();
    int offset = (int) (addr - region.getKey());
    if (offset + bytes.length > data.length) {
      throw new DvAddressException("0x" + Long.toHexString(addr) + " runs past the end of its region");
    }
    System.arraycopy(bytes, 0, data, offset, bytes.length);
  }

  void writeNumber(long addr, long value, int size) throws DvAddressException {
    byte[] bytes = new byte[size];
    for (int i = 0; i < size; i++) {
      bytes[bigEndian ? size - 1 - i : i] = (byte) (value >>> (8 * i));
    }
    write(addr, bytes);
  }

  private long readNumber(long addr, int size) throws DvAddressException {
    byte[] bytes = read(addr, size);
    long value = 0;
    for (int i = 0; i < size; i++) {
      value = (value << 8) | (bytes[bigEndian ? i : size - 1 - i] & 0xff);
    }
    return value;
  }

  private Map.Entry<Long, byte[]> regionOf(long addr) throws DvAddressException {
    if (!contains(addr)) {
      throw new DvAddressException("0x" + Long.toHexString(addr) + " is not in the dump");
    }
    return regions.floorEntry(addr);
  }
}
