// Stand-in for the dump formatter host: an address in the dump.
package com.ibm.jvm.dump.format;

public class DvAddress {

  private final long address;

  public DvAddress(long address) {
    this.address = address;
  }

  public long getAddressAsLong() {
    return address;
  }
}
