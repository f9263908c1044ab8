/*
 * Leaf node for one database in the SQL selection tree, identified by a TreePath and carrying an
 * optional error. It reads its selection rule lazily from the shared state model and caches it
 * until resetStateLocal clears it. Its icon is then picked from the database images according to
 * the rule's result.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

class SqlUiDatabase extends SqlUiBaseTreeEntry
{
   
   enum Error
   {
      OFFLINE,
      BACKUP_FAILED,
      MASTER_NOT_RESTORABLE,
      SERVER_NAME_CHANGED,
      UNKNOWN
   }
   
   SqlUiDatabase( final TreePath path,
                  final SqlUiSelectionStateModel stateModel,
                  final SqlUiImages images,
                  final Optional<Error> error )
   {
      
      this.path = path;
      this.stateModel = stateModel;
      this.images = images;
      this.error = error;
   }
   
   @Override
   public boolean isLeaf()
   {
      
      return true;
   }
   
   @Override
   public SqlUiSelectionStateModel getStateModel()
   {
      
      return stateModel;
   }
   
   @Override
   public List<? extends SqlUiTreeEntry> getChildren()
   {
      
      return Collections.emptyList();
   }
   
   @Override
   void resetStateLocal()
   {
      
      rule = null;
   }
   
   SqlUiInstance getInstance()
   {
      
      return instance;
   }
   
   void setInstance( final SqlUiInstance instance )
   {
      
      this.instance = instance;
   }
   
   @Override
   public TreePath getPath()
   {
      
      return path;
   }
   
   public String getName()
   {
      
      return path.getName();
   }
   
   public Optional<Error> getError()
   {
      
      return error;
   }
   
   @Override
   public TreeUiRule getRule()
   {
      
      // The rule is cached after the first read. The base-class operations null it through
      // resetStateLocal, so the next call asks the model again.
      if ( rule == null )
      {
         rule = stateModel.getDatabaseSelectionState( this );
      }
      return rule;
   }
   
   @Override
   public boolean isClearSupported()
   {
      
      // Clearing is not offered for a database entry.
      return false;
   }
   
   @Override
   public void forget( final SqlUiTreeEntry child )
   {
      
      // A leaf has no children, so the argument is ignored and the parent is asked to forget this
      // database instead.
      getParent().forget( this );
   }
   
   UiImage getIcon()
   {
      
      // The icon follows the current rule, so it is recomputed after any reset.
      return images
         .database()
         .getImage( getRule().getResult() );
   }
   
   @Override
   public void accept( final SqlUiTreeEntryVisitor visitor )
   {
      
      visitor.visit( this );
   }
   
   private final TreePath path;
   private final SqlUiSelectionStateModel stateModel;
   private final SqlUiImages images;
   
   private TreeUiRule rule;
   private final Optional<Error> error;
   /**
    * The owning instance, set after construction through setInstance and null until then.
    */
   private SqlUiInstance instance;
}
