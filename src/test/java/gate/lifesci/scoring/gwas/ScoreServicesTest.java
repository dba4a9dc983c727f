/*
 * Runs complete scoring experiments against the fixture's indices and checks what they leave:
 * snp-scores.csv with each SNP's prior group, the stored histogram and keywords, and the mail sent
 * when a run ends. A GreenMail SMTP server on mail.smtp.port receives the mail, and the last test
 * starts a LarKC endpoint that scores the same SNPs by another route.
 */
package gate.lifesci.scoring.gwas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import eu.larkc.endpoint.LarKCEndpoint;
import gate.lifesci.Constants;
import gate.lifesci.Fixture;
import gate.lifesci.scoring.ScoreService;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScoreServicesTest {

  /**
   * rs5 and rs6 are near no indexed gene.
   */
  private static final String[] SNPS = {"rs1", "rs2", "rs3", "rs4", "rs5", "rs6", "rs7"};

  /**
   * Each group is keyword;group number, and the number becomes the prior group of a SNP whose
   * genes match the keyword.
   */
  private static final String[] GROUPS = {"breast cancer;1", "apoptosis;2"};

  private GreenMail mail;

  private File root;

  @Before
  public void start() throws Exception {
    Fixture.ready();
    // A fresh mail server for each test, so waitForMail sees only that test's mail.
    mail = new GreenMail(new ServerSetup(Integer.getInteger("mail.smtp.port"),
            "127.0.0.1", "smtp"));
    mail.start();
    root = new File(Fixture.GWAS, "experiments");
    // Experiments are stored under root, which is wiped so that loadAll finds only this test's
    // experiments.
    Fixture.deleteAll(root);
  }

  @After
  public void stop() {
    mail.stop();
  }

  private File dir(String name) {
    File dir = new File(root, name);
    dir.mkdirs();
    return dir;
  }

  private MimeMessage waitForMail() throws Exception {
    // Waits up to 20 seconds for at least one mail and returns the first one received.
    assertTrue(mail.waitForIncomingEmail(20000, 1));
    return mail.getReceivedMessages()[0];
  }

  private static List<String> lines(File dir, String name) throws Exception {
    return Files.readAllLines(new File(dir, name).toPath());
  }

  @Test
  public void experimentWritesPriorGroupsHistogramAndMailsTheLink() throws Exception {
    File dir = dir("exp1");
    // The arguments after the groups are: search GeneRIFs, date mode and date, UMLS expansion, the
    // address to mail, and the link the mail carries.
    SNPGeneRIFScoreService service = new SNPGeneRIFScoreService("exp1", dir, SNPS,
            GROUPS, false, Constants.ALL_RESULTS, 0L, false, "jdoe@127.0.0.1",
            "http://127.0.0.1/exp1.zip");
    service.runService();
    MimeMessage message = waitForMail();
    assertEquals("exp1 results", message.getSubject());
    assertEquals("http://127.0.0.1/exp1.zip", ((String)message.getContent()).trim());
    // A SNP matched by no group gets 0. Genes end with a semicolon, and SNPs without genes have an
    // empty field.
    assertEquals(Arrays.asList("SNP_ID, prior_group, Genes", "rs1,1,672;", "rs2,1,672;",
            "rs3,2,7157;", "rs4,0,3845;", "rs5,0,", "rs6,0,", "rs7,0,675;"),
            lines(dir, "snp-scores.csv"));
    assertEquals(1f, service.getPercentageDone(), 0f);

    SNPGeneRIFScoreService loaded = (SNPGeneRIFScoreService)SNPGeneRIFScoreService.load(dir);
    // The histogram counts SNPs per score: four at 0.0 (rs4 to rs7) and two at 1.0 (rs1 and rs2).
    assertEquals(Long.valueOf(4), loaded.histogram.get(0.0));
    assertEquals(Long.valueOf(2), loaded.histogram.get(1.0));
    // Groups are looked up by their number as text.
    assertArrayEquals(new String[] {"apoptosis"}, loaded.getKeywords("2"));
    // Only exp1 is stored under root.
    assertEquals(1, SNPGeneRIFScoreService.loadAll(root).size());
  }

  @Test
  public void dateModeRifsAndUmlsExpansionChangeTheGroups() throws Exception {
    File dir = dir("exp2");
    // GeneRIFs after 2006: 1002 (TP53, apoptosis), 1004 (BRCA2, breast carcinoma)
    new SNPGeneRIFScoreService("exp2", dir, new String[] {"rs2", "rs3", "rs7"}, GROUPS,
            true, Constants.AFTER_DATE_RESULTS, 20060101L, true, "jdoe@127.0.0.1",
            "link").runService();
    waitForMail();
    // 672's GeneRIF 1001 is from 2005, so rs2 drops to 0. 675's 1004 from 2008 holds breast
    // carcinoma, which UMLS expansion matches, so rs7 gets 1.
    assertEquals(Arrays.asList("SNP_ID, prior_group, Genes", "rs2,0,672;", "rs3,2,7157;",
            "rs7,1,675;"), lines(dir, "snp-scores.csv"));
  }

  @Test
  public void failedExperimentMailsANote() throws Exception {
    // The group number "first" is not a number, so the run fails and mails a note instead of
    // results.
    new SNPGeneRIFScoreService("bad", dir("bad"), SNPS, new String[] {"cancer;first"},
            false, Constants.ALL_RESULTS, 0L, false, "jdoe@127.0.0.1", "link").runService();
    assertEquals("Experiment could not be finished",
            ((String)waitForMail().getContent()).trim());
  }

  @Test
  public void experimentsOverAllIndexedSnpsOrAQuery() throws Exception {
    SNPGeneRIFScoreService all = new SNPGeneRIFScoreService("all", dir("all"), GROUPS,
            false, Constants.ALL_RESULTS, 0L, false, "jdoe@127.0.0.1", "link");
    all.runService();
    waitForMail();
    // A header plus one line for each of the five indexed SNPs.
    assertEquals(6, lines(new File(root, "all"), "snp-scores.csv").size());

    // The query's results pick the SNPs; the constructor alone writes them to snpFile.txt, without
    // runService.
    new SNPGeneRIFScoreService("query", dir("query"),
            "SELECT ?s WHERE { ?s <http://linkedlifedata.com/resource/hapmap/belongsToGene> ?g }",
            GROUPS, false, Constants.ALL_RESULTS, 0L, false, "jdoe@127.0.0.1", "link");
    // Only rs2 and rs3 belong to a gene in the background knowledge.
    assertEquals(Arrays.asList("rs2", "rs3"), sorted(lines(new File(root, "query"), "snpFile.txt")));
  }

  private static List<String> sorted(List<String> l) {
    java.util.Collections.sort(l);
    return l;
  }

  @Test
  public void larkcExperimentGivesTheSameGroups() throws Exception {
    // The endpoint listens on the port of Constants.LARKC_SERVER and is stopped in finally, even
    // when an assertion fails.
    HttpServer larkc = LarKCEndpoint.start(new URL(Constants.LARKC_SERVER).getPort());
    try {
      File dir = dir("lp");
      LPBasedSNPGeneRIFScoreService service = new LPBasedSNPGeneRIFScoreService("lp", dir,
              SNPS, GROUPS, false, Constants.ALL_RESULTS, 0L, false, "jdoe@127.0.0.1", "link");
      service.runService();
      assertEquals("lp results", waitForMail().getSubject());
      // The same groups as exp1, but each line holds only the SNP and its group, with no header.
      assertEquals(Arrays.asList("rs1,1", "rs2,1", "rs3,2", "rs4,0", "rs5,0", "rs6,0", "rs7,0"),
              lines(dir, "snp-scores.csv"));
      assertEquals(1f, service.getPercentageDone(), 0f);
      // load returns a ScoreService; a result that is not an LP service gives null, and the
      // comparison fails.
      assertArrayEquals(new String[] {"breast cancer"},
              LPBasedSNPGeneRIFScoreService.load(dir) instanceof LPBasedSNPGeneRIFScoreService
                      ? ((LPBasedSNPGeneRIFScoreService)LPBasedSNPGeneRIFScoreService.load(dir)).getKeywords("1")
                      : null);

      // no SNP ids: the endpoint scores the indexed SNPs, in the SNP index's order
      File all = dir("lp-all");
      new LPBasedSNPGeneRIFScoreService("lp-all", all, GROUPS, false, Constants.ALL_RESULTS,
              0L, false, "jdoe@127.0.0.1", "link").runService();
      // The first run's mail is still held, so the second run's mail is seen once two mails are
      // there.
      assertTrue(mail.waitForIncomingEmail(20000, 2));
      // The order is rs4, rs7, rs1, rs2, rs3, as the SNP index holds them.
      assertEquals(Arrays.asList("rs4,0", "rs7,0", "rs1,1", "rs2,1", "rs3,2"),
              lines(all, "snp-scores.csv"));
    } finally {
      larkc.stop(0);
    }
  }
}
