/*
 * Central configuration for the life-science tools. Index and endpoint locations come from JVM
 * system properties, and loading the class also builds shared search objects and lookup tables.
 * Static initialisers run top to bottom, so the printouts and the large block near the end see
 * every path already set. That block initialises GATE and registers the Tools and ANNIE plugins,
 * opens a searcher for each index directory that exists, and loads the PubMed-date map and the
 * stop-word set from files under MIMIR_INDEX_DIR. Any failure there aborts class initialisation,
 * so the first use of a non-constant member fails; email settings are read last.
 */
package gate.lifesci;

import gate.Gate;
import gate.lifesci.mimir.MimirSearcher;
import gate.lifesci.mimir.SnpIndexSearcher;
import gate.lifesci.mimir.TermsIndexSearcher;
import gate.lifesci.mimir.UmlsIndexSearcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Constants {

	/**
	 * Null when the bk.endpoint property is absent; unlike REPOSITORY_ID and MIMIR_INDEX_DIR there
	 * is no fallback value.
	 */
	public static final String SESAME_SERVER = System
			.getProperty("bk.endpoint", null);
	static {
		System.out.println("SESAME_SERVER:" + SESAME_SERVER);
	}

	public static final String LARKC_SERVER = System.getProperty(
			"larkc.endpoint", null);
	
	static {
		System.out.println("LARKC_SERVER:" + LARKC_SERVER);
	}
	
	public static final String REPOSITORY_ID = System.getProperty(
			"repository.id", "owlim");
	
	static {
		System.out.println("REPOSITORY_ID:" + REPOSITORY_ID);
	}

	/**
	 * Root for all index directories and the data files read below: every *_INDEX_DIR and the
	 * pubmed2Date and stop-word paths are this value plus "/" and a fixed name.
	 */
	public static final String MIMIR_INDEX_DIR = System.getProperty(
			"mimir.index.dir", "/home/someuser/work/gwas-data/mimir-indices");
	
	static {
		System.out.println("MEDLINE_INDEX_DIR:" + MIMIR_INDEX_DIR);
	}
	
	/**
	 * MEDLINE_INDEX_DIR_NAME is declared later but is a compile-time constant, so it is inlined
	 * here; the same holds for the other *_DIR_NAME fields. If one became a non-constant
	 * expression, its concatenation would pick up null instead of the name.
	 */
	public static final String MEDLINE_INDEX_DIR = MIMIR_INDEX_DIR + "/"
			+ Constants.MEDLINE_INDEX_DIR_NAME;

	public static final String MEDLINE_INDEX_DIR_NAME = "medline-index";
	
	static {
		System.out.println("MEDLINE_INDEX_DIR:" + MEDLINE_INDEX_DIR);
	}

	
	public static final String TERMS_INDEX_DIR = MIMIR_INDEX_DIR + "/"
			+ Constants.TERMS_INDEX_DIR_NAME;

	public static final String TERMS_INDEX_DIR_NAME = "terms-index";
	
	public static final String RIF_INDEX_DIR = MIMIR_INDEX_DIR + "/"
			+ Constants.RIF_INDEX_DIR_NAME;

	public static final String RIF_INDEX_DIR_NAME = "rif-index";
	
	static {
		System.out.println("RIF_INDEX_DIR:" + RIF_INDEX_DIR);
	}

	public static final String SNP_INDEX_DIR = MIMIR_INDEX_DIR + "/"
			+ Constants.SNP_INDEX_DIR_NAME;
	
	public static final String UMLS_CONCEPTS_INDEX_DIR = MIMIR_INDEX_DIR + "/"
			+ Constants.UMLS_CONCEPTS_DIR_NAME;

	public static final String SNP_INDEX_DIR_NAME = "snp-index";

	public static final String UMLS_CONCEPTS_DIR_NAME = "umls-concept-index";

	static {
		System.out.println("SNP_INDEX_DIR:" + SNP_INDEX_DIR);
	}

	static {
		System.out.println("UMLS_CONCEPTS_INDEX_DIR:" + UMLS_CONCEPTS_INDEX_DIR);
	}

	static {
		System.out.println("TERMS_INDEX_DIR:" + TERMS_INDEX_DIR);
	}

	public static final String PUBMED_TO_DATE_FILE_NAME = "pubmed2Date.txt";

	public static final String STOP_WORDS_FILE_NAME = "stopWords.txt";

	public static final String PUBMED_TO_TITLE_FILE_NAME = "pubmed2Title.txt";

	public static final String PUBMED_ARTICLE_TITLE_FEATURE_NAME = "pubmed-title";

	public static final String GENE_NAME_FEATURE_NAME = "gene-name";

	public static final String UMLS_CONCEPT_ANNOTATION_TYPE = "MetaMap";

	public static final String UMLS_CONCEPT_ID_FEATURE_NAME = "ConceptId";

	// Linked Life Data predicates and namespaces
	public static final String HAS_LOCATION_PREDICATE = "http://linkedlifedata.com/resource/hapmap/hasLocation";

	public static final String SNP_BELONGS_TO_GENE_PREDICATE = "http://linkedlifedata.com/resource/hapmap/belongsToGene";

	public static final String GENE_NS = "http://linkedlifedata.com/resource/entrezgene/id/";

	public static final String SNP_NS = "http://linkedlifedata.com/resource/hapmap/snp/";

	public static final String PUBMED_NS = "http://linkedlifedata.com/resource/pubmed/id/";

	/**
	 * Maximum distance in positions between a SNP and a gene's start or end for the two to be
	 * linked; a SNP up to 50000 before the start or after the end still counts.
	 */
	public static final int NEIGHBOUR_WINDOW = 50000;

	public static final int ALL_RESULTS = 1;
	public static final int BEFORE_DATE_RESULTS = 2;
	public static final int AFTER_DATE_RESULTS = 3;

	public static final String DOCID_TO_DOCTITLE_MAP_FILE_NAME = "docIdToDocTitleMap.obj";

	public static final String INDEXED_SNPS_FILE_NAME = "indexedSnps.txt";

	/**
	 * Null when ri.endpoint is not set.
	 */
	public static final String RANDOM_INDEXING_SERVICE_URL = System.getProperty("ri.endpoint", null);

	/**************** constants end ********************************/

	public static Map<String, Long> pubmedToDate = null;

	public static Set<String> stopWords = null;

	/**
	 * Each searcher stays null when its index directory is absent at class load, so users must
	 * check for null.
	 */
	public static MimirSearcher medlineSearcher = null;

	public static MimirSearcher rifSearcher = null;
	
	public static SnpIndexSearcher snpIndexSearcher = null;

	public static UmlsIndexSearcher umlsIndexSearcher = null;

	public static TermsIndexSearcher termsIndexSearcher = null;

	static {
		// Both data files must exist; unlike the index directories they are not checked first, and
		// a missing file ends class loading with an exception.
		String pubmed2dateFile = MIMIR_INDEX_DIR + "/"
				+ Constants.PUBMED_TO_DATE_FILE_NAME;
		System.out.println("pubmed2date.file:"+pubmed2dateFile);

		String stopwordsFile = MIMIR_INDEX_DIR + "/" + STOP_WORDS_FILE_NAME;
		System.out.println("stopwords.file:"+stopwordsFile);

		if (Constants.MEDLINE_INDEX_DIR == null
				|| Constants.RIF_INDEX_DIR == null
				|| Constants.SNP_INDEX_DIR == null
				|| Constants.UMLS_CONCEPTS_INDEX_DIR == null
				|| Constants.TERMS_INDEX_DIR == null) {
			throw new RuntimeException(
					"One of the INDEX_DIR parameters is not set");
		}
		try {
			// GATE is initialised and the plugin directories registered before any searcher is
			// built.
			Gate.init();
			Gate.getCreoleRegister().registerDirectories(
					new File(Gate.getPluginsHome(), "Tools").toURI().toURL());
			Gate.getCreoleRegister().registerDirectories(
					new File(Gate.getPluginsHome(), "ANNIE").toURI().toURL());

			File medlineIndexDir = new File(Constants.MEDLINE_INDEX_DIR);

			if (medlineIndexDir.exists()) {
				Constants.medlineSearcher = new MimirSearcher(medlineIndexDir);
			}

			File rifIndexDir = new File(Constants.RIF_INDEX_DIR);

			if (rifIndexDir.exists()) {
				Constants.rifSearcher = new MimirSearcher(rifIndexDir);
			}

			File snpIndexDir = new File(Constants.SNP_INDEX_DIR);

			if (snpIndexDir.exists()) {
				Constants.snpIndexSearcher = new SnpIndexSearcher(snpIndexDir);
			}

			File umlsConceptsIndexDir = new File(
					Constants.UMLS_CONCEPTS_INDEX_DIR);

			if (umlsConceptsIndexDir.exists()) {
				Constants.umlsIndexSearcher = new UmlsIndexSearcher(
						umlsConceptsIndexDir);
			}

			File termsIndexDir = new File(Constants.TERMS_INDEX_DIR);

			// Built after medlineSearcher because it receives it; if the medline directory was
			// missing it gets null.
			if (termsIndexDir.exists()) {
				Constants.termsIndexSearcher = new TermsIndexSearcher(
						termsIndexDir, medlineSearcher);
			}

			pubmedToDate = new HashMap<String, Long>();

			BufferedReader br = new BufferedReader(new FileReader(
					pubmed2dateFile));
			try {
			String line = br.readLine();
			while (line != null) {
				// A line without a tab, or with a non-numeric second column, throws and aborts
				// class loading; a repeated id keeps the last date read.
				String[] vals = line.split("\t");
				pubmedToDate.put(vals[0], Long.parseLong(vals[1]));
				line = br.readLine();
			}
			br.close();

			stopWords = new HashSet<String>();
			
			br = new BufferedReader(new FileReader(stopwordsFile));

			line = br.readLine();
			while (line != null) {
				// Lines are trimmed, so surrounding whitespace doesn't matter; a blank line adds
				// the empty string.
				stopWords.add(line.trim());
				line = br.readLine();
			}
			} finally {
			// Closes the stop-word reader, or the date-file reader if reading stopped before the
			// stop-word file was opened.
			br.close();
			}
		} catch (Exception e) {
			// Rethrowing unchecked from a static initialiser surfaces as
			// ExceptionInInitializerError on the first use of the class.
			throw new RuntimeException(e);
		}
	}

	/************ Email related variables ************/
	public static String EMAIL_HOST = null;
	public static String EMAIL_USER = null;
	public static String EMAIL_PASSWORD = null;
	public static String EMAIL_FROM = null;
	static {
		// Each is null when its property is unset; the fields are not final, so any code can
		// reassign them.
		EMAIL_HOST = System.getProperty("email.host");
		EMAIL_FROM = System.getProperty("email.from");
		EMAIL_USER = System.getProperty("email.user");
		EMAIL_PASSWORD = System.getProperty("email.password");
	}
	/********* Email related variables end **********/
}
