/*
 * Builds an N-Triples file that links SNPs to nearby genes. It first collects the gene ids listed
 * in the doc-id-to-title files of the given index directories. It then reads the gene file,
 * keeping only those genes, grouped by chromosome and sorted by position. For each chromosome it
 * rereads the SNP file, sorts that chromosome's SNPs by position, and sweeps genes and SNPs in
 * order. For every SNP inside a gene or within WINDOW of either end it writes a belongsToGene
 * triple, plus one hasLocation triple per visited SNP. The Constants fields used are compile-time
 * constants, so these references alone do not run Constants' loading block.
 */
package gate.lifesci.lld;

import gate.lifesci.Constants;
import gate.lifesci.mimir.Gene;
import gate.lifesci.mimir.Snp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class PrepareDataForLLD {
	public static final String HAS_LOCATION_PREDICATE = "http://linkedlifedata.com/resource/hapmap/hasLocation";

	public static void main(String[] args) throws IOException {

		// args[0] is the data root: the gene and SNP CSVs are read from its version37
		// subdirectory, the doc-id maps from mimir-indices, and the output is written beside the
		// CSVs.
		File gwasDir = new File(args[0]);
		
		File version37Dir = new File(gwasDir, "version37");

		File geneFile = new File(version37Dir,
				"Genes_chr_pos_ref37_1_GRCh37.csv");

		File snpFile = new File(version37Dir,
				"SNPs_chr_pos_ref37_1_GRCh37.csv");
		
		
		File mimirIndicesDir = new File(gwasDir,"mimir-indices");
		
		File medlineIndexDir = new File(mimirIndicesDir,"medline-index");
		
		File rifIndexDir = new File(mimirIndicesDir,"rif-index");
		
		File indexDirs[] = new File[] { medlineIndexDir, rifIndexDir };

		File outputNTFile = new File(version37Dir,"snp-statements-for-lld.nt");

		prepareDataForLLD(geneFile, snpFile, indexDirs, Constants.NEIGHBOUR_WINDOW, outputNTFile);
	}

	public static void prepareDataForLLD(File geneFile, File snpFile,
			File indexDirs[], int WINDOW, File outputNTFile) throws IOException {
		Set<String> indexedGeneIds = new HashSet<String>();
		for (File indexDir : indexDirs) {
			File geneInfoFile = new File(indexDir,
					Constants.DOCID_TO_DOCTITLE_MAP_FILE_NAME);
			BufferedReader br = new BufferedReader(new FileReader(geneInfoFile));
			String line = br.readLine();
			while (line != null) {
				// Lines starting with # are skipped; every other line must contain a '.', since
				// the id is the text before the first one, e.g. "1234.txt" gives "1234", and a
				// line without a dot throws.
				if (line.startsWith("#")) {
					line = br.readLine();
					continue;
				}
				indexedGeneIds
						.add(line.substring(0, line.indexOf('.')));
				line = br.readLine();
			}
			br.close();
		}

		BufferedWriter ntFileWriter = new BufferedWriter(new FileWriter(
				outputNTFile));

		Map<String, SortedSet<Gene>> chr2geneMap = new HashMap<String, SortedSet<Gene>>();
		System.out.println("# Reading geneFile");
		BufferedReader br = new BufferedReader(new FileReader(geneFile));
		String line = br.readLine();
		while (line != null) {
			line = line.trim();
			if (line.startsWith("#")) {
				line = br.readLine();
				continue;
			}
			// Expected columns are chromosome, start, end and gene id; ids not found in the index
			// maps are dropped.
			String words[] = line.split(",");
			String chr = words[0];
			int gs = Integer.parseInt(words[1]);
			int ge = Integer.parseInt(words[2]);
			String gid = words[3];
			if (indexedGeneIds.contains(gid)) {
				Gene g = new Gene(gid, gs, ge, chr);
				SortedSet<Gene> genes = chr2geneMap.get(g.getChr());
				if (genes == null) {
					// Orders by start, then end, then id, so genes sharing coordinates are kept
					// apart, while an exact duplicate of chromosome, coordinates and id is stored
					// once.
					genes = new TreeSet<Gene>(new Comparator<Gene>() {
						@Override
						public int compare(Gene g1, Gene g2) {
							if (g1.getStart() - g2.getStart() == 0) {
								return g1.getEnd() != g2.getEnd() ? g1.getEnd() - g2.getEnd() : g1.getId().compareTo(g2.getId());
							}
							return g1.getStart() - g2.getStart();
						}
					});
					chr2geneMap.put(g.getChr(), genes);
				}
				genes.add(g);
			}
			line = br.readLine();
		}
		br.close();
		

		// The whole SNP file is reread once per chromosome, keeping only rows with exactly three
		// fields (id, chromosome, position) on the current chromosome.
		for (String chr : chr2geneMap.keySet()) {
			System.out.println("#Collecting snp data");
			
			List<Snp> snps = new ArrayList<Snp>();
			BufferedReader bufIn = new BufferedReader(new FileReader(snpFile));
			line = bufIn.readLine();
			while (line != null) {
				if (line.startsWith("#")) {
					line = bufIn.readLine();
					continue;
				}
				String fields[] = line.split(",");
				if (fields.length != 3) {
					line = bufIn.readLine();
					continue;
				}
				String sid = fields[0];
				String snpChr = fields[1];
				int position = Integer.parseInt(fields[2]);

				if (!chr.equals(snpChr)) {
					line = bufIn.readLine();
					continue;
				}
				Snp s = new Snp(sid, position, chr);
				snps.add(s);
				line = bufIn.readLine();
			}
			bufIn.close();
			
			System.out.println("sorting snps");
			// Sorting by position lets the sweep below stop early and resume where the previous
			// gene's matches began.
			Collections.sort(snps, new Comparator<Snp>() {
				@Override
				public int compare(Snp a, Snp b) {
					return a.position - b.position;
				}
			});
			
			
			System.out.println("Indexing snps for the chromoson:" + chr
					+ " #no of snps:" + snps.size());
			
			
			SortedSet<Gene> genes = chr2geneMap.get(chr);

			int geneCounter = 0;
			int geneSize = genes.size();			
			// Index in snps where the next gene's scan starts; it moves to the first SNP the
			// current gene links. Genes come in increasing start order, so any earlier SNP is more
			// than WINDOW before the next gene's start as well and cannot be linked.
			int snpPosition = 0;
			
			for (Gene g : genes) {
				geneCounter++;

				if (geneCounter % 100 == 0) {
					// Printed every 100 genes; e.g. the 300th of 1200 genes shows 25%.
					System.out.println("	 progress:"
							+ ((geneCounter * 100) / geneSize) + "%");
				}
				boolean updateSnpPosition = true;
				boolean terminate = false;
				// Example with WINDOW 50000 and a gene at 100000–120000: SNPs from 50000 to 170000
				// inclusive are linked, one at 49999 is passed over, and the first one above
				// 170000 ends the scan for this gene.
				for (int m = snpPosition; m < snps.size() && !terminate; m++) {
					Snp s = snps.get(m);
					boolean shouldAdd = false;
					if (s.position >= g.getStart()
							&& s.position <= g.getEnd()) {
						shouldAdd = true;
						if (updateSnpPosition) {
							updateSnpPosition = false;
							snpPosition = m;
						}
					}

					if (!shouldAdd) {
						if (s.position < g.getStart()) {
							int diff = g.getStart() - s.position;
							if (diff <= WINDOW) {
								shouldAdd = true;
								if (updateSnpPosition) {
									updateSnpPosition = false;
									snpPosition = m;
								}
							}
						}
					}

					if (!shouldAdd) {
						if (s.position > g.getEnd()) {
							int diff = s.position - g.getEnd();
							if (diff <= WINDOW) {
								shouldAdd = true;
								if (updateSnpPosition) {
									updateSnpPosition = false;
									snpPosition = m;
								}
							} else {
								// In sorted order every later SNP is farther still, so the scan
								// for this gene stops here.
								terminate = true;
							}
						}
					}

					if (shouldAdd) {
						// A SNP near several genes gets one such triple per gene.
						ntFileWriter.write("<" + Constants.SNP_NS + s.id + "> <" + Constants.SNP_BELONGS_TO_GENE_PREDICATE + "> <" + Constants.GENE_NS + g.getId() + "> .");
						ntFileWriter.newLine();
					}
					// each SNP's location statement is written only once
					if (!s.statementAdded) {
						s.statementAdded = true;
						String hasLocationStatement = "<" + Constants.SNP_NS + s.id + "> <"
								+ HAS_LOCATION_PREDICATE + "> \""
								+ s.position + "\" .";
						ntFileWriter.write(hasLocationStatement);
						ntFileWriter.newLine();
					}
				}
			}			
		}
		ntFileWriter.close();
		System.out.println("#Nt file created successfully");
	}
}
