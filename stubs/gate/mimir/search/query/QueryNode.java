// Stand-in for Mimir's gate.mimir.search.query.QueryNode, written for this
// project from its own calls (no Mimir code or artifact used).
package gate.mimir.search.query;

import gate.mimir.search.QueryEngine;

public interface QueryNode {

  QueryExecutor getQueryExecutor(QueryEngine engine);
}
