/*
 * Checks the files PrepareMimirIndices wrote into the index folder during Fixture.ready, then
 * checks that Constants loaded them into its static searchers, dates and stop words.
 */
package gate.lifesci.lld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gate.lifesci.Constants;
import gate.lifesci.Fixture;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PrepareMimirIndicesTest {

  /**
   * Reads a file relative to the index folder, e.g. "snp-index/indexedSnps.txt".
   */
  private static List<String> lines(String name) throws Exception {
    return Files.readAllLines(new File(Fixture.INDICES, name).toPath());
  }

  @Test
  public void writesTheIndicesThatConstantsLoads() throws Exception {
    Fixture.ready();
    // months are 1-12, whole titles, only citations linked to genes
    assertEquals(Arrays.asList("1001\t20050310", "1002\t20100115",
            "1003\t20120601", "1004\t20081120"), lines("pubmed2Date.txt"));
    assertEquals("1001\tBRCA1 mutations and breast cancer.",
            lines("pubmed2Title.txt").get(0));
    // Read as text lines; each entry names a document as gene id, PubMed id and .xml, in indexing
    // order.
    assertEquals(Arrays.asList("672.1001.xml", "7157.1002.xml", "3845.1003.xml",
            "675.1004.xml"), lines("rif-index/docIdToDocTitleMap.obj"));
    assertEquals(4, lines("medline-index/docIdToDocTitleMap.obj").size());
    // SNPs within 50000 of an indexed gene, one document per gene
    assertEquals(Arrays.asList("rs1", "rs2", "rs3", "rs4", "rs7"),
            sorted(lines("snp-index/indexedSnps.txt")));
    assertEquals(4, lines("snp-index/docIdToDocTitleMap.obj").size());
    assertTrue(lines("stopWords.txt").contains("the"));

    // Fixture.ready has already run, so Constants finds the indices when it loads them. The date
    // is the yyyymmdd number from pubmed2Date.txt.
    assertEquals(Long.valueOf(20100115L), Constants.pubmedToDate.get("1002"));
    assertNotNull(Constants.medlineSearcher);
    assertNotNull(Constants.rifSearcher);
    assertNotNull(Constants.snpIndexSearcher);
    assertNotNull(Constants.umlsIndexSearcher);
    assertNotNull(Constants.termsIndexSearcher);
    assertTrue(Constants.stopWords.contains("the"));
  }

  /**
   * Sorts in place and returns the same list, so the order of lines in the file does not matter.
   */
  private static List<String> sorted(List<String> l) {
    java.util.Collections.sort(l);
    return l;
  }
}
