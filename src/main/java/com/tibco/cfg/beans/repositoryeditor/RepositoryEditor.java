/*
 * Embeds a GenericEditor tree rooted at "/" in a configuration editor frame. It connects the tree
 * to the services' repository and user identity, and builds menus that mix service-level actions
 * with the generic editor's own actions. Save and restore checks and shutdown are passed on to the
 * generic editor, which is created only in initialize; initialize therefore has to run before
 * canSave, canRestore or terminate.
 */
package com.tibco.cfg.beans.repositoryeditor;

import com.tibco.cfg.beans.genericeditor.GenericEditor;
import com.tibco.cfg.client.ConfigurationBorder;
import com.tibco.cfg.client.ConfigurationEditor;
import com.tibco.cfg.client.ConfigurationMenu;
import com.tibco.cfg.client.ConfigurationMenuBar;
import com.tibco.cfg.client.ConfigurationServices;
import com.tibco.cfg.client.ConfigurationStatusBar;
import com.tibco.cfg.client.ConfigurationToolBar;
import com.tibco.infra.base.GlobalName;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

/**
 * The Repository editor allows users to edit the repository
 */
public class RepositoryEditor extends ConfigurationEditor {
	
	/**
	 * Created on the first isEditorFor call and reused afterwards.
	 */
	private GlobalName editorName;
	private GenericEditor genericEditor;
	
	public void initialize(ConfigurationServices services) {
		super.initialize(services);
		setContentsIcon(Bundle.getInstance().getIcon("ContentsIcon"));
		setTitle(Bundle.getInstance().getString("Title"));
		setTitleIcon(Bundle.getInstance().getIcon("TitleIcon"));
		
		final JPanel panel=new JPanel();
		panel.setBorder(new ConfigurationBorder());
		panel.setLayout(new BorderLayout());
		
		genericEditor=new GenericEditor();
		// The repository and user details are set before the root name is added, so the tree is
		// populated against the right repository.
		genericEditor.setRepository(services.getRepository(),services.getRepositoryInfo());
		genericEditor.setUserName(services.getUserName());
		genericEditor.setUserDomain(services.getUserDomain());
		genericEditor.addGlobalName(new GlobalName("/"));
		JScrollPane genericScroll=new JScrollPane(genericEditor);
		panel.add(genericScroll, BorderLayout.CENTER);
		
		setComponent(panel);
		
		panel.setOpaque(true);
		// Copies the default background of a new JTree so the panel around the scroll pane matches
		// the tree's colour.
		panel.setBackground(new JTree().getBackground());
		
		ConfigurationMenuBar menuBar=new ConfigurationMenuBar();
		
		// Actions are looked up by string key, either from the services or from the generic
		// editor; each key must match a name that the provider registers.
		ConfigurationMenu fileMenu=menuBar.add(services.getAction("fileMenuAction"));
		fileMenu.add(genericEditor.getAction("newDirectoryAction"));
		fileMenu.add(genericEditor.getAction("newObjectAction"));
		fileMenu.add(genericEditor.getAction("newStringAction"));
		fileMenu.add(genericEditor.getAction("newAssociationAction"));
		fileMenu.add(genericEditor.getAction("newGlobalNameAction"));
		fileMenu.add(genericEditor.getAction("newByteArrayAction"));
		fileMenu.addSeparator();
		fileMenu.add(genericEditor.getAction("importAction"));
		fileMenu.add(genericEditor.getAction("exportAction"));
		fileMenu.add(genericEditor.getAction("loadFileAction"));
		fileMenu.add(genericEditor.getAction("saveFileAction"));
		fileMenu.addSeparator();
		fileMenu.add(services.getAction("saveAction"));
		fileMenu.add(services.getAction("restoreAction"));
		fileMenu.addSeparator();
		fileMenu.add(services.getAction("closeAction"));
		fileMenu.add(services.getAction("exitAction"));
		
		ConfigurationMenu editMenu=menuBar.add(services.getAction("editMenuAction"));
		editMenu.add(genericEditor.getAction("cutAction"));
		editMenu.add(genericEditor.getAction("copyAction"));
		editMenu.add(genericEditor.getAction("pasteAction"));
		editMenu.addSeparator();
		editMenu.add(genericEditor.getAction("editAction"));
		
		ConfigurationMenu windowMenu=menuBar.add(services.getAction("windowMenuAction"));
		windowMenu.add(services.getAction("contentsAction"));
		windowMenu.add(services.getAction("dockAction"));
		windowMenu.add(services.getAction("windowsAction"));
		
		ConfigurationMenu helpMenu=menuBar.add(services.getAction("helpMenuAction"));
		// The About action receives this editor so it can read the title icon and the services.
		helpMenu.add(new AboutAction(this));
		
		setMenuBar(menuBar);
		
		ConfigurationToolBar toolBar=new ConfigurationToolBar();
		toolBar.add(services.getAction("saveAction"));
		toolBar.add(services.getAction("contentsAction"));
		setToolBar(toolBar);
		
		setStatusBar(new ConfigurationStatusBar());
	}
	
	/**
	 * The answer comes from the generic editor's prepareToSave; this editor adds no checks of its
	 * own.
	 */
	public boolean canSave() {
		return genericEditor.prepareToSave();
	}
	
	public boolean canRestore() {
		return genericEditor.prepareToRestore();
	}
	
	/**
	 * Matches only the one fixed global name; any other name, including a child of it, gives
	 * false.
	 */
	public boolean isEditorFor(GlobalName globalName) {
		boolean out=false;
		if (editorName==null) {
			editorName=new GlobalName("/tibco/private/cfg/beans/RepositoryEditor");
		}
		if (globalName.equals(editorName)) {
			out=true;
		}
		return out;
	}
	
	public void terminate() {
		// The generic editor is destroyed before the base class terminates.
		genericEditor.destroy();
		super.terminate();
	}
	
	/**
	 * Produces text such as RepoEditor@1b6d3586[], using the hash code in hexadecimal and an empty
	 * pair of brackets.
	 */
	public String toString() {
		StringBuffer out=new StringBuffer();
		out.append("RepoEditor@");
		out.append(Integer.toHexString(hashCode()));
		out.append("[]");
		return out.toString();
	}
}
