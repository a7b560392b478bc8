package com.ibm.jvm.dump.plugins;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvNamesIndexFile;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import java.util.HashSet;
import java.util.Vector;

public class DvObjectsCommands extends CommandPlugin {

  /**
   * Until this is true, whatIs refuses to classify addresses.
   */
  private static boolean heapsTraversed = false;
  private static int totalObjectCount = 0;
  private static int totalLockedObjectCount = 0;

  private static long [][] rangeArray; // each entry: start, end, thread index (-1 for a system heap)
  /**
   * Ring buffer of recently viewed object addresses; 0 marks an unused slot.
   */
  private static long [] storedObjAddresses = { 0 , 0 , 0 , 0 , 0};
  private static int soaPosition = 0;

  private static int ptrLength; // pointer size in bytes
  private static boolean is64bit;

  // used for getting bits from the byte under test
  // byte with a bit on per bit in byte (from left to right)
  private static final byte[] allocBitsTestBytes = 
    {(byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10, (byte) 0x8, (byte) 0x4,
    (byte) 0x2, (byte) 0x1};
  //
  // names index "file"
  // used for resolving addresses to names
  public static DvNamesIndexFile namesIndexFile;
  // boolean for 'traverseObjects' when true traverse and store in the names index does not happen
  private static boolean names_index_built = false;

  private static class Range {
    // the following assist in the heap traversal process
    protected long start;
    protected long end;
    protected long index;
    protected Range(long s, long e, long i) {
      start = s;
      end = e;
      index = i;
    }
  } // end class Range

  // 
  // Basic access routines for: Extended Allocation Bits (EAB)
  // 
  // the following is the byte array used to represent the ACS/middleware 
  // heap extended allocation bits
  
  private static byte [] extendedAllocBits = null;


  // the following are start and end of middleware heaps
  private static long startOfMHeap = 0;
  private static long endOfMHeap = 0;

  // the following are start and end of transient heap
  private static long startOfTransHeap = 0;
  private static long endOfTransHeap = 0;

  // the following  holds hash of addresses for system heap type objects
  // this is always used for on demand checks for objects in the "System Heap"
  //
  // EAB range includes the range: startOfMHeap to endOfMHeap
  private static HashSet systemHeapHashByAddr = new HashSet();

  private static HashSet acsHeapHashByAddr = new HashSet();

  // addresses of locked objects
  private static Vector lockedObjects = new Vector();

  // details of Inflated Monitors
  private static Vector inflMonList = new Vector();

  // details of Registered Monitors
  private static Vector regMonList = new Vector();

  // details of Threads
  private static Vector threadList = new Vector();

  private static DvAddressSpace as;

  // marks the object at addr in the extended allocation bits;
  // returns false if its bit was already on
  public static boolean flipEAB(long addr) {
    DvUtils.writetoTrace("Entry:DvObjectsCommands.flipEAB(long)");
    boolean r = true;

    // The EAB array is created lazily on the first flip.
    if (null == extendedAllocBits)
      createEAB(as);

    // Each EAB byte covers 64 heap bytes and each bit one 8-byte slot, leftmost bit first; addr =
    // startOfMHeap + 0x48 gives byte 1, bit 0x40. An address outside the array is only traced, and
    // the method still returns true.
    long diff = addr - startOfMHeap;
    long longIndexIntoEAB = diff / 64;
    int bee = (int) ((diff % 64) / 8);

    try {
      if (0 == (extendedAllocBits[(int) longIndexIntoEAB] & allocBitsTestBytes[bee])) {
        extendedAllocBits[(int) longIndexIntoEAB] |= allocBitsTestBytes[bee];
        if (extendedAllocBits[(int) longIndexIntoEAB] < 0) {
          int tmp =
            (int) (extendedAllocBits[(int) longIndexIntoEAB] + (int) 0x100);
        }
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
        int bee = (int) ((diff % 64) / 8);

        if (0 != 
            (extendedAllocBits[(int) longIndexIntoEAB] & allocBitsTestBytes[bee])) {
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

    // ptrLength must be set before any of the address arithmetic below.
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
      // Only heap -4 goes to the system hash, and every other heap outside the EAB range goes to
      // the ACS hash; checkForKnownObject consults both.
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
    // The word two pointers past addr counts as locked only when it is nonzero, its top 24 bits
    // are not all ones, and some bit from bit 11 upward is set; for example 0xFFFFFF05 and
    // 0x00000700 are skipped while 0x00001000 is recorded. A failed read leaves it 0, so the
    // object is not listed.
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
          // Insertion sort over start addresses that returns the permutation, not the ranges.
          // Starts {30, 10, 20} give {1, 2, 0}. An empty vector returns null, and an equal start
          // is placed ahead of the earlier one.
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

    // The early exit relies on rangeArray being sorted by start address. Range ends count as
    // inside, and column 2 is an index into the process thread array.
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

    // Anything not in a range, the transient heap or the middleware heap is reported as ACS
    // without any check.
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
      // All heap answers depend on state that traversal fills, so without it only this hint is
      // returned.
      if (false == heapsTraversed) {
        r = "  DvObjectsCommands: Unable to establish if " + addrName + " is an object in a heap ...\n    as heaps not yet traversed (run \"dis os\" and retry)";
      } else {
        int inHeap = 0;

        r = "";

        long addrLong = addr.getAddressAsLong();

        // Address 0 is never treated as in a heap, even when a range starts at 0.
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
                // An address inside several ranges gets one line per range.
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

          // On an 8-byte boundary the address may be an object start, whose length field is one
          // pointer earlier, or a length field itself. On 32-bit a 4-byte boundary can only be a
          // length field, with the object 4 bytes on.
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

            // Steps back 8 bytes at a time for at most 4096 tries, which searches no more than 32
            // KiB below the address.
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
              // The object found starts at its length field, so it covers the address only if that
              // field plus its length passes it.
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
          // Every monitor or thread match appends to r instead of replacing it, so one address can
          // report several matches.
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
            // Thread IDs are compared as lowercase hex with no 0x prefix, which is what
            // Long.toHexString produces.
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


  public String r(String b, int l) {
    String r = b;
    // Left-pads b with spaces to width l. Padding longer than the space literal throws
    // StringIndexOutOfBoundsException, and a b already l long or longer is returned unchanged.
    if (l > b.length()) {
      r = "                                       ".substring(0, l - b.length());
      r = r + b;
    }
    return r;
  } // end r

  public static String getObjectDetailsAsString(long startAddress) {
    ObjectDetails od = getObjectDetails(startAddress);
    StringBuffer resultBuffer = new StringBuffer(od.toString());
    // Appends the field values read through the class commands to the object summary.
    String okString = DvClassCommands.getInstanceValues(od.address, od.objectName, DvConsole.theDump, null);
    resultBuffer.append(okString);

    return resultBuffer.toString();
  }

  public static long getObjectLength(long objAddr) {
    long result = 0;
    try {
      if (is64bit) {
        // The mask clears the top two and bottom three bits of the header word; on 32-bit,
        // 0x80000019 yields a length of 0x18 (24). A failed read returns 0.
        result = (as.readLong(as.createAddress(objAddr))&(~(long)0xC000000000000007L));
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
    // storedObjAddresses is a ring of five with the newest at soaPosition. The walk goes
    // backwards, newest first, and stops at an empty (0) slot or after one full circle, so address
    // 0 can never be shown.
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

} // end class DvObjectsCommands
