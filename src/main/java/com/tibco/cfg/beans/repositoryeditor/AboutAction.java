/*
 * Shows one About window with three tabs: product lines read from this class's package attributes,
 * a name-sorted table of loaded packages that carry an implementation version, and a name-sorted
 * table of the editor services' properties. The action builds the window on first use, registers
 * it with the services and reuses it on later calls. Closing the window disposes it and clears the
 * cached reference, so the next call rebuilds it and picks up the properties as they are then.
 */
package com.tibco.cfg.beans.repositoryeditor;

import com.tibco.cfg.client.ConfigurationAction;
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
import java.text.MessageFormat;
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

/**
 * Action that displays an About dialog box
 */
class AboutAction extends ConfigurationAction {
	
	private RepositoryEditor repositoryEditor;
	/**
	 * Null before first use and again after the window is closed; actionPerformed uses this to
	 * decide whether to build a new window.
	 */
	private AboutDialog aboutDialog;
	
	AboutAction(RepositoryEditor repositoryEditor) {
		this.repositoryEditor=repositoryEditor;
		setText(Bundle.getInstance().getString("AboutAction.Text"));
	}
	
	public void actionPerformed(ActionEvent actionEvent) {
		// Build and register only once per window lifetime; later calls just show the existing
		// window and bring it forward.
		if (aboutDialog==null) {
			aboutDialog=new AboutDialog();
			repositoryEditor.getServices().registerWindow(aboutDialog);
		}
		aboutDialog.show();
		aboutDialog.requestFocus();
	}
	
	/**
	 * An inner, non-static class, so it can read repositoryEditor and clear aboutDialog of the
	 * enclosing action when it closes.
	 */
	private class AboutDialog extends JFrame implements ActionListener {
		public AboutDialog() {
			Bundle bundle=Bundle.getInstance();
			
			GridBagConstraints gc=new GridBagConstraints();
			
			setIconImage(repositoryEditor.getTitleIcon().getImage());
			// JFrame has no getText, so this resolves to the enclosing action's text, making the
			// window title match the menu label.
			setTitle(getText());
			
			ConfigurationPanel cp=new ConfigurationPanel(new BorderLayout());
			setContentPane(cp);
			
			JTabbedPane tp=new JTabbedPane();
			tp.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
			cp.add(tp, BorderLayout.CENTER);
			
			String prod = null;
			String title = null;
			String vend = null;
			String build = null;

			// getPackage can return null when no package was defined for the class. In that case
			// only the product and version lines are set, and the vendor and build labels are
			// skipped. With a package, all four strings are non-null even if an attribute is
			// missing, because MessageFormat renders a null argument as the text "null".
			Package pkg = getClass().getPackage();
			if (pkg != null) {
			  prod = MessageFormat.format(bundle.getString("AboutAction.Product"), new Object[] {pkg.getSpecificationTitle()});
			  vend = MessageFormat.format(bundle.getString("AboutAction.Vendor"), new Object[] {pkg.getSpecificationVendor()});
			  title = MessageFormat.format(bundle.getString("AboutAction.Version"), new Object[] {pkg.getSpecificationVersion()});
			  build = MessageFormat.format(bundle.getString("AboutAction.Build"), new Object[] {pkg.getImplementationVersion()});
			} else {
        prod = "Repository Editor -- This is an unsupported product";
    	  title = RepoBanner.version.toString();
			}
			// Counts grid rows so present lines stack with no gaps; for example, with no package,
			// the product line takes row 0 and the version line takes row 1.
			int yc=0;
			
			JPanel generalPanel=new JPanel(new GridBagLayout());
			
			if (prod!=null) {
				constrain(gc, 0, yc++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
				generalPanel.add(new JLabel(prod), gc);
			}
			
			if (title!=null) {
				constrain(gc, 0, yc++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
				generalPanel.add(new JLabel(title), gc);
			}
			
			if (vend!=null) {
				constrain(gc, 0, yc++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
				generalPanel.add(new JLabel(vend), gc);
			}
			
			if (build!=null) {
				constrain(gc, 0, yc++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
				generalPanel.add(new JLabel(build), gc);
			}
			
			tp.addTab(bundle.getString("AboutAction.GeneralTab"), null, generalPanel);
			
			JPanel packagesPanel=new JPanel(new BorderLayout());
			packagesPanel.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
			
			// Packages are sorted by name so the table reads alphabetically.
			Package[] pkgs=Package.getPackages();
			Arrays.sort(pkgs, new Comparator() {
				public int compare(Object x, Object y) {
					Package px=(Package)x;
					Package py=(Package)y;
					String nx=px.getName();
					String ny=py.getName();
					return nx.compareTo(ny);
				}
				public boolean equals(Object obj) {
					return false;
				}
			});
			
			Vector rows=new Vector();
			for (int index=0; index<pkgs.length; index++) {
				Package pg=pkgs[index];
				String nx=pg.getName();
				// Skips core java. and javax. packages and any package with no or an empty
				// implementation version; each kept package becomes a two-cell row matching the
				// two headers.
				if (!nx.startsWith("java.") && !nx.startsWith("javax.")) {
					String ver = pg.getImplementationVersion();
					if (ver != null && ver.length() != 0)
					{
						Vector row=new Vector();
						row.add(nx);
						row.add(ver);
						rows.add(row);
					}
				}
			}
			
			Vector headers=new Vector();
			headers.add(bundle.getString("AboutAction.PackageName"));
			headers.add(bundle.getString("AboutAction.PackageVersion"));
			
			JTable packageTable=new JTable(rows, headers);
			JScrollPane packageScroll=new JScrollPane(packageTable);
			packagesPanel.add(packageScroll, BorderLayout.CENTER);
			
			tp.addTab(bundle.getString("AboutAction.PackagesTab"), null, packagesPanel);
			
			JPanel propertiesPanel=new JPanel(new BorderLayout());
			propertiesPanel.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
			// The clone is taken so that removing a key changes only the copy shown here, not the
			// services' own properties.
			Properties props=(Properties)repositoryEditor.getServices().getProperties().clone();
			props.remove("repoFactory.rvEmbeddedTicket");
			Vector vecNames=new Vector();
			// propertyNames also yields keys from default properties, and getProperty below also
			// consults those defaults, so every listed name has a value.
			for (Enumeration names=props.propertyNames(); names.hasMoreElements(); ) {
				String name=(String)names.nextElement();
				vecNames.add(name);
			}
			
			String[] propNames=new String[vecNames.size()];
			for (int index=0; index<propNames.length; index++) {
				propNames[index]=(String)vecNames.get(index);
			}
			
			Arrays.sort(propNames, new Comparator() {
				public int compare(Object x, Object y) {
					String propNameX=(String)x;
					String propNameY=(String)y;
					return propNameX.compareTo(propNameY);
				}
				public boolean equals(Object obj) {
					return false;
				}
			});
			
			Vector propRows=new Vector();
			for (int index=0; index<propNames.length; index++) {
				String name=propNames[index];
				Vector row=new Vector();
				row.add(name);
				row.add(props.getProperty(name));
				propRows.add(row);
			}
			
			Vector propHeaders=new Vector();
			propHeaders.add(bundle.getString("AboutAction.PropertiesName"));
			propHeaders.add(bundle.getString("AboutAction.PropertiesValue"));
			
			JTable propTable=new JTable(propRows, propHeaders);
			JScrollPane propScroll=new JScrollPane(propTable);
			propertiesPanel.add(propScroll, BorderLayout.CENTER);
			
			tp.addTab(bundle.getString("AboutAction.PropertiesTab"), null, propertiesPanel);
			
			// Fixed 512 by 384 window, centred on the screen; for example, on a 1024 by 768 screen
			// it is placed at 256, 192.
			int width=512;
			int height=384;
			setSize(width, height);
			Dimension size=Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((size.width-width)/2, (size.height-height)/2);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					// Hiding and disposing release the window, and clearing the field makes the
					// next actionPerformed build a fresh one.
					AboutDialog.this.setVisible(false);
					AboutDialog.this.dispose();
					aboutDialog=null;
				}
			});
		}
		
		public void actionPerformed(ActionEvent actionEvent) {
		}
		
		/**
		 * Sets all eight fields on every call, so one shared constraints object can be reused for
		 * each add without values carrying over; GridBagLayout copies the constraints when a
		 * component is added.
		 */
		GridBagConstraints constrain(GridBagConstraints constraints, int x, int y, int width, int height, double weightx, double weighty, int anchor, int fill) {
			constraints.anchor = anchor;
			constraints.fill = fill;
			constraints.gridheight = height;
			constraints.gridwidth = width;
			constraints.gridx = x;
			constraints.gridy = y;
			constraints.weightx = weightx;
			constraints.weighty = weighty;
			return constraints;
		}
	}
}
