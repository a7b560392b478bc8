package com.ibm.jvm.dump.plugins;

import javax.swing.JTextArea;

/**
 * The GUI side of DvObjectsCommands: progress text of a heap walk started from the GUI goes to the
 * text area that the GUI handed in.
 */
public class DvObjectsCommandsGui {

  /**
   * gui must be a JTextArea; any other object throws ClassCastException.
   */
  static void append(String text, Object gui) {
    ((JTextArea) gui).append(text);
  }
}
