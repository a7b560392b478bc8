// Stand-in for the dump formatter host: the console that opens a text dump and types commands at the plug-in.
package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.CommandPluginResponse;
import com.ibm.jvm.dump.plugins.DvObjectsCommands;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

public class DvConsole {

  public static DvDump theDump;
  public static boolean bHeapTraversalInprogress = false;
  public static boolean bGuiRequested = false;

  public static DvDump getCurrentDump() {
    return theDump;
  }

  /** Opens the dump named by args[0], then runs each line of standard input as a command until "quit". */
  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.out.println("usage: DvConsole <dump file>");
      return;
    }
    theDump = new DvDump(args[0]);
    DvObjectsCommands plugin = new DvObjectsCommands();
    plugin.cpr = new CommandPluginResponse();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null && !line.trim().equalsIgnoreCase("quit"); line = in.readLine()) {
      if (line.trim().length() > 0) {
        run(plugin, line.trim());
      }
    }
  }

  // A line is "verb noun[(part)] [param]"; the first row of the plug-in's syntax that matches names its method.
  private static void run(DvObjectsCommands plugin, String line) throws Exception {
    String[] words = line.split("\\s+", 2);
    String rest = words.length > 1 ? words[1] : "";
    if (words[0].equalsIgnoreCase("whatis") && rest.length() > 0) {
      DvAddressSpace as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
      plugin.cpr.output(plugin.whatIs(as.createAddress(DvUtils.hexToLong(rest)), rest, theDump));
      return;
    } else if (line.equalsIgnoreCase("javacore")) {
      plugin.cpr.output(DvObjectsCommands.lkDumpRoutine());
      return;
    } else if (line.equalsIgnoreCase("help")) {
      plugin.cpr.output((Vector) DvObjectsCommands.getGenericHelp());
      return;
    }
    int end = 0;
    while (end < rest.length() && rest.charAt(end) != '(' && !Character.isWhitespace(rest.charAt(end))) {
      end++;
    }
    String noun = rest.substring(0, end);
    String part = null;
    if (end < rest.length() && rest.charAt(end) == '(' && rest.indexOf(')', end) > 0) {
      part = rest.substring(end + 1, rest.indexOf(')', end));
      end = rest.indexOf(')', end) + 1;
    }
    String param = rest.substring(end).trim();
    String[] syntax = plugin.getSyntax();
    for (int i = 0; i < syntax.length; i++) {
      String[] f = syntax[i].split(",");
      if ((f[0].equalsIgnoreCase(words[0]) || f[1].equalsIgnoreCase(words[0]))
          && (f[2].equals("*") || f[2].equalsIgnoreCase(noun) || f[3].equalsIgnoreCase(noun))) {
        plugin.paramString = param.length() > 0 ? param : null;
        plugin.enhancers = null;
        plugin.forcedEnd = false;
        if (null != part && f[f.length - 1].equals("Y")) {
          plugin.paramString = part;
        } else if (null != part) {
          plugin.enhancers = new Vector();
          for (int k = 0; k < part.length(); k++) {
            plugin.enhancers.add(part.substring(k, k + 1));
          }
        }
        try {
          plugin.getClass().getMethod(f[4]).invoke(plugin);
        } catch (InvocationTargetException e) {
          System.out.println("\"" + line + "\" failed: " + e.getCause());
        }
        return;
      }
    }
    System.out.println("Command not recognised: " + line);
  }
}
