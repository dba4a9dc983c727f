// Stand-in for Mimir's gate.mimir.search.query.parser.ParseException,
// written for this project from its own calls (no Mimir code or artifact used).
package gate.mimir.search.query.parser;

public class ParseException extends Exception {

  public ParseException(String message) {
    super(message);
  }
}
