/*
 * Holds a gene id, its chromosome and its start and end coordinates, set once in the constructor
 * without checks and read only through getters.
 */
package gate.lifesci.mimir;

/** A gene and its location on a chromosome. */
public class Gene {
	private String id;
	private int start;
	private int end;
	private String chr;

	public Gene(String id, int start, int end, String chr) {
		this.id = id;
		this.start = start;
		this.end = end;
		this.chr = chr;
	}

	public String getId() {
		return id;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getChr() {
		return chr;
	}
}
