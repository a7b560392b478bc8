/*
 * Checks rules that several commands share: lock word decoding, type and hash flags, the heap an
 * object lies in, the summary orders, name wildcards and exclusions, and the refusal of bad input.
 * The sample dump is walked once for the whole class. Here run types only the given commands,
 * unlike in CommandsTest, so every test relies on that one walk.
 */
package com.ibm.jvm.dump.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.jvm.dump.format.DvAddressException;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the commands rest on, on the sample dump once "dis os" has run. */
public class RulesTest {

  @BeforeClass
  public static void walkTheHeaps() throws Exception {
    Console.run(Console.SAMPLE, "dis os");
  }

  private static String run(String... commands) throws Exception {
    return Console.run(Console.SAMPLE, commands);
  }

  // the class names summary of dis os, one name a line, in the order printed
  private static String order(String printed) {
    // The cut starts 10 characters past "Class name", the heading's length, and ends before
    // "Number of Locked". The multiline regex then strips each line's count and size columns; for
    // "   6   144  java/lang/String" only the name is left. The names are joined by single spaces.
    return printed.substring(printed.indexOf("Class name") + 10, printed.indexOf("Number of Locked"))
        .replaceAll("(?m)^ +\\d+ +\\d+  ", "").replaceAll("\n+", " ").trim();
  }

  @Test
  public void lockWordsAreDecoded() throws Exception {
    // In the flat word 0x10200, bits 16..30 give ident 1 and bits 8..15 give entry count 2.
    String javacore = run("javacore");
    // flat: thread ident in bits 16..30, entry count in bits 8..15
    assertTrue(javacore.contains("locknflags 10200 flat locked by thread ident 1, entry count 2"));
    // inflated (bit 31): the monitor index in bits 8..30 picks the table entry
    assertTrue(javacore.contains("locknflags 80000100 Monitor inflated infl_mon 0x10200"));
    // Here bits 8..30 give index 3, which picks 0x10220, while index 1 picked 0x10200. So in the
    // sample the monitors for indices 1 and 3 lie 0x20 apart.
    assertTrue(javacore.contains("locknflags 80000300 Monitor inflated infl_mon 0x10220"));
    // shared class lock flags are no lock
    String classes = run("dis obj java/lang/Class");
    assertTrue(classes.contains("@ 0x140028 (java/lang/Class) com/example/AcsSecond  (heap: ACS (assumed))   (LK_SHAREDCLASSLOCKFLAGS)\n"));
    assertFalse(classes.contains("(LOCKED)"));
  }

  @Test
  public void typeAndHashFlagsNameTheObjects() throws Exception {
    // The array object at 0x1000f0 is named "array int" in place of a class name.
    String printed = run("dis loc java/lang/String", "dis obj 0x1000f0");
    assertTrue(printed.contains("@ 0x100058 (java/lang/String)           type:hashed normal_object"));
    assertTrue(printed.contains("@ 0x100080 (java/lang/String)           type:hashedAndMoved normal_object"));
    assertTrue(printed.contains("@ 0x1000d8 (java/lang/String)           type:XXX normal_object"));
    assertTrue(printed.contains("@ 0x1000f0 (array int)   (heap: MiddleWare)"));
  }

  @Test
  public void theHeapOfAnObjectIsNamed() throws Exception {
    // Two comma-separated names give objects in all five kinds of heap: TLH, MiddleWare,
    // Transient, System and ACS.
    String printed = run("dis obj java/lang/String,java/lang/Class");
    assertTrue(printed.contains("@ 0x100058 (java/lang/String)   (heap: TLH for thread 101)"));
    assertTrue(printed.contains("@ 0x1000d8 (java/lang/String)   (heap: MiddleWare)"));
    assertTrue(printed.contains("@ 0x100898 (java/lang/String)   (heap: Transient)"));
    assertTrue(printed.contains("@ 0x130120 (java/lang/String)   (heap: System)"));
    assertTrue(printed.contains("@ 0x140008 (java/lang/Class) com/example/AcsFirst  (heap: ACS (assumed))"));
  }

  @Test
  public void enhancersSortTheSummaryOrAreRefused() throws Exception {
    String byInstances = "+IsSwapped+ array int java/lang/Thread java/lang/Class java/lang/Object java/lang/String";
    assertEquals(byInstances, order(run("dis os")));
    assertEquals("java/lang/Class java/lang/String java/lang/Object java/lang/Thread +IsSwapped+ array int",
        order(run("dis os(td)")));
    // Enhancers in parentheses and enhancers as separate words must give the same order.
    assertEquals(order(run("dis os(td)")), order(run("dis os t d")));
    // n sorts by name in character order, so '+' comes before lowercase letters and those before
    // 'j'.
    assertEquals("+IsSwapped+ array int java/lang/Class java/lang/Object java/lang/String java/lang/Thread",
        order(run("dis os n")));
    // i and t together, a and d together, and an unknown letter must each be refused before any
    // summary is printed.
    for (String refused : new String[] { "dis os(it)", "dis os(ad)", "dis os(x)" }) {
      String printed = run(refused);
      assertTrue(refused, printed.contains("Invalid combination of command enhancers"));
      assertFalse(refused, printed.contains("Objects Summary"));
    }
  }

  @Test
  public void wildcardsAndExclusionsFilterTheCommands() throws Exception {
    // A trailing * matches any rest of the name: java/lang/S* picks the 6 Strings but no Object.
    String strings = run("dis obj java/lang/S*");
    assertEquals(6, Console.count(strings, "(java/lang/String)"));
    assertEquals(0, Console.count(strings, "(java/lang/Object)"));
    // A name after ! is removed from what the wildcard matched. The array objects, named "array
    // int", do not start with java/lang/ at all.
    String notObjects = run("dis obj java/lang/*,!java/lang/Object");
    assertEquals(6, Console.count(notObjects, "(java/lang/Class)"));
    assertEquals(0, Console.count(notObjects, "(java/lang/Object)") + Console.count(notObjects, "(array int)"));
    // A space after the comma is allowed: both exact names are listed, 4 Thread and 6 Object
    // lines.
    String exact = run("dis obj java/lang/Thread, java/lang/Object");
    assertEquals(4, Console.count(exact, "(java/lang/Thread)"));
    assertEquals(6, Console.count(exact, "(java/lang/Object)"));
    String workers = run("dis lt Worker*");
    assertTrue(workers.contains("0x102 \"Worker-1\"") && workers.contains("0x103 \"Worker-2\""));
    assertFalse(workers.contains("\"main\"") || workers.contains("\"Waiter\""));
    // Matching the whole output shows that a registered monitor with no owner prints only its
    // line, blank lines and the marker.
    assertEquals("(0x10410) Class loader lock\n\n\nFinished..\n", run("dis lr 0x10410"));
    String heapLock = run("dis lr Heap*");
    assertTrue(heapLock.contains("Heap lock") && !heapLock.contains("Class loader lock"));
    // *Thread matches by suffix, so the locked Thread object 0x1000c8 is the only locked object
    // shown.
    String threads = run("dis lo *Thread");
    assertEquals(1, Console.count(threads, ") java/lang/"));
    assertTrue(threads.contains("(0x1000c8) java/lang/Thread"));
  }

  @Test
  public void badAddressesAndNamesAreRefused() throws Exception {
    // 0x5 lies outside the dump. 0x1000a9 is inside the heap but not at an object's start.
    // 0x100058 is a real String that is not locked.
    assertTrue(run("dis obj 0x5").contains("Not a valid address"));
    assertTrue(run("dis lo 0x5").contains("Not a valid address"));
    assertTrue(run("dis obj 0x1000a9").contains("@ 0x1000a9 not the start of an object in the heap"));
    assertTrue(run("dis lo 0x100058").contains("Object is not locked"));
    assertTrue(run("dis lo 0xzz").contains("The address is not valid hex"));
    // dis lo takes a parameter without 0x as a name and refuses a leading digit, while dis obj
    // prints nothing at all for it.
    assertTrue(run("dis lo 9abc").contains("Object names must start with letter"));
    assertEquals("", run("dis obj 9abc"));
    // Called directly, displayObject throws DvAddressException where the console printed a
    // message.
    try {
      DvObjectsCommands.getCurrentInstance().displayObject(0x5L);
      fail("an address outside the dump is refused");
    } catch (DvAddressException expected) {
      assertEquals("Unable to comply as not a valid address", expected.getMessage());
    }
  }
}
