/*
 * Tests the Utils steps that turn the GWAS data and background knowledge into files: gene names,
 * concept descriptions and titles, and gene-filtered or date-filtered abstracts from the gzipped
 * medline folder. Each test writes into its own folder under the GWAS folder that Fixture.ready
 * builds.
 */
package gate.lifesci.lld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gate.lifesci.Fixture;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class UtilsTest {

  /**
   * The folder of gzipped medline files set up by Fixture.ready.
   */
  private static final File MEDLINE = new File(Fixture.GWAS,
          "medline-files/all-medline-gz-files");

  /**
   * Decodes as UTF-8, so non-ASCII text compares as written.
   */
  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  @Test
  public void collectsGeneNamesFromTheBackgroundKnowledge() throws Exception {
    Fixture.ready();
    File out = new File(Fixture.GWAS, "collected-gene-names.txt");
    // Names come from the background-knowledge server, for the genes listed in this file.
    Utils.collectGeneNames(new File(Fixture.GWAS, "2011-07-13/filteredGene2Pubmed.txt"), out);
    List<String> lines = Files.readAllLines(out.toPath());
    java.util.Collections.sort(lines);
    // Sorted, because the written order is not checked; 675 is written with Unknown as its name.
    assertEquals(Arrays.asList("3845\tKRAS", "672\tBRCA1", "675\tUnknown", "7157\tTP53"), lines);
  }

  @Test
  public void collectsConceptDescriptionsAsDocuments() throws Exception {
    Fixture.ready();
    File out = new File(Fixture.GWAS, "concept-descriptions");
    // Descriptions go into numbered files under folder 0, here 1 and 2. They are read together
    // because which concept lands in which file is not checked.
    Utils.collectConceptDescriptions(out);
    String docs = read(new File(out, "0/1")) + read(new File(out, "0/2"));
    // The Label covers the first character of the description and carries the concept's keyword;
    // the title attribute holds the concept's name.
    assertTrue(docs, docs.contains("title=\"Malignant neoplasm of breast\"><Label string=\"breast cancer\">A</Label> malignant tumour of the breast."));
    assertTrue(docs, docs.contains("<Label string=\"apoptosis\">P</Label>rogrammed cell death."));
  }

  @Test
  public void mainWritesOneDocumentPerConceptWithItsTitle() throws Exception {
    Fixture.ready();
    File out = new File(Fixture.GWAS, "concept-titles");
    // Reads the concept ids in concepts.txt and writes one file per concept, named after its id.
    Utils.main(new String[] {new File(Fixture.RESOURCES, "concepts.txt").getPath(), out.getPath()});
    String doc = read(new File(out, "0/C0006142.xml"));
    assertTrue(doc, doc.startsWith("<?xml version=\"1.0\" ?>\n<Document url=\"http://linkedlifedata.com/resource/umls/id/C0006142\" title=\"Malignant neoplasm of breast\">"));
    assertTrue(doc, doc.contains("<Label string=\"mammary cancer\">"));
    Element apoptosis = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(out, "0/C0162638.xml")).getDocumentElement();
    // Parsing the file back shows the ampersand was escaped in it: the parser returns the text
    // with a plain &.
    assertEquals("Programmed cell death & more.", apoptosis.getTextContent().trim());
  }

  @Test
  public void writesAbstractsOfGenesToFiles() throws Exception {
    Fixture.ready();
    File out = new File(Fixture.GWAS, "abstract-files");
    // Only citations of the genes in filteredGene2Pubmed.txt are written, one file per gene and
    // citation, named gene id.PubMed id.xml.
    Utils.medlineAbstractsToFiles(MEDLINE, new File(Fixture.GWAS,
            "2011-07-13/filteredGene2Pubmed.txt"), out);
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(out, "0/7157.1002.xml")).getDocumentElement();
    assertEquals("1002", root.getAttribute("pubMedId"));
    assertEquals("TP53 and apoptosis.", root.getElementsByTagName("Title").item(0).getTextContent());
    assertTrue(root.getTextContent().contains("regulates apoptosis"));
    // Four files, one for each gene-citation pair in the list.
    assertEquals(4, new File(out, "0").list().length);
  }

  @Test
  public void writesWellFormedFilesOfCitationsFromADate() throws Exception {
    Fixture.ready();
    File out = new File(Fixture.GWAS, "pubmed-files");
    // 20090101 is the earliest date kept, as yyyymmdd, and 2 is the most files written.
    Utils.pubmed2files(MEDLINE, out.getPath(), 20090101, 2);
    // 1002 (2010) and 1003 (2012) of 1002, 1003, 1005 (2011); the limit stops it at two
    assertEquals(Arrays.asList("1.1002.xml", "2.1003.xml"),
            sortedList(new File(out, "0").list()));
    Element publication = (Element)DocumentBuilderFactory.newInstance()
            .newDocumentBuilder().parse(new File(out, "0/1.1002.xml"))
            .getElementsByTagName("Publication").item(0);
    // The Publication element carries date, title and journal; its parent element's name attribute
    // holds the author.
    assertEquals("20100115", publication.getAttribute("date"));
    assertEquals("TP53 and apoptosis.", publication.getAttribute("title"));
    assertEquals("Journal of Tests", publication.getAttribute("journal"));
    assertEquals("Tom Brown", ((Element)publication.getParentNode()).getAttribute("name"));
  }

  @Test
  public void keepsAnAbstractWithoutCategory() throws Exception {
    Fixture.ready();
    File medline = new File(Fixture.GWAS, "unstructured-medline");
    // A citation whose abstract has no labelled sections, gzipped into a folder of its own.
    Fixture.gzip(new File(Fixture.RESOURCES, "unstructured-medline.xml"), new File(medline, "m.xml.gz"));
    File out = new File(Fixture.GWAS, "unstructured-files");
    // Date 0 keeps every citation, and the limit of 1 writes a single file.
    Utils.pubmed2files(medline, out.getPath(), 0, 1);
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(out, "0/1.2001.xml")).getDocumentElement();
    // The whole abstract stays as the root's only text.
    assertEquals("Plain abstract text.", root.getTextContent());
    assertEquals("A plain study.", ((Element)root.getElementsByTagName("Publication").item(0)).getAttribute("title"));
  }

  /**
   * Sorts the array in place; the returned list is a view of it.
   */
  private static List<String> sortedList(String[] names) {
    Arrays.sort(names);
    return Arrays.asList(names);
  }
}
