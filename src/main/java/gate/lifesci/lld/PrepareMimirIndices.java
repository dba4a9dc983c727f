/*
 * Builds the Mimir indices and their side files under args[0]/mimir-indices. It initialises GATE
 * and the Tools and ANNIE plugins and copies the bundled stop-word list. It then derives the
 * PubMed date and title files and builds the rif, medline and SNP indices in that order. Rif
 * indexing reads the date and title files, and SNP indexing is given the two text index
 * directories.
 */
package gate.lifesci.lld;

import gate.Gate;
import gate.lifesci.Constants;
import gate.lifesci.mimir.MimirIndexer;
import gate.lifesci.mimir.MimirUtils;
import gate.mimir.index.IndexConfig;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PrepareMimirIndices {
	public static void main(String args[]) throws Exception {

		if (!Gate.isInitialised()) {
			Gate.init();
		}

		Gate.getCreoleRegister().registerDirectories(
				new File(Gate.getPluginsHome(), "Tools").toURI().toURL());

		Gate.getCreoleRegister().registerDirectories(
				new File(Gate.getPluginsHome(), "ANNIE").toURI().toURL());

		File gwasDir = new File(args[0]);
		
		File dataDir = new File(gwasDir,"2011-07-13");
		
		File mimirIndicesDir = new File(gwasDir,"mimir-indices");
		
		mimirIndicesDir.mkdirs();
		// Copied into the indices directory under the file name Constants later loads, replacing
		// any existing copy.
		InputStream stopWords = PrepareMimirIndices.class.getResourceAsStream("/stopWords.txt");
		try {
			Files.copy(stopWords, new File(mimirIndicesDir, Constants.STOP_WORDS_FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			stopWords.close();
		}

		File medlineFilesDir = new File(new File(gwasDir,"medline-files"),"all-medline-gz-files");

		File gene2pubmedFile = new File(dataDir,"filteredGene2Pubmed.txt");

		File pubmedToDateFile = new File(mimirIndicesDir,"pubmed2Date.txt");
		File pubmedToTitleFile = new File(mimirIndicesDir,"pubmed2Title.txt");
		// Given the output paths pubmed2Date.txt and pubmed2Title.txt, the names Constants
		// expects; rif indexing below reads both, so this call comes first.
		Utils.pubmed2metadata(medlineFilesDir, gene2pubmedFile, pubmedToDateFile,
				pubmedToTitleFile);

		MimirIndexer indexer = null;
		IndexConfig indexConfig = null;

		File rifIndexDir = new File(mimirIndicesDir,"rif-index");

		File rifFile = new File(dataDir,"generifs.txt");

		indexConfig = MimirUtils.getRifIndexConfig(rifIndexDir);

		indexer = new MimirIndexer(rifIndexDir, indexConfig);
		
		File geneNamesFile = new File(dataDir,"geneNames.txt");

		indexer.indexRifTexts(rifFile, pubmedToDateFile, pubmedToTitleFile, geneNamesFile);

		File medlineIndexDir = new File(mimirIndicesDir,"medline-index");

		indexConfig = MimirUtils.getMedlineIndexConfig(medlineIndexDir);

		indexer = new MimirIndexer(medlineIndexDir, indexConfig);

		indexer.indexMedlineAbstracts(medlineFilesDir, gene2pubmedFile, geneNamesFile);

		// A single window size, NEIGHBOUR_WINDOW; every iteration targets the same snp-index
		// directory, so added sizes would all build into it.
		int windowSizes[] = new int[] { Constants.NEIGHBOUR_WINDOW };

		for (int i = 0; i < windowSizes.length; i++) {
			File snpIndexDir = new File(mimirIndicesDir, Constants.SNP_INDEX_DIR_NAME);

			File geneFile = new File(dataDir,"Genes_chr_pos_ref37_1_GRCh37.csv");

			File snpFile = new File(dataDir,"SNPs_chr_pos_ref37_1_GRCh37.csv");
			
			indexConfig = MimirUtils.getSnpIndexConfig(snpIndexDir);

			indexer = new MimirIndexer(snpIndexDir, indexConfig);

			File indexDirs[] = new File[] { medlineIndexDir, rifIndexDir };

			// Receives the medline and rif directories built above, so this step runs after both.
			indexer.indexSnps(geneFile, snpFile, indexDirs, windowSizes[i]);

		}

	}

}
