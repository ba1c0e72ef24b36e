/*
 * Abstract layer between Filter and the flat filter types that only passes the names to Filter's
 * constructors and adds no state.
 */
package industries.doublehelix.conditionalfilter.filtertypes.flat;

import industries.doublehelix.conditionalfilter.filtertypes.Filter;

public abstract class FlatFilter extends Filter {

	private static final long serialVersionUID = 1L;

	protected FlatFilter(String filterName, String filterRawName) {
		super(filterName, filterRawName);
	}

	protected FlatFilter(String filterName) {
		super(filterName);
	}

}
