/*
 * Decides whether a PubMed result passes a date filter; unless all results are requested, an
 * article is kept only when its recorded time is on the requested side.
 */
package gate.lifesci;

public class Utils {
	public static boolean shouldConsider(String pubmedId, int beforeAfter,
			long date) {
		if (beforeAfter == Constants.ALL_RESULTS)
			return true;
		Long pubmedTime = Constants.pubmedToDate.get(pubmedId);
		// Articles with no recorded time are kept under every mode.
		if (pubmedTime == null) {
			return true;
		}
		if (beforeAfter == Constants.BEFORE_DATE_RESULTS) {
			if (pubmedTime <= date)
				return true;
			return false;
		}
		// Any mode other than all or before acts as an after filter; an equal time passes either
		// way.
		if (pubmedTime >= date)
			return true;
		return false;
	}
}
