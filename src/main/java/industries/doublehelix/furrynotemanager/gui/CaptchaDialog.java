/*
 * A modal dialog that shows a captcha image from a site and collects the typed answer. The
 * constructor blocks until OK, Enter or Abort disposes it. After that, getCaptcha gives the text,
 * or null if the dialog was aborted or closed.
 */
package industries.doublehelix.furrynotemanager.gui;

import industries.doublehelix.furrynotemanager.Site;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import info.clearthought.layout.TableLayout;

public class CaptchaDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 6043272317508195684L;
	JButton ok = new JButton("OK");
	JButton abort = new JButton("Abort");
	JTextField captchaText = new JTextField();
	/**
	 * Set only by OK or Enter, so it stays null after Abort or closing the window.
	 */
	String captcha = null;
	
	public CaptchaDialog(Component parent, Site site, BufferedImage image) {
		setSize(new Dimension(200, 200));
		setTitle("Captcha from " + site.getName());
		setLocationRelativeTo(parent);
		setModal(true);
		setResizable(false);
		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The FILL row gives the image whatever height is left.
		double sizeSettings[][] = {
				{TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED},
				{TableLayout.PREFERRED, 10, TableLayout.FILL, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED}
				};
		mainPanel.setLayout(new TableLayout(sizeSettings));
		JLabel label = new JLabel("<html><body>Please enter below's Captcha for " + site.getName() + "</body></html>");
		JLabel imageLabel = new JLabel(new ImageIcon(image));
		ok.addActionListener(this);
		// Enter in the text field submits like OK.
		captchaText.addActionListener(this);
		abort.addActionListener(this);
		mainPanel.add(label, "0, 0, 2, 0");
		mainPanel.add(imageLabel, "0, 2, 2, 2");
		mainPanel.add(captchaText, "0, 4, 2, 4");
		mainPanel.add(ok, "0, 6");
		mainPanel.add(abort, "2, 6");
		add(mainPanel);
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == ok || e.getSource() == captchaText) {
			// Kept as typed, untrimmed, and possibly empty.
			captcha = captchaText.getText();
			dispose();
		} else {
			dispose();
		}
	}
	
	public String getCaptcha() {
		return captcha;
	}

}
