package gate.lifesci.scoring;

import gate.lifesci.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.http.HTTPRepository;

/**
 * Knowledge taken from the background-knowledge SPARQL repository: the
 * values of the bound variables of each result row of the queries. Only
 * plain values are kept, so that XStream can store it.
 */
public abstract class SPARQLBackgroundKnowledge {

  public boolean searchInRif;

  public String[] queries;

  public Map<String, String> metadata = new HashMap<String, String>();

  /** labels of the bound variables, in the same order */
  public String[] labels;

  public String[] boundVariables;

  /** one row per query result, the values of boundVariables (null where unbound) */
  public List<String[]> rows = new ArrayList<String[]>();

  protected void retrieveData() throws RepositoryException,
      QueryEvaluationException, MalformedQueryException {
    HTTPRepository repository = new HTTPRepository(Constants.SESAME_SERVER,
        Constants.REPOSITORY_ID);
    String username = System.getProperty("bk.endpoint.username");
    String password = System.getProperty("bk.endpoint.password");
    if(username != null && password != null) {
      repository.setUsernameAndPassword(username, password);
    }
    RepositoryConnection connection = repository.getConnection();
    try {
      for(String query : queries) {
        TupleQueryResult result = connection.prepareTupleQuery(
            QueryLanguage.SPARQL, query).evaluate();
        try {
          while(result.hasNext()) {
            BindingSet bindings = result.next();
            String[] row = new String[boundVariables.length];
            for(int i = 0; i < boundVariables.length; i++) {
              Value value = bindings.getValue(boundVariables[i]);
              row[i] = value == null ? null : value.stringValue();
            }
            rows.add(row);
          }
        } finally {
          result.close();
        }
      }
    } finally {
      connection.close();
      repository.shutDown();
    }
  }
}
