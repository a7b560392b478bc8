/*
 * Each test types commands at the console on the sample dump and checks fragments of the printed
 * text. The expected strings therefore pin the exact spacing, hex format and counts of each
 * command's output. Most tests go through run, which types "dis os" first so the heaps are walked
 * before the command under test. The numbers asserted, such as 24 objects and 4 locked objects,
 * are properties of the sample dump file.
 */
package com.ibm.jvm.dump.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One test a command, typed at the console on the sample dump. */
public class CommandsTest {

  /**
   * "dis os" comes first because the object and lock commands work on what the heap walk found.
   * The cut starts 10 characters past the first "Finished.." marker, which is that marker's own
   * length. So the result holds only the output of the given commands, their own "Finished.."
   * lines included. If no marker is printed, indexOf gives -1 and the cut starts at index 9
   * instead.
   */
  private static String run(String... commands) throws Exception {
    String[] all = new String[commands.length + 1];
    all[0] = "dis os";
    System.arraycopy(commands, 0, all, 1, commands.length);
    String printed = Console.run(Console.SAMPLE, all);
    return printed.substring(printed.indexOf("Finished..") + 10);
  }

  @Test
  public void disOsWalksEveryHeap() throws Exception {
    // The walk runs alone so the per-heap counts can be checked. 7 + 8 + 2 + 5 + 2 = 24 must equal
    // the all-heaps total asserted below.
    String printed = Console.run(Console.SAMPLE, "dis os");
    assertTrue(printed.contains("found via Thread Local Heap   = 7"));
    assertTrue(printed.contains("found via Middleware Heap     = 8"));
    assertTrue(printed.contains("found via Transient Heap      = 2"));
    assertTrue(printed.contains("found via System Heap         = 5"));
    assertTrue(printed.contains("found via ACS Classes Heap    = 2"));
    assertTrue(printed.contains("objects found via all Heaps     = 24"));
    // The one swapped object is the one at 0x100104 that "dis obj(+IsSwapped+)" lists. Its 24
    // bytes are the 0x18 length that getObjectLength gives for it in PublicCallsTest.
    assertTrue(printed.contains("\"Swapped\" objects               = 1 (24 bytes)"));
    // (?s) lets . match newlines, so the summary line can stand anywhere in the output. The line
    // says 6 Strings take 144 bytes, that is 6 × 24.
    assertTrue(printed.matches("(?s).*\n +6 +144  java/lang/String\n.*"));
    assertTrue(printed.contains("Number of Locked objects  = 4"));
    assertTrue(printed.contains("does not seem to be in Garbage Collection"));
  }

  @Test
  public void disObjShowsObjectsByNameAndAddress() throws Exception {
    // The commands are typed in one session: by class name, by address, with the (+IsSwapped+)
    // part, and with no parameter, which must be refused.
    String printed = run("dis obj java/lang/Thread", "dis obj 0x100058", "dis obj(+IsSwapped+)", "dis obj");
    assertTrue(printed.contains("@ 0x1000c8 (java/lang/Thread)   (heap: MiddleWare)   (LOCKED)\n  name = 0x10ab0"));
    // The count runs over the output of all four commands together, not only the by-name listing.
    assertEquals(4, Console.count(printed, "(java/lang/Thread)"));
    assertTrue(printed.contains("@ 0x100058 (java/lang/String)   (heap: TLH for thread 101)\n  value = 0x10a98\n  count = 0x5"));
    assertTrue(printed.contains("+IsSwapped+ : 0x100104"));
    assertTrue(printed.contains("\"dis obj\" without parameters is invalid"));
  }

  @Test
  public void disLocShowsTheLocksOfAClass() throws Exception {
    String printed = run("dis loc java/lang/Object");
    // The expected text keeps each format's exact spacing: a flat lock line has a space after the
    // class name, an inflated one has none.
    assertTrue(printed.contains("(0x100048) java/lang/Object \n        flat locked by      0x101 \"main\", entry count 2"));
    assertTrue(printed.contains("(0x1000a8) java/lang/Object\n        inflated lock owned by      0x102 \"Worker-1\", entry count 1"
        + "\n            Waiting to enter:\n                   0x103 \"Worker-2\""));
    // Objects of the class that are not locked are listed too, each with its type flags.
    assertTrue(printed.contains("@ 0x100888 (java/lang/Object)           type:XXX normal_object"));
  }

  @Test
  public void disLsSummarisesTheLocks() throws Exception {
    String printed = run("dis ls");
    // dis ls names the global lock data it formats, here at 0x10000, before the monitors.
    assertTrue(printed.contains("format 0x10000 as _lkgldata"));
    // The inflated monitor 0x10220 of the Thread object has no owner, only a thread waiting to be
    // notified.
    assertTrue(printed.contains("(0x10220)\n    (0x1000c8) java/lang/Thread\n        <unowned>\n            Waiting to be notified:"
        + "\n                   0x104  \"Waiter\""));
    assertTrue(printed.contains("(0x10400) Heap lock\n    owned by thread      0x101 \"main\""));
    assertTrue(printed.contains("Thread Identifiers:\n\n     0x101  \"main\"\n\n     0x102  \"Worker-1\""));
    // In this summary the flat lock line has a single space before the thread ident, unlike the
    // padded form that dis loc and dis lo print.
    assertTrue(printed.contains("(0x100048) java/lang/Object \n        flat locked by 0x101 \"main\", entry count 2"));
    assertTrue(printed.contains("Deadlock(s) detected"));
  }

  @Test
  public void disLoShowsTheLockedObjects() throws Exception {
    String all = run("dis lo");
    // Each locked object starts a line with "\n    (0x". A count of 4 agrees with "Number of
    // Locked objects = 4" from dis os.
    assertEquals(4, Console.count(all, "\n    (0x"));
    String one = run("dis lo 0x100048");
    assertTrue(one.contains("(0x100048) java/lang/Object \n        flat locked by      0x101 \"main\", entry count 2"));
    // With an address, only that object is shown, so none of the Worker threads' inflated locks
    // may appear.
    assertFalse(one.contains("Worker"));
  }

  @Test
  public void disLtShowsThreadsWithTheirMonitors() throws Exception {
    String printed = run("dis lt");
    assertTrue(printed.contains("     0x101 \"main\"\n        Owns Objects:\n          flat lock on (0x100048) java/lang/Object , entry count 2 \n\n"
        + "        Owns Registered Monitors:\n                lock on (0x10400) Heap lock , entry count 1"));
    assertTrue(printed.contains("     0x102 \"Worker-1\"\n        Owns Objects:\n                infl lock on (0x1000a8) java/lang/Object , entry count 1"));
    // Waiter owns nothing and is shown with the monitor it waits on instead.
    assertTrue(printed.contains("     0x104 \"Waiter\"\n    waiting on: (0x1000c8) java/lang/Thread"));
  }

  @Test
  public void disLrShowsTheRegisteredMonitors() throws Exception {
    String printed = run("dis lr");
    assertTrue(printed.contains("(0x10400) Heap lock\n    owned by thread      0x101 \"main\"\n"));
    assertTrue(printed.contains("(0x10410) Class loader lock\n"));
  }

  @Test
  public void deadlockShowsTheChain() throws Exception {
    // Worker-1 waits for 0x1000b8, which Worker-2 owns. Worker-2 waits for 0x1000a8, which
    // Worker-1 owns, and that closes the cycle. Each hop is indented one step further.
    String chain = "  Thread 0x102 \"Worker-1\"\n    is waiting to enter: \n      (0x1000b8) \"java/lang/Object\"\n       which is owned by:\n\n"
        + "    Thread 0x103 \"Worker-2\"\n      which is waiting to enter: \n        (0x1000a8) \"java/lang/Object\"\n"
        + "         which is owned by:\n\n      Thread 0x102 \"Worker-1\"";
    assertTrue(run("deadlock").contains(chain));
    // The verbose form must contain the same chain text.
    assertTrue(run("deadlock verbose").contains(chain));
  }

  @Test
  public void helpListsTheCommands() throws Exception {
    String objects = Console.run(Console.SAMPLE, "help os");
    assertTrue(objects.startsWith("Object and lock commands."));
    assertTrue(objects.contains("dis obj(+IsSwapped+)"));
    // "help os" and "objects ?" must print identical text.
    assertEquals(objects, Console.run(Console.SAMPLE, "objects ?"));
    assertTrue(Console.run(Console.SAMPLE, "help").contains("dis os [i|t|n] [a|d]          walk the heaps"));
  }

  @Test
  public void whatisTellsWhatAnAddressIs() throws Exception {
    String printed = run("whatis 0x1000a8", "whatis 0x10200");
    // The first command reports the heap range of an object address. The second address, 0x10200,
    // is the inflated monitor that the lock word 80000100 points to.
    assertTrue(printed.contains("\"0x1000a8\" is in the middleware heap range\n Its a known object"));
    assertTrue(printed.contains("Its an inflated Monitor\n    object    java/lang/Object"));
    assertTrue(printed.contains("inflated locked by thread \"Worker-1\""));
  }

  @Test
  public void javacorePrintsTheLockSections() throws Exception {
    String printed = run("javacore");
    // Both lock sections must be present, with owners shown by name, block address and entry
    // count.
    assertTrue(printed.contains("1LKMONPOOLDUMP"));
    assertTrue(printed.contains("java/lang/Object@1000a8/1000b0: owner \"Worker-1\" (0x105a0) entry count 1"));
    assertTrue(printed.contains("    Heap lock:owner \"main\" (0x10360), entry count 1"));
    assertTrue(printed.contains("    ident 0x4 \"Waiter\" (0x106a0) ee 0x10680"));
    assertTrue(printed.contains("1LKOBJMONDUMP"));
  }
}
