// Stand-in for Mimir's gate.mimir.index.DocumentFeaturesMetadataHelper,
// written for this project from its own calls (no Mimir code or artifact used).
package gate.mimir.index;

/** Stores the named document features as document metadata fields. */
public class DocumentFeaturesMetadataHelper implements DocumentMetadataHelper {

  private String[] featureNames;

  public DocumentFeaturesMetadataHelper(String[] featureNames) {
    this.featureNames = featureNames;
  }

  public String[] getFeatureNames() {
    return featureNames;
  }
}
