/*
 * Shows an About window for the repository manager, with three tabs: a general tab with the
 * product name and version, a table of loaded packages and their implementation versions, and a
 * table of the manager's properties sorted by name. The window is built on the first invocation,
 * registered with the manager's services, and kept in a field so later invocations reuse it.
 * Closing the window disposes it and clears the field, so the next invocation builds a fresh
 * window with the current packages and properties. The action stays enabled whatever item is set.
 */
package com.tibco.cfg.beans.repositorymanager;

import com.tibco.cfg.client.ConfigurationPanel;
import com.tibco.repo.RepoBanner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

/***************/
/** AboutAction **/
/***************/

class AboutAction extends RepositoryManagerAction
{
    /**
      * The about dialog.
      */

    private AboutDialog aboutDialog;

    /**************/
    /** Constructor **/
    /**************/

    AboutAction(RepositoryManager manager, Item item)
    {
        super(manager, item);
        setText(Bundle.getInstance().getString("AboutAction.Text"));
    }

    /******************************/
    /** RepositoryManagerAction **/
    /******************************/

    /**
      * Do the action.
      */

    public void actionPerformed(ActionEvent ev)
    {
        // The window is built only when none exists; the close listener below sets this field back
        // to null, so a closed window is rebuilt and registered again, while an open one is
        // reused.
        if (aboutDialog == null)
        {
            aboutDialog = new AboutDialog();
            mManager.getServices().registerWindow(aboutDialog);
        }

        // Window.show on a window that is already visible brings it to the front, so invoking the
        // action again raises the existing window.
        aboutDialog.show();
        aboutDialog.requestFocus();
    }

    /**
      * Set the item for which we are active.
      */

    void setItem(Item item)
    {
        super.setItem(item);
        // Enabled even when item is null, unlike actions that need a selection.
        setEnabled(true);
    }

    /****************/
    /** AboutDialog **/
    /****************/

    private class AboutDialog extends JFrame
        implements ActionListener
    {
        /**************/
        /** Constructor **/
        /**************/

        public AboutDialog()
        {
            Bundle bundle = Bundle.getInstance();

            // Misc.
            GridBagConstraints c = new GridBagConstraints();

            // Setup the frame
            setIconImage(mManager.getTitleIcon().getImage());
            // getText here resolves to the enclosing action's method, because JFrame has no
            // getText, so the title matches the action's own label.
            setTitle(getText());

            // Create the content pane.
            ConfigurationPanel panel = new ConfigurationPanel(new BorderLayout());
            setContentPane(panel);

            // Create the tabs
            JTabbedPane tabs = new JTabbedPane();
            tabs.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            panel.add(tabs, BorderLayout.CENTER);

            // General tab
            {
                String theCopyright = null;
                String theBuild = null;
                String theDate = null;
                getClass().getPackage();
                // The product label always carries the version constant from RepoBanner.
                String theProduct = "Repository Manager " + RepoBanner.version;

                // Layout the general info
                JPanel infoPanel = new JPanel(new GridBagLayout());
                // y advances only when a label is added, so the labels present fill consecutive
                // rows in column 0 with no empty rows between them.
                int y = 0;
                if (theProduct != null)
                {
                    RepositoryManager.constrain(c, 0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
                    infoPanel.add(new JLabel(theProduct), c);
                }
                if (theCopyright != null)
                {
                    RepositoryManager.constrain(c, 0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
                    infoPanel.add(new JLabel(theCopyright), c);
                }
                if (theBuild != null)
                {
                    RepositoryManager.constrain(c, 0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
                    infoPanel.add(new JLabel(theBuild), c);
                }
                if (theDate != null)
                {
                    RepositoryManager.constrain(c, 0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
                    infoPanel.add(new JLabel(theDate), c);
                }
                tabs.addTab(bundle.getString("AboutAction.GeneralTab"), null, infoPanel);
            }

            // Packages tab
            {
                JPanel pane = new JPanel(new BorderLayout());
                pane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

                // Get the packages
                Package[] pkgs = Package.getPackages();
                // Package.getPackages returns the packages known to the caller's class loader and
                // its ancestors; sorting them by name lists the table rows alphabetically.
                Arrays.sort(pkgs,
                            new Comparator()
                            {
                                public int compare(Object o1, Object o2)
                                {
                                    return ((Package)o1).getName().compareTo(((Package)o2).getName());
                                }

                                public boolean equals(Object obj)
                                {
                                    return false;
                                }
                            });

                Vector vec = new Vector();
                for (int i = 0; i < pkgs.length; i++)
                {
                    Package pkg = pkgs[i];
                    String name = pkg.getName();

                    // Filter out 'java.' and 'javax.' packages
                    if (name.startsWith("java.") || name.startsWith("javax."))
                    {
                        continue;
                    }

                    // Filter out packages without implementation versions
                    String version = pkg.getImplementationVersion();
                    // getImplementationVersion returns null when the package's manifest gives no
                    // version, so such packages are skipped, as are those with an empty version
                    // string.
                    if ((version == null) || (version.length() == 0))
                    {
                        continue;
                    }

                    // Each row is a two-element Vector, in the same order as the two header
                    // columns built below.
                    Vector row = new Vector();

                    // Package name
                    row.add(name);

                    // Package version
                    row.add(version);

                    // Add the row
                    vec.add(row);
                }

                // Set up the header
                Vector head = new Vector();
                head.add(bundle.getString("AboutAction.PackageName"));
                head.add(bundle.getString("AboutAction.PackageVersion"));

                // A JTable built from vectors uses a DefaultTableModel, whose cells are editable
                // by default; edits change only the table's own vectors, not the packages.
                JTable table = new JTable(vec, head);
                pane.add(new JScrollPane(table), BorderLayout.CENTER);

                tabs.addTab(bundle.getString("AboutAction.PackagesTab"), null, pane);
            }

            // Properties tab
            {
                JPanel pane = new JPanel(new BorderLayout());
                pane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

                // Get the properties
                Properties props = (Properties)mManager.getServices().getProperties().clone();
                // Don't show the embedded rendezvous tokens.
                props.remove("repoFactory.rvEmbeddedTicket");

                // Get the keys in sorted order
                Vector vec = new Vector();
                // propertyNames also returns keys that exist only in the defaults, so those appear
                // in the table. The key removed above was removed only from the clone, and the
                // services' own properties still hold it.
                Enumeration eNumeration = props.propertyNames();
                while (eNumeration.hasMoreElements())
                {
                    vec.add(eNumeration.nextElement());
                }
                // The names are copied into a String array so they can be sorted; the cast fails
                // with a ClassCastException if any name is not a String.
                String[] keys = new String[vec.size()];
                for (int i = 0; i < keys.length; i++)
                {
                    keys[i] = (String)vec.get(i);
                }
                Arrays.sort(keys,
                            new Comparator()
                            {
                                public int compare(Object o1, Object o2)
                                {
                                    // Plain String order is case-sensitive: "Zeta" sorts before
                                    // "alpha" because uppercase letters have lower code points.
                                    return ((String)o1).compareTo((String)o2);
                                }

                                public boolean equals(Object obj)
                                {
                                    return false;
                                }
                            });
                // The vector is reused: after holding the unsorted names, it now collects the
                // table rows in sorted key order.
                vec = new Vector();
                for (int i = 0; i < keys.length; i++)
                {
                    String name = keys[i];

                    // Values are read with getProperty, which falls back to the defaults, so a key
                    // taken from the defaults shows its default value.
                    Vector row = new Vector();

                    // Property name
                    row.add(name);

                    // Property value
                    row.add(props.getProperty(name));

                    // Add the row
                    vec.add(row);
                }

                // Set up the header
                Vector head = new Vector();
                head.add(bundle.getString("AboutAction.PropertiesName"));
                head.add(bundle.getString("AboutAction.PropertiesValue"));

                // Make the table
                JTable table = new JTable(vec, head);
                pane.add(new JScrollPane(table), BorderLayout.CENTER);

                // Add the tab
                tabs.addTab(bundle.getString("AboutAction.PropertiesTab"), null, pane);
            }

            // Get the default size
            int width = 512;
            int height = 384;
            // The size is fixed rather than packed, and the tables scroll inside it.
            setSize(width, height);

            // Get the screen size
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            // Centres the window on screen: on a 1920x1080 screen, x = (1920 - 512) / 2 = 704 and
            // y = (1080 - 384) / 2 = 348. A screen smaller than the window gives negative offsets.
            int x = (screen.width - width) / 2;
            int y = (screen.height - height) / 2;
            setLocation(x, y);

            // And listener to deal with close
            addWindowListener(new WindowAdapter()
                {
                    public void windowClosing(WindowEvent ev)
                    {
                        // Hiding and disposing frees the window's resources. Clearing the field
                        // makes the next actionPerformed build and register a new window instead
                        // of showing this disposed one.
                        setVisible(false);
                        dispose();
                        aboutDialog = null;
                    }
                });
        }

        /*******************************/
        /** AboutDialog Implementation **/
        /*******************************/

        public void actionPerformed(ActionEvent ev)
        {
        }
    }
}
