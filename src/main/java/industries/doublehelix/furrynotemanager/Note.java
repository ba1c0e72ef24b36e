/*
 * Maps one row of the NOTES table to an object and back. Static loaders build a WHERE clause from
 * user, folder and filter conditions and pass it to getNotesByExtendedStatement, which turns each
 * row into a Note and collects them in a TreeSet ordered by compareTo. saveToDb treats the pair of
 * original note id and user id as the row's key: it inserts when no row has that pair and
 * otherwise updates the row only if a compared field differs. Every database call goes through the
 * shared connection held by DBTools.
 */
package industries.doublehelix.furrynotemanager;

import industries.doublehelix.conditionalfilter.filtertypes.container.MasterFilter;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TreeSet;

/**
 * Notes are ordered by the user's site id, then by originalNoteId, then by user id, so a
 * TreeSet<Note> keeps the notes of two users on the same site with equal original ids apart.
 */
public class Note implements Comparable<Note> {

    /**
     * Stays null until setNoteId runs, either when a row is loaded or when saveToDb learns the
     * stored id.
     */
    private Integer noteId = null;
    /**
     * The value -1 marks an unset id; saveToDb refuses to save while it is still -1.
     */
    private int originalNoteId = -1;
    private User user = null;
    private String sender = null;
    private String receiver = null;
    private String title = "";
    /**
     * Defaults to the creation time with milliseconds kept, because only setDate clears them.
     */
    private Calendar date = Calendar.getInstance();
    private String text = "";
    private String rawtext = "";
    private int priority = 0;
    private Folder folder = null;
    private boolean unread = false;

    public Note(User user) {
        this.user = user;
    }

    /**
     * Resolves the user and folder ids through User.getUser and Folder.getFolder before
     * delegating, which is why this constructor can throw SQLException.
     */
    public Note(
            int originalNoteId,
            int userId,
            String sender,
            String receiver,
            String title,
            Calendar date,
            String text,
            String rawText,
            int priority,
            int folderId,
            boolean unread) throws SQLException {
        this(originalNoteId,
                User.getUser(userId),
                sender,
                receiver,
                title,
                date,
                text,
                rawText,
                priority,
                Folder.getFolder(folderId),
                unread);
    }

    public Note(
            int originalNoteId,
            User user,
            String sender,
            String receiver,
            String title,
            Calendar date,
            String text,
            String rawText,
            int priority,
            Folder folder,
            boolean unread) {
        // Setters are used instead of direct assignment so strings are trimmed and the date loses
        // its milliseconds.
        setOriginalNoteId(originalNoteId);
        setUser(user);
        setSender(sender);
        setReceiver(receiver);
        setTitle(title);
        setDate(date);
        setText(text);
        setRawText(rawText);
        setPriority(priority);
        setFolder(folder);
        setUnread(unread);
    }
    
    /**
     * When no row matches, TreeSet.first throws NoSuchElementException instead of returning null.
     */
    public Note getNote(int noteId) throws SQLException {
        TreeSet<Note> notes = getNotesByExtendedStatement("NOTEID=" + noteId);
        return notes.first();
    }
    
    public static TreeSet<Note> getAllNotes(MasterFilter filter) throws SQLException {
        // A null filter gives an empty WHERE part, so every note is returned.
        if(filter == null) {
            return getNotesByExtendedStatement(null);
        } else {
            return getNotesByExtendedStatement(filter.getSqlWhere());
        }
    }

    public static TreeSet<Note> getAllNotesByUser(User user, MasterFilter filter) throws SQLException {
        if(filter == null) {
            return getNotesByExtendedStatement("USERID=" + user.getUserId());
        } else {
            // The filter's SQL is appended after AND, so getSqlWhere must yield a condition that
            // can stand in that position.
            return getNotesByExtendedStatement("USERID=" + user.getUserId() + " AND " + filter.getSqlWhere());
        }
    }
    
    public static TreeSet<Note> getAllNotesByUserAndFolder(Folder folder, User user, MasterFilter filter) throws SQLException {
        if(filter == null) {
            return getNotesByExtendedStatement("USERID=" + user.getUserId() + " AND FOLDERID=" + folder.getFolderId());
        } else {
            return getNotesByExtendedStatement("USERID=" + user.getUserId() + " AND FOLDERID=" + folder.getFolderId() + " AND " + filter.getSqlWhere());
        }
    }

    public static TreeSet<Note> getAllNotesByFolder(Folder folder, MasterFilter filter) throws SQLException {
        if(filter == null) {
            return getNotesByExtendedStatement("FOLDERID=" + folder.getFolderId());
        } else {
            return getNotesByExtendedStatement("FOLDERID=" + folder.getFolderId() + " AND " + filter.getSqlWhere());
        }
    }
    
    /**
     * The where text is placed after WHERE unchanged; null or empty selects every row. Rows that
     * compare equal under compareTo collapse into one entry of the set.
     */
    public static TreeSet<Note> getNotesByExtendedStatement(String where) throws SQLException {
        String wherePart = "";
        if (where != null && !where.isEmpty()) {
            wherePart = " WHERE " + where;
        }
        
        TreeSet<Note> notes = new TreeSet<Note>();
        
        try (Statement s = DBTools.getInstance().getConnection().createStatement()) {
            try (ResultSet rs = s.executeQuery("SELECT * FROM NOTES" + wherePart)) {
                while (rs.next()) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(rs.getTimestamp("DATE").getTime());
                    
                    Clob clobText = rs.getClob("TEXT");
                    Clob clobRawText = rs.getClob("RAWTEXT");
                    // Clob positions start at 1, so getSubString(1, length) copies the whole
                    // value; the casts limit texts to Integer.MAX_VALUE characters.
                    String text = clobText.getSubString(1, (int)clobText.length());
                    String rawText = clobRawText.getSubString(1, (int)clobRawText.length());
                    // The Clobs are freed once copied into Strings, since the Note keeps only the
                    // Strings.
                    clobText.free();
                    clobRawText.free();

                    // Each row triggers its own User and Folder lookup.
                    Note note = new Note(
                            rs.getInt("ORIGINALNOTEID"),
                            User.getUser(rs.getInt("USERID")),
                            rs.getString("SENDER"),
                            rs.getString("RECEIVER"),
                            rs.getString("TITLE"),
                            cal,
                            text,
                            rawText,
                            rs.getInt("PRIORITY"),
                            Folder.getFolder(rs.getInt("FOLDERID")),
                            rs.getBoolean("UNREAD"));
                    
                    // The constructor takes no note id, so the stored NOTEID is set afterwards.
                    note.setNoteId(rs.getInt("NOTEID"));
                    
                    // A second row with the same site, original id and user compares equal to the
                    // first and is not added.
                    notes.add(note);
                }
            }
        }
        return notes;
    }
    
    /**
     * Removes the note from the database.
     * After successful deletion, the object is no longer valid.
     * @throws SQLException
     */
    public void removeFromDB() throws SQLException {
        try (Statement s = DBTools.getInstance().getConnection().createStatement()) {
            // Deletes by NOTEID, so the note must have been loaded or saved first.
            s.executeUpdate("DELETE FROM NOTES WHERE NOTEID=" + noteId);
        }
    }

    /**
     * Saves the note in the database.
     * USER and ORIGINALNOTEID must be set to unique values.
     * After this operation, the note will have a valid numeric id.
     * @return true if the operation is successful, false otherwise
     * @throws SQLException
     */
    public boolean saveToDb() throws SQLException {
        // The three checks return false before any SQL runs, so nothing is written for an
        // incomplete note.
        if (user == null) {
            System.err.println("Attempt to save note without user set");
            return false;
        }
        if (originalNoteId == -1) {
            System.err.println("Attempt to save note without original note id set");
            return false;
        }
        if (folder == null) {
            System.err.println("Attempt to save note without folder set");
            return false;
        }
        
        // Looks up an existing row by the original note id and user id pair, which serves as the
        // note's key here.
        TreeSet<Note> notes = Note.getNotesByExtendedStatement("ORIGINALNOTEID=" + this.originalNoteId + " AND USERID=" + this.user.getUserId());
        if(notes.size() == 0) {
            StringBuffer sql = new StringBuffer();
            sql.append("INSERT INTO NOTES (");
            sql.append("ORIGINALNOTEID, USERID, SENDER, RECEIVER, TITLE, DATE, TEXT, RAWTEXT, PRIORITY, FOLDERID, UNREAD");
            sql.append(") VALUES (");
            // The eleven placeholders follow the column order above; the setters below number them
            // from 1.
            sql.append("?,              ?,      ?,      ?,        ?,     ?,    ?,    ?,       ?,        ?,        ?");
            sql.append(")");
            
            try (PreparedStatement ps = DBTools.getInstance().getConnection().prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)) {
                ps.setInt(1, originalNoteId);
                ps.setInt(2, user.getUserId());
                ps.setString(3, sender);
                ps.setString(4, receiver);
                ps.setString(5, title);
                ps.setTimestamp(6, new Timestamp(date.getTimeInMillis()));
                ps.setString(7, text);
                ps.setString(8, rawtext);
                ps.setInt(9, priority);
                ps.setInt(10, folder.getFolderId());
                ps.setBoolean(11, unread);
                
                ps.executeUpdate();
            }
            
            // The new NOTEID is obtained by reading the inserted row back with the same key pair.
            notes = getNotesByExtendedStatement("ORIGINALNOTEID=" + this.originalNoteId + " AND USERID=" + this.user.getUserId());
            this.noteId = notes.first().noteId;
        } else {
            // The stored id is adopted even when nothing needs updating.
            this.noteId = notes.first().noteId;
            // equals compares every field except noteId and rawtext, so saving an unchanged note
            // issues no UPDATE.
            if(!this.equals(notes.first())) {
                StringBuffer sql = new StringBuffer();
                sql.append("UPDATE NOTES SET ");
                sql.append("SENDER=?, RECEIVER=?, ");
                sql.append("TITLE=?, DATE=?, TEXT=?, RAWTEXT=?, PRIORITY=?, FOLDERID=?, UNREAD=? ");
                // The row is matched by the key pair rather than by NOTEID, and those two columns
                // are not changed.
                sql.append("WHERE ORIGINALNOTEID=? AND USERID=?");
                
                try (PreparedStatement ps = DBTools.getInstance().getConnection().prepareStatement(sql.toString())) {
                    ps.setString(1, sender);
                    ps.setString(2, receiver);

                    ps.setString(3, title);
                    ps.setTimestamp(4, new Timestamp(date.getTimeInMillis()));
                    ps.setString(5, text);
                    ps.setString(6, rawtext);
                    ps.setInt(7, priority);
                    ps.setInt(8, folder.getFolderId());
                    ps.setBoolean(9, unread);

                    ps.setInt(10, originalNoteId);
                    ps.setInt(11, user.getUserId());
                    
                    ps.executeUpdate();
                }
            }
        }
        // Returns true whether the note was inserted, updated or already identical.
        return true;
    }

    public int getNoteId() {
        return noteId;
    }
    
    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public int getOriginalNoteId() {
        return originalNoteId;
    }

    public void setOriginalNoteId(int originalNoteId) {
        this.originalNoteId = originalNoteId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        // Trims surrounding whitespace; null stays null.
        this.sender = sender == null ? sender : sender.trim();
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver == null ? receiver : receiver.trim();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? title : title.trim();
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
        // Zeroes the milliseconds of the caller's Calendar itself, not a copy; a null date throws
        // NullPointerException here.
        this.date.set(Calendar.MILLISECOND, 0);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? text : text.trim();
    }

    public String getRawText() {
        return rawtext;
    }

    public void setRawText(String text) {
        this.rawtext = text == null ? text : text.trim();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Note)) {
            return false;
        }
        Note note = (Note) obj;
        // Two notes count as equal when these fields match, regardless of noteId.
        if ( originalNoteId != note.originalNoteId
                || !(user == null ? note.user == null : user.equals(note.user))
                || !(sender == null ? note.sender == null : sender.equals(note.sender))
                || !(receiver == null ? note.receiver == null : receiver.equals(note.receiver))
                || !(title.equals(note.title))
                || !(date == null ? note.date == null : date.equals(note.date))
                || !(text.equals(note.text))
                || !(priority == note.priority)
                || !(folder == null ? note.folder == null : folder.equals(note.folder))
                || !(unread == note.unread)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(Note other) {
        // Orders by site id, then original note id, then user id. For example, two notes on site 1
        // with original id 5 and user ids 3 and 4 compare as -1 only at the last step.
        int comp = Integer.compare(user.getSite().getSiteId(), other.user.getSite().getSiteId());
        if(comp == 0) {
            comp = Integer.compare(originalNoteId, other.originalNoteId);
            return comp != 0 ? comp : Integer.compare(user.getUserId(), other.user.getUserId());
        } else {
            return comp;
        }
    }

}
