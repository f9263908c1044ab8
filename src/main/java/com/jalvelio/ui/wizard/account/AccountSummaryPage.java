/*
 * Shows a read-only summary built from the sections of an AccountSummaryModel, with each section
 * rendered as a heading followed by caption and value rows. The labels are built once in the
 * constructor, so the model's sections must be filled in before the page is created. While the
 * page is active, Next runs a CreateAccountAction made by the factory, and onExit puts the
 * controller's usual Next action back.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.Pair;
import com.jalvelio.common.StringResource;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.wizard.WizardPage;

import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class AccountSummaryPage extends WizardPage {

    private final UiStyles.WizardStyle style;
    private final AccountSummaryModel model;
    private final CreateAccountActionFactory createFactory;
    private final CreateAccountCommand command;


    AccountSummaryPage(StringResource strRes, UiStyles.WizardStyle style, AccountSummaryModel model,
                       CreateAccountActionFactory createFactory, CreateAccountCommand command) {
        super(strRes.getString("ui.wizard.backup.account.summary"));
        this.style = style;
        this.model = model;
        this.createFactory = createFactory;
        this.command = command;
        initPanel();
    }

    @Override
    public AccountSummaryModel getData() {
        return this.model;
    }

    private void initPanel() {
        setLayout(new MigLayout("insets 0", "[]10[]"));

        int index = 0;
        for (AccountSummaryModel.Section section : model.getSections()) {

            final JLabel label = new JLabel(section.getTitle());
            label.setFont(style.getHeadingFont());
            // index++ is compared before it is incremented, so only the first heading gets a 20 px
            // top gap and every later one gets 10 px.
            add(label, "spanx, gaptop " + (index++ == 0 ? "20" : "10") + ", gapbottom 10, wrap");

            for (Pair<String, String> line : section.getLines()) {
                // The left string becomes the indented caption in column one, and the right string
                // becomes the value in column two, which ends the row.
                add(new JLabel(line.getLeft()), "gapleft 10");
                add(new JLabel(line.getRight()), "wrap");
            }
        }
    }

    @Override
    public void onEnter(List<WizardPage> path) {
        // A new action is made on each entry, from the current controller, the model and the
        // command.
        CreateAccountAction action = createFactory.create(getController(), model, command);

        // Set actions for Next button
        getController().getNextBtn().setAction(action);
    }


    @Override
    public void onExit(List<WizardPage> path) {
        getController().getNextBtn().setAction(getController().getNextAction());
    }
}
