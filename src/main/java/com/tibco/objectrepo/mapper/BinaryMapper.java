/*
 * Converts raw binary content to and from a repository object that holds the bytes under one key,
 * ASSOC_KEY_BINARY_DATA. Reading goes from a stream through the byte-array map, which names the
 * object with uriToGN; writing goes from the object back to a stream whose URI comes from
 * globalNameToUri. The two name conversions mirror each other: uriToGN appends ".bin" and
 * globalNameToUri strips it, so "abc/x" becomes "/abc/x.bin" and then "/abc/x" again.
 */
package com.tibco.objectrepo.mapper;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.objectrepo.NotAllowedException;
import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.OperationFailedException;
import com.tibco.objectrepo.tool.DirAssoc;
import com.tibco.objectrepo.tool.ObjAssoc;
import com.tibco.objectrepo.tool.ObjGlobalName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinaryMapper implements BaseMapper {

	public static final String ASSOC_KEY_BINARY_DATA = "__Assoc_Key_Binary_Data__";
	public static final String POSSIBLE_BINARY_TYPE=".bin";

	public Assoc map(InputStream inputStream, String uri, MapperContext context)
			throws ObjectRepoException {
		if (inputStream==null) {
			throw new NotAllowedException("Input stream should not be null.");
		}
			if (inputStream == null) {
				throw new IllegalArgumentException(
						"An InputStream must be specified when getting bytes.");
			}
			// Reads the whole stream in 2048-byte chunks; an IOException is rethrown as
			// OperationFailedException carrying the uri.
			byte[] tmp = new byte[2048];
			ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
			baos.reset();
			int count;
			try {
				while((count = inputStream.read(tmp, 0, tmp.length)) != -1)
					baos.write(tmp, 0, count);
			} catch(java.io.IOException e) {
				throw new OperationFailedException("IO Exception", uri, e);
			}
			byte[] buffer = baos.toByteArray();
			try {
				baos.close();
			} catch (IOException e) {
			}
			return map(buffer,uri,context);
	}
	
		public Assoc map(byte []  buffer, String uri, MapperContext context)
			throws ObjectRepoException {
			String gnString=uriToGN(uri, context);
			GlobalName  gn=null;
			// Names starting with "tibcr" or "/" become a plain GlobalName; anything else becomes
			// an ObjGlobalName.
			if(gnString.startsWith("tibcr")||gnString.startsWith("/")){
				gn=new GlobalName(gnString);
			}else{
				gn=new ObjGlobalName(gnString);
			}
			ObjAssoc objAssoc=new ObjAssoc(gn);
			objAssoc.append(ASSOC_KEY_BINARY_DATA, buffer);
			return objAssoc;
	}

	public UriStreamWrapper map(Assoc assoc, MapperContext context)
			throws ObjectRepoException {
		// Directory assocs and anything that is not an ObjAssoc are refused; an empty assoc is
		// accepted and yields an empty stream.
		if (!(assoc instanceof ObjAssoc) || (assoc instanceof DirAssoc)) {
			throw new NotAllowedException("Can not handle the given assoc.");
		}
		byte[] buffer=new byte[0];	
		if (!assoc.isEmpty()) {
			if (!assoc.containsKey(ASSOC_KEY_BINARY_DATA)) {
				throw new NotAllowedException(
						"Invalid assoc which does not have key "
								+ ASSOC_KEY_BINARY_DATA);
			}
			Object o=assoc.get(ASSOC_KEY_BINARY_DATA);
			if ( !(o instanceof byte[])) {
				throw new NotAllowedException(
						"Invalid assoc value for the key " + ASSOC_KEY_BINARY_DATA);
			}
			buffer=(byte[])o;
		}
		context.markVisited(assoc);
		InputStream in = new ByteArrayInputStream(buffer);
		UriStreamWrapper uswr = new UriStreamWrapper(globalNameToUri(((ObjAssoc)assoc).getName(),context), in);
		return uswr;
	}

	public String globalNameToUri(GlobalName gn, MapperContext context) {
		if(gn==null){
			return null;
		}
		String uri=gn.toString();
		// Only names ending in ".bin" are trimmed and escaped; any other name is returned as its
		// plain string, unescaped.
		if(uri!=null && uri.endsWith(POSSIBLE_BINARY_TYPE)){
			uri=uri.substring(0,uri.length()-binaryExtensionLength);
			uri=MapperUtilities.escape(uri,"#<>\"|\\:*?",false);
		}
		return uri;
	}
	
	public String uriToGN(String uri, MapperContext context) {
		String root = null;
		if (context != null) {
			root = context.getProjectRoot();
		}
		if (root == null || uri==null) {
			return uri;
		}
		String rawUrl=null;
		// A uri under the project root comes back with the root cut off and no ".bin" added; any
		// other uri gets a leading slash, is unescaped and gets ".bin", so "abc/x" becomes
		// "/abc/x.bin".
		if(uri.startsWith(root)){
			return uri.substring(root.length());
		}else{
			if(uri.startsWith("/")){
				rawUrl = uri;
			}else{
				rawUrl = "/" + uri;
			}
		}
		rawUrl=MapperUtilities.unescape(rawUrl,"#<>\"|\\:*?");
		rawUrl=rawUrl+POSSIBLE_BINARY_TYPE;
		return rawUrl;
	}
	public void clear() {
	}

	public ObjAssoc getPrimaryObject(String url, MapperContext context) {
		ObjAssoc result = null;
		GlobalName probableGn = new GlobalName(uriToGN(url,context));
		// A directory name gives null; otherwise the stored object is cast to ObjAssoc.
		if (!context.isDir(probableGn)) {
			result = (ObjAssoc)context.get(probableGn);
		}
		return result;
	}

	public boolean topRepoNodeIsDir()
	{
		return false;
	}
	/**
	 * Four, the length of ".bin", which globalNameToUri cuts from the end of a name.
	 */
	private static final int binaryExtensionLength=POSSIBLE_BINARY_TYPE.length();//.bin
}
