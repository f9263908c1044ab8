/*
 * A Swing panel that drives page-by-page navigation over a growing list of visited pages, the last
 * of which is the one on screen. next() asks the PageFactory for a page based on the current path
 * and appends it. prev() drops the last page. Each step asks the factory again for the Cancel
 * action and for whether the Next button should show the Finish action. It then calls onExit on
 * the page being left and onEnter on the new one, shows the new page in the template and notifies
 * listeners. next() must run once before prev() or addWizardListener, because both read the last
 * page.
 */
package com.jalvelio.ui.wizard;

import com.jalvelio.ui.UiText;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Models the wizard container specific to this implementation, which has the following layout:
 *
 * <pre>
 * [BACK] [NEXT] [CANCEL]
 * </pre>
 */
class WizardContainer extends JPanel implements WizardController {
   private static final Logger LOGGER = LoggerFactory.getLogger(WizardContainer.class);
   /**
    * Visited pages in order. getPath() returns this same list, so the factory, pages and listeners
    * all see later changes to it.
    */
   private final List<WizardPage> path = new LinkedList<>();
   /**
    * Notified in registration order. addWizardListener refuses a listener that is already
    * registered.
    */
   private final List<WizardListener> listeners = new LinkedList<>();

   private final PageFactory factory;

   private final JButton backBtn;
   private final JButton nextBtn;
   private final JButton cancelBtn;

   private final AbstractAction backAction;
   private final AbstractAction nextAction;
   private final AbstractAction finishAction;
   private final AbstractAction cancelAction;

   private WizardPageTemplate template = null;

   /**
    * The buttons come from the template, so the container only assigns actions to them. No page
    * exists until next() is first called.
    */
   WizardContainer(WizardActionFactory actionFactory, PageFactory factory, WizardPageTemplate template) {
      this.factory = factory;
      this.template = template;

      // initialize buttons.
      this.backBtn = template.getBackButton();
      this.nextBtn = template.getNextButton();
      this.cancelBtn = template.getCancelButton();

      this.backAction = actionFactory.createAction(UiText.resource("ui.wizard.back"),
                                                   UiText.resource("ui.wizard.back.mnemonic"), false, this::prev);
      this.nextAction = actionFactory.createAction(UiText.resource("ui.wizard.next"),
                                                   UiText.resource("ui.wizard.next.mnemonic"), true, this::next);
      this.finishAction = actionFactory.createAction(UiText.resource("ui.wizard.finish"),
                                                     UiText.resource("ui.wizard.finish.mnemonic"), true, this::finish);
      this.cancelAction = actionFactory.createAction(UiText.resource("ui.wizard.cancel"),
                                                     UiText.resource("ui.wizard.cancel.mnemonic"), true, this::cancel);
      initComponents();
   }

   private void initComponents() {
      backBtn.setAction(backAction);
      nextBtn.setAction(nextAction);
      // The factory gets the plain cancel action and the live path list, and may return a
      // different action. next() and prev() ask again after every step so the result can depend
      // on the current path.
      cancelBtn.setAction(factory.getCancelAction(this, cancelAction, path));

      setLayout(new BorderLayout());
      add(template, BorderLayout.CENTER);
   }

   @Override
   public JButton getBackBtn() {
      return backBtn;
   }

   @Override
   public JButton getNextBtn() {
      return nextBtn;
   }

   @Override
   public JButton getCancelBtn() {
      return cancelBtn;
   }

   @Override
   public Action getBackAction() {
      return backAction;
   }

   @Override
   public Action getNextAction() {
      return nextAction;
   }

   @Override
   public Action getCancelAction() {
      return cancelAction;
   }

   @Override
   public Action getFinishAction() {
      return finishAction;
   }

   /**
    * Example: with path [A,B,C], C is removed and C.onExit gets [A,B]. Back then stays enabled
    * only if B supports reverse traversal. If one page is left, Back is disabled.
    */
   @Override
   public void prev() {
      LOGGER.debug("prev page");
      WizardPage prePage = path.remove(path.size() - 1);
      prePage.onExit(path);
      assert 1 <= path.size() : "Invalid path size! " + path.size();
      if (path.size() <= 1) {
         setBackEnabled(false);
      } else {
         setBackEnabled(path.get(path.size() - 1).supportsReverseTraversal());
      }
      cancelBtn.setAction(factory.getCancelAction(this, cancelAction, path));
      updateNextButton();
      WizardPage curPage = path.get(path.size() - 1);
      // In some wizard pages the validateControls() method might have disabled the "next" button. If we use these wizards "back"
      // button, the "next" button will be disabled in each page, so we enable it manually.
      setNextEnabled(true);
      curPage.onEnter(getPath());
      template.setPage(curPage);
      firePageChanged(curPage, getPath());
   }

   @Override
   public void next() {
      LOGGER.debug("next page");
      WizardPage curPage = factory.createNextPage(getPath());
      curPage.registerController(this);
      path.add(curPage);
      // On the first page the Back state is left as the constructor set it.
      if (path.size() > 1) {
         setBackEnabled(curPage.supportsReverseTraversal());
      }

      cancelBtn.setAction(factory.getCancelAction(this, cancelAction, path));
      // The index is the new path size, so it is 1-based: the first page gets {1, pageCount}.
      curPage.setId(path.size(), factory.getPageCount());
      // Here the list passed to the old page's onExit already ends with the new page.
      if (path.size() > 1) {
         WizardPage prePage = path.get(path.size() - 2);
         prePage.onExit(path);
      }
      updateNextButton();
      curPage.onEnter(getPath());
      template.setPage(curPage);
      firePageChanged(curPage, getPath());
      moveFocus(curPage);

      // getRootPane() is null until the panel is placed in a window. On the first next(), called
      // during WizardUI construction, the default button is therefore not set.
      makeNextButtonDefault();
   }

   /**
    * Uses the page's preferred focus component, or falls back to the Next button.
    */
   private void moveFocus(WizardPage curPage) {
      Component focusComponent = curPage.getDefaultFocusElement();
      if (null != focusComponent) {
         focusComponent.requestFocus();
      } else {
         nextBtn.requestFocus();
      }
   }

   /**
    * The same physical button switches between nextAction and finishAction, based on the factory's
    * view of the current path.
    */
   private void updateNextButton() {
      if (factory.isLastPage(path)) {
         nextBtn.setAction(finishAction);
      } else {
         nextBtn.setAction(nextAction);
      }
   }

   private void makeNextButtonDefault() {
      if (getRootPane() != null) {
         this.getRootPane().setDefaultButton(nextBtn);
      }
   }

   private void firePageChanged(WizardPage curPage, List<WizardPage> path) {
      for (WizardListener l : listeners) {
         l.onPageChanged(curPage, path);
      }
   }

   /**
    * Only notifies listeners. Closing the dialog is left to them.
    */
   @Override
   public void finish() {
      LOGGER.debug("finish");
      for (WizardListener l : listeners) {
         l.onFinished(getPath());
      }
   }

   @Override
   public void cancel() {
      LOGGER.debug("cancel");
      for (WizardListener l : listeners) {
         l.onCanceled(getPath());
      }
   }

   /**
    * A new listener gets the current page at once, so one added after the first next() still sees
    * the state. This needs a non-empty path.
    */
   @Override
   public void addWizardListener(WizardListener listener) {
      if (!listeners.contains(listener)) {
         listeners.add(listener);
         WizardPage curPage = path.get(path.size() - 1);
         listener.onPageChanged(curPage, getPath());
      }
   }

   @Override
   public List<WizardPage> getPath() {
      return path;
   }

   /**
    * Only affects nextAction. While the button holds finishAction, setFinishEnabled is what
    * matters.
    */
   @Override
   public void setNextEnabled(boolean enabled) {
      nextAction.setEnabled(enabled);
   }

   @Override
   public void setBackEnabled(boolean enabled) {
      backAction.setEnabled(enabled);
   }

   @Override
   public void setFinishEnabled(boolean enabled) {
      finishAction.setEnabled(enabled);
   }

   /**
    * The previous cursor is returned so callers can restore it after a long task.
    */
   @Override
   public Cursor setWizardCursor(Cursor cursor) {
      // Before the container is placed in a window the cursor goes on the container itself.
      Window window = SwingUtilities.getWindowAncestor(this);
      Component target = window != null ? window : this;
      Cursor previous = target.getCursor();
      target.setCursor(cursor);
      return previous;
   }
}
