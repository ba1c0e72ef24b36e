/*
 * Represents one account on a site, backed by the USERS table. The static loaders build a User
 * from each row and set userId from the USERID column. saveToDb first looks for an existing row
 * with the same site and name, updating its password or inserting a new row and reading it back to
 * learn the id. Results come back as TreeSets ordered by compareTo, by name and then by site id.
 */
package industries.doublehelix.furrynotemanager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeSet;

public class User implements Comparable<User> {
	/**
	 * -1 means the user has not yet been loaded or saved; the loaders and saveToDb replace it with
	 * the USERID column.
	 */
	private int userId = -1;
	private Site site = null;
	private String name = "";
	private String password = "";
	
	public User() {
		super();
	}
	
	/**
	 * Site.getSite resolves the id and may query, hence the SQLException.
	 */
	public User(int site, String name, String password) throws SQLException {
		this(Site.getSite(site), name, password);
	}

	/**
	 * Goes through the setters, so name and password arrive trimmed.
	 */
	public User(Site site, String name, String password) {
		super();
		this.setSite(site);
		this.setName(name);
		this.setPassword(password);
	}
	
	public static User getUser(int userId) throws SQLException {
		// The id is joined into the where clause, e.g. 7 gives "SELECT * FROM USERS WHERE
		// USERID=7".
		TreeSet<User> users =  getUsersByExtendedStatement("USERID=" + userId);
		return users.first();
	}
	
	public static TreeSet<User> getAllUsers() throws SQLException {
		return getUsersByExtendedStatement(null);
	}
	
	public static TreeSet<User> getAllUsersFromSite(Site s) throws SQLException {
		return getUsersByExtendedStatement("SITEID=" + s.getSiteId());
	}
	
	/**
	 * Gives null when either argument is null or no row matches; with several matches only the
	 * first is used.
	 */
	public static User getUser(Site site, String name) throws SQLException {
		if (name == null || site == null)
			return null;
		try (PreparedStatement ps = DBTools.getInstance().getConnection().prepareStatement("SELECT * FROM USERS WHERE SITEID=? AND NAME=?")) {
			ps.setInt(1, site.getSiteId());
			// Trimmed like setName trims, so a stored name and a lookup name compare equal.
			ps.setString(2, name.trim());
			
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					User user = new User(Site.getSite(rs.getInt("SITEID")), rs.getString("NAME"), rs.getString("PASSWORD"));
					// Set directly because every constructor leaves userId at -1.
					user.userId = rs.getInt("USERID");
					return user;
				}
			}
		}
		return null;
	}
	
	/**
	 * where is appended raw after " WHERE ", and null or empty loads every row. The TreeSet orders
	 * by compareTo, so rows with the same name and site id count as one entry.
	 */
	public static TreeSet<User> getUsersByExtendedStatement(String where) throws SQLException {
		String wherePart = "";
		if (where != null && !where.isEmpty())
			wherePart = " WHERE " + where;
		
		TreeSet<User> users = new TreeSet<>();

		try (Statement s = DBTools.getInstance().getConnection().createStatement()) {
			try (ResultSet rs = s.executeQuery("SELECT * FROM USERS" + wherePart)) {
				while (rs.next()) {
					User user = new User(Site.getSite(rs.getInt("SITEID")), rs.getString("NAME"), rs.getString("PASSWORD"));
					user.userId = rs.getInt("USERID");
					users.add(user);
				}
			}
		}
		return users;
	}
	
	public void removeFromDB() throws SQLException {
		try (Statement s = DBTools.getInstance().getConnection().createStatement()) {
			s.executeUpdate("DELETE FROM USERS WHERE USERID=" + userId);
		}
	}
	
	/**
	 * Gives false, with a message on stderr, when the site is missing or unsaved (id -1) or the
	 * name or password is blank. Otherwise gives true once a row exists and userId is set.
	 */
	public boolean saveToDb() throws SQLException {
		if (site == null || site.getSiteId() == -1) {
			System.err.println("Attempt to save user without site set");
			return false;
		}
		if (name == null || name.trim().isEmpty()) {
			System.err.println("Attempt to save user without name");
			return false;
		}
		if (password == null || password.trim().isEmpty()) {
			System.err.println("Attempt to save user without name");
			return false;
		}
		// The row is matched by site and name, not by userId.
		User oldUser = getUser(site, name);
		if (oldUser != null) {
			// Only the password can change here; an unchanged password skips the UPDATE.
			if (!oldUser.getPassword().equals(password)) {
				String sql = "UPDATE USERS SET PASSWORD=? WHERE NAME=? AND SITEID=?";
				try (PreparedStatement ps = DBTools.getInstance().getConnection().prepareStatement(sql)) {
					ps.setString(1, this.password);
					ps.setString(2, this.name);
					ps.setInt(3, this.site.getSiteId());
					ps.executeUpdate();	
				}
			}
			this.userId = oldUser.userId;
			return true;
		}
		
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO USERS (");
		sql.append("SITEID, NAME, PASSWORD");
		sql.append(") VALUES (");
		sql.append("?,      ?,    ?");
		sql.append(")");
		try (PreparedStatement ps = DBTools.getInstance().getConnection().prepareStatement(sql.toString())) {
			ps.setInt(1, site.getSiteId());
			ps.setString(2, name);
			ps.setString(3, password);
			ps.executeUpdate();
		}

		// The row is read back by site and name to learn the generated USERID, which getNotes and
		// getFolders need.
		User u = getUser(site, name);
		this.userId = u.userId;
		return true;
	}
	
	public TreeSet<Note> getNotes() throws SQLException {
		// Needs a loaded or saved user; at -1 the query asks for USERID=-1.
		return Note.getNotesByExtendedStatement("USERID=" + this.userId);
	}
	
	public TreeSet<Folder> getFolders() throws SQLException {
		return Folder.getFoldersFromUser(this);
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public Site getSite() {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// null stays null; otherwise "  bob " becomes "bob".
		this.name = (name == null) ? name : name.trim();
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = (password == null) ? password : password.trim();
	}

	@Override
	public int compareTo(User o) {
		if (o.name.equals(this.name))
			return Integer.compare(this.site.getSiteId(), o.site.getSiteId());
		else
			return this.name.compareTo(o.name);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof User))
			return false;
		User user = (User) obj;
		if (site.equals(user.site) && name.equals(user.name) && password.equals(user.password))
			return true;
		return false;
	}
}
