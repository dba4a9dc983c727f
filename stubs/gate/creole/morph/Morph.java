// Stand-in for GATE's gate.creole.morph.Morph, written for this project: sets
// the feature "root" on each Token (lower case, common suffixes removed).
package gate.creole.morph;

import gate.Annotation;
import gate.creole.AbstractLanguageAnalyser;
import gate.util.GateException;

public class Morph extends AbstractLanguageAnalyser {

  public void execute() throws GateException {
    for(Annotation token : document.getAnnotations().get("Token")) {
      String root = ((String)token.getFeatures().get("string")).toLowerCase();
      int n = root.length();
      if(root.endsWith("ies") && n > 4) {
        root = root.substring(0, n - 3) + "y";
      } else if(root.endsWith("sses")) {
        root = root.substring(0, n - 2);
      } else if(root.endsWith("s") && !root.endsWith("ss") && n > 3) {
        root = root.substring(0, n - 1);
      } else if(root.endsWith("ing") && n > 5) {
        root = root.substring(0, n - 3);
      } else if(root.endsWith("ed") && n > 4) {
        root = root.substring(0, n - 2);
      }
      token.getFeatures().put("root", root);
    }
  }
}
