/*
 * Starts the application by making sure a per-user working directory exists under the home
 * directory and pointing the database at it. It then installs a process-wide cookie handler, opens
 * the database, registers a JVM shutdown hook that stops the embedded Derby engine, and opens the
 * main window. A failure in the directory or database steps shows an error dialog and exits with
 * status -1, so the window only appears after these steps have succeeded.
 */
package industries.doublehelix.furrynotemanager;

import industries.doublehelix.furrynotemanager.gui.MainFrame;
import industries.doublehelix.furrynotemanager.siteImporters.ListCookieHandler;

import java.io.IOException;
import java.net.CookieHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.swing.JOptionPane;

public class FurryNoteManager {

    /**
     * Resolves to a .FurryNoteManager folder inside the current user's home directory.
     */
    private Path workingDir = Paths.get(System.getProperty("user.home") + "/.FurryNoteManager/");

    public static void main(String[] args) {
        new FurryNoteManager();
    }
    
    public FurryNoteManager() {
        // Runs first because it hands the directory to DBTools.setDatabasePath, so the path is set
        // before DBTools.getInstance is first called below.
        initWorkingDir();
        
        //Set CookieHandler
        CookieHandler.setDefault(new ListCookieHandler());
        
        //Init DB
        try {
            DBTools.getInstance();
        } catch (SQLException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Could not init the DB, maybe you started this program already?", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }
        
        //Register shutdown hook to shut down Derby
        Thread hook = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty database name with shutdown=true asks Derby to stop the whole
                    // engine rather than one database.
                    DriverManager.getConnection("jdbc:derby:;shutdown=true");
                } catch (SQLException se) {
                    // Derby reports a successful full-engine shutdown as an SQLException with
                    // error code 50000 and state XJ015, so only other exceptions are printed.
                    if (se.getErrorCode() != 50000 || !("XJ015".equals(se.getSQLState()))) {
                        System.err.println("Derby did not shut down normally");
                        se.printStackTrace();
                    }
                }
            }
        });
        Runtime.getRuntime().addShutdownHook(hook);
        
        //Display the GUI
        new MainFrame();
    }

    /**
     * Creates the working directory defined by <code>workingDir</code>
     */
    private void initWorkingDir() {
        // A plain file with the directory's name would make createDirectory fail, so it is deleted
        // first.
        if (Files.exists(workingDir) && !Files.isDirectory(workingDir)) {
            try {
                Files.delete(workingDir);
            } catch (IOException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(null, workingDir.toString() + " exists but is not a directory and can't be deleted, please delete it manually and restart FurryCrossposter", "FurryCrossposter", JOptionPane.ERROR_MESSAGE);
                System.exit(-1);
            }
        }
        if (!Files.exists(workingDir)) {
            try {
                // Creates only the last path element, so the home directory itself must already
                // exist.
                Files.createDirectory(workingDir);
            } catch (IOException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(null, "Could not create " + workingDir.toString(), "FurryCrossposter", JOptionPane.ERROR_MESSAGE);
                System.exit(-1);
            }
        }
        
        DBTools.setDatabasePath(workingDir.toString());
    }
}
