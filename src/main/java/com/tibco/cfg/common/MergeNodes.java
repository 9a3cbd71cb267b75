package com.tibco.cfg.common;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.NotAllowedException;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoDirNode;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.infra.repository.importexport.MergeOptions;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Merges the nodes of a source repository onto a target repository.
 */
public class MergeNodes {
	/**
	 * The target repository.
	 */
	private RepoClient target;

	/**
	 * The source (file) repository.
	 */
	private RepoClient source;

	private MergeOptions options;

	// True if the user opted to cancel the import.
	private boolean aborted;

	/**
	 * Stores nodes that are created by this operation on the fly.
	 * If we've created a node and we run across it again, we don't
	 * need to prompt the user to overwrite it.
	 */
	private HashSet createdNodes = new HashSet();


	/**
	 * @param target the target repository.
	 * @param source the source repository, contained in the import file.
	 * @param options controlling the import process.
	 */
	private MergeNodes(RepoClient target, RepoClient source, MergeOptions options)
		throws RepoException {
		this.target = target;
		this.source = source;
		this.options = options;
	}

	/**
	 * Import a file to the repository.
	 * @param target the target repository.
	 * @param source the source repository, contained in the import file.
	 * @param startPoint the node in the import file where imports are to start.
	 * @param options controlling the import process.
	 * @return false if the user cancelled the import.
	 */
	public static boolean mergeOnto(RepoClient target, RepoClient source,
				GlobalName startPoint,
				MergeOptions options)
		throws RepoException {

		MergeNodes mi = new MergeNodes(target, source, options);
		RepoNode sourceNode = mi.source.getNode(startPoint, true, true, true, false);
		mi.mergeNode(sourceNode);
		// Returns false only when an options callback answered CANCEL. Exceptions propagate instead of
		// being reported as a cancel.
		return !mi.aborted;
	}

	// Overwrite answers: YES overwrites the node, CANCEL cancels the whole merge.
	private void mergeNode(RepoNode sourceNode) throws RepoException {
		// Once cancelled, the rest of the recursion unwinds without doing more work.
		if (aborted)
			return;
		RepoNode targetNode = resolveTargetNode(sourceNode);
		if (sourceNode instanceof RepoDirNode) {
			if (!(targetNode instanceof RepoDirNode))
				throw new NotAllowedException("Can't merge a dir onto an object");

			int answer;
			if (!createdNodes.contains(targetNode))
				answer = options.overwriteDirectory(target,
						(RepoDirNode)targetNode, sourceNode.getLastModified(), false, false);
			else
				answer = MergeOptions.YES;
			if (answer == MergeOptions.CANCEL) {
				aborted = true;
				return;
			}
			if (answer == MergeOptions.YES)
				mergeDirectory((RepoDirNode)targetNode, (RepoDirNode)sourceNode);
		}
		else {
			if (!(targetNode instanceof RepoObjectNode))
				throw new NotAllowedException("Can't merge an object onto a dir");

			int answer;
			if (!createdNodes.contains(targetNode))
				answer = options.overwriteObject(target,
						(RepoObjectNode)targetNode, sourceNode.getLastModified(), false, false);
			else
				answer = MergeOptions.YES;
			if (answer == MergeOptions.CANCEL) {
				aborted = true;
				return;
			}
			if (answer == MergeOptions.YES)
				mergeObject((RepoObjectNode)targetNode, (RepoObjectNode)sourceNode);
		}
	}

	private void mergeDirectory(RepoDirNode targetNode, RepoDirNode sourceNode)
		throws RepoException {
		// Children are merged only after the directory itself was approved. Declining a directory
		// therefore drops its whole subtree.
		Iterator iter = sourceNode.getChildObjects(false, false);
		while (iter.hasNext()) {
			RepoNode sourceChild = (RepoNode)iter.next();
			mergeNode(sourceChild);
		}
	}

	private RepoNode resolveTargetNode(RepoNode sourceNode)
		throws RepoException {
		GlobalName name = sourceNode.getName();
		RepoNode targetNode = findNode(target, name);
		if (targetNode != null)
			return targetNode;

		return createTargetNode(sourceNode);
	}

	/**
	 * The parent is resolved first, recursively, so a deep name builds its whole chain of missing
	 * directories from the top down. Depth 1 is a top-level node and needs no parent.
	 */
	private RepoNode createTargetNode(RepoNode sourceNode)
		throws RepoException {
		GlobalName name = sourceNode.getName();
		RepoNode targetNode;

		// Make sure the parent exists
		if (name.depth() > 1) {
			RepoNode sourceParent = source.getNode(name.getParent(), false, false, false, false);
			resolveTargetNode(sourceParent);
		}

		// Now create it.
		if (sourceNode instanceof RepoDirNode)
			targetNode = target.createDirectory(sourceNode.getName());
		else
			targetNode = target.createObject(sourceNode.getName(), new Assoc());
		createdNodes.add(targetNode);
		return targetNode;
	}

	private void mergeObject(RepoObjectNode targetNode, RepoObjectNode sourceNode)
		throws RepoException {
		Assoc targetAssoc = new Assoc();
		copyAssoc(targetAssoc, sourceNode.getData());
		// The target is written only when the data really differs, so an unchanged object is not
		// rewritten.
		if (!targetAssoc.equals(targetNode.getData()))
			targetNode.setData(targetAssoc);
	}

	/**
	 * Deeply copies an Assoc, resolving named references.
	 */
	private void copyAssoc(Assoc to, Assoc from)
		throws RepoException {
		// Pairs are appended in source order, and duplicate names are kept as they are.
		int count = from.getCount();
		for (int i = 0; i < count; i++) {
			AssocPair pair = from.getNth(i);
			Object copy = copyValue(pair.getValue());
			to.append(pair.getName(), copy);
		}
	}

	/**
	 * Does a By Value copy, keeping named references.
	 */
	private Object copyValue(Object original)
		throws RepoException {
		if (original instanceof Assoc) {
			Assoc copy = new Assoc();
			copyAssoc(copy, (Assoc)original);
			return copy;
		}
		// A reference keeps its name, but its target is resolved here so that the referenced node
		// exists in the target repository. This can create nodes outside the subtree being merged.
		if (original instanceof GlobalName) {
			GlobalName globalName = (GlobalName)original;
			RepoNode node = source.getNode(globalName, true, true, false, false);
			RepoNode targetNode = resolveTargetNode(node);
			return original;
		}
		return original;
	}

	private static RepoNode findNode(RepoClient client, GlobalName name) throws RepoException {
		try {
			// Only NodeNotFoundException means the node is absent. Other repository errors
			// propagate.
			return client.getNode(name, true, true, false, false);
		}
		catch (NodeNotFoundException ignore) {
			return null;
		}
	}
}
