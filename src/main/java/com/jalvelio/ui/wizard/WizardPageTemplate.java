/*
 * Builds the fixed frame shown around every wizard page: a title bar on top, an image strip on the
 * left, and a scrollable content area with a Back/Next/Cancel button row below it. The buttons are
 * created without actions; WizardContainer assigns those. setPage() swaps the page and its
 * optional progress indicator into the content area.
 */
package com.jalvelio.ui.wizard;

import com.jalvelio.ui.ImagePanel;
import com.jalvelio.ui.model.UiStyles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

class WizardPageTemplate extends JPanel {
   /**
    * Insets of 0 at the top and 20 on the other sides, with one centered column. The progress
    * component wraps, so the page sits on the row below it.
    */
   private final JPanel contentPanel = new JPanel(new MigLayout("fillx, ins 0 20 20 20", "[center]"));
   private final JLabel title = new JLabel();

   private final WizardProgressComponent wizardProgress;
   private final JButton backButton;
   private final JButton nextButton;
   private final JButton cancelButton;
   

   WizardPageTemplate(UiStyles.WizardStyle style, ImageIcon imageOnLeft, WizardProgressComponent progressComponent) {
      this.wizardProgress = progressComponent;
      setLayout(new BorderLayout());

      JPanel northPanel = new JPanel(new BorderLayout());
      JPanel titlePanel = new JPanel();
      int titleHeight = style.getPageTitleHeight();
      // The width of -1 is not used: the BorderLayout north slot takes only the height and
      // stretches the width.
      titlePanel.setMinimumSize(new Dimension(-1, titleHeight));
      titlePanel.setPreferredSize(new Dimension(-1, titleHeight));
      titlePanel.add(title);
      titlePanel.setBackground(style.getPageTitleBackground());
      // The outer border lies at the very bottom edge, so a darker line sits just above a lighter
      // one. Both colors come from the template's background at construction time.
      titlePanel.setBorder(BorderFactory.createCompoundBorder(
              BorderFactory.createMatteBorder(0, 0, 1, 0, getBackground().brighter()),
              BorderFactory.createMatteBorder(0, 0, 1, 0, getBackground().darker())
      ));
      northPanel.add(titlePanel, BorderLayout.NORTH);
      add(northPanel, BorderLayout.NORTH);

      ImagePanel imagePanel = new ImagePanel(imageOnLeft);
      imagePanel.setMinimumSize(new Dimension(imageOnLeft.getIconWidth(), imageOnLeft.getIconHeight()));
      imagePanel.setMaximumSize(new Dimension(imageOnLeft.getIconWidth(), Integer.MAX_VALUE));
      imagePanel.setBorder(BorderFactory.createCompoundBorder(
              BorderFactory.createMatteBorder(0, 0, 1, 1, getBackground().brighter()),
              BorderFactory.createMatteBorder(0, 0, 1, 1, getBackground().darker())
      ));
      add(imagePanel, BorderLayout.WEST);

      title.setFont(style.getTitleFont());
      title.setForeground(Color.WHITE);

      JPanel centerPane = new JPanel(new BorderLayout());

      // Only a vertical scrollbar can appear, so pages taller than the view scroll.
      JScrollPane scrollPane = new JScrollPane(contentPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.setBorder(BorderFactory.createEmptyBorder());
      centerPane.add(scrollPane, BorderLayout.CENTER);

      JPanel buttonPanel = new JPanel();
      backButton = new JButton();
      nextButton = new JButton();
      cancelButton = new JButton();
      // The leading glue pushes the buttons to the right. There are 5 pixels between Back and Next
      // and 10 before Cancel.
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
      buttonPanel.add(Box.createHorizontalGlue());
      buttonPanel.add(Box.createHorizontalStrut(10));
      buttonPanel.add(backButton);
      buttonPanel.add(Box.createHorizontalStrut(5));
      buttonPanel.add(nextButton);
      buttonPanel.add(Box.createHorizontalStrut(10));
      buttonPanel.add(cancelButton);
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));

      centerPane.add(buttonPanel, BorderLayout.SOUTH);

      add(centerPane, BorderLayout.CENTER);
   }

   /**
    * Clears the content area on every call and re-adds the components. When the page wants
    * progress, getId() must already have been set by WizardContainer.next(). For example, id {2,5}
    * shows position 2 of 5. validate() and repaint() make the swap visible.
    */
   public void setPage(WizardPage page) {
      this.title.setText(page.getTitle());
      this.contentPanel.invalidate();
      this.contentPanel.removeAll();
      if (page.needsProgress()) {
         int[] id = page.getId();
         wizardProgress.setPosition(id[0], id[1]);
         contentPanel.add(wizardProgress, "gaptop 10, gapbottom 10, wrap");
      }
      contentPanel.add(page, "growx");
      this.contentPanel.validate();
      repaint();
   }


   JButton getBackButton() {
      return backButton;
   }
   
   JButton getNextButton() {
      return nextButton;
   }

   public JButton getCancelButton() {
      return cancelButton;
   }
}
