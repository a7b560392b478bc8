// Stand-in for the dump formatter host: its helper calls, done on the text dump that DvDump loads.
package com.ibm.jvm.dump.format;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class DvUtils {

  /** Trace lines go to standard error when the system property DvTrace is set. */
  public static void writetoTrace(String text) {
    if (null != System.getProperty("DvTrace")) {
      System.err.println(text);
    }
  }

  public static void trace(String msg, int level, boolean show) {
    if (show) {
      System.out.println(msg);
    }
  }

  /** "A" the address space, "P" the process, "T" the current thread (the first one of the dump). */
  public static Object getAPT(DvDump dump, String which) {
    if (which.equals("A")) {
      return dump.space;
    }
    DvProcess process = dump.space.process;
    return which.equals("P") ? process : process.getThreads()[0];
  }

  public static String getJVMHint(DvAddressSpace as, String name) {
    return as.hints.get(name);
  }

  public static DvAddressSpace jvmFromThreadId(String id) {
    return DvConsole.theDump.space;
  }

  public static long jvmFromExecenv(DvAddressSpace as, DvAddress ee) {
    try {
      return as.readPointer(as.createAddress(getFieldAddress(ee.getAddressAsLong(), new String[] { "execenv", "jvm" }, as)))
          .getAddressAsLong();
    } catch (DvAddressException e) {
      return 0;
    }
  }

  public static boolean isInGC(CTypeObject jvm, DvAddressSpace as) {
    return jvmFlag(jvm, "inGC", as);
  }

  public static boolean isResettable(CTypeObject jvm, DvAddressSpace as) {
    return jvmFlag(jvm, "resettable", as);
  }

  public static boolean isInResetGC(CTypeObject jvm, DvAddressSpace as) {
    return jvmFlag(jvm, "inResetGC", as);
  }

  private static boolean jvmFlag(CTypeObject jvm, String field, DvAddressSpace as) {
    CTypeObject flag = jvm.getField(field);
    try {
      return null != flag && 0 != as.readInt(as.createAddress(flag.getAddr()));
    } catch (DvAddressException e) {
      return false;
    }
  }

  public static boolean threadWithinCurrentJVM(DvThread thread) {
    return Arrays.asList(DvConsole.theDump.space.process.getThreads()).contains(thread);
  }

  public static String getThreadName(DvThread thread, DvAddressSpace as) {
    return thread.name;
  }

  public static boolean is64BitSystem(int architecture) {
    return 0 != (architecture & DvDump.ARCH_64BIT);
  }

  public static boolean isBigEndian(int architecture) {
    return 0 != (architecture & DvDump.ARCH_BIG_ENDIAN);
  }

  public static boolean checkAddressInDump(DvAddress address, DvAddressSpace as) {
    return as.contains(address.getAddressAsLong());
  }

  public static long hexToLong(String text) {
    if (null == text) {
      return 0;
    }
    return Long.parseUnsignedLong(text.startsWith("0x") || text.startsWith("0X") ? text.substring(2) : text, 16);
  }

  /** addr plus the offset of the field {type, name}. */
  public static long getFieldAddress(long addr, String[] typeAndField, DvAddressSpace as) throws DvAddressException {
    Long offset = as.fields.get(typeAndField[0] + " " + typeAndField[1]);
    if (null == offset) {
      throw new DvAddressException("no field " + typeAndField[1] + " in " + typeAndField[0]);
    }
    return addr + offset;
  }

  public static long getPtrFromPtr(DvDump dump, DvAddressSpace as, long addr) throws DvAddressException {
    return as.readPointer(as.createAddress(addr)).getAddressAsLong();
  }

  public static String getStringFromBytes(byte[] bytes) {
    int end = 0;
    while (end < bytes.length && 0 != bytes[end]) {
      end++;
    }
    return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
  }

  public static String getStringFromAddress(long addr, int max) {
    DvAddressSpace as = DvConsole.theDump.space;
    try {
      return getStringFromBytes(as.readBytes(as.createAddress(addr), max));
    } catch (DvAddressException e) {
      return "";
    }
  }

  /** True when name matches a filter without '!' (or there is none) and matches no '!' filter. */
  public static boolean filtrate(String name, Vector filters) {
    boolean wanted = false;
    boolean anyWanted = false;
    for (int i = 0; i < filters.size(); i++) {
      String filter = (String) filters.get(i);
      if (filter.startsWith("!")) {
        if (matches(name, filter.substring(1))) {
          return false;
        }
      } else {
        anyWanted = true;
        wanted |= matches(name, filter);
      }
    }
    return wanted || !anyWanted;
  }

  // '*' at the start or end of a filter stands for any run of characters
  private static boolean matches(String name, String filter) {
    boolean anyStart = filter.startsWith("*");
    boolean anyEnd = filter.length() > 1 && filter.endsWith("*");
    String core = filter.substring(anyStart ? 1 : 0, filter.length() - (anyEnd ? 1 : 0));
    if (anyStart && anyEnd) {
      return name.contains(core);
    }
    return anyStart ? name.endsWith(core) : anyEnd ? name.startsWith(core) : name.equals(core);
  }

  public static Vector splitIntoPieces(String text, String delimiters) {
    Vector pieces = new Vector();
    StringTokenizer tokens = new StringTokenizer(text, delimiters);
    while (tokens.hasMoreTokens()) {
      pieces.add(tokens.nextToken());
    }
    return pieces;
  }

  public static void safeClear(Collection collection) {
    if (null != collection) {
      collection.clear();
    }
  }

  public static void safeClear(Map map) {
    if (null != map) {
      map.clear();
    }
  }

  public static String getProperty(String name) {
    return System.getProperty(name);
  }

  /** A setting of the host: "Dump" is the open dump's path, any other name a Java system property. */
  public static String getValue(String name) {
    if (name.equals("Dump")) {
      return null == DvConsole.theDump ? null : DvConsole.theDump.path;
    }
    return System.getProperty(name);
  }

  public static String stripToFileName(String path) {
    return new File(path).getName();
  }

  public static String getTime() {
    return new SimpleDateFormat("HH:mm:ss").format(new Date());
  }

  /** The values key.1, key.2, ... of a properties file on the class path. */
  public static Vector getMultiplePropertyValues(String key, String file) {
    Vector values = new Vector();
    Properties properties = new Properties();
    try {
      InputStream in = DvUtils.class.getClassLoader().getResourceAsStream(file);
      if (null != in) {
        properties.load(in);
        in.close();
      }
    } catch (IOException e) {
      return values;
    }
    for (int i = 1; null != properties.getProperty(key + "." + i); i++) {
      values.add(properties.getProperty(key + "." + i));
    }
    return values;
  }
}
