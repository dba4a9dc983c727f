// Stand-in for Mimir's gate.mimir.index.IndexException, written for this
// project from its own calls (no Mimir code or artifact used).
package gate.mimir.index;

public class IndexException extends Exception {

  public IndexException(Throwable cause) {
    super(cause);
  }
}
