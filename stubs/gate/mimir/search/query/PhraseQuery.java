// Stand-in query node (phrases) for the Mimir query language, written for
// this project from its own calls (no Mimir code or artifact used).
package gate.mimir.search.query;

import gate.mimir.search.QueryEngine;

/** Consecutive tokens whose terms in the named index are the given ones. */
public class PhraseQuery implements QueryNode {

  private String indexName;

  private String[] terms;

  public PhraseQuery(String indexName, String[] terms) {
    this.indexName = indexName;
    this.terms = terms;
  }

  public QueryExecutor getQueryExecutor(QueryEngine engine) {
    return new QueryExecutor(engine, engine.getHits(indexName, terms));
  }
}
