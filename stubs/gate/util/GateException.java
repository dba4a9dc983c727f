// Stand-in for GATE's gate.util.GateException, written for this project.
package gate.util;

public class GateException extends Exception {

  public GateException() {
  }

  public GateException(String message) {
    super(message);
  }

  public GateException(Throwable cause) {
    super(cause);
  }
}
