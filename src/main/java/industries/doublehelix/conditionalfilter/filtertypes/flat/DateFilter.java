/*
 * Restricts a date column to one calendar day, to a range of days, or to times before or after a
 * day, in six modes shown as readable labels. Dates are held as LocalDate and widened to whole-day
 * LocalDateTime bounds by getDateAreaForSqlAsLocalDateTime. Both the literal SQL form and the
 * prepared-statement binding use those bounds. Per mode, the placeholder string and the bound
 * values must stay in step: two values for IS, ISNOT and the between modes, and one for BEFORE and
 * AFTER.
 */
package industries.doublehelix.conditionalfilter.filtertypes.flat;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.Map;

public class DateFilter extends FlatFilter {
	
	private static final long serialVersionUID = 1L;
	
	public enum DateFilterMode {
		IS("is"),
		ISNOT("is not"),
		BEFORE("is before"),
		AFTER("is after"),
		BETWEEN("is between"),
		NOTBETWEEN("is not between");
		
		private String name;
		
		DateFilterMode(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() { return name; }
		 
		/**
		 * Matches the display label, such as "is before", not the constant name, and an unknown
		 * label gives null.
		 */
		public static DateFilterMode fromString(String name) {
			for (DateFilterMode dfmode : DateFilterMode.values() ) {
				if (dfmode.toString().equals(name)) {
					return dfmode;
				}
			}
			return null;
		}
	}
	
	private DateFilterMode filterMode = null;

	// used for setting initial value
	private LocalDate nowDateAtInstantiation = LocalDate.now();
	
	// as there can be 1 or 2 dates depending 
	// on filter mode ( IS, ISNOT, BEFORE, AFTER = 1 Date
	// BETWEEN, NOTBETWEEN = 2 dates ) we have two dates here
	private LocalDate firstFilterDate = nowDateAtInstantiation;  
	/**
	 * Non-null only while the mode is BETWEEN or NOTBETWEEN, because setFilterMode clears it or
	 * seeds it on each mode change.
	 */
	private LocalDate secondFilterDate = null;
	
	
	public DateFilter(DateFilterMode filterMode, String filterName, String filterRawName) {
		super(filterName, filterRawName);
		// Field initialisers have already run at this point, so a between mode passed here gets
		// the creation day as its second date.
		setFilterMode(filterMode);
		
	}
	
	public DateFilter(String filterName, String filterRawName) {
		super(filterName, filterRawName);
		setFilterMode(DateFilterMode.IS);
	}

	
	public DateFilter(String filterName) {
		super(filterName);
		setFilterMode(DateFilterMode.IS);
	}

	public LocalDate getDate() {
		return getFirstDate();
	}
	public LocalDate getFirstDate() {
		return firstFilterDate;
	}
	
	public LocalDate getSecondDate() {
		return secondFilterDate;
	}

	public void setFirstDate(LocalDate date) {
		firstFilterDate = date;
	}

	public void setSecondDate(LocalDate date) {
		secondFilterDate = date;
	}

	public DateFilterMode getFilterMode() {
		return filterMode;
	}

	public void setFilterMode(DateFilterMode filterMode) {
		
		// Reads the previous mode before it is overwritten, because that decides whether an
		// existing second date is kept.
		boolean wasTwoDateFilter = filterMode == null 
				? false 
				: ( this.filterMode == DateFilterMode.BETWEEN 
				|| this.filterMode == DateFilterMode.NOTBETWEEN
				);
				
		boolean isTwoDateFilter = filterMode == DateFilterMode.BETWEEN 
			|| filterMode == DateFilterMode.NOTBETWEEN;
		
		this.filterMode = filterMode;
		
		// Switching from BETWEEN to NOTBETWEEN keeps the second date. Switching from IS to BETWEEN
		// resets it to the creation day. Switching to any one-date mode drops it.
		if (!isTwoDateFilter) {
			// filtermode has no second date, make sure its null
			secondFilterDate = null; 
		} else if (!wasTwoDateFilter) {
			// mode had no second date but now has
			// so set it to initial value
			secondFilterDate = nowDateAtInstantiation;
		}
		
		
	}
	
	public void setFilterConditions(DateFilterMode filterMode, LocalDate firstDate, LocalDate secondDate) {
		boolean twoValuesFilter = filterMode == DateFilterMode.BETWEEN 
				|| filterMode == DateFilterMode.NOTBETWEEN;
		
		// The check runs before any field changes, so a rejected call leaves the filter as it was.
		if (twoValuesFilter && secondDate == null) {
			throw new NullPointerException("Second date cannot be null if filtermode is (not)between");
		}
		
		setFilterMode(filterMode);
		setFirstDate(firstDate);
		// For one-date modes, secondDate is ignored, since setFilterMode has already cleared the
		// field.
		if (twoValuesFilter) {
			setSecondDate(secondDate);
		}
	}
	
	@Override
	public String toString() {
		String field = getRealFilterField(false);
		StringBuffer buf = new StringBuffer();
		buf.append(field)
		.append(" ").append( filterMode.toString() ).append(" ")
		.append( getFirstDate() );
		if (filterMode == DateFilterMode.BETWEEN 
				|| filterMode == DateFilterMode.NOTBETWEEN
				) {
			buf.append(" and ").append( getSecondDate() );
		}
		return buf.toString();
	}
	
	@Override
	public String getSqlWhere() {
		String field = getRealFilterField(true);
		StringBuffer buf = new StringBuffer();
		buf.append(field);
		
		Map.Entry<String, String> dates = getDateAreaForSqlAsString();			
		String firstDate = dates.getKey();
		String secondDate = dates.getValue();
		
		// IS and ISNOT are written as ranges over the whole day, because the bounds run from
		// 00:00:00 to 23:59:59 of the same day.
		switch (filterMode) {
			case IS:
			case ISNOT:
			case BETWEEN:
			case NOTBETWEEN:
				if (filterMode == DateFilterMode.ISNOT 
						|| filterMode == DateFilterMode.NOTBETWEEN) {
					buf.append(" not ");
				}			
				buf.append(" between '");
				buf.append( firstDate ).append("' AND '");
				buf.append( secondDate ).append("'");
			break;
			
			case BEFORE:
				buf.append(" < '").append( firstDate ).append("'");
			break;
			
			case AFTER:
				// For AFTER both bounds fall on the same day, so the upper bound is used and the
				// value must lie past 23:59:59 of that day. BEFORE instead uses 00:00:00 of its
				// day.
				buf.append(" > '").append( secondDate ).append("'");
			break;
			
			default:
			break;
		}
		
		return buf.toString();
	}
	
	/**
	 * Return sorted dates for upper date area in Entry<String, String>
	 * with formatting "yyyy-MM-dd HH:mm:ss"
	 * Key = lower date
	 * Value = upper date
	 * @return
	 */
	public Map.Entry<String, String> getDateAreaForSqlAsString() {
		Map.Entry<LocalDateTime, LocalDateTime> dates = getDateAreaForSqlAsLocalDateTime();
		
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		
		String firstDate = dates.getKey().format(dtf);
		String secondDate = dates.getValue().format(dtf);
		
		return new AbstractMap.SimpleEntry<>(firstDate, secondDate);
	}
	
	/**
	 * Returns sorted date areas as pair of LocalDateTime, so they can be
	 * used in preparedstatements
	 * Key = lower date
	 * Value = upper date
	 * @return
	 */
	public Map.Entry<LocalDateTime, LocalDateTime> getDateAreaForSqlAsLocalDateTime() {
		LocalDate fromDate = getFirstDate();
		LocalDate toDate = getSecondDate();
		
		// One-date modes collapse the range onto the first date, which yields that day's start and
		// end.
		if (filterMode != DateFilterMode.BETWEEN 
				&& filterMode != DateFilterMode.NOTBETWEEN) {
			toDate = fromDate;
		}
		
		// Reversed dates are swapped, so a first date of day D+3 and a second date of day D yield
		// D 00:00:00 to D+3 23:59:59.
		if (fromDate.isAfter(toDate)) {
			LocalDate temp = fromDate;
			fromDate = toDate;
			toDate = temp;
		}
		
		return new AbstractMap.SimpleEntry<>(fromDate.atStartOfDay(), toDate.atTime(23, 59, 59));
	}

	@Override
	public String getPreparedStatementWhereString() {
		// getSqlWhere falls back to "unnamed" when no name is set, but this form rejects a filter
		// that has neither name.
		if (filterRawName == null && filterName == null) {
			throw new IllegalArgumentException("filtername not set");
		}
		String field = filterRawName == null ? filterName : filterRawName;
		
		StringBuffer buf = new StringBuffer();
		buf.append(field);
		
		switch (filterMode) {
			case IS:
			case ISNOT:
			case BETWEEN:
			case NOTBETWEEN:

				if ( filterMode == DateFilterMode.ISNOT 
						|| filterMode == DateFilterMode.NOTBETWEEN) {
					buf.append(" not ");
				}			
				buf.append(" between ? AND ?");
			break;
			
			case BEFORE:
				buf.append(" < ?");
			break;
			
			case AFTER:
				buf.append(" > ?");
			break;
			
			default:
			break;
		}
		
		return buf.toString();
	}
	
	@Override
	public int addPreparedStatementValues(PreparedStatement ps, int startIndex) throws SQLException {
		int currentIndex = startIndex;
		
		Map.Entry<LocalDateTime, LocalDateTime> dates = getDateAreaForSqlAsLocalDateTime();
		LocalDateTime firstDate = dates.getKey();
		LocalDateTime secondDate = dates.getValue();
		
		switch (filterMode) {
			case IS:
			case ISNOT:
			case BETWEEN:
			case NOTBETWEEN:
				// Values are bound in the same order as the placeholders that
				// getPreparedStatementWhereString writes for this mode. A between filter starting
				// at index 3 fills 3 and 4 and returns 5.
				ps.setObject(currentIndex, firstDate);
				ps.setObject(currentIndex+1, secondDate);
				currentIndex += 2;
			break;
			
			case BEFORE:
				ps.setObject(currentIndex, firstDate);
				++currentIndex;
			break;
			
			case AFTER:
				ps.setObject(currentIndex, secondDate);
				++currentIndex;
			break;
			
			default:
			break;
		}
		
		return currentIndex;
	}
	
	
	/**
	 * Compares against the stored creation day rather than today, so an untouched filter stays
	 * empty on later days. The mode is not considered.
	 */
	@Override
	public boolean isEmpty() {
		//check if dates are empty
		if (firstFilterDate.equals(nowDateAtInstantiation)
				&& ( secondFilterDate == null || secondFilterDate.equals(nowDateAtInstantiation) ) ) {
			return true;
		}
		return false;
	}

}
