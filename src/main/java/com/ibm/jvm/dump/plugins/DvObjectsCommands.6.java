package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import java.util.Vector;

public class DvObjectsCommands extends CommandPlugin {

	/**
	 * Verbose lines added without a flush stay here until the next flush prints them.
	 */
	private static Vector theOutput = new Vector();

	private static int totalObjectCount = 0;
	private static int totalSwappedObjectCount = 0;
	private static long totalSwappedObjectLength = 0L;
	
	private static long[][] rangeArray ;
	
    static int threadLocalH = 0;
    private static int ptrLength = 0;


	private static boolean verboseTLH = false;

	private static int javaThreadsWithoutTLH = 0;
	private static int javaThreadsWithTLH = 0;
	private static int javaThreadsWithoutTHTLH = 0;
	private static int javaThreadsWithTHTLH = 0;

	public static DvObjectsCommands that;

	private static DvAddressSpace as=null;

	private static class Range {
		protected long start;
		protected long end;
		protected long index;

		protected Range(long start1, long end1, long index1) {
			start = start1;
			end = end1;
			index = index1;
		}
	}

    private static void traverseEveryTLH(Object gui){

		DvUtils.writetoTrace("Entry:DvObjectsCommands.traverseEveryTLH()");
        int noOfObjectsAtThisResolution = 0;


		// The counters are static and would carry over between runs without this reset.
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
		// A null gui means console output. Lines are buffered in theOutput and flushed through
		// that.cpr, then cleared so they are not printed twice.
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
						// Only Java threads belonging to the current JVM are walked.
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

		// If no ranges were collected, rangeArray keeps whatever an earlier call stored.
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
		// The total is kept in a static so that it is available after this traversal returns.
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
		long llong;
		if (DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture())) {
			llong = 0x3ffffffffffffff8L;
		} else {
			llong = 0x3ffffff8L;
		}

		as = (DvAddressSpace) DvUtils.getAPT(DvConsole.theDump, "A");

		execEnv = new CTypeObject("execenv", thread.eeAddress(), as);

		if ((execEnv != null) && (as != null) && (thread != null)) {
			// A zero ee address cannot be read as an execenv, so the thread contributes no
			// objects.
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
				// A missing tc skips only this pass. The other heap's cache is still tried.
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
					
					// A zero cache_block means the thread has no TLH of this kind. It is counted
					// and the pass is skipped; a null read above also lands here.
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
					// The range spans the whole original block, not just the used part. The index
					// is the thread's position within its own process's thread array.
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
				}

				// Objects occupy the tail of the block, from cacheBlock + cache_size up to
				// cacheBlock + cache_orig_size, so equal sizes mean nothing was allocated. For
				// example, block 0x1000, orig size 0x800 and size 0x300 give objects in
				// 0x1300..0x1800.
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
					// Read failures are swallowed on purpose, which leaves busyflag and testptr at
					// 0.
					try {
						busyflag = as.readInt(as.createAddress((cacheBusyObj.getAddr())));
						testptr = as.readPointer(as.createAddress(objPtr)).getAddressAsLong();
						testptr &= llong;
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

					// The walk only runs when the first header's masked length word is non-zero. A
					// failed read also leaves testptr at 0, so such a block is reported as in use
					// rather than walked.
					if (0L != testptr) {
						endOfCacheBlock = cacheBlock + cacheOrigSize;
						int count = traverseOneTLHCacheBlock(thread, objPtr, endOfCacheBlock, typeMBuffer, gui);
						noOfObjectsAtThisResolution += count;
					} else { //TLH block in use
						String str = "      TLH starting at 0x" + Long.toHexString(cacheBlock) + " ignored \n";
						str += "     Dump may well have been taken while this thread was in process of allocating object\n";
						str += "        " + typeMBuffer + "TLH objects begin at : 0x" + Long.toHexString(objPtr);
						// A set cache_busy flag matches a dump taken while the thread was
						// allocating.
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
		String str = null;

		// llong strips the flag bits from the length word, l1long selects the swapped-to-disk bit
		long llong, l1long;
		if (DvUtils.is64BitSystem(DvConsole.theDump.getArchitecture())) {
			llong = 0x3ffffffffffffff8L;
			l1long = 0x1l;
		} else {
			llong = 0x3ffffff8L;
			l1long = 0x1l;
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

					// The swapped-to-disk bit is tested before masking, because llong clears the
					// low three bits. For example, a word of 0x41 is swapped with length 0x40.
					if (l1long == (length & l1long)) {
						isSwappedToDisk = true;
					}
					length &= llong;

					// Reading an object that runs past the block would stray outside this TLH. The
					// scan of the whole block stops here, not just this object.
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
						// The Hjava_lang_Object view starts ptrLength bytes past the length word.
						// processFoundObject below still receives the header address objPtr.
						hobject = new CTypeObject("Hjava_lang_Object", as.createAddress(objPtr + ptrLength), as);
						CTypeObject locknflagsObj = hobject.getField("locknflags");
						locknflags = as.readPointer(as.createAddress(locknflagsObj.getAddr())).getAddressAsLong();
						// Only the low 32 bits are kept, so on 64-bit dumps the upper half is
						// dropped. The bit positions in processData assume a 32-bit word.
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

				// Bit 0x2 of the lock word marks an array. It only affects the verbose listing.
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
				// The masked length covers the header word too, since the bound check above adds
				// it directly to objPtr.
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

		// A word whose bits 8..31 are all set marks shared class lock flags and is not decoded as
		// a lock. For example, 0xffffff12 & 0xffffff00 gives 0xffffff00.
		long test2 = details.locknflags & 0xffffff00L;

		if (test2 == 0xffffff00L)
			details.lkSharedClassLockFlags = true;

		// A zero word and a shared-class word both mean unlocked, with every lock field zeroed
		// below.
		if ((0L != details.locknflags) && (test2 != 0xffffff00L))
    {
			details.shapeBit = processShapeBit(details);

			// Bit 31 selects the layout. When it is clear, the lock is flat: thread id in bits
			// 16..30 and entry count in bits 8..15. When it is set, the lock is inflated: monitor
			// index in bits 8..30. For example, 0x00050300 gives thread 5 and count 3.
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
		// For example, 0x80001200 gives 1 and 0x00050300 gives 0.
		long value = (details.locknflags >> 31) & mask;
        DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processShapeBit(ObjectDetails) 32bit");
        return value;
	}

	private static long processEntryCount(ObjectDetails details) {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.processEntryCount(ObjectDetails)");
		long mask = 0x000000ff;
		// For example, 0x00050300 gives entry count 3.
		long value = (details.locknflags >> 8) & mask;
        DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processEntryCount(ObjectDetails)");
        return value;
	}

	private static long processThreadId(ObjectDetails details) {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.processThreadId(ObjectDetails)");
		long mask = 0x00007fff;
		// For example, 0x00050300 gives thread id 5. Bit 31 is excluded because it is the shape
		// bit.
		long value = (details.locknflags >> 16) & mask;
        DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processThreadId(ObjectDetails)");
        return value;
	}

	private static long processMonitorIndex(ObjectDetails details) {

		DvUtils.writetoTrace("Entry:DvObjectsCommands.processMonitorIndex(ObjectDetails)");
		long mask = 0x007fffff;
		// For example, 0x80001200 >> 8 gives 0x800012, and masking with 0x7fffff gives monitor
		// index 0x12.
		long value = (details.locknflags >> 8) & mask;
        DvUtils.writetoTrace("Exit:2 DvObjectsCommands.processMonitorIndex(ObjectDetails)");
        return value;
	}

}
