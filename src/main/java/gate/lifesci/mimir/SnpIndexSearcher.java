/*
 * Opens a Mimir query engine and reads docIdToDocTitleMap.obj as text, so that the i-th non-blank
 * line's prefix before its first '.' becomes the gene id of document i. search runs a "string:"
 * query for a keyword and maps every matching document back to its gene id. shutdown releases the
 * engine.
 */
package gate.lifesci.mimir;

import gate.mimir.index.IndexException;
import gate.mimir.search.QueryEngine;
import gate.mimir.search.query.QueryExecutor;
import gate.mimir.search.query.QueryNode;
import gate.mimir.search.query.parser.ParseException;
import gate.mimir.search.query.parser.QueryParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SnpIndexSearcher {
  
  private QueryEngine queryEngine;
  
  /**
   * Index equals document id; duplicate gene ids are kept so positions stay aligned.
   */
  private List<String> geneIds = new ArrayList<String>();
  
  public SnpIndexSearcher(File indexDir) throws IndexException{
    queryEngine = new QueryEngine(indexDir);
    // Read the gene ids from the document titles
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(new File(indexDir, "docIdToDocTitleMap.obj")));

      String line = br.readLine();
      int counter = 0;
      while(line != null){
        if(line.trim().length() == 0){
          line = br.readLine();
          continue;
        }
        // Each non-blank line must contain a '.'.
        geneIds.add(line.substring(0,line.indexOf('.')));
        line = br.readLine();
        counter++;
      }
      System.out.println("Number of documents found in the index:" + counter);
    }catch (FileNotFoundException e) {
      // The engine is closed before rethrowing because a failed constructor returns no object
      // whose shutdown could be called.
      queryEngine.close();
      throw new IndexException(e);
    }catch (IOException e) {
      queryEngine.close();
      throw new IndexException(e);
    }finally{
      if(br != null){
        try {
          br.close();
        } catch (IOException e) {
          throw new IndexException(e);
        }
      }
    }    
  }
  
  /** Shut down the search engine. */
  public void shutdown() {
    if(queryEngine != null) {
      queryEngine.close();
      queryEngine = null;
    }
  }
  
  public Set<String> search(String keyword) throws IOException, ParseException {
    // The keyword is inserted unescaped, so any query syntax in it is interpreted by the parser.
    String query = "string:" + keyword;
    
    // Build the query
    QueryNode topQueryNode = QueryParser.parse(query);
  
    // Get the executor
    QueryExecutor executor = topQueryNode.getQueryExecutor(queryEngine);

    Set<String> toReturn = new HashSet<String>();

    int resultDocId = executor.nextDocument(-1);
    while(resultDocId != -1){
      // The set merges documents that share a gene id.
      toReturn.add(geneIds.get(resultDocId));
      resultDocId = executor.nextDocument(-1);
    }
    executor.close();
    return toReturn;
  }
}
