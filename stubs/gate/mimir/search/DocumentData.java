// Stand-in for Mimir's per-document data (gate.mimir.search), written for
// this project from its own calls (no Mimir code or artifact used).
package gate.mimir.search;

import java.io.Serializable;
import java.util.Map;

/**
 * What the index keeps of one document: title, text, token offsets, the
 * indexed term of every token in every index (null = none) and metadata.
 */
public class DocumentData implements Serializable {

  private static final long serialVersionUID = 1L;

  private String title;

  private String text;

  private int[] starts;

  private int[] ends;

  private String[][] terms;

  private Map<String, String> metadata;

  public DocumentData(String title, String text, int[] starts, int[] ends,
          String[][] terms, Map<String, String> metadata) {
    this.title = title;
    this.text = text;
    this.starts = starts;
    this.ends = ends;
    this.terms = terms;
    this.metadata = metadata;
  }

  public String getTitle() {
    return title;
  }

  public String getText() {
    return text;
  }

  public int[] getStarts() {
    return starts;
  }

  public int[] getEnds() {
    return ends;
  }

  /** terms[index][token position] */
  public String[][] getTerms() {
    return terms;
  }

  public String getMetadataField(String name) {
    return metadata.get(name);
  }

  /** The document text of every token. */
  public String[] getTokens() {
    String[] tokens = new String[starts.length];
    for(int i = 0; i < starts.length; i++) {
      tokens[i] = text.substring(starts[i], ends[i]);
    }
    return tokens;
  }
}
