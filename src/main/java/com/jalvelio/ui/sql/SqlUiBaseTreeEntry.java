/*
 * Base for nodes of the SQL selection tree that links each node to its parent's callback and
 * passes change events up toward the root. treeAttach stores the parent and callback, then
 * attaches each child with this node's inner TreeCallback. The include, exclude, remove and clear
 * operations clear cached state for the subtree, apply the change in the selection state model and
 * fire a state change. When a child event arrives, TreeCallback clears this node's own cache
 * before forwarding, except for structure changes, so ancestors recompute on their next read.
 */
package com.jalvelio.ui.sql;

import java.util.Optional;

abstract class SqlUiBaseTreeEntry implements SqlUiTreeEntry
{
   
   SqlUiBaseTreeEntry()
   {
      
      // One callback object per node is shared by all of its children, so events from any child
      // pass through this node.
      childCallback = new TreeCallback();
   }
   
   @Override
   public SqlUiTreeEntry getParent()
   {
      
      return parent;
   }
   
   @Override
   public void treeAttach( final SqlUiTreeEntry parent,
                           final SqlUiTreeCallback treeCallback )
   {
      
      this.parent = parent;
      // A null callback is accepted, and events then stop at this node instead of travelling
      // further up.
      this.treeCallback = Optional.ofNullable( treeCallback );
      // The recursion attaches the whole current subtree. Children added afterwards are not
      // attached by this call.
      for ( final SqlUiTreeEntry child : getChildren() )
      {
         child.treeAttach( this,
                           childCallback );
      }
   }
   
   @Override
   public void include()
   {
      
      // Resetting before the model call drops the cached state of this node and all its
      // descendants, so later reads recompute from the model.
      resetState();
      getStateModel().include( this );
      fireStateChanged();
   }
   
   @Override
   public void exclude()
   {
      
      resetState();
      getStateModel().exclude( this );
      fireStateChanged();
   }
   
   @Override
   public void remove()
   {
      
      resetState();
      getStateModel().removeRule( this );
      fireStateChanged();
   }
   
   @Override
   public void clear()
   {
      
      resetState();
      getStateModel().clear( this );
      fireStateChanged();
   }
   
   @Override
   public void resetState()
   {
      
      resetStateLocal();
      // The recursion goes through each child's resetState, so the whole subtree's local state is
      // cleared.
      getChildren().forEach( SqlUiTreeEntry::resetState );
   }
   
   /**
    * Clears only this node's cached values, since resetState handles the children.
    */
   abstract void resetStateLocal();
   
   abstract SqlUiSelectionStateModel getStateModel();
   
   private void fireStateChanged()
   {
      
      relayStateChanged( this );
   }
   
   private void relayStateChanged( final SqlUiTreeEntry entry )
   {
      
      treeCallback.ifPresent( o -> o.onStateChanged( entry ) );
   }
   
   private void relayChildInserted( final SqlUiTreeEntry parent,
                                    final int index,
                                    final SqlUiTreeEntry child )
   {
      
      treeCallback.ifPresent( o -> o.onChildInserted( parent,
                                                      index,
                                                      child ) );
   }
   
   /**
    * Hook for subclasses that reports the child at the given index as removed, naming this node as
    * the parent in the event.
    */
   void fireChildRemoved( final int index,
                          final SqlUiTreeEntry child )
   {
      
      relayChildRemoved( this,
                         index,
                         child );
   }
   
   private void relayChildRemoved( final SqlUiTreeEntry parent,
                                   final int index,
                                   final SqlUiTreeEntry child )
   {
      
      treeCallback.ifPresent( o -> o.onChildRemoved( parent,
                                                     index,
                                                     child ) );
   }
   
   private void relayStructureChanged( final SqlUiTreeEntry entry )
   {
      
      treeCallback.ifPresent( o -> o.onStructureChanged( entry ) );
   }
   
   private SqlUiTreeEntry parent;
   /**
    * Empty until treeAttach runs, so events fired before attachment are dropped.
    */
   private Optional<SqlUiTreeCallback> treeCallback = Optional.empty();
   private final SqlUiTreeCallback childCallback;
   
   private class TreeCallback implements SqlUiTreeCallback
   {
      
      @Override
      public void onStateChanged( final SqlUiTreeEntry entry )
      {
         // Clears this node's cache before relaying, so every ancestor on the path recomputes once
         // the event has passed through. The original entry is forwarded unchanged.
         resetStateLocal();
         relayStateChanged( entry );
      }
      
      @Override
      public void onChildInserted( final SqlUiTreeEntry parent,
                                   final int index,
                                   final SqlUiTreeEntry child )
      {
         
         resetStateLocal();
         relayChildInserted( parent,
                             index,
                             child );
      }
      
      @Override
      public void onChildRemoved( final SqlUiTreeEntry parent,
                                  final int index,
                                  final SqlUiTreeEntry child )
      {
         
         resetStateLocal();
         relayChildRemoved( parent,
                            index,
                            child );
      }
      
      /**
       * Structure changes are relayed without clearing local state, unlike the other three events.
       */
      @Override
      public void onStructureChanged( final SqlUiTreeEntry parent )
      {
         
         relayStructureChanged( parent );
      }
   }
}
