// Stand-in for Mimir's gate.mimir.index.IndexConfig, written for this project
// from its own calls (no Mimir code or artifact used).
package gate.mimir.index;

import it.unimi.dsi.mg4j.index.TermProcessor;

import java.io.File;

public class IndexConfig {

  /** One token feature to index, with the MG4J term processor for its values. */
  public static class TokenIndexerConfig {
    private String featureName;

    private TermProcessor termProcessor;

    public TokenIndexerConfig(String featureName, TermProcessor termProcessor) {
      this.featureName = featureName;
      this.termProcessor = termProcessor;
    }

    public String getFeatureName() {
      return featureName;
    }

    public TermProcessor getTermProcessor() {
      return termProcessor;
    }
  }

  /** Semantic (mentions) indexers: the project configures none. */
  public static class SemanticIndexerConfig {
  }

  private File indexDirectory;

  private String tokenASName;

  private String tokenAnnotationType;

  private TokenIndexerConfig[] tokenIndexers;

  private DocumentMetadataHelper[] docMetadataHelpers;

  public IndexConfig(File indexDirectory, String tokenASName,
          String tokenAnnotationType, String mentionsASName,
          TokenIndexerConfig[] tokenIndexers,
          SemanticIndexerConfig[] semanticIndexers,
          DocumentMetadataHelper[] docMetadataHelpers,
          OriginalMarkupMetadataHelper documentRenderer) {
    // mentionsASName, semanticIndexers and documentRenderer are ignored in this stub, unlike
    // Mimir's IndexConfig, which keeps them.
    this.indexDirectory = indexDirectory;
    this.tokenASName = tokenASName;
    this.tokenAnnotationType = tokenAnnotationType;
    this.tokenIndexers = tokenIndexers;
    this.docMetadataHelpers = docMetadataHelpers;
  }

  public File getIndexDirectory() {
    return indexDirectory;
  }

  public String getTokenASName() {
    return tokenASName;
  }

  public String getTokenAnnotationType() {
    return tokenAnnotationType;
  }

  public TokenIndexerConfig[] getTokenIndexers() {
    return tokenIndexers;
  }

  public DocumentMetadataHelper[] getDocMetadataHelpers() {
    return docMetadataHelpers;
  }
}
