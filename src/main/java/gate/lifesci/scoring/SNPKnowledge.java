package gate.lifesci.scoring;

import gate.lifesci.Constants;
import gate.lifesci.Utils;
import gate.lifesci.mimir.DocumentHit;
import gate.lifesci.mimir.MimirSearcher;
import gate.mimir.index.IndexException;
import gate.mimir.search.query.parser.ParseException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * What the indices know about a SNP: the genes near it and their documents
 * (GeneRIFs or Medline abstracts).
 */
public class SNPKnowledge {

  private boolean searchInRifs;

  private Set<String> foundGenes = new HashSet<String>();

  private Set<DocumentHit> documents = new HashSet<DocumentHit>();

  public SNPKnowledge(boolean searchInRifs) {
    this.searchInRifs = searchInRifs;
  }

  /**
   * Finds the genes near the snp and, when fetchDocuments is set, their
   * documents from..to (-1 = to the end) within the date mode.
   * 
   * @param keepPrevious add to the results of the previous searches
   */
  public void search(String snp, boolean keepPrevious, boolean fetchDocuments,
      int from, int to, int allOrBeforeOrAfter, long date)
      throws IOException, ParseException, IndexException {
    if(!keepPrevious) {
      foundGenes.clear();
      documents.clear();
    }
    Set<String> genes = Constants.snpIndexSearcher.search(snp);
    foundGenes.addAll(genes);
    if(fetchDocuments && !genes.isEmpty()) {
      MimirSearcher searcher = searchInRifs ? Constants.rifSearcher
          : Constants.medlineSearcher;
      for(DocumentHit hit : searcher.getDocumentTexts(genes, from, to)) {
        if(Utils.shouldConsider(hit.getPubmedId(), allOrBeforeOrAfter, date)) {
          documents.add(hit);
        }
      }
    }
  }

  public Set<String> getFoundGenes() {
    return foundGenes;
  }
}
