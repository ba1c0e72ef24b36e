/*
 * Builds SQL conditions that compare a column with one or two int values under a NumberFilterMode,
 * as literal SQL or as a prepared-statement fragment with bound values. The mode setter keeps the
 * nullable second number in step with the mode, so range modes always have one to bind and other
 * modes have none. getPreparedStatementWhereString and addPreparedStatementValues go together,
 * with values bound in the order the placeholders appear.
 */
package industries.doublehelix.conditionalfilter.filtertypes.flat;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class NumberFilter extends FlatFilter {

	private static final long serialVersionUID = 1L;

	private NumberFilterMode filterMode = null;

	private int firstFilterNumber = 0;
	private Integer secondFilterNumber = null;

	public NumberFilter(NumberFilterMode filterMode, String filterName, String filterRawName) {
		super(filterName, filterRawName);
		setFilterMode(filterMode);
	}

	public NumberFilter(String filterName, String filterRawName) {
		super(filterName, filterRawName);
		setFilterMode(NumberFilterMode.IS);
	}

	public NumberFilter(String filterName) {
		super(filterName);
		// by default filter mode is set to equals
		setFilterMode(NumberFilterMode.IS);
	}

	/**
	 * @return The filter number if NumberFilter is not between mode. getFirstNumber()
	 */
	public int getNumber() {
		return getFirstNumber();
	}

	public int getFirstNumber() {
		return firstFilterNumber;
	}

	public Integer getSecondNumber() {
		return secondFilterNumber;
	}

	public void setFirstNumber(int number) {
		firstFilterNumber = number;
	}

	public void setSecondNumber(int number) {
		secondFilterNumber = number;
	}

	public NumberFilterMode getFilterMode() {
		return filterMode;
	}

	/**
	 * Leaving BETWEEN or NOTBETWEEN nulls the second number, and entering either from a one-value
	 * mode sets it to 0. Moving between the two range modes keeps it.
	 */
	public void setFilterMode(NumberFilterMode filterMode) {
		boolean wasTwoNumberFilter = (this.filterMode != null) && (this.filterMode == NumberFilterMode.BETWEEN || this.filterMode == NumberFilterMode.NOTBETWEEN);
		boolean isTwoNumberedFilter = (filterMode == NumberFilterMode.BETWEEN || filterMode == NumberFilterMode.NOTBETWEEN);

		this.filterMode = filterMode;

		if (!isTwoNumberedFilter) {
			secondFilterNumber = null;
		} else if (!wasTwoNumberFilter) {
			secondFilterNumber = Integer.valueOf(0);
		}
	}

	/**
	 * Validation comes first, so a null second number in a range mode throws before the mode or
	 * the first number changes.
	 */
	public void setFilterConditions(NumberFilterMode filterMode, int firstNumber, Integer secondNumber) {
		boolean twoValuesFilter = (filterMode == NumberFilterMode.BETWEEN || filterMode == NumberFilterMode.NOTBETWEEN);
		if (twoValuesFilter) {
			if (secondNumber == null) {
				throw new NullPointerException("Second number cannot be null if filtermode is (not)between");
			}
		}

		this.setFilterMode(filterMode);
		this.setFirstNumber(firstNumber);
		if (twoValuesFilter) {
			this.setSecondNumber(secondNumber);
		}
	}

	public enum NumberFilterMode {
		IS("is"), ISNOT("is not"), LESSTHAN("is less than"), MORETHAN("is more than"), BETWEEN("is between"), NOTBETWEEN("is not between");

		private String name;

		private NumberFilterMode(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Matches on the display text, not the constant name: "is less than" gives LESSTHAN, while
		 * any other text, including "LESSTHAN", gives null.
		 */
		public static NumberFilterMode fromString(String name) {
			for (NumberFilterMode nfmode : NumberFilterMode.values()) {
				if (nfmode.toString().equals(name)) {
					return nfmode;
				}
			}

			return null;
		}

	}

	@Override
	public String toString() {
		String field = getRealFilterField(false);
		StringBuffer buf = new StringBuffer();

		buf.append(field).append(" ").append(filterMode.toString()).append(" ");
		buf.append(getFirstNumber());

		if (filterMode == NumberFilterMode.BETWEEN || filterMode == NumberFilterMode.NOTBETWEEN) {
			buf.append(" and ").append(getSecondNumber());
		}

		return buf.toString();
	}

	@Override
	public String getSqlWhere() {
		String field = getRealFilterField(true);
		StringBuffer buf = new StringBuffer();
		buf.append(field);

		// Numbers are written straight into the SQL text as decimal ints; NOTBETWEEN falls through
		// to BETWEEN, adding " not " before the shared range text.
		switch (filterMode) {
		case IS:
			buf.append(" = ").append(firstFilterNumber);
			break;
		case ISNOT:
			buf.append(" != ").append(firstFilterNumber);
			break;
		case LESSTHAN:
			buf.append(" < ").append(firstFilterNumber);
			break;
		case MORETHAN:
			buf.append(" > ").append(firstFilterNumber);
			break;
		case NOTBETWEEN:
			buf.append(" not ");
		case BETWEEN:
			buf.append(" between ");
			buf.append(firstFilterNumber).append(" AND ").append(secondFilterNumber);
			break;
		default:
			break;
		}
		return buf.toString();
	}

	@Override
	public String getPreparedStatementWhereString() {
		if (filterRawName == null && filterName == null) {
			throw new IllegalArgumentException("filtername not set");
		}

		// As in DateTimeFilter, the raw name wins over the display name for the column.
		String field = (filterRawName == null) ? filterName : filterRawName;
		StringBuffer buf = new StringBuffer();
		buf.append(field);

		switch (filterMode) {
		case IS:
			buf.append(" = ?");
			break;
		case ISNOT:
			buf.append(" != ?");
			break;
		case LESSTHAN:
			buf.append(" < ?");
			break;
		case MORETHAN:
			buf.append(" > ?");
			break;
		case NOTBETWEEN:
			buf.append(" not ");
		case BETWEEN:
			buf.append(" between ? AND ?");
			break;
		default:
			break;
		}
		return buf.toString();
	}

	@Override
	public int addPreparedStatementValues(PreparedStatement ps, int currentIndex) throws SQLException {
		ps.setInt(currentIndex, firstFilterNumber);
		switch (filterMode) {
		case BETWEEN:
		case NOTBETWEEN:
			ps.setInt(currentIndex + 1, secondFilterNumber);
			currentIndex = currentIndex + 2;
			break;
		default:
			currentIndex = currentIndex + 1;
			break;
		}
		return currentIndex;
	}

	/**
	 * Empty means the first number is 0 and the second is null or 0, whatever the mode, so "is 0"
	 * and "between 0 and 0" both report empty.
	 */
	@Override
	public boolean isEmpty() {

		if (firstFilterNumber == 0 && (secondFilterNumber == null || secondFilterNumber.intValue() == 0)) {
			return true;
		}
		return false;
	}

}
