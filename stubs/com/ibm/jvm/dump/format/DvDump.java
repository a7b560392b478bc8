// Stand-in for the dump formatter host: loads a text dump (see stubs/sample.dump) in place of a system dump.
package com.ibm.jvm.dump.format;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class DvDump {

  static final int ARCH_64BIT = 1;
  static final int ARCH_BIG_ENDIAN = 2;

  final String path;
  final DvAddressSpace space = new DvAddressSpace();
  private int architecture = ARCH_BIG_ENDIAN;
  private int systemType = -1;

  public DvDump(String path) throws IOException {
    this.path = path;
    Vector<String[]> lines = new Vector<String[]>();
    BufferedReader in = new BufferedReader(new FileReader(path));
    try {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        line = line.trim();
        if (line.length() > 0 && !line.startsWith("#")) {
          lines.add(line.split("\\s+"));
        }
      }
    } finally {
      in.close();
    }
    // memory layout first, so that the writes below may come in any order
    for (String[] w : lines) {
      if (w[0].equals("arch")) {
        architecture = (w[1].equals("64") ? ARCH_64BIT : 0) | (w[2].equals("big") ? ARCH_BIG_ENDIAN : 0);
        space.pointerSize = w[1].equals("64") ? 8 : 4;
        space.bigEndian = w[2].equals("big");
      } else if (w[0].equals("region")) {
        space.regions.put(DvUtils.hexToLong(w[1]), new byte[(int) DvUtils.hexToLong(w[2])]);
      }
    }
    for (String[] w : lines) {
      try {
        load(w);
      } catch (RuntimeException e) {
        throw new IOException(path + ": bad line \"" + join(w, 0) + "\": " + e);
      } catch (DvAddressException e) {
        throw new IOException(path + ": bad line \"" + join(w, 0) + "\": " + e.getMessage());
      }
    }
  }

  public int getArchitecture() {
    return architecture;
  }

  public int getSystemType() {
    return systemType;
  }

  private void load(String[] w) throws DvAddressException {
    String d = w[0];
    if (d.equals("systype")) {
      systemType = Integer.parseInt(w[1]);
    } else if (d.equals("hint")) {
      space.hints.put(w[1], join(w, 2));
    } else if (d.equals("field")) {
      space.fields.put(w[1] + " " + w[2], DvUtils.hexToLong(w[3]));
    } else if (d.equals("ptr") || d.equals("int") || d.equals("byte")) {
      int size = d.equals("ptr") ? space.pointerSize : d.equals("int") ? 4 : 1;
      long addr = DvUtils.hexToLong(w[1]);
      for (int i = 2; i < w.length; i++, addr += size) {
        space.writeNumber(addr, DvUtils.hexToLong(w[i]), size);
      }
    } else if (d.equals("str")) {
      space.write(DvUtils.hexToLong(w[1]), (join(w, 2) + "\0").getBytes(StandardCharsets.ISO_8859_1));
    } else if (d.equals("thread")) {
      space.process.threads.add(new DvThread(w[1], w[2].equals("java"), DvUtils.hexToLong(w[3]), join(w, 4)));
    } else if (!d.equals("arch") && !d.equals("region")) {
      throw new IllegalArgumentException("unknown directive");
    }
  }

  private static String join(String[] words, int from) {
    StringBuilder text = new StringBuilder();
    for (int i = from; i < words.length; i++) {
      text.append(i > from ? " " : "").append(words[i]);
    }
    return text.toString();
  }
}
