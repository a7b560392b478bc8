// Stand-in for the dump formatter host: the one process of a text dump, holding its threads.
package com.ibm.jvm.dump.format;

import java.util.Vector;

public class DvProcess {

  final Vector<DvThread> threads = new Vector<DvThread>();

  public DvThread[] getThreads() {
    return threads.toArray(new DvThread[threads.size()]);
  }
}
