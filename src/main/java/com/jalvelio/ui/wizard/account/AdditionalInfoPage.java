/*
 * Shows one labelled text field per custom field and writes the typed values back into the shared
 * model whenever the wizard reads this page's data. Moving on needs every field to be non-empty,
 * which the validating next action installed on entry enforces.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.wizard.WizardPage;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AdditionalInfoPage extends WizardPage implements
		ValidateOnNextWizardPage {

	/**
	 * Built from the model's keys, so getData finds a field for every entry.
	 */
	private final HashMap< String, JTextField > fields = new HashMap<>( );
	private final StringResource strRes;
  private final AdditionalInfoModel model;

  AdditionalInfoPage( StringResource strRes, UiStyles.WizardStyle style, AdditionalInfoModel model ) {
    super( strRes.getString( "ui.wizard.additional.info" ) );
		this.strRes = strRes;
    this.model = model;
		setLayout( new MigLayout( "fillx, ins 0", "[][]" ) );
		JLabel label = new JLabel( strRes.getString( "ui.wizard.additional.info" ) );
		label.setFont( style.getHeadingFont() );
		add( label, "gaptop 20, gapbottom 20, spanx, wrap" );
		Map< String, String > values = model.getValues();
		for ( java.util.Map.Entry< String, String > entry : values.entrySet() ) {
			final String key = entry.getKey();
			label = new JLabel( key + ":" );
			add( label, "gapleft 10" );
      JTextField field = new JTextField( entry.getValue() );
			fields.put( key, field );
			add( field, "growx, wrap" );
		}
	}

	@Override
	public AdditionalInfoModel getData() {
		Map< String, String > values = model.getValues();
		for ( java.util.Map.Entry< String, String > entry : values.entrySet() ) {
			// Updates the model in place, so the map later given to the command factory holds the
			// current input.
			entry.setValue( fields.get( entry.getKey() ).getText() );
		}
		return model;
	}

	@Override
	public void startActiveValidation() {
		monitorInputs( fields.values() );
	}

	@Override
	public boolean validateControls() {
		for ( JTextField field : fields.values() ) {
      if ( Strings.isNullOrEmpty( field.getText() ) ) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onEnter( List<WizardPage> path ) {
		getController().getNextBtn()
				.setAction( new ValidateNextAction( strRes, this ) );
	}
}
