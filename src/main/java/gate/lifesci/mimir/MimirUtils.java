package gate.lifesci.mimir;

import gate.mimir.index.DocumentFeaturesMetadataHelper;
import gate.mimir.index.DocumentMetadataHelper;
import gate.mimir.index.IndexConfig;
import gate.mimir.index.OriginalMarkupMetadataHelper;

import it.unimi.dsi.mg4j.index.DowncaseTermProcessor;
import it.unimi.dsi.mg4j.index.NullTermProcessor;

import java.io.File;

public class MimirUtils {

  /**
   * This is the index config used for the typical RIF entries index. It
   * contains index with the string, category and root tokens and the document
   * features pubmed-title and gene-name
   */
  public static IndexConfig getRifIndexConfig(File indexDir) {
    OriginalMarkupMetadataHelper docHelper = new OriginalMarkupMetadataHelper(
            null);

    DocumentFeaturesMetadataHelper docFeaturesHelper = new DocumentFeaturesMetadataHelper(
            new String[] { "pubmed-title", "gene-name" });
    return new IndexConfig(indexDir, null, "Token", "Original markups",
            new IndexConfig.TokenIndexerConfig[] {
                    new IndexConfig.TokenIndexerConfig("string",
                            DowncaseTermProcessor.getInstance()),
                    new IndexConfig.TokenIndexerConfig("category",
                            NullTermProcessor.getInstance()),
                    new IndexConfig.TokenIndexerConfig("root",
                            NullTermProcessor.getInstance()) },
            new IndexConfig.SemanticIndexerConfig[0],
            new DocumentMetadataHelper[] { docHelper, docFeaturesHelper }, docHelper);
  }
  
  /**
   * This is the index config used for the typical medline abstract index. It
   * contains index with the string, category and root tokens and the document
   * features pubmed-title and gene-name
   */
  public static IndexConfig getMedlineIndexConfig(File indexDir) {
    OriginalMarkupMetadataHelper docHelper = new OriginalMarkupMetadataHelper(
            null);

    DocumentFeaturesMetadataHelper docFeaturesHelper = new DocumentFeaturesMetadataHelper(
            new String[] { "pubmed-title", "gene-name" });
    
    return new IndexConfig(indexDir, null, "Token", "Original markups",
            new IndexConfig.TokenIndexerConfig[] {
                    new IndexConfig.TokenIndexerConfig("string",
                            DowncaseTermProcessor.getInstance()),
                    new IndexConfig.TokenIndexerConfig("category",
                            NullTermProcessor.getInstance()),
                    new IndexConfig.TokenIndexerConfig("root",
                            NullTermProcessor.getInstance()) },
            new IndexConfig.SemanticIndexerConfig[0],
            new DocumentMetadataHelper[] { docHelper, docFeaturesHelper }, docHelper);
  }

  /**
   * Return an index config to create an index of terms from the
   * given directory. The token indexer is 'string'. This index will be the
   * multiword index.
   */
  public static IndexConfig getTermsIndexConfig(File indexDir) {
    OriginalMarkupMetadataHelper docHelper = new OriginalMarkupMetadataHelper(
            null);

    return new IndexConfig(indexDir, null, "MultiWord", null,
            new IndexConfig.TokenIndexerConfig[] { new IndexConfig.TokenIndexerConfig(
                    "string", DowncaseTermProcessor.getInstance()) },
            new IndexConfig.SemanticIndexerConfig[0],
            new DocumentMetadataHelper[] { docHelper }, docHelper);
  }
  
  /**
   * Return an index config for creating an index with the umls concepts.
   * The token indexers are 'string' and 'ConceptId'.
   */
  public static IndexConfig getUmlsConceptsIndexConfig(File indexDir) {
    OriginalMarkupMetadataHelper docHelper = new OriginalMarkupMetadataHelper(
        null);

    return new IndexConfig(indexDir, "Original markups", "Token",
        "Original markups", new IndexConfig.TokenIndexerConfig[] {
            new IndexConfig.TokenIndexerConfig("string",
                DowncaseTermProcessor.getInstance()),
            new IndexConfig.TokenIndexerConfig("ConceptId",
                DowncaseTermProcessor.getInstance()) },
        new IndexConfig.SemanticIndexerConfig[0],
        new DocumentMetadataHelper[] { docHelper }, docHelper);
  }    
  
  /**
   * Return IndexConfig to create an index of SNP id's. There is no
   * metadata associated.
   */
  public static IndexConfig getSnpIndexConfig(File indexDir){
    return new IndexConfig(indexDir, 
            "Original markups", 
            "Token", 
            "Original markups",
            new IndexConfig.TokenIndexerConfig[] {
              new IndexConfig.TokenIndexerConfig(
                "IDoNotExist",
                NullTermProcessor.getInstance()),
            new IndexConfig.TokenIndexerConfig(
                "string", 
                NullTermProcessor.getInstance()) },
            new IndexConfig.SemanticIndexerConfig[0],
            new DocumentMetadataHelper[0],
            null);
    
  }
}
