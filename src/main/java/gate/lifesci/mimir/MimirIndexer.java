/*
 * Turns biomedical text and tables into documents for a Mimir index: MEDLINE citations linked to
 * genes, whole MEDLINE abstracts run through a saved GATE application, SNPs lying near indexed
 * genes, gene RIF texts, and MetaMap concept keywords. Each indexing method writes one small XML
 * file per record, loads it as a GATE document, optionally annotates it, passes it to the one
 * shared Indexer, then deletes both the file and the document. When input runs out, the method
 * closes that Indexer, reopens the finished index with a QueryEngine and writes one document title
 * per line to docIdToDocTitleMap.obj in indexDir. indexSnps reads those title files from other
 * index directories to choose its genes, so those indexes must be built first. Each method closes
 * the shared Indexer and nothing here reopens it, so one instance serves one indexing run.
 */
package gate.lifesci.mimir;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Corpus;
import gate.CorpusController;
import gate.Factory;
import gate.Gate;
import gate.creole.POSTagger;
import gate.creole.ResourceInstantiationException;
import gate.creole.morph.Morph;
import gate.creole.splitter.SentenceSplitter;
import gate.creole.tokeniser.DefaultTokeniser;
import gate.mimir.index.IndexConfig;
import gate.mimir.index.IndexException;
import gate.mimir.index.Indexer;
import gate.mimir.search.QueryEngine;
import gate.util.GateException;
import gate.util.persistence.PersistenceManager;

import info.aduna.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

public class MimirIndexer {

  /**
   * Created once in the constructor and shared by every indexing method, each of which ends by
   * closing it.
   */
  private Indexer indexer = null;

  /**
   * The tokeniser, splitter, POS tagger and morpher form the annotation pipeline that only
   * indexMedlineAbstracts and indexRifTexts run; indexTerms uses a loaded application instead, and
   * the SNP and concept methods index documents without annotating them.
   */
  private DefaultTokeniser tokeniser = null;

  private SentenceSplitter ss = null;

  private POSTagger posTagger = null;

  private Morph morpher = null;

  /**
   * Destination of the index and of the side files docIdToDocTitleMap.obj and indexedSnps.txt; the
   * QueryEngine reopens the index from here.
   */
  private File indexDir;
  /**
   * JVM temporary directory, where the per-record XML files are written and then deleted after
   * indexing.
   */
  private File tmpFolder;

  // number of keywords after which a concept is written out as its own file
  private static final int MAX_ENTRIES_PER_FILE = 200;

  public MimirIndexer(File indexDir, IndexConfig indexConfig)
          throws IndexException {
    // GATE home locates the plugins/Tools and plugins/ANNIE directories, which must be registered
    // before the resources below can be created by class name.
    String gateHome = Gate.getGateHome().toString();
    tmpFolder = new File(System.getProperty("java.io.tmpdir"));

    try {
      // register ANNIE and Tools plugins with GATE
      Gate.getCreoleRegister().registerDirectories(
              new File(new File(gateHome, "plugins"), "Tools").toURI().toURL());
      Gate.getCreoleRegister().registerDirectories(
              new File(new File(gateHome, "plugins"), "ANNIE").toURI().toURL());

      // create the indexing pipeline
      tokeniser = (DefaultTokeniser)Factory
              .createResource("gate.creole.tokeniser.DefaultTokeniser");
      ss = (SentenceSplitter)Factory
              .createResource("gate.creole.splitter.SentenceSplitter");
      posTagger = (POSTagger)Factory.createResource("gate.creole.POSTagger");
      morpher = (Morph)Factory.createResource("gate.creole.morph.Morph");

      // delete the index dir if it exists
      indexDir.delete();

      // create the indexer
      indexer = new Indexer(indexConfig);
      
      // The field is only assigned after the plugins, resources and Indexer were set up; earlier
      // in the block, File.delete removes a directory only when it is empty, and its boolean
      // result is ignored.
      this.indexDir = indexDir;

    } catch(MalformedURLException e) {
      // URL, GATE and index failures all reach the caller as IndexException, so callers handle one
      // exception type.
      throw new IndexException(e);
    }
    catch(GateException e) {
      throw new IndexException(e);
    }
    catch(IndexException e) {
      // An IndexException from the Indexer constructor is wrapped in a new IndexException rather
      // than rethrown as is.
      throw new IndexException(e);
    }
  }

  public void indexMedlineAbstracts(
                                    File medlineDir,
                                    File gene2pubmedFile,
                                    File geneNamesFile) throws Exception {

    // apply files filter
    File[] files = medlineDir.listFiles(new java.io.FileFilter() {
      // Only names ending in .gz are taken as citation archives; if medlineDir is not a readable
      // directory, listFiles yields null and the loop over files fails with a
      // NullPointerException.
      public boolean accept(File pathname) {
        return pathname.getAbsolutePath().endsWith(".gz");
      }
    });

    //load the gene2pubmed file
    Map<String, Set<String>> pmIdsToGeneIds = new HashMap<String, Set<String>>();
    //set<geneId>[pmId] => pmId-geneId will be one2many mapping
    // a publication can have references to multiple genes
    BufferedReader br = new BufferedReader(new FileReader(gene2pubmedFile));
    // gene2pubmed is tab-separated with the gene id in column 0 and the PubMed id in column 1;
    // lines starting with # are skipped. For example, the lines "100\t200" and "101\t200" map
    // PubMed id "200" to {"100","101"}, and a repeated pair collapses in the set. A line with
    // fewer than two columns throws ArrayIndexOutOfBoundsException.
    String line = br.readLine();
    while(line != null) {
      if(line.startsWith("#")) {
        line = br.readLine();
        continue;
      }
      String[] vals = line.split("[\t]+");
      String pmid = vals[1];
      String geneid = vals[0];
      Set<String> geneIds = pmIdsToGeneIds.get(pmid);
      if(geneIds == null) {
        geneIds = new HashSet<String>();
        pmIdsToGeneIds.put(pmid, geneIds);
      }
      geneIds.add(geneid);
      line = br.readLine();
    }
    br.close();
    // load the gene names

    Map<String, String> geneNames = new HashMap<String, String>();
    // Gene names come from column 1 keyed by column 0; a later line for the same gene id replaces
    // the earlier name.
    br = new BufferedReader(new FileReader(geneNamesFile));
    line = br.readLine();
    while(line != null) {
      if(line.startsWith("#")) {
        line = br.readLine();
        continue;
      }
      String[] vals = line.split("[\t]+");
      String geneId = vals[0];
      String geneName = vals[1];
      geneNames.put(geneId, geneName);
      line = br.readLine();
    }
    br.close();

    // parse the medline citations
    int fileCounter = 0;
    for(int i = 0; i < files.length; i++) {

      System.out.println("#Processing the zip archive :" + i + "/"
              + files.length);

      File f = files[i];
      // The archive is parsed line by line rather than as XML, so each tag must open a line and
      // its closing tag must end that same line.
      GZIPInputStream gzIn = new GZIPInputStream(new FileInputStream(f));
      BufferedReader bufIn = new BufferedReader(new InputStreamReader(gzIn,
              "UTF-8"));
      try {
        Map<String, String> abs = new HashMap<String, String>();
        String pmid = "";
        String title = "";
        line = bufIn.readLine();
        boolean firstPmid = true;

        while(line != null) {
          if(line.startsWith("<AbstractText")) {
            // process the important pieces
            int catIndex = line.indexOf("NlmCategory=\"");
            int elementEnd = line.indexOf(">");
            // The end offset of length minus 15 strips the closing "</AbstractText>", which is 15
            // characters. For `<AbstractText>Cells grew.</AbstractText>` the text after the first
            // '>' gives "Cells grew.".
            String absText = line.substring(elementEnd + 1,
                    line.length() - 15).trim();
            if(catIndex > 0) {
              // Adding 13 skips `NlmCategory="`, so `<AbstractText NlmCategory="METHODS">` yields
              // the key "METHODS". catIndex can only be positive, because the line begins with the
              // tag name. A second section with the same category replaces the first;
              // uncategorised text goes under "article".
              int catStart = catIndex + 13;
              int catEnd = line.indexOf('\"', catStart + 1);
              String cat = line.substring(catStart, catEnd);
              abs.put(cat, absText);
            } else {
              abs.put("article", absText);
            }
          } else if(line.startsWith("<ArticleTitle>")) {
            // 14 and 15 are the lengths of "<ArticleTitle>" and "</ArticleTitle>", so only the
            // title text between them remains.
            title = line.substring(14, line.length() - 15).trim();
          } else if(firstPmid && line.startsWith("<PMID>")) {
            firstPmid = false;
            pmid = line.substring(6, line.length() - 7).trim();
          } else if(line.startsWith("</MedlineCitation>")) {
            // end of a single pubmed id

            // proceed only if the publication refers to genes and has an abstract
            if(!pmIdsToGeneIds.containsKey(pmid) || abs.isEmpty()) {
              abs.clear();
              pmid = "";
              title = "";
              line = bufIn.readLine();
              firstPmid = true;
              continue;
            }

            // index file for each geneId mapped to this publication
            Set<String> geneIds = pmIdsToGeneIds.get(pmid);
            // One document is produced per gene and publication pair, so a citation linked to
            // three genes is indexed three times and adds 3 to fileCounter.
            Iterator<String> itr = geneIds.iterator();
            while(itr.hasNext()) {
              String geneId = itr.next();

              fileCounter++;
              // write the data to the file
              File fileToIndex = new File(tmpFolder, geneId + "." + pmid + ".xml");
              BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                      new FileOutputStream(fileToIndex), "UTF-8"));
              // The section type is written into the attribute unescaped, while the text is
              // XML-escaped. Sections appear in HashMap iteration order, not in the order they had
              // in the citation.
              bw
                      .write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
              bw.newLine();
              bw
                      .write("<MedlineAbstract geneId=\"" + geneId
                              + "\" pubMedId=\"" + pmid + "\">");
              for(Iterator<String> itr1 = abs.keySet().iterator(); itr1
                      .hasNext();) {
                String absType = itr1.next();
                bw.write("<Section type=\"" + absType + "\">");
                bw.write(XMLUtil.escapeText(abs.get(absType)));
                bw.write("</Section>");
              }
              bw.newLine();
              bw.write("</MedlineAbstract>");
              bw.flush();
              bw.close();

              // index
              URL url = fileToIndex.toURI().toURL();
              gate.Document doc = gate.Factory.newDocument(url, "UTF-8");

              System.out.println("Indexing document " + fileCounter + "=>"
                      + url);

              // tokenise the doc
              tokeniser.setDocument(doc);
              tokeniser.execute();
              // generate sentence annotations
              ss.setDocument(doc);
              ss.execute();
              // generate POS tags
              posTagger.setDocument(doc);
              posTagger.execute();
              // generate Morphological annotations
              morpher.setDocument(doc);
              morpher.execute();
              
              // title starts as "" and is reset to "", never null, so this feature is always set,
              // empty when the citation has no ArticleTitle.
              if(title != null) {
                doc.getFeatures().put("pubmed-title", title);
              }
              // gene name feature
              String geneName = geneNames.get(geneId);
              if(geneName != null) {
                doc.getFeatures().put("gene-name", geneName);
              }
              
              // After indexing, the temporary file and the GATE document are removed, so neither
              // builds up over a large archive.
              indexer.indexDocument(doc);

              // delete the doc
              fileToIndex.delete();
              gate.Factory.deleteResource(doc);

            }
            // Resetting here makes the next citation start with no abstract sections, PubMed id or
            // title carried over.
            abs.clear();
            pmid = "";
            title = "";
            firstPmid = true;
          }
          line = bufIn.readLine();
        }
      } finally {
        // The finally block closes both streams even when parsing or indexing throws.
        bufIn.close();
        gzIn.close();
      }
    }

    // The index is closed before the QueryEngine opens the same directory to read document titles.
    indexer.close();
    // index the docId to doc title hashmap
    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(
            indexDir, "docIdToDocTitleMap.obj")));
    // Titles are requested for ids 0 to fileCounter - 1, one per document indexed above, and
    // written as plain text lines despite the .obj name.
    QueryEngine queryEngine = new QueryEngine(indexDir);
    for(int i = 0; i < fileCounter; i++) {
      String title = queryEngine.getDocumentTitle(i);
      bw.write(title);
      bw.newLine();
      bw.flush();
    }
    queryEngine.close();
    bw.close();
  }

  // index the abstracts processed by the term locator application
  public void indexTerms(File medlineDir,
                         File termLocatorApplicationFile) throws Exception {

    // load the term locator application
    CorpusController application = 
      (CorpusController) PersistenceManager.
        loadObjectFromFile(termLocatorApplicationFile);
    
    // corpus used to run the application on one document at a time
    Corpus corpus = Factory.newCorpus("termsCorpus");

    // apply files filter
    File[] files = medlineDir.listFiles(new FileFilter() {
      // Same .gz filter and null-listing behaviour as in indexMedlineAbstracts.
      public boolean accept(File pathname) {
        return pathname.getAbsolutePath().endsWith(".gz");
      }
    });

    // parse the medline citations
    int fileCounter = 0;
    for(int i = 0; i < files.length; i++) {
      System.out.println("#Processing the zip archive :" + i + "/"
              + files.length);

      File f = files[i];
      GZIPInputStream gzIn = new GZIPInputStream(new FileInputStream(f));
      BufferedReader bufIn = new BufferedReader(new InputStreamReader(gzIn,
              "UTF-8"));
      try {
        Map<String, String> abs = new HashMap<String, String>();
        String pmid = "";
        // Same line-oriented parsing as indexMedlineAbstracts, without titles or gene filtering:
        // every citation with abstract text becomes one document named pmid.xml.
        String line = bufIn.readLine();
        boolean firstPmid = true;

        while(line != null) {
          if(line.startsWith("<AbstractText")) {
            // process the important pieces
            int catIndex = line.indexOf("NlmCategory=\"");
            int elementEnd = line.indexOf(">");
            String absText = line.substring(elementEnd + 1,
                    line.length() - 15).trim();
            if(catIndex > 0) {
              int catStart = catIndex + 13;
              int catEnd = line.indexOf('\"', catStart + 1);
              String cat = line.substring(catStart, catEnd);
              abs.put(cat, absText);
            } else {
              abs.put("article", absText);
            }
          } 
          else if(firstPmid && line.startsWith("<PMID>")) {
            firstPmid = false;
            pmid = line.substring(6, line.length() - 7).trim();
          } 
          else if(line.startsWith("</MedlineCitation>")) {
            // A citation with no abstract is skipped after resetting state, reading the next line
            // before continue.
            if(abs.isEmpty()) {
              abs.clear();
              pmid = "";
              line = bufIn.readLine();
              firstPmid = true;
              continue;
            }

            fileCounter++;
            // write the data to the file
            File fileToIndex = new File(tmpFolder, 
                    pmid + ".xml");
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(fileToIndex), "UTF-8"));
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            bw.newLine();
            bw.write("<MedlineAbstract pubMedId=\"" + pmid + "\">");
            for(Iterator<String> itr1 = abs.keySet().iterator(); 
                itr1.hasNext();) {
              String absType = itr1.next();
              bw.write("<Section type=\"" + absType + "\">");
              bw.write(XMLUtil.escapeText(abs.get(absType)));
              bw.write("</Section>");
            }
            bw.newLine();
            bw.write("</MedlineAbstract>");
            bw.flush();
            bw.close();

            // index
            URL url = fileToIndex.toURI().toURL();
            gate.Document doc = gate.Factory.newDocument(url, "UTF-8");

            System.out.println("Indexing document " + fileCounter + "=>"
                    + url);
            // run the pipeline
            corpus.add(doc);
            application.setCorpus(corpus);
            application.execute();

            indexer.indexDocument(doc);

            corpus.clear();
            
            // delete the doc
            fileToIndex.delete();
            gate.Factory.deleteResource(doc);
            abs.clear();
            pmid = "";
            firstPmid = true;
          }
          line = bufIn.readLine();
        }
      } finally {
        bufIn.close();
        gzIn.close();
      }
    }

    // The corpus and the application are deleted even if closing the index throws.
    try {
      indexer.close();
    } finally {
      if (corpus != null) Factory.deleteResource(corpus);
      if (application != null) Factory.deleteResource(application);
    }

    // index the docId to doc title hashmap
    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(
            indexDir, "docIdToDocTitleMap.obj")));
    // Writes one title line for each id from 0 to fileCounter - 1.
    QueryEngine queryEngine = new QueryEngine(indexDir);
    for(int i = 0; i < fileCounter; i++) {
      String title = queryEngine.getDocumentTitle(i);
      bw.write(title);
      bw.newLine();
      bw.flush();
    }
    queryEngine.close();
    bw.close();
  }

  public void indexSnps(File geneFile,
                        File snpFile,
                        File[] indexDirs,
                        int WINDOW) throws Exception {
    // get the gene ids in the index
    Set<String> indexedGeneIds = new HashSet<String>();
    // load the gene ids listed in the given indexes
    for(File indexFolder: indexDirs) {
      // Every given index must contain docIdToDocTitleMap.obj. The text before the first '.' of
      // each line is taken as a gene id, so "100.200.xml" gives "100"; a line without '.' throws
      // StringIndexOutOfBoundsException.
      File geneInfoFile = new File(indexFolder, 
      "docIdToDocTitleMap.obj");
      BufferedReader br = new BufferedReader(new FileReader(geneInfoFile));
      String line = br.readLine();

      while(line != null) {
        if(line.startsWith("#")) {
          line = br.readLine();
          continue;
        }
        indexedGeneIds.add(line.substring(0, line.indexOf('.')));
        line = br.readLine();
      }
      br.close();
    }

    // collect gene information for the indexed gene ids and
    // build an index for all chromosomes

    BufferedWriter snpWriter = new BufferedWriter(new FileWriter(
            new File(indexDir, "indexedSnps.txt")));
    
    //structure <chr, sorted genes>
    final Map<String, SortedSet<Gene>> chr2geneMap = new HashMap<String, SortedSet<Gene>>();
    System.out.println("# Reading geneFile");
    // The gene file is comma-separated as chromosome, start, end, gene id; non-numeric coordinates
    // throw NumberFormatException. Only genes already seen in the given indexes are kept.
    BufferedReader br = new BufferedReader(new FileReader(geneFile));
    String line = br.readLine();
    while(line != null) {
      line = line.trim();
      if(line.startsWith("#")) {
        line = br.readLine();
        continue;
      }
      String[] words = line.split(",");

      String chr = words[0];
      int gs = Integer.parseInt(words[1]);
      int ge = Integer.parseInt(words[2]);
      String gid = words[3];

      // filter out genes that are not indexed in any
      // other index
      if(indexedGeneIds.contains(gid)) {
        Gene g = new Gene(gid, gs, ge, chr);
        SortedSet<Gene> genes = chr2geneMap.get(g.getChr());
        if(genes == null) {
          // TreeSet drops elements its comparator calls equal, so ties on start and end are broken
          // by id; two genes sharing coordinates both survive, while an identical repeated line is
          // stored once.
          genes = new TreeSet<Gene>(new Comparator<Gene>() {
            public int compare(Gene g1, Gene g2) {
              // sort on start, then on end, then on id
              if(g1.getStart() - g2.getStart() == 0) {
                return g1.getEnd() != g2.getEnd() ? g1.getEnd() - g2.getEnd() : g1.getId().compareTo(g2.getId());
              } else {
                return g1.getStart() - g2.getStart();
              }
            }
          });

          chr2geneMap.put(g.getChr(), genes);
        }
        genes.add(g);
      }

      line = br.readLine();
    }
    br.close();


    int fcounter = 0;
    // The SNP file is reread in full once per chromosome, keeping only SNPs on that chromosome, so
    // memory holds one chromosome's SNPs at a time.
    for(String chr: chr2geneMap.keySet()) {

      System.out.println("#Collecting snp data");
      List<Snp> snps = new ArrayList<Snp>();

      //collect all snp positions on this chromosome
      BufferedReader bufIn = new BufferedReader(new FileReader(snpFile));
      line = bufIn.readLine();
      while(line != null) {
        if(line.startsWith("#")) {
          line = bufIn.readLine();
          continue;
        }

        String[] fields = line.split(",");
        // A SNP line must have exactly three comma fields: id, chromosome, position. Other lines
        // are skipped.
        if(fields.length != 3) {
          line = bufIn.readLine();
          continue;
        }

        String sid = fields[0];
        String snpChr = fields[1];
        int position = Integer.parseInt(fields[2]);

        if(!chr.equals(snpChr)) {
          line = bufIn.readLine();
          continue;
        }

        Snp s = new Snp(sid, position, chr);

        snps.add(s);
        line = bufIn.readLine();
      }
      bufIn.close();

      //a gene may be associated with many snps
      //a snp may be associated with more than one gene

      System.out.println("sorting snps");
      //sort the snps based on their positions
      Collections.sort(snps, new Comparator<Snp>() {
        public int compare(Snp a, Snp b) {
          return a.position - b.position;
        }
      });

      System.out.println("Indexing snps for the chromoson:"
              + chr + " #no of snps:"
              + snps.size());
      SortedSet<Gene> genes = chr2geneMap.get(chr);

      int geneCounter = 0;
      int geneSize = genes.size();
      // snpPosition is the index where the next gene's scan begins. Genes come in start order, so
      // any SNP before the first match of the current gene lies more than WINDOW before every
      // later gene's start and can be passed over.
      int snpPosition = 0;
      for(Gene g: genes) {
        geneCounter++;
        
        if(geneCounter % 100 == 0) {
          // Progress is reported every 100 genes; for example, gene 300 of 1200 prints 25%.
          System.out.println("\t progress:"
                  + (geneCounter * 100 / geneSize) + "%");
        }

        StringBuffer fileContent = new StringBuffer();
        boolean atleastOne = false;
        boolean updateSnpPosition = true;
        boolean terminate = false;

        // With WINDOW 1000 and a gene at 5000–6000, SNPs at 3500 (1500 before) are skipped, 4200
        // (800 before), 5500 (inside) and 6900 (900 after) are added, and 7200 (1200 after) stops
        // the scan.
        for(int m= snpPosition; m < snps.size() && !terminate; m++) {
          Snp s = snps.get(m);
          boolean shouldAdd = false;
          // snp lies within the gene
          if(s.position >= g.getStart() && s.position <= g.getEnd()) {
            shouldAdd = true;
            if(updateSnpPosition) {
              // Only the first SNP added for this gene moves the shared start index; a gene with
              // no matching SNP leaves it unchanged.
              updateSnpPosition = false;
              // the next gene starts scanning from here
              snpPosition = m;
            }
          }

          if(!shouldAdd && s.position < g.getStart()) {
            int diff = g.getStart() - s.position;
            if(diff <= WINDOW) {
              shouldAdd = true; //+ve
              if(updateSnpPosition) {
                updateSnpPosition = false;
                // the next gene starts scanning from here
                snpPosition = m;
              }
            }
          }

          // A SNP beyond the end by more than WINDOW ends this gene's scan, because every later
          // SNP in the sorted list is farther still.
          if(!shouldAdd && s.position > g.getEnd()) {
            int diff = s.position - g.getEnd();
            if(diff <= WINDOW) {
              shouldAdd = true; //+ ve
              if(updateSnpPosition) {
                updateSnpPosition = false;
                // the next gene starts scanning from here
                snpPosition = m;
              }
            } else {
              // too far forward
              // no point to proceed
              // since the snps are sorted by position
              terminate = true;
            }
          }

          if(shouldAdd) {
            atleastOne = true;
            // Each added SNP id is appended to indexedSnps.txt, so a SNP near several genes is
            // written once per gene.
            snpWriter.write(s.id);
            snpWriter.newLine();
            snpWriter.flush();
            fileContent.append("<Token string=\"").append(s.id).append("\">").append(s.id).append("</Token> ");
          }

        }
        // Only genes with at least one nearby SNP get a document, and fcounter counts exactly
        // those documents for the title loop.
        if(atleastOne) {
          fcounter++;
          File fileToIndex = new File(tmpFolder, g.getId() + ".xml");
          BufferedWriter bw = new BufferedWriter(new FileWriter(fileToIndex));
          bw.write("<?xml version=\"1.0\"?>");
          bw.newLine();
          bw.write("<Gene geneId=\"" + g.getId() + "\">");
          bw.newLine();
          bw.write(fileContent.toString());
          bw.newLine();
          bw.write("</Gene>");
          bw.close();

          // index
          System.out.println("#Indexing " + fcounter + " =>" + fileToIndex.getAbsolutePath());
          URL url = fileToIndex.toURI().toURL();
          // The gene document is indexed without the annotation pipeline; its content is only the
          // generated Token elements.
          gate.Document doc = gate.Factory.newDocument(url, "UTF-8");
          indexer.indexDocument(doc);
          fileToIndex.delete();
          gate.Factory.deleteResource(doc);
        } 
      }
    }
    System.out.println("#Indexing is over - closing index");
    snpWriter.close();
    indexer.close();

    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(
            indexDir, "docIdToDocTitleMap.obj")));
    // The writer is closed in the finally block, and any failure while reading titles is printed
    // and then rethrown.
    try {
      QueryEngine queryEngine = new QueryEngine(indexDir);
      for(int i = 0; i < fcounter; i++) {
        String title = queryEngine.getDocumentTitle(i);
        bw.write(title);
        bw.newLine();
        bw.flush();
      }
      queryEngine.close();
    } catch(Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      bw.close();
    }

  }

  // index the rif texts whose pubmed ids are listed in the pubmed2date file
  public void indexRifTexts(File file,
                            File pubmed2dateFile,
                            File pubmed2titleFile,
                            File geneNamesFile) throws Exception {
    // load the pubmed ids to be indexed
    BufferedReader br = new BufferedReader(new FileReader(pubmed2dateFile));
    // The first tab-separated column of every line in pubmed2date is a PubMed id to index; no
    // lines are skipped as comments here.
    Set<String> pubmeds = new HashSet<String>();
    String line;
    for(line = br.readLine(); line != null; line = br.readLine()) {
      pubmeds.add(line.split("\t")[0]);
    }
    br.close();

    // load the pubmed titles
    br = new BufferedReader(new FileReader(pubmed2titleFile));
    // Titles and gene names are read as column 0 to column 1 on tabs; a line without a tab throws
    // ArrayIndexOutOfBoundsException.
    Map<String, String> pubmedTitles = new HashMap<String, String>();
    for(line = br.readLine(); line != null; line = br.readLine()) {
      String[] vals = line.split("\t");
      pubmedTitles.put(vals[0], vals[1]);
    }
    br.close();

    // load the gene names
    br = new BufferedReader(new FileReader(geneNamesFile));
    Map<String, String> geneNames = new HashMap<String, String>();
    for(line = br.readLine(); line != null; line = br.readLine()) {
      String[] vals = line.split("\t");
      geneNames.put(vals[0], vals[1]);
    }
    br.close();

    br = new BufferedReader(new FileReader(file));
    line = br.readLine();
    File tmpFolder = new File(System.getProperty("java.io.tmpdir"));
    String start = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    int counter = 0;
    while(line != null) {
      if(line.startsWith("#")) {
        line = br.readLine();
        continue;
      }
      // RIF lines are tab-separated as gene id, PubMed id, text. Rows whose PubMed id is not in
      // the pubmed2date set are skipped.
      String[] words = line.split("\t");
      if(!pubmeds.contains(words[1])) {
        line = br.readLine();
        continue;
      }
      // Only the RIF text is XML-escaped; the ids go into attributes as they are.
      String content = start + "<RifText geneId=\"" + words[0]
              + "\" pubMedId=\"" + words[1] + "\">\n"
              + XMLUtil.escapeText(words[2]) + "\n</RifText>";
      String geneName = geneNames.get(words[0]);
      String pubmedTitle = pubmedTitles.get(words[1]);

      // write the data to the file
      File outFile = new File(tmpFolder, words[0] + "." + words[1] + ".xml");
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
              new FileOutputStream(outFile), "UTF-8"));
      bw.write(content);
      bw.close();

      // index
      URL url = outFile.toURI().toURL();
      gate.Document doc = gate.Factory.newDocument(url, "UTF-8");

      // counter is incremented inside this print, and it is also the document count used for the
      // title loop, so the increment must stay with each indexed document.
      System.out.println("Indexing document " + (++counter) + "=>" + url);

      // tokenise the doc
      tokeniser.setDocument(doc);
      tokeniser.execute();
      // generate sentence annotations
      ss.setDocument(doc);
      ss.execute();
      // generate POS tags
      posTagger.setDocument(doc);
      posTagger.execute();
      // generate Morphological annotations
      morpher.setDocument(doc);
      morpher.execute();

      if(pubmedTitle != null) {
        doc.getFeatures().put("pubmed-title", pubmedTitle);
      }
      if(geneName != null) {
        doc.getFeatures().put("gene-name", geneName);
      }

      indexer.indexDocument(doc);

      // delete the doc
      outFile.delete();
      gate.Factory.deleteResource(doc);
      line = br.readLine();
    }
    br.close();

    indexer.close();

    // index the docId to doc title hashmap
    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(
            indexDir, "docIdToDocTitleMap.obj")));
    QueryEngine queryEngine = new QueryEngine(indexDir);
    // Writes one title line for each id from 0 to counter - 1.
    for(int i = 0; i < counter; i++) {
      String title = queryEngine.getDocumentTitle(i);
      bw.write(title);
      bw.newLine();
      bw.flush();
    }
    queryEngine.close();
    bw.close();
  }
  
  /**
   * index files having concept Ids and associated keywords
   * 
   * @param dir
   * @throws Exception
   */
  public void indexConceptFiles(File dir) throws Exception {
    int fcounter = 0;
    // Every entry in dir is indexed as it is, with no filter and without deleting it, and fcounter
    // counts them for the title loop; listFiles yields null if dir is not a directory.
    for(File aFile: dir.listFiles()) {

      fcounter++;
      System.out.println("Indexing " + aFile.getAbsolutePath());
      URL url = aFile.toURI().toURL();
      gate.Document doc = gate.Factory.newDocument(url, "UTF-8");
      indexer.indexDocument(doc);
      gate.Factory.deleteResource(doc);
    }

    indexer.close();

    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(
            indexDir, "docIdToDocTitleMap.obj")));
    // The writer is closed in the finally block; a title-reading failure is printed and rethrown.
    try {
      QueryEngine queryEngine = new QueryEngine(indexDir);
      for(int i = 0; i < fcounter; i++) {
        String title = queryEngine.getDocumentTitle(i);
        bw.write(title);
        bw.newLine();
        bw.flush();
      }
      queryEngine.close();
    } catch(Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      bw.close();
    }

  }

  class Concept {
    String classId;
    /**
     * Distinct surface strings seen for one concept id, compared case-sensitively, so "Protein"
     * and "protein" are both kept; its size triggers the flush in indexUmlsConcepts.
     */
    Set<String> keywords = new HashSet<String>();
    int size;
  }

  public void indexUmlsConcepts(
                                File metamapAnnotatedFilesDir,
                                File stopWordsFile,
                                int minLength) throws Exception {
    // Stop words are trimmed and lower-cased, and blank and # lines are skipped, so the
    // lower-cased annotation text can be matched against them.
    Set<String> stopWords = new HashSet<String>();
    BufferedReader br = new BufferedReader(new FileReader(stopWordsFile));
    String line = br.readLine();
    while(line != null) {
      if(line.startsWith("#") || line.trim().length() == 0) {
        line = br.readLine();
        continue;
      }
      stopWords.add(line.trim().toLowerCase());
      line = br.readLine();
    }
    br.close();

    Map<String, Concept> conceptId2ConceptInstMap = new HashMap<String, Concept>(); 
    int fcounter = 0;
    //for each sub directory
    for(File dir : metamapAnnotatedFilesDir.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        return pathname.isDirectory();
      }
    })) {
      //each file contains the document abstract with annotations

      for(File aFile: dir.listFiles()) {
        GZIPInputStream gzIn = new GZIPInputStream(new FileInputStream(aFile));
        br = new BufferedReader(new InputStreamReader(gzIn, "UTF-8"));
        line = br.readLine();
        // Each archive is copied line by line into a temporary .xml file so GATE can load it from
        // a URL. File.createTempFile requires the name prefix to be at least three characters.
        File tempFile = File.createTempFile(aFile.getName(), ".xml");
        BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile));
        while(line != null) {
          bw.write(line);
          bw.newLine();
          line = br.readLine();
        }
        bw.close();
        br.close();

        gate.Document aDoc = Factory.newDocument(tempFile.toURI().toURL());
        // Uses the annotations of type MetaMap in the default set; their ConceptId feature keys
        // the concept map.
        AnnotationSet metamapAnnots = aDoc.getAnnotations().get("MetaMap");
        for(Annotation annot : metamapAnnots) {
          String conceptId = (String)annot.getFeatures().get("ConceptId");
          String text = aDoc.getContent().getContent(
                  annot.getStartNode().getOffset(),
                  annot.getEndNode().getOffset()).toString();

          // Text is dropped if its lower-cased form is a stop word or it is shorter than
          // minLength; with minLength 3, "Ca" is skipped.
          if(stopWords.contains(text.toLowerCase())) {
            System.out.println("skipped\t" + text);
            continue;
          }
          if(text.length() < minLength) {
            System.out.println("skipped\t" + text);
            continue;
          }
          Concept concept = conceptId2ConceptInstMap.get(conceptId);
          if(concept == null) {
            concept = new Concept();
            conceptId2ConceptInstMap.put(conceptId, concept);
          }
          concept.keywords.add(text);
          
          System.out.println("indexed\t" + conceptId + "\t" + text);
          
          // A concept reaching 200 distinct keywords is indexed at once and removed, so a fresh
          // Concept collects later occurrences and may repeat keywords already written. Given 450
          // distinct keywords with no repeats, documents of 200, 200 and finally 50 result.
          if(concept.keywords.size() >= MAX_ENTRIES_PER_FILE) {
            fcounter++;
            indexConceptFile(conceptId, concept);
            conceptId2ConceptInstMap.remove(conceptId);
          }
        }

        Factory.deleteResource(aDoc);
        tempFile.delete();
      }
    }
    // Each concept still below the limit becomes one final document; fcounter counts every
    // document for the title loop.
    for(String conceptId: conceptId2ConceptInstMap.keySet()) {
      Concept concept = conceptId2ConceptInstMap.get(conceptId);
      fcounter++;
      indexConceptFile(conceptId, concept);
    }
    conceptId2ConceptInstMap.clear();
    System.out.println("#Indexing is over - closing index");
    indexer.close();
    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(
            indexDir, "docIdToDocTitleMap.obj")));
    QueryEngine queryEngine = new QueryEngine(indexDir);
    for(int i = 0; i < fcounter; i++) {
      bw.write(queryEngine.getDocumentTitle(i));
      bw.newLine();
    }
    queryEngine.close();
    bw.close();
  }  

  /**
   * Writes conceptId.xml to the current working directory, not tmpFolder, and puts one Token per
   * keyword under a Data root. Each keyword is escaped both as an attribute and as text, while
   * conceptId goes into the attribute unescaped. The file is indexed and then deleted, so a later
   * flush for the same concept can reuse the name.
   */
  private void indexConceptFile(String conceptId,
                                Concept concept) throws IOException,
          ResourceInstantiationException {
    StringBuffer buff = new StringBuffer();
    File fileToIndex = new File(conceptId + ".xml");
    BufferedWriter bw = new BufferedWriter(new FileWriter(
            fileToIndex));
    bw.write("<?xml version=\"1.0\"?>");
    bw.newLine();
    bw.write("<Data>");
    bw.newLine();
    for(String k: concept.keywords) {
      buff.append("<Token ConceptId=\"").append(conceptId)
              .append("\" string=\"").append(XMLUtil.escapeDoubleQuotedAttValue(k)).append("\">")
              .append(XMLUtil.escapeText(k)).append("</Token> ");
    }
    bw.write(buff.toString());
    bw.newLine();
    bw.write("</Data>");
    bw.close();

    System.out.println("#Indexing =>" + fileToIndex.getAbsolutePath());
    URL url = fileToIndex.toURI().toURL();
    gate.Document doc = gate.Factory.newDocument(url, "UTF-8");
    indexer.indexDocument(doc);
    fileToIndex.delete();
    gate.Factory.deleteResource(doc);
  }
}
