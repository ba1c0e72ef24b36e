/*
 * Maps rows of the FOLDERS table to Folder objects and can delete a folder that is not a system
 * folder. Every lookup goes through getFoldersByExtendedStatement, which appends an optional WHERE
 * clause and gathers the rows into a TreeSet. The set is ordered by compareTo, by name and then by
 * id.
 */
package industries.doublehelix.furrynotemanager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeSet;

public class Folder implements Comparable<Folder>{
	
	/**
	 * Stays -1 until it is set from a FOLDERID column or by setFolderId.
	 */
	private int folderId = -1;
	private String name = "";
	private boolean isSystemFolder = false;
	
	public Folder(){
		
	}
	
	public Folder(String name, boolean isSystemFolder){
		this.name = name;
		this.isSystemFolder = isSystemFolder;
	}
	
	/**
	 * Returns the lowest folder in name order among those with this id. TreeSet.first throws
	 * NoSuchElementException when no row matches.
	 */
	public static Folder getFolder(int folderId) throws SQLException{
		TreeSet<Folder> folders = 
				Folder.getFoldersByExtendedStatement("FOLDERID=" + folderId);
		
		return folders.first();
	}
	
	public static TreeSet<Folder> getAllFolders() throws SQLException{

		return Folder.getFoldersByExtendedStatement(null);
	}
	
	/**
	 * The clause is added to the SQL text as it stands. A null or empty clause selects all
	 * folders. Rows with the same name and FOLDERID compare equal, so the set keeps only one of
	 * them.
	 */
	public static TreeSet<Folder> getFoldersByExtendedStatement(String where) 
			throws SQLException{

		String wherePart = "";
				
		if(where != null && !where.isEmpty()){
			wherePart = " WHERE " + where;
		}
		
		TreeSet<Folder> folders = new TreeSet<>();
		
		try(Statement s = DBTools.getInstance().getConnection().createStatement()){
			try(ResultSet rs = 
					s.executeQuery("SELECT * FROM FOLDERS" + wherePart)){
				
				while (rs.next()){
					Folder f = new Folder(
							rs.getString("NAME"), 
							rs.getBoolean("SYSTEMFOLDER"));
					
					f.folderId = rs.getInt("FOLDERID");
					folders.add(f);
				}
			}
		}
		
		return folders;
	}
	
	/**
	 * Selects folders that hold at least one note in NOTES whose USERID is this user's id.
	 */
	public static TreeSet<Folder> getFoldersFromUser(User user) 
			throws SQLException{
		
		return Folder.getFoldersByExtendedStatement(
				"FOLDERID IN ("
				+ "SELECT DISTINCT FOLDERID FROM NOTES WHERE USERID="
						+ user.getUserId()
				+ ")");
	}
	
	/**
	 * Silently does nothing for system folders; otherwise deletes by folderId only, ignoring name.
	 */
	public void removeFromDB() throws SQLException{
		
		if(isSystemFolder()){
			return;
		}
		
		try(Statement s = DBTools.getInstance().getConnection().createStatement()){

			s.executeUpdate("DELETE FROM FOLDERS WHERE FOLDERID=" + folderId);
		}
	}
	
	public int getFolderId() {
		return folderId;
	}

	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSystemFolder() {
		return isSystemFolder;
	}

	public void setSystemFolder(boolean isSystemFolder) {
		this.isSystemFolder = isSystemFolder;
	}

	@Override
	public int compareTo(Folder o) {
		if(o.name.equals(name)){
			return Integer.compare(folderId, o.folderId);
		}
		
		return name.compareTo(o.name);
	}

	@Override
	public boolean equals(Object obj) {
		
		if(obj == null){
			return false;
		}
		
		if(!(obj instanceof Folder)){
			return false;
		}
		
		Folder folder = (Folder) obj;
		
		if(folderId == folder.folderId
				&& name.equals(folder.name)
				&& isSystemFolder == folder.isSystemFolder){
			return true;
		}
		
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
