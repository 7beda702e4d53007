/*
 * Shows a dialog for entering a network name and pass phrase for the DeviceController that hosts
 * it, pre-filled from the controller's stored values. initViews loads the stored name, phrase,
 * authentication flag and bridge address into the views. onClick checks both fields and, when they
 * pass, hands them to the controller's setSecurity and dismisses the dialog. A checkbox toggles
 * masking of the pass phrase field.
 */
package com.alderix.dialogSecurity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alderix.device.DeviceController;
import com.alderix.smartbulb.R;

public class SecurityPassDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "SecurityPassDialog";
	/**
	 * Minimum trimmed length that onClick requires of both fields, so a one-character entry is
	 * refused.
	 */
	private static final int LIMIT_MIN_STRING_LENGTH = 2;

    /**
     * Working copies of the controller's stored values, filled in initViews; the defaults remain
     * when no controller is set.
     */
    boolean auth = false;
    String namephrase = "";
    String phrase = "";
    
    private Context mContext ;
    private DeviceController mController;

    private EditText passPhraseView;
    private EditText passNamePhraseView;
    private CheckBox passworddisplaycheck;
    private CheckBox deviceAuthenticated;
    private TextView passworddisplayText;
    private TextView deviceAuthenticatedText;

    
    public SecurityPassDialog(Context context){
		super(context);
        mContext = context;
        // The hosting context must implement DeviceController, or this cast throws
        // ClassCastException.
        mController = (DeviceController) context;
        SecurityPassDialog.super.setTitle("Security");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_security);
        initViews();
    }

	@Override
	public void onStop() {
		super.onStop();
		// Keep the dialog up until both name and pass phrase are filled in
		if((passPhraseView.getText().toString().trim().length()<=0)
				|| (passNamePhraseView.getText().toString().trim().length()<=0))
		{
			show();
		}
	}


	private void initViews() {
        Button okBtn = (Button)findViewById(R.id.network_assocoiation_ok);

		deviceAuthenticated = (CheckBox) findViewById(R.id.checkbox);
		deviceAuthenticatedText = (TextView)findViewById(R.id.label);

		passworddisplaycheck = (CheckBox) findViewById(R.id.codechangecheckbox);
		passworddisplayText = (TextView) findViewById(R.id.codelabel);
        passNamePhraseView = (EditText)findViewById(R.id.network_name);
        passPhraseView = (EditText)findViewById(R.id.network_pass);
		TextView bridgeAddress = (TextView)findViewById(R.id.textBridgeAddress);

        if(mController != null){
			namephrase = mController.getNetworkNamePhrase();
			phrase = mController.getNetworkPassPhrase();
			auth = mController.isAuthRequired();
			deviceAuthenticated.setChecked(auth);
			// The bridge address label is filled only when a bridge device exists; otherwise it
			// keeps its layout text.
			if (mController.getBridgeDevice() != null) {
				bridgeAddress.setText(mController.getBridgeDevice().getAddress());
			}
		}
		if (namephrase != null) {
			passNamePhraseView.setText(namephrase);
		}
		if (phrase != null) {
			passPhraseView.setText(phrase);
			// The preloaded phrase starts masked; checking the show-password box later removes the
			// masking.
			hideSecurityPassword();
		}
		// The authentication checkbox stays hidden, so setSecurity passes the stored flag back
		// unchanged.
		hideSecurityParam();

        okBtn.setClickable(true);
        okBtn.setOnClickListener(this);
		// Only the show-password checkbox is given this listener, so onCheckedChanged needs to
		// handle just its id.
		passworddisplaycheck.setOnCheckedChangeListener(this);

    }

	@SuppressLint("DefaultLocale") @Override
    public void onClick(View v) {
		// Length is counted after trimming, so "a " counts as 1 and fails, while "ab" counts as 2
		// and passes.
		if (passPhraseView.getText().toString().trim().length() >= LIMIT_MIN_STRING_LENGTH
				&& passNamePhraseView.getText().toString().trim().length() >= LIMIT_MIN_STRING_LENGTH) {

			// The character check runs on the untrimmed text, so " ab" passes the length test
			// (trimmed "ab" is 2) but fails here because of the space.
			if (isNumberAndEnglish(passPhraseView.getText().toString()) && isNumberAndEnglish(passNamePhraseView.getText().toString())) {
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The soft keyboard is hidden before the dialog closes.
				imm.hideSoftInputFromWindow(passPhraseView.getWindowToken(), 0);
				if (mController != null) {
					mController.setSecurity(passNamePhraseView.getText().toString(),
											passPhraseView.getText().toString(),
											deviceAuthenticated.isChecked());
				}
				// Only accepted values close the dialog; a refused value leaves it up to be corrected.
				dismiss();
			} else {
				// Reached when both fields are long enough but hold characters other than ASCII
				// letters and digits.
				Toast.makeText(mContext, mContext.getResources().getString(R.string.key_required_limit_char), Toast.LENGTH_SHORT).show();
			}
		} else {
			// Reached when either trimmed field is shorter than the minimum length.
			Toast.makeText(mContext, mContext.getResources().getString(R.string.key_required), Toast.LENGTH_SHORT).show();
		}
		Log.d(null, "set Security");
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()){
			case R.id.codechangecheckbox:
				if(isChecked)
					showSecurityPassword();
				else
					hideSecurityPassword();
			break;
		}
	}

	private Boolean isNumberAndEnglish(String input) {
		boolean ret = false;
		// One or more ASCII letters or digits across the whole string, so "abc1" matches while an
		// empty string, "ab-c" or accented letters do not.
		Pattern patternAlpha = Pattern.compile("^[A-Za-z0-9]+$");
		Matcher matcherAlpha = patternAlpha.matcher(input);
		if (matcherAlpha.matches())
			ret = true;

		return ret;
	}

	private void showSecurityPassword(){
		// A null transformation shows the pass phrase as plain text.
		passPhraseView.setTransformationMethod(null);
	}

	private void hideSecurityPassword() {
		passPhraseView.setTransformationMethod(new PasswordTransformationMethod());
	}

	private void hideSecurityParam() {
		// GONE also removes the checkbox and its label from the layout, so they take up no space.
		deviceAuthenticated.setVisibility(View.GONE);
		deviceAuthenticatedText.setVisibility(View.GONE);
	}
}
