/*
 * Decides whether the user may act on a repository server, based on the server's security setting.
 * A server not flagged as security enabled may carry a stored password, which the user is asked
 * for in a modal Swing dialog. A match adds the server's name to a static set, so later checks on
 * that name pass without asking again. A security-enabled server is instead checked through the
 * factory, which either already holds an auth statement for the server name or is asked to
 * authenticate the given user id and password.
 */
package com.tibco.cfg.beans.repositorymanager;

import com.tibco.infra.repository.RepoFactory;
import com.tibco.infra.repository.RepoSecurityException;
import com.tibco.infra.repository.ServerInfo;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

class PasswordManager {


/**
 * This method contains the logic to prompt the user for a password.  If the specified
 * server is not password protected, then return true.  If it is protected, then either prompt
 * the user for the password or check if the user had already authenticated with the server in
 * the current session.
 */

    public static boolean checkServer (RepoFactory factory, Frame frame, ServerInfo info,
            String userId, String password) {
        if (info == null)   // local server has no password
            return true;
        // Any isSecurityEnabled value other than "false", in any letter case, takes the factory
        // branch below; "FALSE" stays here, "yes" goes below.
        if (info.getProperty("isSecurityEnabled", "false").
                equalsIgnoreCase("false")){
            // no security for this server
            String expectedPassword = info.getProperty("repo.serverPassword");
            // An absent or zero-length stored password leaves nothing to check, so no prompt is
            // shown and the set is left unchanged.
            if (expectedPassword==null || expectedPassword.length()==0)
                return true;    // no password on this server
            String name = info.getProperty("serverName");
            // The cache is keyed by the serverName property; when that property is null the lookup
            // is skipped and the user is prompted on every call.
            if (name!=null && authenticatedServers.contains(name))
                return true;    // already authenticated
            // The name is recorded only after a matching password; a cancel or mismatch returns
            // false and leaves the set untouched, so the next call prompts again.
            if (promptPassword(frame, name, expectedPassword))
                authenticatedServers.add (name);
            else
                return false;   // password not given
            return true;
        }
        else {
            boolean providedUserId;

            String serverName = info.getName();
            // An existing auth statement for this server name counts as already authenticated, and
            // the supplied user id and password are then not used.
            if (null !=  factory.getAuthStatement(serverName))
            {
                //already authenticated this
                providedUserId = true;
            }
            else
            try
            {
                // Only a RepoSecurityException becomes false; any other exception thrown here
                // reaches the caller.
                factory.authentication(info, userId,password);
                providedUserId = true;
            }
            catch (RepoSecurityException e)
            {
                providedUserId = false;
            }

            return providedUserId;
        }
    }

    // Authentication if server specified
    public static boolean checkServer (Frame frame, ServerInfo info) {
        // Same password flow as the five-argument overload, but with no factory or credentials;
        // security-enabled servers fall through to return true.
        if (info == null)   // local server has no password
            return true;
        if (info.getProperty("isSecurityEnabled", "false").
                equalsIgnoreCase("false")){
            // no security for this server
            String expectedPassword = info.getProperty("repo.serverPassword");
            if (expectedPassword==null || expectedPassword.length()==0)
                return true;    // no password on this server
            String name = info.getProperty("serverName");
            if (name!=null && authenticatedServers.contains(name))
                return true;    // already authenticated
            if (promptPassword(frame, name, expectedPassword))
                authenticatedServers.add (name);
            else
                return false;   // password not given
            return true;
        }
        else {
            // don't do anything for secure servers
            info.getName();
        }
        return true;
    }


    /**
     * Prompts for the password and compares it with the one stored in the server info.
     */
    private static boolean promptPassword (Frame frame, String name, String password) {
        boolean OK = true;
        final JDialog jd = new JDialog(frame);
        final JPasswordField pf = new JPasswordField();
        JPanel content = new JPanel();
        content.setLayout (new BorderLayout());

        jd.setTitle ("Enter password");
        JLabel info = new JLabel ("<html>The requested operation on server <B>" + name +
            "</B><BR>requires a password.");
        JLabel prompt = new JLabel ("Password");
        prompt.setLabelFor (pf);
        prompt.setBorder(BorderFactory.createEmptyBorder(8, 0, 4, 0));
        JPanel ip = new JPanel();
        ip.setLayout (new BorderLayout());
        ip.add (info);
        ip.add (prompt, BorderLayout.SOUTH);

        content.add (ip, BorderLayout.NORTH);

        // The buffer is a flag the anonymous listeners can change, since they can only capture
        // final locals; OK appends to it, while Cancel or closing the window leaves it empty.
        final StringBuffer s = new StringBuffer();
        content.add (pf);
        pf.setColumns (30);

        JPanel buttonPanel = new JPanel ();
        buttonPanel.setLayout (new GridLayout (1, 2, 4, 0));
        JButton okButton = new JButton ("OK");
        JButton cancelButton = new JButton ("Cancel");
        buttonPanel.add (okButton);
        buttonPanel.add (cancelButton);

        okButton.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                s.append ("set");
                jd.dispose();
            }
        });

        cancelButton.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent e) {
                jd.dispose();
            }
        });

        JPanel bottom = new JPanel ();
        bottom.setBorder (BorderFactory.createEmptyBorder(4, 4, 4, 4));
        bottom.setLayout (new BorderLayout());
        bottom.add (new JLabel());
        bottom.add (buttonPanel, BorderLayout.EAST);
        content.add (bottom, BorderLayout.SOUTH);
        content.setBorder (BorderFactory.createEmptyBorder(4, 4, 0, 4));

        jd.setResizable (false);
        jd.getContentPane().add (content);
        jd.pack();
        jd.setLocationRelativeTo (frame);
        // Modality is set before showing, so the next call blocks until a listener disposes the
        // dialog, and the result can be read right after it.
        jd.setModal(true);
        jd.setVisible(true);
        // now, up pops the dialog

        if (s.toString().length() == 0)
            OK = false;
        else {
            // The typed characters must equal the stored password exactly, case included; a
            // mismatch shows a warning over the frame and returns false.
            if (! new String(pf.getPassword()).equals (password)) {
                JOptionPane.showMessageDialog (frame, "Operation cancelled.",
                    "Incorrect password", JOptionPane.WARNING_MESSAGE);
                OK = false;
            }
        }
        return OK;
    }

    /**
     * Static, so every caller shares the names authenticated so far; nothing here removes entries,
     * so a server stays authenticated for the rest of the run.
     */
    private static HashSet authenticatedServers = new HashSet();
}
