// Stand-in for the dump formatter host: the base class of its command plug-ins.
package com.ibm.jvm.dump.plugins;

import java.util.Arrays;
import java.util.Vector;

public abstract class CommandPlugin {

  public String paramString;
  public Vector enhancers;
  public CommandPluginResponse cpr;
  public boolean forcedEnd;

  public abstract String[] getSyntax();

  public abstract String pluginName();

  public abstract void reset();

  /** True when every enhancer given is one of valid. */
  public boolean enhancersCheck(String[] valid) {
    for (int i = 0; i < enhancers.size(); i++) {
      if (!Arrays.asList(valid).contains(enhancers.get(i))) {
        return false;
      }
    }
    return true;
  }

  public boolean enhancerIsPresent(String enhancer) {
    return null != enhancers && enhancers.contains(enhancer);
  }
}
