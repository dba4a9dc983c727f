// Stand-in for GATE's gate.Gate, written for this project.
package gate;

import gate.util.GateException;

import java.io.File;

public class Gate {

  private static boolean initialised = false;

  private static CreoleRegister creoleRegister = new CreoleRegister();

  public static void init() throws GateException {
    initialised = true;
  }

  public static boolean isInitialised() {
    return initialised;
  }

  public static CreoleRegister getCreoleRegister() {
    return creoleRegister;
  }

  // the system property gate.home, else the folder "gate"
  public static File getGateHome() {
    return new File(System.getProperty("gate.home", "gate"));
  }

  public static File getPluginsHome() {
    return new File(getGateHome(), "plugins");
  }
}
