// Stand-in for GATE's gate.CorpusController, written for this project:
// a saved application (see gate.util.persistence.PersistenceManager).
package gate;

import gate.util.GateException;

public interface CorpusController extends Resource {

  void setCorpus(Corpus corpus);

  void execute() throws GateException;
}
