// Stand-in for the dump formatter host: the output channel of a plug-in, here the console.
package com.ibm.jvm.dump.plugins;

import java.util.Vector;

public class CommandPluginResponse {

  public void output(Vector lines) {
    for (int i = 0; i < lines.size(); i++) {
      System.out.println(lines.get(i));
    }
  }

  public void output(String text) {
    System.out.println(text);
  }
}
