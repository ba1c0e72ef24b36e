/*
 * Builds SQL conditions that compare a column with one or two LocalDateTime values under a
 * DateFilterMode, either as literal SQL text or as a prepared-statement fragment with bound
 * values. The mode setter keeps the second date in step with the mode. Both SQL paths first shift
 * the dates from the system default zone into an optional target zone.
 * getPreparedStatementWhereString and addPreparedStatementValues go together, since the second
 * binds as many values as the first emits placeholders.
 */
package industries.doublehelix.conditionalfilter.filtertypes.flat;

import industries.doublehelix.conditionalfilter.filtertypes.flat.DateFilter.DateFilterMode;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class DateTimeFilter extends FlatFilter {

	private static final long serialVersionUID = 1L;

	protected DateFilterMode filterMode = null;
	/**
	 * Captured once per instance, this seeds both dates and is the reference isEmpty compares
	 * against, so the filter counts as unchanged until a date differs from this moment.
	 */
	private LocalDateTime nowDateAtInstantiation = LocalDateTime.now();
	private LocalDateTime firstFilterDate = nowDateAtInstantiation;
	private LocalDateTime secondFilterDate = null;
	private ZoneId zoneId = null;

	public DateTimeFilter(DateFilterMode filterMode, String filterName, String filterRawName) {
		super(filterName, filterRawName);
		setFilterMode(filterMode);
	}

	public DateTimeFilter(String filterName, String filterRawName) {
		super(filterName, filterRawName);
		setFilterMode(DateFilterMode.IS);
	}

	public DateTimeFilter(String filterName) {
		super(filterName);
		// by default filter mode is set to equals
		setFilterMode(DateFilterMode.IS);
	}

	public LocalDateTime getDateTime() {
		return getFirstDateTime();
	}

	public LocalDateTime getFirstDateTime() {
		return firstFilterDate;
	}

	public LocalDateTime getSecondDateTime() {
		return secondFilterDate;
	}

	public void setFirstDateTime(LocalDateTime date) {
		firstFilterDate = date;
	}

	public void setSecondDateTime(LocalDateTime date) {
		secondFilterDate = date;
	}

	public DateFilterMode getFilterMode() {
		return filterMode;
	}

	/**
	 * Leaving a two-date mode clears the second date, and entering one from a one-date mode seeds
	 * it with the instantiation time. Switching between BETWEEN and NOTBETWEEN keeps it, so IS to
	 * BETWEEN gives a second date equal to the instantiation time, and BETWEEN to AFTER gives
	 * null.
	 */
	public void setFilterMode(DateFilterMode filterMode) {
		boolean wasTwoDateFilter = (this.filterMode != null) && (this.filterMode == DateFilterMode.BETWEEN || this.filterMode == DateFilterMode.NOTBETWEEN);
		boolean isTwoDateFilter = (filterMode == DateFilterMode.BETWEEN || filterMode == DateFilterMode.NOTBETWEEN);

		this.filterMode = filterMode;

		if (!isTwoDateFilter) {
			secondFilterDate = null;
		} else if (!wasTwoDateFilter) {
			secondFilterDate = nowDateAtInstantiation;
		}
	}

	/**
	 * The second date is checked before any field changes, so a rejected call leaves the filter
	 * untouched; in one-date modes secondDate is ignored and the second date stays null.
	 */
	public void setFilterConditions(DateFilterMode filterMode, LocalDateTime firstDate, LocalDateTime secondDate) {
		boolean twoValuesFilter = (filterMode == DateFilterMode.BETWEEN || filterMode == DateFilterMode.NOTBETWEEN);
		if (twoValuesFilter) {
			if (secondDate == null) {
				throw new NullPointerException("Second date cannot be null if filtermode is (not)between");
			}
		}

		this.setFilterMode(filterMode);
		this.setFirstDateTime(firstDate);
		if (twoValuesFilter) {
			this.setSecondDateTime(secondDate);
		}
	}

	/**
	 * Timezone the filter dates are converted into (from the system default timezone) when building SQL. If not set, the dates are used
	 * unconverted.
	 * 
	 * @param zoneId
	 */
	public void setTimezoneToUseForSql(ZoneId zoneId) {
		this.zoneId = zoneId;
	}

	public ZoneId getTimezoneToUseForSql() {
		return this.zoneId;
	}

	public LocalDateTime getFirstDateAfterTimezoneConversion(ZoneId zoneToUse) {
		return convertLocalDateBetweenTimezones(getFirstDateTime(), ZoneId.systemDefault(), zoneToUse);
	}

	public LocalDateTime getSecondDateAfterTimezoneConversion(ZoneId zoneToUse) {
		return convertLocalDateBetweenTimezones(getSecondDateTime(), ZoneId.systemDefault(), zoneToUse);
	}

	/**
	 * Reads the wall-clock time as belonging to from and returns the wall-clock time of the same
	 * instant in to, so 10:00 with from at UTC+0 and to at UTC+1 gives 11:00. A null date gives
	 * null, and a null zone returns the date as given.
	 */
	public LocalDateTime convertLocalDateBetweenTimezones(LocalDateTime date, ZoneId from, ZoneId to) {

		if (date == null) {
			return null;
		}

		if (from == null || to == null) {
			return date;
		}

		ZonedDateTime zonedDate = date.atZone(from);
		zonedDate = zonedDate.withZoneSameInstant(to);

		return zonedDate.toLocalDateTime();
	}

	@Override
	public String toString() {
		String field = getRealFilterField(false);
		StringBuffer buf = new StringBuffer();

		buf.append(field).append(" ").append(filterMode.toString()).append(" ");
		buf.append(getFirstDateTime());

		if (filterMode == DateFilterMode.BETWEEN || filterMode == DateFilterMode.NOTBETWEEN) {
			buf.append(" and ").append(getSecondDateTime());
		}

		return buf.toString();
	}

	@Override
	public String getSqlWhere() {
		String field = getRealFilterField(true);
		StringBuffer buf = new StringBuffer();
		buf.append(field);

		// With no target zone set, the stored dates are formatted unconverted; the pattern stops
		// at seconds, so fractions of a second are left out of the literals.
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

		String firstDate = getFirstDateAfterTimezoneConversion(this.zoneId).format(dtf);
		String secondDate = null;
		if (getSecondDateTime() != null) {
			secondDate = getSecondDateAfterTimezoneConversion(this.zoneId).format(dtf);
		}

		switch (filterMode) {
		case IS:
			buf.append(" = '").append(firstDate).append("'");
			break;
		case ISNOT:
			buf.append(" != '").append(firstDate).append("'");
			break;
		case BEFORE:
			buf.append(" < '").append(firstDate).append("'");
			break;
		case AFTER:
			buf.append(" > '").append(firstDate).append("'");
			break;
		// NOTBETWEEN falls through into BETWEEN so both share the range text, with " not "
		// prefixed for the negated form.
		case NOTBETWEEN:
			buf.append(" not ");
		case BETWEEN:
			buf.append(" between '");
			buf.append(firstDate).append("' AND '");
			buf.append(secondDate).append("'");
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

		// The raw name, when present, takes precedence over the display name as the column in the
		// placeholder form.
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
		case BEFORE:
			buf.append(" < ?");
			break;
		case AFTER:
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
		LocalDateTime convertedFirstDate = getFirstDateAfterTimezoneConversion(this.zoneId);
		LocalDateTime convertedSecondDate = getSecondDateAfterTimezoneConversion(this.zoneId);

		ps.setObject(currentIndex, convertedFirstDate);
		switch (filterMode) {
		case BETWEEN:
		case NOTBETWEEN:
			ps.setObject(currentIndex + 1, convertedSecondDate);
			currentIndex = currentIndex + 2;
			break;
		default:
			currentIndex = currentIndex + 1;
			break;
		}
		return currentIndex;
	}

	@Override
	public boolean isEmpty() {
		// unchanged filter: dates are still the instantiation time (or no second date)
		if (firstFilterDate.equals(nowDateAtInstantiation) && (secondFilterDate == null || secondFilterDate.equals(nowDateAtInstantiation))) {
			return true;
		}
		return false;
	}

}
