package com.ibm.jvm.dump.plugins;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvNamesIndexFile;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An implementation of the Analysis Engine plug-in interface. This class
 * provides commands related to objects, threads, locks, and monitors.
 */
public class DvObjectsCommands extends CommandPlugin {

  /**
   * Shared output buffer for every command in this class. Callers flush it with cpr.output and
   * then clear it, so text added without a flush appears with the next command's output.
   */
  private static Vector theOutput = new Vector();

  //Variables to keep track of traversal
  private static boolean heapsTraversed = false;
  private static int totalObjectCount;
  private static int totalSwappedObjectCount;
  private static long totalSwappedObjectLength;
  private static int totalLockedObjectCount;

  /**
   * Rows of {start, end, index}, kept in sortRanges order. System heap extents found during a walk
   * get index -1; rows carried over from an earlier walk keep their stored index.
   */
  private static long[][] rangeArray;

  // addresses of the last five objects seen during a heap walk
  private static long[] storedObjAddresses = {0, 0, 0, 0, 0};
  /**
   * Slot of the most recent entry in storedObjAddresses. It counts up to 4 and wraps to 0, so the
   * array always holds the last five addresses walked.
   */
  private static int soaPosition = 0;

  private static int middlewareH;
  private static int transientH;
  private static int systemH;
  private static int acsH;

  /**
   * Chooses how an object header is read: 8 bytes (readLong) when true, 4 bytes (readInt) when
   * false.
   */
  private static boolean is64bit;

  public static DvNamesIndexFile namesIndexFile;

  private static boolean address_index_built = false;
  private static boolean names_index_built = false;

  private static boolean monitorsProcessed = false;

  // heap ranges
  private static long startOfMHeap = 0;
  private static long endOfMHeap = 0;
  private static long startOfTransHeap = 0;
  private static long endOfTransHeap = 0;

  private static Vector lockedObjects = new Vector();

  private static Vector inflMonList = new Vector();
  private static Vector regMonList = new Vector();
  /**
   * Built on the first showThread call and reused after that. Addresses added to lockedObjects
   * later are not in it and come back null.
   */
  private static Hashtable lockedObjectsByAddr = null;

  public static DvObjectsCommands that;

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

  private static DvAddressSpace as;

  /**
   * Prints one thread and the monitors it waits on or owns. Inflated and registered monitors are
   * matched by the thread's sys_thr address. Flat locks are matched by its thread ident instead.
   */
  private void showThread(ThreadDetails td) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.showThread(ThreadDetails)");
    String threadID = "0x" + td.getThreadID();
    theOutput.add(r(threadID, 10) + " \"" + td.getThreadName() + "\"");
    // processMonitors runs before the monitor lists below are read, and is skipped once
    // monitorsProcessed is set.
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
          // A thread listed more than once as a waiter gets one "waiting on" line for each match.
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
        // System type 4 keeps the entry count in monitor_usecount; every other system type uses
        // entry_count.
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
      if (buildTable) {
        od = getObjectDetails(addr.longValue());
        lockedObjectsByAddr.put(addr, od);
      } else {
        od = (ObjectDetails) lockedObjectsByAddr.get(addr);
      }
      // A flat lock needs the lock flag set and shapeBit 0. Inflated monitors were already listed
      // from inflMonList.
      if (true == od.lock && 0 == od.shapeBit && od.threadId == tIdent) {
        if (ownsFlag == false) {
          theOutput.add("        Owns Objects:");
          ownsFlag = true;
        }

        theOutput.add("          flat lock on (0x" + Long.toHexString(od.address) + ") " + od.objectName + " " + ", entry count " + od.entryCount + " ");
        ownedMonitorObjectExists = true;
      }
    }

    // Registered monitors get their own "Owns" heading, so the flag is reset.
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
        // A single blank line separates the owned objects from the registered monitors, and only
        // when objects were printed.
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

    // The names index file must be open before the walk, because updateMagic is called on it when
    // the walk finishes.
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

    int total = 0;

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

    // Tag -1 marks middleware objects. The name "Mid" also turns on alloc-bit checking in
    // traverseHeap.
    middlewareH = traverseHeap(startOfMHeap, endOfMHeap, Long.parseLong(DvUtils.getJVMHint(as, "MH_HEAPBASE"), 16), "Mid", (short) -1, guiObject);

    DvUtils.writetoTrace("Exit:1 DvObjectsCommands.traverseMiddlewareHeap()");
  }

  /*
   * Traverses the transient heap between TH_HEAPBASE and TH_HEAPLIMIT
   */
  private static void traverseTransientHeap(Object guiObject) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseTransientHeap()");

    int total = 0;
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

    // The alloc-bit offset for the transient heap is also taken from MH_HEAPBASE, not from
    // TH_HEAPBASE. Tag -3 marks transient objects.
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

    int objCount = 0;
    // Start with the ranges already saved
    long tsize = 0;
    // Ranges saved by an earlier walk are merged with the extents found now, and the whole set is
    // sorted again below.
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
    // indexArray[i] is the vector position of the i-th range in sorted order. When sortRanges
    // returns null, the previous rangeArray is kept.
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
    long startOfACSHeap = 0;

    DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(DD, "A");
    int ptrSize = space.pointerSize();

    DvUtils.is64BitSystem(DD.getArchitecture());
    long endOfACSHeap = 0;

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

        // A class found here keeps its tag -2 and is not checked against alloc bits. The header
        // address, not the class address, is passed on.
        long offsetFromMemoryTable = address - currentStartLong;
        while (0 != address) {
          // the header flags word is one pointer before the list entry
          long memTabPhdrFlagsAddr = currentStartLong - ptrSize;
          long classAddr = address;
          DvAddress shared_class_address = space.createAddress(DvUtils.getFieldAddress(classAddr, new String[]{"Classjava_lang_Class", "shared_class_id"}, space));

          // stop once a shared class is reached
          if (space.readInt(shared_class_address) != 0) {
            return;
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
          // The next class is reached through this class's memory_table pointer. That pointer
          // becomes the new list entry, so its header is again one pointer below it. A zero
          // pointer ends the list.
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

    DvAddressSpace space = (DvAddressSpace) DvUtils.getAPT(theDump, "A");

    DvAddress da0 = space.createAddress(startAddress);

    // The walk needs a start address inside the dump and a non-empty range. An end address outside
    // the dump is only traced.
    if (DvUtils.checkAddressInDump(da0, space) && startAddress != endAddress) {
      DvAddress da1 = space.createAddress(endAddress);
      if (!(DvUtils.checkAddressInDump(da1, space))) {
        DvUtils.writetoTrace("Continue:1 DvObjectsCommands.traverseHeap() max=" + Long.toHexString(endAddress) + " value not in heap");
      }
      long currAddressVal = startAddress;

      long clearAddress = 0;
      long firstObjectAddress = 0;
      long previousObjectAddress = 0;

      // Middleware and transient heaps are checked against the alloc bits
      if (0 == type.compareToIgnoreCase("MIDDLEWARE") || 0 == type.compareToIgnoreCase("TRANSIENT")
              || 0 == type.compareToIgnoreCase("MID") || 0 == type.compareToIgnoreCase("TRA")) {
        isChecking = true;
      }
      long objectLength;
      while (currAddressVal < endAddress) {
        // Moving the slot before storing means the first object of a walk lands in slot 1.
        // objectHistory reports these addresses when the walk stops early.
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
            // Same masking as in traverseACSHeap: 0x49 gives length 0x48 and swapped true. The
            // mask clears the top bits, so the length is never negative.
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

        // Because the length is never negative, the else branch sees only zero. A zero length
        // would make the walk spin forever on one address, so the walk stops there.
        if (objectLength > 0x0) {
          // checkAllocbit takes an offset from normaliserAddress, not an absolute address. Objects
          // that fail the check are skipped but still stepped over by their length.
          if (!isChecking || checkAllocbit(objAddress - normaliserAddress, space)) {
            boolean continueChecking = processFoundObject(objAddress, isChecking, tagVal, objectLength, swapped);
            totalCount++;

            if (true == swapped) {
              // Increment the swapped object count
              totalSwappedObjectCount++;
              totalSwappedObjectLength += objectLength;
            }
            if (false == continueChecking) {
              // Stops the walk. After the length is added below, currAddressVal lies past
              // endAddress, so the loop exits.
              currAddressVal = endAddress;
            }
          }

          // Report progress every 5000 objects
          if (totalCount >= lastCountNotice + 5000) {
            // Percentage of the address range passed. For example, start 0x1000, end 0x2000 and
            // current 0x1800 give 50. The divisor is never zero because start != end was checked
            // above.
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

          // With objectLength 0, adding it below leaves currAddressVal at endAddress, which ends
          // the loop.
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

}
