/*
 * Builds two SPARQL queries about one HapMap SNP, stores them with column labels, bound variable
 * names and the SNP as metadata in fields inherited from SPARQLBackgroundKnowledge, then calls
 * retrieveData. The first query fetches the SNP's location; the second goes from the SNP to
 * neighbouring genes and on to PubMed records, ending at abstract text or, when searchInRif is
 * set, at GeneRIF text.
 */
package gate.lifesci.scoring.gwas;

import gate.lifesci.scoring.SPARQLBackgroundKnowledge;

import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.repository.RepositoryException;

public class SNPGeneRIFKnowledge extends SPARQLBackgroundKnowledge {

  private String snp = null;
  
  public String getSNP() {
    return snp;
  }
  
  public SNPGeneRIFKnowledge(String snp, boolean searchInRif) throws RepositoryException,
                               QueryEvaluationException, MalformedQueryException {
    this.snp = snp;
    this.searchInRif = searchInRif;
    
    // Both variants bind the final text to ?a, so the labels and bound variables set below fit
    // either query.
    String lastPredicate = "?g <http://linkedlifedata.com/resource/entrezgene/pubmed> ?p .\n" +
          "?p <http://linkedlifedata.com/resource/pubmed/abstractText> ?a .";
    
    if(searchInRif) {
      lastPredicate = "?g <http://linkedlifedata.com/resource/entrezgene/RifAnnotation> ?ra.\n" +
                      "?ra <http://linkedlifedata.com/resource/entrezgene/pubmed> ?p.\n" +
                      "?ra <http://linkedlifedata.com/resource/entrezgene/geneRif> ?gr.\n" +
                      "?gr <http://linkedlifedata.com/resource/entrezgene/geneRifText> ?a";
    }
    
    // Encoded once and reused by both queries, so a SNP containing '>' or a space cannot end the
    // IRI early.
    String snpIri = encodeIriPart(snp);
    
    queries = new String[]{
        "PREFIX xsd:   <http://www.w3.org/2001/XMLSchema#>\n\n" +
              "SELECT DISTINCT * WHERE {\n" +
              "<http://linkedlifedata.com/resource/hapmap/snp/" + snpIri + "> " +
              "<http://linkedlifedata.com/resource/hapmap/hasLocation> ?p .\n }",
        new StringBuilder()
              .append("PREFIX entrezgene: " +
                      "<http://linkedlifedata.com/resource/entrezgene/>\n\n")
              .append("PREFIX pubmed: " +
                      "<http://linkedlifedata.com/resource/pubmed/>\n\n")
              .append("SELECT DISTINCT ?g ?p ?a WHERE {\n" +
                      "<http://linkedlifedata.com/resource/hapmap/snp/")
              .append(snpIri)
              .append("> " +
                      "<http://linkedlifedata.com/resource/hapmap/neighbourIn50000> ?s.\n")
              .append("?s <http://linkedlifedata.com/resource/hapmap/belongsToGene> ?g. ")
              .append(lastPredicate)
              .append("}")
              .toString()};
    metadata.put("snp", snp);
    labels = new String[]{"Gene ID", "Pubmed ID",
                searchInRif ? "Rif Text" : "Medline Abstract"};
    // Kept in the same order as labels: g, p and a line up with the three column names.
    boundVariables = new String[]{"g", "p", "a"};
    // Called last, because it needs the queries, labels and bound variables assigned above.
    retrieveData();
  }
  
  // percent-encodes characters that may not appear inside a SPARQL IRI reference
  private static String encodeIriPart(String value) {
    // A null SNP yields an IRI that is only the base prefix.
    if(value == null) return "";
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Controls, space, DEL and IRI delimiters become %XX, so a space gives "%20" and '<' gives
      // "%3C"; non-ASCII characters pass through unchanged.
      if(c <= 0x20 || c == 0x7F || "<>\"{}|^`\\".indexOf(c) >= 0) {
        sb.append(String.format("%%%02X", (int)c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
