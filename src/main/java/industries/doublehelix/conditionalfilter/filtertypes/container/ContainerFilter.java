/*
 * Builds a node in a filter tree that joins its sub filters' conditions with AND (ALL), with OR
 * (ANY), or with a negated OR (NONE), and recurses into nested containers. The display text, the
 * literal SQL, the placeholder SQL and the parameter binding all walk subFilters in list order.
 * Because of that, the placeholders written by getPreparedStatementWhereString line up with the
 * values bound by addPreparedStatementValues. setSubFilters, addFilter and replaceFilter each
 * reject master filters.
 */
package industries.doublehelix.conditionalfilter.filtertypes.container;

import industries.doublehelix.conditionalfilter.filtertypes.Filter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

public class ContainerFilter extends Filter { 
 

	private static final long serialVersionUID = 1L;
	
	public static enum ContainerType {
		ANY ("any"),
		ALL ("all"),
		NONE ("none");
		
		private String name;
		
		ContainerType(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() { return name; }
		 
		/**
		 * Matches the lower-case label rather than the constant name, so "all" gives ALL while
		 * "ALL" gives null.
		 */
		public static ContainerType fromString(String name) {
			for (ContainerType ctype : ContainerType.values() ) {
				if (ctype.toString().equals(name)) {
					return ctype;
				}
			}
			return null;
		}
		
	}
	
	private ContainerType type = null;
	
	private ArrayList<Filter> subFilters = new ArrayList<>();
	
	public ContainerFilter(ContainerType type) {
		// A container has no field of its own, so both of its names stay null.
		super(null);
		this.type = type;
	}

	public ContainerType getType() {
		return type;
	}

	public void setType(ContainerType type) {
		this.type = type;
	}

	public ArrayList<Filter> getSubFilters() {
		return subFilters;
	}

	/**
	 * The passed list is stored as is, not copied, so later changes made through the caller's
	 * reference reach this filter without the master-filter check.
	 */
	public void setSubFilters(ArrayList<Filter> subFilters) {
		// we want no master filters in the subfilter list
		for (Filter filter : subFilters) {
			if (filter instanceof MasterFilter) {
				throw new IllegalArgumentException("New subfilters contain master filter(s) which cannot be set as a subfilter");
			}
		}
		
		this.subFilters = subFilters;
	}
	
	public void addFilter(Filter filter) {
		// we want no master filters in the subfilter list
		if (filter instanceof MasterFilter) {
			throw new IllegalArgumentException("Cannot set master filter as sub to any other filter");
		}
		subFilters.add(filter);
	}

	/**
	 * Removal uses Filter.equals, which compares toString text, so the first sub filter that
	 * renders the same text is removed, even when it is a different instance.
	 */
	public void removeFilter(Filter filter) {
		subFilters.remove(filter);
	}
	
	public void replaceFilter(Filter newFilter, Filter oldFilter) {
		// we want no master filters in the subfilter list
		if (newFilter instanceof MasterFilter) {
			throw new IllegalArgumentException("Cannot set master filter as sub to any other filter");
		}
		// Matching is by identity. If the same instance occurs several times, only the last
		// occurrence is replaced, and an oldFilter that is absent leaves the list unchanged.
		int index = -1;
		for (int i=0; i < subFilters.size(); ++i) {
			if (subFilters.get(i) == oldFilter) {
				index = i;
			}
		}
		if (index == -1)
			return;
		subFilters.set(index, newFilter);
	}
	
	
	@Override
	public String toString() {
		ArrayList<String> subToString = new ArrayList<>();
		for (int i=0; i<subFilters.size(); ++i) {
			// Nested container text is split into lines so that each line gets its own '>' prefix
			// below. An inner "Match all of the following:\n>a" shows as ">Match all of the
			// following:" and ">>a", one '>' per nesting level.
			if (subFilters.get(i) instanceof ContainerFilter) {
				String s = subFilters.get(i).toString();
				subToString.addAll ( Arrays.asList(s.split("\\r?\\n")) );
			} else {
				subToString.add( subFilters.get(i).toString() ); 
			}
		}
		StringBuffer buf = new StringBuffer();
		buf.append("Match ").append(type.toString()).append(" of the following:");
		for(String line : subToString) {
			buf.append("\n>");
			buf.append(line);
		}
		return buf.toString();
	}
	
	@Override
	public String getSqlWhere() {
		// NONE joins with OR and negates the group, so children a and b give "NOT (a OR b)". An
		// empty NONE gives "NOT (1 = 0)", which is true.
		String bindingString = type == ContainerType.ALL ? " AND " : " OR "; 

		StringBuffer buf = new StringBuffer();
		if (type == ContainerType.NONE) {
			buf.append("NOT ");
		}
		buf.append("(");
		// With no sub filters the group holds the empty join: true for AND, false for OR.
		if (subFilters.isEmpty()) {
			buf.append(type == ContainerType.ALL ? "1 = 1" : "1 = 0");
		}
		for (int i=0; i<subFilters.size(); ++i) {
			Filter f = subFilters.get(i);
				buf.append( f.getSqlWhere() );
			if (i < subFilters.size()-1) {
				buf.append( bindingString );
			}
		}
		buf.append(")");
		return buf.toString();
	}
	
	@Override
	public String getPreparedStatementWhereString() {
		String bindingString = type == ContainerType.ALL ? " AND " : " OR "; 

		StringBuffer buf = new StringBuffer();
		if (type == ContainerType.NONE) {
			buf.append("NOT ");
		}
		buf.append("(");
		if (subFilters.isEmpty()) {
			buf.append(type == ContainerType.ALL ? "1 = 1" : "1 = 0");
		}
		for (int i=0; i<subFilters.size(); ++i) {
			Filter f = subFilters.get(i);
				buf.append( f.getPreparedStatementWhereString() );
			if (i < subFilters.size()-1) {
				buf.append( bindingString );
			}
		}
		buf.append(")");
		return buf.toString();
	}
	
	/**
	 * Each child returns its next free index, which becomes the start index of the next child. A
	 * date IS filter followed by a BEFORE filter, starting at 1, binds indices 1-2 and 3 and
	 * returns 4.
	 */
	@Override
	public int addPreparedStatementValues(PreparedStatement ps, int startIndex) throws SQLException {
		int idx = startIndex;
		
		for (int i=0; i<subFilters.size(); ++i) {
			Filter f = subFilters.get(i);
				idx = f.addPreparedStatementValues(ps, idx);
		}
		
		return idx;
	}
	
	/**
	 * Only the number of children is checked, not whether the children themselves are empty.
	 */
	@Override
	public boolean isEmpty() {
		return subFilters.isEmpty();
	}
	
	/**
	 * Returns the number of sub filters this container has, counted recursively.
	 * So subfilters is >= subfilters in List of this ContainerFilter
	 * @return
	 */
	public int getSize() {
		return getSizeOfFilterTree(this);
	}
	public int getNumberOfContainedFilters() {
		return getSize();
	}
	
	/**
	 * Returns number of filters contained in a filter tree.
	 * May be greater than getSubFilters().size() if one or more of the
	 * sub filters themselves are ContainerFilters.
	 * @param parent
	 * @return
	 */
	private int getSizeOfFilterTree(ContainerFilter parent) {
		// Each child counts once, and a nested container also adds its own subtree, so [a,
		// container[b, c]] gives 1 + (1 + 2) = 4.
		int size = 0;
		for (Filter filter : parent.getSubFilters()) {
			++size;
			if (filter instanceof ContainerFilter) {
				size += getSizeOfFilterTree( (ContainerFilter)filter );
			}
		}
		return size;
	}

}
