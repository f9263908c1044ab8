package com.jalvelio.ui.wizard;

import java.awt.Cursor;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Controller for wizard-dialog.
 */
public interface WizardController {
   /**
    * Add wizard listener.
    *
    * @param listener listener.
    */
   void addWizardListener(WizardListener listener);

   /**
    * Get current path.
    *
    * @return current path.
    */
   List<WizardPage> getPath();

   /**
    * Move to next page.
    */
   void next();

   /**
    * Move to previous page.
    */
   void prev();

   /**
    * Finish wizard.
    */
   void finish();

   /**
    * Cancel wizard.
    */
   void cancel();

   /**
    * @return back button.
    */
   JButton getBackBtn();

   /**
    * @return next button.
    */
   JButton getNextBtn();

   /**
    * @return cancel button.
    */
   JButton getCancelBtn();

   /**
    * @return back action.
    */
   Action getBackAction();

   /**
    * @return next action.
    */
   Action getNextAction();

   /**
    * @return cancel action.
    */
   Action getCancelAction();

   /**
    * @return finish action.
    */
   Action getFinishAction();

   /**
    * @param enabled true, if next button should be enabled.
    */
   void setNextEnabled(boolean enabled);

   /**
    * @param enabled true, if back button should be enabled.
    */
   void setBackEnabled(boolean enabled);

   /**
    * @param enabled true, if finish button should be enabled.
    */
   void setFinishEnabled(boolean enabled);

   /**
    * @param cursor cursor for the wizard's window.
    * @return the cursor it replaced.
    */
   Cursor setWizardCursor(Cursor cursor);
}
