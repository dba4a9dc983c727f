// Stand-in for Mimir's gate.mimir.search.query.Binding, written for this
// project from its own calls (no Mimir code or artifact used).
package gate.mimir.search.query;

/** One hit: a run of tokens in a document. */
public class Binding implements Comparable<Binding> {

  private int documentId;

  private int termPosition;

  private int length;

  public Binding(int documentId, int termPosition, int length) {
    this.documentId = documentId;
    this.termPosition = termPosition;
    this.length = length;
  }

  public int getDocumentId() {
    return documentId;
  }

  public int getTermPosition() {
    return termPosition;
  }

  public int getLength() {
    return length;
  }

  /** Document, then position, then length. */
  public int compareTo(Binding other) {
    if(documentId != other.documentId) {
      return documentId < other.documentId ? -1 : 1;
    }
    if(termPosition != other.termPosition) {
      return termPosition < other.termPosition ? -1 : 1;
    }
    return length - other.length;
  }
}
