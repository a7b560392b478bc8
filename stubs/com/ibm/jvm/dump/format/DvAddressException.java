// Stand-in for the dump formatter host: thrown when an address lies outside the dump's memory.
package com.ibm.jvm.dump.format;

public class DvAddressException extends Exception {

  public DvAddressException(String message) {
    super(message);
  }
}
