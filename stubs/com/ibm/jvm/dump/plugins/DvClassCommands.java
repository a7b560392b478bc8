// Stand-in for the dump formatter host: the class commands plug-in, of which only the field values are called.
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvUtils;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

public class DvClassCommands {

  /** "  name = 0x<value>" for each "field className name offset" line of the dump, one a line. */
  public static String getInstanceValues(long objectAddress, String className, DvDump dump, Vector output) {
    DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(dump, "A");
    StringBuilder values = new StringBuilder();
    try {
      for (String line : Files.readAllLines(Paths.get(DvUtils.getValue("Dump")), StandardCharsets.ISO_8859_1)) {
        String[] w = line.trim().split("\\s+");
        if (w.length == 4 && w[0].equals("field") && w[1].equals(className)) {
          long value = DvUtils.getPtrFromPtr(dump, as, objectAddress + DvUtils.hexToLong(w[3]));
          values.append(values.length() > 0 ? "\n" : "").append("  " + w[2] + " = 0x" + Long.toHexString(value));
        }
      }
    } catch (IOException e) {
      return "";
    } catch (DvAddressException e) {
      return values.toString();
    }
    return values.toString();
  }
}
