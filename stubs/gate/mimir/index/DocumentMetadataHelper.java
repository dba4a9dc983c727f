// Stand-in for Mimir's gate.mimir.index.DocumentMetadataHelper, written for
// this project from its own calls (no Mimir code or artifact used).
package gate.mimir.index;

/** Something that adds per-document data to the index. */
public interface DocumentMetadataHelper {
}
