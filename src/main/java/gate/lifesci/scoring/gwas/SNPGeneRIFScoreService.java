/*
 * Scores a list of SNP IDs against keyword groups on a background thread and writes each SNP's
 * prior group and found genes to a CSV. Every constructor first gets SNP IDs into a one-per-line
 * text file, taken from a fixed index file, a caller's array, a caller's file or a SPARQL result.
 * It then serializes the service's settings with XStream into details.xml in the job directory.
 * runService reads that file line by line, searches and scores each SNP, counts the scores in a
 * histogram, and emails a download link or a failure notice. getPercentageDone compares histogram
 * counts to the SNP count taken at construction, and load/loadAll rebuild services from
 * details.xml and histogram.xml.
 */
package gate.lifesci.scoring.gwas;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.persistence.FilePersistenceStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

import gate.lifesci.Constants;
import gate.lifesci.email.Email;
import gate.lifesci.scoring.SNPKnowledge;
import gate.lifesci.scoring.ScoreService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;

import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.http.HTTPRepository;

/** This class calculates SNP/GeneRIF scores for a set of SNPs */
@SuppressWarnings("unchecked")
public class SNPGeneRIFScoreService extends ScoreService {

  /**
   * Job directory, also given to the superclass for persistence; details.xml, histogram.xml and
   * snp-scores.csv go here, as does snpFile.txt for the array and SPARQL constructors.
   */
  private File                    dir;

  /**
   * One SNP ID per line; counted by countTotalSnps and read again by the worker thread in
   * runService.
   */
  private File snpFile;



  private boolean                searchInRifs = false;

  /**
   * Maps each score to the number of SNPs that received it. Being transient, XStream leaves it out
   * of details.xml, so it is saved separately to histogram.xml and load must set it again.
   */
  public transient Map<Double, Long> histogram    = new HashMap<Double, Long>();

  /**
   * Passed unchanged, together with beforeOrAfterDate, to both the knowledge search and the
   * scorer.
   */
  private int allOrBeforeOrAfter;

  private long beforeOrAfterDate = Long.MIN_VALUE;

  private String email;

  private boolean useUmlsKeywordExpansion = false;

  private String downloadLink;

  /**
   * Line count of snpFile, set by writeDetailsToDisk and saved in details.xml, so it survives
   * load; zero makes getPercentageDone return 0.
   */
  int totalSnps = 0;

  /**
   * Scores every SNP in the shared index file; that file must exist, because writeDetailsToDisk
   * opens it to count its lines.
   */
  public SNPGeneRIFScoreService(String name, File dir, String[] keywords, boolean searchInRIFs, int allOrBeforeOrAfter, long beforeOrAfterDate, boolean useUmlsKeywordExpansion, String email, String downloadLink) throws RepositoryException, QueryEvaluationException, MalformedQueryException, IOException {
    super(name, keywords, new FilePersistenceStrategy(dir));
    this.snpFile = new File(Constants.SNP_INDEX_DIR, "indexedSnps.txt");
 
    this.dir = dir;
    this.searchInRifs = searchInRIFs;
    this.allOrBeforeOrAfter = allOrBeforeOrAfter;
    this.beforeOrAfterDate = beforeOrAfterDate;
    this.useUmlsKeywordExpansion = useUmlsKeywordExpansion;
    this.email = email;
    this.downloadLink = downloadLink;
    this.writeDetailsToDisk();
  }

  public SNPGeneRIFScoreService(String name, File dir, String[] snpIds, 
      String[] keywords, boolean searchInRIFs, int allOrBeforeOrAfter, 
      long beforeOrAfterDate, boolean useUmlsKeywordExpansion, String email, String downloadLink) throws IOException {
      super(name, keywords, new FilePersistenceStrategy(dir));
      snpFile = new File(dir, "snpFile.txt");
      // Only entries that are not blank after trimming are written, and they are written
      // untrimmed; the later line count therefore equals the number of non-blank IDs.
      BufferedWriter bw = new BufferedWriter(new FileWriter(this.snpFile));
        for(String sid : snpIds) {
          //ignore blank lines
          if (sid.trim().length() != 0) {
            bw.write(sid);
            bw.newLine();
            bw.flush();
          }
        } 
      bw.close(); 
      this.dir = dir;
      this.searchInRifs = searchInRIFs;
      this.allOrBeforeOrAfter = allOrBeforeOrAfter;
      this.beforeOrAfterDate = beforeOrAfterDate;
      this.useUmlsKeywordExpansion = useUmlsKeywordExpansion;
      this.email = email;
      this.downloadLink = downloadLink;
      this.writeDetailsToDisk();
  }

  /**
   * Must run only after snpFile and dir are set: it counts the lines first so that totalSnps is
   * included in the serialized details.xml.
   */
  private void writeDetailsToDisk() throws IOException {
    this.totalSnps = countTotalSnps();
    XStream xs = new XStream();
    PrintWriter out = new PrintWriter(new FileWriter(new File(dir,
            "details.xml")));
    xs.toXML(this, out);
    out.flush();
    out.close();
  }

  /**
   * Uses the caller's file directly; every line in it, blank or not, is counted and later searched
   * as a SNP.
   */
  public SNPGeneRIFScoreService(String name, File dir, File snpFile, 
      String[] keywords, boolean searchInRIFs, int allOrBeforeOrAfter, 
      long beforeOrAfterDate, boolean useUmlsKeywordExpansion, String email, String downloadLink) throws IOException {
    super(name, keywords, new FilePersistenceStrategy(dir));
    this.snpFile = snpFile;
    this.dir = dir;
    this.searchInRifs = searchInRIFs;
    this.allOrBeforeOrAfter = allOrBeforeOrAfter;
    this.beforeOrAfterDate = beforeOrAfterDate;
    this.useUmlsKeywordExpansion = useUmlsKeywordExpansion;
    this.email = email;
    this.downloadLink = downloadLink;
    this.writeDetailsToDisk(); 
  }

  /**
   * Here contexts is handed to the superclass in the keyword position, so runService scores
   * against it. The query must bind exactly one variable, otherwise a RuntimeException is thrown
   * on the first row.
   */
  public SNPGeneRIFScoreService(final String name, final File dir,
          final String sparql, String[] contexts, boolean searchInRIFs, int allOrBeforeOrAfter, long beforeOrAfterDate, boolean useUmlsKeywordExpansion, String email, String downloadLink) 
                  throws RepositoryException, QueryEvaluationException,
                  MalformedQueryException, IOException {
          super(name, contexts, new FilePersistenceStrategy(dir));

          this.dir = dir;

          this.searchInRifs = searchInRIFs;
          this.allOrBeforeOrAfter = allOrBeforeOrAfter;
          this.beforeOrAfterDate = beforeOrAfterDate;
          this.useUmlsKeywordExpansion = useUmlsKeywordExpansion;
          this.email = email;
          this.downloadLink = downloadLink ;

          Repository myRepository = new HTTPRepository(Constants.SESAME_SERVER, 
              Constants.REPOSITORY_ID);

          String username = System.getProperty("bk.endpoint.username");
          String password = System.getProperty("bk.endpoint.password");

          // Credentials are set only when both system properties are present; otherwise the
          // repository is used without them.
          if(username != null && password != null)
            ((HTTPRepository)myRepository).setUsernameAndPassword(username, password);

          RepositoryConnection connection = myRepository.getConnection();
          try {
          connection.setAutoCommit(false);

          org.openrdf.query.TupleQuery tq =
                  connection.prepareTupleQuery(QueryLanguage.SPARQL, sparql);

          TupleQueryResult result = tq.evaluate();

          String boundName = null;
          snpFile = new File(dir, "snpFile.txt");
          BufferedWriter bw = new BufferedWriter(new FileWriter(snpFile));
          // a SNP in several genes comes once per gene: write it once
          Set<String> written = new HashSet<String>();
          try {
          while(result.hasNext()) {
            BindingSet bindings = result.next();
            if(boundName == null) {
              Set<String> names = bindings.getBindingNames();
              if(names.size() != 1)
                throw new RuntimeException("wrong number of bound variables: " + names.size());
              boundName = names.iterator().next();              
            }
            String snp = bindings.getValue(boundName).stringValue();
            // Keeps the text after the last '/', so "a/b/rs123" becomes "rs123"; with no slash,
            // lastIndexOf gives -1 and the whole string is kept.
            snp = snp.substring(snp.lastIndexOf("/") + 1);
            // HashSet.add returns false for a repeat, so the file keeps each SNP once, in order of
            // first appearance.
            if(!written.add(snp)) continue;
            bw.write(snp);
            bw.newLine();
            bw.flush();
          }
          } finally {
            bw.close();
            result.close();
          }
          } finally {
            connection.close();
            myRepository.shutDown();
          }

          // Runs only after snpFile.txt is complete, so that totalSnps matches the written IDs.
          this.writeDetailsToDisk(); 


  }

  /**
   * Returns a fraction, not a percent: the histogram counts sum to the number of SNPs scored so
   * far, e.g. 250 counted of 1000 gives 0.25. The lock is needed because the worker thread updates
   * the map.
   */
  @Override
  public float getPercentageDone() {

    if(this.totalSnps == 0) return 0f; 
            
    int total = 0;
    if(histogram != null) {
      synchronized (histogram) {                
        for(Long l : histogram.values()) {
          total = (int)(total + l);
        } 
      }                           
    }

    return (total) / (float)this.totalSnps;
  }

  /**
   * Counts every line, blank ones included; an empty file gives 0.
   */
  private int countTotalSnps() throws IOException {
    BufferedReader br = 
      new BufferedReader(new FileReader(this.snpFile));
    int total = 0;
    String line = br.readLine();
    while(line != null) {
      total++; 
      line = br.readLine(); 
    }
    br.close();   
    return total;
  }


  /**
   * Returns as soon as the worker thread starts. Callers follow progress through
   * getPercentageDone, and the results arrive by email.
   */
  @Override
  public void runService() throws Exception {


    Thread t = new Thread() {
      public void run() {
        BufferedReader br = null;
        BufferedWriter snpScoreWriter = null; 

        try {
          br = 
            new BufferedReader(new FileReader(snpFile));
          // Opening with FileWriter overwrites any earlier snp-scores.csv in the directory.
          snpScoreWriter = new BufferedWriter( new FileWriter(new File( dir, "snp-scores.csv")));

          snpScoreWriter.write("SNP_ID, prior_group, Genes");
          snpScoreWriter.newLine();

          // One knowledge object and one scorer are reused for every SNP; each score is computed
          // from bk right after the search for that SNP.
          SNPKnowledge bk = new SNPKnowledge(searchInRifs);

          KeywordPriorScoreForService s = new KeywordPriorScoreForService(
                  (String[]) context, searchInRifs, allOrBeforeOrAfter, beforeOrAfterDate, useUmlsKeywordExpansion);


          String snp = br.readLine();
          int counter = 0;
          while(snp != null) {
            counter++; 
             
            bk.search(snp, false, true, 0, -1, allOrBeforeOrAfter, beforeOrAfterDate);
            double score = s.score(bk);

            // getPercentageDone reads the histogram from another thread
            synchronized (histogram) {
              // The first SNP with a given score stores 1 and each later one adds 1, e.g. a third
              // SNP scoring 0.5 makes that entry 3.
              Long count = histogram.get(score);
              if(count == null) {
                histogram.put(s.getScore(), (long)1);
              } 
              else {
                histogram.put(s.getScore(), count + 1);
              }
            }

            // save the histogram every 100 SNPs
            if(counter % 100 == 0) {              

              // Only this thread writes the map, so it is serialized here without the lock.
              // Between saves the file lags the map by up to 99 SNPs.
              XStream xs = new XStream();
              PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "histogram.xml")));
              xs.toXML(histogram, out);
              out.flush();
              out.close();                                     	    
            }

            // Genes are joined with a trailing ';', e.g. "A;B;", and the field is empty when no
            // gene was found.
            StringBuffer foundGenes = new StringBuffer();            
            for(String gene: bk.getFoundGenes()) {
              foundGenes.append(gene + ";");
            }

            // Each row is flushed as it is written, so a failure part-way still leaves the rows
            // already scored in the CSV.
            snpScoreWriter.write(snp + "," + KeywordPriorScore.getPriorCode(s.getScore()) +
                    "," + foundGenes.toString());
            snpScoreWriter.newLine();
            snpScoreWriter.flush();

            snp = br.readLine();                            

          }

          // The final save captures the SNPs scored after the last multiple of 100.
          XStream xs = new XStream();
          PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "histogram.xml")));
          xs.toXML(histogram, out);
          out.flush();
          out.close();
          
          // The success email's body is only the download link.
          Email.send(Constants.EMAIL_FROM, 
                  new String[]{email}, 
                  name + " results", 
                  downloadLink);

        } catch (Exception e) {
          e.printStackTrace(); 
          try {
            Email.send(Constants.EMAIL_FROM, 
                    new String[]{email}, 
                    name + " results", 
                    "Experiment could not be finished");
          } catch (MessagingException e1) {
            e1.printStackTrace();
          } 
        } finally {
          // The reader and writer are closed whether the run succeeded or failed.
          try {
            if(br != null) br.close();
            if(snpScoreWriter != null) snpScoreWriter.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    };

    t.start();  	

  }

  /**
   * Returns null when dir is not a directory, when it has no details.xml, or when deserialization
   * fails. The data map is replaced by a new XmlMap over dir, and the histogram is restored from
   * histogram.xml or started empty.
   */
  public static ScoreService load(File dir) {
    if(!dir.isDirectory()) return null;
    File df = new File(dir, "details.xml");      	  
    File ttf = new File(dir, "histogram.xml");
    if(!df.exists()) return null;
    try {
      XStream xs = new XStream();
      SNPGeneRIFScoreService ks = (SNPGeneRIFScoreService) xs
              .fromXML(df);
      ks.data = new XmlMap(new FilePersistenceStrategy(dir));

      if(ttf.exists()) {
        System.out.println("Loading histogram...");
        ks.histogram = (Map<Double, Long>) xs.fromXML(ttf);
      }
      else {
        ks.histogram = new HashMap<Double, Long>();
      }

      return ks;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Context entries take the form "keyword;group". Matching is on the ";group" suffix and returns
   * the text before the first ';', e.g. group "2" takes "asthma" from "asthma;2" but nothing from
   * "x;12".
   */
  public String[] getKeywords(String group) {
    List<String> found = new ArrayList<String>();
    for(String s : (String[]) context) {
      if(s.endsWith(";" + group)) {
        found.add(s.split(";")[0]);
      }
    }
    return found.toArray(new String[0]);
  }


  /**
   * Returns an empty list when root is missing; every child is tried with load, and any child for
   * which load returns null is skipped.
   */
  public static List<ScoreService> loadAll(File root) {
    List<ScoreService> found = new ArrayList<ScoreService>();
    if(!root.exists()) return found;

    for(File f : root.listFiles()) {
      ScoreService ss = load(f);
      if(ss != null) found.add(ss);
    }
    return found;
  }

}
