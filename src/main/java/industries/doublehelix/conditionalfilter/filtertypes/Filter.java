package industries.doublehelix.conditionalfilter.filtertypes;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base of the filter tree. Each filter renders itself twice: as literal SQL and as a "?" template
 * whose values are bound afterwards in the same left-to-right order.
 */
public abstract class Filter implements Serializable, Cloneable {
	
	private static final long serialVersionUID = 1L;
	
	protected String filterName = "";
	protected String filterRawName = "";

	protected Filter(String fieldName, String fieldRawName) {
		filterName = fieldName;
		filterRawName = fieldRawName;
	}
	
	protected Filter(String fieldName) {
		filterName = fieldName;
		filterRawName = null;
	}
	
	public String getFieldName() {
		return filterName;
	}
	
	public void setFieldName(String fieldName) {
		filterName = fieldName;
	}
	
	public String getFieldRawName() {
		return filterRawName;
	}
	
	public void setFieldRawName(String fieldRawName) {
		filterRawName = fieldRawName;
	}

	/**
	 * Returns this filter as a SQL where-filter for usage in an SQL statement
	 * @return String
	 */
	public abstract String getSqlWhere();
	
	/**
	 * Returns where statement as in an PreparedStatement 
	 * with parameter signs "?" instead of concrete filter contents
	 * Concrete values will be added later via method
	 * {@link addPreparedStatementValues()}
	 * @return SQL query string
	 */
	public abstract String getPreparedStatementWhereString();
	
	/**
	 * Adds the filter values to existent PreparedStatement at given start index
	 * @param ps
	 * @param startIndex
	 * @return next free parameter index after the added values
	 * @throws SQLException
	 */
	public abstract int addPreparedStatementValues(PreparedStatement ps, int startIndex) throws SQLException;
	
	/**
	 * Adds the filter values to existent PreparedStatement at index 1
	 * @param ps
	 * @return next free parameter index after the added values
	 * @throws SQLException
	 */
	public int addPreparedStatementValues(PreparedStatement ps) throws SQLException {
		// JDBC parameter indexes start at 1, so a standalone filter binds from the first
		// placeholder.
		return addPreparedStatementValues(ps, 1);
	}
	
	/**
	 * returns a field name. Depends on flag,
	 * if look is suitable for SQL- or Display-Purposes
	 * @return
	 */
	public String getRealFilterField(boolean isSql) {
		final String f;
		if(isSql) {
			// SQL prefers the raw column name and display prefers the readable name; each side
			// falls back to the other, then to a fixed placeholder when both are null.
			f = filterRawName == null ? (filterName == null ? "unnamed" : filterName) : filterRawName;
		} else {
			f = filterName == null ? (filterRawName == null ? "Unnamed Filter" : filterRawName) : filterName;
		}
		return f;
	}
	
	/**
	 * Return true if filter is filtering its whole realm and therefore equal
	 * to a filter removal
	 * ex: a datefilter ranging from its instantiation date to the current date
	 * @return
	 */
	public abstract boolean isEmpty();
	
	@Override
	public boolean equals(final Object obj) {
		if (obj == null)
			return false;

		if (obj == this)
			return true;

		// Exact class match, so a MasterFilter never equals a ContainerFilter with the same
		// content.
		if ( obj.getClass() != this.getClass() )
			return false;

		// Equality is by rendered text, so two filters with equal toString output count as equal
		// even with different raw field names; hashCode follows the same text.
		String otherObjAsString = obj.toString();
		return (otherObjAsString.equals(this.toString()));
	}
	
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
	

	
	@Override
	public Object clone() {
		try {
			// Shallow copy: a cloned ContainerFilter shares its subFilters list with the original.
			return super.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only reached if super.clone failed; callers then get null.
		return null;
	}
	
	
	
	
}
