package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvConsole;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

/** Types commands at the console on a dump, as a user would, and returns what it printed. */
class Console {

  static final String SAMPLE = "stubs/sample.dump";

  static {
    try {
      // names index files go to a folder of their own, not beside the dumps
      System.setProperty("WorkDir", Files.createTempDirectory("nidx").toString() + File.separator);
    } catch (Exception e) {
      // A static initializer cannot throw a checked exception; wrapped, it makes Console fail to
      // load, and every test using it fails.
      throw new RuntimeException(e);
    }
  }

  /**
   * Unlike Runnable, an Action may throw checked exceptions, such as those of DvConsole.main.
   */
  interface Action {
    void run() throws Exception;
  }

  static String run(String dump, String... commands) throws Exception {
    StringBuilder input = new StringBuilder();
    for (String command : commands) {
      // One command a line; the console stops at end of input, so no "quit" is needed.
      input.append(command).append('\n');
    }
    // System.in is global to the JVM; the finally restores it even when the run throws.
    InputStream in = System.in;
    try {
      // ISO-8859-1 gives one byte a char; the console reads with the platform charset, which
      // agrees for ASCII commands.
      System.setIn(new ByteArrayInputStream(input.toString().getBytes("ISO-8859-1")));
      return printedBy(() -> DvConsole.main(new String[] { dump }));
    } finally {
      System.setIn(in);
    }
  }

  /** What the action prints on standard output. */
  static String printedBy(Action action) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try {
      // Decoded below with the same charset, so every byte maps back to one char.
      System.setOut(new PrintStream(printed, true, "ISO-8859-1"));
      action.run();
    } finally {
      // Restored even if the action throws; what it printed is then lost with the exception.
      System.setOut(out);
    }
    return printed.toString("ISO-8859-1");
  }

  /** How often part stands in text. */
  static int count(String text, String part) {
    // The limit -1 keeps trailing empty strings, so a match at the end counts: count("a,b,", ",")
    // splits into "a", "b", "" and gives 2, not 1. Matches don't overlap: count("aaa", "aa") is 1.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  /** Clears the plug-in's state before another dump is opened, as the host does. */
  static void reset() {
    DvObjectsCommands plugin = new DvObjectsCommands();
    plugin.cpr = new CommandPluginResponse();
    plugin.reset();
    // The heaps are also marked as not walked, so the next dump is walked rather than taken as
    // done.
    DvObjectsCommands.heapsNeedRetraversal();
  }

  /**
   * Writes a small dump: one Java thread "main" (thread ident 5, an empty TLH) and a middleware heap
   * of a String flat locked by main (entry count 3), a free chunk whose alloc bit is clear and an
   * Object with entry count 8 and no owner; with zeroLength the heap goes on past them and the next
   * length word is 0.
   */
  static String smallDump(int bits, boolean bigEndian, boolean zeroLength) throws Exception {
    int p = bits / 8;
    // The object starts one pointer after its chunk, so the String lands on 0x100008 either way:
    // 0x100004 + 4 on 32 bits, 0x100000 + 8 on 64.
    long base = 4 == p ? 0x100004 : 0x100000;
    // On 32 bits, 0x100004 + 0x48 = 0x10004c is the first word after the Object (chunk 0x30,
    // length 0x18); with zeroLength the heap runs to 0x100064, so that word is read as a length.
    long end = base + (zeroLength ? 0x60 : 0x48);
    // alloc bits of the String (offset 0) and the Object (offset 0x30): bits 0 and 6 of byte 0,
    // counted from the high bit on big-endian dumps and from the low bit on little-endian ones
    String allocBits = bigEndian ? "82" : "41";
    // Lock word 0x50300 is thread ident 0x50300 >> 16 = 5 and entry count (0x50300 >> 8) & 0xff =
    // 3; 0x800 is count 8 with ident 0, no owner.
    String[] lines = {
        "arch " + bits + (bigEndian ? " big" : " little"), "systype 1",
        "region 1000 1000", "region 100000 100", "region 120000 10",
        "hint LKGLOBALPTR 1000", "hint DGGLOBALPTR 1000", "hint JVM small",
        "hint CURHEAPMIN " + hex(base), "hint CURHEAPMAX " + hex(end),
        "hint MH_HEAPBASE " + hex(base), "hint MH_HEAPLIMIT " + hex(end),
        "hint TH_HEAPBASE 0", "hint TH_HEAPLIMIT 0", "hint ALLOCBITS 120000",
        "field Hjava_lang_Object methods 0", "field Hjava_lang_Class obj 10",
        "field Classjava_lang_Class name 0", "field methodtable classdescriptor 0",
        "field execenv jvm 0", "field execenv lk_thread_local.lk.flc 10",
        "field execenv lk_thread_local.lk.flc.thread_ident 10", "field execenv sys_thr 20",
        "field sys_thread enter_monitor 0", "field execenv alloc_cache.c.tc 40",
        "field execenv alloc_cache.c.tc.cache_block 40", "field execenv alloc_cache.c.tc.cache_size 48",
        "field execenv alloc_cache.c.tc.cache_orig_size 4c", "field execenv alloc_cache.c.tc.cache_busy 50",
        "field _lkgldata micb 0", "field _lkgldata reg 8",
        "field monitor_index_cb_t table 0", "field monitor_index_cb_t count 8",
        // main's thread-local heap, empty, lies above the heap
        "thread 1 java 1100 main", "ptr 1110 50000", "ptr 1140 100080", "int 1148 10 10",
        // method tables at 1200 and 1210, their class objects at 1300 and 1340, names at 1400
        "ptr 1200 1300", "ptr 1210 1340", "ptr 1310 1400", "ptr 1350 1420",
        "str 1400 java/lang/String", "str 1420 java/lang/Object",
        "ptr " + hex(base) + " 18 1200", "int " + hex(base + 2 * p) + " 50300",
        "ptr " + hex(base + 0x18) + " 18 1210",
        "ptr " + hex(base + 0x30) + " 18 1210", "int " + hex(base + 0x30 + 2 * p) + " 800",
        "byte 120000 " + allocBits };
    // createTempFile adds a unique part to the name, so two dumps of the same kind never share a
    // file.
    return write("small" + bits + (bigEndian ? "big" : "little"), "", lines);
  }

  /** The sample dump with lines added at its end: a later hint or write replaces an earlier one. */
  static String sampleWith(String... lines) throws Exception {
    return write("sample", new String(Files.readAllBytes(new File(SAMPLE).toPath()), "ISO-8859-1"), lines);
  }

  private static String write(String name, String text, String[] lines) throws Exception {
    File dump = File.createTempFile(name, ".dump");
    // Deleted when the JVM exits, not when the test ends.
    dump.deleteOnExit();
    FileWriter writer = new FileWriter(dump);
    writer.write(text);
    for (String line : lines) {
      writer.write(line + "\n");
    }
    writer.close();
    return dump.getPath();
  }

  private static String hex(long value) {
    return Long.toHexString(value);
  }
}
