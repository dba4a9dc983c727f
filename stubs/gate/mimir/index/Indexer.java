// Stand-in for Mimir's gate.mimir.index.Indexer, written for this project
// from its own calls (no Mimir code or artifact used).
package gate.mimir.index;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Document;
import gate.mimir.search.DocumentData;

import it.unimi.dsi.lang.MutableString;
import it.unimi.dsi.mg4j.index.TermProcessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the documents into one file of the index directory: the index
 * names, their term processors, then one {@link DocumentData} per document
 * (ids 0, 1, 2... in indexing order) and a null at the end.
 */
public class Indexer {

  public static final String INDEX_FILE = "mimir-index.ser";

  private IndexConfig config;

  private ObjectOutputStream out;

  public Indexer(IndexConfig config) throws IndexException {
    this.config = config;
    File indexDir = config.getIndexDirectory();
    indexDir.mkdirs();
    IndexConfig.TokenIndexerConfig[] indexers = config.getTokenIndexers();
    String[] names = new String[indexers.length];
    TermProcessor[] processors = new TermProcessor[indexers.length];
    for(int i = 0; i < indexers.length; i++) {
      names[i] = indexers[i].getFeatureName();
      processors[i] = indexers[i].getTermProcessor();
    }
    try {
      // The whole index is one Java-serialized file here, whereas Mimir builds MG4J index
      // structures on disk.
      out = new ObjectOutputStream(new BufferedOutputStream(
              new FileOutputStream(new File(indexDir, INDEX_FILE))));
      out.writeObject(names);
      out.writeObject(processors);
    } catch(IOException e) {
      throw new IndexException(e);
    }
  }

  public void indexDocument(Document doc) throws IOException {
    String text = doc.getContent().toString();
    AnnotationSet tokens = doc.getAnnotations(config.getTokenASName()).get(
            config.getTokenAnnotationType());
    IndexConfig.TokenIndexerConfig[] indexers = config.getTokenIndexers();
    int[] starts = new int[tokens.size()];
    int[] ends = new int[tokens.size()];
    String[][] terms = new String[indexers.length][tokens.size()];
    int i = 0;
    for(Annotation token : tokens) {
      starts[i] = token.getStartNode().getOffset().intValue();
      ends[i] = token.getEndNode().getOffset().intValue();
      for(int j = 0; j < indexers.length; j++) {
        Object value = token.getFeatures().get(indexers[j].getFeatureName());
        if(value != null) {
          terms[j][i] = processTerm(indexers[j].getTermProcessor(),
                  String.valueOf(value));
        }
      }
      i++;
    }
    Map<String, String> metadata = new HashMap<String, String>();
    for(DocumentMetadataHelper helper : config.getDocMetadataHelpers()) {
      if(helper instanceof DocumentFeaturesMetadataHelper) {
        for(String name : ((DocumentFeaturesMetadataHelper)helper)
                .getFeatureNames()) {
          Object value = doc.getFeatures().get(name);
          if(value != null) {
            metadata.put(name, String.valueOf(value));
          }
        }
      }
    }
    out.writeObject(new DocumentData(doc.getName(), text, starts, ends, terms,
            metadata));
    out.reset();
  }

  public void close() throws IOException {
    out.writeObject(null);
    out.close();
  }

  /** The term as the processor makes it, or null if the processor drops it. */
  public static String processTerm(TermProcessor processor, String term) {
    MutableString s = new MutableString(term);
    return processor.processTerm(s) ? s.toString() : null;
  }
}
