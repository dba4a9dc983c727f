/*
 * Converts gzipped PubMed citation dumps and a linked-data store into small per-document XML and
 * tab-separated files. Each citation method scans the same line-oriented dumps, collecting fields
 * from single-line elements until the closing citation tag, then writes or skips that citation and
 * resets its per-citation state. The gene-filtered methods first load a gene-to-article mapping so
 * only linked citations are emitted. The concept methods query a SPARQL endpoint named by the
 * "bk.endpoint" system property and serialize results through Concept.toXml, which relies on
 * escape. Output is spread over numbered subfolders so no single directory grows unbounded.
 */
package gate.lifesci.lld;

import info.aduna.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.http.HTTPRepository;

public class Utils {


	/**
	 * Writes one XML file per (gene id, PubMed id) pair for every citation whose PubMed id appears
	 * in the gene-to-article file. Output starts in subfolder "0" and moves to a folder named
	 * after the running count at every multiple of 1200, e.g. counts 1..1199 go to "0" and
	 * 1200..2399 go to "1200". Abstract sections come from a HashMap, so their order in the output
	 * is unspecified.
	 */
	public static void medlineAbstractsToFiles(File medlineDir,
			File gene2pubmedFile, File outputFolder) throws Exception {
		// Only ".gz" files are read; listFiles gives no ordering guarantee, so archives may be
		// processed in any order.
		File[] files = medlineDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getAbsolutePath().endsWith(".gz");
			}
		});

		// read mapping between articles and gene ids
		Map<String, Set<String>> pmIdsToGeneIds = new HashMap<String, Set<String>>();
		// Lines starting with "#" are headers; every other line is tab-split with column 0 the
		// gene id and column 1 the PubMed id, and an article linked to several genes gets all of
		// them in its set.
		BufferedReader br = new BufferedReader(new FileReader(gene2pubmedFile));
		String line = br.readLine();
		while (line != null) {
			if (line.startsWith("#")) {
				// skip comments
				line = br.readLine();
				continue;
			}
			String[] vals = line.split("\t");
			Set<String> geneIds = pmIdsToGeneIds.get(vals[1]);
			if (geneIds == null) {
				geneIds = new HashSet<String>();
				pmIdsToGeneIds.put(vals[1], geneIds);
			}
			geneIds.add(vals[0]);
			line = br.readLine();
		}
		br.close();

		// The counter is shared across all archives, so folder numbering continues from one
		// archive to the next.
		int fileCounter = 0;
		File tmpFolder = new File(outputFolder, "" + fileCounter);
		tmpFolder.mkdirs();
		for (int i = 0; i < files.length; i++) {
			System.out.println("#Processing the zip archive :" + i + "/"
					+ files.length);
			File f = files[i];
			GZIPInputStream gzIn = new GZIPInputStream(new FileInputStream(f));
			BufferedReader bufIn = new BufferedReader(
					new InputStreamReader(gzIn, "UTF-8"));
			try {
				Map<String, String> abs = new HashMap<String, String>();
				String title = "";
				String pmid = "";
				line = bufIn.readLine();
				boolean firstPmid = true;
				while (line != null) {
					// The element must open and close on one line: 15 is the length of
					// "</AbstractText>", and the text starts after the first ">" of the line.
					if (line.startsWith("<AbstractText")) {
						int catIndex = line.indexOf("NlmCategory=\"");
						int elementEnd = line.indexOf(">");
						String absText = line.substring(elementEnd + 1,
								line.length() - 15).trim();

						// 13 is the length of `NlmCategory="`, so catStart points at the category
						// value; sections without a category are stored under "article", and a
						// repeated key overwrites the earlier text.
						if (catIndex > 0) {
							int catStart = catIndex + 13;
							int catEnd = line.indexOf('\"', catStart + 1);
							String cat = line.substring(catStart, catEnd);
							abs.put(cat, absText);
						} else {
							abs.put("article", absText);
						}
					} else if (line.startsWith("<ArticleTitle>")) {
						// 14 and 15 are the lengths of "<ArticleTitle>" and "</ArticleTitle>".
						title = line.substring(14, line.length() - 15).trim();
					} else if (firstPmid && line.startsWith("<PMID>")) {
						firstPmid = false;
						// 6 and 7 strip "<PMID>" and "</PMID>"; a line with trailing text after
						// the closing tag would yield a wrong id.
						pmid = line.substring(6, line.length() - 7).trim();
					} else if (line.startsWith("</MedlineCitation>")) {
						// Unlinked citations are discarded and their state cleared; the next
						// readLine is done here because continue skips the one at the bottom of
						// the loop.
						if (!pmIdsToGeneIds.containsKey(pmid)) {
							// skip this Medline reference
							abs.clear();
							pmid = "";
							line = bufIn.readLine();
							firstPmid = true;
							continue;

						}
						if (!abs.isEmpty()) {
							// write abstract to the folder and link to the
							// gene-id
							for (String geneId : pmIdsToGeneIds.get(pmid)) {
								fileCounter++;
								// The folder switch happens before the file is created, so the
								// file with count 1200 is already written into the new folder.
								if (fileCounter % 1200 == 0) {
									tmpFolder = new File(outputFolder, ""
											+ fileCounter);
									tmpFolder.mkdirs();
								}
								File fileToIndex = new File(tmpFolder, geneId
										+ "." + pmid + ".xml");
								BufferedWriter bw = new BufferedWriter(
										new OutputStreamWriter(
												new FileOutputStream(
														fileToIndex), "UTF-8"));
								bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
								bw.newLine();
								// geneId and pmid are written into attributes unescaped; only
								// title and section text pass through escapeText.
								bw.write("<MedlineAbstract geneId=\""
										+ geneId + "\" pubMedId=\"" + pmid
										+ "\">");
								bw.write("<Title>" + XMLUtil.escapeText(title)
										+ "</Title>");
								for (String absType : abs.keySet()) {
									bw.write("<Section type=\"" + absType
											+ "\">");
									bw.write(XMLUtil.escapeText(abs
											.get(absType)));
									bw.write("</Section>");
								}
								bw.newLine();
								bw.write("</MedlineAbstract>");
								bw.flush();
								bw.close();
							}
						}
						// Per-citation state is reset so values never leak into the next citation;
						// title is not reset and keeps its last value until overwritten.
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
	}

	/**
	 * Writes, for every citation linked to a gene that has at least one year, a
	 * "pmid<TAB>yyyymmdd" line to the date file and, when a title was seen, a "pmid<TAB>title"
	 * line to the title file. Each line is flushed as written, and both writers are closed in the
	 * outer finally even if parsing fails.
	 */
	public static void pubmed2metadata(File medlineDir, File gene2pubmedFile,
			File pubmedToDateFile, File pubmedToTitleFile) throws Exception {
		File[] files = medlineDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getAbsolutePath().endsWith(".gz");
			}
		});

		// read mapping between articles and gene ids
		Map<String, Set<String>> pmIdsToGeneIds = new HashMap<String, Set<String>>();
		BufferedWriter p2dwriter = new BufferedWriter(
				new FileWriter(pubmedToDateFile));
		BufferedWriter p2twriter = new BufferedWriter(
				new FileWriter(pubmedToTitleFile));
		try {
		BufferedReader br = new BufferedReader(new FileReader(gene2pubmedFile));
		String line = br.readLine();
		while (line != null) {
			if (line.startsWith("#")) {
				// skip comments
				line = br.readLine();
				continue;
			}
			// Splitting on runs of tabs collapses empty fields, so columns 0 and 1 are the first
			// two non-empty values.
			String[] vals = line.split("[\t]+");
			String pmid = vals[1];
			String geneid = vals[0];
			Set<String> geneIds = pmIdsToGeneIds.get(pmid);
			if (geneIds == null) {
				geneIds = new HashSet<String>();
				pmIdsToGeneIds.put(pmid, geneIds);
			}
			geneIds.add(geneid);
			line = br.readLine();
		}
		br.close();

		for (int i = 0; i < files.length; i++) {
			System.out.println("#Processing the zip archive :" + i + "/"
					+ files.length);
			File f = files[i];
			GZIPInputStream gzIn = new GZIPInputStream(new FileInputStream(f));
			BufferedReader bufIn = new BufferedReader(
					new InputStreamReader(gzIn, "UTF-8"));
			try {
				// read the pmid/date, pmid/title
				String pmid = "";
				String title = null;
				line = bufIn.readLine();
				boolean firstPmid = true;
				// created and pmdate mark which date block the following Year/Month/Day lines
				// belong to; the c* and p* values hold creation and publication parts, with -1
				// meaning not yet seen.
				boolean created = false;
				boolean pmdate = false;
				int cyear = -1;
				int cmon = -1;
				int cday = -1;
				int pyear = -1;
				int pmon = -1;
				int pday = -1;
				while (line != null) {
					if (firstPmid && line.startsWith("<PMID>")) {
						firstPmid = false;
						pmid = line.substring(6, line.length() - 7).trim();
					} else if (line.startsWith("<DateCreated>")) {
						created = true;
						pmdate = false;
					} else if (line.startsWith("<PubDate>")) {
						pmdate = true;
						created = false;
					} else if (line.startsWith("<Year>")) {
						// Only the first Year inside each block is kept, because the -1 check
						// blocks later values for the same block.
						if ((created && cyear == -1)
								|| (pmdate && pyear == -1)) {
							int year = Integer.parseInt(line.substring(6,
									line.indexOf('<', 6)));
							if (created) {
								cyear = year;
							} else if (pmdate) {
								pyear = year;
							}
						}
					} else if (line.startsWith("<Month>")) {
						if ((created && cmon == -1) || (pmdate && pmon == -1)) {
							// 7 strips "<Month>" and the value ends at the next "<"; names are
							// matched by prefix, e.g. "Mar" becomes "mar", index 2, stored as
							// month 3, and anything unmatched must be a number such as "03", which
							// parseInt turns into index 2 and then 3.
							String months = line
									.substring(7, line.indexOf('<', 7))
									.toLowerCase();
							int monthi = 0;
							if (months.startsWith("ja"))
								monthi = 0;
							else if (months.startsWith("f"))
								monthi = 1;
							else if (months.startsWith("mar"))
								monthi = 2;
							else if (months.startsWith("ap"))
								monthi = 3;
							else if (months.startsWith("may"))
								monthi = 4;
							else if (months.startsWith("jun"))
								monthi = 5;
							else if (months.startsWith("jul"))
								monthi = 6;
							else if (months.startsWith("au"))
								monthi = 7;
							else if (months.startsWith("s"))
								monthi = 8;
							else if (months.startsWith("o"))
								monthi = 9;
							else if (months.startsWith("n"))
								monthi = 10;
							else if (months.startsWith("d"))
								monthi = 11;
							else {
								monthi = Integer.parseInt(months) - 1;
							}
							if (created) {
								cmon = monthi + 1;
							} else if (pmdate) {
								pmon = monthi + 1;
							}
						}
					} else if (line.startsWith("<Day>")) {
						if ((created && cday == -1) || (pmdate && pday == -1)) {
							int day = Integer.parseInt(line.substring(5,
									line.indexOf('<', 5)));
							if (created) {
								cday = day;
							} else if (pmdate) {
								pday = day;
							}
						}
					} else if (line.startsWith("<ArticleTitle>")) {
						title = line.substring(14, line.length() - 15).trim();
					} else if (line.startsWith("</MedlineCitation>")) {
						// write the date first
						if (!pmIdsToGeneIds.containsKey(pmid)
								|| (cyear == -1 && pyear == -1)) {
							pmid = "";
							line = bufIn.readLine();
							firstPmid = true;
							created = false;
							pmdate = false;
							cyear = cmon = cday = pyear = pmon = pday = -1;
							title = null;
							continue;
						}
						// A missing year becomes Integer.MAX_VALUE so the comparison below always
						// picks the block that has a year.
						if (cyear != -1 && pyear == -1) {
							pyear = Integer.MAX_VALUE;
						} else if (cyear == -1 && pyear != -1) {
							cyear = Integer.MAX_VALUE;
						}
						String yearToUse = null;
						String monthToUse = null;
						String dayToUse = null;
						// The earlier year wins; e.g. created 2005 and published 2004 selects the
						// publication date, with a missing month or day defaulting to 1.
						if (cyear < pyear) {
							if (cmon == -1)
								cmon = 1;
							if (cday == -1)
								cday = 1;
							yearToUse = "" + cyear;
							monthToUse = "" + cmon;
							dayToUse = "" + cday;
						} else if (cyear > pyear) {
							if (pmon == -1)
								pmon = 1;
							if (pday == -1)
								pday = 1;
							yearToUse = "" + pyear;
							monthToUse = "" + pmon;
							dayToUse = "" + pday;
						} else {
							// On equal years the publication month is used only when it is earlier
							// than the creation month, e.g. created 2004-05-10 and published
							// 2004-03 gives 2004-03-01; otherwise the creation month and day are
							// kept.
							int mon = cmon;
							int day = cday;
							if (pmon == -1) {
								mon = cmon;
								day = cday;
							} else {
								if (pmon < cmon) {
									mon = pmon;
									day = pday == -1 ? 1 : pday;
								} else if (pmon > cmon) {
									mon = cmon;
									day = cday;
								}
							}
							if (mon == -1)
								mon = 1;
							if (day == -1)
								day = 1;
							yearToUse = "" + cyear;
							monthToUse = "" + mon;
							dayToUse = "" + day;
						}
						// Single-digit parts are zero-padded so the date is always eight digits,
						// e.g. 2004, 3, 7 becomes "20040307".
						if (monthToUse.length() == 1) {
							monthToUse = "0" + monthToUse;
						}
						if (dayToUse.length() == 1) {
							dayToUse = "0" + dayToUse;
						}
						String date = yearToUse + monthToUse + dayToUse;
						p2dwriter.write(pmid + "\t" + date);
						p2dwriter.newLine();
						p2dwriter.flush();

						if (title != null) {
							p2twriter.write(pmid + "\t" + title);
							p2twriter.newLine();
							p2twriter.flush();
						}

						pmid = "";
						firstPmid = true;
						created = false;
						pmdate = false;
						cyear = cmon = cday = pyear = pmon = pday = -1;
						title = null;
					} else if (line.startsWith("")) {
						created = false;
						pmdate = false;
					}
					line = bufIn.readLine();
				}
			} finally {
				bufIn.close();
				gzIn.close();
			}
		}

		} finally {
		p2dwriter.close();
		p2twriter.close();
		}
	}

	/**
	 * Writes "geneId<TAB>name" for each distinct gene id in the gene-to-article file, issuing one
	 * SPARQL lookup per id. Only the first binding of a result is used, and "Unknown" is written
	 * when the query returns no rows.
	 */
	public static void collectGeneNames(File gene2pubmedFile, File outputFile)
			throws Exception {
		// A set removes duplicates, because a gene linked to many articles appears on many lines.
		Set<String> geneIds = new HashSet<String>();
		BufferedReader br = new BufferedReader(new FileReader(gene2pubmedFile));
		String line = br.readLine();
		while (line != null) {
			if (line.startsWith("#")) {
				line = br.readLine();
				continue;
			}
			String[] vals = line.split("\t");
			geneIds.add(vals[0]);
			line = br.readLine();
		}
		br.close();

		BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile));

		// The endpoint is read from the "bk.endpoint" system property, falling back to the
		// built-in default.
		Repository myRepository = new HTTPRepository(
				System.getProperty("bk.endpoint", "http://linkedlifedata.com"), "owlim");
		((HTTPRepository) myRepository)
				.setUsernameAndPassword("USERNAME", "PASSWORD");

		RepositoryConnection connection = myRepository.getConnection();
		connection.setAutoCommit(false);

		for (String geneid : geneIds) {

			// The gene id is spliced directly into the resource IRI, so it must be a bare
			// identifier with no characters that would break the query text.
			String query = "PREFIX entrezgene: <http://linkedlifedata.com/resource/entrezgene/>"
					+ "\nSELECT ?n\n"
					+ "WHERE {\n"
					+ "<http://linkedlifedata.com/resource/entrezgene/id/"
					+ geneid + "> entrezgene:officialName ?n .\n" + "}";
			TupleQueryResult result = connection.prepareTupleQuery(
					QueryLanguage.SPARQL, query).evaluate();

			if (result.hasNext()) {
				BindingSet bset = result.next();
				String name = bset.getValue("n").stringValue();
				bw.write(geneid + "\t" + name);
				bw.newLine();
			} else {
				bw.write(geneid + "\t" + "Unknown");
				bw.newLine();
			}
			// Closing each result before the next query releases it on the connection; the flush
			// puts each written line on disk as the loop goes.
			result.close();
			bw.flush();
		}

		connection.close();
		bw.close();
	}

	/**
	 * Builds Concept objects from two SPARQL queries and writes each one as a numbered XML file.
	 * The first query fixes which concepts exist, taking the definition as desc and the label of
	 * an exactMatch target as title. The second query only adds labels to concepts found by the
	 * first.
	 */
	public static void collectConceptDescriptions(File outputFolder)
			throws Exception {
		Map<String, Concept> concepts = new HashMap<String, Concept>();
		
		Repository myRepository = new HTTPRepository(System.getProperty("bk.endpoint", "http://lld-dev.example"), "owlim");
	  ((HTTPRepository)myRepository).setUsernameAndPassword("USERNAME", "PASSWORD");
	  // The repository is initialized before a connection is taken from it.
	  myRepository.initialize();
	  RepositoryConnection connection = myRepository.getConnection();
	  connection.setAutoCommit(false);
		
		//collect concept description, label and their definition
		String query = 
				"PREFIX skos: <http://www.w3.org/2004/02/skos/core#>\n" +
				"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
				"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
				"SELECT ?c ?d ?t \n" +
				"WHERE {\n"+
				"?c rdf:type skos:Concept .\n" +
				"?c skos:exactMatch ?m .\n"+
				"?m rdfs:label ?t .\n"+
				"?c skos:definition ?d .\n"+
				"}\n";
		TupleQueryResult result = connection.prepareTupleQuery(QueryLanguage.SPARQL, query).evaluate();
		
		while (result.hasNext()) {
			BindingSet bset = result.next();
			String curi = bset.getValue("c").stringValue();
			if (bset.getValue("d") == null || bset.getValue("t")==null) continue;
			String desc = bset.getValue("d").stringValue();
			String title = bset.getValue("t").stringValue();
			
			Concept c = new Concept();
			// Keeps the text after the first ':' of the URI as the document url, e.g.
			// "scheme:rest" becomes "rest"; when several rows share a concept URI, the last row
			// replaces the earlier Concept.
			c.uri = curi.substring(curi.indexOf(':')+1);
			c.desc = desc;
			c.title = title;
			concepts.put(curi, c);
		}
		
		//collect concept labels
		query = 
				"PREFIX skos: <http://www.w3.org/2004/02/skos/core#>\n" +
				"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
				"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
				"SELECT ?c ?l \n" +
				"WHERE {\n"+
				"?c rdf:type skos:Concept .\n" +
				"?c rdfs:label ?l .\n" +
				"}";
		result = connection.prepareTupleQuery(QueryLanguage.SPARQL, query).evaluate();
		while (result.hasNext()) {
			BindingSet bset = result.next();
			String curi = bset.getValue("c").stringValue();
			if (bset.getValue("l") == null) continue;
			String label = bset.getValue("l").stringValue();
			Concept c = concepts.get(curi);
			// Labels for concepts without a definition and an exactMatch title are ignored.
			if (c==null) continue;
			c.labels.add(label);
		}

		//write documents to files
		int directoryCounter = 0;
		int fileCounter = 0;
		for (String key : concepts.keySet()) {
			Concept c = concepts.get(key);
			fileCounter++;
			// The folder is chosen before the counter check, so folder 0 holds files 1..1000 and
			// each later folder again holds files named 1..1000, with no file extension.
			File parentFolder = new File(outputFolder, ""+directoryCounter);
			parentFolder.mkdirs();
			File outputFile = new File(parentFolder, ""+fileCounter);
			if (fileCounter % 1000 == 0) {
				//start writing to a new directory
				fileCounter = 0;
				directoryCounter++;
			}
			
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile));
			bw.write(c.toXml());
			bw.flush();
			bw.close();
		}
		connection.close();
	}

	/**
	 * Reads concepts from a tab-separated file and adds titles from the store's exactMatch labels.
	 * Each concept that gets a title is written to "<last URI segment>.xml" in numbered folders of
	 * at most 1000 files. The reader and connection are closed in finally.
	 */
	public static void collectConceptTitles(File conceptInputFile,
			File outputFolder) throws Exception {
		
		Repository myRepository = new HTTPRepository(System.getProperty("bk.endpoint", "http://lld-dev.example"), "owlim");
	  ((HTTPRepository)myRepository).setUsernameAndPassword("USERNAME", "PASSWORD");
	  myRepository.initialize();
	  RepositoryConnection connection = myRepository.getConnection();
	  connection.setAutoCommit(false);
	  
	  BufferedReader br = new BufferedReader(new FileReader(conceptInputFile));
	  try {
	  String line = br.readLine();
	  Map<String, Concept> concepts = new HashMap<String, Concept>();
	  while (line != null) {
	  // Each line needs at least two fields: URI, then description, then any number of labels; a
	  // shorter line throws ArrayIndexOutOfBoundsException.
	  String[] data = line.split("\t");
	  Concept c = new Concept();
	  c.uri = data[0];
	  c.desc = data[1];
	  for (int i = 2; i<data.length; i++) {
	  c.labels.add(data[i]);
	  }
	  concepts.put(data[0], c);
	  line = br.readLine();
	  }
	  
		//collect concept titles
		String query = 
				"PREFIX skos: <http://www.w3.org/2004/02/skos/core#>\n" +
				"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
				"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
				"SELECT ?c ?t \n" +
				"WHERE {\n"+
				"?c rdf:type skos:Concept .\n" +
				"?c skos:exactMatch ?m .\n"+
				"?m rdfs:label ?t .\n" +
				"}\n";
		TupleQueryResult result = null;
		try {
		result = connection.prepareTupleQuery(QueryLanguage.SPARQL, query).evaluate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		int directoryCounter = 0;
		int fileCounter = 0;
		File parentFolder = new File(outputFolder, ""+directoryCounter);
		parentFolder.mkdirs();
		while (result.hasNext()) {
			BindingSet bset = result.next();
			String title = bset.getValue("t").stringValue();
			String uri = bset.getValue("c").stringValue();
			Concept c = concepts.get(uri);
			// Rows whose concept is absent from the input file are skipped and do not advance the
			// counter.
			if (c==null) continue;
			c.title = title;
			fileCounter++;
			// The file path is fixed before the folder switch, so the 1000th file lands in the old
			// folder; a concept that matches several titles is written again to the same file
			// name, keeping the last title.
			File outputFile = new File(parentFolder, uri.substring(uri.lastIndexOf('/') + 1)+".xml");
			if (fileCounter % 1000 == 0) {
				//start writing to a new directory
				fileCounter = 0;
				directoryCounter++;
				parentFolder = new File(outputFolder, ""+directoryCounter);
				parentFolder.mkdirs();
			}
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile));
			bw.write(c.toXml());
			bw.flush();
			bw.close();
		}
	  } finally {
		br.close();
		connection.close();
	  }
	}
	
	/**
	 * Data holder for one concept document; uri, desc and title are set by the callers before
	 * toXml, and labels collects alternative names.
	 */
	static class Concept {
		String uri;
		String desc;
		String title;
		Set<String> labels = new HashSet<String>();
		/**
		 * Builds a Document element whose body is the description text, with the first character
		 * of desc wrapped in one nested Label element per label. Runs of two or more whitespace
		 * characters between word characters become one space, and the title and desc fields are
		 * overwritten with these normalized forms. desc must be non-empty, or charAt(0) throws
		 * StringIndexOutOfBoundsException.
		 */
		public String toXml() {
			this.title=escape(title.replaceAll("\\b\\s{2,}\\b", " ").trim());
			this.desc = desc.replaceAll("\\b\\s{2,}\\b", " ").trim();
			StringBuilder s = new StringBuilder();
			s.append("<?xml version=\"1.0\" ?>\n<Document url=\""+uri+"\" title=\""+title+"\">");
			char fc = this.desc.charAt(0);
			String rest = escape(desc.substring(1));
			String labelsb = escape(""+fc);
			// Each label wraps the previous result, so two labels A and B give <Label
			// string="B"><Label string="A">x</Label></Label> around first character x, in HashSet
			// iteration order.
			for (String l : labels) {
				l = escape(l.replaceAll("\\b\\s{2,}\\b", " "));
				labelsb =
						"<Label string=\""+l+"\">"+labelsb+"</Label>";
			}
			s.append(labelsb+rest+"\n");
			s.append("</Document>");
			return s.toString();
		}
	}

	/**
	 * Writes every citation dated on or after date (a yyyymmdd integer such as 20100101) as an XML
	 * document, stopping once limit files have been written. The date is chosen as in
	 * pubmed2metadata, and citations with no year are skipped. Authors and the journal title are
	 * collected along the way, and all per-citation state is reset at each closing citation tag.
	 */
	public static void pubmed2files(File medlineDir, String outfolder,
			int date, int limit) throws Exception {

		File[] files = medlineDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getAbsolutePath().endsWith(".gz");
			}
		});

		int filec = 0;
		int dirc = 0;
		int indexedFilesCounter = 0;
		// With limit 0 or less no archive is read; the break further down leaves only the current
		// archive, and this condition then ends the outer loop.
		for (int i = 0; i < files.length && indexedFilesCounter < limit; i++) {
			System.out.println("#Processing the zip archive :" + i + "/"
					+ files.length);
			File f = files[i];
			GZIPInputStream gzIn = new GZIPInputStream(new FileInputStream(f));
			BufferedReader bufIn = new BufferedReader(
					new InputStreamReader(gzIn, "UTF-8"));
			try {
				String name = null;
				boolean newauthor = false;
				Set<String> authors = new HashSet<String>();
				String pmid = "";
				String title = null;
				String jtitle = null;
				Map<String, String> abs = new HashMap<String, String>();
				String line = bufIn.readLine();
				boolean firstPmid = true;
				boolean created = false;
				boolean pmdate = false;
				int cyear = -1;
				int cmon = -1;
				int cday = -1;
				int pyear = -1;
				int pmon = -1;
				int pday = -1;
				while (line != null) {
					if (firstPmid && line.startsWith("<PMID>")) {
						firstPmid = false;
						pmid = line.substring(6, line.length() - 7).trim();
					} else if (line.startsWith("<DateCreated>")) {
						created = true;
						pmdate = false;
					} else if (line.startsWith("<PubDate>")) {
						pmdate = true;
						created = false;
					} else if (line.startsWith("<Year>")) {
						if ((created && cyear == -1)
								|| (pmdate && pyear == -1)) {
							int year = Integer.parseInt(line.substring(6,
									line.indexOf('<', 6)));
							if (created) {
								cyear = year;
							} else if (pmdate) {
								pyear = year;
							}
						}
					} else if (line.startsWith("<Month>")) {
						if ((created && cmon == -1) || (pmdate && pmon == -1)) {
							String months = line
									.substring(7, line.indexOf('<', 7))
									.toLowerCase();
							int monthi = 0;
							if (months.startsWith("ja"))
								monthi = 0;
							else if (months.startsWith("f"))
								monthi = 1;
							else if (months.startsWith("mar"))
								monthi = 2;
							else if (months.startsWith("ap"))
								monthi = 3;
							else if (months.startsWith("may"))
								monthi = 4;
							else if (months.startsWith("jun"))
								monthi = 5;
							else if (months.startsWith("jul"))
								monthi = 6;
							else if (months.startsWith("au"))
								monthi = 7;
							else if (months.startsWith("s"))
								monthi = 8;
							else if (months.startsWith("o"))
								monthi = 9;
							else if (months.startsWith("n"))
								monthi = 10;
							else if (months.startsWith("d"))
								monthi = 11;
							else {
								monthi = Integer.parseInt(months) - 1;
							}
							if (created) {
								cmon = monthi + 1;
							} else if (pmdate) {
								pmon = monthi + 1;
							}
						}
					} else if (line.startsWith("<Day>")) {
						if ((created && cday == -1) || (pmdate && pday == -1)) {
							int day = Integer.parseInt(line.substring(5,
									line.indexOf('<', 5)));
							if (created) {
								cday = day;
							} else if (pmdate) {
								pday = day;
							}
						}
					} else if (line.startsWith("<ArticleTitle>")) {
						title = line.substring(14, line.length() - 15).trim();
					} else if (line.startsWith("<AbstractText")) {
						int catIndex = line.indexOf("NlmCategory=\"");
						int elementEnd = line.indexOf(">");
						String absText = line.substring(elementEnd + 1,
								line.length() - 15).trim();

						if (catIndex > 0) {
							int catStart = catIndex + 13;
							int catEnd = line.indexOf('\"', catStart + 1);
							String cat = line.substring(catStart, catEnd);
							abs.put(cat, absText);
						} else {
							abs.put("article", absText);
						}
					} else if (line.startsWith("<Title>")) {
						jtitle = line.substring(7, line.length() - 8).trim();
					} else if (line.startsWith("<Author")) {
						newauthor = true;
					} else if (line.startsWith("<LastName>")) {
						// The first name line after an author tag is stored alone; the second
						// completes the name as "ForeName LastName" in either order and adds it.
						// An author with only one name part is never added.
						if (newauthor) {
							String value = line.substring(10,
									line.length() - 11).trim();
							name = value;
						} else {
							String value = line.substring(10,
									line.length() - 11).trim();
							name = name + " " + value;
							authors.add(name);
						}
						newauthor = false;
					} else if (line.startsWith("<ForeName>")) {
						if (newauthor) {
							String value = line.substring(10,
									line.length() - 11).trim();
							name = value;
						} else {
							String value = line.substring(10,
									line.length() - 11).trim();
							name = value + " " + name;
							authors.add(name);
						}
						newauthor = false;
					} else if (line.startsWith("</MedlineCitation>")) {
						if (cyear == -1 && pyear == -1) {
							// no date available, skip this citation
							pmid = "";
							line = bufIn.readLine();
							firstPmid = true;
							created = false;
							pmdate = false;
							cyear = cmon = cday = pyear = pmon = pday = -1;
							title = null;
							jtitle = null;
							abs.clear();
							newauthor = false;
							authors.clear();
							name = null;
							continue;
						}
						// parse the date
						if (cyear != -1 && pyear == -1) {
							pyear = Integer.MAX_VALUE;
						} else if (cyear == -1 && pyear != -1) {
							cyear = Integer.MAX_VALUE;
						}
						String yearToUse = null;
						String monthToUse = null;
						String dayToUse = null;
						if (cyear < pyear) {
							if (cmon == -1)
								cmon = 1;
							if (cday == -1)
								cday = 1;
							yearToUse = "" + cyear;
							monthToUse = "" + cmon;
							dayToUse = "" + cday;
						} else if (cyear > pyear) {
							if (pmon == -1)
								pmon = 1;
							if (pday == -1)
								pday = 1;
							yearToUse = "" + pyear;
							monthToUse = "" + pmon;
							dayToUse = "" + pday;
						} else {
							int mon = cmon;
							int day = cday;
							if (pmon == -1) {
								mon = cmon;
								day = cday;
							} else {
								if (pmon < cmon) {
									mon = pmon;
									day = pday == -1 ? 1 : pday;
								} else if (pmon > cmon) {
									mon = cmon;
									day = cday;
								}
							}
							if (mon == -1)
								mon = 1;
							if (day == -1)
								day = 1;
							yearToUse = "" + cyear;
							monthToUse = "" + mon;
							dayToUse = "" + day;
						}
						if (monthToUse.length() == 1) {
							monthToUse = "0" + monthToUse;
						}
						if (dayToUse.length() == 1) {
							dayToUse = "0" + dayToUse;
						}

						String pubdate = yearToUse + monthToUse + dayToUse;
						int intpubdate = Integer.parseInt(pubdate);
						if (intpubdate >= date) {
							filec++;
							// filec runs 1..1000 in folder 0; after that it resets to 0, so each
							// later folder holds files 0..1000. The file is named
							// "filec.pmid.xml".
							if (filec > 1000) {
								filec = 0;
								dirc++;
							}
							File dir = new File(outfolder, "" + dirc);
							dir.mkdirs();

							File fileToIndex = new File(dir, filec + "." + pmid
									+ ".xml");
							BufferedWriter bw = new BufferedWriter(
									new OutputStreamWriter(new FileOutputStream(
											fileToIndex), "UTF-8"));
							StringBuffer sb = new StringBuffer();
							sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
							sb.append("<Document>");
							boolean firstSection = true;
							for (String absType : abs.keySet()) {
								sb.append("<Section type=\"" + absType
										+ "\">");
								String absText = abs.get(absType);
								// Only the first section carries the metadata: its first character
								// becomes the content of a Publication element, which is wrapped
								// once per author. With no abstract sections no Publication
								// element is written, and an empty first section makes charAt(0)
								// throw.
								if (firstSection) {
									firstSection = false;
									String fc = "" + absText.charAt(0);
									absText = absText.substring(1);
									String lc = "<Publication date=\""
											+ intpubdate + "\" id=\"" + pmid
											+ "\" title=\""
											+ XMLUtil.escapeText(title) + "\"";
									if (jtitle != null) {
										lc += (" journal=\"" + jtitle + "\"");
									}
									lc += ">"+fc+"</Publication>";
									for (String a : authors) {
										lc = "<Author name=\""
												+ XMLUtil.escapeText(a) + "\">"
												+ lc + "</Author>";
									}
									sb.append(lc);
								}
								sb.append(XMLUtil.escapeText(absText));
								sb.append("</Section>");
							}
							sb.append("</Document>");
							bw.write(sb.toString());
							bw.flush();
							bw.close();
							
							indexedFilesCounter++;
							// break leaves the line loop only; the finally then closes this
							// archive's streams.
							if (indexedFilesCounter>=limit) break;
						}

						pmid = "";
						firstPmid = true;
						created = false;
						pmdate = false;
						cyear = cmon = cday = pyear = pmon = pday = -1;
						title = null;
						jtitle = null;
						abs.clear();
						newauthor = false;
						authors.clear();
						name = null;
					} else if (line.startsWith("")) {
						created = false;
						pmdate = false;
					}
					line = bufIn.readLine();
				}
			} finally {
				bufIn.close();
				gzIn.close();
			}
		}
	}
	
	/**
	 * Replaces the five XML special characters with entities. "&" must be replaced first, or the
	 * ampersands added by the later replacements would be escaped again into "&amp;lt;" and
	 * similar.
	 */
	public static String escape(String s) {
		return s.replaceAll("&", "&amp;").
		replaceAll("<","&lt;").
		replaceAll(">", "&gt;").
		replaceAll("\"", "&quot;").
		replaceAll("'", "&apos;");
	}

	/**
	 * args[0] is the tab-separated concept file and args[1] the output folder; fewer than two
	 * arguments throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String args[]) throws Exception {
		Utils.collectConceptTitles(
				new File(args[0]),
				new File(args[1]));
		}
}
