package industries.doublehelix.conditionalfilter.filtertypes.container;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/*
 * master filter is a container filter that can appear only
 * as a free floating filter, and cannot be added as a sub filter
 * to containerfilters
 */
public class MasterFilter extends ContainerFilter { 

	private static final long serialVersionUID = 1L;
	
	private boolean isActive = true;
	
	public MasterFilter(ContainerType type) {
		super(type);
	}
	
	public MasterFilter(ContainerType type, boolean isActive) {
		this(type);
		this.isActive = isActive;
	}
	
	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean active) {
		this.isActive = active;
	}
	

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		if (!isActive) {
			buf.append("Inactive master filter: ");
		}
		buf.append(super.toString());
		return buf.toString();
	}
	
	/**
	 * If master filter is not active, generated Sql expression
	 * will not restrict any data, similar to the case where
	 * no master filters are present at all in the whole filter
	 */
	@Override
	public String getSqlWhere() {
		if (!isActive) {
			// Always-true condition, so the inactive master drops out of an enclosing AND or OR
			// without breaking the syntax.
			return "1 = 1";
		} else {
			return super.getSqlWhere();
		}
	}
	
	@Override
	public String getPreparedStatementWhereString() {
		if (!isActive) {
			return "1 = 1";
		} else {
			return super.getPreparedStatementWhereString();
		}
	}
	
	@Override
	public int addPreparedStatementValues(PreparedStatement ps, int startIndex) throws SQLException {
		if (!isActive) {
			// No placeholders were emitted, so no index is used.
			return startIndex;
		} else {
			return super.addPreparedStatementValues(ps, startIndex);
		}
	}
	
	/**
	 * Merges the master filters and returns a new master filter containing
	 * all the sub filters of its child master filters grouped in one master itself.
	 * 
	 * The new sub filters of the new master filter are grouped into ContainerFilters with
	 * the same filter type as the parent master filter. 
	 * 
	 * If one of the master filters is active, all inactive masters will be dropped.
	 * If all masters are inactive, none will be dropped.
	 * 
	 * ---------------
	 * Example:
	 * master 1: (type: all)
	 *  \_> containerfilter 1 type: all
	 *  \_> filter field 1
	 * master 2: (type: any)
	 *  \_> containerfilter 1 type: any
	 *  
	 * Becomes after merging:
	 * new master: 
	 *  \_> containerfilter 1 type: all
	 *  \_> containerfilter 2 type: any
	 *  
	 * @param mergeType container type of the new master filter
	 * @param filters master filters to merge into new master
	 * @return new Master filter with the filter of the old ones grouped by their parent filter types
	 */
	public static MasterFilter merge(ContainerType mergeType, MasterFilter... filters) {
		
		int activeCount = 0;
		
		// if any master is active, filter out inactive ones, else use all
		for (MasterFilter filter : filters) {
			if (filter.isActive()) {
				++activeCount;
			}
		}
		
		// When every input is inactive, all are kept and the result is itself inactive.
		boolean skipInactive = activeCount != 0;
		
		// The result is active only if at least one input was active.
		MasterFilter newMaster = new MasterFilter(mergeType, activeCount > 0);
		
		for (MasterFilter filter : filters) {
			
			if (filter.isActive() || !skipInactive) {
				// Each input's children are wrapped in a plain container of that input's type,
				// since a master may not be nested.
				ContainerFilter containerFilter = new ContainerFilter(filter.getType());
				// The wrapper shares the input's sub filter list instead of copying it.
				containerFilter.setSubFilters(filter.getSubFilters());
				newMaster.addFilter(containerFilter);
			}
			
		}
		
		return newMaster;
	}

	
	
}
