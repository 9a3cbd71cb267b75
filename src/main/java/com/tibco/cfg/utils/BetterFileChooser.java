/*
 * Extends the Swing file chooser so that, under the Windows chooser UI, typed names, list clicks
 * and wildcard patterns are handled before the dialog is approved. The constructor finds the UI's
 * name field, approve button and file list by briefly planting a marker text and searching the
 * component tree for it. It then attaches listeners that mark a list selection as pending for two
 * event-queue passes. approveSelection uses that pending file or the selected file, turns a
 * wildcard name into a list filter applied through accept and refreshList, and applies the
 * overwrite and new-file policies. cancelSelection is deferred so that a pending list selection is
 * approved instead of cancelled.
 */
package com.tibco.cfg.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

public class BetterFileChooser extends JFileChooser 
{
	/**
	 * Overwrite policy read by approveSelection; only PROMPT_OVERWRITE changes behaviour there,
	 * and any other value lets an existing file be approved without asking.
	 */
	private int overwrite = NO_PROMPT_OVERWRITE;	
	/**
	 * New-file policy read by approveSelection; only NO_NEW_FILE is checked there, so any other
	 * value lets a missing file be approved.
	 */
	private int allowNewFile = NO_PROMPT_OVERWRITE;
	
	public static final int NO_OVERWRITE_NEW_FILE_ONLY = 1;
	public static final int PROMPT_OVERWRITE = 2;
	public static final int NO_PROMPT_OVERWRITE = 3;
	
	/**
	 * Values compared against allowNewFile; approveSelection tests only NO_NEW_FILE.
	 */
	public static final int ONLY_NEW_FILE = 0;
	public static final int NO_NEW_FILE = 1;
	public static final int PROMPT_NEW_FILE = 2;
	public static final int ALLOW_NEW_FILE = 3;	
	
	private int newFileMode = ALLOW_NEW_FILE;
	private int pendingMode = ALLOW_NEW_FILE;	
	
    private boolean windowsUi;
    /**
     * True from a name-field or approve-button action until two event-queue passes later; while it
     * is set, cancelSelection approves instead of cancelling.
     */
    private boolean listSelectionPending;
    /**
     * File that was selected in the list when that action fired; it is cleared together with
     * listSelectionPending, and approveSelection prefers it over getSelectedFile.
     */
    private File listedFile;
    /**
     * Components found by initWindowsUi; all stay null under other UIs, which is why later methods
     * check nameField and fileList for null.
     */
    private JTextField nameField;
    private JButton approveButton;
    private JList fileList;
    
    /**
     * Name typed with * or ? that accept uses to filter the list; null means no filtering.
     */
    private String wildcardPattern;
    
    public BetterFileChooser() 
    {
        this(null, null);
    }

    public BetterFileChooser(File f) 
    {
        this(f, null);
    }

    public BetterFileChooser(File f, FileSystemView fs) 
    {
        super(f, fs);
        // Only the Windows chooser UI, identified by its class name, gets the component search and
        // listeners; other UIs leave windowsUi false and the found components null.
        if(!getUI().getClass().getName().equals("com.sun.java.swing.plaf.windows.WindowsFileChooserUI"))
        	{
        		windowsUi = false;
        		return;
        	}
        	else
        	{
        		windowsUi = true;
        		initWindowsUi();
        	}
    }

    /**
     * Initialize fields we need for the Windows implementation.
     */
  private void initWindowsUi() {
    // Marker text that briefly becomes the selected file name and then the approve button text, so
    // the recursive searches can find the real field and button by matching text; the previous
    // selection and button text are restored right after each search.
    String approveButtonName = "__ApproveButtonMarkerText";
    File selectedFile = getSelectedFile();
    setSelectedFile(new File(approveButtonName));
    nameField = findTextField(approveButtonName);
    setSelectedFile(selectedFile);
    String currentApproveText = getApproveButtonText();
    setApproveButtonText(approveButtonName);
    approveButton = findApproveButton(approveButtonName);
    setApproveButtonText(currentApproveText);
    // The first JList found in the depth-first walk is taken as the file list.
    fileList = findListIn(this);
    ActionListener l = 
        new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Runs for Enter in the name field and for the approve button, and records any
                // File selected in the list at that moment.
                listSelectionPending = true;
                Object sel = fileList.getSelectedValue();
                if (sel instanceof File) {
                    listedFile = (File) sel;
                }
                /* Clear the pending state after two passes of the event queue */
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                listSelectionPending = false;
                                listedFile = null;
                            }
                        });
                    }
                });
            }
        };
    nameField.addActionListener(l);
    approveButton.addActionListener(l);    
    nameField.addFocusListener(
    	new FocusAdapter()
    	{
    		public void focusGained(FocusEvent e)
    		{
    			// Focusing the name field clears the list selection, so a later action does not
    			// pick up a stale list entry.
    			BetterFileChooser.this.fileList.getSelectionModel().clearSelection();    			
    		}
    	}
    );
  }

    /**
     * Points the chooser at f only if its parent is an existing directory, and otherwise returns
     * false so callers can try another file; a bare name with no parent also returns false.
     */
    public boolean configureForFile(File f) 
    {
        File parent = f.getParentFile();
        if (parent != null && parent.exists() && parent.isDirectory()) 
        {
            setCurrentDirectory(parent);
            setSelectedFile(f);
            return true;
        } else 
        { return false; }
    }

    public int getAllowNewFile() 
    { return allowNewFile; }

    public void setAllowNewFile(int allowNewFile) 
    { this.allowNewFile = allowNewFile; }

    public void approveSelection() 
    {
    	// Any look and feel not named Windows gets the inherited approval with no policy checks.
    	if(!UIManager.getLookAndFeel().getName().equals("Windows"))
    	{
    		super.approveSelection();
    		return;
    	}
    	   	    	   	    
        File selectedFile;
        
        // A file recorded from the list action takes precedence over the chooser's selected file
        // and skips the wildcard check.
        if (listedFile != null)
            selectedFile = listedFile;
        else 
        {
        	selectedFile = getSelectedFile();
        	// A name such as *.txt, on Windows NT, becomes the filter pattern and the list is
        	// refreshed instead of approving; any other name clears the pattern.
        	if((selectedFile != null) && (hasWildcard(selectedFile.getName())))
        	{
        		wildcardPattern = selectedFile.getName();
        		refreshList();
        		return;
        	}
        	else
        		wildcardPattern = null; 
        }

        // With nothing selected the dialog simply stays open.
        if(selectedFile == null)            
        	return;  

        // Under FILES_ONLY, approving a directory navigates into it rather than closing the
        // dialog.
        if (selectedFile.isDirectory() && getFileSelectionMode() == FILES_ONLY) 
        {
            setCurrentDirectory(selectedFile);
            return;
        }
        
        if (selectedFile.exists()) 
        {
            if (overwrite == PROMPT_OVERWRITE) 
            {
                // The existing file is highlighted in the list before the confirmation dialog, and
                // a No answer keeps the dialog open.
                selectListItem(selectedFile);
                if (!overwriteExistingFile(selectedFile))            	
                    return; 
            }
            /* else drop to end */
        } else 
        {
            if (allowNewFile == NO_NEW_FILE) 
            {
                if (getFileSelectionMode() != FILES_ONLY && nameField != null) 
                {
                    String name = nameField.getText();
                    File parentFile = selectedFile.getParentFile();
                    if (parentFile != null && name.equals(parentFile.getName())) 
                    {
                        // The typed name is the parent directory itself: accept it
                        super.approveSelection();
                        return;
                    }
                }
                // noNewFile reports the missing file and the dialog stays open.
                noNewFile(selectedFile);
                return;
            } /* else Drop to end */
        }
        super.approveSelection();
    }

    /**
     * Selects the first item that matches the supplied file.
     */
    private void selectListItem(File f) 
    {
        // Does nothing when no list was found; otherwise it selects the first entry equal to f by
        // File.equals.
        if (fileList == null) return; 
      
        ListModel dataModel = fileList.getModel();
        int size = dataModel.getSize();
        for (int j = 0; j < size; j++) 
        {
            Object value = dataModel.getElementAt(j);
            if (value instanceof File && ((File)value).equals(f)) 
            {
                fileList.setSelectedIndex(j);
                break;
            }
        }
    }

    /**
     * Call back method when NoNewFile option is selected and file specified
     * does not exist.  Override with your own implementation if you need
     * some custom behaviour.
     */
    public void noNewFile(File f) 
    {
        // The message pattern receives the file path as argument {0} through MessageFormat.
        Bundle b = Bundle.getInstance();
        String title = getDialogTitle();
        JOptionPane.showMessageDialog(
            this,
            MessageFormat.format(
            		b.getString("FileChooser.FileNotFoundMessage"), f.toString()),
            title,
            JOptionPane.INFORMATION_MESSAGE);
    }


    /**
     * Call back method when an overwrite selection is made and the file
     * already exists. Override with your own implementation if you need
     * some custom behaviour.
     */
    public boolean overwriteExistingFile(File f) 
    {
        Bundle b = Bundle.getInstance();
        String title = getDialogTitle();        
        // Only a Yes answer returns true; No or closing the dialog returns false.
        return JOptionPane.showConfirmDialog(this, 
        			b.getString("FileChooser.FileExistsMessage"), title, 
        			JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public void setCurrentDirectory(File dir) 
    {
    	// Selects all text in the name field so that typing after navigation replaces it.
    	if (nameField != null) 
    	{
	        nameField.setSelectionStart(0);
	        nameField.setSelectionEnd(nameField.getText().length());
    	}
        
        // The wildcard filter survives only while the name field still shows the pattern; any
        // other text, or no name field, drops it before the directory changes.
        if ( (wildcardPattern != null) && ((nameField == null) || (!nameField.getText().equals(wildcardPattern))) )
        {
        	wildcardPattern = null;
        }
        
        super.setCurrentDirectory(dir);
    }

    /**
     * Cancels later; while a list selection is pending the selection is
     * approved instead.
     */
    public void cancelSelection() 
    {
        // The decision is deferred one event-queue pass, so a listener that marks a list selection
        // pending during the same event is seen.
        SwingUtilities.invokeLater(new Runnable() 
        {            
            public void run() 
            {
                if (!listSelectionPending) 
                    cancelSelectionDefault();
                else 
                    approveSelection();
            }            
        });
    }

    /**
     * Lets the queued runnable reach the inherited cancel, since inside the anonymous Runnable a
     * plain super call would not refer to the chooser.
     */
    private void cancelSelectionDefault() 
    { super.cancelSelection(); }
    
    public int getOverwrite() 
    { return overwrite; }
    
    public void setOverwrite(int overwrite) 
    { this.overwrite = overwrite; }

    /**
     * Set by the first paint, so the name field is asked for focus only once, when the chooser is
     * first drawn.
     */
    private boolean focusRequested;

    public void paint(Graphics g) 
    {
        if (!focusRequested) 
        {
            if (nameField != null) 
                nameField.requestFocus();
            focusRequested = true;
        }
        super.paint(g);
    }

    //======================================================
    // Windows Specific Functionality
    //======================================================


    private JTextField findTextField(String expectedValue) 
    { return findTextFieldIn(this, expectedValue); }

    /**
     * Depth-first search that descends into each child before testing it, returning the first
     * JTextField whose text equals value, or null.
     */
    private static JTextField findTextFieldIn(Container container, String value) 
    {
        int count = container.getComponentCount();
        for (int i = 0; i < count; ++i) 
        {
            Component component = container.getComponent(i);
            if (component instanceof Container)
            {
                JTextField tf = findTextFieldIn((Container) component, value);
                if (tf != null) 
                    return tf; 
            }
            
            if (component instanceof JTextField) 
            {
                JTextField tf = (JTextField) component;
                String text = tf.getText();
                if (text != null) 
                { 
                	if (text.equals(value))
                	{
                		return tf; 
                	}
                }
            }
        }
        return null;
    }

    private JButton findApproveButton(String buttonText) 
    { return findButtonIn(this, buttonText); }

    /**
     * Same depth-first order as findTextFieldIn, but matches a JButton by its text.
     */
    private static JButton findButtonIn(Container container, String value) 
    {
        int count = container.getComponentCount();
        for (int i = 0; i < count; ++i) 
        {
            Component component = container.getComponent(i);
            if (component instanceof Container)
            {
                JButton button = findButtonIn((Container) component, value);
                if (button != null) 
                    return button; 
            }            
            if (component instanceof JButton) 
            {
                JButton button = (JButton) component;
                String text = button.getText();
                if (text != null) 
                {
                    if (text.equals(value))
                        return button;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first JList in depth-first order, with a component's children searched before
     * the component itself, or null if there is none.
     */
    private static JList findListIn(Container container) 
    {
        int count = container.getComponentCount();
        for (int i = 0; i < count; ++i) 
        {
            Component component = container.getComponent(i);
            if (component instanceof Container)
            {
                JList list = findListIn((Container) component);
                if (list != null) 
                    return list; 
            }            
            if (component instanceof JList) 
                return (JList) component;
        }
        return null;
    }

    public int showDialog(Component parent, String approveButtonText) 
    {
        if (parent != null)
            parent.repaint();
        return super.showDialog(parent, approveButtonText);
    }
    
    /**
     * With a pattern set, directories keep the inherited result so navigation still works, and
     * hidden files are excluded. Names are matched case-insensitively by upper-casing both sides.
     */
    public boolean accept(File file)
    {
    	boolean retval = super.accept(file);    	
    	if(wildcardPattern == null)
    		return retval;
    	if(file.isDirectory())
    		return retval;
    	else if(wildcardPattern.indexOf(".") == -1)
    	{
    		// A pattern without an extension keeps files the ancestor rejects rejected.
    		if(!retval)
    			return false;
    	}
    	if(file.isHidden())
    		return false;
    	return matchesWild(file.getName().toUpperCase(), wildcardPattern.toUpperCase());
    }
    
    public static boolean matchesWild(String str, String wild)
    {
    	return matchesWild(str.toCharArray(), 0, wild.toCharArray(), 0);
    }
    
    /**
     * Recursive matcher in which * matches any run of characters, including none, and ? matches
     * exactly one; the whole string must be consumed. Example: A.TXT against *.T?T: * first tries
     * zero characters and fails on '.' against 'A'. After consuming 'A' it matches '.', 'T', '?'
     * for 'X' and 'T', ending both arrays together, so it returns true.
     */
    public static boolean matchesWild(char[] str, int strPos, char[] wild, int wildPos)
    {
    		if(strPos == str.length) 
    		{
    			if(wildPos == wild.length)
    				return true;
    			return false;
    		}
    		if(wildPos == wild.length) 
        		return false;
        char tok = wild[wildPos];
    		if(tok == '*') 
    		{
    			// i runs up to str.length inclusive so that * can also match an empty remainder.
    			for(int i = strPos; i <= str.length; ++i) 
    			{
    				if(matchesWild(str, i, wild, wildPos + 1))
    					return true;
    			}
    			return false;
    		}
    		if(tok == '?' || str[strPos] == tok)
    			return matchesWild(str, strPos + 1, wild, wildPos + 1);
    		return false;
    }    
    
    /**
     * Switching to the parent and back makes the inherited chooser list the directory again,
     * applying accept; both calls go to the inherited method so this class's override does not
     * drop the wildcard pattern.
     */
    public void refreshList()
    {  
    	  File dir = getCurrentDirectory();
    	  super.setCurrentDirectory(dir.getParentFile());
    	  super.setCurrentDirectory(dir);
    }
    
    private boolean hasWildcard(String entry) // Only applies to Windows NT.
    {
    	// Wildcards are recognised only when the os.name property is exactly Windows NT; elsewhere
    	// such names go through the normal approval checks.
    	if(!System.getProperties().get("os.name").toString().equals("Windows NT"))
    		return false;
    	return(entry.indexOf(("*")) != -1 || entry.indexOf("?") != -1);	
    }
}
