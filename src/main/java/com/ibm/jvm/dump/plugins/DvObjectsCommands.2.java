package com.ibm.jvm.dump.plugins;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvProcess;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.format.DvUtils;
import java.util.Hashtable;
import java.util.Vector;

	public class DvObjectsCommands extends com.ibm.jvm.dump.plugins.CommandPlugin {
	
	/**
	 * Lines accumulate here across calls, because displayLockSummary appends to this list and
	 * never clears it.
	 */
	private static Vector theOutput = new Vector();
	private static int ptrLength;
	private static boolean is64bit;
	private static boolean isBigEndian;
	/**
	 * While this is false, both dump methods call processMonitors before reading inflMonList and
	 * regMonList.
	 */
	private static boolean monitorsProcessed = false;
	private static Vector inflMonList = new Vector();
	private static Vector regMonList = new Vector();
	private static Vector threadList = new Vector();
	private static Hashtable threadsById;
	/**
	 * This stays null until the first displayMonitorPoolDump, and from then on it is shared by
	 * every later call.
	 */
	private static Hashtable lockedObjectsByAddr;
	/**
	 * This is reassigned by checkLKGLOBALPTR and by each dump method before they read hints or
	 * control blocks.
	 */
	private static DvAddressSpace as;
	
	
	public void displayLockSummary() {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.displayLockSummary");
		
		DvDump theDump = DvConsole.theDump;
		
		// This must run before displayMonitorPoolDump, which subtracts ptrLength from every
		// monitor object address.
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
			// Hints are parsed as bare hex digits. A "0x" prefix, a null hint, or a value above
			// 0x7fffffffffffffff makes Long.parseLong throw NumberFormatException.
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

		// Unlike the pool and system monitor dumps, this section and the thread identifiers are
		// produced even when the global check returns 0.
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
	
	
	/**
	 * Only Java threads are compared. The method returns null when none matches.
	 */
	private DvThread getDvThread(String id) {
		DvUtils.writetoTrace("Entry:DvObjectsCommands.getDvThread");
		
		DvProcess proc = (DvProcess) DvUtils.getAPT(DvConsole.theDump,"P");	
		DvThread[] threads = proc.getThreads();
		for (int i = 0; i < threads.length; i++){
			if (threads[i].isJava())  {
				if (id == threads[i].id())  {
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
		
		// Only the call that finds the table null adds entries to it. Later calls only read cached
		// details, keyed by the same adjusted address.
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
			// The monitor records an object address one pointer length past the address used as
			// the object's key and for the known-object check. For example, objAddr 0x1008 with
			// ptrLength 8 gives 0x1000.
			long infl_mon_obj = (objAddr - this.ptrLength);
	
			if(true == checkForKnownObject(infl_mon_obj)){
	
				ObjectDetails objectDetails = null;
	
				// see if we are collecting the "owner" information only
				if(true != created){
					objectDetails = (ObjectDetails) lockedObjectsByAddr.get(new Long(objAddr- this.ptrLength));
				}else{
					objectDetails = getObjectDetails(objAddr- this.ptrLength);
					lockedObjectsByAddr.put(new Long(objAddr- this.ptrLength), objectDetails);
				}
				
				String line = "";
				if (command.equals(new String("javacore")))  {
					// The second address is always the object address plus 8, whatever ptrLength
					// is. For example, 0x1000 gives 0x1000/0x1008.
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
				// For system type 4 the count is read from monitor_usecount instead of
				// entry_count.
				if (DvConsole.theDump.getSystemType() == 4)  {
					entry_count = getControlBlockFieldInt("sys_mon", "monitor_usecount", monitor.getSysMon() , as);
				}else{
					entry_count = getControlBlockFieldInt("sys_mon", "entry_count", monitor.getSysMon() , as);
					}
				
					if (command.equals(new String("javacore"))) 
						line += " owner \"" + monitor.getOwnerName() + "\" (0x" + java.lang.Long.toHexString(monitor.getOwnerAddress()) + ") " + "entry count " + entry_count;
	
					// Which option '.dis ls' or ".dis lo"
					if(command.equals(new String("dis ls")) || ((command.equals(new String("dis lo")) && thread_details.address == objectDetails.address))){
						line += "        inflated lock owned by " + r("0x" + monitor.getOwnerThreadID(), 10) + " " + "\"" + monitor.getOwnerName() + "\",";
						line += " entry count " + entry_count;
					}
					
				} else if(true == objectDetails.lock && 0 == objectDetails.shapeBit) {
					// Flat Lock?
					if (command.equals(new String("javacore")))  {
						line += " flat locked by thread ident " + r(java.lang.Long.toString(objectDetails.threadId), 8) + " " 
	
					+ r("(0x" + java.lang.Long.toHexString(objectDetails.threadId) + ")", 12) + ", entry count ";
						line += objectDetails.entryCount + " ";
					}
	
					// Which option '.dis ls' or ".dis lo"
					if(command.equals(new String("dis ls")) || ((command.equals(new String("dis lo")) && thread_details.address == objectDetails.address))){
						// Thread details are gathered lazily, and only while threadList is still
						// empty.
						if (0 == threadList.size())
							processThreads();							
						// threadsById is keyed by the lowercase hex thread id without a 0x prefix.
						// When no thread matches, nothing is added to the line.
						ThreadDetails thread = (ThreadDetails) threadsById.get(java.lang.Long.toHexString(objectDetails.threadId));
						if (thread != null) {
							line += "        flat locked by " + r("0x" + thread.getThreadID(), 10) + " " + "\"" + thread.getThreadName() + "\"" + ", entry count " + objectDetails.entryCount + " ";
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
				String text = "";
								
			} else {
				// Invalid inflated monitor object
				if (command.equals(new String("javacore")))  {
					output.add("3LKWAITNOTIFY");
					// The unknown address is printed already adjusted by ptrLength, matching the
					// lookup key.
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
					String description = "              " + r("0x" + monitor.getEnterThreadID(e), 10) + " " + "\"" + monitor.getEnterName(e) + "\" ";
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
					String description = "              " + r("0x" + monitor.getWaiterThreadID(w), 10) + " " + " " + "\"" + monitor.getWaiterName(w) + "\" ";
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
				String description = "" + r("0x" + thread.getThreadID(), 10) + " ";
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
	
}
