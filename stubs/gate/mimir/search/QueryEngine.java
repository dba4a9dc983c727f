// Stand-in for Mimir's gate.mimir.search.QueryEngine, written for this
// project from its own calls (no Mimir code or artifact used).
package gate.mimir.search;

import gate.mimir.index.IndexException;
import gate.mimir.index.Indexer;
import gate.mimir.search.query.Binding;

import it.unimi.dsi.mg4j.index.TermProcessor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads an index written by the {@link Indexer} and answers queries on it. */
public class QueryEngine {

  private String[] indexNames;

  private TermProcessor[] termProcessors;

  private List<DocumentData> documents = new ArrayList<DocumentData>();

  /** For every index: term -> its one-token hits, in document order. */
  private List<Map<String, List<Binding>>> postings =
          new ArrayList<Map<String, List<Binding>>>();

  public QueryEngine(File indexDir) throws IndexException {
    try {
      ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
              new FileInputStream(new File(indexDir, Indexer.INDEX_FILE))));
      try {
        indexNames = (String[])in.readObject();
        termProcessors = (TermProcessor[])in.readObject();
        DocumentData doc = (DocumentData)in.readObject();
        while(doc != null) {
          documents.add(doc);
          doc = (DocumentData)in.readObject();
        }
      } finally {
        in.close();
      }
    } catch(IOException e) {
      throw new IndexException(e);
    } catch(ClassNotFoundException e) {
      throw new IndexException(e);
    }
    // The inverted lists are rebuilt in memory from every stored token term each time the engine
    // opens, not read from MG4J index files as in Mimir.
    for(int i = 0; i < indexNames.length; i++) {
      Map<String, List<Binding>> map = new HashMap<String, List<Binding>>();
      for(int docId = 0; docId < documents.size(); docId++) {
        String[] terms = documents.get(docId).getTerms()[i];
        for(int pos = 0; pos < terms.length; pos++) {
          if(terms[pos] == null) continue;
          List<Binding> hits = map.get(terms[pos]);
          if(hits == null) {
            hits = new ArrayList<Binding>();
            map.put(terms[pos], hits);
          }
          hits.add(new Binding(docId, pos, 1));
        }
      }
      postings.add(map);
    }
  }

  public void close() {
    documents = null;
    postings = null;
  }

  public String getDocumentTitle(int documentId) {
    return documents.get(documentId).getTitle();
  }

  public Serializable getDocumentMetadataField(int documentId, String name) {
    return documents.get(documentId).getMetadataField(name);
  }

  protected DocumentData getDocument(int documentId) {
    return documents.get(documentId);
  }

  /**
   * The hits of the given terms on consecutive tokens of the named index,
   * each term put through the index's term processor first.
   */
  public List<Binding> getHits(String indexName, String[] terms) {
    List<Binding> toReturn = new ArrayList<Binding>();
    int index = -1;
    for(int i = 0; i < indexNames.length; i++) {
      if(indexNames[i].equals(indexName)) index = i;
    }
    if(index < 0) return toReturn;
    String[] processed = new String[terms.length];
    for(int k = 0; k < terms.length; k++) {
      processed[k] = Indexer.processTerm(termProcessors[index], terms[k]);
      if(processed[k] == null) return toReturn;
    }
    List<Binding> firstHits = postings.get(index).get(processed[0]);
    if(firstHits == null) return toReturn;
    for(Binding hit : firstHits) {
      String[] docTerms = documents.get(hit.getDocumentId()).getTerms()[index];
      int pos = hit.getTermPosition();
      boolean matches = pos + terms.length <= docTerms.length;
      for(int k = 1; matches && k < terms.length; k++) {
        matches = processed[k].equals(docTerms[pos + k]);
      }
      if(matches) {
        toReturn.add(new Binding(hit.getDocumentId(), pos, terms.length));
      }
    }
    return toReturn;
  }

  /** {tokens, spaces after each token} of the hit; the last space is "". */
  public String[][] getHitText(Binding hit) {
    DocumentData doc = documents.get(hit.getDocumentId());
    String text = doc.getText();
    int[] starts = doc.getStarts();
    int[] ends = doc.getEnds();
    String[][] toReturn = new String[2][hit.getLength()];
    for(int i = 0; i < hit.getLength(); i++) {
      int pos = hit.getTermPosition() + i;
      toReturn[0][i] = text.substring(starts[pos], ends[pos]);
      toReturn[1][i] = i == hit.getLength() - 1 ? "" : text.substring(
              ends[pos], Math.max(ends[pos], starts[pos + 1]));
    }
    return toReturn;
  }

  /** The document text with every hit wrapped in &lt;b&gt;...&lt;/b&gt;. */
  public void renderDocument(int documentId, List<Binding> hits, Appendable out)
          throws IOException {
    DocumentData doc = documents.get(documentId);
    String text = doc.getText();
    List<Binding> sorted = new ArrayList<Binding>(hits);
    Collections.sort(sorted);
    int done = 0;
    for(Binding hit : sorted) {
      int start = doc.getStarts()[hit.getTermPosition()];
      int end = doc.getEnds()[hit.getTermPosition() + hit.getLength() - 1];
      // a hit overlapping one already marked is left out
      if(start < done) continue;
      out.append(text, done, start).append("<b>").append(text, start, end)
              .append("</b>");
      done = end;
    }
    out.append(text, done, text.length());
  }
}
