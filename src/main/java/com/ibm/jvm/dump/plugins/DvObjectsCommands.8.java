package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvNamesIndexFile;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class DvObjectsCommands extends CommandPlugin {

	/**
	 * No popup syntax is offered for these commands.
	 */
	public String[] guiPopupSyntax() {
		return null;
	}

	/* lines collected for output */
	private static Vector theOutput = new Vector();
	/* set once an unknown system type has been reported */
	private static boolean unknownSystem = false;
	/* number of bytes in a pointer */
	private static int ptrLength = 0;
	private static boolean is64bit = false;

// Class Hierarchy Command
	public static DvNamesIndexFile namesIndexFile;
	private static boolean names_index_built=false;

	// More extended allocation bits to be able to distinguish 1st, last and only items in a chunk
	private static byte extendedAllocBits[] = null;

	//	 heap range info to be used with extendedAllocBits
	private static long startOfMHeap=0;
	private static long endOfMHeap=0;
	private static long startOfTransHeap=0;
	private static long endOfTransHeap=0;

	private static Vector/*<ThreadDetails>*/ threadList = new Vector();
	private static Hashtable/*<String, ThreadDetails>*/ threadsBySysthr = null;

	private static Hashtable/*<String, MonDetails>*/ monitorsByAddr = null;
	private static Hashtable/*<String, MonDetails>*/ monitorsBySysmon = null;
	public static DvObjectsCommands that;
	private static DvAddressSpace as;

	/**
	 * Per-thread data used to link threads with the monitors they own, enter or wait on.
	 */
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
				// A thread with no sys_thread block keeps monEnterAddr at 0. MonDetails never
				// compares against a zero sysMon because it returns earlier.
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
			// This still goes through the full constructor, so the enter monitor is read from
			// sysThrAddr.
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
			// The ID is filled in lazily from the thread registered under the same sys_thread
			// address. threadsBySysthr must be built before this is called.
			if ((null == thread_ID) && ((long)(0) != sys_thr)) {
				// Keys are lowercase hex from Long.toHexString and must match the form used when
				// the table is filled.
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

	/**
	 * One Java monitor, inflated or registered, with its owner and the parallel lists of waiting
	 * and entering threads.
	 */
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

			long infl_mon_addr=0;
			// ptrLength must be set before the object address is adjusted below.
			initPtrLength();

			// Threads are gathered on first use so the owner and enterer search below has a list
			// to walk.
			if (0==threadList.size()) {
				processThreads();
			}

			this.monAddr=monAddr;
			if (inflated) {
				this.sysMon = getControlBlockField("infl_mon", "_sysmon", monAddr, as);

				//		get name from the object the monitor is associated with
				this.objectAddr = getControlBlockField("infl_mon", "object", monAddr, as);
				// The chunk header sits one pointer before the object, so the known-object check
				// is given the chunk address. This relies on initPtrLength having run above.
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

			// Every monitor is keyed here by lowercase hex address, even one whose sysMon is 0.
			// Only those with a non-zero sysMon also reach monitorsBySysmon.
			monitorsByAddr.put( Long.toHexString(monAddr), this);

			//		get owner and wait queue heads from sysmon details
			if (sysMon==0) return;

			int systype = DvConsole.theDump.getSystemType();

			switch (DvConsole.theDump.getSystemType()) {
			// The flag is static, so an unknown system type is traced once per run, whether it is
			// -1 or some other value.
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

			// Enterers are only collected when the monitor has an owner. An unowned monitor
			// therefore always has an empty enter list.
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
			// The bitwise OR is non-zero exactly when at least one of the three fields is
			// non-zero.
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
			// Any non-zero q selects the second queue. Only system type 4 ever sets it.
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
				// An unknown system type returns 0, which ends any walk of the queue.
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
				// On system type 1 the queue entry is the sys_thread itself, which is why
				// getNextWaitQ follows its next_waiter field.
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
			// Only threads found in threadsBySysthr are added, which keeps the address, name and
			// ID vectors the same length.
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
			// An index past the end gives 0, but a negative index still throws.
			if (index>=waiterAddr.size()) return 0;
			return ((Long)waiterAddr.elementAt(index)).longValue();
		}

		/**	Return waiting thread's name
		 *	@param index		index into list of waiters
		 *	@return			waiting thread's name
		 */
		public String getWaiterName(int index) {
			// The index must be below getWaiterSize(), since elementAt throws otherwise.
			return (String)waiterName.elementAt(index);
		}

		/**	Return waiting thread's ID
		 *	@param index		index into list of waiters
		 *	@return			waiting thread's  ID
		 */
		public String getWaiterThreadID(int index) {
			// A missing ID is shown as an empty string so output never prints "null".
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
			// Unknown threads are skipped, which keeps the three enter vectors the same length.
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
			// The index must be below getEnterSize().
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

	/**
	 * Header fields of one heap object, filled by getObjectDetails and processData.
	 */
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
		long work1 = 0;
		long work2 = 0;
		long work3 = 0;
		long work4 = 0;
		ObjectDetails details = new ObjectDetails();
		try {
			long chunkLength;
			long objAddr;
			long methodsAddr;
			long flagsAddr;
			if (is64bit) {
				// The low three bits of the size word are masked off along with the top two, so
				// the length is always a multiple of 8. For example, a raw word of
				// 0x4000000000000021 gives a length of 0x20 (32).
				chunkLength = as.readLong(as.createAddress(addr)) & 0x3ffffffffffffff8L;
				long next = addr + 8;
				// The object starts one pointer past the chunk, so details.address is the object
				// address, not the addr that was passed in.
				objAddr = next;
				methodsAddr = as.readLong(as.createAddress(next));
				flagsAddr = next + 8;
			} else {
				// The 32-bit size word gets the same treatment through a long mask, so the result
				// lies in 0..0x3ffffff8. For example, 0xC0000031 gives 0x30 (48).
				chunkLength = as.readInt(as.createAddress(addr)) & 0x3ffffff8L;
				long next = addr + 4;
				objAddr = next;
				methodsAddr = as.readInt(as.createAddress(next));
				flagsAddr = next + 4;
			}
			// The flags word is masked to 32 bits so it is handled as unsigned in a long.
			long lockFlags = as.readInt(as.createAddress(flagsAddr)) & 0xffffffffL;
			// This word is read 4 bytes past the flags word on both 32-bit and 64-bit dumps.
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
			// processData may hand back a different object, so the reassignment is needed.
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
		// The index file name is the Dump value, then the JVM hint, then ".nidx". With WorkDir
		// set, only what stripToFileName returns is appended to it, with no separator added.
		String fileName = DvUtils.getValue("Dump") + jvmHint + ".nidx";
		String workDir = DvUtils.getValue("WorkDir");
		if (null != workDir) {
			String baseName = DvUtils.stripToFileName(fileName);
			fileName = workDir + baseName;
		}
		try {
			// names_index_built is set only when an existing index opens read-only.
			namesIndexFile = new DvNamesIndexFile(fileName, "r", 0, 0, 0, 123456L);
			names_index_built = true;
		} catch (IOException ioex) {
			theOutput.add("Invalid or non-existant class names index file\nDump must be scanned (dis os) and index created");
			// This relies on the static "that" having been set.
			that.cpr.output(theOutput);
			theOutput.clear();
			// fall back to creating a new, empty index file
			try {
				// The fallback file is opened read-write but names_index_built stays false. If
				// this open also fails, namesIndexFile keeps its earlier value.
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
		// Each hint must be a hex string. Long.parseLong throws NumberFormatException on null or
		// non-hex text.
		startOfMHeap = Long.parseLong(mhBase, 16);
		endOfMHeap = Long.parseLong(mhLimit, 16);
		startOfTransHeap = Long.parseLong(thBase, 16);
		endOfTransHeap = Long.parseLong(thLimit, 16);
		int index = 0;
		int size;
		// An end of transient heap of 0 means there is none, so only the main heap is covered.
		// Otherwise the range runs from the main heap base to the transient heap limit, which
		// assumes the transient heap lies above the main heap. For example, 0x10000000 to
		// 0x10100000 gives 0x100000 / 64 = 16384 bytes.
		if (0 == endOfTransHeap) {
			size = (int)((endOfMHeap - startOfMHeap) / 64);
		} else {
			size = (int)((endOfTransHeap - startOfMHeap) / 64);
		}
		extendedAllocBits = new byte[size];
		DvUtils.writetoTrace("Exit:1 DvObjectsCommands.createEAB(DvAddressSpace) Allocated " + size + " bytes for extendedAllocBits");
	}

}
