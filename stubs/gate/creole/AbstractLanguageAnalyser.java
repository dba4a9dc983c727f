// Stand-in for GATE's gate.creole.AbstractLanguageAnalyser, written for this
// project: a processing resource run over one document.
package gate.creole;

import gate.Document;
import gate.Resource;
import gate.util.GateException;

public abstract class AbstractLanguageAnalyser implements Resource {

  protected Document document;

  public void setDocument(Document document) {
    this.document = document;
  }

  public abstract void execute() throws GateException;
}
