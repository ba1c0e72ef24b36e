/*
 * A modal dialog that asks for a site, user name and password and builds an unsaved User from
 * them. The constructor fills the site box and lays out the fields, then shows the dialog. Because
 * the dialog is modal, setVisible blocks until dispose, so the caller reads getUser right after
 * the constructor returns. A null result means the dialog was aborted or closed.
 */
package industries.doublehelix.furrynotemanager.gui;

import industries.doublehelix.furrynotemanager.Site;
import industries.doublehelix.furrynotemanager.User;
import industries.doublehelix.furrynotemanager.siteImporters.Importable;
import industries.doublehelix.furrynotemanager.siteImporters.SiteImporter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import info.clearthought.layout.TableLayout;

public class AddUserDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 6043272317508195684L;
	JButton ok = new JButton("OK");
	JButton abort = new JButton("Abort");
	JComboBox<Site> siteBox;
	JTextField user = new JTextField();
	JPasswordField pass = new JPasswordField();
	/**
	 * Stays null unless OK is confirmed with a non-empty user name and password.
	 */
	private User returnUser = null;
	
	public AddUserDialog(Component parent) throws SQLException {
		setSize(new Dimension(250, 170));
		setTitle("Add new user");
		setLocationRelativeTo(parent);
		setModal(true);
		setResizable(false);
		ArrayList<Site> sitesToDisplay = new ArrayList<Site>();
		TreeSet<Site> sites = Site.getAllSites();
		for (Site s : sites) {
			// A site for which no importer is found is left out of the box.
			Importable i = SiteImporter.getImportableForSite(s);
			if (i == null)
				continue;
			sitesToDisplay.add(s);
		}
		siteBox = new JComboBox<Site>(sitesToDisplay.toArray(new Site[sitesToDisplay.size()]));
		
		
		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Columns are label, 10px gap, field, and fill. Rows are site box, user, password and
		// buttons, separated by 10px gaps.
		double sizeSettings[][] = {
				{TableLayout.PREFERRED, 10, TableLayout.PREFERRED, TableLayout.FILL},
				{TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED}
				};
		mainPanel.setLayout(new TableLayout(sizeSettings));
		JLabel labelUser = new JLabel("User");
		JLabel labelPass = new JLabel("Password");
		ok.addActionListener(this);
		// Enter in either text field acts like OK.
		user.addActionListener(this);
		pass.addActionListener(this);
		abort.addActionListener(this);
		// The site box spans all four columns of row 0.
		mainPanel.add(siteBox, "0, 0, 3, 0");
		mainPanel.add(labelUser, "0, 2");
		mainPanel.add(user, "2, 2, 3, 2");
		mainPanel.add(labelPass, "0, 4");
		mainPanel.add(pass, "2, 4, 3, 4");
		mainPanel.add(ok, "0, 6");
		mainPanel.add(abort, "2, 6");
		add(mainPanel);
		// Blocks here until the dialog is disposed.
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == ok || e.getSource() == user || e.getSource() == pass) {
			String usr = user.getText().trim();
			String pwd = (new String(pass.getPassword())).trim();
			
			// Blank input keeps the dialog open with nothing set.
			if (usr.isEmpty() || pwd.isEmpty())
				return;
			
			// With no sites listed, the box is empty and this is null, so the User has no site and
			// saveToDb refuses it.
			Site site = (Site) siteBox.getSelectedItem();
			returnUser = new User(site, usr, pwd);
			dispose();
		} else {
			// Abort leaves returnUser unset.
			dispose();
		}
	}
	
	public User getUser() {
		return returnUser;
	}
	

}
