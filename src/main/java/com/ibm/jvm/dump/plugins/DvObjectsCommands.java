package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvNamesIndexFile;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * All working state is static, so it is shared by every instance and kept between commands until
 * reset() is called for a new dump.
 */
public class DvObjectsCommands extends CommandPlugin {

  // names index file, shared with other command plugins ..
  public static DvNamesIndexFile namesIndexFile;

  private static String thisName = "com.ibm.jvm.dump.plugins.DvObjectsCommands";
  /**
   * Lines collect here across a command; reset() passes them to cpr.output and clears the vector.
   */
  private static Vector theOutput = new Vector(); // anything to be output
  private static final String oSeperator = "\n============================================";

  /**
   * Cleared by reset(); while true, displayObjectSummary does not walk the heaps again.
   */
  private static boolean heapsTraversed = false;
  private static boolean unknownSystem = false;
  private static boolean names_index_built = false;

  // summary counts ..
  private static int totalObjectCount = 0;
  private static int totalSwappedObjectCount = 0;
  private static long totalSwappedObjectLength = 0;
  private static int totalLockedObjectCount = 0;
  private static int totalHMObjectCount = 0;
  private static int totalHObjectCount = 0;
  private static int totalArrayObjectCount = 0;

  // some memory area data ..
  private static long startOfMHeap;
  private static long endOfMHeap;
  private static long startOfTransHeap;
  private static long endOfTransHeap;
  private static HashSet systemHeapHashByAddr = new HashSet();
  private static HashSet acsHeapHashByAddr = new HashSet();

  // to hold addresses of the MM heap, System Heap and the Transient Heap
  private static long[][] rangeArray;

  // for storing addresses of the most recent objects found by traverseArea ..
  private static long[] storedObjAddresses = { 0, 0, 0, 0, 0 };
  private static int soaPosition = 0;

  // summary counts ..
  protected static String objSummary;
  private static int middlewareH;
  private static int transientH;
  private static int systemH;
  private static int acsH;
  static int threadLocalH;

  // a length stores .. this needs to be global as many methods use it ..
  private static int ptrLength;

  // flags to remember javabyteorder and 64bitability ..
  private static boolean is64bit;
  private static boolean isBigEndian;

  // for storing the address of the allocBits in the dump ..
  private static long allocBitsAddress = 0;

  // masks for testing single allocation bits within a byte
  private static final byte[] allocBitsTestBytes = new byte[] { -128, 64, 32, 16, 8, 4, 2, 1 };

  // variables for verbose Thread Local Heap ..
  private static boolean verboseTLH = false;
  private static boolean address_index_built = false;
  private static boolean monitorsProcessed = false;

  private static int javaThreadsWithoutTLH;
  private static int javaThreadsWithTLH;
  private static int javaThreadsWithoutTHTLH;
  private static int javaThreadsWithTHTLH;

  // do we have 2 sets of allocation bits ..
  private static byte[] extendedAllocBits = null;
  private static byte[] lockedAllocBits = null;

  private static Vector lockedObjects = new Vector();

  // collections & structures we'll need to walk from threads to monitors and
  // back again ..
  private static Vector inflMonList = new Vector();
  private static Vector regMonList = new Vector();
  private static Vector threadList = new Vector();
  private static Vector deadlocks = new Vector();
  private static Hashtable threadsBySysthr;
  private static Hashtable threadsById;
  private static Hashtable monitorsByAddr;
  private static Hashtable monitorsBySysmon;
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

  private static DvAddressSpace as;
  public static DvObjectsCommands that;

  /** Creates a new instance of DvObjectsCommands */
  public DvObjectsCommands() {
    // The static displayObjectSummary(Vector, Object) reads paramString and enhancers through this
    // reference, so an instance must exist before that method is called.
    that = this;
  }

  public String[] getSyntax() {
    return commandsSupported;
  }// getSyntax()

  public String pluginName() {
    return "Object commands Plugin";
  }// pluginName()

  public void reset() {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.reset");

    // Pending output is handed to cpr before the state is cleared, so lines from the last command
    // are not lost.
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
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObjects");

    int wildcard = 0;
    Vector names = new Vector();
    DvDump theDump = DvConsole.theDump;

    initPtrLength();
    is64bit = DvUtils.is64BitSystem(theDump.getArchitecture());
    isBigEndian = DvUtils.isBigEndian(theDump.getArchitecture());

    as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");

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
          if (paramString.charAt(1) == 'x' || paramString.charAt(1) == 'X') {
            // convert the hex string to long value
            long address = Long.parseLong(paramString.substring(2), 16);
            // here we have a valid hexstring, check
            // if its an address within this dump ..
            if (!DvUtils.checkAddressInDump(as.createAddress(address), as)) {
              theOutput.add("Not a valid address");
              returnControl();
              DvUtils.writetoTrace("Exit: 3 DvObjectsCommands.displayObjects");
              return;
            } else {
              // The user gives the address of the object's data, but the index is keyed one
              // pointer length earlier, at the object's start. For example, with a ptrLength of 8,
              // input 0x1000 is looked up as 0xff8. ptrLength must already be set by
              // initPtrLength() above, or the lookup uses a stale or zero length.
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
        returnControl();
        DvUtils
            .writetoTrace("Exit:7 DvObjectsCommands.displayObjects Object names must start with letter");
        return;
      }

      // create a vector ... tokenise the paramString at , and add it to this .
      StringTokenizer paramTokenizer = new StringTokenizer(paramString, ",");
      while (paramTokenizer.hasMoreTokens()) {
        String tempToken = paramTokenizer.nextToken();
        // Trimming lets lists such as "a, b" match class names without the space.
        tempToken = tempToken.trim();
        // A single wildcard token (leading or trailing '*', or leading '!') switches the whole
        // list to filtering every indexed class name through DvUtils.filtrate. Otherwise each name
        // is looked up directly.
        if (tempToken.startsWith("*") || tempToken.endsWith("*")
            || tempToken.startsWith("!")) {
          wildcard = 1;
        }
        names.add(tempToken);
      } // while
    }
    // names & Wildcards have been determined
    if (names.size() > 0 && 0 == wildcard) {
      for (int i = 0x0; i < names.size(); i++) {
        String current = (String) names.get(i);
        long[] objList = namesIndexFile.getInstancesForClass(current);
        // A null result means the name is not in the index; it is skipped without any message.
        if (null != objList) {
          // A name starting with '+' (as in "+IsSwapped+") lists only the matching addresses, not
          // the full object details. This applies only on the direct lookup path; with a wildcard
          // present, '+' names go through filtrate like any other.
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

    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObjectSummary (nongui) ");

    int i = 0x0;
    Vector outputLines = new Vector();
    DvDump theDump = DvConsole.theDump;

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
  public static boolean displayObjectSummary(Vector outputLines, Object newNamesParser) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.displayObjectSummary (joint) ");

    // initialise variables ..
    boolean i = false;
    boolean n = false;
    boolean t = false;
    boolean a = false;
    boolean d = false;

    int enhancerCount = 0;
    int invalidCommand = 0;

    Vector validEnhancers = new Vector();
    outputLines.clear();

    // need to determine what enhancers are available
    if (null == newNamesParser) {
      if (null == that.enhancers) {
        if (null != that.paramString) {
          that.enhancers = DvUtils.splitIntoPieces(that.paramString, " ");
        }
      }
      if (null != that.enhancers) {
        // Enhancer rules: i, t and n are counted and at most one of them may be given; a and d may
        // not both be given. With none of i/t/n, i is assumed, and with neither a nor d, a is
        // assumed. So "dis os" means i+a, while "dis os(it)" and "dis os(ad)" are rejected.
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

        // This also runs after enhancersCheck fails, so the defaults are filled in even though
        // invalidCommand is already set and nothing will be computed.
        if (0 == enhancerCount && false == n) {
          i = true;
        }
        if (false == a && false == d) {
          a = true;
        }
        if ((enhancerCount > 1) || (true == a && true == d)) {
          invalidCommand = 1;
        }
      } else {
        i = true;
        a = true;
      }
    } else { // If called from the gui, set to name index .
      n = true;
    }
    // On the gui path (newNamesParser not null) the enhancer parsing is skipped entirely, so a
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
      is64bit = DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture());
      isBigEndian = DvUtils.isBigEndian(DvConsole.theDump.getArchitecture());

      as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");

      // traverse the heaps if that has not been done yet
      if (false == heapsTraversed) {
        objSummary = null;
        // call traverseAllHeaps() which will do all the work ..
        traverseAllHeaps(newNamesParser);
      }

      // process Monitors
      if (checkLKGLOBALPTR() == 1 && monitorsProcessed == false) {
        processMonitors(outputLines);
      }

      // process Threads ..
      if (0 == threadList.size()) {
        processThreads();
      }

      // add heading & output values held in the statics found by traverseAllHeaps
      outputLines.add("\n\n Objects Summary\n ===============\n");
      // Rebuilt on every call from the current statics, so it also reflects counts from an earlier
      // traversal when the walk above was skipped.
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

      outputLines.add(namesIndexFile.summary(i, t, n, a));

      // display Locked Objects ...

      outputLines.add("\n Number of Locked objects  = " + totalLockedObjectCount
          + "\n");

      // display resettable jvm info.
      DvAddressSpace apt = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump,
          "A");

      // The Jvm structure is located from the exec env of the thread obtained from the "T" APT,
      // and the GC state tests below read that structure.
      long eeaddress = DvUtils
          .jvmFromExecenv(apt, ((DvThread) DvUtils.getAPT(DvConsole.theDump,
              "T")).eeAddress());
      CTypeObject ctobj = new CTypeObject("Jvm", new DvAddress(eeaddress), apt);

      // The meaning of "Swapped" objects depends on GC state. Inside GC0 they suggest compaction;
      // outside any GC they are reported as likely multi-pinned. The Reset GC branch is checked
      // only when not in GC0 and adds no swapped note.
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



}// DvObjectsCommands
