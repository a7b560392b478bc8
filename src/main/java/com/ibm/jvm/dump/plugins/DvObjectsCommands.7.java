package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.Dumpviewer;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvNamesIndexFile;
import com.ibm.jvm.dump.format.DvUtils;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class DvObjectsCommands extends CommandPlugin
{
	// Class variables
	private static Vector theOutput = new Vector();
	
	private static boolean heapsTraversed = false;
	private static boolean unknownSystem = false;
	
	// Global variables
	private static int totalHMObjectCount;
	private static int totalHObjectCount;
	private static int totalArrayObjectCount;
	private static long[] storedObjAddresses = {0, 0, 0, 0, 0}; // This array holds the most recently encountered object addresses and will be output as the 'object history' if an object with an unrecognisable type is encountered.
	private static int soaPosition = 0; // Used to track where to write the next address in storedObjAddresses[]
	private static int ptrLength; // Pointer length in bytes, set in initPtrLength()
	private static long allocBitsAddress = 0; //Address of the Allocation bits table
	private static final byte allocBitsTestBytes[] = 		//Used to isolate an allocbit relevant to the address being tested 
		{(byte)0x80, (byte)0x40, (byte)0x20, (byte)0x10, (byte)0x08, (byte)0x04, (byte)0x02, (byte)0x01};
	private static final String ALLOCBITS_HINT = "ALLOCBITS";
	
	public static DvNamesIndexFile namesIndexFile;
	
	private static byte[] extendedAllocBits = null;
	private static byte[] lockedAllocBits = null;
	
	private static long startOfMHeap = 0;
	private static long endOfMHeap = 0;
	private static long startOfTransHeap = 0;
	private static long endOfTransHeap = 0;

	// Locked objects
	private static HashSet systemHeapHashByAddr = new HashSet();// A holding area for addresses of all objects in the system heap
	private static HashSet acsHeapHashByAddr = new HashSet();	// A holding area for addresses of all objects in the active context system

	private static Vector lockedObjects = new Vector();
	private static Vector inflMonList = new Vector();
	private static Vector regMonList = new Vector();
	private static Vector threadList = new Vector();
	private static Vector deadlocks = new Vector();
	
	private static Hashtable threadsBySysthr;
	private static Hashtable threadsById;
	private static Hashtable monitorsByAddr;
	private static Hashtable monitorsBySysmon;
	
	public static DvObjectsCommands that;

	private static DvAddressSpace as;
	
	private static long processInflMon(ObjectDetails tempObjDets)
	{ 
		DvUtils.writetoTrace( "Entry:DvObjectsCommands.processInflMon(ObjectDetails)" );

		long monAddr = 0, tempLong = 0;
		
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");
		
		initPtrLength();
		
		String symName = DvUtils.getJVMHint(as, "LKGLOBALPTR");
		long symLoc = Long.parseLong(symName, 16);
		// When the lock global pointer equals the general global pointer, no monitor table is read
		// and 0 is returned.
		if( symLoc == Long.parseLong( DvUtils.getJVMHint(as, "DGGLOBALPTR"), 16))
		{
			DvUtils.writetoTrace( "Exit:1 DvObjectsCommands.processInflMon(ObjectDetails) lk:dataP==dg:dataP");
			return 0;
		}
		
		long monIndex = tempObjDets.monitorIndex;
		long dataStartOffset, count, size, tblPtr, tblAddr;
		monAddr = tempObjDets.address;
		try
		{
			dataStartOffset = getControlBlockField("_lkgldata", "micb", symLoc, as);
			count = getControlBlockFieldInt("monitor_index_cb_t", "count", dataStartOffset, as);
			size = getControlBlockFieldInt("monitor_index_cb_t", "size", dataStartOffset, as);
			tblPtr = getControlBlockField("monitor_index_cb_t", "table", dataStartOffset, as);
			
			// Each table slot is one pointer wide, so with 4-byte pointers, monitor index 3 is at
			// tblPtr + 12.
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
		// Returns 0 when the table entry is unreadable or holds no pointer, so 0 means "no
		// inflated monitor found".
		return tempLong;
	}
	
	private static boolean processLock(ObjectDetails tempObjDets)
	{
		DvUtils.writetoTrace( "Entry:DvObjectsCommands.processLocks(ObjectDetails)");

		// Any non-zero owner thread, entry count or monitor index marks the object as locked.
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

		String finalName = "";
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
		// The lock-and-flags word is the 32-bit int that follows the first pointer-sized field;
		// with 8-byte pointers it is at objAddr + 8.
		lockNFlagsAddr = objAddr + ptrLength; //Create address of the field containing flags & locks
		try
		{
			// flags & locks are read through the shared address space rather than the one passed in
			tempAddr = DvObjectsCommands.as.createAddress(lockNFlagsAddr);
			lockNFlags = DvObjectsCommands.as.readInt(tempAddr); //Read flags & locks
		}
		catch(DvAddressException e)
		{
			theOutput.add("DvAddressException in processObjectName ");
			DvUtils.writetoTrace( "Exit:1 DvObjectsCommands.processObjectName(long, DvAddressSpace) DvAddressException");
			// An unreadable flags word returns the empty name, without falling back to the types
			// data.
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
				// Names are read from at most 256 bytes.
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
				// A null met during the method table walk is handled like an unreadable address,
				// by falling back to the flag bits.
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
			// This only matches flags with low bits 2 and type field 2, for example 0x12.
			if(finalName.equals("array class"))
			{
				//Need to list details of the type of object these object's classes describe
				long pointerSize = as.pointerSize();
				long j_l_c_name = 0;
				
				long arrayLength = getControlBlockField("Hjava_lang_Object", "methods",objAddr, as);	//Extract the length of the array
				// For example, pointerSize 4 and arrayLength 3 give objAddr + 20.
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

				// j_l_c_name stays 0 if the element read failed, so the plain "array class" name
				// is kept.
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

		// Returns null for any object not named java/lang/Class (ignoring case), and also when the
		// name cannot be read.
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
		// The low three bits select the hash/array state; 0, 5 and 7 all yield "XXX ", but only 5
		// and 7 are reported on stderr. For example, 0x52 gives "array " here and type 10 below,
		// so the result is "array int".
		switch ((int) lockNFlags & 0x07) 
		{
			case 1:
				temp = temp + "hashed ";
				// Every call bumps these totals, so naming the same object twice counts it twice.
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
					// The raw type number is kept in the name so these objects can be found again
					// by type.
					temp2 = temp + "unknown_type" + ((int)(lockNFlags>>3) & 0x1f);
				break;
		}
		DvUtils.writetoTrace( "Exit:1 DvObjectsCommands.processTypes(long)");
		return temp2;
	}
	
	private static class Range {
		/** A start/end address range together with an index. */
		protected long start, end, index;
		
		protected Range(long start, long end, long index)
		{	this.start = start;
			this.end = end;
			this.index = index;
		}
	}
	
	private static boolean checkAllocbit(long objAddr, DvAddressSpace space)
	{
		DvUtils.writetoTrace( "Entry:DvObjects.checkAllocbit  (0x" + Long.toHexString(objAddr) + ")");
		
		boolean rValue = false;
		long allocBitsIndex = 0;
		long allocationBitsFLag = 0;
		byte allocBitsByte = 0;
		
		// The allocation bits hold one bit per 8 bytes of address, so one byte covers 64 bytes.
		// For example, objAddr 0x1048 (4168) gives byte index 65 and bit index (4168 % 64) / 8 =
		// 1, which is mask 0x40 on big-endian dumps.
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
		
		// On little-endian dumps the bit order within the byte is reversed. In the 0x1048 example,
		// index 1 becomes 6, so the mask is 0x02.
		if ( false == DvUtils.isBigEndian(DvConsole.theDump.getArchitecture()) )
		{
			whichAllocBitIndex = 7 - whichAllocBitIndex; //change to testing the bits in reverse order
		}
		// If the hint was 0 or the read failed, allocBitsByte stays 0 and the object is reported
		// as not allocated.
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
	
	/**
	 * Resets every cached heap and lock structure so that the next name or class lookup traverses
	 * the heaps again.
	 */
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
		// The message is flushed and cleared before the traversal starts, so it appears first and
		// is not printed again with later output.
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
		// The name is set here so that processClassName's java/lang/Class guard accepts the
		// address.
		tempObj.objectName = "java/lang/Class";
		className = processClassName(tempObj);
		DvUtils.writetoTrace( "Exit:1 DvObjectsCommands.getClassNameAtAddress(long)");
		return className;
	}


	/**
	 * Flushes and clears pending output, resets the unknown-system flag and ends the command.
	 */
	private void returnControl()
	{
		cpr.output(theOutput);
		theOutput.clear();
		unknownSystem = false;
		forcedEnd = true;
	}
}
