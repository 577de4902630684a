package com.dalvera.license.l4j;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Modal dialog for entering a license key. Subclasses decide what Activate does, and cancelling
 * disposes the dialog.
 */
public abstract class AbstractLicenseKeyDialog extends JDialog {

    protected JPanel contentPane;
    protected JButton buttonActivate;
    protected JTextField textFieldKey;
    protected JLabel labelError;
    protected JButton buttonCancel;

    public AbstractLicenseKeyDialog(Frame parent) {
        super(parent);
        setContentPane(contentPane);
        setModal(true);
        // Pressing Enter triggers Activate.
        getRootPane().setDefaultButton(buttonActivate);

        buttonActivate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onActivate();
            }
        });
        // The window manager's close button does nothing by itself. The listener below routes it
        // to onCancel, so a subclass override also covers closing the window.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });
        // Escape cancels while focus is anywhere inside the content pane.
        contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        textFieldKey.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
        });

        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });
    }

    protected abstract void onActivate();

    /**
     * The default cancel just disposes the dialog. Overrides that add work should still dispose
     * it.
     */
    protected void onCancel() {
        dispose();
    }
}
