/*
 * Exercises the Mimir searchers that Constants loads from the fixture's indices: GeneRIF and
 * medline document search with date modes and UMLS expansion, keyword cleaning, SNP-to-gene
 * search, UMLS concept lookup and terms. Two tests build small extra SNP and UMLS indices in their
 * own folders and open them with new searchers.
 */
package gate.lifesci.mimir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gate.lifesci.Constants;
import gate.lifesci.Fixture;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class SearchersTest {

  /**
   * Builds a mutable set, so mergeUmlsResults can add to it.
   */
  private static Set<String> set(String... values) {
    return new HashSet<String>(Arrays.asList(values));
  }

  /**
   * Runs before every test; after its first call Fixture.ready returns at once.
   */
  @Before
  public void indices() throws Exception {
    Fixture.ready();
  }

  @Test
  public void searchFindsTheGenesDocumentsWithTheirMetadata() throws Exception {
    // The arguments are the keywords, the gene ids to search, the date mode, the date, and whether
    // to expand by UMLS.
    Set<DocumentHit> hits = Constants.rifSearcher.search(set("breast cancer"),
            set("672", "7157", "675"), Constants.ALL_RESULTS, 0L, false);
    // Of the three genes, only 672's citation 1001 holds the phrase.
    assertEquals(1, hits.size());
    DocumentHit hit = hits.iterator().next();
    assertEquals("672", hit.getGeneId());
    assertEquals("1001", hit.getPubmedId());
    assertEquals(set("breast cancer"), hit.getHitTexts());
    // toString renders the date as dd/mm/yyyy, then the title, gene id and name, then the matching
    // sentence with the hit in bold. Newlines are removed before the comparison.
    assertEquals("[<b>Date:</b> 10/03/2005] [<b>Pubmed title:</b>BRCA1 mutations and breast cancer.]"
            + " [<b>Gene ID:</b>672 <b>Name:</b>BRCA1] "
            + "BRCA1 mutation carriers have a high <b>breast cancer</b> risk", hit.toString().replace("\n", "").trim());
    // a gene outside the given ones is not searched
    assertTrue(Constants.rifSearcher.search(set("breast cancer"), set("7157"),
            Constants.ALL_RESULTS, 0L, false).isEmpty());
  }

  @Test
  public void dateModesKeepDocumentsBeforeOrAfterTheDate() throws Exception {
    // "carriers": 1001 (2005, doc 0) and 1004 (2008, doc 3)
    assertEquals(Arrays.asList(0, 3), Constants.rifSearcher.getMatchingDocumentIds(
            set("carriers"), Constants.ALL_RESULTS, 0L, false));
    // Before 20060101 only the 2005 document 0 is left; after it, only the 2008 document 3.
    assertEquals(Arrays.asList(0), Constants.rifSearcher.getMatchingDocumentIds(
            set("carriers"), Constants.BEFORE_DATE_RESULTS, 20060101L, false));
    assertEquals(Arrays.asList(3), Constants.rifSearcher.getMatchingDocumentIds(
            set("carriers"), Constants.AFTER_DATE_RESULTS, 20060101L, false));
    // 7157's apoptosis citation is dated 20100115, so it falls after 20100101 and not before it.
    assertFalse(Constants.medlineSearcher.hasMatch(set("apoptosis"), set("7157"),
            Constants.BEFORE_DATE_RESULTS, 20100101L, false));
    assertTrue(Constants.medlineSearcher.hasMatch(set("apoptosis"), set("7157"),
            Constants.AFTER_DATE_RESULTS, 20100101L, false));
  }

  @Test
  public void umlsExpansionMatchesSubConceptKeywords() throws Exception {
    // 675's text says breast carcinoma, not breast cancer, so the plain search fails.
    assertFalse(Constants.medlineSearcher.hasMatch(set("breast cancer"), set("675"),
            Constants.ALL_RESULTS, 0L, false));
    // With expansion the keyword gains its UMLS synonyms, breast carcinoma among them.
    assertTrue(Constants.medlineSearcher.hasMatch(set("breast cancer"), set("675"),
            Constants.ALL_RESULTS, 0L, true));
    // Hit texts are given as they appear in the text: root:carrier matches the word carriers, and
    // the expanded keyword matches breast carcinoma.
    assertEquals(set("carriers", "breast carcinoma"), Constants.medlineSearcher
            .getUniqueHitTexts(set("breast cancer", "root:carrier"), set("675"),
                    Constants.ALL_RESULTS, 0L, true));
  }

  @Test
  public void keywordsAreEscapedIntoPhrasesAndBlankOnesLeftOut() throws Exception {
    // Case and punctuation are dropped, so "(Breast-Cancer.)" searches the phrase breast cancer;
    // "-." and " " leave nothing and are not searched.
    assertEquals(set("breast cancer"), Constants.rifSearcher.getUniqueHitTexts(
            set("(Breast-Cancer.)", "-.", " "), set("672"), Constants.ALL_RESULTS, 0L, false));
    // no keyword left: no hits, also with UMLS expansion
    assertTrue(Constants.rifSearcher.getUniqueHitTexts(set(" "), set("672"),
            Constants.ALL_RESULTS, 0L, false).isEmpty());
    // An empty keyword set matches nothing, UMLS expansion included.
    assertFalse(Constants.rifSearcher.hasMatch(set(), set("672"), Constants.ALL_RESULTS, 0L, true));
  }

  @Test
  public void documentTextsAndIdsOfGenes() throws Exception {
    // One hit per gene document; starting at 0, both genes' documents come back.
    assertEquals(set("672", "7157"), geneIds(Constants.medlineSearcher
            .getDocumentTexts(set("672", "7157"), 0, -1)));
    // Starting at 1 skips the first document and leaves 7157's.
    assertEquals(set("7157"), geneIds(Constants.medlineSearcher
            .getDocumentTexts(set("672", "7157"), 1, -1)));
    // The ids of the genes' documents in the medline index; 999 has no document and adds nothing.
    assertEquals(new HashSet<Integer>(Arrays.asList(0, 2)),
            Constants.medlineSearcher.getIndexedDocIds(set("672", "3845", "999")));
  }

  private static Set<String> geneIds(Set<DocumentHit> hits) {
    Set<String> ids = new HashSet<String>();
    for(DocumentHit hit : hits) {
      ids.add(hit.getGeneId());
      // Each hit must carry its rendered text, here any text longer than 20 characters.
      assertTrue(hit.getRenderedDocumentText().length() > 20);
    }
    return ids;
  }

  @Test
  public void snpSearchGivesTheGenesAroundTheSnp() throws Exception {
    assertEquals(set("672"), Constants.snpIndexSearcher.search("rs2"));
    assertEquals(set("675"), Constants.snpIndexSearcher.search("rs7"));
    // rs5 is not within 50000 of any indexed gene, so it has no genes.
    assertEquals(set(), Constants.snpIndexSearcher.search("rs5"));
    // genes at the same location each get the SNP
    File genes = new File(Fixture.GWAS, "same-location-genes.csv");
    // Gene rows are chromosome,start,end,gene id and the SNP row is id,chromosome,position: rs9 at
    // 1500 lies inside both genes.
    Files.write(genes.toPath(), Arrays.asList("5,1000,2000,672", "5,1000,2000,675"));
    File snps = new File(Fixture.GWAS, "same-location-snps.csv");
    Files.write(snps.toPath(), Arrays.asList("rs9,5,1500"));
    File indexDir = new File(Fixture.GWAS, "same-location-snp-index");
    // SNPs are kept within 50000 of a gene indexed in rif-index.
    new MimirIndexer(indexDir, MimirUtils.getSnpIndexConfig(indexDir)).indexSnps(genes, snps,
            new File[] {new File(Fixture.INDICES, "rif-index")}, 50000);
    // Both genes get rs9; neither one replaces the other.
    assertEquals(set("672", "675"), new SnpIndexSearcher(indexDir).search("rs9"));
  }

  @Test
  public void umlsConceptsAndTheirKeywords() throws Exception {
    UmlsIndexSearcher umls = Constants.umlsIndexSearcher;
    // Lookup ignores case: "Breast Cancer" finds the breast cancer concept.
    assertEquals(set("C0006142"), umls.getConceptIds("Breast Cancer"));
    // A set of keywords gives the union of their concepts.
    assertEquals(set("C0006142", "C0162638"), umls.getConceptIds(set("breast cancer", "root:apoptosis")));
    // phrases of more than three words, stop words and short texts are left out
    assertEquals(set("breast cancer"), umls.getKeywords(set("C0006142")));
    Set<String> keywords = set("breast cancer");
    // Adds, in place, the keywords of the concepts of the given keywords.
    umls.mergeUmlsResults(keywords);
    assertEquals(set("breast cancer", "breast carcinoma"), keywords);
    // the concept's own keywords too
    keywords = set("root:apoptosis");
    umls.mergeUmlsResults(keywords);
    assertEquals(set("root:apoptosis", "apoptosis"), keywords);
    // Keywords keep special characters such as &.
    assertEquals(set("dna & rna"), umls.getKeywords(set("C0012854")));
  }

  @Test
  public void conceptFilesMakeAUmlsIndex() throws Exception {
    File dir = new File(Fixture.GWAS, "concept-files");
    dir.mkdirs();
    FileWriter w = new FileWriter(new File(dir, "C0004096.xml"));
    // One concept file, in which each Token carries the concept id and a keyword as its string.
    w.write("<?xml version=\"1.0\"?><Data><Token ConceptId=\"C0004096\" string=\"asthma\">asthma</Token>"
            + " <Token ConceptId=\"C0004096\" string=\"bronchial asthma\">bronchial asthma</Token></Data>");
    w.close();
    File indexDir = new File(Fixture.GWAS, "concept-files-index");
    // The new index lives in its own folder, so the shared UMLS index is left as it is.
    new MimirIndexer(indexDir, MimirUtils.getUmlsConceptsIndexConfig(indexDir)).indexConceptFiles(dir);
    UmlsIndexSearcher umls = new UmlsIndexSearcher(indexDir);
    assertEquals(set("C0004096"), umls.getConceptIds("bronchial asthma"));
    assertEquals(set("asthma", "bronchial asthma"), umls.getKeywords(set("C0004096")));
  }

  @Test
  public void termsOfTheDocumentsHoldingATerm() throws Exception {
    // At most 3 terms from documents that hold breast cancer; all come from the one matching
    // abstract, given here in lower case.
    List<String> terms = Constants.termsIndexSearcher.getTerms("breast cancer", 3);
    assertEquals(3, terms.size());
    String text = "germline mutations in brca1 increase the risk of breast cancer in women.";
    for(String term : terms) {
      assertTrue(term, text.contains(term));
    }
    // No document holds coffee, so the list is empty.
    assertEquals(Collections.emptyList(), Constants.termsIndexSearcher.getTerms("coffee", 3));
  }
}
