// Stand-in for GATE's gate.creole.POSTagger, written for this project: sets
// the feature "category" on each Token with a few suffix and case rules.
package gate.creole;

import gate.Annotation;
import gate.util.GateException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class POSTagger extends AbstractLanguageAnalyser {

  private static final Map<String, String> CLOSED =
          new HashMap<String, String>();
  static {
    for(String w : "the a an this that these those".split(" ")) {
      CLOSED.put(w, "DT");
    }
    for(String w : "in of on at by for with from into between among as"
            .split(" ")) {
      CLOSED.put(w, "IN");
    }
    for(String w : "and or but".split(" ")) {
      CLOSED.put(w, "CC");
    }
    for(String w : "i we you he she it they".split(" ")) {
      CLOSED.put(w, "PRP");
    }
    CLOSED.put("to", "TO");
  }

  public void execute() throws GateException {
    Set<Long> sentenceStarts = new HashSet<Long>();
    for(Annotation s : document.getAnnotations().get("Sentence")) {
      sentenceStarts.add(s.getStartNode().getOffset());
    }
    for(Annotation token : document.getAnnotations().get("Token")) {
      String string = (String)token.getFeatures().get("string");
      String kind = (String)token.getFeatures().get("kind");
      String lower = string.toLowerCase();
      String category;
      // Tags come from a fixed word list and suffix and capital-letter rules, not from GATE's
      // Hepple tagger with its lexicon and learned rules, and only the default annotation set is
      // read and written, so many categories differ.
      if(kind.equals("punctuation")) {
        category = string;
      } else if(kind.equals("number")) {
        category = "CD";
      } else if(CLOSED.containsKey(lower)) {
        category = CLOSED.get(lower);
      } else if(lower.endsWith("ly")) {
        category = "RB";
      } else if(lower.endsWith("ing")) {
        category = "VBG";
      } else if(lower.endsWith("ed")) {
        category = "VBD";
      } else if(Character.isUpperCase(string.charAt(0))
              && !sentenceStarts.contains(token.getStartNode().getOffset())) {
        category = "NNP";
      } else if(lower.endsWith("s") && !lower.endsWith("ss")) {
        category = "NNS";
      } else {
        category = "NN";
      }
      token.getFeatures().put("category", category);
    }
  }
}
