/*
 * Prepares, once per JVM, everything the tests read: a background-knowledge server started from a
 * shell script and stopped by a shutdown hook, a fresh GWAS folder filled from the test resources,
 * and the Mimir indices built from it. ready() works in a fixed order: data files, gzipped
 * medline, PrepareMimirIndices, the UMLS concept index, then the term locator and the terms index.
 * runJava and run start child processes; their merged output becomes the return value, or the
 * exception message when the process fails.
 */
package gate.lifesci;

import gate.lifesci.lld.PrepareMimirIndices;
import gate.lifesci.mimir.MimirIndexer;
import gate.lifesci.mimir.MimirUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Builds the test GWAS folder and all indices once (before Constants loads
 * them from mimir.index.dir) and starts the background-knowledge server
 * with src/test/resources/lld.nt.
 */
public class Fixture {

  public static final File RESOURCES = new File("src/test/resources");

  public static final File INDICES = new File(System.getProperty("mimir.index.dir"));

  public static final File GWAS = INDICES.getParentFile();

  private static boolean ready = false;

  /**
   * Synchronized with the static flag, so repeated or concurrent callers build only once. The flag
   * is set only after the last step, so a failure leaves it false and the next call starts again
   * from the server start.
   */
  public static synchronized void ready() throws Exception {
    if(ready) return;
    String port = "" + new URL(System.getProperty("bk.endpoint")).getPort();
    run(new File("."), "BK_PORT=" + port, "bash", "bk-server.sh", "start",
            "src/test/resources/lld.nt");
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        try {
          Fixture.run(new File("."), null, "bash", "bk-server.sh", "stop");
        } catch(Exception e) {
          e.printStackTrace();
        }
      }
    });

    // INDICES lies inside GWAS, so this also wipes indices left by an earlier run before they are
    // rebuilt.
    deleteAll(GWAS);
    File data = new File(GWAS, "2011-07-13");
    data.mkdirs();
    for(File f : new File(RESOURCES, "gwas/2011-07-13").listFiles()) {
      Files.copy(f.toPath(), new File(data, f.getName()).toPath());
    }
    File medline = new File(GWAS, "medline-files/all-medline-gz-files");
    gzip(new File(RESOURCES, "gwas/medline.xml"), new File(medline, "medline.xml.gz"));
    // Builds the indices from the copied data and the gzipped medline file, before the UMLS and
    // terms indices are written under INDICES too.
    PrepareMimirIndices.main(new String[] {GWAS.getPath()});

    File metamap = new File(GWAS, "metamap/0");
    gzip(new File(RESOURCES, "metamap/abstract1.xml"), new File(metamap, "abstract1.xml.gz"));
    File umlsDir = new File(INDICES, Constants.UMLS_CONCEPTS_DIR_NAME);
    // The concept index is given the folder above metamap/0, so it reaches files in numbered
    // subfolders.
    new MimirIndexer(umlsDir, MimirUtils.getUmlsConceptsIndexConfig(umlsDir))
            .indexUmlsConcepts(metamap.getParentFile(),
                    new File("src/main/resources/stopWords.txt"), 4);

    // The term locator is serialized because indexTerms takes the application as a file.
    File application = new File(GWAS, "term-locator.ser");
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(application));
    out.writeObject(new TermLocator());
    out.close();
    File termsDir = new File(INDICES, Constants.TERMS_INDEX_DIR_NAME);
    new MimirIndexer(termsDir, MimirUtils.getTermsIndexConfig(termsDir))
            .indexTerms(medline, application);
    ready = true;
  }

  /**
   * Closing the stream writes the gzip trailer; without it the .gz file would be cut short.
   */
  public static void gzip(File from, File to) throws Exception {
    to.getParentFile().mkdirs();
    OutputStream out = new GZIPOutputStream(new FileOutputStream(to));
    Files.copy(from.toPath(), out);
    out.close();
  }

  /**
   * Children are removed first, so each folder is empty when it is deleted; a missing file is
   * passed over, since delete just returns false.
   */
  public static void deleteAll(File f) {
    if(f.isDirectory()) {
      for(File c : f.listFiles()) deleteAll(c);
    }
    f.delete();
  }

  /** Runs a program's main in a new JVM in the given folder, with this run's settings. */
  public static String runJava(File dir, String mainClass, String... args) throws Exception {
    List<String> command = new ArrayList<String>();
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    // These six settings are copied to the child JVM, so it finds the same indices, endpoints and
    // mail server.
    for(String p : new String[] {"mimir.index.dir", "bk.endpoint", "larkc.endpoint",
        "email.host", "email.from", "mail.smtp.port"}) {
      command.add("-D" + p + "=" + System.getProperty(p));
    }
    command.add(mainClass);
    command.addAll(Arrays.asList(args));
    return run(dir, null, command.toArray(new String[0]));
  }

  static String run(File dir, String env, String... command) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
    if(env != null) {
      // env is one KEY=VALUE pair split on '=', e.g. "BK_PORT=8080" sets BK_PORT to 8080.
      pb.environment().put(env.split("=")[0], env.split("=")[1]);
    }
    Process p = pb.start();
    StringBuilder output = new StringBuilder();
    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
    // All output is read before waitFor, so a child that writes a lot cannot block on a full pipe;
    // stderr is merged into it.
    for(String line = br.readLine(); line != null; line = br.readLine()) {
      output.append(line).append('\n');
    }
    // A non-zero exit turns the whole output into the exception message.
    if(p.waitFor() != 0) throw new RuntimeException(output.toString());
    return output.toString();
  }
}
