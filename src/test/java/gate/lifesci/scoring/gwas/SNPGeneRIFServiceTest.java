/*
 * Runs SNPGeneRIFService, which keeps, per SNP, the rows of its background-knowledge queries. It
 * runs once through main in a child JVM and once directly, and the kept SNPGeneRIFKnowledge is
 * read back each time.
 */
package gate.lifesci.scoring.gwas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import gate.lifesci.Fixture;
import gate.lifesci.scoring.KnowledgeService;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class SNPGeneRIFServiceTest {

  private static final String L = "http://linkedlifedata.com/resource/";

  @Test
  public void mainRunsTheStoredServiceAndKeepsEachSnpsKnowledge() throws Exception {
    Fixture.ready();
    File work = new File(Fixture.GWAS, "knowledge");
    Fixture.deleteAll(work);
    // A folder path holding a colon and spaces, created under work.
    File root = new File(work, "c:/documents and settings/jdoe/gwasrc.d");
    File dir = new File(root, "snps");
    dir.mkdirs();
    // Creating the service stores it in dir, where main finds it; the created object is not kept.
    new SNPGeneRIFService("snps", dir, new String[] {"rs2", "rs3"}, false);
    // The child JVM starts in work, with no arguments and this run's settings.
    Fixture.runJava(work, "gate.lifesci.scoring.gwas.SNPGeneRIFService");

    List<KnowledgeService> found = SNPGeneRIFService.load(root);
    assertEquals(1f, found.get(0).getPercentageDone(), 0f);
    SNPGeneRIFKnowledge rs2 = (SNPGeneRIFKnowledge)found.get(0).data.get("rs2");
    assertEquals("rs2", rs2.metadata.get("snp"));
    assertEquals(2, rs2.rows.size());
    // Columns follow the labels Gene ID, Pubmed ID and Rif Text. The first row binds only the
    // middle column; the second holds a gene, its citation and the GeneRIF text.
    assertArrayEquals(new String[] {null, "125000", null}, rs2.rows.get(0));
    assertArrayEquals(new String[] {L + "entrezgene/id/672", L + "pubmed/id/1001",
        "Germline mutations in BRCA1 increase the risk of breast cancer in women."},
            rs2.rows.get(1));
  }

  @Test
  public void defaultQueryTakesEverySnpThatBelongsToAGene() throws Exception {
    Fixture.ready();
    File dir = new File(Fixture.GWAS, "knowledge-all");
    Fixture.deleteAll(dir);
    dir.mkdirs();
    // With no SNP ids given, the service's default query picks the SNPs.
    SNPGeneRIFService service = new SNPGeneRIFService("all", dir, true);
    // Nothing is done before runService.
    assertEquals(0f, service.getPercentageDone(), 0f);
    service.runService();
    // rs3 belongs to TP53 and WRAP53: counted once, the progress reaches 1
    assertEquals(1f, service.getPercentageDone(), 0f);
    // no GeneRIFs in the background knowledge: only the SNP's location
    SNPGeneRIFKnowledge rs3 = (SNPGeneRIFKnowledge)service.data.get("rs3");
    // The labels name the three bound variables in row order.
    assertArrayEquals(new String[] {"Gene ID", "Pubmed ID", "Rif Text"}, rs3.labels);
    // Only one row, with the location, for rs3.
    assertEquals(1, rs3.rows.size());
  }
}
