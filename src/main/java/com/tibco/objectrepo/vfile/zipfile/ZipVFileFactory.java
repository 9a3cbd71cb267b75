package com.tibco.objectrepo.vfile.zipfile;

import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.util.IOUtilities;
import com.tibco.objectrepo.vfile.VFile;
import com.tibco.objectrepo.vfile.VFileDirectory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.objectrepo.vfile.memfile.MemVFileDirectory;
import com.tibco.objectrepo.vfile.memfile.MemVFileStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class is a memory based VFileFactory that is created from and saved to
 * a ZIP archive.
 * @see VFileFactory
 */
public class ZipVFileFactory
    extends com.tibco.objectrepo.vfile.memfile.MemVFileFactory {
    /** 
     * Create a new VFileFactory
     */
    public ZipVFileFactory() {
        super();
    }
    
    /** 
     * Create a new VFileFactory based on the contents of the URI.
     * @param uri the URI of the zip file to use
     * @exception com.tibco.objectrepo.OperationFailedException thrown if the zip file can not be opened
     */
    public ZipVFileFactory(String uri)
    throws com.tibco.objectrepo.ObjectRepoException{
        this(uri, false);
    }
    
    /** 
     * Create a new VFileFactory based on the contents of the URI.
     * Specifying keepOpen tells the ZipVFileFactory to not unzip the files,
     * but simply create ZipVFileStreams that unzip their data on demand and
     * at the last moment.
     * @param uri the URI of the zip file to use
     * @param keepOpen true to keep the zip file open and read entries lazily
     * @exception com.tibco.objectrepo.OperationFailedException thrown if the zip file can not be opened
     */
    public ZipVFileFactory(String uri, boolean keepOpen)
    throws com.tibco.objectrepo.ObjectRepoException {
        super();
        
        // rootURI is recorded even when the file is missing, so save() can create it later.
        rootURI=uri;
        
        // A missing archive gives an empty factory and is not an error.
        if (!(new java.io.File(rootURI).exists())) {
            return;
        }
        
        // Construct ourselves from the zip file
        java.util.zip.ZipFile zip=null;
        try{
            zip=new java.util.zip.ZipFile(rootURI);
            java.util.zip.ZipEntry ze = null;
            for (java.util.Enumeration zipFiles=zip.entries();zipFiles.hasMoreElements();){
                ze = (java.util.zip.ZipEntry)zipFiles.nextElement();
                // Directory entries are skipped. Directories come into being from the paths of the
                // files inside them.
                if (ze.isDirectory()){
                    continue;
                }
                final MemVFileStream vfs = (MemVFileStream)create(ze.getName(),true);
                if (keepOpen) {
                    final MemVFileDirectory dir=(MemVFileDirectory)vfs.getParent();
                    // Lazy mode replaces the empty memory stream in its parent with a wrapper that
                    // reads from the open ZipFile on demand. This requires zipFile to stay open
                    // until destroy.
                    final ZipVFileStream zvfs=new ZipVFileStream(vfs,ze,zip);
                    dir.addChild(zvfs,false);
                } else {
                    final java.io.InputStream zis=zip.getInputStream(ze);
                    // A null entry stream leaves the created stream empty.
                    if (zis!=null)
                        vfs.update(zis);
                }
            }
            if (keepOpen) {
                zipFile=zip;
            } else {
                zip.close();
            }
            
        }catch(IOException ioe){
            throw new com.tibco.objectrepo.OperationFailedException("IO error on zip file.",rootURI,ioe);
            
        }
    }
    
    /** 
     * Create a new VFileFactory based on the contents of the inputstream
     * @param stream the input stream for the zip file
     * @exception com.tibco.objectrepo.OperationFailedException thrown if the zip file can not be opened
     */
    public ZipVFileFactory (ZipInputStream stream)
    throws com.tibco.objectrepo.ObjectRepoException {
        super();
        
        try {
            // The shared ZipInputStream is read by update up to the end of each entry. closeEntry
            // then moves to the next entry. The caller still owns the stream, and it is never
            // closed here.
            for (ZipEntry ze = stream.getNextEntry(); ze != null; ze = stream.getNextEntry()){
                if (!ze.isDirectory()){
                    final MemVFileStream vfs = (MemVFileStream)create(ze.getName(),true);
                    vfs.update(stream);
                }
                stream.closeEntry();
            }
        } catch (IOException ioe) {
            throw new com.tibco.objectrepo.OperationFailedException("IO error on zip file.","",ioe);
        }
    }
    
    /** 
     * Save the VFile to the URI it was created from.
     * @exception com.tibco.objectrepo.OperationFailedException if an I/O or creation error occurs
     */
    public void save()
    throws com.tibco.objectrepo.ObjectRepoException {
        // Save ourselves to the zip file
        if (zipFile!=null) {
            throw new OperationFailedException("Not allowed to save to read-only ZipVFileFactory",rootURI);
        }
        try {
            java.io.File parentDir=(new java.io.File(rootURI)).getParentFile();
            if (null != parentDir) {
                parentDir.mkdirs();
            }
            // The FileOutputStream is closed by save(OutputStream) when it closes the
            // ZipOutputStream that wraps it.
            save(new java.io.FileOutputStream(rootURI));
        } catch (Throwable oops) {
            throw new com.tibco.objectrepo.OperationFailedException("Error in save",rootURI,oops);
        }
    }
    
    /** 
     * Save the VFile to a output stream.
     * @param outputStream the stream to save into
     * @exception com.tibco.objectrepo.OperationFailedException if an I/O or creation error occurs
     */
    public void save(OutputStream outputStream)
    throws com.tibco.objectrepo.ObjectRepoException {
        // Save ourselves to the zip file
        
        ZipOutputStream zipOut = null;
        try {
            zipOut = new ZipOutputStream(new BufferedOutputStream(outputStream));
            // Now, walk the tree and dump
            Stack<VFile> stack = new Stack<VFile>();
            stack.push(getRootDirectory());
            
            while(!stack.empty()){
                VFileDirectory dir = (VFileDirectory)stack.pop();
                for (Iterator i = dir.getChildren(); i.hasNext();){
                    VFile child = (VFile)i.next();
                    if (child instanceof VFileDirectory){
                        stack.push(child);
                        continue;
                    } else if (child instanceof VFileStream){
                        final VFileStream childStream = (VFileStream)child;
                        // Entry names are the project-relative URIs without a leading slash, which
                        // matches how the constructors create them again.
                        zipOut.putNextEntry(new ZipEntry(childStream.getURI()));
                        final java.io.InputStream in=childStream.getInputStream();
                        if (null != in) {
                            IOUtilities.copy(in,zipOut);
                            in.close();
                        }
                        zipOut.closeEntry();
                    }
                }
            }
        } catch (IOException oops) {
            throw new com.tibco.objectrepo.OperationFailedException("Error on save","",oops);
        } finally {
            if (null != zipOut) {
                try {
                    // Closing writes the zip central directory and also closes the caller's
                    // outputStream. An exception from close replaces any exception already being
                    // thrown.
                    zipOut.close();
                } catch (java.io.IOException oops) {
                    throw new com.tibco.objectrepo.OperationFailedException("Error closing stream after save","",oops);
                }
            }
        }
    }
    
    protected void finalize()
    throws java.lang.Throwable {
        destroy();
        super.finalize();
    }
    
    /**
     * A close failure is ignored. zipFile is cleared only when close succeeds, but a repeat call
     * closes the file again at most.
     */
    public void destroy(){
        try {
            if (null != zipFile) {
                zipFile.close();
            }
            zipFile=null;
        } catch (java.io.IOException oopz) {
        }
        super.destroy();
    }
    
    
    protected String rootURI;
    private ZipFile zipFile;
}
