package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddress;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import java.util.Hashtable;
import java.util.Vector;

public class DvObjectsCommands extends CommandPlugin {

	/**
	 * Collects the error lines written by the control block readers and by displayObject.
	 */
	private static Vector theOutput = new Vector();
	
	private static int ptrLength;
	/**
	 * Static state is shared by every instance of this class.
	 */
	private static boolean monitorsProcessed = false;		// Has "processMonitors()" been called?
	private static Vector			lockedObjects = new Vector();		// List of all objects with locks
	private static Vector			inflMonList = new Vector();	// List of all inflated monitors
	private static Vector			regMonList  = new Vector();	// List of all registered monitors
	private static Vector			threadList  = new Vector();	// List of all Java threads
	private static Vector			deadlocks   = new Vector();	// One thread of each deadlocked chain
	
	/**
	 * Keys are Long.toHexString of the address or ident, with no "0x". Every lookup must build its
	 * key the same way, or it finds nothing.
	 */
	private static Hashtable	threadsBySysthr;
	private static Hashtable	threadsById;
	private static Hashtable	monitorsByAddr;
	private static Hashtable	monitorsBySysmon;
	private static Hashtable	lockedObjectsByAddr;

	private static DvAddressSpace 	as;
	
	/**
	 * Needs processThreads to have filled threadList, threadsBySysthr and threadsById first;
	 * threadsBySysthr is read unchecked.
	 */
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
				// Entry monitors are looked up by sysmon, while wait monitors are looked up by
				// monitor address. processMonitor records waits with mon.getAddress().
				MonDetails i = (MonDetails) monitorsBySysmon.get(Long.toHexString(sysmon));
				if (i!=null) {
					td.addBlockingThread((ThreadDetails) threadsBySysthr.get(Long.toHexString(i.getOwnerAddress())));	
				}
			}
			// Deal with waiting threads
			sysmon = td.getWaitMon();
			if (sysmon!=0) {
				MonDetails i = (MonDetails) monitorsByAddr.get(Long.toHexString(sysmon));
				if (i!=null) { 
					// If the owner of a waited-on monitor is not a known sys_thr, the blocker is
					// taken from the thread ident held in the object's own details instead.
					ThreadDetails i2 = (ThreadDetails)threadsBySysthr.get(Long.toHexString(i.getOwnerAddress()));
					if (i2==null) {
						long objectAddr = i.getObjectAddress();
						if (objectAddr!=0) {
							// Object details are looked up one pointer width below the object
							// address, the same offset displayObject uses.
							ObjectDetails od = getObjectDetails(objectAddr-ptrLength);
							i2 = (ThreadDetails) threadsById.get(Long.toHexString(od.threadId));
						}
					}
					td.addBlockingThread(i2);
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
				// The chain ended at a thread with no blocker, so nothing on it is deadlocked.
				// Each thread was incremented exactly once on the way, and one decrement per
				// thread undoes that.
				if (td2 == null) {  // This was a dead end.  Clear deadlock for just the threads in this chain.
					td2 = td;
					while ( td2 != null ) {
						td2.processed = true;
						td2.decDeadlocked();
						td2=td2.getBlockingThread();
					}
					continue;
				}
				// Only the thread where the walk stopped is decremented here. The other threads on
				// the chain keep their raised counts.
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
				// Start is on the cycle, so following blockers comes back to start, which has just
				// been marked processed. That ends the loop without meeting null.
				do {
					td2.processed = true;
					td2=td2.getBlockingThread();
				} while ( !td2.processed);
				// Only one thread per cycle is recorded: the one where the walk entered the loop.
				deadlocks.addElement(start); //We have a genuine deadlock
			}
		}

		monitorsProcessed = true;
		output.add("\nAnalysis of Monitors ended. \n");
	}

	private static void processInflatedMonitors() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.processInflatedMonitors");
		as = (DvAddressSpace)DvUtils.getAPT(DvConsole.theDump, "A");
		DvConsole.theDump.getSystemType();
				
		long tmon_data_t_addr = getControlBlockField("_lkgldata", "micb", Long.parseLong(DvUtils.getJVMHint(as, "LKGLOBALPTR"), 16), as);
		long table = getControlBlockField("monitor_index_cb_t", "table", tmon_data_t_addr, as);
		long capacity = getControlBlockFieldInt("monitor_index_cb_t", "count", tmon_data_t_addr, as);

		DvAddress result = null;
		long mon = 0;
		int  idx = 1;
		initPtrLength();
	    // Get start of table
		try {
			// If the first table entry cannot be read, no inflated monitors are collected at all.
			result = as.readPointer(as.createAddress(table));
			mon = result.getAddressAsLong();
		} catch (DvAddressException e) {
			DvUtils.writetoTrace("Continue:1 processInflatedMonitors DvAddressException");
			return;
		}
	    // Address of i to point to next table entry
		long i = table + ptrLength;
		// Entry 0 of the monitor table must be zero. Any other value means the table is not as
		// expected, and no inflated monitors are collected.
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
	        // Entry idx lies at table + idx * ptrLength. With 8-byte pointers, entry 3 is at table
	        // + 24.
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

		// The list is followed only while the next pointer is non-zero and lies inside the dump,
		// so a link into memory not captured in the dump ends the walk.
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

		wQ1_thr = mon.getWaitQ(0);
		wQ0_thr = mon.getWaitQ(1);
		int startAt = 0;
			
		long iterator;
		// Queue 0 is walked first, then queue 1. If queue 0 is empty, the walk starts directly on
		// queue 1, and startAt stops queue 1 from being started a second time.
		if (wQ1_thr == 0) {
			startAt = 1;
			iterator = wQ0_thr;
		} else {
			iterator = wQ1_thr;
		}
		while (iterator != 0) {
			long wt = mon.getWaitQThread(iterator); 
			mon.addWaiter(wt);
			ThreadDetails ti = (ThreadDetails) threadsBySysthr.get(Long.toHexString(wt));
			if (null == ti) {
				// The placeholder is not stored in threadList or any table. It lets the walk go on
				// past a waiter that is not a known thread.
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
				iterator = wQ0_thr;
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
		for (int  l = 0; l < processes.length; l++) {
			DvThread[] dvThreads = processes[l].getThreads();

			// Create the Hashtables
			threadsBySysthr = new Hashtable(dvThreads.length);
			threadsById = new Hashtable(dvThreads.length);
	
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
		
				// A zero ee address ends the scan for every remaining thread and process, not just
				// for this thread.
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
		
				// Threads whose ident reads as 0 are left out of threadList and both tables.
				if (thread_ident != 0) {
					String  th_name = "";
					try	{
						th_name = threadName(dvThreads[k], as);
					} catch	(DvAddressException e2) {
						DvUtils.writetoTrace("Continue:3 DvObjectsCommands.processThreads() DvAddressException getThreadName");
					}			
					CTypeObject  st = e.getField("sys_thr");
					// The shift drops the low 16 bits of the ident. For example, 0x50000 becomes
					// 5. threadsById and ObjectDetails.threadId lookups use this shifted value.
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
	 * An scs other than "javacore" or "dis ls" produces no lines, but the locked-object cache is
	 * still built.
	 */
	private Vector displayJavaObjMonDump(String scs) {
	// The incoming scs selects the output format: "javacore" or "dis ls"
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayJavaObjMonDump(String)");

		Vector  output = new Vector();
		ThreadDetails  td = null;
		
		if (scs.equals(new String("javacore"))) {
			output.add("1LKOBJMONDUMP");
			output.add("Java Object Monitor Dump (flat & inflated object-monitors):");
		}
		if (scs.equals(new String("dis ls"))) {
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
			long  locnflags = el;
			od = null;
			
			// First see if we can quickly find the object data cached
			if (cacheNotExists) {
				od = getObjectDetails(locnflags);
				lockedObjectsByAddr.put(el, od);
			} else {
				od = (ObjectDetails)(lockedObjectsByAddr.get(el));
			}
			// Objects added to lockedObjects after the cache was built are absent from it. They
			// are read now and added to the cache.
			if (null == od) {
				od = getObjectDetails(locnflags); //If not found earlier
				lockedObjectsByAddr.put(el, od);
			}
			
			// A shapeBit of 0 means the object is flat locked, and the owner comes from the
			// object's thread ident. Otherwise the lock is inflated and reported through the
			// monitor pool.
			if (0 == od.shapeBit) {
				if (scs.equals(new String("javacore"))) {
					output.add("2LKINFLATEDMON");
					output.add("    " + od.objectName + "@" +
									Long.toHexString(od.address) + "/" +
									Long.toHexString(od.address + 8L));
					output.add("3LKINFLDETAILS");
					output.add("        locknflags "+Long.toHexString(od.locknflags)+
								" flat locked by thread ident " + od.threadId +
								", entry count " + od.entryCount);
				}
				if (scs.equals(new String("dis ls"))) {
					// Threads are loaded lazily, only when none have been gathered yet.
					if (0 == threadList.size()) {
						processThreads();
					}
					td = (ThreadDetails)(threadsById.get(Long.toHexString(od.threadId)));
					if (td != null) {
						output.add("");
						output.add("    (0x"+Long.toHexString(od.address)+") "+od.objectName+" ");
						output.add("        flat locked by 0x"+td.getThreadID()+" \"" + td.getThreadName()+ "\", entry count " + od.entryCount);
					}
					
					// Once monitorsProcessed is true, the monitor lists built earlier are reused.
					// The analysis lines go into this same output.
					if (!monitorsProcessed)
						processMonitors(output);
					
					for (int i =0;i<inflMonList.size();i++) {
						MonDetails  mon_det = (MonDetails) inflMonList.elementAt(i);
						if ((mon_det.getObjectAddress() == od.address) &&
							(0 < mon_det.getWaiterSize())) {
							output.add("            Waiting to be notified:");
							for (int index=0;index<mon_det.getWaiterSize();index++) {	// For each waiting thread
								output.add("              "+r("0x"+
									 mon_det.getWaiterThreadID(index), 10) + " \"" + 
									 mon_det.getWaiterName(index) + "\" ");
							}
						} // End of if
					}
				}
			} else {
				if (scs.equals(new String("javacore"))) {
					output.add("2LKINFLATEDMON");
					output.add("    " + od.objectName + "@" +
							Long.toHexString(od.address) + "/" +
							Long.toHexString(od.address + 8L));
					output.add("3LKINFLDETAILS");
					output.add("        locknflags " + Long.toHexString(od.locknflags)+" Monitor inflated " +
							"infl_mon 0x" + Long.toHexString(od.inflMon));
				}
				if (scs.equals(new String("dis ls"))) {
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
	
	/**
	 * Throws if the address is not in the dump. Otherwise it always returns false and reports the
	 * result through theOutput.
	 */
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

}
