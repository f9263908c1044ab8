package com.jalvelio.ui.about;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.ui.UiHotKeys;
import com.jalvelio.ui.account.AccountInfoPanel;
import com.jalvelio.ui.account.AccountInfoPanelFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiAccount;
import com.jalvelio.ui.model.UiBrand;
import com.google.common.eventbus.EventBus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class AboutViewFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(AboutViewFactory.class);

    private final StringResource strRes;
    private final EventBus eventBus;
    private final UiBrand brand;
    private final UiAccount account;
    private final UiImages images;
    private final AccountInfoPanelFactory accountInfoPanelFactory;

    @Autowired
    AboutViewFactory(StringResource strRes,
                     EventBus eventBus,
                     UiBrand brand,
                     UiAccount account,
                     UiImages images,
                     AccountInfoPanelFactory accountInfoPanelFactory) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.brand = brand;
        this.account = account;
        this.images = images;
        this.accountInfoPanelFactory = accountInfoPanelFactory;
    }

    AboutView create() {
        // The title sits in a read-only, borderless, transparent text pane styled like a label, so
        // it reads as a label but part of it can still be selected.
        JTextPane productInfo = new JTextPane();
        StringBuilder infoText = new StringBuilder();

        productInfo.setText(brand.getLongTitle());
        productInfo.setFont(UIManager.getFont("Label.font"));
        productInfo.setOpaque(false);
        productInfo.setEditable(false);
        productInfo.setBorder(null);
        infoText.append(productInfo.getText()).append("\r\n");

        JPanel center = new JPanel(new MigLayout("ins 5"));
        center.setOpaque(false);
        center.add(productInfo, "wrap");
        center.add(new JLabel("<html>" + strRes.getString("ui.about.copyright") + " &copy; "+brand.getCopyrightYearRange()+", Example Corp</html>"), "wrap");
        center.add(new JLabel(strRes.getString("ui.about.product.support")), "gaptop 10, wrap");

        // The link text is the home page address itself. It opens in the default browser only when
        // the desktop supports browsing; otherwise the click does nothing, and a failed launch or
        // malformed URI is logged, not shown.
        center.add(new JXHyperlink(new AbstractAction(brand.getHomePage()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    try {
                        desktop.browse(new URI(brand.getHomePage()));
                    } catch (Exception ex) {
                        LOGGER.warn("Could not open contact email.", ex);
                    }
                }
            }
        }), "wrap");

        // Same pattern for the contact address, prefixed with mailto: so the desktop mail client
        // starts a message to it.
        center.add(new JXHyperlink(new AbstractAction(brand.getContactEmail()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.MAIL)) {
                    try {
                        desktop.mail(new URI("mailto:" + brand.getContactEmail()));
                    } catch (Exception ex) {
                        LOGGER.warn("Could not open contact email.", ex);
                    }
                }
            }
        }), "wrap");

        // An absent account still yields a panel, built from the empty Optional.
        Optional<AccountDto> accountInfo = account.getInfo();
        AccountInfoPanel accountInfoPanel = accountInfoPanelFactory.createAboutBoxPanel(accountInfo);
        // Appending copies the panel's collected text as it is now; later changes to the panel's
        // builder do not reach infoText.
        infoText.append(accountInfoPanel.getAccountInfoText());
        center.add(accountInfoPanel, "gaptop 10, wrap");

        JLabel registrationStatusLabel;
        // No account counts as not registered, so the status shows the evaluation text.
        boolean registered = accountInfo.map(AccountDto::isRegistered).orElse(false);
        if (registered) {
            registrationStatusLabel = new JLabel(strRes.getString("ui.about.account.status") + " " + strRes.getString("ui.about.account.registered"));
        } else {
            registrationStatusLabel = new JLabel(strRes.getString("ui.about.account.status") + " " + strRes.getString("ui.about.account.evaluation"));
        }
        infoText.append(registrationStatusLabel.getText()).append("\r\n");
        center.add(registrationStatusLabel, "wrap");

        JLabel javaLabel = new JLabel("Java: " + System.getProperty("java.version"));
        center.add(javaLabel, "wrap");
        // The version line gets no CRLF, so the copied text has no trailing line break.
        infoText.append(javaLabel.getText());

        JButton bt = new JButton();
        bt.setText(strRes.getString("ui.about.ok"));
        bt.setActionCommand("Ok");
        bt.addActionListener(e -> eventBus.post(new CloseAboutBoxEvent()));

        JPanel south = new JPanel();
        south.setOpaque(false);
        south.add(bt);

        JLabel imageLabel = new JLabel(images.splash());

        JPanel main = new JPanel(new BorderLayout());
        main.setOpaque(false);
        main.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The text block sits at the top, and the splash image fills the remaining space in the
        // middle.
        main.add(imageLabel, BorderLayout.CENTER);
        main.add(center, BorderLayout.NORTH);

        JPanel content = new JPanel(new BorderLayout());
        content.add(main, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        // The white shows through the transparent inner panels.
        content.setBackground(Color.WHITE);

        // infoText is passed by reference, so the adapter copies whatever it holds when the key is
        // pressed; it is complete by this point.
        UiHotKeys.addHotKeyListener(content, new CopyToClipboardKeyAdapter(productInfo, infoText));

        return new AboutView(content, bt);
    }

    /**
     * Copies the collected about text on Ctrl+C. If the title pane has focus and some of its text
     * is selected, the adapter does nothing and the pane's own copy of that selection applies.
     */
    private static class CopyToClipboardKeyAdapter extends KeyAdapter {
        private final JTextPane productInfo;
        private final StringBuilder infoText;

        CopyToClipboardKeyAdapter(JTextPane productInfo, StringBuilder infoText) {
            this.productInfo = productInfo;
            this.infoText = infoText;
        }

        private boolean isKey(KeyEvent e) {
            // Ctrl is tested as one bit of the modifiers, so Ctrl+Shift+C also matches.
            return (e.getKeyCode() == KeyEvent.VK_C) && ((e.getModifiers() & InputEvent.CTRL_MASK) != 0);
        }

        private boolean isProductInfoTextSelected() {
            // A selection only counts while the pane has focus, and an empty selection is treated
            // as none.
            if ((productInfo.hasFocus()) && (productInfo.getSelectedText() != null) && (productInfo.getSelectedText().length() > 0)) {
                return true;
            }
            return false;
        }

        @Override
        public void keyPressed(KeyEvent e) {
            if (isKey(e) && !isProductInfoTextSelected()) {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(new StringSelection(infoText.toString()), null);
            } else {
                super.keyPressed(e);
            }
        }
    }
}
