/*
 * Marks runs of consecutive nouns as MultiWord annotations. execute tokenises and POS-tags each
 * document of the corpus given to setCorpus, then walks its tokens and passes each finished run to
 * addMultiWord.
 */
package gate.lifesci;

import gate.Annotation;
import gate.Corpus;
import gate.CorpusController;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.creole.POSTagger;
import gate.creole.tokeniser.DefaultTokeniser;
import gate.util.GateException;

import java.io.Serializable;

/**
 * The term locator application the tests save and hand to
 * MimirIndexer.indexTerms: each run of nouns becomes a MultiWord.
 */
public class TermLocator implements CorpusController, Serializable {

  /**
   * Transient, so the serialized locator carries no corpus: setCorpus must be called before
   * execute.
   */
  private transient Corpus corpus;

  public void setCorpus(Corpus corpus) {
    this.corpus = corpus;
  }

  public void execute() throws GateException {
    DefaultTokeniser tokeniser = (DefaultTokeniser)Factory
            .createResource("gate.creole.tokeniser.DefaultTokeniser");
    POSTagger tagger = (POSTagger)Factory.createResource("gate.creole.POSTagger");
    for(Document doc : corpus) {
      tokeniser.setDocument(doc);
      tokeniser.execute();
      tagger.setDocument(doc);
      tagger.execute();
      Long start = null;
      Long end = null;
      for(Annotation token : doc.getAnnotations().get("Token")) {
        // A category starting with NN (NN, NNS, NNP, ...) opens a run at the token's start or
        // moves its end. For example, tags NN NN VBZ on "breast cancer is" give one MultiWord
        // "breast cancer".
        if(((String)token.getFeatures().get("category")).startsWith("NN")) {
          if(start == null) start = token.getStartNode().getOffset();
          end = token.getEndNode().getOffset();
        } else {
          addMultiWord(doc, start, end);
          start = null;
        }
      }
      // Closes a run that reaches the end of the document.
      addMultiWord(doc, start, end);
    }
  }

  private void addMultiWord(Document doc, Long start, Long end) {
    // start is null when no run is open, e.g. after two non-nouns in a row.
    if(start == null) return;
    FeatureMap features = new FeatureMap();
    features.put("string", doc.getContent().getContent(start, end).toString());
    doc.getAnnotations().add(start, end, "MultiWord", features);
  }
}
