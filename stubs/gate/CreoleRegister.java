// Stand-in for GATE's gate.CreoleRegister, written for this project:
// the processing resources are built in, so registering a plugin does nothing.
package gate;

import gate.util.GateException;

import java.net.URL;

public class CreoleRegister {

  public void registerDirectories(URL url) throws GateException {
  }
}
