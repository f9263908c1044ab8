package com.jalvelio.ui.wizard;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public abstract class WizardPage extends JPanel {
   private final String title;
   /**
    * Holds {index, total}. It stays null until the container calls setId.
    */
   private int[] id;

   private WizardController controller;

   public WizardPage(String title) {
      this.title = title;
      setDoubleBuffered(true);
   }

   /**
    * After each page change WizardUI stores every non-null value from the path, keyed by its
    * runtime class. Returning null leaves this page out.
    */
   public Object getData() {
      return null;
   }
   
   /**
    * data must not be null, because getClass() would throw.
    */
   public Class<?> getDataType(Object data) {
      return data.getClass();
   }

   public String getTitle() {
      return title;
   }

   /**
    * Enter this page.
    *
    * @param path path in page. (does include current page as last element).
    */
   public void onEnter(List<WizardPage> path) {
      // nothing to do.
   }

   /**
    * Exit this page.
    *
    * @param path path in page. (does not include this page as last element).
    */
   public void onExit(List<WizardPage> path) {
      // nothing to do.
   }

   public WizardController getController() {
      return controller;
   }

   void registerController(WizardController controller) {
      this.controller = controller;
   }

   protected void setPrevEnabled(boolean enabled) {
      // Before registerController the controller is null and the call is ignored.
      if (null != controller) {
         controller.setBackEnabled(enabled);
      }
   }

   /**
    * When true, the template reads getId(), so setId must have run first.
    */
   public boolean needsProgress() {
      return true;
   }

   /**
    * When false, Back stays disabled while this page is shown.
    */
   public boolean supportsReverseTraversal() {
      return true;
   }

   @Override
   public String toString() {
      return getTitle();
   }

   /**
    * Example: the second of five pages gets {2, 5}. The total comes from the page factory's page
    * count.
    */
   void setId(int index, int total) {
      this.id = new int[] {index, total};
   }

   @SuppressFBWarnings("EI_EXPOSE_REP")
   public int[] getId() {
      return id;
   }


   /**
    * Get the default keyboard focus element for this page. Default is the "next" button.
    *
    * @return default keyboard focus element for focus movement navigation.
    */
   public Component getDefaultFocusElement() {
      return null;
   }

   /**
    * Enables the "next" button according to validateControls() whenever one of the inputs changes.
    */
   protected void monitorInputs(Iterable<JTextField> inputs) {
      // Runs on every document change and calls getController(). The page must be registered with
      // a controller before any monitored text changes.
      Runnable handle = () -> getController().getNextBtn().setEnabled(validateControls());
      for (JTextComponent input : inputs) {
         input.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
               handle.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
               handle.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
               handle.run();
            }
         });
      }
   }

   public boolean validateControls() {
      return true;
   }

   protected void customizeTextFieldBehaviour(JTextField textField) {
      customizeTextFieldBehaviour(textField, defaultTransferFocusAction());
   }

   protected void customizeTextFieldBehaviour(JTextField textField, ActionListener actionListener) {
      TextFieldFocusListener.setupTextField(textField);
      textField.addActionListener(actionListener);
   }

   protected ActionListener defaultTransferFocusAction() {
      return e -> {
         // Only valid for listeners attached to JTextField sources, otherwise the cast throws.
         JTextField field = (JTextField)e.getSource();
         field.transferFocus();
      };
   }

   protected ActionListener invokeNextButtonAction() {
      return e-> {
         JButton button = getController().getNextBtn();
         // Enter only clicks Next while it is enabled, so it cannot skip validateControls().
         if (button.isEnabled()) {
            button.doClick();
         }
      };
   }
}
