// Stand-in for the dump formatter host: a thread listed by a "thread" line of the text dump.
package com.ibm.jvm.dump.format;

public class DvThread {

  private final String id;
  private final boolean java;
  private final DvAddress ee;
  final String name;

  DvThread(String id, boolean java, long ee, String name) {
    this.id = id;
    this.java = java;
    this.ee = new DvAddress(ee);
    this.name = name;
  }

  public String id() {
    return id;
  }

  public boolean isJava() {
    return java;
  }

  public DvAddress eeAddress() {
    return ee;
  }

  public String toString() {
    return "thread 0x" + id + " \"" + name + "\"";
  }
}
