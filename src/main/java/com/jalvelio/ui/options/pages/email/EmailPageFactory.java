/*
 * Builds the email notifications options page. create makes a fresh RestEmailPageModelContext,
 * which fetches the service's current notification settings, and the page fills its controls from
 * that context's model. On OK, validate checks the port and the required fields. Then save copies
 * every control back into the model and has the context post it to the service. Nothing reaches
 * the model before save runs.
 */
package com.jalvelio.ui.options.pages.email;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.email.AttachmentType;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.email.NotifyStrategy;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionsPage;
import com.jalvelio.ui.options.OptionsPageContext;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.base.Strings;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * The email notifications page: the SMTP server, the addresses and log-on, and which kinds of task
 * send mail; saved to the service's /notifications/email on OK.
 */
@Component
class EmailPageFactory implements OptionsPage.Factory {
    private final StringResource strRes;
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;

    EmailPageFactory(StringResource strRes, RestTemplate restTemplate, RestEndPoint restEndPoint) {
        this.strRes = strRes;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
    }

    @Override
    public OptionPageId getId() {
        return OptionPageId.EMAIL_NOTIFICATIONS_PAGE;
    }

    @Override
    public OptionsPage create(OptionsPageContext context) {
        // The dialog's settings and schedule transactions go unused: this page saves straight to
        // the service instead of through the options context.
        return new EmailPage(new RestEmailPageModelContext(restTemplate, restEndPoint));
    }

    private class EmailPage implements OptionsPage {
        private final RestEmailPageModelContext context;
        private final EmailPageModelContext.EmailPageModel model;
        private final JPanel panel = new JPanel(new MigLayout("ins 5, wrap 4", "[][grow, fill][][grow, fill]"));
        private final JTextField smtpField;
        private final JTextField portField;
        private final JCheckBox tlsCheckBox;
        private final JTextField fromField;
        private final JTextField toField;
        private final JCheckBox authCheckBox;
        private final JTextField userField;
        private final JPasswordField passwordField = new JPasswordField(15);
        private final Map<NotificationType, JCheckBox> typeCheckBoxes = new EnumMap<>(NotificationType.class);
        private final JComboBox<NotifyStrategy> strategyCombo = new JComboBox<>(NotifyStrategy.values());
        private final JCheckBox attachCheckBox;
        private final JComboBox<AttachmentType> attachmentCombo = new JComboBox<>(AttachmentType.values());

        /**
         * The page is built from the model's current values; the GET for them already ran when the
         * context was made.
         */
        EmailPage(RestEmailPageModelContext context) {
            this.context = context;
            this.model = context.emailPageModel();
            smtpField = new JTextField(Strings.nullToEmpty(model.getSmtp()), 20);
            // A null port shows as an empty field, which save turns back into null.
            portField = new JTextField(model.getPort() == null ? "" : String.valueOf(model.getPort()), 5);
            tlsCheckBox = new JCheckBox(strRes.getString("ui.email.tls"), model.getTls());
            fromField = new JTextField(Strings.nullToEmpty(model.getFrom()), 20);
            toField = new JTextField(Strings.nullToEmpty(model.getRecipients()), 20);
            authCheckBox = new JCheckBox(strRes.getString("ui.email.auth"), model.getUseAuth());
            // An empty or missing user name shows as an empty field.
            userField = new JTextField(model.getUserName().orElse(""), 15);
            authCheckBox.addActionListener(e -> enableAuth());
            strategyCombo.setSelectedItem(model.getNotifyStrategy());
            // Combo items show localized text; for example, the strategy FAILURES renders from the
            // key "ui.email.notify.failures".
            strategyCombo.setRenderer(textRenderer(s -> "ui.email.notify." + s.name().toLowerCase(Locale.ROOT)));
            attachCheckBox = new JCheckBox(strRes.getString("ui.email.attach"), model.getSendAttachment());
            attachmentCombo.setSelectedItem(model.getAttachmentType());
            attachmentCombo.setRenderer(textRenderer(a -> "ui.email.attachment." + a.name().toLowerCase(Locale.ROOT)));

            panel.add(new JLabel(strRes.getString("ui.email.smtp")));
            panel.add(smtpField);
            panel.add(new JLabel(strRes.getString("ui.email.port")));
            panel.add(portField, "growx 0");
            panel.add(tlsCheckBox, "skip, span, wrap");
            panel.add(new JLabel(strRes.getString("ui.email.from")));
            panel.add(fromField, "span");
            panel.add(new JLabel(strRes.getString("ui.email.to")));
            panel.add(toField, "span");
            panel.add(authCheckBox, "span, gaptop 10");
            panel.add(new JLabel(strRes.getString("ui.email.user")), "gapleft 25");
            panel.add(userField);
            panel.add(new JLabel(strRes.getString("ui.email.password")));
            panel.add(passwordField);
            // The decryption failure note appears only when the service reported that it could not
            // decrypt the stored log-on.
            if (model.hasAuthDecryptError()) {
                panel.add(new JLabel(strRes.getString("authentication.failed.decrypt")), "span, gapleft 25");
            }
            panel.add(new JLabel(strRes.getString("ui.email.notify.for")), "span, gaptop 10");
            JPanel types = new JPanel(new MigLayout("ins 0, wrap 3"));
            // One checkbox is made per notification type and kept in typeCheckBoxes, so validate
            // and save can read them in enum order.
            for (NotificationType type : NotificationType.values()) {
                JCheckBox box = new JCheckBox(strRes.getString(type.getStrKey()), model.isSelected(type));
                typeCheckBoxes.put(type, box);
                types.add(box);
            }
            panel.add(types, "span, gapleft 25");
            panel.add(new JLabel(strRes.getString("ui.email.notify")));
            panel.add(strategyCombo, "span, growx 0");
            panel.add(attachCheckBox);
            panel.add(attachmentCombo, "span, growx 0");
            // Sets the enabled state of the user and password fields to match the auth checkbox as
            // loaded; the listener keeps them in step after that.
            enableAuth();
        }

        /**
         * Wraps one DefaultListCellRenderer and hands it the localized text for the item's key
         * instead of the item itself; a null item, such as an empty selection, renders as empty
         * text.
         */
        private <T> javax.swing.ListCellRenderer<T> textRenderer(java.util.function.Function<T, String> key) {
            javax.swing.DefaultListCellRenderer renderer = new javax.swing.DefaultListCellRenderer();
            return (list, value, index, selected, focused) -> renderer.getListCellRendererComponent(list,
                    value == null ? "" : strRes.getString(key.apply(value)), index, selected, focused);
        }

        private void enableAuth() {
            userField.setEnabled(authCheckBox.isSelected());
            passwordField.setEnabled(authCheckBox.isSelected());
        }

        @Override
        public JComponent getUI() {
            return panel;
        }

        @Override
        public void validate() throws ValidationException {
            // An empty port is allowed; otherwise only one to five digits pass, so "587" passes
            // while "58a" and "123456" fail. This keeps Integer.valueOf in save from throwing.
            String port = portField.getText().trim();
            if (!port.isEmpty() && !port.matches("\\d{1,5}")) {
                throw new ValidationException(UiText.resource("ui.email.invalid.port", port));
            }
            // Server, sender and recipients are required only when at least one task type sends
            // mail; with none ticked, the page saves with them blank.
            boolean anySelected = typeCheckBoxes.values().stream().anyMatch(JCheckBox::isSelected);
            if (anySelected && (smtpField.getText().isBlank() || fromField.getText().isBlank() || toField.getText().isBlank())) {
                throw new ValidationException(UiText.resource("ui.email.server.and.addresses.required"));
            }
        }

        @Override
        public void save() {
            model.setSmtp(smtpField.getText().trim());
            String port = portField.getText().trim();
            // Parsing relies on validate having run first: five digits at most always fit an int,
            // and empty text becomes null.
            model.setPort(port.isEmpty() ? null : Integer.valueOf(port));
            model.setTls(tlsCheckBox.isSelected());
            model.setFrom(fromField.getText().trim());
            model.setRecipients(toField.getText().trim());
            model.setUseAuth(authCheckBox.isSelected());
            model.setUserName(userField.getText().trim());
            // The password field is never filled from the model, so unless the user types a
            // password this sets an empty one.
            model.setPassword(new String(passwordField.getPassword()));
            typeCheckBoxes.forEach((type, box) -> model.setSelected(type, box.isSelected()));
            model.setNotifyStrategy((NotifyStrategy) strategyCombo.getSelectedItem());
            model.setSendAttachment(attachCheckBox.isSelected());
            model.setAttachmentType((AttachmentType) attachmentCombo.getSelectedItem());
            // Posts the whole notification model to the service now, during OK, instead of through
            // the dialog's transactions.
            context.save();
        }
    }
}
