// Stand-in for GATE's gate.creole.splitter.SentenceSplitter, written for this
// project: Sentence annotations ending at . ! ? or at the end of the text.
package gate.creole.splitter;

import gate.FeatureMap;
import gate.creole.AbstractLanguageAnalyser;
import gate.util.GateException;

public class SentenceSplitter extends AbstractLanguageAnalyser {

  public void execute() throws GateException {
    String text = document.getContent().toString();
    int start = -1;
    int last = -1;
    for(int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if(Character.isWhitespace(c)) continue;
      if(start < 0) start = i;
      last = i;
      if(c == '.' || c == '!' || c == '?') {
        add(start, i + 1);
        start = -1;
      }
    }
    if(start >= 0) add(start, last + 1);
  }

  private void add(int start, int end) {
    document.getAnnotations().add(Long.valueOf(start), Long.valueOf(end),
            "Sentence", new FeatureMap());
  }
}
