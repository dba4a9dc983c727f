// Stand-in for the LarKC platform's SPARQL endpoint, written for this project:
// it scores the experiment sent by LPBasedSNPGeneRIFScoreService with this project's scoring classes.
package eu.larkc.endpoint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gate.lifesci.Constants;
import gate.lifesci.scoring.SNPKnowledge;
import gate.lifesci.scoring.gwas.KeywordPriorScore;
import gate.lifesci.scoring.gwas.KeywordPriorScoreForService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers GET /sparql/?query=... with a variable-binding result: one
 * vbr:result per gwas:hasSnpId (or per indexed SNP when none is given),
 * binding snpID and priorScore.
 * Usage: LarKCEndpoint port
 */
public class LarKCEndpoint {

  // subject gwas:predicate "literal" (the literal's \" and \\ escaped)
  private static final Pattern STATEMENT =
      Pattern.compile("(gwas:\\S+)\\s+gwas:(\\w+)\\s+\"((?:[^\"\\\\]|\\\\.)*)\"");

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]));
  }

  /** Starts the endpoint on 127.0.0.1:port; stop it with stop(0). */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/sparql/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
          String query = null;
          for(String param : exchange.getRequestURI().getRawQuery().split("&")) {
            if(param.startsWith("query=")) {
              query = URLDecoder.decode(param.substring("query=".length()), "UTF-8");
            }
          }
          body = answer(query);
        } catch(Exception e) {
          e.printStackTrace();
          status = 500;
          body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
      }
    });
    server.start();
    return server;
  }

  /** Scores the experiment in the query as SNPGeneRIFScoreService.runService does. */
  static String answer(String query) throws Exception {
    List<String> keywords = new ArrayList<String>();
    List<String> snps = new ArrayList<String>();
    boolean searchInRifs = false;
    boolean useUmls = false;
    int allOrBeforeOrAfter = Constants.ALL_RESULTS;
    long date = Long.MIN_VALUE;
    // Only statements shaped like subject gwas:predicate "literal" are picked out with a regular
    // expression; unlike a real SPARQL endpoint, nothing else in the query is parsed, so other
    // syntax or non-literal objects are silently ignored.
    Matcher m = STATEMENT.matcher(query);
    while(m.find()) {
      String predicate = m.group(2);
      String value = unescape(m.group(3));
      if(predicate.equals("hasKeyword")) {
        keywords.add(value + ";" + m.group(1).substring("gwas:g".length()));
      } else if(predicate.equals("searchInRif")) {
        searchInRifs = Boolean.parseBoolean(value);
      } else if(predicate.equals("useUMLS")) {
        useUmls = Boolean.parseBoolean(value);
      } else if(predicate.equals("searchMode")) {
        allOrBeforeOrAfter = Integer.parseInt(value);
      } else if(predicate.equals("dateConstraint")) {
        date = Long.parseLong(value);
      } else if(predicate.equals("hasSnpId")) {
        snps.add(value);
      }
    }
    // no SNP named: the indexed SNPs, as SNPGeneRIFScoreService's constructor without SNP ids
    if(snps.isEmpty()) {
      BufferedReader br = new BufferedReader(
          new FileReader(new File(Constants.SNP_INDEX_DIR, Constants.INDEXED_SNPS_FILE_NAME)));
      for(String line = br.readLine(); line != null; line = br.readLine()) {
        snps.add(line);
      }
      br.close();
    }

    SNPKnowledge bk = new SNPKnowledge(searchInRifs);
    KeywordPriorScoreForService s = new KeywordPriorScoreForService(
        keywords.toArray(new String[0]), searchInRifs, allOrBeforeOrAfter, date, useUmls);
    StringBuilder xml = new StringBuilder();
    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    xml.append("<vbr:results xmlns:vbr=\"http://www.larkc.eu/vbr#\">\n");
    for(String snp : snps) {
      bk.search(snp, false, true, 0, -1, allOrBeforeOrAfter, date);
      s.score(bk);
      xml.append("<vbr:result>\n");
      xml.append("<vbr:binding vbr:name=\"snpID\">").append(escape(Constants.SNP_NS + snp))
          .append("</vbr:binding>\n");
      xml.append("<vbr:binding vbr:name=\"priorScore\">")
          .append(KeywordPriorScore.getPriorCode(s.getScore())).append("</vbr:binding>\n");
      xml.append("</vbr:result>\n");
    }
    xml.append("</vbr:results>\n");
    return xml.toString();
  }

  // undoes LPBasedSNPGeneRIFScoreService.escapeLiteral
  private static String unescape(String literal) {
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < literal.length(); i++) {
      char c = literal.charAt(i);
      if(c == '\\') {
        c = literal.charAt(++i);
        if(c == 'n') c = '\n';
        else if(c == 'r') c = '\r';
      }
      sb.append(c);
    }
    return sb.toString();
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
