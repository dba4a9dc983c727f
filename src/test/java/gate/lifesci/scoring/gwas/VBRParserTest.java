/*
 * Checks that running VBRParser as a separate Java program on a small variable-binding results
 * file prints one "snp,score" line per result, in file order.
 */
package gate.lifesci.scoring.gwas;

import static org.junit.Assert.assertEquals;

import gate.lifesci.Fixture;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class VBRParserTest {

  @Test
  public void mainPrintsSnpAndScoreOfEachResult() throws Exception {
    File vbr = new File("target/result.vbr");
    FileWriter w = new FileWriter(vbr);
    // The two results differ on purpose: the first names the SNP by a full resource URI and pads
    // its score with spaces, and the second lists priorScore before snpID and gives a bare id, so
    // the expected "rs2,1\nrs5,0\n" requires the URI prefix to be cut, the score trimmed and
    // bindings matched by name, not by position.
    w.write("<?xml version=\"1.0\"?><vbr:results xmlns:vbr=\"http://larkc.eu/vbr#\">"
            + "<vbr:result><vbr:binding vbr:name=\"snpID\">http://linkedlifedata.com/resource/hapmap/snp/rs2"
            + "</vbr:binding><vbr:binding vbr:name=\"priorScore\"> 1 </vbr:binding></vbr:result>"
            + "<vbr:result><vbr:binding vbr:name=\"priorScore\">0</vbr:binding>"
            + "<vbr:binding vbr:name=\"snpID\">rs5</vbr:binding></vbr:result></vbr:results>");
    w.close();
    // Fixture.runJava starts the class with the project directory as its working directory, which
    // is why the relative path target/result.vbr is passed as written.
    assertEquals("rs2,1\nrs5,0\n", Fixture.runJava(new File("."),
            "gate.lifesci.scoring.gwas.VBRParser", vbr.getPath()));
  }
}
