// Stand-in for Mimir's gate.mimir.search.query.TermQuery, written for this
// project from its own calls (no Mimir code or artifact used).
package gate.mimir.search.query;

import gate.mimir.search.QueryEngine;

/** Tokens whose term in the named index is the whole given term. */
public class TermQuery implements QueryNode {

  private String indexName;

  private String term;

  public TermQuery(String indexName, String term) {
    this.indexName = indexName;
    this.term = term;
  }

  public QueryExecutor getQueryExecutor(QueryEngine engine) {
    return new QueryExecutor(engine, engine.getHits(indexName,
            new String[] { term }));
  }
}
