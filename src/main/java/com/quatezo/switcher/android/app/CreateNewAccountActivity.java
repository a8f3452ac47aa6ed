/*
 * Collects an account id and a password twice, checks them, saves both to Preferences and sends a
 * create-account request through CreateNewAccountHandler. Each click on the button runs the whole
 * chain: validateAccountPid, then validatePassword, then the save and the request. A failed check
 * shows an error dialog and stops before anything is saved or sent. After a successful response
 * the activity opens ConnectDeviceActivity.
 */
package com.quatezo.switcher.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.content.Preferences;
import com.quatezo.switcher.android.network.handler.CreateNewAccountHandler;
import com.quatezo.switcher.android.network.response.BaseResponse;

import java.util.regex.Pattern;

public class CreateNewAccountActivity extends BaseActivity {

    protected static final String TAG = "CreateNewAccountActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_account);
        // Marks the second wizard step as the current one by giving its marker white text and the
        // highlighted ellipse background.
        TextView wizardPosition2 = (TextView) findViewById(R.id.wizardPosition2);
        wizardPosition2.setTextColor(getResources().getColor(android.R.color.white));
        wizardPosition2.setBackgroundResource(R.drawable.elipse_on);

        final EditText accountPidEditText = (EditText) findViewById(R.id.accountPidEditText);
        final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        final EditText confirmPasswordEditText = (EditText) findViewById(R.id.confirmPasswordEditText);
        final Button createAccountButton = (Button) findViewById(R.id.createAccountButton);
        // The fields are read when the button is clicked, not when the listener is created, so the
        // text typed last is what gets submitted.
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccount(accountPidEditText.getText().toString(),
                        passwordEditText.getText().toString(), confirmPasswordEditText.getText().toString());
            }
        });
    }

    /**
     * The order matters: the password is checked only after the id passes, so the user sees one
     * dialog per click.
     */
    protected void createAccount(String accountPid, String password, String confirmPassword) {
        if (!validateAccountPid(accountPid)) {
            return;
        }
        if (!validatePassword(password, confirmPassword)) {
            return;
        }
        // The credentials are stored before the request is sent, so they stay in Preferences even
        // if the request later fails.
        Preferences.setAccountPid(this, accountPid);
        Preferences.setAccountPassword(this, password);

        new CreateNewAccountHandler(this, accountPid, password, this).performRequest();
    }

    private boolean validateAccountPid(String accountPid) {
        // Rejects both null and "" before any dialog about the password can appear.
        if (TextUtils.isEmpty(accountPid)) {
            showErrorDialog(getString(R.string.createNewAccountPasswordErrorTitle),
                    getString(R.string.create_new_account_empty_account_pid_error));
            return false;
        }
        return true;
    }

    private boolean validatePassword(String password, String confirmPassword) {

        // Nested brackets form a union class of digits, uppercase and lowercase letters, and the
        // anchors make find() match the whole string: "Abc1" passes, while "ab_1" (underscore) and
        // "abcdefghi" (nine characters) fail.
        String regex = "^[[0-9][A-Z][a-z]]{4,8}$";
        Pattern pattern = Pattern.compile(regex);

        if (password == null || !pattern.matcher(password).find()) {
            showErrorDialog(getString(R.string.createNewAccountPasswordErrorTitle),
                    getString(R.string.create_new_account_invalid_password_error));
            return false;
        }
        // TextUtils.equals compares contents and treats two nulls as equal, so an empty
        // confirmation fails against any password that passed the pattern.
        if (!TextUtils.equals(password, confirmPassword)) {
            showErrorDialog(getString(R.string.createNewAccountPasswordErrorTitle),
                    getString(R.string.createNewAccountDifferentPasswordsError));
            return false;
        }
        return true;
    }

    @Override
    protected void doOnSuccessfulResponse(BaseResponse response) {
        super.doOnSuccessfulResponse(response);
        // Runs the base success handling first and then moves to the device connection step.
        startActivity(new Intent(this, ConnectDeviceActivity.class));
    }
}
