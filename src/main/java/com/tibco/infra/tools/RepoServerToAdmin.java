/*
 * Merges two repository properties files into the path of the second, then moves repository
 * content to match. The head of the file at newFilePath, up to and including its first commented
 * line containing "repository properties ", is kept. Every line of the file at oldFilePath follows
 * it. The merged text is written to a temp file that replaces newFilePath, and the previous
 * contents of newFilePath are kept with a .bak suffix.
 */
package com.tibco.infra.tools;

import com.tibco.administrator.wizard.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RepoServerToAdmin {


public static void migrateFromRepo412(String oldFilePath,String newFilePath)
	   throws IOException, FileNotFoundException {
		   String filesep = System.getProperty("line.separator");
		   String newFilePathTmp=newFilePath+".temp";
		   
		   InputStream ins = new FileInputStream(new File(newFilePath));
			   File theFile =new File(newFilePathTmp);
			   theFile.getAbsoluteFile().getParentFile().mkdirs();
			   FileOutputStream outs = new FileOutputStream(theFile);
			   
			   BufferedReader rdr = new BufferedReader(new InputStreamReader(ins));
			   String line=null;
			   int availableNewFile=ins.available();
			   // available() only sizes the buffer's initial capacity; the buffer grows as lines
			   // are appended.
			   StringBuffer sb = new StringBuffer(availableNewFile);
			   boolean inheading=true;
			   String oldRepoDir=null;
			   String newRepoDir=null;
			   while ((line=rdr.readLine())!=null) {
				   // Heading lines are copied until the marker is seen, and the marker itself is
				   // kept because the append runs before the check below; with no marker, the
				   // whole file becomes the heading.
				   if (inheading) {
					   sb.append(line);
					   sb.append(filesep);
				   }
				   if (line.indexOf("repository properties ")>=0)
				   {
					if (line.startsWith("#"))   
					   inheading=false;
				   }
				   if (line.indexOf("repo.directory")>=0)
				   {
						if (!line.startsWith("#"))   
						   oldRepoDir=line.substring("repo.directory".length());
			   }
			   }
			   try {rdr.close();ins.close();} catch (IOException ioe) {}
			   
			   InputStream insOldFile = new FileInputStream(new File(oldFilePath));
			   
			   rdr= new BufferedReader(new InputStreamReader(insOldFile));
			   while ((line=rdr.readLine())!=null) {
				   
				   // Every uncommented repo.directory line from oldFilePath is replaced by the
				   // value found in newFilePath, if there is one, so the merged file keeps
				   // newFilePath's directory.
				   if (line.indexOf("repo.directory")>=0 && !line.startsWith("#"))
				   {
						   newRepoDir=line.substring("repo.directory".length());
							sb.append("repo.directory");
							sb.append(oldRepoDir!=null ? oldRepoDir : newRepoDir);
							sb.append(filesep);  
						   
					   }
				   else {
				   sb.append(line);
				   sb.append(filesep);
				   }   
			   }
			   try {rdr.close();insOldFile.close();} catch (IOException ioe) {}
			   // getBytes() encodes with the platform default charset.
			   outs.write(sb.toString().getBytes());
			   outs.close();
			   //keep the existing file as a backup
			   new File(newFilePath+".bak").delete();
			   new File(newFilePath).renameTo(new File(newFilePath+".bak"));
			   //rename temp file to newFile
			   new File(newFilePathTmp).renameTo(new File(newFilePath));
			   
			   if (newRepoDir!=null && oldRepoDir!=null) {
				   // Takes the trimmed text after the first '=', so "=C\:/repo" gives "C\:/repo";
				   // with no '=', indexOf is -1 and the whole trimmed value is kept.
				   newRepoDir=newRepoDir.substring((newRepoDir.indexOf("=")+1)).trim();
				   oldRepoDir=oldRepoDir.substring((oldRepoDir.indexOf("=")+1)).trim();
				   // Undoes properties-file escaping of colons, e.g. "C\:/repo" becomes "C:/repo".
				   // Both values are unescaped.
				   oldRepoDir=StringUtil.replaceAll(oldRepoDir,"\\:",":");
				   newRepoDir=StringUtil.replaceAll(newRepoDir,"\\:",":");
				  
				   // When both files name a directory, each entry of the directory named in
				   // oldFilePath is moved, keeping its name, into the directory named in
				   // newFilePath.
				   File newRepoDirFile= new File(newRepoDir);
				   if (newRepoDirFile.isDirectory()) {
					File[] theFiles= newRepoDirFile.listFiles();
					if (theFiles!=null) {
					 for (int i=0;i<theFiles.length;i++) {
						File newFile = new File(oldRepoDir+"/"+theFiles[i].getName());
						theFiles[i].renameTo(newFile);
					 }
					}
				   }
							   
			   }   
		   

		   
	   }

}
