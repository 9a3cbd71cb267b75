/*
 * Reference field for File values. browse builds a BetterFileChooser, points it at the typed path,
 * applies the NO_NEW_FILE policy, title and filters, shows an open dialog and returns the chosen
 * file. Text converts to and from a File path, and a value is valid only if it is a File that
 * exists on disk.
 */
package com.tibco.cfg.utils;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

public class FileField extends ReferenceField {
    private String dialogTitle;
    /**
     * Filters collected before any chooser exists; each new chooser receives them in insertion
     * order.
     */
    private ArrayList choosableFileFilters;
    
    /**
     * A new chooser is built for each click, with settings applied in order: starting directory,
     * then configureChooser, then display; null means the dialog was not approved.
     */
    public Object browse() {
		BetterFileChooser chooser = new BetterFileChooser();
		configureChooserForText(chooser);
		configureChooser(chooser);
		if(displayChooser(chooser) == BetterFileChooser.APPROVE_OPTION)
		{
			File selected = retrieveValue(chooser);
			return selected;
		}
		else
		{
			return null;
		}
    }

    public File getFileValue() {
        return (File) getValue();
    }

    /**
     * Falls back to the non-canonical file if resolution throws anything.
     */
    public File getCanonicalFileValue() {
        File f = getFileValue();
        try {
            return f.getCanonicalFile();
        } catch (Throwable t) {
            return f;
        }
    }

    public boolean isValidValue(Object o){
        if (!(isLegalValueType(o)))
            return false;
        
        File f = (File) o;
        return f.exists();
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    public void addChoosableFileFilter(FileFilter filter){
    	if (choosableFileFilters == null)
    		choosableFileFilters = new ArrayList();
        choosableFileFilters.add(filter);
    }

    public void setDialogTitle(String dialogTitle){
        this.dialogTitle = dialogTitle;
    }

    /**
     * @see ReferenceField#getBrowseToolTipText
     */
    public String getBrowseToolTipText(){
        return "Browse for file"; 
    }

    /**
     * @see ReferenceField#getTextRepresentation
     */
    public String getTextRepresentation(Object o){
        return o.toString();
    }

    /**
     * @see ReferenceField#getObjectRepresentation
     */
    public Object getObjectRepresentation(String text){
        return new File(text);
    }

    /**
     * @see ReferenceField#isLegalValueType
     */
    public boolean isLegalValueType(Object o){
        return (o instanceof File);
    }
    
    public File retrieveValue(BetterFileChooser chooser){
        return chooser.getSelectedFile();
    }

    private void configureChooserForText(BetterFileChooser bfc){
        String txt = getTextValue();
    	
        // The typed text is tried first; if its parent is not an existing directory, the file from
        // getFileValue is tried, and if that also fails the chooser keeps its default directory.
        if (bfc.configureForFile(new File(txt)))
            return;
        bfc.configureForFile(getFileValue());
    }
    
    public void configureChooser(BetterFileChooser bfc){
        bfc.setAllowNewFile(BetterFileChooser.NO_NEW_FILE);
        if (dialogTitle != null)
            bfc.setDialogTitle(dialogTitle);
        if (choosableFileFilters != null)
        	for (int i = 0; i < choosableFileFilters.size(); i++)
        		bfc.addChoosableFileFilter((FileFilter)choosableFileFilters.get(i));            
    }

    /**
     * Uses the frame found for this field as the dialog parent and returns the chooser's option
     * code, such as APPROVE_OPTION.
     */
    public int displayChooser(BetterFileChooser bfc){
        return bfc.showOpenDialog(UIUtils.getFrame(this));
    }
}
