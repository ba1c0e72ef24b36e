package industries.doublehelix.conditionalfilter.filtertypes.flat;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Stores a filter for a String field.
 * <p>
 * The String will be compared either: is exactly, is not exactly, contains or does not contain.
 * If contains or does not contain is selected only a consecutive sequence of characters will be matched.
 * </p>
 * <p>
 * For the not exact and not contains conditions a field NULL value will match as well in the database query.
 * This is due to the way NULL is treated in SQL in general.
 * </p>
 *
 */
public class StringFilter extends FlatFilter {
	private static final long serialVersionUID = 1L;
	
	/** Modes the string filter can be used in. */
	public enum StringFilterMode {
		IS("is"), ISNOT("is not"),
		CONTAINS("contains"), CONTAINSNOT("does not contain");
		
		private String name;
		
		/** Associates a label name with the given mode. */
		StringFilterMode(String name) {
			this.name = name;
		}
		
		/** Yields the name or label of this mode. */
		public String toString() {
			return name;
		}
		
		/** Returns the mode that has a name or label matching the given string or null. */
		public static StringFilterMode fromString(String name) {
			// Matches the display label such as "is not", not the constant name; unknown labels
			// give null.
			for(StringFilterMode sfmode : values())
				if (sfmode.toString().equals(name))
					return sfmode;
			return null;
		}
	}
	
	/**
	 * The mode of this filter
	 */
	private StringFilterMode filterMode = null;
	/**
	 * The string to match with
	 */
	protected String filterString = "";
	
	/** Constructs a new string filter type with the given mode, field name and - if required - the raw query name. */
	public StringFilter(StringFilterMode filterMode, String filterName, String filterRawName) {
		super(filterName, filterRawName);
		setFilterMode(filterMode);
	}
	
	/** Constructs a new string filter type with the given name and - if required - the raw query name. The filter mode will initially be set to StringFilterMode.IS. */
	public StringFilter(String filterName, String filterRawName) {
		super(filterName, filterRawName);
		setFilterMode(StringFilterMode.IS);
	}

	/** Constructs a new string filter type with the given name. The filter mode will initially be set to StringFilterMode.IS. */
	public StringFilter(String filterName) {
		super(filterName);
		setFilterMode(StringFilterMode.IS);
	}
	
	/**
	 * Returns the string being filtered.
	 * 
	 * @return
	 */
	public String getString() {
		return filterString;
	}
	
	/**
	 * Sets the string to filter.
	 * 
	 * @param stringVal
	 */
	public void setString(String stringVal) {
		filterString = stringVal;
	}
	
	/**
	 * Gets the current mode of this filter
	 * 
	 * @return
	 */
	public StringFilterMode getFilterMode() {
		return filterMode;
	}
	
	/**
	 * Sets the current mode of this filter.
	 * @param filterMode
	 */
	public void setFilterMode(StringFilterMode filterMode) {
		this.filterMode = filterMode;
	}
	
	/**
	 * Sets the filter mode and the string to filter.
	 * @param filterMode
	 * @param string
	 */
	public void setFilterConditions(StringFilterMode filterMode, String string) {
		setFilterMode(filterMode);
		setString(string);
	}
	
	@Override
	public String toString() {
		String field = getRealFilterField(false);
		StringBuffer buf = new StringBuffer();
		buf.append(field).append(" ").append(filterMode.toString()).append(" \"").append(getString()).append("\"");
		return buf.toString();
	}

	@Override
	public String getSqlWhere() {
		String field = getRealFilterField(true);
		StringBuffer buf = new StringBuffer();
		// A negated comparison on a NULL column yields NULL, not true, so rows with NULL fields
		// are added with an explicit IS NULL to count as "not matching".
		if(filterMode == StringFilterMode.CONTAINSNOT || filterMode == StringFilterMode.ISNOT) // Negation needs to keep NULL fields
			buf.append("(").append(field).append(" IS NULL OR ");
		buf.append(prepareFieldForSQL(field));
		switch(filterMode) {
			case IS:
				// Field and value are prepared as in the prepared statement, so a plain string
				// filter ignores case; quotes are doubled to stay inside the SQL literal, e.g. O'Neil
				// becomes 'o''neil'.
				buf.append(" = '").append(prepareFilterStringForSQL().replace("'", "''")).append("'");
				break;
			case ISNOT:
				buf.append(" != '").append(prepareFilterStringForSQL().replace("'", "''")).append("'");
				break;
			case CONTAINSNOT:
				buf.append(" not ");
			// No break after CONTAINSNOT on purpose: it falls through so " not " is followed by
			// the same LIKE clause as CONTAINS.
			case CONTAINS:
				// The value is escaped and wrapped in % on both sides, so "ab" becomes like '%ab%'
				// and matches any field holding "ab" as a consecutive run.
				buf.append(" like '").append(prepareFilterStringForSQL().replace("'", "''")).append("' ESCAPE '!'");
				break;
		}
		// Closes the parenthesis opened above; both checks must list the same modes or the SQL
		// becomes unbalanced.
		if(filterMode == StringFilterMode.CONTAINSNOT || filterMode == StringFilterMode.ISNOT)
			buf.append(")");
		return buf.toString();		
	}
	
	@Override
	public String getPreparedStatementWhereString() {
		// Prefers the raw name for the SQL column and falls back to the display name; with neither
		// there is no column to query.
		if(filterRawName == null && filterName == null) throw new IllegalArgumentException("filtername not set");
		String field = filterRawName == null ? filterName : filterRawName;
		StringBuffer buf = new StringBuffer();
		// Same NULL handling as getSqlWhere; the two builders must produce the same shape of
		// clause.
		if(filterMode == StringFilterMode.CONTAINSNOT || filterMode == StringFilterMode.ISNOT) // Negation needs to keep NULL fields
			buf.append("(").append(field).append(" IS NULL OR ");
		buf.append(prepareFieldForSQL(field));
		switch(filterMode) {
			case IS:
				buf.append(" = ?");
				break;
			case ISNOT:
				buf.append(" != ?");
				break;
			case CONTAINSNOT:
				buf.append(" not ");
			case CONTAINS:
				// '!' is the escape character used by prepareFilterStringForSQL
				buf.append(" like ? ESCAPE '!'");
				break;
		}
		if(filterMode == StringFilterMode.CONTAINSNOT || filterMode == StringFilterMode.ISNOT)
			buf.append(")");
		return buf.toString();		
	}
	
	@Override
	public int addPreparedStatementValues(PreparedStatement ps, int currentIndex) throws SQLException {
		// Binds exactly one parameter, matching the single ? in getPreparedStatementWhereString,
		// and returns the next free index.
		String valToFilter = prepareFilterStringForSQL();		
		ps.setString(currentIndex, valToFilter);
		currentIndex++;
		return currentIndex;
	}
	
	/**
	 * Sanitizes and prepares the filter string for SQL.
	 * 
	 * Important for escaping characters that may be treated by SQL as "special".
	 *
	 * @return
	 */
	protected String prepareFilterStringForSQL() {
		String valToFilter = filterString.toLowerCase();
		if(filterMode == StringFilterMode.CONTAINSNOT || filterMode == StringFilterMode.CONTAINS) {
			// Escape !, % and _ (the only characters that may follow the escape character), then
			valToFilter = valToFilter.replace("!","!!").replace("%","!%").replace("_","!_");
			
			// and make it contain anything behind and after
			valToFilter = new StringBuilder("%").append(valToFilter).append("%").toString();
		}
		return valToFilter;
	}
	

	/** Wraps the field name in LOWER() for case-insensitive comparison in SQL queries. */
	protected String prepareFieldForSQL(String field) {
		return new StringBuilder("LOWER(").append(field).append(")").toString();
	}

	@Override
	public boolean isEmpty() {
		// An empty string counts as an empty filter in every mode, including ISNOT and
		// CONTAINSNOT.
		return filterString.isEmpty();
	}
}
