// Stand-in for Mimir's gate.mimir.search.query.parser.QueryParser, written
// for this project from its own calls (no Mimir code or artifact used).
package gate.mimir.search.query.parser;

import gate.mimir.search.query.OrQuery;
import gate.mimir.search.query.PhraseQuery;
import gate.mimir.search.query.QueryNode;
import gate.mimir.search.query.TermQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the queries the project builds: index:term, bare words and
 * "quoted phrases" (the string index),
 * A OR B, and parentheses.
 */
public class QueryParser {

  private String text;

  private int pos = 0;

  private QueryParser(String text) {
    this.text = text;
  }

  public static QueryNode parse(String query) throws ParseException {
    QueryParser parser = new QueryParser(query);
    QueryNode node = parser.orQuery();
    parser.skipSpaces();
    // Words side by side without OR end up rejected here, unlike Mimir, which reads them as a
    // sequence query.
    if(parser.pos < query.length()) {
      throw new ParseException("Unexpected text at " + parser.pos + " in: "
              + query);
    }
    return node;
  }

  private QueryNode orQuery() throws ParseException {
    List<QueryNode> nodes = new ArrayList<QueryNode>();
    nodes.add(primary());
    while(nextIsOr()) {
      pos += 2;
      nodes.add(primary());
    }
    if(nodes.size() == 1) return nodes.get(0);
    return new OrQuery(nodes.toArray(new QueryNode[0]));
  }

  private QueryNode primary() throws ParseException {
    skipSpaces();
    if(pos >= text.length()) {
      throw new ParseException("Query ends too early: " + text);
    }
    char c = text.charAt(pos);
    if(c == '(') {
      pos++;
      QueryNode node = orQuery();
      skipSpaces();
      if(pos >= text.length() || text.charAt(pos) != ')') {
        throw new ParseException("')' expected at " + pos + " in: " + text);
      }
      pos++;
      return node;
    }
    if(c == '"') return phrase();
    String word = word();
    if(word.length() == 0 || word.equals("OR")) {
      throw new ParseException("Unexpected text at " + pos + " in: " + text);
    }
    int colon = word.indexOf(':');
    if(colon < 0) return new TermQuery("string", word);
    String index = word.substring(0, colon);
    String term = word.substring(colon + 1);
    if(index.length() > 0 && term.length() > 0) {
      return new TermQuery(index, term);
    }
    throw new ParseException("Bad term '" + word + "' in: " + text);
  }

  /** A quoted phrase at pos: its words on consecutive string tokens. */
  private QueryNode phrase() throws ParseException {
    int end = text.indexOf('"', pos + 1);
    if(end < 0) throw new ParseException("Unclosed '\"' in: " + text);
    String[] words = text.substring(pos + 1, end).trim().split("\\s+");
    pos = end + 1;
    if(words[0].length() == 0) {
      throw new ParseException("Empty phrase in: " + text);
    }
    return new PhraseQuery("string", words);
  }

  private String word() {
    int start = pos;
    while(pos < text.length() && !Character.isWhitespace(text.charAt(pos))
            && "()\"".indexOf(text.charAt(pos)) < 0) {
      pos++;
    }
    return text.substring(start, pos);
  }

  private boolean nextIsOr() {
    skipSpaces();
    if(!text.startsWith("OR", pos)) return false;
    int after = pos + 2;
    return after == text.length()
            || Character.isWhitespace(text.charAt(after))
            || "(\"".indexOf(text.charAt(after)) >= 0;
  }

  private void skipSpaces() {
    while(pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
  }
}
