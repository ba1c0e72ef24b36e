/*
 * Stores named filters in the FILTER table as Java-serialized MasterFilter bytes, keyed by NAME.
 * Saving and updating check the name and filter, trim the name, then write the serialized bytes.
 * Loading turns the bytes back into objects and treats any row that cannot be read, or that reads
 * as null, as broken; such rows are deleted with deleteFilter once the query has closed. All
 * methods share the single connection from DBTools.
 */
package industries.doublehelix.furrynotemanager;

import industries.doublehelix.conditionalfilter.filtertypes.container.MasterFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class Filters {
	
	/**
	 * Reserved name that saveFilter and updateFilter refuse, compared after trimming and ignoring
	 * case.
	 */
	public static String NO_FILTER_PLACEHOLDER = "(no filter)";
	
	/**
	 * Returns every readable filter in a TreeMap, so iteration runs in ascending name order. Rows
	 * whose bytes throw while being read or read as null are skipped and then deleted, so one
	 * broken row does not stop the rest from loading.
	 */
	public static Map<String, MasterFilter> getSavedFilters() throws SQLException{
		TreeSet<String> filtersToDelete = new TreeSet<String>();
		Map<String, MasterFilter> filters = new TreeMap<String, MasterFilter>();
	
		try(Statement s = DBTools.getInstance().getConnection().createStatement()){
			try(ResultSet rs = s.executeQuery("SELECT * FROM FILTER")){
				while(rs.next()){
					String name = rs.getString("NAME");
					MasterFilter filter = null;
					
					try{
						filter = (MasterFilter) deserializeObject(rs.getBytes("SERIALIZEDFILTER"));
					}catch(Exception ex){
						ex.printStackTrace();
						// Names are only collected here; deletion waits until the statement and
						// result set below are closed.
						filtersToDelete.add(name);
						continue;
					}
					
					if(filter == null){
						filtersToDelete.add(name);
						continue;
					}
					filters.put(name, filter);
				}
			}
		}
		
		// Unreadable filters are removed from the database
		if (!filtersToDelete.isEmpty()){
			for (String name : filtersToDelete){
				deleteFilter(name);
			}
		}
		return filters;
	}
	
	/**
	 * Goes through the rows matching the name and returns the first one that reads as a filter. It
	 * returns null when no row matches or none can be read. Rows that fail mark the name for
	 * deletion, but that deletion runs only when the loop ends without returning a filter.
	 */
	public static MasterFilter getSavedFilter(String name) throws SQLException{
	
		boolean delete = false;
	
		try(PreparedStatement ps = DBTools.getInstance().getConnection()
				.prepareStatement("SELECT * FROM FILTER WHERE NAME=?")){
			ps.setString(1, name);
			try(ResultSet rs = ps.executeQuery()){
				while(rs.next()){
					MasterFilter filter = null;
					
					try{
						filter = (MasterFilter) deserializeObject(rs.getBytes("SERIALIZEDFILTER"));
					}catch(Exception ex){
						ex.printStackTrace();
						delete = true;
						continue;
					}
					
					if(filter == null){
						delete = true;
						continue;
					}
					
					return filter;
				}
			}
		}
		
		if (delete){
			deleteFilter(name);
		}
		
		return null;
	}
	
	/**
	 * Removes every row with exactly this name; the name is not trimmed here, unlike in save and
	 * update.
	 */
	public static void deleteFilter(String name) throws SQLException{

		try(PreparedStatement ps = DBTools.getInstance().getConnection().prepareStatement(
				"DELETE FROM FILTER "
						+ "WHERE NAME = ?"
		)){
			
			ps.setString(1, name);
			ps.executeUpdate();
		}
	}
	
	/**
	 * Returns false without touching the database for a null or blank name, the placeholder name
	 * or a null or empty filter. Otherwise it inserts a new row under the trimmed name, so "  a "
	 * is stored as "a". Database errors are thrown rather than returned as false.
	 */
	public static boolean saveFilter(String name, MasterFilter filter) throws SQLException, IOException {

		if (name == null || name.trim().isEmpty()){
			System.err.println("Attempt to save filter with no name");
			return false;
		}
		
		if(name.trim().equalsIgnoreCase(NO_FILTER_PLACEHOLDER)){
			System.err.println("Attempt to save filter with name \"" + NO_FILTER_PLACEHOLDER + "\"");
			return false;
		}
		
		if(filter == null || filter.isEmpty()){
			System.err.println("Attempt to save empty filter");
			return false;
		}
		
		StringBuffer insert = new StringBuffer();
		insert.append("INSERT INTO FILTER (");
				insert.append("NAME, SERIALIZEDFILTER");
		insert.append(") VALUES (");
				insert.append("?,    ?");
		insert.append(")");
		
		try(PreparedStatement ps = DBTools.getInstance().getConnection()
				.prepareStatement(insert.toString())){

			ps.setString(1, name.trim());
			ps.setBytes(2, serializeObject(filter));

			ps.executeUpdate();
		}
		
		return true;
	}
	
	/**
	 * Applies the same checks as saveFilter, then replaces the bytes of the row whose NAME equals
	 * the trimmed name. It returns true even when no row had that name and nothing changed.
	 */
	public static boolean updateFilter(String name, MasterFilter filter) throws SQLException, IOException {
		if (name == null || name.trim().isEmpty()){
			System.err.println("Attempt to update filter with no name");
			return false;
		}
				
		if(name.trim().equalsIgnoreCase(NO_FILTER_PLACEHOLDER)){
			System.err.println("Attempt to update filter with name \"" + NO_FILTER_PLACEHOLDER + "\"");
			return false;
		}

		if(filter == null || filter.isEmpty()){
			System.err.println("Attempt to update empty filter");
			return false;
		}
		
		StringBuffer update = new StringBuffer();
		update.append("UPDATE FILTER ");
				update.append("SET SERIALIZEDFILTER = ? ");
		update.append("WHERE NAME=?");
		
		try(PreparedStatement ps = DBTools.getInstance().getConnection()
				.prepareStatement(update.toString())){
			ps.setBytes(1, serializeObject(filter));
			ps.setString(2, name.trim());
			ps.executeUpdate();
		}
		
		return true;
	}
	
	private static byte[] serializeObject(Object object) throws IOException{
		byte bytes[] = null;
		
		try(ByteArrayOutputStream bos = new ByteArrayOutputStream()){
			// The ObjectOutputStream is closed before toByteArray so its buffered bytes are
			// flushed into bos; reading bos inside this block could give incomplete data.
			try(ObjectOutputStream oos = new ObjectOutputStream(bos)){
				oos.writeObject(object);
			}
			bytes = bos.toByteArray();
		}
		
		return bytes;
	}
	
	/**
	 * Reverses serializeObject. Bytes that are not a valid stream throw IOException, and unknown
	 * classes throw ClassNotFoundException; a serialized null comes back as null, which callers
	 * treat as unreadable.
	 */
	private static Object deserializeObject(byte bytes[]) throws ClassNotFoundException, IOException{
		Object object = null;

		try(ByteArrayInputStream bis = new ByteArrayInputStream(bytes)){
			try(ObjectInputStream ois = new ObjectInputStream(bis)){
				object = ois.readObject();
			}
		}

		return object;
	}
	
}
