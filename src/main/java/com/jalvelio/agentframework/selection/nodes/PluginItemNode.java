/*
 * Models a leaf node for one plugin item in the selection tree. The node holds the item's data
 * object and the Plugin it takes from its parent, which must be a PluginProxy. It has no children
 * of its own, and createChild delegates to NodeFactory. getOriginalPluginNode lazily wraps a
 * PluginNode in a dynamic proxy, which routes checked and excluded state into this node's
 * selection flags as well as into the wrapped node.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.gui.PluginNode;
import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.FileScanListener;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.PluginItemProxy;
import com.jalvelio.agentframework.selection.PluginProxy;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.type.Cast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.List;

public class PluginItemNode<P,D> extends AbstractSelectionNode implements PluginItemProxy<P, D> {
	public static String DETAIL_VIEW_CONTEXT = "DetailView";
	private final Plugin plugin;
	private final D dataObject;
	private PluginNode originalPluginNode;
	
	public PluginItemNode(SelectionNode parent, String name, D dataObject) {
		super(parent, name, NodeFlag.PLUGIN_ITEM);
		// The cast throws ClassCastException when the parent is not a PluginProxy.
		plugin = ((PluginProxy)parent).getPlugin();
		this.dataObject = dataObject;
	}
	
	protected PluginItemNode(SelectionNode parent, String name, D dataObject, NodeFlag...attributes) {
		super(parent, name, getPluginNodeAttributes(attributes));
		plugin = ((PluginProxy)parent).getPlugin();
		this.dataObject = dataObject;
	}

	/**
	 * Falls back to PLUGIN_ITEM alone when no flags are given.
	 */
	private static NodeFlag[] getPluginNodeAttributes(NodeFlag[] attributes) {
		if ((attributes == null) || (attributes.length == 0)) {
			return new NodeFlag[] { NodeFlag.PLUGIN_ITEM };
		} else {
			return attributes;
		}
	}
	
	@Override
	public BackupTreeNodeType getNodeType() {
		// Keeps PLUGIN_NODE or PLUGIN_ITEM from the superclass; any other type, or null, is
		// reported as PLUGIN_ITEM.
		BackupTreeNodeType result = super.getNodeType();
		
		if (result == null) { 
			return BackupTreeNodeType.PLUGIN_ITEM; 
			}
		switch(result) {
		case PLUGIN_NODE:
		case PLUGIN_ITEM:
			return result;
		default:
			return BackupTreeNodeType.PLUGIN_ITEM;
		}
	}

	@Override
	public void scanAllChildren(Operation<SelectionNode> operation) {
		// Plugin-nodes have no children
	}

	@Override
	public Iterable<SelectionNode> scanAllChildren(FileScanListener listener,
			boolean addAsChildren) {
		// Plugin-nodes have no children
		return null;
	}

	@Override
	public List<SelectionNode> scanSelectedChildren(FileScanListener listener) {
		// Plugin-nodes have no children
		return null;
	}

	@Override
	public SelectionNode createChild(String name) throws Exception {
		return NodeFactory.getInstance().createPluginItemNode(this, name, (Object) null);
	}
	@Override
	public SelectionNode createChild(String name, Object dataObject) throws Exception {
		return NodeFactory.getInstance().createPluginItemNode(this, name, dataObject);
	}

	@Override
	public Plugin getPlugin() {
		return plugin;
	}

	@Override
	public D getPluginItem() {
		return dataObject;
	}

	@Override
	public P getPluginItemParent() {
		SelectionNode parent = getParent();
		
		// Unchecked cast: the parent's item is returned as P without a type check, so a mismatch
		// surfaces only where the caller uses it.
		if (parent instanceof PluginItemProxy) 
			return (P)((PluginItemProxy<?, ?>)parent).getPluginItem();
		else
			return null;
	}

	// Not implemented yet: always returns null
	private PluginNode findOriginalPluginNode() {
		return null;
	}
	
	/**
	 * Intercepts the four checked and excluded accessors, combining the wrapped node's state with
	 * this node's Selection; all other calls pass straight through.
	 */
	private class PluginNodeProxy implements InvocationHandler {
		private final PluginNode target;
		
		public PluginNodeProxy(PluginNode target) { this.target = target; }
		
		/**
		 * True if either the wrapped node is checked or this node's selection is included.
		 */
		public boolean isChecked() {
			if (target.isChecked()) return true;
			Selection sel = getSelection();
			return sel != null && sel.included();
		}
		
		public boolean isExcluded() {
			if (target.isExcluded()) return true;
			Selection sel = getSelection();
			return sel != null && sel.excluded();
		}

		/**
		 * Checking sets INCLUDED, USER and PERSISTENT; unchecking keeps only USER and PERSISTENT,
		 * which drops the inclusion but still marks it as a persistent user choice.
		 */
		public void setChecked(boolean value) {
			target.setChecked(value);
			if (value) {
				setSelectionSet(EnumSet.of(NodeFlag.INCLUDED,NodeFlag.USER,NodeFlag.PERSISTENT));
			} else {
				setSelectionSet(EnumSet.of(NodeFlag.USER,NodeFlag.PERSISTENT));
			}
		}

		public void setExcluded(boolean value) {
			target.setExcluded(value);
			if (value) {
				setSelectionSet(EnumSet.of(NodeFlag.EXCLUDED,NodeFlag.USER,NodeFlag.PERSISTENT));
			} else {
				setSelectionSet(EnumSet.of(NodeFlag.USER,NodeFlag.PERSISTENT));
			}
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			String name = method.getName();
			// Proxies pass null instead of an empty array for methods without arguments
			int argCount = (args == null) ? 0 : args.length;
			
			// Dispatch matches on name and argument count. For example, setChecked(true) has one
			// argument and so reaches the local setChecked, while a setChecked overload with a
			// different arity falls through to the target.
			if ((argCount == 1) && name.equals("setChecked")) {
				setChecked(Cast.toBoolean(args[0]));
				return null;
			} else if ((argCount == 1) && name.equals("setExcluded")) {
				setExcluded(Cast.toBoolean(args[0]));
				return null;
			} else if ((argCount == 0) && name.equals("isChecked")) {
				return isChecked();
			} else if ((argCount == 0) && name.equals("isExcluded")) {
				return isExcluded();
			} 
			// Any unmatched method is forwarded by reflection to the wrapped node with the
			// original arguments.
			return method.invoke(target, args);
		}
	}

	public PluginNode getOriginalPluginNode() {
		if (originalPluginNode == null) {
			// Built once and cached; the proxy implements only PluginNode and is defined through
			// the system class loader.
			originalPluginNode = (PluginNode) Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(), new Class[] { PluginNode.class }, new PluginNodeProxy(findOriginalPluginNode())); 
		}
				
		return originalPluginNode;
	}
}
