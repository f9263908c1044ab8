/*
 * Dialog content that hosts a WizardContainer. It starts the wizard on its first page during
 * construction and listens for page changes, finish and cancel. After each page change it collects
 * the data of every page on the path into a class-keyed map that getDataModel reads. On finish or
 * cancel it tells the PageFactory and disposes the parent dialog. Closing the window is routed
 * through the Cancel button.
 */
package com.jalvelio.ui.wizard;

import com.jalvelio.ui.dialog.UiDialogView;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JComponent;

/**
 * Dialog content hosting a wizard.
 */
public final class WizardUI implements WizardContentView {
   private final String                title;
   private final WizardActionFactory   wizardActionFactory;
   private final UiImages              uiImages;
   private final UiStyles.WizardStyle  style;
   private final PageFactory           pageFactory;
   /**
    * Keyed by the exact runtime class of each page's data, and also by the data type the page
    * declares. A later page with data of the same class overwrites an earlier one. Entries from
    * pages left via Back stay in the map.
    */
   private final Map<Class<?>, Object> data = new HashMap<>();

   /**
    * Stays null until setParentView is called, and close() reads it, so setParentView must run
    * before finish or cancel.
    */
   private Optional<UiDialogView> parentView;

   // UI
   private WizardContainer container;

   /**
    * The container is built here, so the PageFactory creates the first page during construction.
    */
   WizardUI(String title, WizardActionFactory wizardActionFactory, UiImages uiImages, UiStyles.WizardStyle style, PageFactory pageFactory) {
      this.title = title;
      this.wizardActionFactory = wizardActionFactory;
      this.uiImages = uiImages;
      this.style = style;
      this.pageFactory = pageFactory;
      this.container = createContainer();
   }

   @Override
   public <T> T getDataModel(Class<T> type) {
      Object o = data.get(type);
      if (o != null) {
         // The lookup uses the exact key, so asking for a supertype that no page declared finds
         // nothing and returns null.
         return type.cast(o);
      } else {
         return null;
      }
   }

   @Override
   public void setParentView(UiDialogView view) {
      // A null view becomes empty, and then nothing is configured.
      parentView = Optional.ofNullable(view);
      parentView.ifPresent(v -> {
         v.setTitle(title);
         v.setModal(true);
         v.setResizable(true);
         v.setMinimumSize(new Dimension(style.getMinimumWidth(), style.getMinimumHeight()));
         v.setSize(new Dimension(style.getWidth(), style.getHeight()));
      });
   }

   @Override
   public JComponent getUI() {
      return container;
   }

   /**
    * next() must come before addWizardListener, which reads the last page. The listener's
    * immediate callback then fills the data map from the first page.
    */
   private WizardContainer createContainer() {
      WizardPageTemplate template = new WizardPageTemplate(style,
                                                           uiImages.getIcon(UiImage.WIZARD_PANEL),
                                                           new WizardProgressComponent(style.getProgress()));
      WizardContainer container = new WizardContainer(wizardActionFactory, pageFactory, template);
      container.next();
      container.addWizardListener(new Listener());
      return container;
   }

   @Override
   public void opened() {
      // not used
   }

   @Override
   public void closing() {
      // Clicking the button runs whatever action the factory currently placed on it, which may not
      // be the plain cancel action. Closing the window then behaves like pressing Cancel.
      this.container.getCancelBtn().doClick();
   }

   private void close() {
      this.parentView.ifPresent(UiDialogView::dispose);
   }

   /**
    * Walks the whole path on each change, so for a shared key the later page wins. Example: if
    * pages A and C both return String data, the String entry ends as C's. Because getDataType
    * defaults to the runtime class, the second put usually reuses the same key.
    */
   private void pageChanged(List<WizardPage> path) {
      for (WizardPage p : path) {
         Object pageData = p.getData();
         if (pageData == null) {
            continue;
         }
         this.data.put(pageData.getClass(), pageData);
         Class<?> dataType = p.getDataType(pageData);
         if (dataType != null) {
            this.data.put(dataType, pageData);
         }
      }
   }

   /**
    * The factory is told first, and the dialog is disposed after that.
    */
   private void finished(List<WizardPage> path) {
      pageFactory.finished(path);
      close();
   }

   private void cancelled(List<WizardPage> path) {
      pageFactory.canceled(path);
      close();
   }

   private class Listener implements WizardListener {
      @Override
      public void onCanceled(List<WizardPage> path) {
         WizardUI.this.cancelled(path);
      }

      @Override
      public void onFinished(List<WizardPage> path) {
         WizardUI.this.finished(path);
      }

      @Override
      public void onPageChanged(WizardPage newPage, List<WizardPage> path) {
         WizardUI.this.pageChanged(path);
      }
   }
}
