// Stand-in for Mimir's gate.mimir.search.query.QueryExecutor, written for
// this project from its own calls (no Mimir code or artifact used).
package gate.mimir.search.query;

import gate.mimir.search.QueryEngine;

import java.util.List;

/** Walks the hits of a query (sorted by document), document by document. */
public class QueryExecutor {

  private QueryEngine engine;

  private List<Binding> hits;

  private int next = 0;

  private int currentDoc = -1;

  public QueryExecutor(QueryEngine engine, List<Binding> hits) {
    this.engine = engine;
    this.hits = hits;
  }

  /**
   * Moves to the next matching document after both the given id and the
   * current document; -1 when there is none.
   */
  public int nextDocument(int greaterThan) {
    int after = Math.max(greaterThan, currentDoc);
    while(next < hits.size() && hits.get(next).getDocumentId() <= after) {
      next++;
    }
    currentDoc = next < hits.size() ? hits.get(next).getDocumentId() : -1;
    return currentDoc;
  }

  /** The next hit in the current document, or null. */
  public Binding nextHit() {
    if(next < hits.size() && hits.get(next).getDocumentId() == currentDoc) {
      return hits.get(next++);
    }
    return null;
  }

  public QueryEngine getQueryEngine() {
    return engine;
  }

  public void close() {
    hits = null;
  }
}
