/*
 * Opens a Mimir query engine on an index directory and reads docIdToDocTitleMap.obj as text,
 * treating its non-blank lines in order as document ids 0, 1, 2 and so on. Each line yields a gene
 * id (before the first '.') and a PubMed id (the next dot-delimited piece); these feed the
 * gene-to-documents map and the per-document PubMed list used for date filtering through
 * Utils.shouldConsider. Search methods turn a keyword set, optionally expanded by
 * Constants.umlsIndexSearcher, into one query via createQuery. Gene-restricted searches then walk
 * the sorted candidate ids against the executor's documents, and close the executor when they
 * return normally. shutdown is meant to be the final call.
 */
package gate.lifesci.mimir;

import gate.lifesci.Constants;
import gate.lifesci.Utils;
import gate.mimir.index.IndexException;
import gate.mimir.search.QueryEngine;
import gate.mimir.search.query.Binding;
import gate.mimir.search.query.OrQuery;
import gate.mimir.search.query.QueryExecutor;
import gate.mimir.search.query.QueryNode;
import gate.mimir.search.query.parser.ParseException;
import gate.mimir.search.query.parser.QueryParser;
import gate.util.GateException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class to wrap the actual Mimir search in a nice simple
 * method call.
 */
public class MimirSearcher {

  /**
   * Engine over the index; shutdown sets it to null, so a repeated shutdown does nothing.
   */
  private QueryEngine queryEngine;

  /**
   * Gene id to the document ids listed for it, e.g. lines "123.456.x" and "123.789.y" at positions
   * 0 and 1 give 123 -> {0, 1}.
   */
  private Map<String, Set<Integer>> geneIdToDocIds = new HashMap<String, Set<Integer>>();

  /**
   * Index i holds the PubMed id of document i, so pubmedIds.get(docId) relies on the file's
   * non-blank line order matching the engine's document ids.
   */
  private List<String> pubmedIds = new ArrayList<String>();

  /**
   * Create a new index searcher for the index at the
   * given location.
   * 
   * @param indexDir the Mimir index directory.
   * @throws IndexException if there's something wrong with the index.
   */
  public MimirSearcher(File indexDir) throws IndexException {
    queryEngine = new QueryEngine(indexDir);
    BufferedReader br = null;
    try {
      // Despite the .obj suffix the file is read line by line as plain text.
      br = new BufferedReader(new FileReader(new File(indexDir, "docIdToDocTitleMap.obj")));

      String line = br.readLine();
      int counter = 0; 
      while(line != null){
        // Blank lines are skipped before counter increments, so they use up no document id.
        if(line.trim().length() == 0){
          line = br.readLine();
          continue;
        }
        // Each line needs at least two dots; e.g. "5468.12345678.xml" gives gene id "5468" and
        // PubMed id "12345678". The interned PubMed strings let repeated ids share one instance.
        int index = line.indexOf(".");
        String geneId = line.substring(0,index);
        String pubmedid = line.substring(index+1, line.indexOf('.', index+1)).intern();
        pubmedIds.add(pubmedid);
        Set<Integer> ids = geneIdToDocIds.get(geneId);
        if(ids == null){
          ids = new HashSet<Integer>();
          geneIdToDocIds.put(geneId, ids);
        }
        ids.add(counter);
        line = br.readLine();
        counter++;
      }
      System.out.println("No of documents in the index:" + counter);
    }catch (FileNotFoundException e) {
      throw new IndexException(e);
    }catch (IOException e) {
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
  
  /**
   * Union of the document ids of the given genes, ascending because of the TreeSet; unknown gene
   * ids are ignored and an empty input gives an empty set.
   */
  public Set<Integer> getIndexedDocIds(Set<String> geneIds){
    Set<Integer> ids = new TreeSet<Integer>();
    
    for(String gid : geneIds){
      Set<Integer> geneDocIds = geneIdToDocIds.get(gid);
      if(geneDocIds == null){
        continue;
      }
      ids.addAll(geneDocIds);
    }
    return ids;
  }
  
  /**
   * Search the index for a given set of keywords, restricting the results to
   * the documents indexed for the given gene ids.
   * 
   * @param keywords set of keywords to be used for search
   * @param geneIds a set of ncbi gene ids.
   * @return a set of DocumentHit instances, one for each matching document.
   */
  public Set<DocumentHit> search(Set<String> keywords, Set<String> geneIds, int allOrBeforeOrAfter, long date, boolean useUmlsExpansion)
          throws IOException, ParseException, IndexException, GateException {
    
    // Works on a copy so UMLS expansion cannot change the caller's keyword set.
    Set<String> keywordsToUse = new HashSet<String>(keywords);    
    
    if(useUmlsExpansion){
      Constants.umlsIndexSearcher.mergeUmlsResults(keywordsToUse);
    }
    
    QueryNode topQueryNode = createQuery(keywordsToUse);

    // Get the executor
    QueryExecutor executor = topQueryNode.getQueryExecutor(queryEngine);   

    // Ascending order is required by the merge below, because each nextDocument call only moves
    // forward.
    Set<Integer> ids = new TreeSet<Integer>();
    for(String gid : geneIds){
      Set<Integer> geneDocIds = geneIdToDocIds.get(gid);
      if(geneDocIds == null){
        continue;
      }
      ids.addAll(geneDocIds);
    }

    Set<DocumentHit> toReturn = new HashSet<DocumentHit>();

    // Merges sorted candidates with the executor: nextDocument(docId-1) gives the first match at
    // or after docId. For candidates {3,7,9} with matches at 5 and 9, 3 gets 5 and is skipped, 7
    // gets 9 and is skipped, 9 equals 9 and is a hit without another call.
    int resultDocId = -1;
    for(Integer docId : ids){
      // A candidate below the executor's current document cannot match, because the executor
      // already passed it.
      if(docId < resultDocId){
        continue;
      }
      if(docId != resultDocId){
        resultDocId = executor.nextDocument(docId-1);
      }
      if(docId == resultDocId){
        // ALL_RESULTS bypasses the PubMed date check; otherwise shouldConsider decides using the
        // document's PubMed id and the date.
        if(allOrBeforeOrAfter == Constants.ALL_RESULTS || Utils.shouldConsider(pubmedIds.get(resultDocId), allOrBeforeOrAfter, date)){

          String docTitle = executor.getQueryEngine().getDocumentTitle(resultDocId);
          // Gather up the documents and matches
          List<Binding> bindings = new ArrayList<Binding>();
          Set<String> uniqueMatches = new HashSet<String>(); 
          // Get hits until there are no more
          Binding binding = executor.nextHit();
          // Drains every hit in the current document; lower-casing makes "P53" and "p53" count
          // once in uniqueMatches.
          while(binding != null) {
            bindings.add(binding);      
            uniqueMatches.add(getText(binding).toLowerCase());
            binding = executor.nextHit();
          }

          // Render document
          StringBuffer documentText = new StringBuffer();

          // These metadata fields come from the index's document-feature config and are cast to
          // String.
          String articleTitle = (String) executor.getQueryEngine().getDocumentMetadataField(
                  docId,"pubmed-title");

          String geneName = (String) executor.getQueryEngine().getDocumentMetadataField(
                  docId,"gene-name");

          // The collected bindings are passed so the rendered text can mark the matches.
          executor.getQueryEngine().renderDocument(docId, bindings, documentText);

          toReturn.add(new DocumentHit(docId, docTitle, documentText.toString(), uniqueMatches, articleTitle, geneName));
        }
      }
    }
    // Closed only on the normal path; an exception above leaves it open.
    executor.close();
    return toReturn;
  }
  
  /**
   * Not restricted by gene: each nextDocument(-1) call returns the next matching document across
   * the whole index until -1, so ids come back in executor order.
   */
  public List<Integer> getMatchingDocumentIds(Set<String> keywords, 
          int allOrBeforeOrAfter, long date, boolean useUmlsKeywordExpansion)
  throws IOException,ParseException, IndexException, GateException {
   
    Set<String> keywordsToUse = new HashSet<String>(keywords);    
    
    if(useUmlsKeywordExpansion){
      Constants.umlsIndexSearcher.mergeUmlsResults(keywordsToUse);
    }
    
    // Build the query
    QueryNode topQueryNode = createQuery(keywordsToUse);

    // Get the executor
    QueryExecutor executor = topQueryNode.getQueryExecutor(queryEngine);    

    List<Integer> toReturn = new ArrayList<Integer>();
    
    int resultDocId = executor.nextDocument(-1);
    while(resultDocId != -1){
      if(allOrBeforeOrAfter != Constants.ALL_RESULTS) {
        if(Utils.shouldConsider(pubmedIds.get(resultDocId), allOrBeforeOrAfter, date)){
          toReturn.add(resultDocId);
        }
      }else{
        toReturn.add(resultDocId);
      }
      resultDocId = executor.nextDocument(-1);
    }
    executor.close();
    return toReturn;
  }
  
  /**
   * Runs the same gene-restricted merge as search but keeps only the lower-cased hit texts,
   * combined across all matching documents.
   */
  public Set<String> getUniqueHitTexts(Set<String> keywords, Set<String> geneIds, int allOrBeforeOrAfter, long date, boolean useUmlsKeywordExpansion)
          throws IOException, ParseException, IndexException, GateException {
    Set<String> keywordsToUse = new HashSet<String>(keywords);    
    
    if(useUmlsKeywordExpansion){
      Constants.umlsIndexSearcher.mergeUmlsResults(keywordsToUse);
    }
    QueryNode topQueryNode = createQuery(keywordsToUse);

    // Get the executor
    QueryExecutor executor = topQueryNode.getQueryExecutor(queryEngine);

    Set<Integer> ids = new TreeSet<Integer>();
    for (String gid : geneIds) {
      Set<Integer> geneDocIds = geneIdToDocIds.get(gid);
      if (geneDocIds == null) {
        continue;
      }
      ids.addAll(geneDocIds);
    }

    Set<String> toReturn = new HashSet<String>();

    int resultDocId = -1;
    for (Integer docId : ids) {
      if (docId < resultDocId) {
        continue;
      }
      if (docId != resultDocId) {
        resultDocId = executor.nextDocument(docId - 1);
      }
      if (docId == resultDocId) {
        if (allOrBeforeOrAfter == Constants.ALL_RESULTS
                || Utils.shouldConsider(pubmedIds.get(resultDocId),allOrBeforeOrAfter, date)) {
          // Gather up the documents and matches
          List<Binding> bindings = new ArrayList<Binding>();
          // Get hits until there are no more
          Binding binding = executor.nextHit();
          while(binding != null) {
            bindings.add(binding);      
            toReturn.add(getText(binding).toLowerCase());
            binding = executor.nextHit();
          }          
        }
      }
    }
    executor.close();
    return toReturn;
  }

  /**
   * Builds one query node per non-blank keyword. Keywords without ':' are escaped and wrapped as a
   * quoted phrase, e.g. "p53" becomes ("p53"). Keywords with ':' after the first character go to
   * the parser unchanged, e.g. "root:gene".
   */
  public QueryNode createQuery(Set<String> keywords){
    List<QueryNode> queryNodes = new ArrayList<QueryNode>();
    
    String keyword;
    for(Iterator<String> kIter = keywords.iterator();kIter.hasNext();){    
      keyword = kIter.next();
      if(keyword.trim().length() == 0){
        continue;      
      } 

      QueryNode aQueryNode = null;
      
      // A keyword starting with ':' is not escaped here, yet fails the > 0 test below and is still
      // quoted.
      if(keyword.indexOf(':') < 0){
        keyword = escape(keyword);
      }
      
      // Escaping can leave only spaces, e.g. "--" becomes "  ", which is then dropped.
      if(keyword.trim().length() == 0){
        continue;
      }

      String query = null;
      if(keyword.indexOf(':') > 0){
        query = keyword;
      }else{
        query = "(\"" + keyword + "\")";      
      }        
      // A keyword that fails to parse is reported and skipped, so the query is built from the
      // remaining keywords.
      try{
        aQueryNode = QueryParser.parse(query);
      }
      catch(Throwable t){
        System.out.println("Error in query:" + query);
        t.printStackTrace();        
        continue;
      }
      queryNodes.add(aQueryNode);
    }
    
    // Any count other than one, including zero, is wrapped in an OrQuery; a single node is
    // returned on its own.
    if(queryNodes.size() != 1)
      return new OrQuery(queryNodes.toArray(new QueryNode[0]));
    
    return queryNodes.get(0);
  }  
  
  /**
   * Replaces query-syntax characters with spaces, e.g. "IL-2" becomes "IL 2" and "a(b)" becomes "a
   * b ".
   */
  public static String escape(String s){
    return s.replace('\\', ' ')
    .replace('-', ' ').replace(',', ' ').replace('<', ' ').replace('>', ' ')
    .replace('|', ' ').replace('&', ' ').replace('.', ' ').replace('=',' ')
    .replace('{', ' ').replace('}', ' ').replace('[', ' ').replace(']', ' ')
    .replace('(', ' ').replace(')', ' ').replace(':', ' ').replace('+', ' ')
    .replace('?', ' ').replace('"', ' ');
  }

  /**
   * Tries the original keywords first. Only if they miss and expansion is on is the copy expanded
   * and stripped of the originals, so the second query covers just the new terms. If expansion
   * adds nothing, the result is false without a second query.
   */
  public boolean hasMatch(Set<String> keywords, Set<String> geneIds, 
          int allOrBeforeOrAfter, long date, boolean useUmlsKeywordExpansion)
        throws IOException, ParseException, IndexException, GateException {
    
    Set<String> keywordsToUse = new HashSet<String>(keywords);          
    
    if(!doWeHaveMatch(keywordsToUse,geneIds, allOrBeforeOrAfter, date)){
      if(useUmlsKeywordExpansion){      
        Constants.umlsIndexSearcher.mergeUmlsResults(keywordsToUse);
        keywordsToUse.removeAll(keywords);        
        return !keywordsToUse.isEmpty() && doWeHaveMatch(keywordsToUse,geneIds, allOrBeforeOrAfter, date);
      }else{
        return false;
      }
    }else{
      return true;
    }
  }
  
  /**
   * Same gene-restricted merge as search, but it stops at the first document passing the date
   * filter, closing the executor before returning true.
   */
  public boolean doWeHaveMatch(Set<String> keywords, Set<String> geneIds, int allOrBeforeOrAfter, long date)
          throws IOException, ParseException, IndexException, GateException {
    // Build the query
    QueryNode topQueryNode = createQuery(keywords);
  
    // Get the executor
    QueryExecutor executor = topQueryNode.getQueryExecutor(queryEngine);    
  
    Set<Integer> ids = new TreeSet<Integer>();
    for(String gid : geneIds){
      Set<Integer> geneDocIds = geneIdToDocIds.get(gid);
      if(geneDocIds == null){
        continue;
      }
      ids.addAll(geneDocIds);
    }
    int resultDocId = -1;
    for(Integer docId : ids){
      if(docId < resultDocId){
        continue;
      }
      if(docId != resultDocId){
        resultDocId = executor.nextDocument(docId-1);
      }
      if(docId == resultDocId && (allOrBeforeOrAfter == Constants.ALL_RESULTS 
              || Utils.shouldConsider(pubmedIds.get(resultDocId), allOrBeforeOrAfter, date))){
        executor.close();
        return true;
      }
    }
    executor.close();
    return false;
  }  
  
  /**
   * Pages through the genes' documents sorted ascending. from and to are inclusive positions in
   * that sorted list, not document ids: for {4,8,15,16}, from 1 and to 2 give documents 8 and 15.
   */
  public Set<DocumentHit> getDocumentTexts(Set<String> geneIds, int from, int to) throws IOException,
          ParseException, IndexException{
    
    Set<Integer> docIds = new HashSet<Integer>();
    for(String geneId : geneIds){
      Set<Integer> ids = geneIdToDocIds.get(geneId);
      if(ids == null){
        continue;
      }
      docIds.addAll(ids);
    }
    List<Integer> docIdsList = new ArrayList<Integer>(docIds);
    
    docIds = null;
    
    Set<DocumentHit> toReturn = new HashSet<DocumentHit>();
    
    Collections.sort(docIdsList);
    
    // -1 for to means through the end of the list.
    if(to == -1){
      to = Integer.MAX_VALUE;
    }
    for(int i = from; i < docIdsList.size() && i <= to; i++){
      Integer docId = docIdsList.get(i);
      StringBuffer documentText = new StringBuffer();
      
      // Rendered with no bindings and an empty match set, since no query is involved.
      queryEngine.renderDocument(docId, new ArrayList<Binding>(), documentText);
      String docTitle = queryEngine.getDocumentTitle(docId);

      String articleTitle = (String) queryEngine.getDocumentMetadataField(docId, 
              "pubmed-title");
      
      String geneName = (String) queryEngine.getDocumentMetadataField(docId, 
              "gene-name");
      
      toReturn.add(new DocumentHit(docId, docTitle, documentText.toString(), 
              new HashSet<String>(), articleTitle, geneName));
    }
    return toReturn;
  }


  // gets the text for a single binding
  private String getText(Binding hit) throws IndexException {
    // Row 0 holds the hit's tokens and row 1 the text following each; interleaving them and
    // trimming gives e.g. "tumor suppressor".
    String[][] tokensAndSpaces = queryEngine.getHitText(hit);
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < tokensAndSpaces[0].length; i++) {
      buff.append(tokensAndSpaces[0][i]).append(tokensAndSpaces[1][i]);
    }
    return buff.toString().trim();
  }
}
