package com.jalvelio.agentframework.selection;

import java.io.File;

/**
 * F covers files, folders and volumes; V covers virtual roots, N network shares and C computers.
 */
public interface NodeFactoryI<F extends SelectionNode, V extends SelectionNode, N extends SelectionNode, C extends SelectionNode>{

	/**
	 * This method gets called when a new F instance needs to be created.
	 * 
	 * @param parent
	 *            is the parent node
	 * @param file
	 *            is the file the new node represents
	 * @return a new F instance
	 */
	public F createFileSystemNode(SelectionNode parent, File file);

	/**
	 * Called when a new volume node needs to be created
	 * 
	 * @param parent
	 *            is the parent of the volume node being created
	 * @param file
	 *            is the file the new node represents
	 */
	public F createVolumeNode(SelectionNode parent, File file);

	/**
	 * Called when a new V object needs to be created
	 * 
	 * @param parent
	 *            is the parent node
	 * @param volumeName
	 *            is the tree entry's name
	 * @param file
	 *            is the tree entry's root
	 * @param virtualVolumeNode
	 * @return a new V instance
	 */
	public V createVirtualFileSystemNode(SelectionNode parent,
			String volumeName, File file, boolean virtualVolumeNode);

	/**
	 * Called when a new N definition is needed
	 * 
	 * @param parent
	 *            is the parent node
	 * @param networkName
	 *            is the tree entry's name
	 * @param path
	 *            is the tree entry's root
	 * @return a new N instance
	 */
	public N createNetworkShareNode(SelectionNode parent, String networkName, String path);

	/**
	 * Called when a new C instance is needed
	 * 
	 * @param parent
	 *            is the parent node
	 */
	public C createComputerNode(SelectionNode parent);

}
