/*
 * Builds the selection-tree nodes and the NativeFile instances that back them, and chooses one
 * factory for the whole process. getInstance creates that singleton lazily under a class lock.
 * When native libraries are available, it instantiates the subclass registered for the local
 * operating system through register. It falls back to the plain factory when no subclass is
 * registered or instantiation fails. Because the instance is never replaced, register only matters
 * if called before the first getInstance. NativeFile's parent caches call back into getInstance to
 * create and convert files.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.NodeFactoryI;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.os.JRas;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeFactory implements
		NodeFactoryI<
			FileSystemNode,
			VirtualFileSystemNode,
			NetworkVolumeNode,
			ComputerNode
		>
{

	private static final Logger LOGGER = LoggerFactory.getLogger(NodeFactory.class);
	/**
	 * Read only on the first getInstance call; entries added later don't affect an instance that
	 * already exists.
	 */
	private static final Map<OperatingSystem, Class<? extends NodeFactory>> osNodeFactories = new HashMap<OperatingSystem, Class<? extends NodeFactory>>(10);
	private static NodeFactory instance;

	@Override
	public FileSystemNode createFileSystemNode(SelectionNode parent, File file)
	{
		return new FileSystemNode(parent, file);
	}
	
	public FileSystemNode createFileSystemNode(SelectionNode parent, String filename)
	{
		return new FileSystemNode(parent, filename);
	}
	
	@Override
	public FileSystemNode createVolumeNode(SelectionNode parent, File volume)
	{
		// Only parentless files count as volumes: a root such as "/" passes, while "/home" (parent
		// "/") is rejected.
		if (volume.getParent()!=null)
			throw new IllegalArgumentException("volume argument may not have a parent folder");
		else
			return new FileSystemNode(parent, volume);
	}

	@Override
	public VirtualFileSystemNode createVirtualFileSystemNode(SelectionNode parent,
			String displayName, File actualfile, boolean autoExpand)
	{
		return new VirtualFileSystemNode(parent, displayName, actualfile, autoExpand);
	}
	
	@Override
	public NetworkVolumeNode createNetworkShareNode(SelectionNode parent,
			String displayName, String url)
	{
		return new NetworkVolumeNode(parent, displayName, url);
	}

	@Override
	public ComputerNode createComputerNode(SelectionNode parent)
	{
		return new ComputerNode(parent);
	}

	public FileSystemNode[] getFileSystemRootNodes(SelectionNode parent)
	{
		// These are only the backup roots, so there may be fewer nodes than File.listRoots
		// returns.
		File[] roots = NativeFile.listRoots();
		if (roots==null || roots.length==0)
			return new FileSystemNode[0];
		else
		{
			FileSystemNode[] result = new FileSystemNode[roots.length];
			for (int i=0;i<roots.length;i++)
				result[i] = this.createFileSystemNode(parent, roots[i]);
			return result;
		}
	}
	
	public NativeFile createNativeFile(File folder, String name, FileInfo info)
	{
		return new NativeFile(folder, name, info);
	}
	
	public NativeFile toNativeFile(File file)
	{
		if (file instanceof NativeFile)
			return (NativeFile)file;
		else
		{
			// Other File types are rebuilt from their absolute path, which NativeFile stores with
			// forward slashes.
			return new NativeFile(file.getAbsolutePath());
		}
	}
	
	public static NodeFactory getInstance()
	{
		synchronized (NodeFactory.class) {
			if (instance == null) {
				if (JRas.isNativeLibrariesAvailable()) {
					Class<? extends NodeFactory> clz = osNodeFactories.get(OperatingSystem.local());
					if (clz != null) {
						try {
							// Needs an accessible no-argument constructor; otherwise the catch
							// below falls back to the plain factory.
							instance = clz.newInstance();
						} catch (IllegalAccessException | InstantiationException e) {
							LOGGER.error(e.getMessage(), e);
							instance = new NodeFactory();
						}
					}
					if (instance == null) {
						instance = new NodeFactory();
					}
				} else {
					instance = new NodeFactory();
				}
			}
		}
		return instance;
	}
	
	public static void register(OperatingSystem os, Class<? extends NodeFactory> factory) {
		osNodeFactories.put(os, factory);
	}

	public static <T extends AbstractSelectionNode> T clone(T node) {
		// A null node gives null rather than a clone.
		return (node != null) ? (T) node.clone() : null;
	}

}
