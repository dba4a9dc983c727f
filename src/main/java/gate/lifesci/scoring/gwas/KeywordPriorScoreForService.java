/*
 * Groups keywords by number once, at construction, and then scores each SNP's knowledge against
 * them. Each score() call reads the found genes and picks the RIF or Medline searcher. It asks
 * that searcher for a match group by group and stores the winning number in score, which getScore
 * returns until the next call.
 */
package gate.lifesci.scoring.gwas;

import gate.lifesci.Constants;
import gate.lifesci.mimir.MimirSearcher;
import gate.lifesci.scoring.SNPKnowledge;
import gate.mimir.index.IndexException;
import gate.mimir.search.query.parser.ParseException;
import gate.util.GateException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Scores a SNP by the first keyword group (group 1 first) whose keywords
 * match the documents of the genes near it: the score is that group's
 * number, 0 when no group matches (see KeywordPriorScore).
 */
public class KeywordPriorScoreForService {

  /**
   * A TreeMap, so score tries groups in ascending number and the lowest matching group wins.
   */
  private SortedMap<Integer, Set<String>> groups = new TreeMap<Integer, Set<String>>();

  private boolean searchInRifs;

  private int allOrBeforeOrAfter;

  private long date;

  private boolean useUmlsKeywordExpansion;

  private double score = 0;

  /** @param keywordGroups "keyword;group" */
  public KeywordPriorScoreForService(String[] keywordGroups, boolean searchInRifs,
      int allOrBeforeOrAfter, long date, boolean useUmlsKeywordExpansion) {
    for(String keywordGroup : keywordGroups) {
      String[] items = keywordGroup.split(";");
      // An entry with no ';' is skipped, fields past the group are ignored, and a non-numeric
      // group throws NumberFormatException; e.g. "BRCA1;2" and "TP53;2" both go into group 2.
      if(items.length > 1) {
        Integer group = Integer.valueOf(items[1].trim());
        Set<String> keywords = groups.get(group);
        if(keywords == null) {
          keywords = new HashSet<String>();
          groups.put(group, keywords);
        }
        keywords.add(items[0].trim());
      }
    }
    this.searchInRifs = searchInRifs;
    this.allOrBeforeOrAfter = allOrBeforeOrAfter;
    this.date = date;
    this.useUmlsKeywordExpansion = useUmlsKeywordExpansion;
  }

  public double score(SNPKnowledge bk) throws IOException, ParseException,
      IndexException, GateException {
    // Reset first, so a SNP with no genes or no match scores 0 instead of keeping the previous
    // SNP's value.
    score = 0;
    Set<String> genes = bk.getFoundGenes();
    if(genes.isEmpty()) return score;
    MimirSearcher searcher = searchInRifs ? Constants.rifSearcher
        : Constants.medlineSearcher;
    for(Map.Entry<Integer, Set<String>> group : groups.entrySet()) {
      if(searcher.hasMatch(group.getValue(), genes, allOrBeforeOrAfter, date,
          useUmlsKeywordExpansion)) {
        // For example, with groups 1 and 3 and only group 3 matching, the score becomes 3.0.
        score = group.getKey();
        break;
      }
    }
    return score;
  }

  public double getScore() {
    return score;
  }
}
