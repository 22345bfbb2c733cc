/*
 * Screen where the user submits their user name, current password and new password to
 * LoginDAO.changeUserPassword, and which closes when the listener reports success. The
 * must-change-password flag is cleared whenever the screen is destroyed.
 */
package com.lannezo.droid.core.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lannezo.droid.core.R;
import com.lannezo.droid.core.dao.ChangeUserPasswordListener;
import com.lannezo.droid.core.dao.LoginDAO;
import com.lannezo.droid.core.utils.Utils;

public class ChangePasswordActivity extends CoreActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passes checkLogin false. Running checkLogin here would see the must-change flag and
        // launch this screen again.
        super.onCreate(savedInstanceState, false);

        setContentView(R.layout.change_password_activity);

        // Prefers the temporary user name and falls back to the logged-in user name when it is
        // empty.
        String username = LoginDAO.getInstance().getTempUserName(this);
        if (Utils.stringIsNullOrEmpty(username))
        {
            username = LoginDAO.getInstance().getLoginUserName(this);
        }

        EditText editText = (EditText) findViewById(R.id.change_password_activity_edittext_username);
        editText.setText(username);

        Button btnChangePassword = (Button) findViewById(R.id.change_password_activity_button_change);
        btnChangePassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Fields are read at click time, so a user name edited after prefilling is the one
                // sent.
                EditText editTextUser = (EditText) findViewById(R.id.change_password_activity_edittext_username);
                EditText editTextPass = (EditText) findViewById(R.id.change_password_activity_edittext_password);
                EditText editTextNewPass = (EditText) findViewById(R.id.change_password_activity_edittext_newpassword);

                String user = editTextUser.getText().toString();
                String pass = editTextPass.getText().toString();
                String newPass = editTextNewPass.getText().toString();

                LoginDAO.getInstance().changeUserPassword(ChangePasswordActivity.this, user, pass, newPass, new ChangeUserPasswordListener(ChangePasswordActivity.this) {
                    @Override
                    public void onSucess(boolean forcedLogin) {
                        ChangePasswordActivity.this.finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs on every destroy, whether the change succeeded or the user left the screen.
        LoginDAO.getInstance().setMustChangePassword(this, false);
    }
}
