/*
 * Reads rows of the SITES table into Site objects, either one by id or all of them at once. Sites
 * are ordered by name, with the id breaking ties, and equality uses the same two fields.
 */
package industries.doublehelix.furrynotemanager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.TreeSet;

public class Site implements Comparable<Site> {
    
    private int siteId = -1;
    private String name = "";
    
    /**
     * Private, so instances come only from the two loaders below, which set the fields directly.
     */
    private Site() {}
    
    /**
     * Returns null when no row has the given id.
     */
    public static Site getSite(int siteId) throws SQLException {
        try (Statement s = DBTools.getInstance().getConnection().createStatement()) {
            try (ResultSet rs = s.executeQuery("SELECT * FROM SITES WHERE SITEID=" + siteId)) {
                if(rs.next()) {
                    Site site = new Site();
                    site.siteId = siteId;
                    site.name = rs.getString("NAME");
                    return site;
                } else {
                    return null;
                }
            }
        }
    }
    
    /**
     * The result is sorted by name through compareTo, not by id.
     */
    public static TreeSet<Site> getAllSites() throws SQLException {
        TreeSet<Site> sites = new TreeSet<Site>();
        try (Statement s = DBTools.getInstance().getConnection().createStatement()) {
            try (ResultSet rs = s.executeQuery("SELECT * FROM SITES")) {
                while(rs.next()) {
                    Site site = new Site();
                    site.siteId = rs.getInt("SITEID");
                    site.name = rs.getString("NAME");
                    sites.add(site);
                }
            }
        }
        return sites;
    }

    public int getSiteId() {
        return siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(Site other) {
        // Equal names fall back to the id, so same-named sites stay distinct in a TreeSet. For
        // example, "A" with id 2 against "A" with id 5 gives -1, while "B" against "A" is positive
        // whatever the ids.
        if(other.name.equals(this.name)) {
            return Integer.compare(siteId, other.siteId);
        }
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        if(!(obj instanceof Site)) {
            return false;
        }
        Site site = (Site)obj;
        // Both the id and the name must match, which agrees with compareTo returning 0.
        if(siteId != site.siteId
                || !(name.equals(site.name))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The text form of a site is just its name.
        return getName();
    }
}
