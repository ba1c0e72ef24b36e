/*
 * Builds and shows a small ownerless dialog with a title line, a changeable note, a progress bar
 * and a Cancel button, which the caller then drives with setProgress, setNote and setIndeterminate
 * until close disposes it. Cancel requests from the button or from the window's close box both go
 * to fireCancel, which hands one ActionEvent to each registered listener; the dialog itself stays
 * open until close is called.
 */
package industries.doublehelix.furrynotemanager.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A progress window like javax.swing.ProgressMonitor, but shown at once, not modal, so the worker
 * started after it keeps running, and with listeners told when the user cancels.
 */
public class ImprovedProgressMonitor {

	private JDialog dialog;
	private JLabel noteLabel;
	private JProgressBar bar;
	/**
	 * Listeners run in the order they were added, on every cancel request, so a second click
	 * reaches them all again.
	 */
	private ArrayList<ActionListener> cancelListeners = new ArrayList<>();

	public ImprovedProgressMonitor(Component parent, Object message, String note, int min, int max) {
		// No owner window: parent serves only to place the dialog, and a null message shows as the
		// text null.
		dialog = new JDialog((Window) null, String.valueOf(message));
		dialog.setModal(false);
		// Closing is turned into a cancel request instead of hiding the window, so the dialog goes
		// away only when close is called.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				fireCancel();
			}
		});

		noteLabel = new JLabel(note);
		bar = new JProgressBar(min, max);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> fireCancel());

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel(String.valueOf(message)));
		panel.add(Box.createVerticalStrut(5));
		panel.add(noteLabel);
		panel.add(Box.createVerticalStrut(5));
		panel.add(bar);
		panel.add(Box.createVerticalStrut(10));
		panel.add(cancel);
		dialog.add(panel, BorderLayout.CENTER);
		dialog.setSize(new Dimension(400, 180));
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	private void fireCancel() {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel");
		for (ActionListener listener : cancelListeners) {
			listener.actionPerformed(event);
		}
	}

	public void addCancelListener(ActionListener listener) {
		cancelListeners.add(listener);
	}

	public void setProgress(int progress) {
		bar.setIndeterminate(false);
		// The bar's model keeps the value inside min to max, so on a bar of 0 to 100 a value of
		// 150 shows as 100.
		bar.setValue(progress);
	}

	public void setNote(String note) {
		noteLabel.setText(note);
	}

	public void setIndeterminate(boolean indeterminate) {
		bar.setIndeterminate(indeterminate);
	}

	public void close() {
		dialog.dispose();
	}
}
