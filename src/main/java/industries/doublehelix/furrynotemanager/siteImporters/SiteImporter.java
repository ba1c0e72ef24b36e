/*
 * Imports notes from a remote site into the local database for a set of users, as a Swing
 * background worker that reports to an optional progress monitor. doInBackground turns auto-commit
 * off and then works through each user. For each user it picks an Importable from the user's site
 * and either synchronizes, optionally deleting local notes that are gone from the site, or updates
 * starting from the newest stored note. The worker passes itself to every Importable call and
 * exposes setProgressText, setProgressValue and isCanceled publicly, while process shows published
 * text on the event thread. A cancel flag set by the monitor is checked between steps, and the
 * whole run is committed once at the end only if it was not canceled; otherwise the finally block
 * rolls it back.
 */
package industries.doublehelix.furrynotemanager.siteImporters;

import industries.doublehelix.furrynotemanager.DBTools;
import industries.doublehelix.furrynotemanager.Folder;
import industries.doublehelix.furrynotemanager.Note;
import industries.doublehelix.furrynotemanager.Site;
import industries.doublehelix.furrynotemanager.User;
import industries.doublehelix.furrynotemanager.gui.ImprovedProgressMonitor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class SiteImporter extends SwingWorker<Void, String>
{
    public enum ActionType {
        SYNCHRONIZE,
        SYNCHRONIZEWITHDELETE,
        UPDATE
    }

    /**
     * Sentinel sent through the same publish channel as progress text. Any chunk equal to it
     * switches the monitor to indeterminate mode instead of being shown, so a real message with
     * this exact text could never be displayed.
     */
    public static final String INDETERMINATE = "INDETERMINATE";

    private TreeSet<User>             users;
    private ActionType                actionType;
    private ImprovedProgressMonitor   progress;
    private Importable                currentlyRunningImportable = null;
    /**
     * Volatile because the monitor's cancel listener writes it while the worker thread reads it
     * between steps.
     */
    private volatile boolean          isCanceled = false;
    /**
     * Run from done after the monitor is closed; it may be null.
     */
    Runnable                          callback;
    
    public static Importable getImportableForSite(Site site)
    {
        // Only FurAffinity has an importer. Any other site gives null.
        switch(site.getSiteId())
        {
            case DBTools.SITE_ID_FURAFFINITY:
                return new FurAffinity();
            default:
                return null;
        }
    }

    /**
     * Users must be non-null and non-empty or construction fails. A null progress monitor is
     * allowed, in which case there is no cancel listener and process and done skip the monitor.
     */
    public SiteImporter(ActionType actionType, TreeSet<User> users, ImprovedProgressMonitor progress, Runnable callback)
    {
        if(users == null ||
           users.isEmpty() == true)
            throw new IllegalArgumentException("No user given");

        this.actionType = actionType;
        this.users = users;
        this.progress = progress;
        if(progress != null)
            progress.addCancelListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    isCanceled = true;
                }
            });
        this.callback = callback;
    }

    private TreeSet<Note> getAllBareboneNotes(User user, Importable importable) throws SQLException, IOException
    {
        Calendar earliestDate;
        earliestDate = Calendar.getInstance();
        // The earliest instant a Date can hold, so "since" covers every note on the site.
        earliestDate.setTime(new Date(Long.MIN_VALUE));
        return importable.getAllBareboneNotesSince(earliestDate, user, this);
    }

    /**
     * Returns only the site notes since the date whose original id is not yet stored for this
     * user.
     */
    private TreeSet<Note> getAllNewBareboneNotesSince(Calendar date, User user, Importable importable) throws SQLException, IOException
    {
        TreeSet<Note>    bareboneNotesOnSite = importable.getAllBareboneNotesSince(date, user, this);
        TreeSet<Note>    newBareboneNotes = new TreeSet<Note>();

        if(bareboneNotesOnSite.isEmpty())
            return newBareboneNotes;

        // put overwrites, so if the site lists the same original id twice, the later note in the
        // set's order is the one kept.
        TreeMap<Integer, Note> bbNoteMap = new TreeMap<Integer, Note>();

        //Key notes by their original note id, which also drops duplicates
        for(Note note : bareboneNotesOnSite)
            bbNoteMap.put(note.getOriginalNoteId(), note);

        TreeSet<Integer> newIds = getNoteIdsNotInDB(new ArrayList<Integer>(bbNoteMap.keySet()), user);

        for(Integer id : newIds)
            newBareboneNotes.add(bbNoteMap.get(id));

        return newBareboneNotes;
    }

    /**
     * Fetches full notes for the barebone ones and saves each one. On cancel it returns null,
     * leaving the notes saved so far in the open transaction, which doInBackground then rolls back
     * instead of committing.
     */
    private TreeSet<Note> importNotes(TreeSet<Note> bareboneNotes, User user, Importable importable) throws SQLException, IOException
    {
        TreeSet<Note> notes = importable.getNotes(bareboneNotes, user, this);

        for(Note note : notes)
        {
            if(isCanceled)
                return null;
            note.saveToDb();
        }
        return notes;
    }

    private TreeSet<Note> importAllNotes(User user, Importable importable) throws SQLException, IOException
    {
        return importNotes(getAllBareboneNotes(user, importable), user, importable);
    }

    private TreeSet<Note> importAllNotesSince(Calendar date, User user, Importable importable) throws SQLException, IOException
    {
        return importNotes(getAllNewBareboneNotesSince(date, user, importable), user, importable);
    }

    private void synchronizeSingleUser(boolean deleteNotTransferredNotes, User user, Importable importable) throws SQLException, IOException
    {
        ensureUserIsLoggedIn(user, importable);

        TreeMap<Integer, Note> bbNoteMap = new TreeMap<Integer, Note>();

        for(Note note : getAllBareboneNotes(user, importable))
        {
            bbNoteMap.put(note.getOriginalNoteId(), note);
        }

        //Now we check local DB for all notes in DB. If note is not in the server list stored in bbNoteMap, it is deleted
        if(deleteNotTransferredNotes == true)
        {
            // Nothing came back from the site, so every note of this user is deleted.
            if(bbNoteMap.isEmpty() == true) //If there were no bareboneNotes transferred from server, delete all notes from this user
            {
                try(Statement s = DBTools.getInstance().getConnection().createStatement())
                {
                    s.executeUpdate("DELETE FROM NOTES WHERE USERID=" + user.getUserId());
                }
            }
            else
            {
                Connection conn = DBTools.getInstance().getConnection();
                try(Statement s = conn.createStatement())
                {
                    // The site's ids go into a session temporary table so the delete below can
                    // compare against a subquery instead of a literal id list of any length. The
                    // table is dropped right after the delete.
                    s.execute("DECLARE GLOBAL TEMPORARY TABLE SESSION.NEWNOTES(NID int) ON COMMIT PRESERVE ROWS NOT LOGGED");
                }
                try(PreparedStatement ps = conn.prepareStatement("INSERT INTO SESSION.NEWNOTES VALUES(?)"))
                {
                    for(int i : bbNoteMap.keySet())
                    {
                        ps.setInt(1, i);
                        ps.executeUpdate();
                    }
                }
                try(Statement s = DBTools.getInstance().getConnection().createStatement())
                {
                    // Keeps only this user's notes whose original id the site still lists; for
                    // example, stored ids 1, 2 and 3 against site ids 2 and 3 delete note 1.
                    s.executeUpdate("DELETE FROM NOTES WHERE USERID=" + user.getUserId() + "  AND ORIGINALNOTEID NOT IN (SELECT NID FROM SESSION.NEWNOTES)");
                    s.execute("DROP TABLE SESSION.NEWNOTES");
                }
            }
        }

        if(isCanceled == true)
            return;

        //If list is empty, there were no notes on server. There is no need to go any further.
        if(bbNoteMap.isEmpty())
            return;

        // Only notes in system folders are re-filed from the site; notes the user placed in other
        // folders keep their folder.
        TreeSet<Note>    oldSysFolderNotes = Note.getNotesByExtendedStatement("USERID=" + user.getUserId() + " AND FOLDERID IN (SELECT FOLDERID FROM FOLDERS WHERE SYSTEMFOLDER = TRUE)");

        for(Note oldNote : oldSysFolderNotes)
        {
            if(isCanceled == true)
                return;

            if(bbNoteMap.containsKey(oldNote.getOriginalNoteId()) == true)
            {
                int newFolderId = bbNoteMap.get(oldNote.getOriginalNoteId()).getFolder().getFolderId();
                if(oldNote.getFolder().getFolderId() != newFolderId)
                {
                    oldNote.setFolder(Folder.getFolder(newFolderId));
                    oldNote.saveToDb();
                }
            }
        }

        //Now we remove all empty, non system folders, as they are now either moved to other folders or deleted on the server
        TreeSet<Folder>  orphanNonSysFolders =
                Folder.getFoldersByExtendedStatement("FOLDERID NOT IN (SELECT DISTINCT FOLDERID FROM NOTES) AND SYSTEMFOLDER != TRUE");
        for(Folder folder : orphanNonSysFolders)
        {
            if(isCanceled == true)
                return;
            folder.removeFromDB();
        }

        // Computed after the deletes and moves, so only ids absent from the database are fetched
        // in full.
        TreeSet<Integer> newIds = getNoteIdsNotInDB(new ArrayList<Integer>(bbNoteMap.keySet()), user);

        TreeSet<Note> notesToImport = new TreeSet<Note>();

        for(Integer id : newIds)
            notesToImport.add(bbNoteMap.get(id));

        importNotes(notesToImport, user, importable);
    }

    /**
     * Precondition: noteIds must not be empty. With none, the VALUES list would be empty and the
     * SQL invalid; both callers return before calling it in that case. Lists over 50 are split and
     * each piece is handled recursively. For example, 120 ids become the ranges 0–50, 50–100 and
     * 100–120, and each piece takes the direct path below.
     */
    private TreeSet<Integer> getNoteIdsNotInDB(List<Integer> noteIds, User user) throws SQLException
    {
        TreeSet<Integer> resultNotes = new TreeSet<Integer>();

        int notesSize = noteIds.size();

        //Large id lists are queried in chunks of 50
        if(notesSize > 50)
        {
            int startAt = 0;

            while(startAt < notesSize)
            {
                int endAt = startAt + 50;
                if(endAt > notesSize)
                    endAt = notesSize;

                List<Integer> notesSmaller = noteIds.subList(startAt, endAt);
                startAt = endAt;

                resultNotes.addAll(getNoteIdsNotInDB(notesSmaller, user));
            }

            return resultNotes;
        }

        //Build and call the sql query, receiving back new note Ids
        StringBuffer sql = new StringBuffer();
        // Builds an inline table x(a) with one row per id, e.g. ids 5 and 7 for user 3 give
        // "SELECT a FROM (VALUES (5),(7)) AS x(a) WHERE a NOT IN (SELECT ORIGINALNOTEID FROM NOTES
        // WHERE USERID=3)".
        sql.append("SELECT a FROM (VALUES ");

        for(Integer originalId : noteIds)
            sql.append("("+originalId+"),");
        // Drops the trailing comma after the last row.
        sql.deleteCharAt(sql.length()-1);

        sql.append(") AS x(a) WHERE a NOT IN (SELECT ORIGINALNOTEID FROM NOTES WHERE USERID=");
        sql.append(user.getUserId());
        sql.append(")");

        try(Statement s = DBTools.getInstance().getConnection().createStatement();
            ResultSet rs = s.executeQuery(sql.toString());)
        {
            while(rs.next())
                resultNotes.add(rs.getInt(1));
        }

        return resultNotes;
    }

    private void updateSingleUser(User user, Importable importable) throws SQLException, IOException
    {
        if(ensureUserIsLoggedIn(user, importable) == false)
            return;

        if(isCanceled)
            return;

        TreeSet<Note>    userNotes;
        Calendar         cal;

        // The newest stored note of this user is the starting point for the update. If the user
        // has none, a full import is done instead.
        userNotes = user.getNotes();
        if(userNotes.isEmpty())
        {
            importAllNotes(user, importable);
        }
        else
        {
            // The date is cloned so that add does not change the stored note's date. Going back
            // one day re-fetches notes near the boundary, and getAllNewBareboneNotesSince filters
            // out those already stored; for example, a newest note on 10 March imports everything
            // since 9 March.
            cal = (Calendar) Collections.max(userNotes, Comparator.comparing(Note::getDate)).getDate().clone();
            cal.add(Calendar.DAY_OF_YEAR, -1);
            importAllNotesSince(cal, user, importable);
        }
    }

    /**
     * Returns false if canceled or if login fails, and true if already logged in as this user or
     * the login succeeded. The name match ignores case. When the site reports no logged-in user
     * (null), it logs in without calling logout first.
     */
    private boolean ensureUserIsLoggedIn(User user, Importable importable) throws MalformedURLException, IOException
    {
        //Check if we are currently logged in as the correct user. If we are, no need to login, otherwise login with proper credentials
        String userName = importable.getLoggedInUser();

        if(isCanceled)
            return false;

        if(user.getName().equalsIgnoreCase(userName) == false)
        {
            if(userName != null)
                importable.logout();
    
            if(importable.login(user) == false)
                return false;
        }

        return true;
    }

    public void setProgressText(String text)
    {
        publish(text);
    }

    /**
     * A negative value switches the monitor to indeterminate mode. Other values are clamped to the
     * range 1–99 before setProgress, so 0 becomes 1 and 150 becomes 99.
     */
    public void setProgressValue(int value)
    {
        if(value < 0)
        {
            publish(INDETERMINATE);
        }
        else
        {
            if(value == 0)
                value = 1;
            else if(value > 99)
                value = 99;

            setProgress(value);
        }
    }

    @Override
    protected Void doInBackground() throws Exception
    {
        Connection       conn;

        // Every step uses this one connection, so turning off auto-commit makes the whole run
        // across all users a single transaction.
        conn = DBTools.getInstance().getConnection();
        conn.setAutoCommit(false);

        try
        {
            switch(actionType)
            {
            case SYNCHRONIZE:
                for(User user : users)
                {
                    if(isCanceled)
                        break;

                    currentlyRunningImportable = getImportableForSite(user.getSite());
                    synchronizeSingleUser(false, user, currentlyRunningImportable);
                }
                // Committed only when the loop finished without a cancel; a canceled run falls
                // through to the rollback.
                if(!isCanceled)
                    conn.commit();
                break;
            case SYNCHRONIZEWITHDELETE:
                for(User user : users)
                {
                    if(isCanceled)
                        break;

                    currentlyRunningImportable = getImportableForSite(user.getSite());
                    synchronizeSingleUser(true, user, currentlyRunningImportable);
                }
                if(!isCanceled)
                    conn.commit();
                break;
            case UPDATE:
                for(User user : users)
                {
                    if(isCanceled)
                        break;

                    currentlyRunningImportable = getImportableForSite(user.getSite());
                    updateSingleUser(user, currentlyRunningImportable);
                }
                if(!isCanceled)
                    conn.commit();
                break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // doInBackground runs off the event thread, so the dialog is queued onto it. Catching
            // here means the worker always ends normally and the finally block always runs.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, "An error occured, notes were not imported: " + e.toString(), "Error", JOptionPane.ERROR_MESSAGE));
        }
        finally
        {
            // After a successful commit there is nothing left to undo, so this only discards work
            // from a canceled or failed run.
            conn.rollback(); //Just in case we never got through to a commit
            conn.setAutoCommit(true);
        }

        return null;
    }

    /**
     * Chunks arrive in batches. Only the last text in a batch is shown, and indeterminate mode is
     * switched on here but never switched off.
     */
    @Override
    protected void process(List<String> chunks)
    {
        if(progress == null)
            return;

        String message = null;
        boolean indeterminate = false;

        for(String chunk : chunks)
        {
            if(chunk.equals(INDETERMINATE))
                indeterminate = true;
            else
                message = chunk;
        }

        if(indeterminate)
            progress.setIndeterminate(true);

        if(message != null)
        {
            progress.setNote("<html><body>"+message+"</body></html>");
        }
    }

    /**
     * Runs on the event thread once doInBackground returns, including after a cancel or a caught
     * error.
     */
    @Override
    protected void done()
    {
        if(progress != null)
            progress.close();
        System.out.println("done");

        if(callback != null)
            callback.run();
    }

    /**
     * Polled during the run so that a cancel from the monitor can stop the work.
     */
    public boolean isCanceled()
    {
        return isCanceled;
    }
}
