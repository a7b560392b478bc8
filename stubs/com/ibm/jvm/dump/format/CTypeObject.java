// Stand-in for the dump formatter host: a control block of a named type, its fields placed by the dump's "field" lines.
package com.ibm.jvm.dump.format;

public class CTypeObject {

  private final String type;
  private final long base;
  private final String path;
  private final long addr;
  private final DvAddressSpace as;

  public CTypeObject(String type, DvAddress addr, DvAddressSpace as) {
    this(type, addr.getAddressAsLong(), null, 0, as);
  }

  private CTypeObject(String type, long base, String path, long offset, DvAddressSpace as) {
    this.type = type;
    this.base = base;
    this.path = path;
    this.addr = base + offset;
    this.as = as;
  }

  /** The field at path (below this object's own path), or null when the dump declares none. */
  public CTypeObject getField(String field) {
    String full = null == path ? field : path + "." + field;
    Long offset = as.fields.get(type + " " + full);
    return null == offset ? null : new CTypeObject(type, base, full, offset, as);
  }

  public long getAddr() {
    return addr;
  }
}
