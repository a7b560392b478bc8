/*
 * Implements object and lock commands over a JVM dump: listing heap objects, an object summary,
 * object locks, per-thread ownership, registered monitors and deadlocks. traverseAllHeaps walks
 * the thread-local, middleware, transient, system and ACS heaps once, and processFoundObject
 * records each object in the names index file, the extended allocation bits or an address set, and
 * in lockedObjects when its lock word shows a lock. processThreads and processMonitors build
 * thread and monitor details, link each blocked thread to its blocker and follow those links to
 * find deadlock cycles. Its own fields are all static and keep results until reset or
 * heapsNeedRetraversal clears them.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvNamesIndexFile;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class DvObjectsCommands extends CommandPlugin {

  // names index file, shared with other command plugins ..
  public static DvNamesIndexFile namesIndexFile;

  private static String thisName = "com.ibm.jvm.dump.plugins.DvObjectsCommands";
  /**
   * Line buffer shared by static and instance methods. Lines accumulate here until returnControl,
   * showObjects, reset or a traversal progress step passes it to cpr.output and clears it, so
   * anything added after the last hand-off waits for the next one.
   */
  private static Vector theOutput = new Vector(); // anything to be output
  private static final String oSeperator = "\n============================================";

  /**
   * Set at the end of traverseAllHeaps and cleared by reset and heapsNeedRetraversal.
   * displayObjectSummary, getObjectNameAtAddress and getClassNameAtAddress traverse only while it
   * is false, and whatIs declines to analyse an address until it is true.
   */
  private static boolean heapsTraversed = false;
  /**
   * Lets the MonDetails constructor write its unrecognised-system trace only once; returnControl
   * and reset clear it so a later command can report it again.
   */
  private static boolean unknownSystem = false;
  /**
   * While false, processFoundObject writes every object it receives into namesIndexFile.
   * traverseAllHeaps sets it at the end, and openNamesIndexFile sets it when an existing index
   * opens read-only, so a walk over an already indexed dump adds no duplicate entries.
   */
  private static boolean names_index_built = false;

  // summary counts ..
  private static int totalObjectCount = 0;
  /**
   * For each recorded chunk whose length word has bit 0 set, the walkers add one here and the
   * masked length to totalSwappedObjectLength; displayObjectSummary prints both and chooses its
   * compaction or pinning note by whether the count is zero.
   */
  private static int totalSwappedObjectCount = 0;
  private static long totalSwappedObjectLength = 0;
  /**
   * Raised by processFoundObject alongside each address it appends to lockedObjects, so within one
   * traversal the two agree.
   */
  private static int totalLockedObjectCount = 0;
  /**
   * processTypes raises these three counters from the low three flag bits each time it classifies
   * an object, which happens during traversal and again in later getObjectDetails lookups.
   */
  private static int totalHMObjectCount = 0;
  private static int totalHObjectCount = 0;
  private static int totalArrayObjectCount = 0;

  // some memory area data ..
  private static long startOfMHeap;
  /**
   * The middleware bounds are set by traverseMiddlewareHeap from the CURHEAPMIN and CURHEAPMAX
   * hints and also by createEAB from MH_HEAPBASE and MH_HEAPLIMIT. flipEAB and checkForKnownObject
   * index the extended allocation bits from startOfMHeap, and establishHeapName and whatIs test
   * addresses against both heap ranges.
   */
  private static long endOfMHeap;
  private static long startOfTransHeap;
  private static long endOfTransHeap;
  /**
   * Chunk addresses, as Long, of objects that processFoundObject did not mark in the extended
   * allocation bits. Only the -4 tag lands here; every other unmarked tag, including the ACS
   * heap's -2 and later system extents, goes to acsHeapHashByAddr, and checkForKnownObject
   * consults both sets.
   */
  private static HashSet systemHeapHashByAddr = new HashSet();
  private static HashSet acsHeapHashByAddr = new HashSet();

  // to hold addresses of the MM heap, System Heap and the Transient Heap
  private static long[][] rangeArray;

  // for storing addresses of the most recent objects found by traverseArea ..
  private static long[] storedObjAddresses = { 0, 0, 0, 0, 0 };
  /**
   * Slot of the newest entry in storedObjAddresses, a five-slot ring of the chunk addresses most
   * recently read by traverseHeap. objectHistory prints the ring backwards from this slot in
   * warnings, and processTypes names the chunk at this slot when it meets an unknown type.
   */
  private static int soaPosition = 0;

  // summary counts ..
  protected static String objSummary;
  /**
   * Per-heap object counts from the five walkers, printed by displayObjectSummary; threadLocalH
   * has package access while the others are private.
   */
  private static int middlewareH;
  private static int transientH;
  private static int systemH;
  private static int acsH;
  static int threadLocalH;

  // a length stores .. this needs to be global as many methods use it ..
  private static int ptrLength;

  // flags to remember javabyteorder and 64bitability ..
  private static boolean is64bit;
  /**
   * isBigEndian and is64bit are refreshed by each command from the dump architecture; is64bit
   * selects 8-byte or 4-byte reads in getObjectDetails, traverseHeap, traverseACSHeap and
   * getObjectLength.
   */
  private static boolean isBigEndian;

  // for storing the address of the allocBits in the dump ..
  private static long allocBitsAddress = 0;

  // masks for testing single allocation bits within a byte
  private static final byte[] allocBitsTestBytes = new byte[] { -128, 64, 32, 16, 8, 4, 2, 1 };

  // variables for verbose Thread Local Heap ..
  private static boolean verboseTLH = false;
  /**
   * address_index_built is set with names_index_built after a traversal and cleared by reset.
   * monitorsProcessed guards every call to processMonitors, so monitors are read from the dump at
   * most once until reset clears it.
   */
  private static boolean address_index_built = false;
  private static boolean monitorsProcessed = false;

  /**
   * Reset at the start of traverseEveryTLH and raised by traverseOneTLH: one pair for the
   * main-heap thread-local cache and one for the TH- cache, each counting Java threads with and
   * without a cache block; the walk's summary prints them as "x of y".
   */
  private static int javaThreadsWithoutTLH;
  private static int javaThreadsWithTLH;
  private static int javaThreadsWithoutTHTLH;
  private static int javaThreadsWithTHTLH;

  // do we have 2 sets of allocation bits ..
  private static byte[] extendedAllocBits = null;
  private static byte[] lockedAllocBits = null;

  /**
   * Chunk addresses, as Long, of every object whose lock word processFoundObject judged locked;
   * displayJavaObjMonDump, displayLockedObjects and showThread walk it in traversal order.
   */
  private static Vector lockedObjects = new Vector();

  // collections & structures we'll need to walk from threads to monitors and
  // back again ..
  private static Vector inflMonList = new Vector();
  /**
   * regMonList holds registered monitors in list order from processRegisteredMonitors, threadList
   * every Java thread with a non-zero flat-lock ident from processThreads, and deadlocks one
   * thread from inside each deadlock cycle that processMonitors finds.
   */
  private static Vector regMonList = new Vector();
  private static Vector threadList = new Vector();
  private static Vector deadlocks = new Vector();
  /**
   * These four tables are keyed by Long.toHexString of a value without a 0x prefix, so every
   * lookup must build its key the same way: threadsBySysthr by sys_thr address, threadsById by
   * flat-lock ident, monitorsByAddr by monitor address and monitorsBySysmon by system monitor
   * address.
   */
  private static Hashtable threadsBySysthr;
  private static Hashtable threadsById;
  private static Hashtable monitorsByAddr;
  private static Hashtable monitorsBySysmon;
  /**
   * Cache of ObjectDetails keyed by Long chunk address, created on first use by whichever of
   * displayMonitorPoolDump, displayJavaObjMonDump or showThread runs first; later callers reuse
   * entries and add missing ones.
   */
  private static Hashtable lockedObjectsByAddr;

  // variables to pass command info to userInterface ..
  private static String[] commandsSupported = {
      "DISPLAY,DIS,OBJECT,obj,displayObjects,Y,Y",
      "DISP,D,OBJECT,obj,displayObjects,Y,Y",
      "DISPLAY,DIS,OB,o,displayObjects,Y,Y",
      "DISP,D,OB,o,displayObjects,Y,Y",
      "DISPLAY,DIS,OBJECTSUMMARY,os,displayObjectSummary,Y,N",
      "DISP,D,OBJECTSUMMARY,os,displayObjectSummary,Y,N",
      "DISPLAY,DIS,LOCK,loc,displayLocks,Y,Y",
      "DISP,D,LOCK,loc,displayLocks,Y,Y",
      "DISPLAY,DIS,LOCKSUMMARY,ls,displayLockSummary,Y,Y",
      "DISP,D,LOCKSUMMARY,ls,displayLockSummary,Y,Y",
      "DISPLAY,DIS,LOCKEDOBJECTS,lo,displayLockedObjects,Y,Y",
      "DISP,D,LOCKEDOBJECTS,lo,displayLockedObjects,Y,Y",
      "DISPLAY,DIS,THREADLOCKS,lt,displayThreads,Y,Y",
      "DISP,D,THREADLOCKS,lt,displayThreads,Y,Y",
      "DISPLAY,DIS,LOCKEDREGISTERS,lr,displayLockedReg,Y,Y",
      "DISP,D,LOCKEDREGISTERS,lr,displayLockedReg,Y,Y",
      "DEADLOCK,DL,VERBOSE,v,findDeadlockVerbose,Y,Y",
      "DEADLOCK,DL,*,*,findDeadlock,Y,Y",
      "HELP,?,DISOS,OS,doObjectHelp,N,N",
      "HELP,?,DISOBJ,OBJ,doObjectHelp,N,N",
      "HELP,?,LOCKS,LO,doObjectHelp,N,N",
      "HELP,?,OBJ,OBJECTS,doObjectHelp,N,N",
      "LOCKS,LOCK,?,HELP,doObjectHelp,N,N",
      "OBJECTS,OBJ,?,HELP,doObjectHelp,N,N" };

  /**
   * Address space of the dump. Most entry points fetch it again through DvUtils.getAPT before use,
   * while static helpers such as getObjectDetails, checkAllocbit, traverseMiddlewareHeap and
   * getObjectLength read it directly, so it must already be set when they run.
   */
  private static DvAddressSpace as;
  /**
   * Latest instance, set by the constructor. Static code reaches the instance's paramString,
   * enhancers and cpr through it, so an instance must exist before displayObjectSummary, a
   * traversal without a GUI object, or lkDumpRoutine runs.
   */
  public static DvObjectsCommands that;

  /** Creates a new instance of DvObjectsCommands */
  public DvObjectsCommands() {
    that = this;
  }

  public String[] getSyntax() {
    return commandsSupported;
  }// getSyntax()

  public String pluginName() {
    return "Object commands Plugin";
  }// pluginName()

  /**
   * Hands any pending output to cpr first, then drops traversal and lock-analysis state so the
   * next command rebuilds it. namesIndexFile stays open, but names_index_built becomes false, so a
   * later traversal writes entries into it again.
   */
  public void reset() {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.reset");

    cpr.output(theOutput);
    theOutput.clear();

    heapsTraversed = false;
    unknownSystem = false;

    rangeArray = null;

    allocBitsAddress = 0;
    extendedAllocBits = null;
    lockedAllocBits = null;

    startOfMHeap = 0;
    endOfMHeap = 0;
    startOfTransHeap = 0;
    endOfTransHeap = 0;

    DvUtils.safeClear(systemHeapHashByAddr);
    DvUtils.safeClear(acsHeapHashByAddr);
    DvUtils.safeClear(lockedObjects);
    DvUtils.safeClear(inflMonList);
    DvUtils.safeClear(regMonList);
    DvUtils.safeClear(threadList);
    DvUtils.safeClear(deadlocks);
    DvUtils.safeClear(threadsBySysthr);
    DvUtils.safeClear(threadsById);
    DvUtils.safeClear(monitorsByAddr);
    DvUtils.safeClear(monitorsBySysmon);
    DvUtils.safeClear(lockedObjectsByAddr);

    totalObjectCount = 0;
    totalLockedObjectCount = 0;
    totalHMObjectCount = 0;
    totalHObjectCount = 0;
    totalArrayObjectCount = 0;

    middlewareH = 0;
    transientH = 0;
    systemH = 0;
    acsH = 0;
    threadLocalH = 0;

    ptrLength = 0;

    names_index_built = false;
    address_index_built = false;
    monitorsProcessed = false;

    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.reset");
  }// reset()

  /*----------------------------------------------------------------------
   * methods for display obj: DISPLAY,DIS,OBJECTS,obj,displayObjects ##
   *----------------------------------------------------------------------
   */

  /**
   * This is the method that userInterface calls when the user enters 'dis obj'
   */
  public void displayObjects() {
    // Handles 'dis obj'. The parameter is either one hex address starting 0x, shown only if a
    // traversal recorded an object there, or a comma-separated list of class names, each shown
    // through the names index with every instance's details and field values. Tokens starting or
    // ending with * or starting with ! switch to filter mode, which tests every indexed class name
    // with DvUtils.filtrate.
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObjects");

    int wildcard = 0;
    Vector names = new Vector();
    DvDump theDump = DvConsole.theDump;

    // Pointer length and bitness must be current before the address arithmetic and reads below,
    // because the static helpers read these fields rather than take parameters.
    initPtrLength();
    is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
    isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());

    as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");

    // Without a parameter there is nothing to look up; the message points the user at the summary
    // command instead.
    if (null == paramString) {
      theOutput
          .add("\"dis obj\" without parameters is invalid ... did you mean \"dis os\"?");
      returnControl();
      DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayObjects");
      return;
    }

    if (null != paramString) {
      try {
        // some address validation ...
        if (paramString.charAt(0) == '0') {
          // A parameter of just "0" makes charAt(1) throw StringIndexOutOfBoundsException, caught
          // below; one such as "0123" passes this test and ends at the digit check further down.
          if (paramString.charAt(1) == 'x' || paramString.charAt(1) == 'X') {
            // convert the hex string to long value
            long address = Long.parseLong(paramString.substring(2), 16);
            // here we have a valid hexstring, check
            // if its an address within this dump ..
            if (!DvUtils.checkAddressInDump(as.createAddress(address), as)) {
              // An address outside the dump is rejected before any table lookup.
              theOutput.add("Not a valid address");
              returnControl();
              DvUtils.writetoTrace("Exit: 3 DvObjectsCommands.displayObjects");
              return;
            } else {
              // The user gives the object address, while the heap tables are keyed by the chunk
              // address one pointer earlier, where the length word sits. On a 32-bit dump "dis obj
              // 0x1000a008" tests chunk 0x1000a004, and the object address must be a multiple of 8
              // to be found.
              if (true == checkForKnownObject((address - ptrLength))) {
                ObjectDetails details = getObjectDetails((address - ptrLength));
                showObjects(details);
              } else {
                theOutput.add("@ 0x" + Long.toHexString(address)
                    + " not the start of an object in the heap");
              }
              returnControl();
              DvUtils.writetoTrace("Exit:4 DvObjectsCommands.displayObjects");
              return;
            }
          }
        }
      } catch (NumberFormatException nfe) {
        // not a valid address
        returnControl();
        // Reached for text such as "0xZZ" or a bare "0x" that Long.parseLong rejects; the command
        // ends with only a trace line and no message to the user.
        DvUtils
            .writetoTrace("Exit:5 DvObjectsCommands.displayObjects The address is not valid hex");
        return;
      } catch (StringIndexOutOfBoundsException sioobe) {
        returnControl();
        DvUtils
            .writetoTrace("Exit:6 DvObjectsCommands.displayObjects noStringIndexOutOfBoundsException:The address is not valid");
        return;
      }

      // anything that is not a hex address may be a class name,
      // and a class name can only begin with a letter ..
      if (Character.isDigit(paramString.charAt(0))) {
        // Reached for input like "0123" or "5abc"; no lookup is tried and, as for a bad hex
        // address, only the trace records why.
        returnControl();
        DvUtils
            .writetoTrace("Exit:7 DvObjectsCommands.displayObjects Object names must start with letter");
        return;
      }

      // create a vector ... tokenise the paramString at , and add it to this .
      StringTokenizer paramTokenizer = new StringTokenizer(paramString, ",");
      // Commas separate names and surrounding blanks are trimmed, so "java/lang/String,
      // java/util/Vector" yields two tokens; a single wildcard token puts the whole list into
      // filter mode.
      while (paramTokenizer.hasMoreTokens()) {
        String tempToken = paramTokenizer.nextToken();
        tempToken = tempToken.trim();
        if (tempToken.startsWith("*") || tempToken.endsWith("*")
            || tempToken.startsWith("!")) {
          wildcard = 1;
        }
        names.add(tempToken);
      } // while
    }
    // names & Wildcards have been determined
    if (names.size() > 0 && 0 == wildcard) {
      // Exact-name mode: each token is looked up directly in the names index, and a class with no
      // instance list is skipped without a message.
      for (int i = 0x0; i < names.size(); i++) {
        String current = (String) names.get(i);
        long[] objList = namesIndexFile.getInstancesForClass(current);
        if (null != objList) {
          // A token starting with + prints only the instance addresses; processFoundObject writes
          // swapped objects under the name "+IsSwapped+", so that token lists them.
          if (!current.startsWith("+")) {
            for (int k = 0x0; k < objList.length; k++) {
              ObjectDetails details = getObjectDetails(objList[k]);
              showObjects(details);
            }
          } else {
            for (int k = 0x0; k < objList.length; k++) {
              theOutput.add(current + " : 0x" + Long.toHexString(objList[k]));
            }
          }
        }
      }
    } else {
      // Filter mode, also taken when no token survived tokenising (for example a parameter of
      // ","): every indexed class name is tested, and with an empty list every class is included.
      Vector indexedClasses = namesIndexFile.getAllClassNames();
      for (int i = 0x0; i < indexedClasses.size(); i++) {
        String current = (String) indexedClasses.get(i);
        boolean include = true;
        if (0 != names.size()) {
          include = DvUtils.filtrate(current, names);
        }
        if (include) {
          long[] objList = namesIndexFile.getInstancesForClass(current);
          if (null != objList) {
            for (int k = 0x0; k < objList.length; k++) {
              ObjectDetails details = getObjectDetails(objList[k]);
              showObjects(details);
            }
          }
        }
      }

    }
    returnControl();
    DvUtils.writetoTrace("Exit:8 DvObjectsCommands.displayObjects");
    return;
  }// displayObjects()

  /*
   * ----------------------------------------------------------------------
   * methods for "displayObjectsSummary" to run via command line ##
   * ----------------------------------------------------------------------
   */

  /**
   * this method is called when the command line user requests 'displayObjectSummary'.
   * The shared method 'displayObjectSummary(args)' is used to obtain the
   * appropriate information.
   */
  public void displayObjectSummary() {

    // Runs the shared summary with no GUI object, copies its lines into theOutput, adds
    // "Finished.." and ends the command; for an invalid enhancer combination the copied lines are
    // just the error line.
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObjectSummary (nongui) ");

    int i = 0x0;
    Vector outputLines = new Vector();

    // call joint method ...
    displayObjectSummary(outputLines, null);

    // add each line in output to the theOutput vector ..
    if (0 != outputLines.size()) {
      for (i = 0; i < outputLines.size(); i++) {
        theOutput.add(outputLines.get(i));
      }
    }

    theOutput.add("Finished..");
    returnControl();
    DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayObjectSummary (nongui)");
  }// displayObjectSummary()

  /**
   * joint displayObjectSummary, this may be called via gui or command line
   *
   */
  public static boolean displayObjectSummary(Vector outputLines, Object guiObject) {
    // Builds the object summary into outputLines, traversing the heaps and reading monitors and
    // threads first when that has not been done. guiObject chooses where traversal progress goes:
    // null sends it through cpr, otherwise to DvObjectsCommandsGui. Its only return is true; an
    // invalid enhancer combination adds an error line instead of the summary.
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObjectSummary (joint) ");

    // initialise variables ..
    boolean i = false;
    boolean n = false;
    boolean t = false;
    boolean a = false;
    boolean d = false;

    int enhancerCount = 0;
    int invalidCommand = 0;

    // The caller's vector is emptied first, so afterwards it holds only this summary.
    outputLines.clear();

    // need to determine what enhancers are available
    if (null == guiObject) {
      // On the command line the enhancers come from paramString split on blanks, unless an earlier
      // step already filled that.enhancers.
      if (null == that.enhancers) {
        if (null != that.paramString) {
          that.enhancers = DvUtils.splitIntoPieces(that.paramString, " ");
        }
      }
      if (null != that.enhancers) {
        // enhancersCheck decides whether every given enhancer is among these five letters; if not,
        // the command is invalid.
        String[] validEnhancerList = { "i", "t", "n", "a", "d" };
        // check all enhancers are valid
        if (true ==  that.enhancersCheck(validEnhancerList)) {
          i = that.enhancerIsPresent("i");
          if (true == i) {
            ++enhancerCount;
          }
          t = that.enhancerIsPresent("t");
          if (true == t) {
            ++enhancerCount;
          }
          n = that.enhancerIsPresent("n");
          if (true == n) {
            ++enhancerCount;
          }
          a = that.enhancerIsPresent("a");
          d = that.enhancerIsPresent("d");
        } else {
          invalidCommand = 1;
        }

        // With none of i, t or n present, i becomes the default.
        if (0 == enhancerCount && false == n) {
          i = true;
        }
        // With neither a nor d present, a becomes the default.
        if (false == a && false == d) {
          a = true;
        }
        // At most one of i, t and n may be present, and a excludes d: i with t gives enhancerCount
        // 2 and a with d sets both, so each is rejected, while t alone is accepted with a
        // defaulted.
        if ((enhancerCount > 1) || (true == a && true == d)) {
          invalidCommand = 1;
        }
      } else {
        // No enhancers at all: the i and a defaults apply directly.
        i = true;
        a = true;
      }
    } else { // If called from the gui, set to name index .
      // From the GUI the n selection is used, and a is defaulted just below.
      n = true;
    }
    // On the gui path (guiObject not null) the enhancer parsing is skipped entirely, so a
    // must be defaulted here as well.
    if (false == a && false == d) {
      a = true;
    }

    // Check we have valid enhancer combinations .. eg not 'dis os(ad)'
    if (1 == invalidCommand) {
      outputLines.add("\n Invalid combination of command enhancers; "
          +  that.enhancers + "\n");
    } else {
      // Enhancer combinations are valid ... lets start real work ..
      initPtrLength();
      // Bitness, pointer length and address space are refreshed from DvConsole.theDump here, since
      // the static fields may still hold values from an earlier command.
      is64bit = DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture());
      isBigEndian = DvUtils.isBigEndian(DvConsole.theDump.getArchitecture());

      as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");

      // traverse the heaps if that has not been done yet
      if (false == heapsTraversed) {
        // Traversal runs only while heapsTraversed is false; the summary text below is rebuilt
        // every time from the static counters the walkers left behind.
        objSummary = null;
        // call traverseAllHeaps() which will do all the work ..
        traverseAllHeaps(guiObject);
      }

      // process Monitors
      if (checkLKGLOBALPTR() == 1 && monitorsProcessed == false) {
        // Monitors are read only when the lock globals pointer differs from the DG globals
        // pointer, which checkLKGLOBALPTR reports as 1; this also fills the deadlocks list that
        // findDeadlock prints later.
        processMonitors(outputLines);
      }

      // process Threads ..
      if (0 == threadList.size()) {
        // processThreads appends to threadList, so it runs only while the list is empty.
        processThreads();
      }

      // add heading & output values held in the statics found by traverseAllHeaps
      outputLines.add("\n\n Objects Summary\n ===============\n");
      objSummary = "\n Number of objects found via Thread Local Heap   = "
          + threadLocalH
          + "\n Number of objects found via Middleware Heap     = "
          + middlewareH
          + "\n Number of objects found via Transient Heap      = "
          + transientH
          + "\n Number of objects found via System Heap         = "
          + systemH
          + "\n Number of objects found via ACS Classes Heap    = "
          + acsH
          + "\n\n"
          + " Total number of objects found via all Heaps     = "
          + totalObjectCount
          + "\n\n"
          + " Total number of \"Swapped\" objects               = "
          + totalSwappedObjectCount
          + " ("
          + totalSwappedObjectLength
          + " bytes) \n"
          + " Total number of Hashed and Moved objects        = "
          + totalHMObjectCount + "\n"
          + " Total number of Hashed objects                  = "
          + totalHObjectCount + "\n"
          + " Total number of Arrays                          = "
          + totalArrayObjectCount + "\n\n";
      outputLines.add(objSummary);

      // The per-class part of the summary comes from the names index, shaped by four of the flags;
      // d is not passed to it.
      outputLines.add(namesIndexFile.summary(i, t, n, a));

      // display Locked Objects ...

      outputLines.add("\n Number of Locked objects  = " + totalLockedObjectCount
          + "\n");

      // display resettable jvm info.
      DvAddressSpace apt = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump,
          "A");

      long eeaddress = DvUtils
          .jvmFromExecenv(apt, ((DvThread) DvUtils.getAPT(DvConsole.theDump,
              "T")).eeAddress());
      CTypeObject ctobj = new CTypeObject("Jvm", new DvAddress(eeaddress), apt);

      if (DvUtils.isInGC(ctobj, apt)) {
        outputLines
            .add("\n *** The JVM appears to be in a Garbage Collection cycle (within GC0).\n");
       if (totalSwappedObjectCount != 0) {
          outputLines
              .add(" *** As various heap objects were marked as \"Swapped\" then\n"
                  + " *** its likely that heap compaction was taking place when this\n"
                  + " *** jvm was dumped. The addresses of the marked objects can be\n"
                  + " *** found using \"dis obj(+IsSwapped+)\"   \n");
        }
      } else if (DvUtils.isResettable(ctobj, apt)
          && DvUtils.isInResetGC(ctobj, apt)) {
        outputLines.add("\n *** The JVM appears to be in a Reset GC cycle.\n");
      } else {
        outputLines
            .add("\n *** The JVM does not seem to be in Garbage Collection (not within GC0).\n");
        if (totalSwappedObjectCount != 0) {
          outputLines
              .add(" Various heap objects were marked as \"Swapped\".  As the JVM\n"
                  + " is not in GC, it is likely that these are in fact multi-pinned.\n"
                  + " The addresses of these objects can be found using:\n"
                  + " \"dis obj(+IsSwapped+)\" \n");
        }
      }
    }

    DvUtils.writetoTrace("Exit:DvObjectsCommands.displayObjectSummary (joint) ");
    return true;
  } // displayObjectSummary()


  // methods for DISPLAY,DIS,LOCKS,loc,displayLocks

  public void displayLocks() {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayLocks");
    int wildcard = 0;
    Vector names = new Vector();
    DvDump theDump = DvConsole.theDump;

    as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");

    if (null == paramString) {
      theOutput.add("This commands needs a parameter\n");
      returnControl();
      DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayLocks");
      return;
    }

    try {
      // some address validation ...
      if (paramString.charAt(0) == '0') {
        if (paramString.charAt(1) == 'x' || paramString.charAt(1) == 'X') {
          // convert the hex string to long value
          long address = Long.parseLong(paramString.substring(2), 16);
          // here we have a valid hexstring, check
          // if its an address within this dump ..
          if (!DvUtils.checkAddressInDump(as.createAddress(address), as)) {
            theOutput.add("Not a valid address");
            returnControl();
            DvUtils.writetoTrace("Exit:3 DvObjectsCommands.displayLocks");
            return;
          } else {
            if (true == checkForKnownObject((address - ptrLength))) {
              ObjectDetails details = getObjectDetails((address - ptrLength));
              showObjects(details);
            } else {
              theOutput.add("@ 0x" + Long.toHexString(address)
                  + " not the start of an object in the heap");
            }
            returnControl();
            DvUtils.writetoTrace("Exit:4 DvObjectsCommands.displayLocks");
            return;
          }
        }

      }
    } catch (NumberFormatException nfe) {
      // not a valid address
      returnControl();
      DvUtils
          .writetoTrace("Exit:5 DvObjectsCommands.displayLocks The address is not valid hex");
      return;
    } catch (StringIndexOutOfBoundsException sioobe) {
      returnControl();
      DvUtils
          .writetoTrace("Exit:6 DvObjectsCommands.displayLocks StringIndexOutOfBoundsException:The address is not valid");
      return;
    }

    // anything that is not a hex address may be a class name,
    // and a class name can only begin with a letter ..
    if (Character.isDigit(paramString.charAt(0))) {
      returnControl();
      DvUtils
          .writetoTrace("Exit:7 DvObjectsCommands.displayLocks Object names must start with letter");
      return;
    }

    // create a vector ... tokenise the paramString at , and add it to this .
    StringTokenizer paramTokenizer = new StringTokenizer(paramString, ",");
    while (paramTokenizer.hasMoreTokens()) {
      String tempToken = paramTokenizer.nextToken();
      tempToken = tempToken.trim();
      if (tempToken.startsWith("*") || tempToken.endsWith("*")
          || tempToken.startsWith("!")) {
        wildcard = 1;
      }
      names.add(tempToken);
    } // while

    as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");

    // names & Wildcards have been determined
    if (names.size() > 0 && 0 == wildcard) {
      for (int i = 0x0; i < names.size(); i++) {
        String current = (String) names.get(i);
        long[] objList = namesIndexFile.getInstancesForClass(current);
        if (null != objList) {
          for (int k = 0x0; k < objList.length; k++) {
            ObjectDetails details = getObjectDetails(objList[k]);
            showLocks(details);
          }
        }
      }
    } else {
      Vector indexedClasses = namesIndexFile.getAllClassNames();
      for (int i = 0x0; i < indexedClasses.size(); i++) {
        String current = (String) indexedClasses.get(i);
        boolean include = true;
        if (0 != names.size()) {
          include = DvUtils.filtrate(current, names);
        }
        if (include) {
          long[] objList = namesIndexFile.getInstancesForClass(current);
          if (null != objList) {
            for (int k = 0x0; k < objList.length; k++) {
              ObjectDetails details = getObjectDetails(objList[k]);
              showLocks(details);
            }
          }
        }
      }

    }
    returnControl();
    DvUtils.writetoTrace("Exit:8 DvObjectsCommands.displayLocks");
    return;
  }// displayLocks()

	
	
	public void displayLockSummary() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayLockSummary");
		
		DvDump theDump = DvConsole.theDump;
		
		initPtrLength();
		is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
		
		// Add to vector for display at the end
		theOutput.add("");
		theOutput.add("");
		theOutput.add("LOCKING INFORMATION:");
		theOutput.add("");

		// Check if LKGLOBALPTR. If the pointer 
		// is NULL we cannot display any locking 
		// information for the thread.
		if(1 == checkLKGLOBALPTR()){
			long ptr = Long.parseLong(DvUtils.getJVMHint(as,"LKGLOBALPTR"), 16);
			theOutput.add("To view the locking global data:");
			theOutput.add("format 0x" + Long.toHexString(ptr) + " as _lkgldata");
			theOutput.add("");
		}else{
			DvUtils.writetoTrace("Continue:1 DvObjectsCommands.displayLockSummary No locking global pointer displayMonitorPoolDump(\"dis ls\")");
		}
	
		// Now display monitor pool dump to find the locked threads
		if(1 == checkLKGLOBALPTR()){
			theOutput.addAll(displayMonitorPoolDump("dis ls",null));
		}else{
			DvUtils.writetoTrace("Continue:2 DvObjectsCommands.displayLockSummary No locking global pointer displayMonitorPoolDump(\"dis ls\",null)");
		}

		// Now display the system monitor dump
		// only if lklgdata != 0
		if(1 == checkLKGLOBALPTR()){
			theOutput.addAll(displaySysMonitorDump("dis ls"));
		}else{
			DvUtils.writetoTrace("Continue:3 DvObjectsCommands.displayLockSummary No locking global pointer displaySysMonitorDump(\"dis ls\")");
		}

		// Now display thread identifier information
		theOutput.addAll(displayThreadIdent("dis ls"));

		theOutput.addAll(displayJavaObjMonDump("dis ls"));

		// We have displayed the monitor pool dump. Now examine
		// it to see if we have a deadlock.
		findDeadlock();

		//  Finished
		theOutput.add("Finished..");
		
		returnControl();	
		
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayLockSummary");
	}
	
	
	
	
	// Returns 0 when the locking global pointer equals the DG global pointer, 1 otherwise
	private static int checkLKGLOBALPTR(){
		DvUtils.writetoTrace("Entry:DvObjectsCommands.checkLKGLOBALPTR");

		DvDump theDump = DvConsole.theDump;

		as = (DvAddressSpace) DvUtils.getAPT(theDump,"A");	
		long num1 = Long.parseLong(DvUtils.getJVMHint(as,"LKGLOBALPTR"), 16);
		long num2 = Long.parseLong(DvUtils.getJVMHint(as,"DGGLOBALPTR"), 16);
		if (num1 == num2){
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.checkLKGLOBALPTR");
			return 0;
		}else{
			DvUtils.writetoTrace("Exit:2 DvObjectsCommands.checkLKGLOBALPTR");
			return 1;
		}
	}
	
	
	private DvThread getDvThread(String id) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.getDvThread");
		
		DvProcess proc = (DvProcess) DvUtils.getAPT(DvConsole.theDump,"P");	
		DvThread[] threads = proc.getThreads();
		for (int i = 0; i < threads.length; i++){
			if (threads[i].isJava())  {
				if (id.equals(threads[i].id()))  {
					DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getDvThread");
					return threads[i];
				}
			}
		}
		
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.getDvThread");
		return null;
	}
	
	/**
	 * Display the Monitor Pool information for JVM. 
	 */
	private Vector displayMonitorPoolInfo(String command) {	
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayMonitorPoolInfo");
		
		Vector output = new Vector();
	
	
		if (command.equals(new String("javacore"))){		
			output.add("1LKPOOLINFO");
			output.add("Monitor pool info:");
			output.add("2LKPOOLINIT");
			output.add("  Initial monitor count: 32");
			output.add("2LKPOOLEXPNUM");
			output.add("  Minumum number of free moniors before expansion: 5");
			output.add("2LKPOOLEXPBY");
			output.add("  Pool will next be expanded by: <unknown>");
			output.add("2LKPOOLTOTAL");
			output.add("  Current total number of free monitors: <unknown>");
			output.add("2LKPOOLFREE");
			output.add("  Current number of free monitors: <unknown>");
			output.add("NULL");
			output.add("");
		}else{
			output.add("");
			output.add("Monitor pool info:");
			output.add("  Initial monitor count: 32");
			output.add("  Minumum number of free moniors before expansion: 5");
			output.add("  Pool will next be expanded by: <unknown>");
			output.add("  Current total number of free monitors: <unknown>");
			output.add("  Current number of free monitors: <unknown>");
			output.add("");
		}
		
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayMonitorPoolInfo");
		return(output);
	}
	
	

	
	/**
	 * Display the Monitor Pool )flat & inflated object-monitors) 
	 */
	private Vector displayMonitorPoolDump(String command , ObjectDetails thread_details) {	
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayMonitorPoolDump(String, ObjectDetails)");
		
		Vector output = new Vector();
					
		// Process the active monitors first
		if (!monitorsProcessed)
			processMonitors(output);
		
		if (command.equals(new String("javacore"))){
			output.addElement("1LKMONPOOLDUMP");
			output.addElement("Monitor Pool Dump (flat & inflated object-monitors):");
		}
		
		if (command.equals(new String("dis ls"))){
			output.add("");
			output.add("Inflated Object-Monitors:");
		}

		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump,"A");

		if (command.equals(new String("dis ls"))){
			long micb_ptr = Long.parseLong(DvUtils.getJVMHint(as,"LKGLOBALPTR"), 16);
			long micb = getControlBlockField("_lkgldata", "micb", micb_ptr , as);
			output.add("     Information is from a table of inflated monitors:");
			output.add("         monitor_index_cb_t 0x" + java.lang.Long.toHexString(micb));
			output.add("");
		}
		
		// Entries are added when the table is new, or when an object is not in it yet.
		boolean created = false;
		if (null == lockedObjectsByAddr){
			created = true;
			lockedObjectsByAddr = new Hashtable();
		}
		
		// For each of the monitors
		for (int counter = 0; counter < inflMonList.size(); counter++)  {			
			MonDetails monitor = (MonDetails) inflMonList.elementAt(counter);
			
			// Put sys_mon_ptr details on output list
			if (command.equals(new String("javacore"))){
				output.add("2LKMONINUSE");
				output.add("  sys_mon_t:" + "0x" + java.lang.Long.toHexString(monitor.getSysMon()) + " infl_mon_t: 0x" + java.lang.Long.toHexString(monitor.getAddress()));
			}
			
			// Put sys_mon_ptr details on output list
			if (command.equals(new String("dis ls"))){				
				output.add("(0x" + java.lang.Long.toHexString(monitor.getAddress())+ ")");
			}
	
			
			// Check to see if the object is on the object list
			long objAddr = monitor.getObjectAddress();
			long infl_mon_obj = (objAddr - this.ptrLength);
	
			if(true == checkForKnownObject(infl_mon_obj)){
	
				ObjectDetails objectDetails = null;
	
				// see if we are collecting the "owner" information only
				if(true != created && lockedObjectsByAddr.containsKey(new Long(infl_mon_obj))){
					objectDetails = (ObjectDetails) lockedObjectsByAddr.get(new Long(objAddr- this.ptrLength));
				}else{
					objectDetails = getObjectDetails(objAddr- this.ptrLength);
					lockedObjectsByAddr.put(new Long(objAddr- this.ptrLength), objectDetails);
				}
				
				String line = "";
				if (command.equals(new String("javacore")))  {
					line = "    " + monitor.getObjectName() + "@" + java.lang.Long.toHexString(monitor.getObjectAddress()) + "/" + java.lang.Long.toHexString(monitor.getObjectAddress() + 8) + ":";
				}
				
				// Which option
				if(true == command.equals("dis ls") || true == ((	(command.equals("dis lo") && thread_details.address == objectDetails.address))) ){
					
					String description = "    (0x" + java.lang.Long.toHexString(monitor.getObjectAddress()) + ") " + monitor.getObjectName();
					output.add(description);
					line = "";
				}
				
				// Inflated Lock?
				if (DvUtils.checkAddressInDump(as.createAddress(monitor.getOwnerAddress()), as)&&(0 != monitor.getOwnerAddress())){
					
				long entry_count = 0;
				if (DvConsole.theDump.getSystemType() == 4)  {
					entry_count = getControlBlockFieldInt("sys_mon", "monitor_usecount", monitor.getSysMon() , as);
				}else{
					entry_count = getControlBlockFieldInt("sys_mon", "entry_count", monitor.getSysMon() , as);
					}
				
					if (command.equals(new String("javacore"))) 
						line += " owner \"" + monitor.getOwnerName() + "\" (0x" + java.lang.Long.toHexString(monitor.getOwnerAddress()) + ") " + "entry count " + entry_count;
	
					// Which option '.dis ls' or ".dis lo"
					if(command.equals(new String("dis ls")) || ((command.equals(new String("dis lo")) && thread_details.address == objectDetails.address))){
						line += "        inflated lock owned by " + padTo("0x" + monitor.getOwnerThreadID(), 10) + " " + "\"" + monitor.getOwnerName() + "\",";
						line += " entry count " + entry_count;
					}
					
				} else if(true == objectDetails.lock && 0 == objectDetails.shapeBit) {
					// Flat Lock?
					if (command.equals(new String("javacore")))  {
						line += " flat locked by thread ident " + padTo(java.lang.Long.toString(objectDetails.threadId), 8) + " " 
	
					+ padTo("(0x" + java.lang.Long.toHexString(objectDetails.threadId) + ")", 12) + ", entry count ";
						line += objectDetails.entryCount + " ";
					}
	
					// Which option '.dis ls' or ".dis lo"
					if(command.equals(new String("dis ls")) || ((command.equals(new String("dis lo")) && thread_details.address == objectDetails.address))){
						if (0 == threadList.size())
							processThreads();							
						ThreadDetails thread = (ThreadDetails) threadsById.get(java.lang.Long.toHexString(objectDetails.threadId));
						if (thread != null) {
							line += "        flat locked by " + padTo("0x" + thread.getThreadID(), 10) + " " + "\"" + thread.getThreadName() + "\"" + ", entry count " + objectDetails.entryCount + " ";
						}
					}						
				} else  {
					// Unowned
					if (command.equals(new String("javacore")))  {
						line += "<unowned>";
					}
					// Which option '.dis ls' or ".dis lo"
					if(command.equals(new String("dis ls")) || ((command.equals(new String("dis lo")) && thread_details.address == objectDetails.address))){
						line += "        <unowned>";
					}
				}
				
				if (command.equals(new String("javacore")))  {
					output.addElement("3LKMONOBJECT");
					output.addElement(line);
				}
				
				// Which option '.dis ls' or ".dis lo"
				if(command.equals(new String("dis ls")) || ((command.equals(new String("dis lo")) && thread_details.address == objectDetails.address))){
					
					output.add(line);
					
					waitAndEnterQ(command , monitor , output);	
					
				}
			} else {
				// Invalid inflated monitor object
				if (command.equals(new String("javacore")))  {
					output.add("3LKWAITNOTIFY");
					output.add("    unknown object at: 0x" + java.lang.Long.toHexString(objAddr - this.ptrLength));
				}
				
				if (command.equals(new String("dis ls")))  {
					output.add("    unknown object at: 0x" + java.lang.Long.toHexString(objAddr - this.ptrLength));
				}
				
			}
			// Which option '.dis ls' or ".dis lo"
			if(command.equals(new String("dis ls"))){
				output.add("");
			}
		}
		
		
		if (command.equals(new String("javacore")))  {
			output.add("NULL");
			output.add("");
		}
		
		
		
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayMonitorPoolDump(String, ObjectDetails)");
		return(output);
	}
	

	
	/**
	 * Display the System monitor pool information for JVM 
	 */
	private Vector displaySysMonitorDump(String command) {	
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displaySysMonitorDump");
	
		Vector output = new Vector();
	
		// Process the active monitors first
		if (!monitorsProcessed)	{			
			processMonitors(output);
		}
		
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump,"A");
		
		if (command.equals(new String("javacore")))  {
			output.add("1LKREGMONDUMP");
			output.add("JVM System Monitor Dump (registered monitors): ");
		}
		
		if (command.equals(new String("dis ls"))){
			output.add("");
			output.add("Registered Monitors: ");
		}
		
		
		if (command.equals(new String("dis ls"))){
			long ptr_addr = Long.parseLong(DvUtils.getJVMHint(as,"LKGLOBALPTR"), 16);
			long reg = getControlBlockField("_lkgldata", "reg", ptr_addr , as);
			output.add(" Pointer to first registry monitor (0x" + java.lang.Long.toHexString(reg)+ ")");
			output.add("");
		}
		
		// For each registered monitor
		for (int counter = 0; counter < regMonList.size(); counter++)  {
			MonDetails registered_monitor = (MonDetails) regMonList.elementAt(counter);
			
			
			long sysMonAddr = registered_monitor.getSysMon();
			long owner_thread_address = registered_monitor.getOwnerAddress();
			
			if (command.equals(new String("dis ls")))
				output.addAll(showReg(registered_monitor));
			
			
			// Owned, or unowned?
			if (DvUtils.checkAddressInDump(as.createAddress(owner_thread_address), as) && (0 != owner_thread_address))  {
				long entry_count = 0;
				if (DvConsole.theDump.getSystemType() == 4)  {
					entry_count = getControlBlockFieldInt("sys_mon", "monitor_usecount", sysMonAddr , as);
				}else{
					entry_count = getControlBlockFieldInt("sys_mon", "entry_count", sysMonAddr , as);
				}
				// Format the information
				if (command.equals(new String("javacore")))  {
					output.add("2LKREGMON");
					output.add("    " + registered_monitor.getName() + ":" + "owner \"" + registered_monitor.getOwnerName() + "\" (0x" + java.lang.Long.toHexString(sysMonAddr) + ")" + ", entry count " + entry_count);
				}
				
	
				
			} else {
				if (command.equals(new String("javacore")))  {
					output.add("2LKREGMON");
					output.add("    " + registered_monitor.getName() + ": " + "<unowned>");
				}
			}
			
			// Display wait and entry information for the regisetered monitor
			if(command.equals("dis ls") != true)
				waitAndEnterQ(command, registered_monitor , output);
		}
		// End of dump !
		
		if (command.equals(new String("javacore"))){
			output.add("NULL");
			output.add("");
		}
		
		if (command.equals(new String("dis ls"))){
			output.add("");
		}
		
		DvUtils.writetoTrace("Exit:5 DvObjectsCommands.displaySysMonitorDump");
		return(output);
	}



	// Calculate the waiting to enter and waiting to notify details and information
	private void waitAndEnterQ(String command , MonDetails monitor , Vector output){
		DvUtils.writetoTrace("Entry:DvObjectsCommands.waitAndEnterQ");


		
		// Entry queue
		if (0 < monitor.getEnterSize())  {
			if (command.equals(new String("javacore")))  {
				output.add("3LKENTERQ ");
				output.add("       Waiting to enter:");
			}
			
			if(command.equals(new String("dis ls")) || command.equals(new String("dis lo")) ) {
				output.add("            Waiting to enter:");
			}
			
			for (int e = 0; e < monitor.getEnterSize(); e++)  {
				if (command.equals(new String("javacore")))  {
					output.add("3LKWAITENTER ");
					output.add("          \"" + monitor.getEnterName(e) + "\" (0x" + java.lang.Long.toHexString(monitor.getEnterAddress(e)) + ")");
				}
				if(command.equals(new String("dis ls")) || command.equals(new String("dis lo")) ){
					String description = "              " + padTo("0x" + monitor.getEnterThreadID(e), 10) + " " + "\"" + monitor.getEnterName(e) + "\" ";
					output.add(description);
				}
			}
		}
		
		if (0 < monitor.getWaiterSize())  {
			if (command.equals(new String("javacore")))  {
				output.add("3LKNOTIFYQ");
				output.add("       Waiting to be notified:");
			}
			
			if(command.equals(new String("dis ls")) || command.equals(new String("dis lo")) ){
				output.add("            Waiting to be notified:");
			}
			
			for (int w = 0; w < monitor.getWaiterSize(); w++)  {
				if (command.equals(new String("javacore")))  {
					output.add("3LKWAITNOTIFY");
					output.add("          \"" + monitor.getWaiterName(w) + "\" (0x" + java.lang.Long.toHexString(monitor.getWaiterAddress(w)) + ")");
				}
				if(command.equals(new String("dis ls")) || command.equals(new String("dis lo")) ){
					String description = "              " + padTo("0x" + monitor.getWaiterThreadID(w), 10) + " " + " " + "\"" + monitor.getWaiterName(w) + "\" ";
					output.add(description);
				}
			}
			
			DvUtils.writetoTrace("Exit:DvObjectsCommands.waitAndEnterQ");
		}
	}
	

	
	
	/**
	 * Display flat lock identifier numbers for thread 
	 */
	private Vector displayThreadIdent(String command) {	
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayThreadIdent");
		

		if (0 == threadList.size())	{			
			processThreads();
		}

		Vector output = new Vector();
	
		if (command.equals(new String("javacore")))  {
			output.add("1LKFLATMONDUMP");
			output.add("Thread identifiers (as used in flat monitors)");
		}
		
		if (command.equals(new String("dis ls"))){
			output.add("");
			output.add("Thread Identifiers:");
			output.add("");
		}
			
		// For each thread in threadList, get it's sysThr value
		for (int t = 0; t < threadList.size(); t++)  {
			ThreadDetails thread = (ThreadDetails) threadList.elementAt(t);
			if (command.equals(new String("javacore")))  {
				output.add("2LKFLATMON");
				output.add("    ident 0x" + java.lang.Long.toHexString(thread.getThreadIdent()) + " " + "\"" + thread.getThreadName() + "\" (0x" + java.lang.Long.toHexString(thread.getSysThr()) + ") " + "ee 0x" + java.lang.Long.toHexString(thread.getEE()));
			}
			if (command.equals(new String("dis ls"))){
				String description = "" + padTo("0x" + thread.getThreadID(), 10) + " ";
				description += " " + "\"" + thread.getThreadName() + "\"";
				output.add(description);
				output.add("");
			}
			
		}
		
		if (command.equals(new String("javacore")))  {
			output.add("NULL");
			output.add("");
		}	
		
		if (command.equals(new String("dis ls"))){
			output.add("");
		}

		DvUtils.writetoTrace("Exit:3 DvObjectsCommands.displayThreadIdent unexpected exception");				
		return(output);
	}
	
	private static void processMonitors(Vector output) {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitors");
		output.add("\n\nAnalysis of Monitors started.... \n");

		// Gather all the monitor information relevant to blocking threads
		monitorsByAddr   = new Hashtable(1000,(float)1000.0);
		monitorsBySysmon = new Hashtable(1000,(float)1000.0);
		
		// Gather information on the currently inflated monitors
		processInflatedMonitors();		// Inflated -> threads and objects
		processRegisteredMonitors();	// Registered -> threads who are waiting with no associated inflated

		// Where is the blocking?
		for (int x = 0; x<threadList.size();x++) {
			ThreadDetails td = (ThreadDetails)threadList.elementAt(x);
			long sysmon = td.getEnterMon();
			if (sysmon!=0) {
				MonDetails mon = (MonDetails) monitorsBySysmon.get(Long.toHexString(sysmon));
				if (mon!=null) {
					td.addBlockingThread((ThreadDetails) threadsBySysthr.get(Long.toHexString(mon.getOwnerAddress())));	
				}
			}
			// Deal with waiting threads
			sysmon = td.getWaitMon();
			if (sysmon!=0) {
				MonDetails mon = (MonDetails) monitorsByAddr.get(Long.toHexString(sysmon));
				if (mon!=null) { 
					ThreadDetails blocker = (ThreadDetails)threadsBySysthr.get(Long.toHexString(mon.getOwnerAddress()));
					if (blocker==null) {
						long objectAddr = mon.getObjectAddress();
						if (objectAddr!=0) {
							ObjectDetails od = getObjectDetails(objectAddr-ptrLength);
							blocker = (ThreadDetails) threadsById.get(Long.toHexString(od.threadId));
						}
					}
					td.addBlockingThread(blocker);
				}
			}
		}
		
		// Find the chains of blocked threads that end in a deadlock
		ThreadDetails	td, td2;
		for (int x1=0;x1<threadList.size();x1++) {	
			td2 = null;
			td = (ThreadDetails)threadList.elementAt(x1);
			if (!td.processed) {
				td2 = td;
				// Follow the chain until it ends, reaches a processed thread or loops
				do {
					td2.incDeadlocked();
					td2 = td2.getBlockingThread();
				} while (td2 != null && !td2.processed && td2.getDeadlocked() < 3);
				if (td2 == null) {  // This was a dead end.  Clear deadlock for just the threads in this chain.
					td2 = td;
					while ( td2 != null ) {
						td2.processed = true;
						td2.decDeadlocked();
						td2=td2.getBlockingThread();
					}
					continue;
				}
				td2.decDeadlocked();
				if (td2.processed) {
					td2 = td;
					// We found a thread processed before.  We don't know if it is a deadlock.
					do {
						td2.processed = true;
						td2=td2.getBlockingThread();
					} while ( !td2.processed);
					continue;
				}
				ThreadDetails  start=td2;
				do {
					td2.processed = true;
					td2=td2.getBlockingThread();
				} while ( !td2.processed);
				deadlocks.addElement(start); //We have a genuine deadlock
			}
		}

		monitorsProcessed = true;
		output.add("\nAnalysis of Monitors ended. \n");
	}

	private static void processInflatedMonitors() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processInflatedMonitors");
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");
				
		long micb = getControlBlockField("_lkgldata", "micb", Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"), 16), as);
		long table = getControlBlockField("monitor_index_cb_t", "table", micb, as);
		long capacity = getControlBlockFieldInt("monitor_index_cb_t", "count", micb, as);

		DvAddress result = null;
		long mon = 0;
		int  idx = 1;
		initPtrLength();
	    // Get start of table
		try {
			result = as.readPointer(as.createAddress(table));
			mon = result.getAddressAsLong();
		} catch (DvAddressException e) {
			DvUtils.writetoTrace("Continue:1 processInflatedMonitors DvAddressException");
			return;
		}
	    // Address of i to point to next table entry
		long i = table + ptrLength;
		if (mon != 0) {
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processInflatedMonitors(String, ObjectDetails)");
			return;
		}
	    // While table not exhausted ...
		// NB: The address of i *and* the idx are incremented within the loop
	    while ((capacity - idx) > 0 ) {
	        try {		//Get a pointer address!
	        	result = as.readPointer(as.createAddress(i));
				mon = result.getAddressAsLong();
	        } catch (DvAddressException e) {
				mon = 0;
				DvUtils.writetoTrace("Continue:3 DvObjectsCommands.processInflatedMonitors DvAddressException");
	        }
	        // Only monitors that are owned or waited on are processed
	        MonDetails  mon_det = new MonDetails(mon, true);
	        if (mon_det.isOwnedOrWaitedOn()) {
				processMonitor(mon_det);
				inflMonList.add(mon_det);
	        } else {
				DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processInflSub(long)");
			}
	        idx++;
	        i += ptrLength;
	    } // End of while
	    
	}

	private static void processRegisteredMonitors() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processRegisteredMonitors");
		long mon = 0;
		long nextMon = 0;
		
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");

		// Get the first registered monitor from the lock globals
        try {
        	long firstAddress =	getControlBlockField("_lkgldata", "reg", Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"), 16), as);
        	nextMon = as.readPointer(as.createAddress(firstAddress)).getAddressAsLong();
		} catch (DvAddressException e) {
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processRegisteredMonitors DvAddressException in displaySysMonitorDump Unable to get the first reg_mon");
			return;
		}

		while ((nextMon != 0) && DvUtils.checkAddressInDump(as.createAddress(nextMon), as)) {
			mon = nextMon;
			MonDetails mon_det = new MonDetails(mon, false);	// Not an inflated monitor
			processMonitor(mon_det);
			regMonList.add(mon_det);
			nextMon = getControlBlockField("reg_mon", "next", mon, as);
		} // End of while nextMon != 0
		DvUtils.writetoTrace("Exit:5 DvObjectsCommands.processRegisteredMonitors");
	}
	
	// Records the threads on both wait queues of a monitor as its waiters
	private static void processMonitor(MonDetails mon) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitor(MonDetails monitor)");
		long  wQ0_thr;
		long  wQ1_thr;

		wQ0_thr = mon.getWaitQ(0);
		wQ1_thr = mon.getWaitQ(1);
		int startAt = 0;
			
		long iterator;
		if (wQ0_thr == 0) {
			startAt = 1;
			iterator = wQ1_thr;
		} else {
			iterator = wQ0_thr;
		}
		while (iterator != 0) {
			long wt = mon.getWaitQThread(iterator); 
			mon.addWaiter(wt);
			ThreadDetails ti = (ThreadDetails) threadsBySysthr.get(Long.toHexString(wt));
			if (null == ti) {
				ti = new ThreadDetails(wt, "Dummy!!!", 0L, 0L, "Dummy!!!");
				DvUtils.trace(new StringBuffer("\n")
					.append(" !!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!\n")
					.append("\t Lock analysis has detected a problem whereby ...\n")
					.append(" The waitQ thread identified by  \"")
					.append(Long.toHexString(wt))
					.append("\"\n is specified in monitor with address 0x")
					.append(Long.toHexString(mon.monAddr))
					.append("\n and couldn't be located in threadsBySysthr\n")
					.append("\tThis may be due to a corrupted heap or (more likely)\n")
					.append("\ta dump taken during a GC cycle. Further errors likely for\n")
					.append("\tthis lock as control block addresses may be wrong.")
					.append("\n !!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!\n")
					.toString(),0,true);
			}
			ti.addWaitMon(mon.getAddress());
			
			iterator = mon.getNextWaitQ(iterator);
			// First queue exhausted, continue with the second one
			if (iterator==0 && startAt==0) {
				iterator = wQ1_thr;
				startAt = 1;
			}
		} // End of while 
	}

	// Gather details of every Java thread in the process.
	// HashTables threadsBySysthr & threadsById relate the sys_thr pointer & thread ident
	// to the thread details.
	private static void processThreads() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processThreads");
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.getCurrentDump(), "A");

		DvAddress result = null;
		DvProcess[] processes = as.getProcesses();
		// Create the Hashtables
		threadsBySysthr = new Hashtable();
		threadsById = new Hashtable();
		for (int  l = 0; l < processes.length; l++) {
			DvThread[] dvThreads = processes[l].getThreads();
	
			// Process the threads
			for (int k = 0; k < dvThreads.length; k++) {
		
				if (!dvThreads[k].isJava()) {
					DvUtils.writetoTrace("Continue:4 DvObjectsCommands.processThreads non-Java thread");
					continue;
				}
				CTypeObject  e = new CTypeObject("execenv", dvThreads[k].eeAddress(), as);
				if ((null == e) || (null == as) || (null == dvThreads[k])) {
					DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processThreads unexpected NULL variable");
					return;
				}
		
				if (dvThreads[k].eeAddress().getAddressAsLong() == 0) {
					DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processThreads");
					return;
				}
				
				long  thread_ident;
				CTypeObject ti = null;

				CTypeObject lk_eetInfo = e.getField("lk_thread_local.lk.flc");
				ti = lk_eetInfo.getField("thread_ident");			// _lk_thread_info->thread_ident
			
				if (ti == null) {
					DvUtils.writetoTrace("Continue:1 DvObjectsCommands.processThreads unexpected NULL variable");
					continue;
				}
				result = null;
				try	{		//Get a pointer address!
					result = as.readPointer(as.createAddress(ti.getAddr()));
				} catch	(DvAddressException e2) {
					DvUtils.writetoTrace("Continue:2 DvObjectsCommands.processThreads() DvAddressException getThreadName");
				}
				if (null != result) {
					thread_ident = result.getAddressAsLong();
				} else {
					thread_ident = 0;
					DvUtils.trace(new StringBuffer ("*** Unexpected event in DvObjectsCommands.processThreads() " )
						.append("\n for thread ").append(dvThreads[k].id())
						.append("(").append(DvUtils.getThreadName(dvThreads[k], as)).append(")")
						.append("\nMight be worthy of further investigation").toString(), 0, true);
				}
		
				if (thread_ident != 0) {
					String  th_name = "";
					try	{
						th_name = threadName(dvThreads[k], as);
					} catch	(DvAddressException e2) {
						DvUtils.writetoTrace("Continue:3 DvObjectsCommands.processThreads() DvAddressException getThreadName");
					}			
					CTypeObject  st = e.getField("sys_thr");
					ThreadDetails  threadInfo = new ThreadDetails(thread_ident >> 16, th_name, 
							e.getAddr(), st.getAddr(), dvThreads[k].id());
					threadList.add(threadInfo);
					long addr = st.getAddr();
					threadsBySysthr.put(Long.toHexString(addr), threadInfo);
					threadsById.put( Long.toHexString(threadInfo.thread_ident) ,threadInfo);
	  			}
			}
		}
		DvUtils.writetoTrace("Exit:3 DvObjectsCommands.processThreads unexpected exception");
	}

	/**
	 * A command other than "javacore" or "dis ls" produces no lines, but the locked-object cache is
	 * still built.
	 */
	private Vector displayJavaObjMonDump(String command) {
	// The incoming command selects the output format: "javacore" or "dis ls"
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayJavaObjMonDump(String)");

		Vector  output = new Vector();
		ThreadDetails  td = null;
		
		if (command.equals(new String("javacore"))) {
			output.add("1LKOBJMONDUMP");
			output.add("Java Object Monitor Dump (flat & inflated object-monitors):");
		}
		if (command.equals(new String("dis ls"))) {
			output.add("");
			output.add("Flat & Inflated Object-Monitors:");
		}
		
		int  nbr_objects = lockedObjects.size();
		boolean cacheNotExists = false;
		ObjectDetails  od;
		if (null == lockedObjectsByAddr) {
			cacheNotExists = true;  // Build the cache
			lockedObjectsByAddr = new Hashtable();
		}
		
		for (int  j2 = 0; j2 < nbr_objects; j2++) {
			Long  el = (Long)lockedObjects.get(j2);
			long  objAddr = el;
			od = null;
			
			// First see if we can quickly find the object data cached
			if (cacheNotExists) {
				od = getObjectDetails(objAddr);
				lockedObjectsByAddr.put(el, od);
			} else {
				od = (ObjectDetails)(lockedObjectsByAddr.get(el));
			}
			if (null == od) {
				od = getObjectDetails(objAddr); //If not found earlier
				lockedObjectsByAddr.put(el, od);
			}
			
			if (0 == od.shapeBit) {
				if (command.equals(new String("javacore"))) {
					output.add("2LKINFLATEDMON");
					output.add("    " + od.objectName + "@" +
									Long.toHexString(od.address) + "/" +
									Long.toHexString(od.address + 8L));
					output.add("3LKINFLDETAILS");
					output.add("        locknflags "+Long.toHexString(od.locknflags)+
								" flat locked by thread ident " + od.threadId +
								", entry count " + od.entryCount);
				}
				if (command.equals(new String("dis ls"))) {
					if (0 == threadList.size()) {
						processThreads();
					}
					td = (ThreadDetails)(threadsById.get(Long.toHexString(od.threadId)));
					if (td != null) {
						output.add("");
						output.add("    (0x"+Long.toHexString(od.address)+") "+od.objectName+" ");
						output.add("        flat locked by 0x"+td.getThreadID()+" \"" + td.getThreadName()+ "\", entry count " + od.entryCount);
					}
					
					if (!monitorsProcessed)
						processMonitors(output);
					
					for (int i =0;i<inflMonList.size();i++) {
						MonDetails  mon_det = (MonDetails) inflMonList.elementAt(i);
						if ((mon_det.getObjectAddress() == od.address) &&
							(0 < mon_det.getWaiterSize())) {
							output.add("            Waiting to be notified:");
							for (int index=0;index<mon_det.getWaiterSize();index++) {	// For each waiting thread
								output.add("              "+padTo("0x"+
									 mon_det.getWaiterThreadID(index), 10) + " \"" + 
									 mon_det.getWaiterName(index) + "\" ");
							}
						} // End of if
					}
				}
			} else {
				if (command.equals(new String("javacore"))) {
					output.add("2LKINFLATEDMON");
					output.add("    " + od.objectName + "@" +
							Long.toHexString(od.address) + "/" +
							Long.toHexString(od.address + 8L));
					output.add("3LKINFLDETAILS");
					output.add("        locknflags " + Long.toHexString(od.locknflags)+" Monitor inflated " +
							"infl_mon 0x" + Long.toHexString(od.inflMon));
				}
				if (command.equals(new String("dis ls"))) {
					output.add("");
					output.addAll(displayMonitorPoolDump("dis lo", od));
				}
			} // End of if-else
		}
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayJavaObjMonDump(String)");
		return output;
		
	} // displayJavaObjMonDump(String)

	// Collects all Java threads of the current dump
	private Vector getThreads() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.getThreads");
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.getCurrentDump(), "A");
		Vector v = new Vector(); 
		DvProcess[] processes = null;
		try {
			processes = as.getProcesses();
			for (int  l = 0; l < processes.length; l++) {
				DvThread[] dvThreads = processes[l].getThreads();
				for (int k = 0; k < dvThreads.length; k++) {
					if (!dvThreads[k].isJava()) {
						DvUtils.writetoTrace("Continue:1 DvObjectsCommands.getThreads non-Java thread");
						continue;
					} else {
						v.add(dvThreads[k]);
					}
				}
			}
		} catch (Exception e) {
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getThreads unexpected exception");
		}
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.getThreads");
		return v;
	}
	
	private static String threadName(DvThread thread, DvAddressSpace as) throws DvAddressException {
		return DvUtils.getThreadName(thread, as);
	}

	// Reads an int field of the control block at the given address
	private static long getControlBlockFieldInt(String controlBlockName, String fieldName, long controlBlockAddr, DvAddressSpace as) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.getControlBlockFieldInt");
		CTypeObject controlBlock = new CTypeObject(controlBlockName, as.createAddress(controlBlockAddr), as);
		CTypeObject controlBlockField = controlBlock.getField(fieldName);
		long result = 0;

		try {
			result = as.readInt(as.createAddress(controlBlockField.getAddr()));
		} catch	(DvAddressException e) {
			theOutput.add("DvAddressException in getControlBlockFieldInt");
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getControlBlockFieldInt");
		}
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.getControlBlockFieldInt");
		return result;
	}
	
	// Reads a pointer field of the control block at the given address
	private static long getControlBlockField(String controlBlockName, String fieldName, long controlBlockAddr, DvAddressSpace as) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.getControlBlockField");
		CTypeObject controlBlock = new CTypeObject(controlBlockName, as.createAddress(controlBlockAddr), as);
		CTypeObject controlBlockField = null;
		if (null != controlBlock) {
			controlBlockField = controlBlock.getField(fieldName);
		}
		DvAddress result = null;
		long resultAddr = 0;		// Returned address taken from DvAddress result
		
		if (null != controlBlockField) {
			try	{		//Get a pointer address!
				result = as.readPointer(as.createAddress(controlBlockField.getAddr()));
			} catch	(DvAddressException e) {
				theOutput.add("DvAddressException in getControlBlockField");
				DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getControlBlockField");
			}
		} // Else if null == field
		
		if (null != result) {
			resultAddr = result.getAddressAsLong();
		} else {
			DvUtils.trace(new StringBuffer("\n")
				.append("!!!!!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!!!!\n")
				.append(" Unable to find field \"")
				.append(fieldName).append("\"\n") 
				.append("    expected in  control block \"").append(controlBlockName).append("\"\n")
				.append("    lying at address: ").append(Long.toHexString(controlBlockAddr))
				.append("\n This may be due to a partial dump missing some areas of\n")
				.append("   memory or to an expected pointer containing an invalid value\n")
				.append("  This error has also been seen with dumps taken in the middle of\n")
				.append("  a GC cycle")
				.append("\n!!!!!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!!!!\n")
				.toString(), 0, true);
		}

		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.getControlBlockField");
		return resultAddr;
	}

	// Reads a pointer sub-field of a field of the control block at the given address
	private static long getControlBlockField(String controlBlockName, String fieldName, String subFieldName, long controlBlockAddr, DvAddressSpace as) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.getControlBlockField");
		long result3 = 0;
		CTypeObject controlBlock2 = new CTypeObject(controlBlockName, as.createAddress(controlBlockAddr), as);
		
		CTypeObject controlBlockField2 = controlBlock2.getField(fieldName);
		CTypeObject controlBlockField3 = controlBlockField2.getField(subFieldName);
		DvAddress result2 = null;

		try	{		//Get a pointer address!
			result2 = as.readPointer(as.createAddress(controlBlockField3.getAddr()));
		} catch	(DvAddressException e) {
			theOutput.add("DvAddressException in getControlBlockField");
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getControlBlockField");
		}
		if (null != result2) {
			result3 = result2.getAddressAsLong();
		} else {
			DvUtils.trace(new StringBuffer ("!!! DvObjectsComands:getControlBlockField(): ")
					.append("\n  Problem traversing fields \"").append(fieldName).append(":").append(subFieldName).append("\"")
					.append(" in control block \"").append(controlBlockName).append("\"\n")
					.append(" at address: ").append(Long.toHexString(controlBlockAddr))
					.toString(), 0, true);
		}

		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.getControlBlockField");
		return result3;
	}
	
	public boolean displayObject(long addressOfObject) 
				throws DvAddressException {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObject(long)");

		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");
		if (!DvUtils.checkAddressInDump(as.createAddress(addressOfObject), as)) {
			DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayObject(long) throw(Unable to comply as not a valid address)");
			throw new DvAddressException("Unable to comply as not a valid address");
		}
		
		// Is the object a known one?		
		if (true == checkForKnownObject(addressOfObject-ptrLength)) {
			showObjects( getObjectDetails((addressOfObject-ptrLength)));
		} else {
				theOutput.add("@ 0x"+Long.toHexString(addressOfObject)+" not the start of an object in the heap");
		}
		
		DvUtils.writetoTrace("Exit:3 DvObjectsCommands.displayObject(long)");
		return false;
	}

	public boolean displayObject(String classname) throws DvAddressException {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObject(String)");
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
		long[] instances = namesIndexFile.getInstancesForClass(classname);
		if (null != instances)
			// only the first instance is shown
			for (int k = 0; k < instances.length; k++)
			{
				showObjects(getObjectDetails(instances[k]));
				DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayObject(String)");
				return true;
			}
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.displayObject(String)");
		return false;
	}

	public void displayLockedObjects() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayLockedObjects()");
		String name, token;
		long address;
		boolean flag = false, found;
		Vector filterStrings = new Vector();
		DvDump theDump = DvConsole.theDump;
		initPtrLength();
		is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
		as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
		if (null == paramString)
			paramString = "*";

		if (null != paramString) {
			// Hex address branch
			try {
				if ('0' == paramString.charAt(0)
						&& ('x' == paramString.charAt(1) || 'X' == paramString
								.charAt(1))) {
					address = Long.parseLong(paramString.substring(2), 16);

					if (!DvUtils.checkAddressInDump(as
							.createAddress(address), as)) {
						theOutput.add("Not a valid address");
						returnControl();
						DvUtils
								.writetoTrace("Exit:2 DvObjectsCommands.displayLockedObjects()");
						return;
					}
					if (true == checkForKnownObject(address - ptrLength)) {
						ObjectDetails object = getObjectDetails(address
								- ptrLength);
						if (object.lock) {
							showLocks(object);
						} else
							theOutput.add("Object is not locked");
					} else
						theOutput.add("@ 0x" + Long.toHexString(address)
								+ " not the start of an object in the heap");
					returnControl();
					DvUtils
							.writetoTrace("Exit:3 DvObjectsCommands.displayLockedObjects()");
					return;
				}
			} catch (NumberFormatException e) {
				theOutput.add("The address is not valid hex");
				returnControl();
				DvUtils
						.writetoTrace("Exit:4 DvObjectsCommands.displayLockedObjects() the address is not valid hex");
				return;
			} catch (StringIndexOutOfBoundsException e) {
				theOutput.add("The address is not valid "
						+ "    StringIndexOutOfBoundsException:");
				returnControl();
				DvUtils
						.writetoTrace("Exit:5 DvObjectsCommands.displayLockedObjects() StringIndexOutOfBoundsException: The address is not valid");
				return;
			}
			if (Character.isDigit(paramString.charAt(0))) {
				theOutput.add("Object names must start with letter");
				returnControl();
				DvUtils
						.writetoTrace("Exit:6 DvObjectsCommands.displayLockedObjects() Object names must start with letter");
				return;
			}
			StringTokenizer st = new StringTokenizer(paramString, ",");
			while (st.hasMoreTokens()) {
				token = st.nextToken().trim();
				if (token.startsWith("*") || token.endsWith("*")
						|| token.startsWith("!"))
					flag = true;
				filterStrings.add(token);
			}
		}
		// End:Object name chosen
		int i, j;
		as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
		if (filterStrings.size() > 0 && false == flag) {

			for (i = 0; i < filterStrings.size(); i++) {
				name = (String) filterStrings.get(i);
				for (j = 0; j < lockedObjects.size(); j++) {
					ObjectDetails object = getObjectDetails((Long) lockedObjects
							.get(j));
					if (name.equals(object.objectName)) {
						showLocks(object);
					}
				}// end all j
			}// end all i
		} else {
			for (j = 0; j < lockedObjects.size(); j++) {
				ObjectDetails object = getObjectDetails((Long) lockedObjects
						.get(j));
				found = false;
				if (0 != filterStrings.size())
					found = DvUtils.filtrate(object.objectName, filterStrings);
				if (found)
					showLocks(object);
			}// end all j
		}
		returnControl();
		DvUtils.writetoTrace("Exit:7 DvObjectsCommands.displayLockedObjects()");
		return;
	}

	public void displayThreads() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayThreads");
		String threadName, threadID;
		int i = 0, filterSize;
		boolean flag = false, found;
		Vector filterStrings = new Vector();
		DvDump theDump = DvConsole.theDump;
		initPtrLength();
		is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());
		as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
		if (null == paramString) {
			if (0 == threadList.size()) {
				processThreads();
			}
			for (i = 0; i < threadList.size(); i++) {
				ThreadDetails thread = (ThreadDetails) threadList.elementAt(i);
				showThread(thread);
			}

			theOutput.add("Finished..");
			returnControl();
			DvUtils
					.writetoTrace("Exit:2 DvObjectsCommands.displayThreads");
			return;
		}
		if (null != paramString) {
			StringTokenizer st = new StringTokenizer(paramString, ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				if (token.startsWith("*") || token.endsWith("*")
						|| token.startsWith("!"))
					flag = true;
				filterStrings.add(token);
			}
		}
		int k;
		if (0 == threadList.size()) {
			processThreads();
		}
		if (filterStrings.size() > 0) {
			for (k = 0; k < threadList.size();) {
				ThreadDetails thread = (ThreadDetails) threadList.elementAt(k);
				threadName = thread.getThreadName();
				threadID = thread.getThreadID();
				filterSize = filterStrings.size();
				found = true;
				if (0 != filterSize) {
					if (DvUtils.filtrate(threadName, filterStrings))
						found = true;
					else if (DvUtils.filtrate(threadID, filterStrings))
						found = true;
					else
						found = false;
				}
				if (found) {
					showThread(thread);
				}
				k++;
			}
		}
		returnControl();
		DvUtils
				.writetoTrace("Exit:8 DvObjectsCommands.displayThreads");
		return;
	}

	public void displayLockedReg() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayReg");
		String name, token, regStr;
		int i = 0;
		boolean flag = false, found;
		Vector filterStrings = new Vector();
		if (null == DvConsole.theDump) {
			theOutput.add("Unable to comply as no Dump opened yet\n");
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.displayReg");
			return;
		}
		initPtrLength();
		is64bit = DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture());
		isBigEndian = DvUtils.isBigEndian(DvConsole.theDump.getArchitecture());
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
		if (null == paramString) {
			if (false == monitorsProcessed)
				processMonitors(theOutput);
			for (i = 0; i < regMonList.size(); i++) {
				MonDetails monitor = (MonDetails) regMonList.elementAt(i);
				theOutput.addAll(showReg(monitor));
				theOutput.add("");
			}

			theOutput.add("Finished..");
			returnControl();
			DvUtils
					.writetoTrace("Exit:2 DvObjectsCommands.displayReg");
			return;
		}
		if (null != paramString) {
			StringTokenizer st = new StringTokenizer(paramString, ",");
			while (st.hasMoreTokens()) {
				token = st.nextToken().trim();
				if (token.startsWith("*") || token.endsWith("*")
						|| token.startsWith("!"))
					flag = true;
				filterStrings.add(token);
			}
		}
		int k, m;
		if (!monitorsProcessed)
			processMonitors(theOutput);
		if (filterStrings.size() > 0) {
			for (k = 0; k < regMonList.size(); k++) {
				MonDetails regMon = (MonDetails) regMonList.elementAt(k);
				name = regMon.getName();
				regStr = "0x" + Long.toHexString(regMon.getAddress());
				m = filterStrings.size();
				found = true;
				if (0 != m) {
					if (DvUtils.filtrate(name, filterStrings))
						found = true;
					else if (DvUtils.filtrate(regStr, filterStrings))
						found = true;
					else
						found = false;
				}
				if (found) {
					theOutput.addAll(showReg(regMon));
					theOutput.add("");
				}
			}
		}
		theOutput.add("Finished..");
		returnControl();
		DvUtils
				.writetoTrace("Exit:8 DvObjectsCommands.displayReg");
		return;
	}

	public void findDeadlockVerbose() {
		DvUtils
				.writetoTrace("Entry:DvObjectsCommands.findDeadlockVerbose");
		findDeadlock(true);
		returnControl();
		DvUtils
				.writetoTrace("Exit:2 DvObjectsCommands.findDeadlockVerbose");
	}

	public void findDeadlock() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.findDeadlock");
		findDeadlock(false);
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.findDeadlock");
	}

	public void findDeadlock(boolean verbose) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.findDeadlock");
		if (null == DvConsole.theDump) {
			theOutput.add("Unable to comply as no Dump opened yet\n");
			returnControl();
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.findDeadlock");
			return;
		}
		initPtrLength();
		if (false == monitorsProcessed) {
			processMonitors(theOutput);
		}
		if (0 != deadlocks.size()) {
			// deadlock detected
			theOutput.add("\n\nDeadlock(s) detected !!!\n");
			displayDeadlockChain(verbose);
		} else {
			theOutput.add("\nNo deadlocks detected\n");
		}
		returnControl();
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.findDeadlock");
		return;
	}

	private void displayDeadlockChain(boolean verbose) {
		DvUtils
				.writetoTrace("Entry:DvObjectsCommands.displayDeadlockChain");
		String grayspaces;
		ThreadDetails thisThread;

		for (int i = 0; i < deadlocks.size(); i++) {
			String spaces = "  ";
			grayspaces = "  ";
			boolean first = true;

			theOutput.add("\n==============================\n");
			thisThread = (ThreadDetails) deadlocks.elementAt(i);
			ThreadDetails chainStart = thisThread;
			do {
				theOutput.add(spaces + "Thread 0x" + thisThread.getThreadID()
						+ " \"" + thisThread.getThreadName() + "\"");
				long addr;
				String encounteredReason;
				if (0 != (addr = thisThread.getWaitMon())) {
					encounteredReason = spaces + grayspaces
							+ "is waiting to be notified for: ";
					theOutput.add(encounteredReason);
				} else {
					addr = thisThread.getEnterMon();
					encounteredReason = spaces + grayspaces
							+ "is waiting to enter: ";
					theOutput.add(encounteredReason);
				}
				MonDetails monitor = (MonDetails) monitorsByAddr
						.get(Long.toHexString(addr));
				if (monitor == null) {
					monitor = (MonDetails) monitorsBySysmon.get(Long
							.toHexString(addr));
				}
				long objAddr = monitor.getObjectAddress();
				if (0 == objAddr) {
					objAddr = monitor.getAddress();
				}
				theOutput.add(spaces + "    (0x"
						+ Long.toHexString(objAddr) + ") \""
						+ monitor.getObjectName() + "\"");
				theOutput.add(spaces + "     which is owned by:\n");

				spaces += "  ";
				thisThread = thisThread.getBlockingThread();
				if (first) {
					first = false;
					grayspaces += "which ";
				}
			} while (thisThread != chainStart);

			theOutput.add(spaces + "Thread 0x" + thisThread.getThreadID()
					+ " \"" + thisThread.getThreadName() + "\"");
		}

		theOutput.add("\n==============================\n");
		DvUtils
				.writetoTrace("Exit:1 DvObjectsCommands.displayDeadlockChain");
		return;
	}

	public static Vector lkDumpRoutine() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.lkDumpRoutine()");
		Vector theOutput = new Vector();
		Vector fromMethod;
		DvObjectsCommands dvObjectsCommands = getCurrentInstance();
		fromMethod = dvObjectsCommands.displayMonitorPoolInfo("javacore");
		theOutput.addAll(fromMethod);
		// !dis ls
		if (1 == checkLKGLOBALPTR()) {
			fromMethod = dvObjectsCommands.displayMonitorPoolDump("javacore",
					null);
			theOutput.addAll(fromMethod);
		} else {
			DvUtils
					.writetoTrace("Continue:1 DvObjectsCommands.lkDumpRoutine() No locking global pointer displayMonitorPoolDump(\"dis ls\",null)");
		}

		if (1 == checkLKGLOBALPTR()) {
			fromMethod = dvObjectsCommands.displaySysMonitorDump("javacore");
			theOutput.addAll(fromMethod);
		} else {
			DvUtils
					.writetoTrace("Continue:2 DvObjectsCommands.lkDumpRoutine() No locking global pointer displaySysMonitorDump(\"dis ls\")");
		}
		fromMethod = dvObjectsCommands.displayThreadIdent("javacore");
		theOutput.addAll(fromMethod);
		fromMethod = dvObjectsCommands.displayJavaObjMonDump("javacore");
		theOutput.addAll(fromMethod);

		DvUtils
				.writetoTrace("Exit:1 DvObjectsCommands.lkDumpRoutine()");
		return theOutput;
	}// end:lkDumpRoutine()

	// Show objects in heap
	private void showObjects(ObjectDetails objDetail) {
		DvUtils
				.writetoTrace("Entry:DvObjectsCommands.showObjects(ObjectDetails)");
		theOutput.add("\n============================================");
		theOutput.add(objDetail);
		if (null != objDetail) {
			theOutput
					.add(DvClassCommands.getInstanceValues(objDetail.address,
							objDetail.objectName, DvConsole.theDump,
							theOutput));
		} else
			theOutput.add(" ---- Null or invalid object ---- ");
		cpr.output(theOutput);
		theOutput.clear();
		DvUtils
				.writetoTrace("Exit:1 DvObjectsCommands.showObjects(ObjectDetails)");
	}

	private void showLocks(ObjectDetails object) {
		DvUtils
				.writetoTrace("Entry:DvObjectsCommands.showLocks(ObjectDetails)");
		String className = "";

		if (null != object.className)
			className = object.className;
		if (object.lock) {
			if (0 == object.shapeBit) {
				if (0 == threadList.size())
					processThreads();
				ThreadDetails owner = (ThreadDetails) threadsById
						.get(Long.toHexString(object.threadId));
				if (null != owner) {
					theOutput.add("");
					theOutput.add("    (0x" + Long.toHexString(object.address)
							+ ") " + object.objectName + " ");
					theOutput.add("        flat locked by "
							+ padTo("0x" + owner.getThreadID(), 10) + " \""
							+ owner.getThreadName() + "\", entry count "
							+ object.entryCount + " " + className);
				}
				if (!monitorsProcessed) {
					processMonitors(theOutput);
				}
				for (int i = 0; i < inflMonList.size(); i++) {
					MonDetails mon = (MonDetails) inflMonList.elementAt(i);
					if (mon.getObjectAddress() == object.address) {
						if (0L < mon.getWaiterSize()) {
							theOutput
									.add("            Waiting to be notified:");
							for (int j = 0; j < mon.getWaiterSize(); j++) {
								theOutput.add("               "
										+ padTo("0x"
												+ mon.getWaiterThreadID(j), 10)
										+ " \"" + mon.getWaiterName(j) + "\" ");
							}
						}
					}
				}
			} else {// fat lock
				theOutput.add("");
				theOutput.addAll(displayMonitorPoolDump("dis lo", object));
			}// end:fat lock
		} else { // lock=false
			theOutput.add("@ 0x" + Long.toHexString(object.address) + " ("
					+ object.objectName + ") " + className + "          type:"
					+ object.type);
		}
		DvUtils
				.writetoTrace("Exit:1 DvObjectsCommands.showLocks(ObjectDetails)");
	}// showLocks

	private Vector showReg(MonDetails monitor) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.showReg(MonDetails)");
		Vector regBuf = new Vector();
		regBuf.add("(0x" + Long.toHexString(monitor.getAddress()) + ") "
				+ monitor.getName());
		if (0L != monitor.getOwnerAddress()) {
			regBuf.add("    owned by thread "
					+ padTo("0x" + monitor.getOwnerThreadID(), 10) + " \""
					+ monitor.getOwnerName() + "\"");
		}
		waitAndEnterQ("dis ls", monitor, regBuf);
		regBuf.add("");
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.showReg(MonDetails)");
		return regBuf;
	}// end:showReg()

  // heap range with its index
  private static class Range {

    protected long start;
    protected long end;
    protected long index;

    protected Range(long start, long end, long index) {
      this.start = start;
      this.end = end;
      this.index = index;
    }
  }

  private void showThread(ThreadDetails td) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.showThread(ThreadDetails)");
    String threadID = "0x" + td.getThreadID();
    theOutput.add(padTo(threadID, 10) + " \"" + td.getThreadName() + "\"");
    if (!monitorsProcessed) {
      processMonitors(theOutput);
    }
    as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
    boolean ownedMonitorObjectExists = false;
    long sysThr = td.getSysThr();

    //List the inflated monitors this thread is waiting on
    for (int i = 0; i < inflMonList.size(); i++) {

      MonDetails md = (MonDetails) inflMonList.elementAt(i);
      if (0 < md.getWaiterSize()) {
        for (int j = 0; j < md.getWaiterSize(); j++) {
          if (md.getWaiterAddress(j) == sysThr) {
            theOutput.add("    waiting on: (0x" + Long.toHexString(md.getObjectAddress()) + ") " + md.getObjectName());
            ownedMonitorObjectExists = true;
          }
        }
      }
    }

    //Iterate through the list of monitors to list owned monitors
    boolean ownsFlag = false;
    for (int i = 0; i < inflMonList.size(); i++) {
      MonDetails md = (MonDetails) inflMonList.elementAt(i);
      if (md.getOwnerAddress() == sysThr) {
        long entryCountInt;
        if (4 == DvConsole.theDump.getSystemType()) {
          entryCountInt = getControlBlockFieldInt("sys_mon", "monitor_usecount", md.getSysMon(), as);
        } else {
          entryCountInt = getControlBlockFieldInt("sys_mon", "entry_count", md.getSysMon(), as);
        }
        if (ownsFlag == false) {
          theOutput.add("        Owns Objects:");
          ownsFlag = true;
        }

        theOutput.add("                infl lock on (0x" + Long.toHexString(md.getObjectAddress()) + ") " + md.getObjectName() + " " + ", entry count " + entryCountInt);
        ownedMonitorObjectExists = true;
      }
    }

    //Iterate through the list of objects for flat locks

    long tIdent = td.getThreadIdent();
    // on first use, fill a hashtable with key=locked object Long ref and data=ObjectDetails
    boolean buildTable = false;
    if (null == lockedObjectsByAddr) {
      buildTable = true;
      lockedObjectsByAddr = new Hashtable();
    }

    for (int i = 0; i < lockedObjects.size(); i++) {
      Long addr = (Long) lockedObjects.get(i);
      ObjectDetails od;
      if (buildTable || !lockedObjectsByAddr.containsKey(addr)) {
        od = getObjectDetails(addr.longValue());
        lockedObjectsByAddr.put(addr, od);
      } else {
        od = (ObjectDetails) lockedObjectsByAddr.get(addr);
      }
      if (true == od.lock && 0 == od.shapeBit && od.threadId == tIdent) {
        if (ownsFlag == false) {
          theOutput.add("        Owns Objects:");
          ownsFlag = true;
        }

        theOutput.add("          flat lock on (0x" + Long.toHexString(od.address) + ") " + od.objectName + " " + ", entry count " + od.entryCount + " ");
        ownedMonitorObjectExists = true;
      }
    }

    ownsFlag = false;
    for (int i = 0; i < regMonList.size(); i++) {

      MonDetails md = (MonDetails) regMonList.elementAt(i);
      if (md.getOwnerAddress() == sysThr) {
        long entryCountInt;
        if (4 == DvConsole.theDump.getSystemType()) {
          entryCountInt = getControlBlockFieldInt("sys_mon", "monitor_usecount", md.getSysMon(), as);
        } else {
          entryCountInt = getControlBlockFieldInt("sys_mon", "entry_count", md.getSysMon(), as);
        }
        if (ownedMonitorObjectExists) {
          theOutput.add("");
          ownedMonitorObjectExists = false;
        }
        if (ownsFlag == false) {
          theOutput.add("        Owns Registered Monitors:");
          ownsFlag = true;
        }

        theOutput.add("                lock on (0x" + Long.toHexString(md.getAddress()) + ") " + md.getName() + " " + ", entry count " + entryCountInt);
      }
    }
    theOutput.add("");
    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.showThread(ThreadDetails)");
  }

  /*
   * Runs through all heaps and records every object found
   */
  public static void traverseAllHeaps(Object guiObject) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseAllHeaps()");

    if (null == namesIndexFile) {
      openNamesIndexFile();
    }

    //reset object counters
    totalObjectCount = 0;
    totalLockedObjectCount = 0;
    totalSwappedObjectCount = 0;
    totalSwappedObjectLength = 0;
    DvConsole.bHeapTraversalInprogress = true;

    // Call appropriate routine for each heap
    traverseEveryTLH(guiObject);
    traverseMiddlewareHeap(guiObject);
    traverseTransientHeap(guiObject);
    traverseSystemHeaps(guiObject);
    traverseACSHeap(guiObject);
    heapsTraversed = true;

    namesIndexFile.updateMagic();

    names_index_built = true;
    address_index_built = true;

    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseAllHeaps()");
  }

  /*
   * Traverses the middleware heap between its current low and high addresses
   */
  private static void traverseMiddlewareHeap(Object guiObject) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseMiddlewareHeap()");
    storedObjAddresses[0] = 0;
    storedObjAddresses[1] = 0;
    storedObjAddresses[2] = 0;
    storedObjAddresses[3] = 0;
    storedObjAddresses[4] = 0;
    soaPosition = 0;

    String mHStr;

    mHStr = "\nTraversing the Middleware heap\n";
    if (null == guiObject) {
      theOutput.add(mHStr);
      that.cpr.output(theOutput);
      theOutput.clear();
    } else {
      DvObjectsCommandsGui.append(mHStr, guiObject);
    }

    //Find current heap area
    startOfMHeap = Long.parseLong(DvUtils.getJVMHint(as, "CURHEAPMIN"), 16);
    endOfMHeap = Long.parseLong(DvUtils.getJVMHint(as, "CURHEAPMAX"), 16);

    middlewareH = traverseHeap(startOfMHeap, endOfMHeap, Long.parseLong(DvUtils.getJVMHint(as, "MH_HEAPBASE"), 16), "Mid", (short) -1, guiObject);

    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseMiddlewareHeap()");
  }

  /*
   * Traverses the transient heap between TH_HEAPBASE and TH_HEAPLIMIT
   */
  private static void traverseTransientHeap(Object guiObject) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseTransientHeap()");

    String tsstr = "\nTraversing the transient heap \n";

    if (null == guiObject) {
      theOutput.add(tsstr);
      that.cpr.output(theOutput);
      theOutput.clear();
    } else {
      DvObjectsCommandsGui.append(tsstr, guiObject);
    }

    startOfTransHeap = DvUtils.hexToLong(DvUtils.getJVMHint(as, "TH_HEAPBASE"));
    endOfTransHeap = DvUtils.hexToLong(DvUtils.getJVMHint(as, "TH_HEAPLIMIT"));

    transientH = traverseHeap(startOfTransHeap, endOfTransHeap, DvUtils.hexToLong(DvUtils.getJVMHint(as, "MH_HEAPBASE")),
            "Tra", (short) -3, guiObject);

    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseTransientHeap()");
    return;
  }

  /*
   * Traverses each system heap extent and saves the sorted extent ranges
   */
  private static void traverseSystemHeaps(Object guiObject) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseSystemHeaps()");

    int total = 0;
    int extentNo = 0;
    String sysstr = "Traversing the system heaps \n";

    // Output progress message to user
    if (null == guiObject) {
      theOutput.add(sysstr);
      that.cpr.output(theOutput);
      theOutput.clear();
    } else {
      DvObjectsCommandsGui.append(sysstr, guiObject);
    }
    Vector sysHeapVector = new Vector();

    // Start with the ranges already saved
    long tsize = 0;
    if (rangeArray != null) {
      tsize = rangeArray.length;
      for (int index = 0; index < rangeArray.length; index++) {
        sysHeapVector.add(new Range(rangeArray[index][0], rangeArray[index][1], rangeArray[index][2]));
      }
    }

    // The current extent comes from STGlobal; the others are reached through the prev links
    DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
    DvAddress stGlobalPtr = space.createAddress(DvUtils.hexToLong(DvUtils.getJVMHint(space, "STGLOBALPTR")));
    DvAddress currentExtent = space.createAddress(0);
    long heapBase = DvUtils.hexToLong(DvUtils.getJVMHint(space, "MH_HEAPBASE"));

    long stGlobal = getControlBlockField("STGlobal", "st_jab", stGlobalPtr.getAddressAsLong(), space);

    currentExtent = space.createAddress(getControlBlockField("StorageJab", "system_heap_this_extent", stGlobal, space));

    if (0 != currentExtent.getAddressAsLong() && DvUtils.checkAddressInDump(currentExtent, space)) {
      long extentbase = getControlBlockField("heap_extent_info", "base", currentExtent.getAddressAsLong(), space);

      // the current extent ends where the next system heap allocation would go
      long tempSize;
      long extentend = getControlBlockField("StorageJab", "system_heap_next", stGlobal, space);
      sysHeapVector.add(new Range(extentbase, extentend, -1));

      tempSize = traverseHeap(extentbase, extentend, heapBase,
              "Sys " + extentNo, (short) (-4 - extentNo), guiObject); // system heap extents are tagged -4 and below
      extentNo++;
      total += tempSize;
    }

    DvAddress prevExtent = space.createAddress(getControlBlockField("heap_extent_info", "prev", currentExtent.getAddressAsLong(), space));
    while (0 != prevExtent.getAddressAsLong() && DvUtils.checkAddressInDump(prevExtent, space)) {
      long tempSize;
      long extentbase = getControlBlockField("heap_extent_info", "base", prevExtent.getAddressAsLong(), space);
      long extentend = getControlBlockField("heap_extent_info", "limit", prevExtent.getAddressAsLong(), space);
      sysHeapVector.add(new Range(extentbase, extentend, -1));

      tempSize = traverseHeap(extentbase, extentend, heapBase, "Sys " + extentNo, (short) (-4 - extentNo), guiObject); // system heap extents are tagged -4 and below
      extentNo++;
      total += tempSize;
      prevExtent = space.createAddress(getControlBlockField("heap_extent_info", "prev", prevExtent.getAddressAsLong(), space));
    }

    // Save the ranges in sorted order
    int indexArray[] = sortRanges(sysHeapVector);
    if (null != indexArray) {
      tsize = sysHeapVector.size();
      rangeArray = new long[(int) tsize][3];
      for (int index = 0; index < tsize; index++) {
        Range r = (Range) sysHeapVector.get(indexArray[index]);
        rangeArray[index][0] = r.start;
        rangeArray[index][1] = r.end;
        rangeArray[index][2] = r.index;
      }
    }
    systemH = total;
    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseSystemHeaps()");
    return;
  }

  /*
   * Walks the list of loaded ACS classes given by the LOADEDACSCLASSES hint
   */
  private static void traverseACSHeap(Object guiObject) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseACSHeap()");

    DvDump DD = DvConsole.theDump;
    int acsCount = 0;

    DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(DD, "A");
    int ptrSize = space.pointerSize();

    is64bit = DvUtils.is64BitSystem(DD.getArchitecture());

    String currentStart = DvUtils.getJVMHint(DvUtils.jvmFromThreadId(((DvThread) DvUtils.getAPT(DvConsole.theDump, "T")).id()), "LOADEDACSCLASSES");
    if (null != currentStart) {
      long currentStartLong = DvUtils.hexToLong(currentStart);
      try {
        DvUtils.writetoTrace("  current_start = " + Long.toHexString(currentStartLong));

        // the loaded classes form a null-terminated, singly-linked list
        long address = 0;
        if (0 != currentStartLong) {
          address = DvUtils.getFieldAddress(currentStartLong, new String[]{"Hjava_lang_Class", "obj"}, space);
        }

        while (0 != address) {
          // the header flags word is one pointer before the list entry
          long memTabPhdrFlagsAddr = currentStartLong - ptrSize;
          long classAddr = address;
          DvAddress shared_class_address = space.createAddress(DvUtils.getFieldAddress(classAddr, new String[]{"Classjava_lang_Class", "shared_class_id"}, space));

          // stop once a shared class is reached
          if (space.readInt(shared_class_address) != 0) {
            break;
          }

          boolean swappedStatus = false;
          // Get length depending on bitness
          long objectLength;

          try {
            if (is64bit) {
              long memTabElemCopy = 0;
              DvAddress daPhdrFlagsAddr = space.createAddress(memTabPhdrFlagsAddr);
              memTabElemCopy = space.readLong(daPhdrFlagsAddr);
              // swap bit is 1
              if (1 == (memTabElemCopy & 1)) {

                swappedStatus = true;
              }

              // Length inc header & alignment padding
              objectLength = (memTabElemCopy & 0x3ffffffffffffff8L);

            } else {
              // 32-bit
              long memTabElemCopy = space.readInt(space.createAddress(memTabPhdrFlagsAddr));
              // swap bit is 1
              if (1 == (memTabElemCopy & 1)) {
                swappedStatus = true;
              }
              // Length inc header & alignment padding
              objectLength = (memTabElemCopy & 0x3ffffff8);
            }
          } catch (DvAddressException e) {
            DvUtils.trace("DvAddressException during traverseACSHeap (objLength calculation)\n" + "ACS Heap Traversal terminated.", 0, true);
            return;
          }
          processFoundObject(memTabPhdrFlagsAddr, false, (short) -2, objectLength, swappedStatus);
          if (true == swappedStatus) {
            // Increment the swapped object count
            totalSwappedObjectCount++;
            totalSwappedObjectLength += objectLength;
          }

          // Move to next element
          acsCount++;
          address = DvUtils.getPtrFromPtr(DD, space, DvUtils.getFieldAddress(classAddr, new String[]{"MirroredClassData", "memory_table"}, space));
          currentStartLong = address;
          if (0 != address) {
            address = DvUtils.getFieldAddress(address, new String[]{"Hjava_lang_Class", "obj"}, space);
          }
        }
      } catch (DvAddressException e) {
        DvUtils.trace("DvAddressException during traverseACSHeap\n" + "current_start: 0x" + Long.toHexString(currentStartLong) + "\n" + "ACS Heap Traversal terminated", 0, true);
        return;
      }
      acsH = acsCount;
      DvUtils.writetoTrace("Exit: DvObjectsCommands.traverseACSHeap() :" + acsCount);
      return;
    }
    DvUtils.trace("Unable to find hint for LOADEDACSCLASSES\n" + "Possible error in control block analysis\n" + "ACS Heap Traversal terminated", 0, true);
  }

  /*
   * Walks the objects between startAddress and endAddress and passes each one
   * to processFoundObject. For the middleware and transient heaps only objects
   * whose alloc bit is set are processed. Returns the number of objects processed.
   */
  private static int traverseHeap(long startAddress, long endAddress,
          long normaliserAddress, String type,
          short tagVal, Object external) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseHeap() - " + type);
    int totalCount = 0;
    long objAddress = 0;
    int lastCountNotice = 0;

    storedObjAddresses[0] = 0;
    storedObjAddresses[1] = 0;
    storedObjAddresses[2] = 0;
    storedObjAddresses[3] = 0;
    storedObjAddresses[4] = 0;
    soaPosition = 0;

    boolean isChecking = false;

    DvDump theDump = DvConsole.theDump;
    int arch = theDump.getArchitecture();
    is64bit = DvUtils.is64BitSystem(arch);

    DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(theDump, "A");

    DvAddress da0 = space.createAddress(startAddress);

    if (DvUtils.checkAddressInDump(da0, space) && startAddress != endAddress) {
      DvAddress da1 = space.createAddress(endAddress);
      if (!(DvUtils.checkAddressInDump(da1, space))) {
        DvUtils.writetoTrace("Continue:1 DvObjectsCommands.traverseHeap() max=" + Long.toHexString(endAddress) + " value not in heap");
      }
      long currAddressVal = startAddress;

      // Middleware and transient heaps are checked against the alloc bits
      if (0 == type.compareToIgnoreCase("MIDDLEWARE") || 0 == type.compareToIgnoreCase("TRANSIENT")
              || 0 == type.compareToIgnoreCase("MID") || 0 == type.compareToIgnoreCase("TRA")) {
        isChecking = true;
      }
      long objectLength;
      while (currAddressVal < endAddress) {
        soaPosition++;
        if (soaPosition == 5) {
          soaPosition = 0;
        }

        storedObjAddresses[soaPosition] = currAddressVal;

        objAddress = currAddressVal;
        boolean swapped = false;

        // Get length and swap bit depending on bitness
        try {
          if (is64bit) {
            long objLengthVal = space.readLong(space.createAddress(objAddress));
            if (1 == (objLengthVal & 1)) {
              swapped = true;
            }
            objectLength = objLengthVal & 0x3ffffffffffffff8L;
          } else {
            long objLengthVal = space.readInt(space.createAddress(objAddress));
            if (1 == (objLengthVal & 1)) {
              swapped = true;
            }
            objectLength = objLengthVal & 0x3ffffff8;
          }
        } catch (DvAddressException e) {
          String dispt = "DvAddressException in traverseHeap";

          if (null == external) {
            theOutput.add(dispt);
          } else {
            DvObjectsCommandsGui.append(dispt, external);
          }

          DvUtils.writetoTrace("Exit:3 DvObjectsCommands.traverseHeap() DvAddressException");
          return totalCount;
        }

        if (objectLength > 0x0) {
          if (!isChecking || checkAllocbit(objAddress - normaliserAddress, space)) {
            boolean continueChecking = processFoundObject(objAddress, isChecking, tagVal, objectLength, swapped);
            totalCount++;

            if (true == swapped) {
              // Increment the swapped object count
              totalSwappedObjectCount++;
              totalSwappedObjectLength += objectLength;
            }
            if (false == continueChecking) {
              currAddressVal = endAddress;
            }
          }

          // Report progress every 5000 objects
          if (totalCount >= lastCountNotice + 5000) {
            long progress = ((currAddressVal - startAddress) * 100) / (endAddress - startAddress);
            String dispt;

            if (null == DvUtils.getProperty("UNITTEST")) {
              dispt = "\n  " + DvUtils.getTime() + " " + (totalCount) + " objects processed...(" + progress + "% of range scanned so far)";
            } else {
              dispt = "\n  " + (totalCount) + " objects processed...(" + progress + "% of range scanned so far)";
            }
            if (null == external) {
              that.cpr.output(dispt);
            } else {
              DvObjectsCommandsGui.append(dispt, external);
            }
            lastCountNotice = totalCount;
          }
        } else {
          String msg =
                  "\n!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!!!!!!!!!!\n"
                  + "Scanning has reached a point in the heap (object length@0x" + Long.toHexString(objAddress) + ")\n"
                  + " where the object length is 0 or less (" + Long.toHexString(objectLength) + ")\n"
                  + "This can occur because the dump has been taken in the middle\n"
                  + "of a GC cycle (common) or because the heap is corrupted (rare).\n"
                  + "Analysis of this heap will terminate at this point.\n"
                  + "If dump is in middle of GC cycle then further errors may appear later\n"
                  + " as references may be in a \"transitional\" state.\n"
                  + objectHistory()
                  + "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n";
          DvUtils.trace(msg, 0, true);

          currAddressVal = endAddress;
        }

        // Move to the next object
        currAddressVal += (objectLength);
      }
      that.cpr.output(theOutput);
      theOutput.clear();
      String fintxt = "\t\n" + type + " traversal finished - " + (totalCount) + " objects\n";
      if (null == external) {
        that.cpr.output(fintxt);
      } else {
        DvObjectsCommandsGui.append(fintxt, external);
      }
    } else {
      String dispt = "Event traverseHeap min value not in dump";

      if (null == external) {
        theOutput.add(dispt);
      } else {
        DvObjectsCommandsGui.append(dispt, external);
      }

      DvUtils.writetoTrace("Exit:2 DvObjectsCommands.traverseHeap() error with min=" + Long.toHexString(startAddress) + " max=" + Long.toHexString(endAddress) + " value");
      return totalCount;
    }

    DvUtils.writetoTrace("Exit:4 DvObjectsCommands.traverseHeap()");
    return totalCount;
  }

    private static void traverseEveryTLH(Object gui){

		DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseEveryTLH()");
        int noOfObjectsAtThisResolution = 0;


		javaThreadsWithoutTLH = 0;
		javaThreadsWithTLH = 0;
		javaThreadsWithoutTHTLH =0;
		javaThreadsWithTHTLH =0;

		if (DvConsole.theDump == null) {
			theOutput.add("Unable to comply as no Dump opened yet\n");
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseEveryTLH()");
			return;
		}

		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.getCurrentDump(), "A");

		String str = "\nTraversing Thread Local Heaps " + "\n";
		if (null == gui) {
			theOutput.add(str);
			that.cpr.output(theOutput);
			theOutput.clear();
		}
		else
			DvObjectsCommandsGui.append(str, gui);


		Vector v = new Vector();  //will contain the ranges of the threads' TLH cache blocks


		try {
			DvProcess aProcess[] = as.getProcesses();
			for (int i=0; i<aProcess.length; i++) {
				DvThread aThread[] = aProcess[i].getThreads();
				for (int j=0; j<aThread.length; j++) {
					if (aThread[j].isJava()){
						if (true==DvUtils.threadWithinCurrentJVM(aThread[j])) {
							noOfObjectsAtThisResolution += traverseOneTLH(aThread[j], j, v, gui);
						}
					}
					else if (verboseTLH) {
						str = "        " + aThread[j] + " non-Java thread";
						if (null == gui)
							theOutput.add(str);
						else
							DvObjectsCommandsGui.append(str, gui);
					}
				} //end of thread loop
			}  //end of process loop
		}
		catch (Exception f) {
			str = "*** Exception received while traversing TLH - " + f.getMessage();
			if (null == gui) {
				theOutput.add(str);
				that.cpr.output(theOutput);
				theOutput.clear();
			}
			else
				DvObjectsCommandsGui.append(str, gui);
			f.printStackTrace();
		}

		int size = v.size();
		if (size!=0){
			rangeArray = new long[size][3];
			for (int i=0; i<size; i++) {
				Range myRange = (Range)v.get(i);
				rangeArray[i][0] = myRange.start;
				rangeArray[i][1] = myRange.end;
				rangeArray[i][2] = myRange.index;
			}
		}

		str =
			 "\n        " + javaThreadsWithoutTLH + " of "
				 + (javaThreadsWithTLH + javaThreadsWithoutTLH)
				+ " java threads did not have TLH cache blocks\n"
				+ "        " + javaThreadsWithoutTHTLH + " of "
				+ (javaThreadsWithTHTLH + javaThreadsWithoutTHTLH)
				+ " java threads did not have TH-TLH cache blocks\n"
				+ "TLH finished - "
				+ noOfObjectsAtThisResolution
				+ " objects\n";
		if (null == gui) {
			theOutput.add(str);
			that.cpr.output(theOutput);
			theOutput.clear();
		}
		else
			DvObjectsCommandsGui.append(str, gui);
		threadLocalH = noOfObjectsAtThisResolution;
		DvUtils.writetoTrace("Exit:2 DvObjectsCommands.traverseEveryTLH()");
	} //end of traverseEveryTLH()


	private static int traverseOneTLH(
		DvThread thread,
		int threadIndex,
		Vector v,
		Object gui) {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseOneTLH()");
		int noOfObjectsAtThisResolution = 0;
		CTypeObject execEnv = null;
		long cacheSize = 0L;
		long cacheOrigSize = 0L;
		long cacheBlock = 0L;
		long objPtr = 0L;
		long endOfCacheBlock = 0L;

		// mask that strips the flag bits from an object header length word
		long lengthMask;
		if (DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture())) {
			lengthMask = 0x3ffffffffffffff8L;
		} else {
			lengthMask = 0x3ffffff8L;
		}

		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");

		execEnv = new CTypeObject("execenv", thread.eeAddress(), as);

		if ((execEnv != null) && (as != null) && (thread != null)) {
			if (thread.eeAddress().getAddressAsLong() == 0L) {
				DvUtils.writetoTrace("Exit:2 DvObjectsCommands.traverseOneTLH(DvThread, int, Vector) Warning: ee address is ZERO - thread ignored.");
				return 0;	//pretend no objects found
			}
		} else {
			String str = "        *** Warning: Unable to process TLH for thread - unexpected NULL variable";
			if (null == gui) {
				theOutput.add(str);
				that.cpr.output(theOutput);
				theOutput.clear();
			} else
				DvObjectsCommandsGui.append(str, gui);
			DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseOneTLH(DvThread, int, Vector)");
			return 0; //pretend no objects found
		}

		// first pass covers the main heap TLH, second pass the TH-TLH
		for (int thresh = 0; thresh <= 1; thresh++) {
			CTypeObject alloc_cache = null;
			String typeMBuffer = "";

			if (thresh == 0) {
				alloc_cache = execEnv.getField("alloc_cache.c.tc");
				typeMBuffer = "MH-";
			} else {
				alloc_cache = execEnv.getField("TH_alloc_cache.c.tc");
				typeMBuffer = "TH-";
			}
			if (alloc_cache == null) {
				String str = "*** Error: Unable to get tc in DvObjectsCommands.traverseOneTLH()";
				if (null == gui) {
					theOutput.add(str);
					that.cpr.output(theOutput);
					theOutput.clear();
				} else
					DvObjectsCommandsGui.append(str, gui);
				continue;
			}

			CTypeObject cacheBlockObj = alloc_cache.getField("cache_block");
			CTypeObject cacheSizeObj = alloc_cache.getField("cache_size");
			CTypeObject cacheOrigSizeObj = alloc_cache.getField("cache_orig_size");
			CTypeObject cacheBusyObj = alloc_cache.getField("cache_busy");

			if ((cacheBlockObj != null)
				&& (cacheSizeObj != null)
				&& (cacheOrigSizeObj != null)
				&& (cacheBusyObj != null)) {

				try {
				    
					//address held in the cache's cache_block field
					DvAddress cacheBlockAddr = as.readPointer(as.createAddress(cacheBlockObj.getAddr()));
					if (null == cacheBlockAddr) {
						cacheBlock = 0L;
						DvUtils.trace(
							"*** Unexpected event while getting cache block for "
								+ typeMBuffer
								+ "TLH"
								+ "\n thread id is "
								+ thread.id()
								+ "("
								+ DvUtils.getThreadName(thread, as)
								+ ")"
								+ "\nThe Address pointed to by the cache_block was 0."
								+ "\nMight be worthy of further investigation",
							0,
							true);
					} else {
						cacheBlock = cacheBlockAddr.getAddressAsLong();
					}	
					
					if (cacheBlock == 0L) {
						if (thresh==0){
							javaThreadsWithoutTLH++;
						} else{
							javaThreadsWithoutTHTLH++;
						}
						continue;
					}

					cacheSize = as.readInt(as.createAddress(cacheSizeObj.getAddr()));
					cacheOrigSize = as.readInt(as.createAddress(cacheOrigSizeObj.getAddr()));

					String str =
						"        "
							+ typeMBuffer
							+ "TLH cache block located at 0x"
							+ Long.toHexString(cacheBlock)
							+ " for thread "
							+ thread.id()
							+ " ee=0x"
							+ Long.toHexString(execEnv.getAddr())
							+ "\n";
					if (null == gui)
						theOutput.add(str);
					else
						DvObjectsCommandsGui.append(str, gui);

					if (thresh==0){
						javaThreadsWithTLH++;
					} else{
						javaThreadsWithTHTLH++;
					}
					v.add(new Range(cacheBlock, cacheBlock + cacheOrigSize, threadIndex));
				} catch (Exception e) {
					String str2 =
						"*** Unexpected exception while getting cache block for "
							+ typeMBuffer
							+ "TLH : thread id is "
							+ thread.id()
							+ "("
							+ DvUtils.getThreadName(thread, as)
							+ ")\n"
							+ "    Exception type = "
							+ e.getMessage();
					if (null == gui) {
						theOutput.add(str2);
						that.cpr.output(theOutput);
						theOutput.clear();
					} else
						DvObjectsCommandsGui.append(str2, gui);
					e.printStackTrace();
					continue;
				}

				if (cacheOrigSize == cacheSize) {
					if (verboseTLH) {
						String str =
							"        Nothing in "
								+ typeMBuffer
								+ "TLH for Thread "
								+ "("
								+ thread
								+ ")";
						if (null == gui)
							theOutput.add(str);
						else
							DvObjectsCommandsGui.append(str, gui);
					}
				} else {
					if (verboseTLH) {
						String str = "        Objects in " + typeMBuffer + "TLH for Thread " + "(" + thread + ")";
						if (null == gui)
							theOutput.add(str);
						else
							DvObjectsCommandsGui.append(str, gui);
					}
					objPtr = cacheBlock + cacheSize;
					int busyflag = 0;
					long testptr = 0L;
					try {
						busyflag = as.readInt(as.createAddress((cacheBusyObj.getAddr())));
						testptr = as.readPointer(as.createAddress(objPtr)).getAddressAsLong();
						testptr &= lengthMask;
					} catch (DvAddressException dvae) {
						//accept
					}

					if (verboseTLH) {
						String str = "        " + typeMBuffer + "TLH objects begin at : 0x" + Long.toHexString(objPtr);
						if (null == gui)
							theOutput.add(str);
						else
							DvObjectsCommandsGui.append(str, gui);
					}

					if (0L != testptr) {
						endOfCacheBlock = cacheBlock + cacheOrigSize;
						int count = traverseOneTLHCacheBlock(thread, objPtr, endOfCacheBlock, typeMBuffer, gui);
						noOfObjectsAtThisResolution += count;
					} else { //TLH block in use
						String str = "      TLH starting at 0x" + Long.toHexString(cacheBlock) + " ignored \n";
						str += "     Dump may well have been taken while this thread was in process of allocating object\n";
						str += "        " + typeMBuffer + "TLH objects begin at : 0x" + Long.toHexString(objPtr);
						if (0 != busyflag) {
							str += "\n   cache_busy flag was set (EXPECTED)";
						} else {
							str += "\n   cache_busy flag was NOT set (NOT EXPECTED)!!!";
						}
						if (null == gui)
							theOutput.add(str);
						else
							DvObjectsCommandsGui.append(str, gui);
					} //TLH block in use
				}
			} else {//one of the cache fields was NULL
                String str3 = "*** Error: Unexpected NULL variable in DvObjectsCommands.traverseOneTLH()";
                if (null == gui){
					theOutput.add(str3);
					that.cpr.output(theOutput);
					theOutput.clear();
				}else
					DvObjectsCommandsGui.append(str3, gui);
			}
		} //outer for loop
		DvUtils.writetoTrace("Exit:3 DvObjectsCommands.traverseOneTLH(DvThread, int, Vector)");
		return noOfObjectsAtThisResolution;
	} //end of traverseOneTLH()


	private static int traverseOneTLHCacheBlock(
		DvThread thread,
		long initialObjectPointer,
		long endOfCacheBlock,
		String typeBuffer,
		Object gui) {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseOneTLHCacheBlock(DvThread,long,long,String)");
		ObjectDetails details;
		long length = 0l;
		CTypeObject hobject = null;
		long locknflags = 0L;
		long methods = 0L;
		long obj = 0L;
		long objPtr = 0L;
		int count = 0;
		boolean isObjectArray = false;
		boolean isSwappedToDisk = false;
		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");
		initPtrLength();
		String str = null;

		// masks for the length word: its length bits, and its swapped-to-disk bit
		long lengthMask, swappedBit;
		if (DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture())) {
			lengthMask = 0x3ffffffffffffff8L;
			swappedBit = 0x1l;
		} else {
			lengthMask = 0x3ffffff8L;
			swappedBit = 0x1l;
		}
		objPtr = initialObjectPointer;


		try {
			while (objPtr < endOfCacheBlock) {

				try { //extracting object data

					locknflags = 0L;
					methods = 0L;
					length = 0L;
					obj = 0L;
					hobject = null;
					isSwappedToDisk = false;

					length = as.readPointer(as.createAddress(objPtr)).getAddressAsLong();

					// The swapped-to-disk bit is tested before masking, because lengthMask clears the
					// low three bits. For example, a word of 0x41 is swapped with length 0x40.
					if (swappedBit == (length & swappedBit)) {
						isSwappedToDisk = true;
					}
					length &= lengthMask;
					// A zero length would leave objPtr where it is, so the scan of this TLH stops.
					if (0L == length) {
						break; //out of while loop
					}

					if (length + objPtr > endOfCacheBlock) {
						str = "\n !!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!\n"
							+ "\t\n  The object at 0x"
							+ Long.toHexString(objPtr) + "\n   in TLH for thread "
							+ thread.id() + "\n   has a length of 0x"
							+ Long.toHexString(length) + "\n"
							+ "    ... and this takes it past the end of the cache_block (0x"
							+ Long.toHexString(endOfCacheBlock) + "\n"
							+ " This may be due to heap corruption or (more likely) that the \n"
							+ "\tdump has cbeen taken in the middle of a GC cycle.\n" + objectHistory()
							+ "\n !!! THIS OBJECT WAS IGNORED AND SCAN OF THIS TLH TERMINATED !!!"
							+ "\n !!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!\n\t";
						if (null == gui) {
							theOutput.add(str);
						} else
							DvObjectsCommandsGui.append(str, gui);
						break; //out of while loop
					}else{
						hobject = new CTypeObject("Hjava_lang_Object", as.createAddress(objPtr + ptrLength), as);
						CTypeObject locknflagsObj = hobject.getField("locknflags");
						locknflags = as.readPointer(as.createAddress(locknflagsObj.getAddr())).getAddressAsLong();
						locknflags &= 0x00000000ffffffffL;
						CTypeObject methodsObj = hobject.getField("methods");
						methods = as.readPointer(as.createAddress(methodsObj.getAddr())).getAddressAsLong();
						CTypeObject objObj = hobject.getField("obj");
						obj = as.readPointer(as.createAddress(objObj.getAddr())).getAddressAsLong();
					}
				} catch (DvAddressException e) {
					str = "*** Unexpected exception processing an object in " + typeBuffer + "TLH\n";
					str += "    objPointer=" + objPtr;
					if (null == gui) {
						theOutput.add(str);
						that.cpr.output(theOutput);
						theOutput.clear();
					} else
						DvObjectsCommandsGui.append(str, gui);
					e.printStackTrace();
				}

				if ((locknflags & 0x2l) != 0l) {
					isObjectArray = true;
				} else {
					isObjectArray = false;
				}
				details = new ObjectDetails();
				details.methods = methods;
				details.obj = obj;
				details.heapName = typeBuffer + "TLH:0x" + Long.toHexString(thread.eeAddress().getAddressAsLong());
				details.length = length;
				details.address = hobject.getAddr();
				details.locknflags = locknflags;

				details = processData(details);
				if (verboseTLH) {
					if (isObjectArray) {
						str =
							"            Array  @ 0x"
								+ Long.toHexString(objPtr + ptrLength)
								+ " (length=0x"
								+ Long.toHexString(length)
								+ ") - "
								+ details.type
								+ "["
								+ methods
								+ "]";
						if (null == gui)
							theOutput.add(str);
						else
							DvObjectsCommandsGui.append(str, gui);
					} else {
						str =
							"            Object @ 0x"
								+ Long.toHexString(objPtr + ptrLength)
								+ " (length=0x"
								+ Long.toHexString(length)
								+ ") - "
								+ details.type;
						if (null == gui)
							theOutput.add(str);
						else
							DvObjectsCommandsGui.append(str, gui);
					}
				}
				if (verboseTLH) {
					if (null == gui) {
						str = "            *** putting: " + Long.toHexString(objPtr + ptrLength) + ", " + totalObjectCount;
						theOutput.add(str);
					} else {
						str = "            *** putting: " + Long.toHexString(objPtr + ptrLength) + ", " + totalObjectCount;
						DvObjectsCommandsGui.append(str, gui);
					}
				}
				processFoundObject(objPtr, true, (short) 0, length, isSwappedToDisk);
				count++;
				if (isSwappedToDisk) {
					totalSwappedObjectCount++;
					totalSwappedObjectLength += length;
				}
				objPtr += length;
			} //while
		} catch (Exception f) {
			str =
				"*** Unexpected exception recieved while examining items on "
					+ typeBuffer
					+ "TLH\n"
					+ "  Thread="
					+ thread
					+ ", objectPointer="
					+ objPtr
					+ ", endOfCacheBlock="
					+ endOfCacheBlock;
			if (null == gui) {
				theOutput.add(str);
				that.cpr.output(theOutput);
				theOutput.clear();
			} else
				DvObjectsCommandsGui.append(str, gui);
			f.printStackTrace();
		}
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseOneTLHCacheBlock(DvThread,long,long,String)");
		return count;
	} //end of traverseOneTLHCacheBlock()


	private static ObjectDetails processData(ObjectDetails details) {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.processData(ObjectDetails)");
		details.type = processTypes(details);
		details.lock = false;
		details.lkSharedClassLockFlags = false;

		long test2 = details.locknflags & 0xffffff00L;

		if (test2 == 0xffffff00L)
			details.lkSharedClassLockFlags = true;

		if ((0L != details.locknflags) && (test2 != 0xffffff00L))
    {
			details.shapeBit = processShapeBit(details);

			if (0L == details.shapeBit) {
				details.entryCount = processEntryCount(details);
				details.threadId = processThreadId(details);
			} else {
				details.monitorIndex = processMonitorIndex(details);
				details.inflMon = processInflMon(details);
			}

			if ((0L != details.threadId)
				|| (0L != details.entryCount)
				|| (0L != details.monitorIndex)) {
				details.lock = true;
			}

		} else {

		    details.entryCount = 0L;
			details.threadId = 0L;
			details.monitorIndex = 0L;
			details.inflMon = 0L;
			details.lock = false;
		}

		details.objectName = processObjectName(details);
		details.className = processClassName(details);

		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processData(ObjectDetails)");
    	return details;


    }

	private static long processShapeBit(ObjectDetails details) {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.processShapeBit(ObjectDetails)");
		long mask = 0x0001;
		long value = (details.locknflags >> 31) & mask;
        DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processShapeBit(ObjectDetails) 32bit");
        return value;
	}

	private static long processEntryCount(ObjectDetails details) {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.processEntryCount(ObjectDetails)");
		long mask = 0x000000ff;
		long value = (details.locknflags >> 8) & mask;
        DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processEntryCount(ObjectDetails)");
        return value;
	}

	private static long processThreadId(ObjectDetails details) {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.processThreadId(ObjectDetails)");
		long mask = 0x00007fff;
		long value = (details.locknflags >> 16) & mask;
        DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processThreadId(ObjectDetails)");
        return value;
	}

	private static long processMonitorIndex(ObjectDetails details) {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitorIndex(ObjectDetails)");
		long mask = 0x007fffff;
		long value = (details.locknflags >> 8) & mask;
        DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processMonitorIndex(ObjectDetails)");
        return value;
	}
	private static final String ALLOCBITS_HINT = "ALLOCBITS";
	
	private static long processInflMon(ObjectDetails tempObjDets)
	{ 
		DvUtils.writetoTrace( "Entry:DvObjectsCommands.processInflMon(ObjectDetails)" );

		long tempLong = 0;
		
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");
		
		initPtrLength();
		
		try
		{
		String symName = DvUtils.getJVMHint(as, "LKGLOBALPTR");
		long symLoc = Long.parseLong(symName, 16);
		if( symLoc == Long.parseLong( DvUtils.getJVMHint(as, "DGGLOBALPTR"), 16))
		{
			DvUtils.writetoTrace( "Exit:1 DvObjectsCommands.processInflMon(ObjectDetails) lk:dataP==dg:dataP");
			return 0;
		}
		
		long monIndex = tempObjDets.monitorIndex;
		long dataStartOffset, count, size, tblPtr, tblAddr;
			dataStartOffset = getControlBlockField("_lkgldata", "micb", symLoc, as);
			count = getControlBlockFieldInt("monitor_index_cb_t", "count", dataStartOffset, as);
			size = getControlBlockFieldInt("monitor_index_cb_t", "size", dataStartOffset, as);
			tblPtr = getControlBlockField("monitor_index_cb_t", "table", dataStartOffset, as);
			
			tblAddr =  tblPtr + (ptrLength * monIndex);
			DvAddress tblEntry = as.createAddress(tblAddr);
			DvAddress mon = as.readPointer(tblEntry);
			if (mon != null)
			{
				tempLong = mon.getAddressAsLong();
			}
		}
		catch(DvAddressException e)
		{	
			// May have a problem with the control block structures...
			theOutput.add("DvAddressException in processInflMon");
			DvUtils.writetoTrace( "Contine:1 DvObjectsCommands.processInflMon(ObjectDetails) DvAddressException");
		}
		catch(NumberFormatException e)
		{
			// Probably a problem with some hints
			theOutput.add("DvNumberFormatException in processInflMon");
			theOutput.add("Possible cause by not having hints setup properly");
			DvUtils.writetoTrace( "Contine:2 DvObjectsCommands.processInflMon(ObjectDetails) NumberFormatException");
		}
		DvUtils.writetoTrace( "Exit:1 DvObjectsCommands.processInflMon(ObjectDetails)");
		return tempLong;
	}
	
	private static boolean processLock(ObjectDetails tempObjDets)
	{
		DvUtils.writetoTrace( "Entry:DvObjectsCommands.processLocks(ObjectDetails)");

		if ( 0!=tempObjDets.threadId || 0!=tempObjDets .entryCount || 0!=tempObjDets .monitorIndex)
		{
			DvUtils.writetoTrace( "Exit:1 DvObjectsCommands.processLocks(ObjectDetails)");
			return true; 
		}
		DvUtils.writetoTrace( "Exit:2 DvObjectsCommands.processLocks(ObjectDetails)");
		return false;
	}

	private static String processObjectName(ObjectDetails tempObjDets)
	{
		DvUtils.writetoTrace( "Entry:DvObjectsCommands.processObjectName(ObjectDetails)");

		long objAddr = tempObjDets.address;
		DvUtils.writetoTrace( "Exit:1 DvObjectsCommands.processObjectName(ObjectDetails)");
		return processObjectName(objAddr, (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A"));
	}

	private static String processObjectName(long objAddr, DvAddressSpace as )
	{
		DvUtils.writetoTrace( "Entry:DvObjectsCommands.processObjectName(long, DvAddressSpace)");

		String finalName = ""; // default value returned in the event of failure
		DvAddress tempAddr  = null;
		long lockNFlags = 0, lockNFlagsAddr;
		boolean useTypes = false;
		
		initPtrLength();
		lockNFlagsAddr = objAddr + ptrLength; //Create address of the field containing flags & locks
		try
		{
			tempAddr = as.createAddress(lockNFlagsAddr);
			lockNFlags = as.readInt(tempAddr); //Read flags & locks
		}
		catch(DvAddressException e)
		{
			theOutput.add("DvAddressException in processObjectName ");
			DvUtils.writetoTrace( "Exit:1 DvObjectsCommands.processObjectName(long, DvAddressSpace) DvAddressException");
			return finalName;
		}
		
		//only look the name up through the method table if this is a normal object
		if( ((lockNFlags>>3)&0x1f) == 0 && (((lockNFlags>>1)&1)==0) )//... && Object is not an array  
		{
			try
			{
				long tempPtr;
				tempPtr =  getControlBlockField("Hjava_lang_Object", "methods", objAddr, as);//methods pointer - start of MTable objects
				tempPtr =  getControlBlockField("methodtable", "classdescriptor", tempPtr, as);//location of this class object in the Java heap (Cldesc->Metable->methods(below)->[(-1)->CldescrN])
	
				String locString[] = {"Hjava_lang_Class", "obj"};
				tempPtr =  DvUtils.getFieldAddress(tempPtr, locString, as);									  //to get to the objects array
				tempPtr =  getControlBlockField("Classjava_lang_Class", "name", tempPtr, as);				  //Get the field noting the class name (a pointer)
				finalName = DvUtils.getStringFromBytes( as.readBytes( as.createAddress(tempPtr), 256) );	  //Read a string from the address found above
			}
			catch (DvAddressException dvAddrExc)
			{
				DvUtils.writetoTrace( "Continue:1 DvObjectsCommands.processObjectName(long, DvAddressSpace) DvAddressException");
				//Will try and obtain the name by using the types data
				useTypes = true;
				if (DvConsole.bGuiRequested)
				{
					Dumpviewer.showMessage("\n******************\n"+
											" DvObjectsCommands.processObjectName failure(1)\n"+
											" for 0x"+Long.toHexString(objAddr)+
									   		"\n******************\n", false);
				}
			}
			catch (NullPointerException nullPtrEx)
			{
				DvUtils.writetoTrace( "Continue:2 DvObjectsCommands.processObjectName(long, DvAddressSpace) NullPointerException");
				useTypes = true;
				if (DvConsole.bGuiRequested)
				{
					Dumpviewer.showMessage("\n******************\n"+
										   " DvObjectsCommands.processObjectName failure(2)\n"+
										   " for 0x"+Long.toHexString(objAddr)+
										   "\n******************\n", false);
				}
			}
		}
		else
		{
			useTypes = true;
		}
		if (useTypes)
		{
			finalName = processTypes(lockNFlags);
			if(finalName.equals("array class"))
			{
				//Need to list details of the type of object these object's classes describe
				long pointerSize = as.pointerSize();
				long j_l_c_name = 0;
				
				long arrayLength = getControlBlockField("Hjava_lang_Object", "methods",objAddr, as);	//Extract the length of the array
				long elementAddr = objAddr + ((pointerSize) * (arrayLength + 2));						//The location in the array where an example of the class objects in this array can be found
																										//The length & header need to be added. 
				long tempPtr = 0;
				try
				{
					tempPtr = DvUtils.getPtrFromPtr(DvConsole.theDump, as, elementAddr); //address of the java/lang/Class object held in the array
					String locString[] = { "Hjava_lang_Class", "obj" };
					long namePtrAddr = DvUtils.getFieldAddress(DvUtils.getFieldAddress(tempPtr, locString, as), new String[]{"Classjava_lang_Class", "name"}, as);
					j_l_c_name = DvUtils.getPtrFromPtr(DvConsole.theDump, as, namePtrAddr);
				}
				catch (DvAddressException DvExc)
				{
					System.err.println("DvAddressException whilst figuring out  class name for array of classes !");
					System.err.println("Array object: 0x"+Long.toHexString(objAddr)+"\n   Array Size: "+arrayLength+"\n   Class of array objects Address: 0x"+Long.toHexString(tempPtr)+
									   "\n   Use \"format 0x"+Long.toHexString(tempPtr)+" Hjava_lang_Class \" to help analyse this error");
				}

				if (j_l_c_name != 0)  				//A name pointer was found for the class of the array's objects
				{
					finalName = "arrObj " + DvUtils.getStringFromAddress( j_l_c_name, 256 );	// Read the class name pointed to by j_l_c_name
				}
			}
		}
		DvUtils.writetoTrace( "Exit:2 DvObjectsCommands.processObjectName(long, DvAddressSpace)");
		return finalName;
	}

	private static String processClassName(ObjectDetails tempObjDets)
	{
		DvUtils.writetoTrace( "Entry:DvObjectsCommands.processClassName(ObjectDetails)");

		if (0 != tempObjDets.objectName.compareToIgnoreCase("java/lang/Class"))
		{
			DvUtils.writetoTrace( "Exit:1 DvObjectsCommands.processClassName(ObjectDetails)");
			return null;
		}
		long tempPtr = tempObjDets.address; // Address of a java/lang/Class object from CB or heaps
		String className = null;
		DvAddressSpace as_ = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");
		try
		{
			String locString[] = {"Hjava_lang_Class", "obj"};
			long tempPtr2 = DvUtils.getFieldAddress(tempPtr, locString, as_);
			long namePtr =  getControlBlockField("Classjava_lang_Class", "name", tempPtr2, as_);//Read string pointed to by tempPtr (one only level of indirection needs to be used as class is a "base object")
			className = DvUtils.getStringFromBytes( as_.readBytes( as_.createAddress(namePtr), 256) );
		}
		catch (DvAddressException dvAddrExc)
		{
			DvUtils.writetoTrace( "Continue:1 DvObjectsCommands.processClassName(ObjectDetails) DvAddressException");
		}
		DvUtils.writetoTrace( "Exit:2 DvObjectsCommands.processClassName(ObjectDetails)");
		return className;
	}

	private static String processTypes(ObjectDetails tempObjDets)
	{
		DvUtils.writetoTrace( "Entry:DvObjectsCommands.processTypes(ObjectDetails)");

		long lockNFlags = tempObjDets.locknflags;
		DvUtils.writetoTrace( "Exit:1 DvObjectsCommands.processTypes(ObjectDetails)");
		return processTypes(lockNFlags);
	}
	
	private static String processTypes(long lockNFlags)
	{	
		DvUtils.writetoTrace( "Entry:DvObjectsCommands.processTypes(long)");

		String temp = "";
		String temp2 = "";
		switch ((int) lockNFlags & 0x07) 
		{
			case 1:
				temp = temp + "hashed ";
				totalHObjectCount++;
			break;
			case 2:
				temp = temp + "array ";
				totalArrayObjectCount++;
			break;
			case 3:
				temp = temp + "arraym ";
				totalArrayObjectCount++;
				totalHObjectCount++;
			break;
			case 4:
				temp = temp + "hashedAndMoved ";
				totalHMObjectCount++;
			break;
			case 6:
				temp = temp + "arrayhm ";
				totalArrayObjectCount++;
				totalHMObjectCount++;
			break;
			default:
				if (((int) lockNFlags & 0x07) != 0)
				{
					System.err.println(" Unidentified flag combo: "+((int) lockNFlags & 0x07)+" !!" + Long.toHexString(lockNFlags));
				}
				temp = temp + "XXX ";
			break;
		}
		
		switch ( (int)(lockNFlags>>3) & 0x1f)
		{
				case 0:
					temp2 = temp + "normal_object";
				break;
				case 2:
					temp2 = temp + "class";
				break;
				case 4:
					temp2 = temp + "boolean";
				break;
				case 5:
					temp2 = temp + "char";
				break;
				case 6:
					temp2 = temp + "float";
				break;
				case 7:
					temp2 = temp + "double";
				break;
				case 8:
					temp2 = temp + "byte";
				break;
				case 9:
					temp2 = temp + "short";
				break;
				case 10:
					temp2 = temp + "int";
				break;
				case 11:
					temp2 = temp + "long";
				break;
				case 12:
					temp2 = temp + "uintpointer";
				break;
				default:
					DvUtils.trace("\n !!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!\n"+
							"\tLockNFlags for object starting at 0x"+Long.toHexString(storedObjAddresses[soaPosition])+" contains an unrecognised type ("+((int)(lockNFlags>>3) & 0x1f)+")\n"+
							" Use \"dis obj(*unknown_type*)\" to find it later\n" +
							objectHistory()+
							"\n!!!!!WARNING!!!!!WARNING!!!!!WARNING!!!!!\n" ,
							0, true);
					temp2 = temp + "unknown_type" + ((int)(lockNFlags>>3) & 0x1f);
				break;
		}
		DvUtils.writetoTrace( "Exit:1 DvObjectsCommands.processTypes(long)");
		return temp2;
	}
	
	private static boolean checkAllocbit(long objAddr, DvAddressSpace space)
	{
		DvUtils.writetoTrace( "Entry:DvObjects.checkAllocbit  (0x" + Long.toHexString(objAddr) + ")");
		
		boolean rValue = false;
		long allocBitsIndex = 0;
		long allocationBitsFLag = 0;
		byte allocBitsByte = 0;
		
		allocBitsIndex = objAddr / 64;
		// cache the allocation bits address locally
		if (0 == allocBitsAddress)
		{
			/*
			 * Only need to set allocBitsAddress once as the memory structure won't change during the course of execution
			 */
			allocBitsAddress = DvUtils.hexToLong( DvUtils.getJVMHint( as, ALLOCBITS_HINT ) );
		}
		if (0 != allocBitsAddress)
		{
			try 
			{
				allocBitsByte = as.readByte(space.createAddress(allocBitsAddress + allocBitsIndex));
			}
			catch (DvAddressException dvAddr)
			{
				DvUtils.trace("Continue:1 DvObjects.checkAllocbit \n !!!!!!!!!!!!!!!!!!!!!!\n"+
						" DvAddressException trying to read AllocBits\n"+
						" Address = 0x"+Long.toHexString(allocBitsAddress + allocBitsIndex)+"\n"+
						" Address: "+"\n"+
						" !!!!!!!!!!!!!!!!!!!!!!", 0, true);
			}
		}
		else
		{
			DvUtils.trace("Continue:2 DvObjects.checkAllocbit \n !!!!!!!!!!!!!!!!!!!!!!\n"+
						  " ALLOCBITS hint was 0 - suggests an error in control\n"+
						  " block structure or wrong types file information\n"+
						  " !!!!!!!!!!!!!!!!!!!!!!", 0, true);
		}

		//~Figure out which allocation bit we're interested in
		int whichAllocBitIndex = (int)(objAddr  % 64) / 8;
		
		if ( false == DvUtils.isBigEndian(DvConsole.theDump.getArchitecture()) )
		{
			whichAllocBitIndex = 7 - whichAllocBitIndex; //change to testing the bits in reverse order
		}
		allocationBitsFLag = allocBitsByte & allocBitsTestBytes[whichAllocBitIndex];
		if (0 != allocationBitsFLag)
		{
			rValue = true;
		}
		DvUtils.writetoTrace( "Exit:1 DvObjects.checkAllocbit (" + (rValue?"true)":"false)"));
		
		return rValue;
	}
	
	protected static DvObjectsCommands getCurrentInstance()
	{
		DvUtils.writetoTrace( "Entry/Exit:DvObjectsCommands.getCurrentInstance()");
		return that;		
	}
	
	public static boolean heapsAlreadyTraversed()
	{
		return heapsTraversed;
	}
	
	public static void heapsNeedRetraversal()
	{
		DvUtils.writetoTrace( "Entry: DvObjectsCommands.heapsNeedRetraversal()");
		
		DvConsole.bHeapTraversalInprogress = false;
		heapsTraversed = false;
		
		//set these globals to null so that they will be rebuilt the next time they are accessed
		allocBitsAddress = 0;
		namesIndexFile = null;
		extendedAllocBits = null;
		lockedAllocBits = null;
		
		startOfMHeap = 0;
		endOfMHeap = 0;
		startOfTransHeap = 0;
		endOfTransHeap = 0;
		
		DvUtils.safeClear(systemHeapHashByAddr);
		DvUtils.safeClear(acsHeapHashByAddr);
									
		DvUtils.safeClear(lockedObjects);
									
		DvUtils.safeClear(inflMonList);
		DvUtils.safeClear(regMonList);
									
		DvUtils.safeClear(threadList);
		DvUtils.safeClear(deadlocks);
									
		DvUtils.safeClear(threadsBySysthr);
		DvUtils.safeClear(threadsById);
		DvUtils.safeClear(monitorsByAddr);
		DvUtils.safeClear(monitorsBySysmon);
		
		DvUtils.writetoTrace( "Exit: DvObjectsCommands.heapsNeedRetraversal()");
	}
	
	//Return the object's name
	protected String getObjectNameAtAddress(long objAddr)
	{
		DvUtils.writetoTrace( "Entry:DvObjectsCommands.getObjectNameAtAddress(long)");

		String name = "";
		if (false == heapsTraversed)
		{
			theOutput.add("Traversing Heaps!");
			cpr.output(theOutput);
			theOutput.clear();
			traverseAllHeaps(null);
		}
		name = processObjectName(objAddr,as);
		DvUtils.writetoTrace( "Exit:1 DvObjectsCommands.getObjectNameAtAddress(long)");
		return name;
	}
	
	//For use in getting the name of a class from a pointer to a java/lang/class object
	protected String getClassNameAtAddress(long javaLangClassAddr)
	{
		DvUtils.writetoTrace( "Entry:DvObjectsCommands.getClassNameAtAddress(long)");

		String className = "";
		if (false == heapsTraversed)
		{
			theOutput.add("Traversing Heaps!");
			cpr.output(theOutput);
			theOutput.clear();
			traverseAllHeaps(null);
		}
		ObjectDetails tempObj = new ObjectDetails();
		tempObj.address = javaLangClassAddr;
		tempObj.objectName = "java/lang/Class";
		className = processClassName(tempObj);
		DvUtils.writetoTrace( "Exit:1 DvObjectsCommands.getClassNameAtAddress(long)");
		return className;
	}


	private void returnControl()
	{
		cpr.output(theOutput);
		theOutput.clear();
		unknownSystem = false;
		forcedEnd = true;
	}

	public String[] guiPopupSyntax() {
		return null;
	}

	private static class ThreadDetails {
		private long thread_ident=0;            /* address of thread object */
		private String thread_name=null;          /* name of java thread from java thread object */
		private long execenv=0;              /* address of execenv object */
		private long sys_thr=0;              /* address of sys_thread block */
		private String thread_ID=null;            /* thread ID string */

		private long monEnterAddr=0;    /* address of mon this thread is waiting to enter (Enter Monitor) */
		private long monWaitAddr=0;     /* address of mon that this thread is waiting on (inflated Monitor) */
		private Vector monitorsOwned=new Vector();      /* vector of <MonDetails>, list of mon's this thread owns */
		private ThreadDetails blockingThread=null;          /* thread blocking this thread */
		private boolean processed=false;            /* flag used during deadlock check */
		private int deadlocked=0;            /* flag used during deadlock check, 0==not deadlocked, inc/dec by sub threads */

		/**	Constructor.
		 */
		public ThreadDetails(long thread_ident, String thread_name, long execenv, long sys_thr, String thread_ID) {
			this.thread_ident = thread_ident; /* address of thread object */
			this.thread_name = thread_name;   /* name of java thread from java thread object */
			this.execenv = execenv;           /* address of execenv object */
			this.sys_thr = sys_thr;           /* address of sys_thread block */
			this.thread_ID = thread_ID;       /* thread ID string */

			/* only system types 1, 2 and 3 record the monitor a thread is entering */
			switch (DvConsole.theDump.getSystemType()) {
			case 1:
				if (sys_thr!=0) monEnterAddr = getControlBlockField("sys_thread", "enter_monitor", sys_thr, as);
				break;
			case 2:
			case 3:
				if (sys_thr!=0) monEnterAddr = getControlBlockField("sys_thread", "mon_enter", sys_thr, as);
				break;
			default:
				break;
			}
		}
		/**	Constructor.
		 */
		public ThreadDetails(long sysThrAddr, String threadName) {
			this(0,threadName,0,sysThrAddr,null);
		}

		/**	Return thread object address
		 *	@return			thread object address
		 */
		public long getThreadIdent() { return thread_ident; }

		/**	Return thread name
		 *	@return			thread name
		 */
		public String getThreadName() { return thread_name; }

		/**	Return thread EE address
		 *	@return			thread EE address
		 */
		public long getEE() { return execenv; }

		/**	Return sys thread addr
		 *	@return			sys thread addr
		 */
		public long getSysThr() {
			return sys_thr;
		}

		/**	Return Enter Monitor
		 *	@return			Enter Monitor
		 */
		public long getEnterMon() { return monEnterAddr; }

		/**	Return Wait Monitor
		 *	@return			Wait Monitor
		 */
		public long getWaitMon() { return monWaitAddr; }

		/**	Add Wait Monitor
		 *	@param adr	Wait Monitor address
		 */
		public void addWaitMon(long adr) { monWaitAddr = adr; }

		/**	Return thread ID, looked up by sys thread address if not yet known
		 *	@return			thread ID
		 */
		public String getThreadID() {
			if ((null == thread_ID) && (0 != sys_thr)) {
				ThreadDetails cT = (ThreadDetails)threadsBySysthr.get(Long.toHexString(sys_thr));
				if (cT != null) {
					thread_ID = cT.getThreadID();
					DvUtils.writetoTrace("Exit:1 DvObjectsCommands.ThreadDetails.getThreadID()");
					return thread_ID;
				}				
			}

			return thread_ID;
		}

		/**	Add thread that waits for a monitor that this thread owns 
		 *	@param T	blocking thread
		 */
		public void addBlockingThread(ThreadDetails T) {
			DvUtils.writetoTrace("DvObjectsCommands.ThreadDetails.addBlockingThread()");
			blockingThread=T;
		}
		/**	Return thread that waits for a monitor that this thread owns 
		 *	@return	blocking thread
		 */
		public ThreadDetails getBlockingThread() {
			DvUtils.writetoTrace("DvObjectsCommands.ThreadDetails.getBlockingThread()");
			return blockingThread;
		}
		/**	Increment deadlocked flag 
		 */
		public void incDeadlocked() {
			DvUtils.writetoTrace("DvObjectsCommands.ThreadDetails.incDeadlocked()");
			deadlocked += 1;
		}
		/**	Decrement Deadlocked flag 
		 */
		public void decDeadlocked() {
			DvUtils.writetoTrace("DvObjectsCommands.ThreadDetails.decDeadlocked()");
			deadlocked -= 1;
		}
		/**	Return Deadlocked flag 
		 *	@return	deadlocked flag
		 */
		public int getDeadlocked() {
			DvUtils.writetoTrace("DvObjectsCommands.ThreadDetails.getDeadlocked()");
			return deadlocked;
		}

		/**	Format ThreadDetails
		 */
		public String toString() {
			return    "thread name "+thread_name +
			" execenv " + Long.toHexString(execenv);
		}
	}

	private static class MonDetails {
		private long monAddr=0;		/* monitor address */
		private long sysMon=0;			/* address of system monitor */
		private long ownerAddr=0;	/* address of owning sys thread */
		private long waitQ1=0;			/* head of first wait queue */
		private long waitQ2=0;			/* head of second wait queue */
		private String ownerThreadID=null;	/* thread that owns the monitor */
		private String ownerName=null;	/* utf8 of thread that owns the monitor */
		private Vector waiterAddr=new Vector();
		private Vector waiterThreadID=new Vector();
		private Vector waiterName=new Vector();
		private Vector enterAddr=new Vector();	/* addresses of threads waiting to enter */
		private Vector enterThreadID=new Vector();
		private Vector enterName=new Vector();
		private long objectAddr=0;	/* address of java monitor object */
		private String nameTag=null;	/* utf8 of name of java monitor object */

		/**	Constructor.
		 *	@param monAddr		monitor address
		 *	@param inflated		true for an inflated monitor (infl_mon), false for a registered monitor (reg_mon)
		 */
		public MonDetails(long monAddr, boolean inflated){
			DvUtils.writetoTrace("DvObjectsCommands.MonDetails(long " + monAddr +")");

			initPtrLength();

			if (0==threadList.size()) {
				processThreads();
			}

			this.monAddr=monAddr;
			if (inflated) {
				this.sysMon = getControlBlockField("infl_mon", "_sysmon", monAddr, as);

				//		get name from the object the monitor is associated with
				this.objectAddr = getControlBlockField("infl_mon", "object", monAddr, as);
				if (checkForKnownObject(this.objectAddr - ptrLength)) {
					this.nameTag = processObjectName(this.objectAddr, as);
				} else {
					DvUtils.writetoTrace("Exit:2 DvObjectsCommands.MonDetails() unknown object at: 0x" + 
							Long.toHexString(this.objectAddr - ptrLength));
				}
			} else {
				this.sysMon = getControlBlockField("reg_mon", "mid", monAddr, as);				
				long nameTagAddr = getControlBlockField("reg_mon", "name", monAddr, as);
				try {
					nameTag = DvUtils.getStringFromBytes(as.readBytes(as.createAddress(nameTagAddr),256));
				} catch (DvAddressException addex) {
					DvUtils.writetoTrace("Exit:2 DvObjectsCommands.MonDetails DvAddressException nameTag");
				} 
			}

			monitorsByAddr.put( Long.toHexString(monAddr), this);

			//		get owner and wait queue heads from sysmon details
			if (sysMon==0) return;

			int systype = DvConsole.theDump.getSystemType();

			switch (DvConsole.theDump.getSystemType()) {
			case -1 :
				if (!unknownSystem) {
					unknownSystem = true;
					DvUtils.writetoTrace("Continue:5 DvObjectsCommands.processInflatedMonitors"+
							"  Error SYSTEM IS UNKNOWN (" +
							systype + ")");
				}
				break;
			case 1:
				ownerAddr = getControlBlockField("sys_mon", "monitor_owner", sysMon, as);
				waitQ1 = getControlBlockField("sys_mon", "monitor_waiter", sysMon, as);				
				break;
			case 2:
			case 3:
				ownerAddr = getControlBlockField("sys_mon", "monitor_owner", sysMon, as);
				waitQ1  = getControlBlockField("sys_mon", "mwait_queue", "head", sysMon, as);				
				break;
			case 4:
				ownerAddr = getControlBlockField("sys_mon", "monitor_owner", sysMon, as);
				waitQ1  = getControlBlockField("sys_mon", "enter_waitq", "queue", sysMon, as);
				waitQ2  = getControlBlockField("sys_mon", "sleep_waitq", "queue", sysMon, as);
				break;
			default:
				if (!unknownSystem) {
					unknownSystem = true;
					DvUtils.writetoTrace("Continue:6 DvObjectsCommands.processInflatedMonitors"+
							" Error SYSTEM IS UNKNOWN (" +
							systype + ")");
				}
			} 

			if (ownerAddr!=0){
				for (int i=0; i<threadList.size(); ++i){
					ThreadDetails cI = (ThreadDetails)threadList.elementAt(i);
					//		determine which thread owns

					if (ownerAddr == cI.getSysThr()){
						ownerName = cI.getThreadName();
						ownerThreadID = cI.getThreadID();
					}
					//		determine which thread(s) are waiting for it to be entered
					if (cI.getEnterMon() == sysMon) {
						addEnter(cI.getSysThr());
					}
				}
			}
			//		put it into the monitorsBySysmon
			monitorsBySysmon.put( Long.toHexString(sysMon), this);
		}

		/**	Return if this monitor is owned or has waiters
		 *	@return			true if non zero ownerAddr, waitQ1 or waitQ2
		 */
		public boolean isOwnedOrWaitedOn() {
			return (((ownerAddr | waitQ1 | waitQ2) != 0));
		}

		/**	Return monitor address
		 */
		public long getAddress() {
			return monAddr;
		}

		/**	Add monitor name
		 *	@param name			name to add
		 */
		public void addName(String name) {
			nameTag = name;
		}

		/**	Return monitor name
		 *	@return			name
		 */
		public String getName() {
			return nameTag;
		}

		/**	Add system monitor address
		 *	@param addr			Address
		 */
		public void addSysMon(long addr) {
			sysMon = addr;
		}

		/**	Return system monitor address
		 *	@return			system monitor address
		 */
		public long getSysMon() {
			return sysMon;
		}

		/**	Return Simple waiter queue head 
		 *	@param q			0 == first wait queue, otherwise second wait queue
		 *	@return			head of list of waiters
		 *	@see				getNextWaitQ and getWaitQThread to follow list
		 */
		public long getWaitQ(int q) {
			return q==0 ? waitQ1 : waitQ2;
		}

		/**	Return next simple wait queue entry
		 *	@param addr			current queue entry address
		 *	@return			next queue address
		 *	@see				getWaitQ and getWaitQThread to get head of list and thread for each entry
		 */	
		public long getNextWaitQ(long addr) {
			long result = 0;

			switch (DvConsole.theDump.getSystemType()) {
			case 1:
				result = getControlBlockField("sys_thread", "next_waiter", addr, as);
				break;
			case 2:
			case 3:
				result = getControlBlockField("monitor_waiter", "next", addr, as);									
				break;
			case 4:
				result = getControlBlockField("condq", "Next", addr, as);				
				break;
			default:
				break;
			}

			return result;
		}

		/**	Return wait queue entry's thread address field
		 *	@param addr			queue entry address
		 *	@return			threads sys_thread_t
		 *	@see				getWaitQ and getNextWaitQ to get head of list and next for each entry
		 */	
		public long getWaitQThread(long addr) {
			long result = 0;

			switch (DvConsole.theDump.getSystemType()) {
			case 1:
				result = addr;
				break;
			case 2:
			case 3:
				result = getControlBlockField("monitor_waiter", "waiting_thread", addr, as);
				break;
			case 4:
				result = getControlBlockField("condq", "thread", addr, as);				
				break;
			default:
				break;
			}

			return result;
		}

		/**	Add object and name to monitor
		 *	@param addr			object address
		 *	@param name			object name
		 */
		public void addObject(long addr, String name) {
			objectAddr = addr;
			nameTag = name;
		}
		/**	Return object address
		 *	@return			object address
		 */
		public long getObjectAddress() {
			return objectAddr;
		}
		/**	Return object name
		 * 	@return			Object name
		 */
		public String getObjectName() {
			return nameTag;
		}

		/**	Add owning thread's name and ID
		 *	@param name			owning thread's name
		 *	@param id			owning thread's ID
		 */
		public void addOwner(String name, String id) {
			ownerName = name;
			ownerThreadID = id;
		}
		/**	Return owning thread's name
		 *	@return			owning thread's name
		 */
		public String getOwnerName() {
			return ownerName;
		}
		/**	Return owning thread's ID
		 *	@return			owning thread's ID
		 */
		public String getOwnerThreadID() {
			if (null== ownerThreadID) return "";
			return ownerThreadID;
		}
		/**	Return owning thread's address
		 *	@return			owning thread's address
		 */
		public long getOwnerAddress() {
			return ownerAddr;
		}
		/**	Add waiting thread's address
		 *	@param waiter		waiting thread's address
		 */

		public void addWaiter(long waiter) {
			ThreadDetails cT = (ThreadDetails)threadsBySysthr.get(Long.toHexString(waiter));
			if (cT != null) {
				waiterAddr.add(new Long(waiter));
				waiterName.add(cT.getThreadName());
				waiterThreadID.add(cT.getThreadID());
			}
		}

		/**	Return waiting thread's address
		 *	@param index		index into waiter list
		 *	@return			waiting thread's address (if none then 0)
		 */
		public long getWaiterAddress(int index) {
			if (index>=waiterAddr.size()) return 0;
			return ((Long)waiterAddr.elementAt(index)).longValue();
		}

		/**	Return waiting thread's name
		 *	@param index		index into list of waiters
		 *	@return			waiting thread's name
		 */
		public String getWaiterName(int index) {
			return (String)waiterName.elementAt(index);
		}

		/**	Return waiting thread's ID
		 *	@param index		index into list of waiters
		 *	@return			waiting thread's  ID
		 */
		public String getWaiterThreadID(int index) {
			if (null== waiterThreadID.elementAt(index)) return "";
			return (String)waiterThreadID.elementAt(index);
		}

		/**	Return number of waiters
		 *	@return			waiter count
		 */
		public long getWaiterSize() {
			return waiterAddr.size();
		}
		/**	Add Enter waiting thread's address
		 *	@param enter		entering thread's address
		 */

		public void addEnter(long enter) {
			ThreadDetails cT = (ThreadDetails)threadsBySysthr.get(Long.toHexString(enter));
			if (cT != null) {
				enterAddr.add(new Long(enter));
				enterName.add(cT.getThreadName());
				enterThreadID.add(cT.getThreadID());
			}
		}

		/**	Return entering thread's address
		 *	@param index		index into list of enterers
		 *	@return			entering thread's address (if none then 0)
		 */
		public long getEnterAddress(int index) {
			if (index>=enterAddr.size()) return 0;
			return ((Long)enterAddr.elementAt(index)).longValue();
		}

		/**	Return enterring thread's name
		 *	@param index		index into list of enterers
		 *	@return			enterring thread's name
		 */
		public String getEnterName(int index) {
			return (String)enterName.elementAt(index);
		}

		/**	Return enterring thread's ID
		 *	@param index		index into list of enterers
		 *	@return			enterring thread's  ID
		 */
		public String getEnterThreadID(int index) {
			if (null== enterThreadID.elementAt(index)) return "";
			return (String)enterThreadID.elementAt(index);
		}

		/**	Return number of enterers
		 *	@return			enterer count
		 */
		public long getEnterSize() {
			return enterAddr.size();
		}
		/**	Format MonDetails
		 *	@return 	monDetails as String 
		 */
		public String toString() {
			return    "inflMonAddr "+Long.toHexString(monAddr) +
			"\nsysMon "+ Long.toHexString(this.sysMon) +
			"\nwaitQ1 " + Long.toHexString(waitQ1) +
			"\nwaitQ2 " + Long.toHexString(waitQ2) +
			"\nownerAddr " + Long.toHexString(ownerAddr) +
			"\nownerName " + ownerName +
			"\nwaiterAddr " + waiterAddr +
			"\nwaiterName " + waiterName +
			"\nobjectAddress " + Long.toHexString(objectAddr) +
			"\nobjectName " + nameTag +
			"\n\n";
		}
	}

	private static class ObjectDetails {
		protected long address=0;
		protected long methods=0;
		protected long locknflags=0;
		protected long obj=0;
		protected String objectName=null;
		protected String className=null;
		protected String heapName=null;
		protected String type=null;
		protected boolean lock=false;
		protected long shapeBit=0;
		protected long entryCount=0;
		protected long threadId=0;
		protected long monitorIndex=0;
		protected long inflMon=0;
		protected boolean lkSharedClassLockFlags=false;
		protected long length=0;	/**< Length of this object */

		public ObjectDetails(long address, String objectName) {
			DvUtils.writetoTrace("DvObjectsCommands.ObjectDetails(long,String)");
			this.address = address;
			this.objectName=objectName;
		}
		
		public ObjectDetails() {
			
		};


		public String toString() {
			String entry = "\n @ 0x" + Long.toHexString(address)+ " (" + objectName + ") ";
			if (null!=className){
				entry += className;
			}
			entry += "  (heap: " + heapName + ")";
			if (lock) {
				entry += "   (LOCKED)";
			}
			if (lkSharedClassLockFlags) {
				entry += "   (LK_SHAREDCLASSLOCKFLAGS)";
			}
			return entry;
		}
	}

	public static Object getGenericHelp() {
		DvUtils.writetoTrace("Entry:DvObjectCommands.getGenericHelp");
		Vector helpLines = DvUtils.getMultiplePropertyValues("GeneralHelp", "DvObjectsCommands.properties");
		DvUtils.writetoTrace("Exit:1 DvObjectCommands.getGenericHelp");
		return helpLines;
	}

	public void doObjectHelp() {
		Vector helpLines = DvUtils.getMultiplePropertyValues("OBJHelp", "DvObjectsCommands.properties");
		cpr.output(helpLines);
		forcedEnd = true;
	}

	/**	Read the header of the object chunk at the given address
	 *	@param addr		address of the chunk (size word precedes the object)
	 *	@return			details of the object
	 */
	private static ObjectDetails getObjectDetails(long addr) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.getObjectDetails(long " + addr + ")");
		ObjectDetails details = new ObjectDetails();
		try {
			long chunkLength;
			long objAddr;
			long methodsAddr;
			long flagsAddr;
			if (is64bit) {
				chunkLength = as.readLong(as.createAddress(addr)) & 0x3ffffffffffffff8L;
				long next = addr + 8;
				objAddr = next;
				methodsAddr = as.readLong(as.createAddress(next));
				flagsAddr = next + 8;
			} else {
				chunkLength = as.readInt(as.createAddress(addr)) & 0x3ffffff8L;
				long next = addr + 4;
				objAddr = next;
				methodsAddr = as.readInt(as.createAddress(next));
				flagsAddr = next + 4;
			}
			long lockFlags = as.readInt(as.createAddress(flagsAddr)) & 0xffffffffL;
			long objWord = as.readInt(as.createAddress(flagsAddr + 4));
			details.methods = methodsAddr;
			details.obj = objWord;
			details.heapName = establishHeapName(objAddr);
			if (null==details.heapName) {
				details.heapName = "??????";
			}
			details.length = chunkLength;
			details.address = objAddr;
			details.locknflags = lockFlags;
			details = processData(details);
		} catch (DvAddressException addex) {
			DvUtils.writetoTrace("Continue:1 DvObjectsCommands.getObjectDetails(long)");
		}
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.getObjectDetails(long)");
		return details;
	}

	private static void openNamesIndexFile() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.openNamesIndexFile()");
		String jvmHint = DvUtils.getJVMHint(DvUtils.jvmFromThreadId(((DvThread)DvUtils.getAPT(DvConsole.theDump, "T")).id()), "JVM");
		String fileName = DvUtils.getValue("Dump") + jvmHint + ".nidx";
		String workDir = DvUtils.getValue("WorkDir");
		if (null != workDir) {
			String baseName = DvUtils.stripToFileName(fileName);
			fileName = workDir + baseName;
		}
		try {
			namesIndexFile = new DvNamesIndexFile(fileName, "r", 0, 0, 0, 123456L);
			names_index_built = true;
		} catch (IOException ioex) {
			theOutput.add("Invalid or non-existant class names index file\nDump must be scanned (dis os) and index created");
			that.cpr.output(theOutput);
			theOutput.clear();
			// fall back to creating a new, empty index file
			try {
				namesIndexFile = new DvNamesIndexFile(fileName, "rw", 1024, 100, 100, 123456L);
			} catch (IOException ioex2) {}
		}
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.openNamesIndexFile()");
	}

	private static void initPtrLength() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.initPtrLength()");
		if (null == DvConsole.theDump) {
			System.out.println("theDump is nul!!!!");
		}
		if (DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture())) {
			ptrLength = 8;
		} else {
			ptrLength = 4;
		}
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.initPtrLength()");
	}

	public void objectAnalyze() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.objectAnalyze()");
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.objectAnalyze()");
	}

	/**	Allocate the extended allocation bits for the heap range (one byte per 64 heap bytes)
	 *	@param space		address space holding the heap hints
	 */
	public static void createEAB(DvAddressSpace space) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.createEAB(DvAddressSpace)");
		String mhBase = DvUtils.getJVMHint(space, "MH_HEAPBASE");
		String mhLimit = DvUtils.getJVMHint(space, "MH_HEAPLIMIT");
		String thBase = DvUtils.getJVMHint(space, "TH_HEAPBASE");
		String thLimit = DvUtils.getJVMHint(space, "TH_HEAPLIMIT");
		startOfMHeap = Long.parseLong(mhBase, 16);
		endOfMHeap = Long.parseLong(mhLimit, 16);
		startOfTransHeap = Long.parseLong(thBase, 16);
		endOfTransHeap = Long.parseLong(thLimit, 16);
		int size;
		if (0 == endOfTransHeap) {
			size = (int)((endOfMHeap - startOfMHeap) / 64);
		} else {
			size = (int)((endOfTransHeap - startOfMHeap) / 64);
		}
		extendedAllocBits = new byte[size];
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.createEAB(DvAddressSpace) Allocated " + size + " bytes for extendedAllocBits");
	}

  // marks the object at addr in the extended allocation bits;
  // returns false if its bit was already on
  public static boolean flipEAB(long addr) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.flipEAB(long)");
    boolean r = true;

    if (null == extendedAllocBits)
      createEAB(as);

    long diff = addr - startOfMHeap;
    long longIndexIntoEAB = diff / 64;
    int bitIndex = (int) ((diff % 64) / 8);

    try {
      if (0 == (extendedAllocBits[(int) longIndexIntoEAB] & allocBitsTestBytes[bitIndex])) {
        extendedAllocBits[(int) longIndexIntoEAB] |= allocBitsTestBytes[bitIndex];
      } else {
        DvUtils.trace("Continue:2 DvObjectsCommands.flipEAB(long) Found extendedAllocBits inconsistency \n" + 
                      " !!! for: 0x" + Long.toHexString(addr) + 
                      " bit already on !\n" + 
                      "This is suggestive of heap corruption and\n" + 
                      "should be investigated\n", 0, true);
        r = false;
      }
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      DvUtils.trace("Continue:2 DvObjectsCommands.flipEAB(long) Trying to flip bit outside of array for 0x" + 
                    Long.toHexString(addr), 0, true);
    }

    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.flipEAB(long)");
    return r;
  }

  // tells whether an object was recorded at addr during heap traversal
  public static boolean checkForKnownObject(long addr) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.checkForKnownObject(long)");
    boolean r = false;

    // objects cannot start on other than 8 byte boundaries !
    if (0 == (addr + ptrLength) % 8) {
      if (addr >= startOfMHeap && addr <= endOfMHeap) {
        long diff = addr - startOfMHeap;
        long longIndexIntoEAB = diff / 64;
        int bitIndex = (int) ((diff % 64) / 8);

        if (0 != 
            (extendedAllocBits[(int) longIndexIntoEAB] & allocBitsTestBytes[bitIndex])) {
          r = true;
        }
      } else {
        // objects outside the EAB range are kept in Hash
        Long l = new Long(addr);
        if (systemHeapHashByAddr.contains(l)) {
          r = true;
        }
        if (acsHeapHashByAddr.contains(l)) {
          r = true;
        }

      }
    }

    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.checkForKnownObject(long)");
    return r;
  }

  // records one object found during heap traversal
  private static boolean processFoundObject(long addr, 
                                            // flags objects in the EAB range
                                            boolean flipThisOneInEAB, 
                                            short heap, 
                                            long len,
                                            boolean swapped
                                            ) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.processFoundObject: 0x "+ Long.toHexString(addr) + " : " + flipThisOneInEAB + " : " + len);
    boolean r = true;
    String objName = "";

    initPtrLength();

    // create names_index if not built
    if (false == names_index_built) {
      // if swapped the objName written is '+IsSwapped+'
      // otherwise we get name via processObjectName(long, as)
      if (false == swapped) {
        objName = processObjectName(addr + ptrLength, as);
      } else {
        objName = "+IsSwapped+"; 
      }
      namesIndexFile.write(objName, addr, heap, len);

    }

    // used to identify relevant ACS/middleware objects
    if (true == flipThisOneInEAB) {
      r = flipEAB(addr);

    }

    // hash all non EAB range objects for on demand check for objects
    else {
      if (heap == -4) {
        systemHeapHashByAddr.add(new Long(addr));
      } else {
        acsHeapHashByAddr.add(new Long(addr));
      }
    }

    // the word after the length field decides whether the object is
    // recorded on the locked object vector
    long lockWord = 0;
    try {
      lockWord = as.readInt(as.createAddress(addr + ptrLength * 2));
    } catch (DvAddressException dvae) {
      DvUtils.writetoTrace("Continue:1 DvObjectsCommands.processFoundObject(long,boolean,short,long) DvAddressException");
    }
    if (lockWord != 0 &&  // NOT zero !! 
        (lockWord & 0xFFFFFF00L) != 0xFFFFFF00L && 
        (lockWord & 0xFFFFF800L) != 0) {
      lockedObjects.add(new Long(addr));
      totalLockedObjectCount++;
    }
    totalObjectCount++; // of heap objects

    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.processFoundObject(long,boolean,short,long)"); 
    return r;
  } // end processFoundObject

  // returns the indexes of the ranges ordered by start address
  private static int[] sortRanges(Vector ranges) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.sortRanges()");
    int[] index = null;
    if (0 != ranges.size()) {
      index = new int[ranges.size()];
      long[] values = new long[ranges.size()];
   
      // a straight forward insert sort !

      for (int i = 0; i < index.length; i++) {
        Range r = (Range) ranges.get(i);
        if (0 != i) {
          for (int c = i - 1; c > -1; c--) {

            if (r.start <= values[c]) {
              index[c+1] = index[c];
              values[c+1] = values[c];
              index[c] = i;
              values[c] = r.start;
            } else {
              index[c+1] = i;
              values[c+1] = r.start;
              c = -1;
            }
          }
        } else {
          index[0] = 0;
          values[0] = r.start;
        }
      }
    }
    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.sortRanges()");
    return index;
  } // end sortRanges

  // when called base on location in the rangeArray (if the address is in TLH
  // range) the thread number to which the TLH belongs is known
  private static String establishHeapName(long addr) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.establishHeapName(long)");

    for (int test = 0; test < rangeArray.length; test++) {
      if (addr >= rangeArray[test][0] && addr <= rangeArray[test][1]) {           
        if (rangeArray[test][2] == -1) {
          DvUtils.writetoTrace("Exit:1 DvObjectsCommands.establishHeapName(long)");
          return "System";
        } else {
          DvThread[] threads =  ((DvProcess) DvUtils.getAPT(DvConsole.theDump, "P")).getThreads();
          DvUtils.writetoTrace("Exit:2 DvObjectsCommands.establishHeapName(long)");
          return "TLH for thread " + (threads[(int) rangeArray[test][2]].id());
        } 
      } else if (addr < rangeArray[test][0]) {
        // the test will not find this addr as the rangeArray is sorted on start addr
        test = rangeArray.length; // drop out and return default message
      }
    }

    if (addr >= startOfTransHeap && addr < endOfTransHeap) {
      DvUtils.writetoTrace("Exit:3 DvObjectsCommands.establishHeapName(long)");
      return "Transient";
    } else if (addr >= startOfMHeap && addr < endOfMHeap) {
      DvUtils.writetoTrace("Exit:4 DvObjectsCommands.establishHeapName(long)");
      return "MiddleWare";
    } else {
      DvUtils.writetoTrace("Exit:5 DvObjectsCommands.establishHeapName(long)");
      return "ACS (assumed)";
    }
  }

  /**
   * Tells you what an address points to if anything
   *
   * @param addr      the address to be tested
   * @param addrName  the name (print string) of the address being tested
   * @param dump      the dump on which this is being executed
   */
  public String whatIs(DvAddress addr, String addrName, DvDump dump) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.whatIs(DvAddress, String, DvDump)");

    String r = null;
    if (null != addr) {
      if (false == heapsTraversed) {
        r = "  DvObjectsCommands: Unable to establish if " + addrName + " is an object in a heap ...\n    as heaps not yet traversed (run \"dis os\" and retry)";
      } else {
        int inHeap = 0;

        r = "";

        long addrLong = addr.getAddressAsLong();

        if (addrLong >= startOfMHeap && addrLong <= endOfMHeap && addrLong != 0) {
          r = r + "  \"" + addrName + "\" is in the middleware heap range";
          inHeap = 1;
        }
        if (addrLong >= startOfTransHeap && addrLong <= endOfTransHeap && addrLong != 0) {
          r = r + "  \"" + addrName + "\" is in the transient heap range";
          inHeap = 1;
        }

        if (null != rangeArray) {
          int len = rangeArray.length;
          for (int test = 0; test < len; test++) {
            if (addrLong >= rangeArray[test][0] && addrLong <= rangeArray[test][1] && addrLong != 0) {
              inHeap = 1;

              if (-1 == rangeArray[test][2]) {
                r = r +  "\n Its within a System Heap";

              } else {
                DvThread[] threads =  ((DvProcess) DvUtils.getAPT(dump, "P")).getThreads();
                r = r + "\n Its in TLH for thread " + (threads[(int) rangeArray[test][2]].id());
              }
            }
          }
        }

        if (inHeap == 1) {

          int objectStart = 0;
          int offsetInLength = 0;

          if (0 == addrLong % 8) {
            if (checkForKnownObject(addrLong - ptrLength)) {
              r = r + "\n Its a known object (use \"dis obj " + addrName + "\" to view it)";

              objectStart = 1;
            }
            if (checkForKnownObject(addrLong)) {
              r = r + "\n It addresses length field of known object (use \"dis obj 0x" + Long.toHexString(addrLong + ptrLength) +"\" to view it)";
              offsetInLength = 1;
            }
          } else {
            if (0 == addrLong % 4 && false == DvUtils.is64BitSystem(dump.getArchitecture()) && checkForKnownObject(addrLong + 4 - ptrLength)) {
              r = r + "\n It addresses length field of known object (use \"dis obj  0x" + Long.toHexString(addrLong + 4) + "\" to view it)";
              offsetInLength = 1;
            }
          }
          if (0 == offsetInLength && 0 == objectStart) {
            long addrLongSearch = addrLong;
            addrLongSearch = addrLongSearch - addrLongSearch % 8; // addrLongSearch also on word boundary  

            int endlessLoopProtection = 0; // just limit loops to 4K
            int covered = 0;
            while (endlessLoopProtection++ < (0x1000) && 0 == covered) {

              if (checkForKnownObject(addrLongSearch - ptrLength)) {
                covered = 1;

              } else {
                addrLongSearch = addrLongSearch - 8; // not found, decrement out search address by 8
              }
            }
            if (1 == covered) {
              ObjectDetails od = getObjectDetails(addrLongSearch - ptrLength);
              if (addrLongSearch - ptrLength + od.length > addrLong) {
                r = r + "\n found object (" + od.objectName + ") at " + Long.toHexString(addrLongSearch) + " (length:" + od.length + ")" +
                  "\n\t....that covers this address (offset 0x" + Long.toHexString(addrLong - addrLongSearch) + ")";
              } else {
                r = r + "\n nearest object (" + od.objectName + ") at " + Long.toHexString(addrLongSearch) + " (length:" + od.length + ")" +
                  "\n\t....but it does not cover this address";
              }
            } else {
              r = r + "\n Couldn't find an object covering \"" + addrName + "\"";
            }
          }

        }


        //  Registered monitor
        if (0 != regMonList.size()) {
          for (int x=0; x<regMonList.size(); x++) {
            MonDetails md = (MonDetails)regMonList.elementAt(x);
            if (addr.getAddressAsLong() == md.getAddress()) {
              String tmp = null;
              tmp = r + "\n Its an registered Monitor\n";
              tmp = tmp + "    name    " + md.getName() + "\n";
              tmp = tmp + "    to view registered monitor use \"dis lr 0x" + Long.toHexString(md.getAddress()) + "\"\n";
              tmp = tmp + "    to view sys_mon use \"for 0x" + Long.toHexString(md.getSysMon()) + " as sys_mon\"\n";
              if (0L != md.getOwnerAddress()) {
                tmp = tmp + "    locked by thread \"" + md.getOwnerName() + "\"\n";
              }
              if (0L < md.getWaiterSize()) {
                tmp = tmp + "    Waiting to be notified:\n";
                for (int y=0; y<md.getWaiterSize(); y++) {
                  tmp = tmp + "         \"" + md.getWaiterName(y) + "\"\n";
                }
              }
              r = tmp;
            }
          }
        }

        //  Inflated monitor
        if (0 != inflMonList.size()) {
          for (int x=0; x<inflMonList.size(); x++) {
            MonDetails md = (MonDetails)inflMonList.elementAt(x);
            if (addr.getAddressAsLong() == md.getAddress()) {
              String tmp = null;
              tmp = r + "\n Its an inflated Monitor\n";
              tmp = tmp + "    object    " + md.getObjectName() + "\n";
              tmp = tmp + "    to view infl_mon use \"for 0x" + Long.toHexString(md.getAddress()) + " as infl_mon\"\n";
              tmp = tmp + "    to view sys_mon use \"for 0x" + Long.toHexString(md.getSysMon()) + " as sys_mon\"\n";
              if (0L != md.getOwnerAddress()) {
                tmp = tmp + "    inflated locked by thread \"" + md.getOwnerName() + "\"\n";
              } else {
                tmp = tmp + "    WARNING will not show flat locks!! because it is a inflated monitor\n";
              }
              if (0L < md.getWaiterSize()) {
                tmp = tmp + "    Waiting to be notified:\n";
                for (int y=0; y<md.getWaiterSize(); y++) {
                  tmp = tmp + "         \"" + md.getWaiterName(y) + "\"\n";
                }
              }
              r = tmp;
            }
          }
        }

        //  Thread Object 
        if (0 != threadList.size()) {
          for (int x=0; x<threadList.size(); x++) {
            ThreadDetails td = (ThreadDetails)threadList.elementAt(x);
            if (td.getThreadID().equals(Long.toHexString(addr.getAddressAsLong()))) {
              String tmp = null;
              tmp = r + "\n Its a thread\n";
              tmp = tmp + "    name    " + td.getThreadName() + "\n";
              tmp = tmp + "    to view thread use \"dis thread " + td.getThreadID() + "\"\n";
              r = tmp;
            }
          }
        }
      }
    }
    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.whatIs(DvAddress, String, DvDump)"); 
    return r;
  } // end whatIs


  public String padTo(String text, int width) {
    String padded = text;
    // Left-pads text with spaces to width. Padding longer than the space literal throws
    // StringIndexOutOfBoundsException, and a text of width or longer is returned unchanged.
    if (width > text.length()) {
      padded = "                                       ".substring(0, width - text.length());
      padded = padded + text;
    }
    return padded;
  } // end padTo

  public static String getObjectDetailsAsString(long startAddress) {
    ObjectDetails od = getObjectDetails(startAddress);
    StringBuffer resultBuffer = new StringBuffer(od.toString());
    String okString = DvClassCommands.getInstanceValues(od.address, od.objectName, DvConsole.theDump, null);
    resultBuffer.append(okString);

    return resultBuffer.toString();
  }

  public static long getObjectLength(long objAddr) {
    long result = 0;
    try {
      if (is64bit) {
        result = (as.readLong(as.createAddress(objAddr))&(~0xC000000000000007L));
      } else {
        result = (as.readInt(as.createAddress(objAddr))&(~(int)0xC0000007L));
      }
    } catch (DvAddressException dvae) {
    }
    return result;
  }

  private static String objectHistory() {
    StringBuffer objHist = new StringBuffer("\tObject History: ");
    int tmp = soaPosition;
    long objAddr = storedObjAddresses[tmp];
    while (objAddr != 0) {
      objHist.append(" 0x");
      objHist.append(Long.toHexString(objAddr));
      if (--tmp == -1) {
        tmp = storedObjAddresses.length - 1;
      }
      if (tmp == soaPosition) {
        break;
      }
      objAddr = storedObjAddresses[tmp];
      if (objAddr != 0) {
        objHist.append(" <--");

      }
    }
    return objHist.toString();
  }

}// DvObjectsCommands
