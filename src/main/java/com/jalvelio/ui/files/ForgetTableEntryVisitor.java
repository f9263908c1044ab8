/*
 * Forgets a table entry according to its type. For a node that is the view's active tree entry,
 * the parent is read before forgetting and the view then navigates to it.
 */
package com.jalvelio.ui.files;

class ForgetTableEntryVisitor implements FilesUiTableEntryVisitor {
  
  private final FilesUiView view;
  
  ForgetTableEntryVisitor(FilesUiView view) {
    this.view = view;
  }
  
  @Override
  public void visit(FilesUiItem item) {
    item.forget();
  }
  
  @Override
  public void visit(FilesUiNode node) {
    FilesUiTreeEntry parent = view.getActiveTreeEntry() == node ? node.getParent() : null;
    
    node.forget();
    
    if (parent != null) {
      view.navigateTo(parent);
    }
  }
  
}
