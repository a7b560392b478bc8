package com.ibm.jvm.dump.plugins;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Heap walks of small dumps that the tests write: byte order, a zero object length, 64 bits. */
public class SmallDumpsTest {

  @Before
  public void forgetTheLastDump() {
    Console.reset();
  }

  @Test
  public void allocBitsAreReadInTheDumpsByteOrder() throws Exception {
    for (boolean bigEndian : new boolean[] { true, false }) {
      String printed = Console.run(Console.smallDump(32, bigEndian, false), "dis os", "dis obj java/lang/Object");
      // the free chunk between the String and the Object is skipped
      assertTrue(printed.contains("Mid traversal finished - 2 objects"));
      assertTrue(printed.contains("@ 0x100038 (java/lang/Object)   (heap: MiddleWare)"));
      assertFalse(printed.contains("@ 0x100020 "));
      Console.reset();
    }
  }

  @Test(timeout = 20000)
  public void aZeroObjectLengthEndsTheHeapWalk() throws Exception {
    String printed = Console.run(Console.smallDump(32, true, true), "dis os");
    assertTrue(printed.contains("Scanning has reached a point in the heap (object length@0x10004c)"));
    assertTrue(printed.contains("Mid traversal finished - 2 objects"));
  }

  @Test
  public void aSixtyFourBitDumpIsWalked() throws Exception {
    String printed = Console.run(Console.smallDump(64, true, false), "dis os", "dis obj java/lang/String", "dis lo",
        "whatis 0x100010");
    assertTrue(printed.contains("Mid traversal finished - 2 objects"));
    assertTrue(printed.contains("Number of Locked objects  = 2"));
    assertTrue(printed.contains("found object (java/lang/String) at 100008 (length:24)\n\t....that covers this address"));
    assertTrue(printed.contains("@ 0x100008 (java/lang/String)   (heap: MiddleWare)   (LOCKED)"));
    assertTrue(printed.contains("(0x100008) java/lang/String \n        flat locked by        0x1 \"main\", entry count 3"));
  }
}
