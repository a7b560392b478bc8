/*
 * Opens dumps the tests write through Console. These are the generated small dump in both byte
 * orders and at 32 and 64 bits, and the sample dump with words overwritten or a hint replaced.
 * Each test starts from Console.reset so no walk or lock cache of the last dump carries over. A
 * test that opens two dumps resets between them. Expected counts follow the small dump's layout: a
 * String, a free chunk, and an Object.
 */
package com.ibm.jvm.dump.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Dumps that the tests write: small ones for the byte order, a zero object length and 64 bits, and
 * the sample with a part unreadable or a hint wrong.
 */
public class SmallDumpsTest {

  @Before
  public void forgetTheLastDump() {
    Console.reset();
  }

  @Test
  public void allocBitsAreReadInTheDumpsByteOrder() throws Exception {
    for (boolean bigEndian : new boolean[] { true, false }) {
      // At 32 bits the base is 0x100004, so the Object's length word is at 0x100004 + 0x30 =
      // 0x100034 and the object at 0x100038. The free chunk would be at 0x100004 + 0x18 + 4 =
      // 0x100020.
      String printed = Console.run(Console.smallDump(32, bigEndian, false), "dis os", "dis obj java/lang/Object");
      // the free chunk between the String and the Object is skipped
      assertTrue(printed.contains("Mid traversal finished - 2 objects"));
      assertTrue(printed.contains("@ 0x100038 (java/lang/Object)   (heap: MiddleWare)"));
      assertFalse(printed.contains("@ 0x100020 "));
      Console.reset();
    }
  }

  /**
   * The timeout fails the test should a zero length make the walk loop without end.
   */
  @Test(timeout = 20000)
  public void aZeroObjectLengthEndsTheHeapWalk() throws Exception {
    String printed = Console.run(Console.smallDump(32, true, true), "dis os");
    // The Object starts at 0x100034 and is 0x18 long, so the next length word is at 0x100034 +
    // 0x18 = 0x10004c. There the heap, extended to base + 0x60, holds 0.
    assertTrue(printed.contains("Scanning has reached a point in the heap (object length@0x10004c)"));
    assertTrue(printed.contains("Mid traversal finished - 2 objects"));
    // in a thread-local heap too
    Console.reset();
    // Writing 0 at 0x100094 inside a thread-local heap of the sample must stop that walk one
    // object early, 6 instead of 7.
    printed = Console.run(Console.sampleWith("int 100094 0"), "dis os");
    assertTrue(printed.contains("TLH finished - 6 objects"));
  }

  @Test
  public void aSixtyFourBitDumpIsWalked() throws Exception {
    // At 64 bits the base is 0x100000 and pointers take 8 bytes, so the String is at 0x100008.
    // whatis 0x100010 falls inside its 24 bytes, 0x100008 to 0x100020.
    String printed = Console.run(Console.smallDump(64, true, false), "dis os", "dis obj java/lang/String", "dis lo",
        "whatis 0x100010");
    assertTrue(printed.contains("Mid traversal finished - 2 objects"));
    assertTrue(printed.contains("Number of Locked objects  = 2"));
    assertTrue(printed.contains("found object (java/lang/String) at 100008 (length:24)\n\t....that covers this address"));
    assertTrue(printed.contains("@ 0x100008 (java/lang/String)   (heap: MiddleWare)   (LOCKED)"));
    assertTrue(printed.contains("(0x100008) java/lang/String \n        flat locked by        0x1 \"main\", entry count 3"));
  }

  @Test
  public void aNameLookupWalksTheHeapsOfASixtyFourBitDump() throws Exception {
    // A 32-bit dump is walked first so the plug-in has walk state to clear. After reset, the
    // 64-bit dump is opened with no commands, so the name lookup itself must walk the heaps, as
    // its progress line shows.
    Console.run(Console.smallDump(32, true, false), "dis os");
    Console.reset();
    Console.run(Console.smallDump(64, true, false)); // opens the dump; the host asks for a name first
    String printed = Console.printedBy(
        () -> assertEquals("java/lang/String", DvObjectsCommands.getCurrentInstance().getObjectNameAtAddress(0x100008L)));
    assertTrue(printed.contains("Mid traversal finished - 2 objects"));
  }

  @Test
  public void aThreadWhoseIdentCannotBeReadIsLeftOut() throws Exception {
    // The added thread's ident cannot be read from its block at 0x1f000. It must be reported as an
    // unexpected event and then left out of the lock summary.
    String printed = Console.run(Console.sampleWith("thread 106 java 1f000 Lost"), "dis os", "dis ls");
    assertTrue(printed.contains("Unexpected event in DvObjectsCommands.processThreads() \n for thread 106(Lost)"));
    assertFalse(printed.contains("0x106  \"Lost\""));
  }

  @Test
  public void anUnreadableMonitorTableEntryIsNotTheOneBefore() throws Exception {
    // the table moves to the end of its region: entry 1 is readable, entries 2 and 3 are not
    String printed = Console.run(Console.sampleWith("ptr 10100 10ff8", "ptr 10ffc 10200"), "dis os", "dis ls");
    // Only entry 1 now points to 0x10200. The monitor is printed once, not again for the entries
    // that cannot be read.
    assertEquals(1, Console.count(printed, "\n(0x10200)\n"));
  }

  @Test
  public void aBadHintIsReportedWhenAnInflatedLockIsDecoded() throws Exception {
    // zz is not hex, so the replaced hint cannot be read when the inflated lock of 0x1000a8 is
    // decoded. The cause is printed and the object is still shown.
    String printed = Console.run(Console.sampleWith("hint DGGLOBALPTR zz"), "dis os", "dis obj 0x1000a8");
    assertTrue(printed.contains("Possible cause by not having hints setup properly"));
    assertTrue(printed.contains("@ 0x1000a8 (java/lang/Object)   (heap: MiddleWare)"));
  }
}
