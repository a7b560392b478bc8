/*
 * Calls the plug-in's public methods directly, as the host does, after one class-wide walk of the
 * sample dump. The tests read from the instance that getCurrentInstance returns and from the
 * static walk state. printedBy captures standard output where a method prints instead of returning
 * text. Each test that clears the walk state walks again, by dis os or displayObjectSummary,
 * before it asserts.
 */
package com.ibm.jvm.dump.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.swing.JTextArea;
import org.junit.BeforeClass;
import org.junit.Test;

/** The calls that the host makes on the plug-in, on the sample dump once "dis os" has run. */
public class PublicCallsTest {

  private static DvObjectsCommands plugin;

  @BeforeClass
  public static void walkTheHeaps() throws Exception {
    Console.run(Console.SAMPLE, "dis os");
    plugin = DvObjectsCommands.getCurrentInstance();
  }

  @Test
  public void displayObjectByAddressAndByName() throws Exception {
    // Looked up by address, displayObject is expected to return false. By class name it returns
    // true when the class is found and false for an unknown one.
    String printed = Console.printedBy(() -> assertFalse(plugin.displayObject(0x100058L)));
    assertTrue(printed.contains("@ 0x100058 (java/lang/String)   (heap: TLH for thread 101)\n  value = 0x10a98"));
    printed = Console.printedBy(() -> assertTrue(plugin.displayObject("java/lang/Thread")));
    assertEquals(1, Console.count(printed, "(java/lang/Thread)"));
    assertFalse(plugin.displayObject("no/such/Class"));
  }

  @Test
  public void objectDetailsAsStringAndLength() {
    // These two calls take the address of the length word, 4 bytes before the object: 0x100054 + 4
    // = 0x100058 is the address the details print. 0x18 is the 24 bytes per String seen in the
    // 144-byte summary line.
    assertEquals("\n @ 0x100058 (java/lang/String)   (heap: TLH for thread 101)  value = 0x10a98\n  count = 0x5",
        DvObjectsCommands.getObjectDetailsAsString(0x100054L));
    assertEquals(0x18, DvObjectsCommands.getObjectLength(0x100054L));
    assertEquals(0x18, DvObjectsCommands.getObjectLength(0x100104L)); // swapped bit masked off
  }

  @Test
  public void objectAndClassNamesAtAnAddress() {
    assertEquals("java/lang/String", plugin.getObjectNameAtAddress(0x100058L));
    // 0x130020 holds a Class object. Its object name is java/lang/Class, while its class name is
    // that of the class it describes, java/lang/String.
    assertEquals("java/lang/Class", plugin.getObjectNameAtAddress(0x130020L));
    assertEquals("java/lang/String", plugin.getClassNameAtAddress(0x130020L));
  }

  @Test
  public void heapsAreWalkedAgainWhenTheyNeedIt() throws Exception {
    // heapsAlreadyTraversed is static and true after the class-wide walk. Clearing it makes the
    // next dis os walk every heap again and print the TLH progress line.
    assertTrue(DvObjectsCommands.heapsAlreadyTraversed());
    DvObjectsCommands.heapsNeedRetraversal();
    assertFalse(DvObjectsCommands.heapsAlreadyTraversed());
    String printed = Console.run(Console.SAMPLE, "dis os");
    assertTrue(printed.contains("TLH finished - 7 objects"));
    assertTrue(printed.contains("found via all Heaps     = 24"));
    assertTrue(DvObjectsCommands.heapsAlreadyTraversed());
  }

  @Test
  public void aDumpOpenedAfterResetShowsItsLocks() throws Exception {
    Console.run(Console.SAMPLE, "dis ls"); // fills the locked objects cache that reset empties
    // reset plays the host clearing state between dumps. After a new walk the locks must be found
    // again, not lost with the emptied cache.
    Console.reset();
    String printed = Console.run(Console.SAMPLE, "dis os", "dis lo", "dis lt");
    assertTrue(printed.contains("(0x1000a8) java/lang/Object\n        inflated lock owned by      0x102 \"Worker-1\""));
    assertTrue(printed.contains("     0x101 \"main\"\n        Owns Objects:\n          flat lock on (0x100048) java/lang/Object"));
  }

  @Test
  public void objectSummaryForTheGui() throws Exception {
    // The walk is cleared so that displayObjectSummary walks again. Its progress text goes to the
    // JTextArea and the summary lines go into the Vector.
    DvObjectsCommands.heapsNeedRetraversal();
    JTextArea gui = new JTextArea();
    Vector lines = new Vector();
    Console.printedBy(() -> assertTrue(DvObjectsCommands.displayObjectSummary(lines, gui)));
    assertTrue(gui.getText().contains("Traversing Thread Local Heaps"));
    assertTrue(gui.getText().contains("TLH finished - 7 objects"));
    assertTrue(gui.getText().contains("Mid traversal finished - 8 objects"));
    String summary = lines.toString();
    // the GUI's summary is sorted by name
    assertTrue(summary.indexOf("+IsSwapped+") < summary.indexOf("array int"));
    assertTrue(summary.indexOf("java/lang/Object") < summary.indexOf("java/lang/String"));
    assertTrue(summary.contains("found via Middleware Heap     = 8"));
  }
}
