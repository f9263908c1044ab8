/*
 * A Spring component that pairs the shared strings and byte formatter with a given controller,
 * summary model and command to make create actions.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.ui.wizard.WizardController;

import org.springframework.stereotype.Component;

@Component
public class CreateAccountActionFactory {

  private final StringResource strRes;
  private final ByteSizeFormatter byteSizeFormatter;

  CreateAccountActionFactory(
    StringResource strRes,
    ByteSizeFormatter byteSizeFormatter
  ) {
    this.strRes = strRes;
    this.byteSizeFormatter = byteSizeFormatter;
  }

  CreateAccountAction create(
      WizardController controller,
      AccountSummaryModel model,
      CreateAccountCommand command
   ) {
    // A null command yields a null action, as for the summary page first built in initPages.
    if (command != null)
      return new CreateAccountAction(
        strRes,
        byteSizeFormatter,
        controller,
        model,
        command
      );
    return null;
  }
}
