package com.tibco.pof.admindomain.impl;

import com.tibco.pof.admindomain.Product;
import com.tibco.pof.admindomain.SynchronizedFile;
import com.tibco.pof.admindomain.build.MutableSynchronizedFile;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Stored file content that is written out to the file system on <code>synchronize()</code>. */
public abstract class AbstractSynchronizedFile extends DefaultFileContent implements MutableSynchronizedFile {
	
	// Attribute getters
	
	@Override
	public java.lang.Class getEntityType() {
		// The interface type, not the implementation class, is reported as the entity type.
		return SynchronizedFile.class;
	}
	
	// Functionality
	@Override
	public void setContent(InputStream inNewContent) throws IOException {
		// available() is only an estimate of the bytes readable without blocking, so it may be
		// smaller than the whole stream.
		setContent(inNewContent, inNewContent.available());
	}
	@Override
	public void setContent(InputStream inNewContent, long inLength) throws IOException {
		if (inNewContent == null) {
			throw new IllegalArgumentException("setContent must be called with a non-null stream.");
		}
		setInputStream(inNewContent, inLength);
		markForStorage();
	}
	
	@Override
	public void addComponentType(Product inComponentType) {
		addReference(inComponentType);
	}
	
	/**
	 * Removing the last product deletes the whole file entity instead of leaving it with no
	 * products; a product not attached is ignored.
	 */
	@Override
	public void removeComponentType(Product inComponentType) {
		List types = getComponentTypes();
		if (!types.contains(inComponentType)) return;
		if (types.size() == 1) {
			// Last one.
			markForDeletion();
		}
		else {
			removeReference(inComponentType);
		}
	}
	
	@Override
	public List getComponentTypes() {
		return getReferences(Product.class);
	}
	
	/** @return <code>false</code> if there is no product or the file on disk
	already has the same content */
	@Override
	public boolean synchronize() throws IOException {
		// Make sure theres some product.
		if (getReferences(Product.class).size() == 0) {
			getLogger().debug("warnRole", getLogCategory(), "SynchronizedFile " + toStringInstance() + " does not have any products associated with it for file " + getAbsoluteFileName(), null);
			return false;
		}
		// A zero checksum is only logged; synchronizing still goes on.
		if (mChecksum == 0) {
			getLogger().debug("warnRole", getLogCategory(), "Checksum is 0 for file " + getAbsoluteFileName(), null);
		}
		// Compare the checksums on the existing file.
		File toSync = new File(getAbsoluteFileName());
		// The file is rewritten only when its disk content differs from the stored content, which
		// keeps repeated synchronize calls from touching the file.
		if (toSync.exists()) {
			FileInputStream diskStream = new FileInputStream(toSync);
			if (doesContentEqual(diskStream)) {
				// We're in synch so leave the file as is.
				diskStream.close();
				return false;
			} else {
				diskStream.close();
			}
		}
		// Either the file doesn't exist already or the contents aren't equal. So overwrite the file.
		File parent = toSync.getParentFile();
		if (parent != null) {
			// Create an ancestory as necessary.
			parent.mkdirs();
		}
		// The parent directories must exist before this, or opening the output stream fails.
		FileOutputStream fileStream = new FileOutputStream(toSync);
		InputStream dbStream = getInputStream();
		byte[] buf = new byte[1024];
		int read;
		while ((read = dbStream.read(buf, 0, buf.length)) != -1) {
			fileStream.write(buf, 0, read);
		}
		dbStream.close();
		fileStream.close();
		return true;
	}
	
	@Override
	public String getAbsoluteFileName() {
		// Only one '/' is added between directory and name, and File.getPath() then normalizes
		// separators and doubled slashes for the platform.
		String path = getDirectory();
		if (path.endsWith("/") || path.endsWith("\\")) {
			path += ""+"/"+getName();
		} else {
			// Use '/' as the separator rather than backslash for cross-platform simplicity.
			path += "/"+""+getName();
		}
		// Store a normalized form (especially with respect to front and end slashes).
		return new File(path).getPath();
	}
	
	/** Looks at all the component types of this file and returns <code>false</code>
	if any of the same type is newer than the provided product. */
	@Override
	public boolean isComponentTypeNewer(Product inNewProduct) {
		// Only products of the same type are compared; returns true when none of them is newer,
		// including when there are none at all.
		List oldProducts = getComponentTypes();
		for (int i = 0; i < oldProducts.size(); i++) {
			Product oldProduct = (Product) oldProducts.get(i);
			if (oldProduct.getType().equals(inNewProduct.getType())) {
				if (inNewProduct.compareTo(oldProduct) < 0) {
					// The oldProduct is newer than inNewProduct.
					return false;
				}
			}
		}
		return true;
	}
	
	/** Makes sure the name is distinct among stored files of the same class. 
	@exception EntityLockedException On failure to lock a child object. */
	@Override
	public void onStore(Entity inReference) throws EntityInvalidSyntaxException, EntityLockedException {
		super.onStore(inReference);
		List synchedFiles = getDomain().getChildren(SynchronizedFile.class);
		Iterator iter = synchedFiles.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (!obj.equals(this) && obj.getClass() == getClass()) {
				// The equals check is to account for reflexive storeEntity calls.
				// Only files of exactly this class are compared.
				SynchronizedFile synchedFile = (SynchronizedFile) obj;
				if (synchedFile.getName().equals(getName())) {
					// Gather products and machine qualified names included in the file.
					HashMap componentProductNamesSet = new HashMap();
					HashMap componentMachineNamesSet = new HashMap();
					Iterator innerIter = synchedFile.getComponentTypes().iterator();
					while (innerIter.hasNext()) {
						Product product = (Product) innerIter.next();
						// Map keys serve as a set, so each product and machine name appears once
						// in the message.
						componentProductNamesSet.put(product.getName(), null);
						componentMachineNamesSet.put(product.getMachine().getName(), null);
					}
					
					throw new IllegalArgumentException("Cannot storeSynchronizedFile "+getName()+
						" because a SynchronizedFile of the same name already exists for componentTypes " + 
						(new ArrayList(componentProductNamesSet.keySet())) + " installed from machines " + 
						(new ArrayList(componentMachineNamesSet.keySet())));
				}
			}
		}
	}
	
}
