// Stand-in for Mimir's gate.mimir.index.OriginalMarkupMetadataHelper, written
// for this project from its own calls (no Mimir code or artifact used).
package gate.mimir.index;

/**
 * Keeps the document text for rendering; the stand-in Indexer always stores
 * the text, so this helper only marks the configuration.
 */
public class OriginalMarkupMetadataHelper implements DocumentMetadataHelper {

  public OriginalMarkupMetadataHelper(String[] annotationTypes) {
  }
}
