/*
 * Runs PrepareDataForLLD on version37 copies of the test gene and SNP tables and checks the
 * N-Triples it writes: the sorted belongsToGene statements and one hasLocation statement.
 */
package gate.lifesci.lld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gate.lifesci.Fixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PrepareDataForLLDTest {

  @Test
  public void writesLocationsAndGenesOfSnpsNearIndexedGenes() throws Exception {
    Fixture.ready();
    File version37 = new File(Fixture.GWAS, "version37");
    version37.mkdirs();
    // REPLACE_EXISTING restores the gene table on every run; without it the row appended below
    // would be added again on a later run.
    for(String name : new String[] {"Genes_chr_pos_ref37_1_GRCh37.csv",
        "SNPs_chr_pos_ref37_1_GRCh37.csv"}) {
      Files.copy(new File(Fixture.GWAS, "2011-07-13/" + name).toPath(),
              new File(version37, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    // BRCA2 at BRCA1's location: both get its SNPs
    Files.write(new File(version37, "Genes_chr_pos_ref37_1_GRCh37.csv").toPath(),
            Arrays.asList("17,100000,150000,675"), StandardOpenOption.APPEND);
    PrepareDataForLLD.main(new String[] {Fixture.GWAS.getPath()});

    List<String> belongs = new ArrayList<String>();
    List<String> lines = Files.readAllLines(
            new File(version37, "snp-statements-for-lld.nt").toPath());
    for(String line : lines) {
      if(line.contains("belongsToGene")) belongs.add(line);
    }
    // Sorting fixes the order: rs1's two genes come first and rs7's statement comes last.
    java.util.Collections.sort(belongs);
    String snp = "<http://linkedlifedata.com/resource/hapmap/snp/";
    String predicate = "> <http://linkedlifedata.com/resource/hapmap/belongsToGene> "
            + "<http://linkedlifedata.com/resource/entrezgene/id/";
    assertEquals(snp + "rs1" + predicate + "672> .", belongs.get(0));
    assertEquals(snp + "rs1" + predicate + "675> .", belongs.get(1));
    assertEquals(snp + "rs7" + predicate + "675> .", belongs.get(6));
    // Seven statements in all, counting those the appended gene row adds, such as rs1's second
    // statement for 675.
    assertEquals(7, belongs.size());
    assertTrue(lines.contains(snp
            + "rs2> <http://linkedlifedata.com/resource/hapmap/hasLocation> \"125000\" ."));
  }
}
