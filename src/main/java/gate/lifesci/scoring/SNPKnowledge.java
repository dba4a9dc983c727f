package gate.lifesci.scoring;

import gate.lifesci.Constants;
import gate.mimir.index.IndexException;
import gate.mimir.search.query.parser.ParseException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** What the SNP index knows about a SNP: the genes near it. */
public class SNPKnowledge {

  private Set<String> foundGenes = new HashSet<String>();

  /** @param searchInRifs not needed: the scores choose the index */
  public SNPKnowledge(boolean searchInRifs) {
  }

  /**
   * Finds the genes near the snp. Their documents are not kept: the scores
   * search them with the keywords (MimirSearcher.hasMatch).
   * 
   * @param keepPrevious add to the results of the previous searches
   */
  public void search(String snp, boolean keepPrevious, boolean fetchDocuments,
      int from, int to, int allOrBeforeOrAfter, long date)
      throws IOException, ParseException, IndexException {
    if(!keepPrevious) {
      foundGenes.clear();
    }
    foundGenes.addAll(Constants.snpIndexSearcher.search(snp));
  }

  public Set<String> getFoundGenes() {
    return foundGenes;
  }
}
