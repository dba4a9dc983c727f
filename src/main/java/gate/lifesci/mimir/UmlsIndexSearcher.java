/*
 * Expands a set of keywords through the UMLS concept hierarchy. Keywords are matched in a Mimir
 * index whose document ids map, by position, to concept ids read from docIdToDocTitleMap.obj at
 * construction. Those concepts are sent as SPARQL queries to a Sesame HTTP repository to gather
 * their narrower "isa" concepts. The resulting concept ids are then looked up again in the index
 * through ConceptId queries to collect annotated texts. mergeUmlsResults drives this chain and
 * adds the texts it finds to the caller's keyword set, and shutdown closes the index.
 */
package gate.lifesci.mimir;

import gate.lifesci.Constants;
import gate.mimir.index.IndexException;
import gate.mimir.search.QueryEngine;
import gate.mimir.search.query.Binding;
import gate.mimir.search.query.OrQuery;
import gate.mimir.search.query.QueryExecutor;
import gate.mimir.search.query.QueryNode;
import gate.mimir.search.query.TermQuery;
import gate.mimir.search.query.parser.ParseException;
import gate.mimir.search.query.parser.QueryParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.http.HTTPRepository;

/**
 * Sends queries to a given Mimir index for returning the set of most relevant combination. 
 * 
 */
public class UmlsIndexSearcher {
  private QueryEngine queryEngine;
  
  /**
   * Position i holds the concept id of index document i, so the file's non-blank lines must be in
   * document-id order.
   */
  private List<String> conceptIds = new ArrayList<String>();
  
  public UmlsIndexSearcher(File indexDir) throws IndexException {
    queryEngine = new QueryEngine(indexDir);
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(new File(indexDir, "docIdToDocTitleMap.obj")));
      String line = br.readLine();
      int counter = 0;
      while(line != null) {
        if(line.trim().length() == 0) {
          line = br.readLine();
          continue;
        }
        // Keeps the text before the first '.', so "C0001.xml" gives "C0001"; a line with no '.'
        // makes substring throw.
        conceptIds.add(line.substring(0, line.indexOf('.')));
        line = br.readLine();
        counter++;
      }
      System.out.println("Entries added:"+counter);
    } catch (FileNotFoundException e) {
      throw new IndexException(e);
    } catch (IOException e) {
      throw new IndexException(e);
    } finally {
      //cleanup
      if(br != null) {
        try {
          br.close();
        } catch (IOException e) {
          throw new IndexException(e);
        }
      }
    }
  }
  
  public void mergeUmlsResults(Set<String> keywords) {
    try {
      // Shadows the field: this local holds only the concepts matched by the keywords.
      Set<String> conceptIds = getConceptIds(keywords);
      Repository myRepository = new HTTPRepository(Constants.SESAME_SERVER, Constants.REPOSITORY_ID);
      //if authentication is required set it here.
      String username = System.getProperty("bk.endpoint.username");
      String password = System.getProperty("bk.endpoint.password");
      // Credentials are applied only when both system properties are set.
      if(username != null && password != null) {
        ((HTTPRepository)myRepository).setUsernameAndPassword(username, password);
      }
      RepositoryConnection connection = myRepository.getConnection();
      connection.setAutoCommit(false);
      Set<String> allConcepts = new HashSet<String>();
      for (String concept : conceptIds) {
        // Skips a concept already gathered as a sub-concept of an earlier one, which avoids a
        // repeated SPARQL query.
        if(allConcepts.contains(concept)) {
          continue;
        }
        allConcepts.addAll(getSubConcepts(concept, new HashSet<String>(), connection));
      }
      connection.close();
      if (!allConcepts.isEmpty()) {
        // Mutates the argument: the caller's set gains the expanded keywords in place.
        keywords.addAll(getKeywords(allConcepts));
      }
    } catch (IOException e) {
      // Each checked failure is wrapped in RuntimeException, so callers need no throws clause.
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    } catch (RepositoryException e) {
      throw new RuntimeException(e);
    } catch (QueryEvaluationException e) {
      throw new RuntimeException(e);
    } catch (MalformedQueryException e) {
      throw new RuntimeException(e);
    } catch (IndexException e) {
      throw new RuntimeException(e);
    }
  }
  
    /**
     * Returns the concept plus its transitively narrower concepts that have an "isa" relation from
     * one of the listed data sources; the concept is also recorded in recursedConcepts. Result
     * URIs are cut down to their last path segment, the bare concept id.
     */
    public Set<String> getSubConcepts(String concept,
            Set<String> recursedConcepts, RepositoryConnection connection)
            throws QueryEvaluationException, RepositoryException,
            MalformedQueryException {
        Set<String> toReturn = new HashSet<String>();
        toReturn.add(concept);

        recursedConcepts.add(concept);
        String query = "PREFIX skos: <http://www.w3.org/2004/02/skos/core#>\n"
                + "select distinct ?subconcept where {\n"
                + "<http://linkedlifedata.com/resource/umls/id/"
                + concept
                + "> skos:narrowerTransitive ?subconcept.\n"
                + "?subconcept <http://linkedlifedata.com/resource/umls/relation> ?sv.\n"
                + "?sv <http://linkedlifedata.com/resource/umls/relationQualifier> \"isa\".\n"
                + "?sv <http://linkedlifedata.com/resource/umls/relationDatasource> ?sd .\n"
                + "filter((?sd = 'SNOMEDCT_2009_07_31' || ?sd = 'FMA2_0'"
                + " || ?sd = 'ICD10AE_1998' || ?sd = 'ICD10_1998' ||"
                + " ?sd = 'ICPC2ICD10ENG_200412' || ?sd = 'MTHICPC2ICD107B_0412'"
                + " || ?sd = 'MTHICPC2ICD10AE_0412' || ?sd = 'NCI2009_04D'))\n"
                + "}";
        TupleQueryResult result = connection.prepareTupleQuery(
                QueryLanguage.SPARQL, query).evaluate();
        Set<String> resultSet = new HashSet<String>();
        while (result.hasNext()) {
            BindingSet bset = result.next();
            String conceptId = bset.getValue("subconcept").stringValue();
            conceptId = conceptId.substring(conceptId.lastIndexOf("/") + 1);
            resultSet.add(conceptId);
        }
        result.close();
        toReturn.addAll(resultSet);
        return toReturn;
    }
  
  public void shutdown() {
    if(this.queryEngine != null) {
      this.queryEngine.close();
      this.queryEngine = null;
    }
  }
  
  public Set<String> getConceptIds(Set<String> keywords) throws IOException, ParseException {
    //first prepare the query
    List<QueryNode> queryNodes = new ArrayList<QueryNode>();
    for(String k : keywords) {
      // Removes every "root:" occurrence, so "root:heart" searches for "heart".
      String kword = k.replaceAll("root:", "");
      queryNodes.add(new TermQuery("string", kword));
    }
    QueryNode topQueryNode = null;
    // A single keyword is queried directly; several are combined in an OrQuery so that one pass
    // returns documents matching any of them.
    if(queryNodes.size() != 1) {
      topQueryNode = new OrQuery(queryNodes.toArray(new QueryNode[0]));
    } else {
      topQueryNode = queryNodes.get(0);
    }
    QueryExecutor executor = topQueryNode.getQueryExecutor(queryEngine);
    int resultDocId = executor.nextDocument(-1);
    Set<String> toReturn = new HashSet<String>();
    while (resultDocId != -1) {
      // The document id is used as an index into conceptIds to give the concept id.
      toReturn.add(conceptIds.get(resultDocId));
      resultDocId = executor.nextDocument(-1);
    }
    executor.close();
    return toReturn;
  }
   
  /**
   * Convenience overload that wraps one keyword in a set.
   */
  public Set<String> getConceptIds(String keyword) throws IOException, ParseException {
    Set<String> keywords = new HashSet<String>();
    keywords.add(keyword);
    return getConceptIds(keywords);
  }
  
  public Set<String> getKeywords(Set<String> conceptIds) throws IOException, ParseException, IndexException {
    List<String> queries = new ArrayList<String>();
    String query = "";
    Iterator<String> conceptIter = conceptIds.iterator();
    int i = 0;
    while(conceptIter.hasNext()) {
      if(query.length() > 0) {
        query+=" OR ";
      }
      query+= "ConceptId:"+ conceptIter.next();
      // Closes a batch after index 500, after each further multiple of 500, and at the last
      // element, so the first batch holds 501 ids and later ones 500. With three ids, a single
      // query "ConceptId:a OR ConceptId:b OR ConceptId:c" is built.
      if((i != 0 && i % 500 == 0) || i == conceptIds.size() - 1 ) {
        queries.add(query);
        query= "";
      }
      i++;
    }
    Set<String> toReturn = new HashSet<String>();
    for(String aQuery : queries) {  
      QueryNode topQueryNode = QueryParser.parse(aQuery);
      QueryExecutor executor = topQueryNode.getQueryExecutor(queryEngine);
      int resultDocId = executor.nextDocument(-1);
      while (resultDocId != -1) {
        // Walks every hit within the current document before moving to the next document.
        Binding binding = executor.nextHit();
        while(binding != null) {
          String text = getText(binding);
          // Keeps lowercased texts that are not stop words, have at least 4 characters and have at
          // most 3 space-separated words: "Heart attack" is kept as "heart attack", while "of" is
          // dropped.
          if(!Constants.stopWords.contains(text.toLowerCase()) && text.length() >= 4 && text.split("[ ]+").length <= 3) {
            toReturn.add(text.toLowerCase());
          }
          //get the next hit for the current doc
          binding = executor.nextHit();
        }
        //get the next document
        resultDocId = executor.nextDocument(-1);
      }
      executor.close();
    }
    return toReturn;
  }
  
  private String getText(Binding hit) throws IndexException {
    // Row 0 holds the tokens and row 1 the spacing after each token; interleaving them rebuilds
    // the hit's surface text, and trim removes the outer whitespace.
    String[][] tokensAndSpaces = queryEngine.getHitText(hit);
    StringBuffer buff = new StringBuffer();
    for(int i = 0; i < tokensAndSpaces[0].length; i++) {
      buff.append(tokensAndSpaces[0][i]).
      append(tokensAndSpaces[1][i]);
    }
    return buff.toString().trim();
  }
 
}
