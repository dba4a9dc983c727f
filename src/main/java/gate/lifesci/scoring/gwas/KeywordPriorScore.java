package gate.lifesci.scoring.gwas;

/** The prior group of a SNP written to snp-scores.csv. */
public class KeywordPriorScore {

  // a score is the number of the keyword group that matched (1.0, 2.0, ...), 0 when none did; the code is that number ("1", "2", ..., "0")
  public static String getPriorCode(double score) {
    return String.valueOf((int) score);
  }
}
