package gate.lifesci.mimir;

/** A SNP and its position on a chromosome. */
public class Snp {
	public String id;
	public int position;
	public String chr;

	public Snp(String sid, int pos, String chr) {
		this.id = sid;
		this.position = pos;
		this.chr = chr.intern();
	}

	public boolean statementAdded = false;
}
