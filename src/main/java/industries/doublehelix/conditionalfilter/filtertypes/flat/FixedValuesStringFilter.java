/*
 * A string filter limited to IS, ISNOT or null, whose value must come from a fixed set of allowed
 * strings. Both rules are enforced by overridden setters that throw IllegalArgumentException
 * instead of storing a disallowed mode or value.
 */
package industries.doublehelix.conditionalfilter.filtertypes.flat;

import java.util.Arrays;
import java.util.TreeSet;

public class FixedValuesStringFilter extends StringFilter {

	private static final long serialVersionUID = 1L;

	TreeSet<String> possibleValues = null;

	/**
	 * The caller's set is kept by reference, not copied, so later changes to it change what
	 * setString accepts.
	 */
	public FixedValuesStringFilter(StringFilterMode filterMode, String filterName, String filterRawName, TreeSet<String> possibleValues) {
		super(filterMode, filterName, filterRawName);
		this.possibleValues = possibleValues;
	}

	/**
	 * The varargs are copied into a new sorted set, so duplicate values collapse to one entry.
	 */
	public FixedValuesStringFilter(StringFilterMode filterMode, String filterName, String filterRawName, String... possibleValues) {
		super(filterMode, filterName, filterRawName);
		this.possibleValues = new TreeSet<String>(Arrays.asList(possibleValues));
	}

	public FixedValuesStringFilter(String filterName, String filterRawName, TreeSet<String> possibleValues) {
		super(filterName, filterRawName);
		this.possibleValues = possibleValues;
	}

	public FixedValuesStringFilter(String filterName, String filterRawName, String... possibleValues) {
		super(filterName, filterRawName);
		this.possibleValues = new TreeSet<String>(Arrays.asList(possibleValues));
	}

	@Override
	public void setFilterMode(StringFilterMode filterMode) {
		if (filterMode == null || filterMode == StringFilterMode.IS || filterMode == StringFilterMode.ISNOT) {
			super.setFilterMode(filterMode);
		} else {
			throw new IllegalArgumentException(new StringBuilder("FilterMode ").append(filterMode.name()).append(" is not valid for FixedValuesStringFilter").toString());
		}
	}

	@Override
	public void setString(String filterString) {
		if (possibleValues.contains(filterString)) {
			super.setString(filterString);
		} else {
			throw new IllegalArgumentException(new StringBuilder("String ").append(filterString).append(" is not valid for this FixedValuesStringFilter").toString());
		}
	}

	/**
	 * Hands the stored string to SQL building as it is; prepareFieldForSQL below likewise returns
	 * the column unchanged.
	 */
	@Override
	protected String prepareFilterStringForSQL() {
		return this.filterString;
	}

	@Override
	protected String prepareFieldForSQL(String field) {
		return field;
	}

	/**
	 * Returns the live set, so edits made through it affect validation.
	 */
	public TreeSet<String> getPossibleValues() {
		return possibleValues;
	}

	public void setPossibleValues(TreeSet<String> possibleValues) {
		this.possibleValues = possibleValues;
	}

}
