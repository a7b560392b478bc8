// Stand-in for the dump formatter host: the names index, class name to object addresses, kept in a text file.
package com.ibm.jvm.dump.format;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class DvNamesIndexFile {

  private final String fileName;
  private final long magic;
  // class name -> its objects, each {address, length}
  private final Map<String, List<long[]>> classes = new TreeMap<String, List<long[]>>();

  /** Mode "r" reads an index written earlier by updateMagic; "rw" starts an empty one. */
  public DvNamesIndexFile(String fileName, String mode, int a, int b, int c, long magic) throws IOException {
    this.fileName = fileName;
    this.magic = magic;
    if (mode.equals("r")) {
      BufferedReader in = new BufferedReader(new FileReader(fileName));
      try {
        if (!String.valueOf(magic).equals(in.readLine())) {
          throw new IOException(fileName + " is not a names index");
        }
        for (String line = in.readLine(); line != null; line = in.readLine()) {
          String[] w = line.split(" ", 3);
          write(w[2], Long.parseLong(w[0], 16), (short) 0, Long.parseLong(w[1], 16));
        }
      } finally {
        in.close();
      }
    }
  }

  public void write(String className, long address, short heap, long length) {
    List<long[]> objects = classes.get(className);
    if (null == objects) {
      objects = new ArrayList<long[]>();
      classes.put(className, objects);
    }
    objects.add(new long[] { address, length });
  }

  public long[] getInstancesForClass(String className) {
    List<long[]> objects = classes.get(className);
    if (null == objects) {
      return null;
    }
    long[] addresses = new long[objects.size()];
    for (int i = 0; i < addresses.length; i++) {
      addresses[i] = objects.get(i)[0];
    }
    return addresses;
  }

  public Vector getAllClassNames() {
    return new Vector(classes.keySet());
  }

  /** A row a class: instances and total length, sorted by instances (i), total length (t) or name (n). */
  public String summary(final boolean i, final boolean t, boolean n, boolean a) {
    List<Map.Entry<String, List<long[]>>> rows = new ArrayList<Map.Entry<String, List<long[]>>>(classes.entrySet());
    Comparator<Map.Entry<String, List<long[]>>> order = new Comparator<Map.Entry<String, List<long[]>>>() {
      public int compare(Map.Entry<String, List<long[]>> x, Map.Entry<String, List<long[]>> y) {
        if (i) {
          return Integer.compare(x.getValue().size(), y.getValue().size());
        }
        return t ? Long.compare(total(x.getValue()), total(y.getValue())) : x.getKey().compareTo(y.getKey());
      }
    };
    Collections.sort(rows, a ? order : Collections.reverseOrder(order));
    StringBuilder text = new StringBuilder(" Instances  Total length  Class name\n");
    for (Map.Entry<String, List<long[]>> row : rows) {
      text.append(String.format("%10d  %12d  %s%n", row.getValue().size(), total(row.getValue()), row.getKey()));
    }
    return text.toString();
  }

  /** Writes the index with its magic, so that a later "r" open reads it. */
  public void updateMagic() {
    try {
      PrintWriter out = new PrintWriter(new FileWriter(fileName));
      out.println(magic);
      for (Map.Entry<String, List<long[]>> row : classes.entrySet()) {
        for (long[] object : row.getValue()) {
          out.println(Long.toHexString(object[0]) + " " + Long.toHexString(object[1]) + " " + row.getKey());
        }
      }
      out.close();
    } catch (IOException e) {
      System.out.println("Unable to write the names index " + fileName + ": " + e.getMessage());
    }
  }

  private static long total(List<long[]> objects) {
    long sum = 0;
    for (long[] object : objects) {
      sum += object[1];
    }
    return sum;
  }
}
