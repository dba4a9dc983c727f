/*
 * Ranks words that occur alongside a given term, using tf-idf over one merged document. The
 * keyword searcher finds the documents that contain the term, and the Mimir index supplies their
 * tokens. Lowercase counts across those documents act as one large document for term frequency.
 * The document count read at construction, together with per-term document counts from the index,
 * gives the inverse document frequency. The best-scoring terms are held in a sorted set, then any
 * term containing an already chosen term is dropped until topN remain.
 */
package gate.lifesci.mimir;

import gate.lifesci.Constants;
import gate.mimir.index.IndexException;
import gate.mimir.search.QueryEngine;
import gate.mimir.search.query.QueryExecutor;
import gate.mimir.search.query.QueryNode;
import gate.mimir.search.query.TermQuery;
import gate.mimir.search.query.parser.ParseException;
import gate.util.GateException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Sends queries to a given Mimir index for returning the set of most relevant combination. 
 * 
 */
public class TermsIndexSearcher {
  
  /**
   * Also serves token lookup and per-term document counts; it is null after shutdown.
   */
  private CustomQueryEngine queryEngine;
  private MimirSearcher keywordSearcher;
  /**
   * Number of non-blank lines in docIdToDocTitleMap.obj, used as the document total in idf.
   */
  int totalDocuments;
  
  public TermsIndexSearcher(File indexDir, MimirSearcher keywordSearcher) throws IndexException {
    queryEngine = new CustomQueryEngine(indexDir);
    //get the keyword searcher
    this.keywordSearcher = keywordSearcher;
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(new File(indexDir, "docIdToDocTitleMap.obj")));
      String line = br.readLine();
      totalDocuments = 0;
      while(line != null) {
        if(line.trim().length() == 0) {
          line = br.readLine();
          continue;
        }
        totalDocuments++;
        line = br.readLine();
      }
      System.out.println("Total documents found:"+totalDocuments);
    } catch (FileNotFoundException e) {
      // The engine was opened before the file was read, so it is closed before the read failure is
      // rethrown.
      queryEngine.close();
      throw new IndexException(e);
    } catch (IOException e) {
      queryEngine.close();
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
  
  private int getNumberOfDocumentsIndexed() {
    return totalDocuments;
  }
  
  private List<Integer> docsWithTerm(String term) throws IOException, GateException, IndexException, ParseException {
    HashSet<String> keywords = new HashSet<String>();
    keywords.add(term);
    return keywordSearcher.getMatchingDocumentIds(keywords, Constants.ALL_RESULTS, 0L, false);
  }
  
  private int getNoOfDocsWithTerm(String term) throws IOException {
    // Matches the term against the "string" feature of the index; the loop counts each document
    // the executor returns.
    QueryNode topQueryNode = new TermQuery("string", term);
    QueryExecutor executor = topQueryNode.getQueryExecutor(queryEngine);
    int resultDocId = executor.nextDocument(-1);
    int counter = 0;
    while (resultDocId != -1) {
      counter++;
      resultDocId = executor.nextDocument(-1);
    }
    executor.close();
    return counter;
  }
  
  private Map<String, Integer> getTermsWithFreqs(List<Integer> documentIds) throws IOException, IndexException {
    Map<String, Integer> toReturn = new HashMap<String, Integer>();
    for(Integer docId : documentIds) {
      String[] tokens = queryEngine.getTokens(docId);
      for(String text : tokens) {
        // Keys are lowercased, so "Gene" and "gene" share one count, and a token repeated within
        // or across documents adds to it.
        Integer freq = toReturn.get(text.toLowerCase());
        if(freq == null) {
          toReturn.put(text.toLowerCase(), 1);
        } else {
          toReturn.put(text.toLowerCase(), freq.intValue() + 1);
        }
      }
    }
    return toReturn;
  }
  
  public List<String> getTerms(String term, int topN) throws IOException, IndexException, ParseException, GateException {
    List<String> toReturn = new ArrayList<String>();
    //get the list of all the documents that match the term
    List<Integer> docIdsWithTheTerm = docsWithTerm(term);
    //get the map of all the terms in the documents with the frequencies <term, freq>
    Map<String, Integer> allTermsWithFreqs = getTermsWithFreqs(docIdsWithTheTerm);
    //get the size of the bigger document made up of all the documents that have the term.
    int noOfTermsInTheBigDocument = 0;
    // Sum of all counts, i.e. the total token count of the merged documents and the tf
    // denominator.
    for(String aTerm : allTermsWithFreqs.keySet()) {
      noOfTermsInTheBigDocument+=  allTermsWithFreqs.get(aTerm);
    }
    // Highest score comes first; ties are ordered by term, so distinct terms with equal scores
    // both stay in the set.
    SortedSet<Score> scores = new TreeSet<Score>(new Comparator<Score>() {
      @Override
      public int compare(Score o1, Score o2) {
        if(o1.score < o2.score) {
          return 1;
        } else if(o1.score > o2.score) {
          return -1;
        }
        return o1.term.compareTo(o2.term);
      }
    });
    //iterate through all the terms and add to the scores set by calculating tf-idf
    for(String aTerm : allTermsWithFreqs.keySet()) {
      int noOfTimesATermAppearsInTheBigDocument = allTermsWithFreqs.get(aTerm);
      double tf = (double)noOfTimesATermAppearsInTheBigDocument / noOfTermsInTheBigDocument;
      int noOfDocsForTerm = getNoOfDocsWithTerm(aTerm);
      // A plain ratio without a logarithm. Example: 5 occurrences among 100 merged tokens give tf
      // 0.05; 1000 indexed documents with 10 containing the term give idf 100, so tf-idf is 5.0.
      double idf = (double)getNumberOfDocumentsIndexed() / noOfDocsForTerm;
      double tfidf = tf * idf;
      // Once the set holds topN*3 entries, its lowest-scoring entry is removed if the new score
      // beats it; the new score is added afterwards either way.
      if(scores.size() >= topN*3) {
        Score s = scores.last();
        if(s.score < tfidf) {
          scores.remove(s);
        }
      }
      Score s = new Score();
      s.term = aTerm;
      s.score = tfidf;
      scores.add(s);
    }
    //filter out the similar words
    for(Score s : scores) {
      //then check if any of the added terms forms a sub string of the current term.
      boolean doProcess = true;
      for(String addedTerm : toReturn) {
        // Skips terms that contain a chosen one, so once "cancer" is chosen "cancers" is skipped;
        // because scores are visited best first, the higher-scoring form wins.
        if(s.term.indexOf(addedTerm) >= 0) {
          doProcess = false;
          break;
        }
      }
      if(doProcess) {
        toReturn.add(s.term);
        // Fewer than topN terms are returned when the filtered set runs out first.
        if(toReturn.size() == topN) {
          break;
        }
      }
    }
    return toReturn;
  }
  
  /**
   * A second call does nothing because the field is nulled.
   */
  public void shutdown() {
    if(this.queryEngine != null) {
      this.queryEngine.close();
      this.queryEngine = null;
    }
  }
  
  class Score {
    String term;
    double score;
  }
  
  /**
   * Exposes the tokens of an indexed document by id, which are used to count term frequencies.
   */
  class CustomQueryEngine extends QueryEngine {
    public CustomQueryEngine(File indexDir) throws IndexException {
      super(indexDir);
    }
    public String[] getTokens(int documentID) throws IndexException {
      return super.getDocument(documentID).getTokens();
    }
  }

  
}
