package com.ibm.jvm.dump.plugins;
import com.ibm.jvm.dump.format.DvAddressException;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;
import com.ibm.jvm.dump.format.DvNamesIndexFile;
import com.ibm.jvm.dump.format.DvUtils;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class DvObjectsCommands extends CommandPlugin {

	private static boolean is64bit;

	private static boolean isBigEndian;

	private static Vector theOutput = new Vector();

	private static Hashtable threadsById;

	private static Hashtable monitorsByAddr;

	private static int ptrLength;

	private static Vector deadlocks = new Vector();

	private static Vector threadList = new Vector();

	private static Vector inflMonList = new Vector();

	private static Vector regMonList = new Vector();

	private static Vector lockedObjects = new Vector();

	private static boolean monitorsProcessed = false;

	private static DvAddressSpace as;

	private static Hashtable monitorsBySysmon;

	public static DvNamesIndexFile namesIndexFile;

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
		// Reached when the class has no instance array or the array is empty.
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
		// With no parameter the filter becomes "*", which sets flag so every locked object is
		// passed to filtrate.
		if (null == paramString)
			paramString = "*";

		if (null != paramString) {
			// Hex address branch
			try {
				// A lone "0" throws at charAt(1), and an empty string throws at charAt(0); both
				// are caught below as an invalid address.
				if ('0' == paramString.charAt(0)
						&& ('x' == paramString.charAt(1) || 'X' == paramString
								.charAt(1))) {
					// A bare "0x" or a value above 0x7fffffffffffffff makes parseLong throw
					// NumberFormatException.
					address = Long.parseLong(paramString.substring(2), 16);

					if (!DvUtils.checkAddressInDump(as
							.createAddress(address), as)) {
						theOutput.add("Not a valid address");
						returnControl();
						DvUtils
								.writetoTrace("Exit:2 DvObjectsCommands.displayLockedObjects()");
						return;
					}
					// The given address is taken to lie ptrLength bytes past the object start;
					// with a ptrLength of 8, 0x1008 is looked up as 0x1000.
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
			// A hex address has already been handled, so any other leading digit is rejected.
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
				// A wildcard or negation in any token switches all matching to filtrate; otherwise
				// names must match exactly.
				if (token.startsWith("*") || token.endsWith("*")
						|| token.startsWith("!"))
					flag = true;
				filterStrings.add(token);
			}
		}
		// End:Object name chosen
		int i, j;
		as = (DvAddressSpace) DvUtils.getAPT(theDump, "A");
		// A name given twice in the list prints its locks twice.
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
				// Input of only commas yields no tokens, so found stays false and nothing is
				// listed.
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
			// threadList is static, so threads are gathered once and reused by later commands.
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
				// This branch is reached only with a nonempty filter; a thread is shown when its
				// name or its ID matches.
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
			// Monitors are processed only once; later calls reuse regMonList.
			if (false == monitorsProcessed)
				processMonitors(theOutput);
			for (i = 0; i < regMonList.size(); i++) {
				MonDetails monitor = (MonDetails) regMonList.elementAt(i);
				theOutput.add(showReg(monitor));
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
				// The address is formatted as "0x" plus hex, e.g. 4096 gives "0x1000", so filters
				// can select a monitor by address.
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
					theOutput.add(showReg(regMon));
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
		// deadlocks is read only after processMonitors has run, and it is not rebuilt while
		// monitorsProcessed stays true.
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
			// Each entry of deadlocks must lie on a cycle of blocking threads, since this loop
			// stops only when getBlockingThread leads back to chainStart.
			do {
				theOutput.add(spaces + "Thread 0x" + thisThread.getThreadID()
						+ " \"" + thisThread.getThreadName() + "\"");
				long addr;
				String encounteredReason;
				// A nonzero wait monitor takes precedence, and the enter monitor is used only when
				// the thread is not waiting to be notified.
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
				// Monitors are keyed by hex without a "0x" prefix, e.g. 4096 is looked up as
				// "1000", and the system monitor table is tried when the address is not a monitor
				// address.
				MonDetails monitor = (MonDetails) monitorsByAddr
						.get(Long.toHexString(addr));
				if (monitor == null) {
					monitor = (MonDetails) monitorsBySysmon.get(Long
							.toHexString(addr));
				}
				long objAddr = monitor.getObjectAddress();
				// A zero object address means the monitor has no Java object, so the monitor's own
				// address is printed instead.
				if (0 == objAddr) {
					objAddr = monitor.getAddress();
				}
				theOutput.add(spaces + "    (0x"
						+ Long.toHexString(objAddr) + ") \""
						+ monitor.getObjectName() + "\"");
				theOutput.add(spaces + "     which is owned by:\n");

				spaces += "  ";
				thisThread = thisThread.getBlockingThread();
				// After the first hop grayspaces becomes "  which ", so later reasons read as a
				// chain ("which is waiting to enter").
				if (first) {
					first = false;
					grayspaces += "which ";
				}
			} while (thisThread != chainStart);

			// The start thread is printed once more to close the cycle.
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
		// This local list shadows the static theOutput, so results are returned to the caller
		// rather than printed.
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
		// objDetail is added to the output even when null, ahead of the null message.
		theOutput.add(objDetail);
		if (null != objDetail) {
			theOutput
					.add(DvClassCommands.getInstanceValues(objDetail.address,
							objDetail.objectName, DvConsole.theDump,
							theOutput));
		} else
			theOutput.add(" ---- Null or invalid object ---- ");
		// The buffer is printed and then cleared, so the next command starts from an empty
		// theOutput.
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
			// A shapeBit of 0 marks a flat lock, and any other value is treated as an inflated
			// monitor.
			if (0 == object.shapeBit) {
				// Threads are gathered before threadsById is consulted.
				if (0 == threadList.size())
					processThreads();
				ThreadDetails owner = (ThreadDetails) threadsById
						.get(Long.toHexString(object.threadId));
				// If the owning thread id is not found, the owner lines are skipped but waiters
				// are still listed.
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
					// Inflated monitors are tied to the object by comparing object addresses.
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
		// A zero owner address means the monitor is unowned, so no owner line is written.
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

}// end:DvObjectsCommands
