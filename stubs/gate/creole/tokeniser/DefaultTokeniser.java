// Stand-in for GATE's gate.creole.tokeniser.DefaultTokeniser, written for
// this project: Token annotations (string, kind, length) in the default set.
package gate.creole.tokeniser;

import gate.FeatureMap;
import gate.creole.AbstractLanguageAnalyser;
import gate.util.GateException;

public class DefaultTokeniser extends AbstractLanguageAnalyser {

  public void execute() throws GateException {
    String text = document.getContent().toString();
    int i = 0;
    while(i < text.length()) {
      char c = text.charAt(i);
      // Whitespace gets no annotation here, unlike GATE's tokeniser, which marks it with
      // SpaceToken annotations.
      if(Character.isWhitespace(c)) {
        i++;
        continue;
      }
      int end = i + 1;
      String kind = "punctuation";
      if(Character.isLetterOrDigit(c)) {
        boolean letters = false;
        for(end = i; end < text.length()
                && Character.isLetterOrDigit(text.charAt(end)); end++) {
          letters |= Character.isLetter(text.charAt(end));
        }
        kind = letters ? "word" : "number";
      }
      String string = text.substring(i, end);
      FeatureMap features = new FeatureMap();
      features.put("string", string);
      features.put("kind", kind);
      features.put("length", String.valueOf(string.length()));
      document.getAnnotations().add(Long.valueOf(i), Long.valueOf(end),
              "Token", features);
      i = end;
    }
  }
}
