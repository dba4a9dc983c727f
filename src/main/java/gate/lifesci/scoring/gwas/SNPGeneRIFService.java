/*
 * Collects SNP IDs, either from a caller's array or from a SPARQL query, and fills the inherited
 * data map with one SNPGeneRIFKnowledge per SNP. Each constructor ends by writing the service to
 * details.xml in dir with XStream. load restores services from subdirectories and attaches data as
 * an XmlMap over each one, so entries already stored remain and runService skips them. Progress is
 * the share of IDs that have an entry. main loads services from a fixed directory, runs the first
 * one on a thread and prints progress each second.
 */
package gate.lifesci.scoring.gwas;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.persistence.FilePersistenceStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

import gate.lifesci.Constants;
import gate.lifesci.scoring.KnowledgeService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.http.HTTPRepository;

public class SNPGeneRIFService extends KnowledgeService {

  /**
   * Starts empty, so the toArray call below has a typed array to use and getPercentageDone returns
   * 0 before any IDs exist.
   */
  private String[] ids = new String[0];

  private boolean searchInRifs = false;

  /**
   * Delegates with a default query that selects every subject linked to a gene.
   */
  public SNPGeneRIFService(final String name, final File dir, boolean searchInRifs)
    throws RepositoryException, QueryEvaluationException,
    MalformedQueryException, IOException {
    this(
      name,
      dir,
      "PREFIX xsd:   <http://www.w3.org/2001/XMLSchema#>\n\n" +
      "SELECT ?s WHERE { ?s <http://linkedlifedata.com/resource/hapmap/belongsToGene> ?g }",
      searchInRifs);
  }

  public SNPGeneRIFService(final String name, final File dir, String[] ids, boolean searchInRifs)
          throws IOException {
    super(name, new FilePersistenceStrategy(dir));
   
    this.ids = ids;
    
    this.searchInRifs = searchInRifs;
    
    XStream xs = new XStream();
    PrintWriter out = new PrintWriter(new FileWriter(new File(dir,
            "details.xml")));
    xs.toXML(this, out);
    out.flush();
    out.close();
  }
  
  public SNPGeneRIFService(final String name, final File dir,
          final String sparql, boolean searchInRifs) throws RepositoryException,
          QueryEvaluationException, MalformedQueryException, IOException {
    super(name, new FilePersistenceStrategy(dir));

    this.searchInRifs = searchInRifs;
    
    Repository myRepository = new HTTPRepository(Constants.SESAME_SERVER, 
      Constants.REPOSITORY_ID);

    // The repository is initialized before a connection is requested.
    myRepository.initialize();

    RepositoryConnection connection = myRepository.getConnection();
    try {
    connection.setAutoCommit(false);

    org.openrdf.query.TupleQuery tq = connection.prepareTupleQuery(QueryLanguage.SPARQL, sparql);
    TupleQueryResult result = tq.evaluate();

    String boundName = null;
    // a SNP in several genes comes once per gene: keep it once
    Set<String> snpIds = new LinkedHashSet<String>();
    try {
    while(result.hasNext()) {
      BindingSet bindings = result.next();
      if(boundName == null) {
        Set<String> names = bindings.getBindingNames();
        // The query must bind exactly one variable, otherwise the first row throws a
        // RuntimeException.
        if(names.size() != 1)
          throw new RuntimeException("wrong number of bound variables: " + names.size());
        boundName = names.iterator().next();              
      }
      String snp = bindings.getValue(boundName).stringValue();
      // Keeps only the last path segment, e.g. "a/b/rs123" becomes "rs123".
      snp = snp.substring(snp.lastIndexOf("/") + 1);
      snpIds.add(snp);
    }
    } finally {
      result.close();
    }
    // The set has already dropped duplicates; toArray with the zero-length ids allocates a new
    // array sized to the set, in insertion order.
    ids = snpIds.toArray(ids);
    } finally {
      connection.close();
      myRepository.shutDown();
    }
    
    XStream xs = new XStream();
    PrintWriter out = new PrintWriter(new FileWriter(new File(dir,
            "details.xml")));
    xs.toXML(this, out);
    out.flush();
    out.close();
  }

  /**
   * Returns the stored entries as a share of ids, e.g. 30 of 120 gives 0.25, and 0 when there are
   * no IDs or nothing is stored yet.
   */
  @Override
  public float getPercentageDone() {
    if(ids.length == 0 || data.size() == 0) return 0f;
    return data.size() / (float)ids.length;
  }

  /**
   * Runs on the caller's thread. SNPs already in data are skipped, so a rerun after load continues
   * where the stored entries stop.
   */
  @Override
  public void runService() throws Exception {
    for(String snp : ids) {
      if(!this.data.containsKey(snp)) {
        this.data.put(snp, new SNPGeneRIFKnowledge(snp, searchInRifs));
      }
    }
  }

  /**
   * Only subdirectories that contain details.xml are read. A failed read prints its trace and that
   * directory is skipped.
   */
  public static List<KnowledgeService> load(File root) {
    List<KnowledgeService> found = new ArrayList<KnowledgeService>();
    for(File f : root.listFiles()) {
      if(f.isDirectory()) {
        File df = new File(f, "details.xml");
        if(df.exists()) {
          try {
            XStream xs = new XStream();
            SNPGeneRIFService ks = (SNPGeneRIFService)xs.fromXML(df);
            ks.data = new XmlMap(new FilePersistenceStrategy(f));
            found.add(ks);
          } catch(Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    return found;
  }

  /**
   * Prints the data size of the first loaded service, then runs that service on a thread that
   * exits the JVM on error. The loop polls once per second, printing the progress percent only
   * when it changes, and stops once progress equals exactly 1.
   */
  public static void main(String[] a) throws Exception {
    List<KnowledgeService> found = SNPGeneRIFService.load(new File("c:/documents and settings/jdoe/gwasrc.d"));
    System.out.println(found.iterator().next().data.size());

    final SNPGeneRIFService service = (SNPGeneRIFService)found.iterator().next();

    Thread t = new Thread() {
      public void run() {
        try {
          service.runService();
        } catch(Exception e) {
          e.printStackTrace();
          System.exit(1);
        }
      }
    };
    t.start();
    
    float previous = 0f;
    while(true) {
      if(service.getPercentageDone() == 1) break;
      float current = service.getPercentageDone();
      if(current != previous) {
        previous = current;
        System.out.println(current * 100 + "%");
      }
      Thread.sleep(1000);
    }
  }
}
