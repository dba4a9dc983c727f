/*
 * Records a scoring experiment in its own directory and sends it to a remote SPARQL endpoint for
 * scoring. The SNP list can be absent, given as an array, given as an existing file, or collected
 * by a SPARQL query against a Sesame repository. Each constructor ends by serialising the object
 * to details.xml, which load and loadAll read back. runService builds a query describing the
 * experiment from the keyword groups, flags and SNP file. It then sends the query on a background
 * thread, writes the answer as snp-scores.csv and emails the requester; getPercentageDone watches
 * for that CSV file.
 */
package gate.lifesci.scoring.gwas;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.persistence.FilePersistenceStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

import eu.larkc.sparqlclient.SPARQLClient;

import gate.lifesci.Constants;
import gate.lifesci.email.Email;
import gate.lifesci.scoring.ScoreService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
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
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.http.HTTPRepository;

public class LPBasedSNPGeneRIFScoreService extends ScoreService{

  /**
   * Experiment directory holding snpFile.txt, details.xml, snp-scores.csv and the persisted data;
   * its name becomes the experiment name in the query.
   */
  private File dir;

  /**
   * Null means no SNPs: countTotalSnps returns 0 and the query gets no gwas:hasSnpId triples.
   */
  private File snpFile = null;

  private boolean searchInRifs = false;
  
  /**
   * Written unchanged into the query as the gwas:searchMode literal, next to beforeOrAfterDate as
   * gwas:dateConstraint.
   */
  private int allOrBeforeOrAfter;
  
  private long beforeOrAfterDate = Long.MIN_VALUE;
  
  private String email;
  
  private boolean useUmlsKeywordExpansion = false;
  
  /**
   * Sent as the body of the success email.
   */
  private String downloadLink;
  
  private final String GWAS_NS="http://www.gate.ac.uk/gwas#";
  
  /**
   * Set by writeDetailsToDisk just before serialisation, so details.xml stores the line count of
   * snpFile.
   */
  int totalSnps = 0;
  
  /**
   * No SNP file is created here, so totalSnps is stored as 0.
   */
  public LPBasedSNPGeneRIFScoreService(String name, File dir, String[] keywords, boolean searchInRifs,
                                       int allOrBeforeOrAfter, long beforeOrAfterDate,
                                       boolean useUmlsKeywordExpansion, String email, String downloadLink)
                                       throws RepositoryException, QueryEvaluationException,
                                       MalformedQueryException, IOException {
    super(name, keywords, new FilePersistenceStrategy(dir));
    this.dir = dir;
    this.searchInRifs = searchInRifs;
    this.allOrBeforeOrAfter = allOrBeforeOrAfter;
    this.beforeOrAfterDate = beforeOrAfterDate;
    this.useUmlsKeywordExpansion = useUmlsKeywordExpansion;
    this.email = email;
    this.downloadLink = downloadLink;
    this.writeDetailsToDisk();
  }
  
  /**
   * Writes each non-blank id on its own line; ids that are empty after trimming are skipped, but
   * the others are written untrimmed, so " rs1 " keeps its spaces.
   */
  public LPBasedSNPGeneRIFScoreService(String name, File dir, String[] snpIds,
                                       String[] keywords, boolean searchInRifs,
                                       int allOrBeforeOrAfter, long beforeOrAfterDate,
                                       boolean useUmlsKeywordExpansion,
                                       String email, String downloadLink) throws IOException {
    super(name, keywords, new FilePersistenceStrategy(dir));
    
    // create the SNP file
    snpFile = new File(dir, "snpFile.txt");
    BufferedWriter bw = new BufferedWriter(new FileWriter(snpFile));
    for (String sid : snpIds) {
      if (sid.trim().length() == 0) continue;
      bw.write(sid);
      bw.newLine();
      bw.flush();
    }
    bw.close();
    //handle directory
    this.dir = dir;
    this.searchInRifs = searchInRifs;
    this.allOrBeforeOrAfter = allOrBeforeOrAfter;
    this.beforeOrAfterDate = beforeOrAfterDate;
    this.useUmlsKeywordExpansion = useUmlsKeywordExpansion;
    this.email = email;
    this.downloadLink = downloadLink;
    writeDetailsToDisk();
  }
  
  
  /**
   * Must run after snpFile is set, because the line count is taken first and then the whole
   * object, fields included, is written as XML for load to rebuild.
   */
  private void writeDetailsToDisk() throws IOException {
    totalSnps = countTotalSnps();
    XStream xs = new XStream();
    PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "details.xml")));
    xs.toXML(this, out);
    out.flush();
    out.close();
  }

  /**
   * Uses the given file where it is rather than writing a copy, so that path must still be
   * readable when runService runs.
   */
  public LPBasedSNPGeneRIFScoreService(String name, File dir, File snpFile,
                                       String[] keywords, boolean searchInRifs,
                                       int allOrBeforeOrAfter, long beforeOrAfterDate,
                                       boolean useUmlsKeywordExpansion,
                                       String email, String downloadLink) throws IOException {
    super(name, keywords, new FilePersistenceStrategy(dir));
    this.snpFile = snpFile;
    this.dir = dir;
    this.searchInRifs = searchInRifs;
    this.allOrBeforeOrAfter = allOrBeforeOrAfter;
    this.beforeOrAfterDate = beforeOrAfterDate;
    this.useUmlsKeywordExpansion = useUmlsKeywordExpansion;
    this.email = email;
    this.downloadLink = downloadLink;
    this.writeDetailsToDisk();
  }
  
  public LPBasedSNPGeneRIFScoreService(String name, File dir, String sparql,
                                       String[] keywords, boolean searchInRifs,
                                       int allOrBeforeOrAfter, long beforeOrAfterDate,
                                       boolean useUmlsKeywordExpansion,
                                       String email, String downloadLink) throws RepositoryException,
                                       QueryEvaluationException, MalformedQueryException, IOException {
    super(name, keywords, new FilePersistenceStrategy(dir));
    this.dir = dir;
    this.searchInRifs = searchInRifs;
    this.allOrBeforeOrAfter = allOrBeforeOrAfter;
    this.beforeOrAfterDate = beforeOrAfterDate;
    this.useUmlsKeywordExpansion = useUmlsKeywordExpansion;
    this.email = email;
    this.downloadLink = downloadLink;
    
    Repository myRepository = new HTTPRepository(Constants.SESAME_SERVER, Constants.REPOSITORY_ID);
    String username = System.getProperty("bk.endpoint.username");
    String password = System.getProperty("bk.endpoint.password");
    if(username != null && password != null) {
      ((HTTPRepository)myRepository).setUsernameAndPassword(username, password);
    }
    RepositoryConnection connection = myRepository.getConnection();
    try {
    connection.setAutoCommit(false);
    TupleQuery q = connection.prepareTupleQuery(QueryLanguage.SPARQL, sparql);
    TupleQueryResult result = q.evaluate();
    String boundName = null;
    // create the SNP file
    snpFile = new File(this.dir, "snpFile.txt");
    BufferedWriter bw = new BufferedWriter(new FileWriter(snpFile));
    // a SNP in several genes comes once per gene: write it once
    Set<String> written = new HashSet<String>();
    try {
    while (result.hasNext()) {
      BindingSet bindings = result.next();
      if (boundName == null) {
        Set<String> names = bindings.getBindingNames();
        // Checked only on the first row; later rows reuse the same variable name. A query with no
        // rows leaves an empty file and a count of 0.
        if (names.size() != 1)
          throw new RuntimeException("wrong number of bound variables: "+names.size());
        boundName = names.iterator().next();
      }
      String snp = bindings.getValue(boundName).stringValue();
      // With no '/', lastIndexOf gives -1, so the start index is 0 and the whole value is kept.
      snp = snp.substring(snp.lastIndexOf("/") + 1);
      if (!written.add(snp)) continue;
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
    writeDetailsToDisk();
  }
  
  /**
   * Reports only 0 or 1, with no values in between, because the CSV appears only once it is
   * complete.
   */
  public float getPercentageDone() { 
    if(new File(dir,"snp-scores.csv").exists()) return 1.0f;
    else return 0.0f;
  }

  
  /**
   * Counts every line, blank ones included; a file supplied by the caller may contain blanks that
   * the array constructor would have skipped.
   */
  private int countTotalSnps() throws IOException {
    if(snpFile == null) return 0;
    BufferedReader br = new BufferedReader(new FileReader(snpFile));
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
   * Keywords have the form "text;group". For example, "asthma ;2" puts "asthma" in group 2.
   * Entries without ';' are ignored, a non-numeric group throws NumberFormatException, and
   * repeated keywords collapse in the set.
   */
  private Map<Integer, Set<String>> separateGroupInfo(String[] keywords) {
    Map<Integer, Set<String>> toReturn = new HashMap<Integer, Set<String>>();
    for (String keyword : keywords) {
      String[] items = keyword.split(";");
      if (items.length > 1) {
        int group = Integer.parseInt(items[1]);
        Set<String> keywordsSet = toReturn.get(group);
        if (keywordsSet == null) {
          keywordsSet = new HashSet<String>();
          toReturn.put(group, keywordsSet);
        }
        keywordsSet.add(items[0].trim());
      }
    }
    return toReturn;
  }

  // escapes a value for use inside a double-quoted SPARQL string literal
  private static String escapeLiteral(String value) {
    return value.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace("\n", "\\n").replace("\r", "\\r");
  }
  
  @Override
  public void runService() throws Exception {
    // The work runs on its own thread, so runService returns at once; failures never reach the
    // caller and are reported only by email and stack trace.
    Thread t = new Thread() {
      public void run() {
        StringBuilder sparql = new StringBuilder();
        sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
        sparql.append("PREFIX gwas: <http://www.gate.ac.uk/gwas#>\n");
        sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
        sparql.append("SELECT * WHERE { \n");
        sparql.append("gwas:x rdf:type gwas:Experiment.\n");
        sparql.append("gwas:x gwas:hasName \""+escapeLiteral(dir.getName())+"\".\n");
        
        BufferedReader br = null;
        try {
          // Any exception from here on, including a bad group number, ends in the failure email.
          Map<Integer, Set<String>> keywords = separateGroupInfo((String[]) context);
          for (Integer groupId : keywords.keySet()) {
            // Each group becomes its own node gwas:gN, so keywords from different groups are never
            // merged.
            sparql.append("gwas:x gwas:hasKeywordGroup gwas:g"+groupId+".\n");
            for (String keyword : keywords.get(groupId))
            sparql.append("gwas:g" +groupId + " gwas:hasKeyword \""+escapeLiteral(keyword)+"\".\n");
          }
          // Booleans and numbers go in as plain string literals, for example "true" or
          // "-9223372036854775808" when the date is left at Long.MIN_VALUE.
          sparql.append("gwas:x gwas:searchInRif \""+searchInRifs+"\".\n");
          sparql.append("gwas:x gwas:useUMLS \"" + useUmlsKeywordExpansion + "\".\n");
          sparql.append("gwas:x gwas:searchMode \""+allOrBeforeOrAfter+"\".\n");
          sparql.append("gwas:x gwas:dateConstraint \""+beforeOrAfterDate+"\".\n");
          if(snpFile != null) {
            br = new BufferedReader(new FileReader(snpFile));
            String snp = br.readLine();
            while(snp != null) {
              // Each line becomes one literal, so a blank line in a supplied file becomes an empty
              // SNP id.
              sparql.append("gwas:x gwas:hasSnpId \""+escapeLiteral(snp)+"\".\n");
              snp = br.readLine();
            }
          }
          sparql.append("}");
          SPARQLClient client = new SPARQLClient(Constants.LARKC_SERVER);
          String sResult = client.askQuery(sparql.toString());
          // written aside and renamed when complete, as getPercentageDone looks for the file
          File scores = new File(dir, "snp-scores.csv.part");
          PrintStream ps = new PrintStream(scores);
          // The response text is encoded as UTF-8 and converted by VBRParser into CSV on the .part
          // stream.
          ByteArrayInputStream bais = new ByteArrayInputStream(sResult.getBytes("UTF-8"));
          VBRParser.writeVBR2CSV(bais, ps);
          ps.close();
          scores.renameTo(new File(dir, "snp-scores.csv"));
          Email.send(Constants.EMAIL_FROM, new String[]{email}, name + " results", downloadLink);
        } catch(Exception e) {
          e.printStackTrace();
          try {
            // If even this email fails, only the stack trace is printed.
            Email.send(Constants.EMAIL_FROM, new String[]{email}, name + " results", "Experiment could not be finished");
          } catch (MessagingException me) {
            me.printStackTrace();
          }
        } finally {
          // Only the SNP reader is closed here; the print stream was already closed on the success
          // path.
          try {
            if(br != null) {
              br.close();
            }
          } catch(IOException ioe) {
            ioe.printStackTrace();
          }
        }
      }
    };
    t.start();
  }

  /**
   * Matching is by the suffix ";" + group, so "x;12" does not match group "2", and the text before
   * the first ';' is returned untrimmed.
   */
  public String[] getKeywords(String group) {
    List<String> found = new ArrayList<String>();
    for(String s : (String[])context) {
      if(s.endsWith(";" + group)) {
        found.add(s.split(";")[0]);
      }
    }
    return found.toArray(new String[]{});
  }
  
  /**
   * A missing root gives an empty list; each entry is passed to load, and the entries it rejects
   * are skipped.
   */
  public static List<ScoreService> loadAll(File root) {
    List<ScoreService> found = new ArrayList<ScoreService>();
    if(!root.exists()) {
      return found;
    }
    for(File f : root.listFiles()) {
      ScoreService ss = load(f);
      if(ss != null) {
        found.add(ss);
      }
    }
    return found;
  }
  
  /**
   * Returns null for a non-directory, for a directory without details.xml, or when reading the XML
   * fails for any reason, including an object of another class.
   */
  public static ScoreService load(File dir) {
    if(!dir.isDirectory()) {
      return null;
    }
    File df = new File(dir, "details.xml");
    if(!df.exists()) {
      return null;
    }
    try {
      XStream xs = new XStream();
      LPBasedSNPGeneRIFScoreService ks = (LPBasedSNPGeneRIFScoreService)xs.fromXML(df);
      // The data store is attached again as an XmlMap over the same directory whose
      // FilePersistenceStrategy the constructors pass to super.
      ks.data = new XmlMap(new FilePersistenceStrategy(dir));
      return ks;
    } catch(Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
