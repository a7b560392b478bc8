// Stand-in for the dump formatter host: the viewer's message box, here a line on the console.
package com.ibm.jvm.dump.format;

public class Dumpviewer {

  public static void showMessage(String text, boolean b) {
    System.out.println(text);
  }
}
