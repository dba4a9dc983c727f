// Stand-in for Mimir's gate.mimir.search.query.OrQuery, written for this
// project from its own calls (no Mimir code or artifact used).
package gate.mimir.search.query;

import gate.mimir.search.QueryEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The hits of any of its children, merged. */
public class OrQuery implements QueryNode {

  private QueryNode[] nodes;

  public OrQuery(QueryNode... nodes) {
    this.nodes = nodes;
  }

  public QueryExecutor getQueryExecutor(QueryEngine engine) {
    List<Binding> all = new ArrayList<Binding>();
    for(QueryNode node : nodes) {
      QueryExecutor executor = node.getQueryExecutor(engine);
      while(executor.nextDocument(-1) != -1) {
        Binding hit = executor.nextHit();
        while(hit != null) {
          all.add(hit);
          hit = executor.nextHit();
        }
      }
      executor.close();
    }
    Collections.sort(all);
    List<Binding> hits = new ArrayList<Binding>();
    for(Binding hit : all) {
      if(hits.isEmpty() || hits.get(hits.size() - 1).compareTo(hit) != 0) {
        hits.add(hit);
      }
    }
    return new QueryExecutor(engine, hits);
  }
}
