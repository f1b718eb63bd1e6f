/*
 * Runs a pop-up login dialog. onCreate binds the views, fills a spinner with user names from dao,
 * and wires the login and cancel buttons. On login, validatePassword turns the typed password into
 * a user id through validateLoginInput, stores it in App, and puts the user App returns into
 * selectedUser. loginUser then hands that user to App.setUser, a log line is written, and the
 * dialog closes. The spinner also sets selectedUser, using its position as an index into userList.
 * A valid password replaces that choice with the user found for the password.
 */
package com.solnebex.activities.tablet;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.PopUpFrameworkActivity;
import com.solnebex.entity.UserEntity;
import com.solnebex.util.Const;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.List;

public class UserLoginActivity extends PopUpFrameworkActivity {

    EditText passwordInput;
    Spinner userSpinner;
    Button buttonCancel;
    Button buttonLogin;

    private List<UserEntity> userList;
    private List<String> userSpinnerList;
    private UserEntity selectedUser;

    private static final String TAG = UserLoginActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blurs whatever lies behind this dialog-style window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.user_login_dialog);

        ButterKnife.bind(this);

        // refreshLists must run before the adapter is built, so the adapter gets the filled list.
        // ArrayAdapter keeps the same List object it is given.
        refreshLists();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getUserSpinnerList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        userSpinner.setAdapter(adapter);
        userSpinner.setOnItemSelectedListener(userSpinnerListener);

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validatePassword has to succeed first because it sets selectedUser, and
                // loginUser reads selectedUser.
                if (validatePassword()) {
                    loginUser();
                    // finishActivity(1) closes any activity this one started with request code 1,
                    // and is separate from finishing this dialog.
                    finishActivity(1);
                    // getUser_2() is read after loginUser(), so the log names the user who was just
                    // authenticated.
                    writeLog(Const.LOG_TYPES.INFO.toString(), TAG + "\n " + getUser_2().getName() + " " + getResources().getString(R.string.logged_id) + " !");
                    UserLoginActivity.this.finish();
                } else {
                    ToastUtils.show(getResources().getString(R.string.user_name_not_correct));
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        passwordInput.requestFocus();
        ((InputMethodManager) getSystemService(UserLoginActivity.INPUT_METHOD_SERVICE)).showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Returns true only when validateLoginInput yields an id that Util.isSet accepts. Any
     * exception, such as one from the lookup, is logged and the result is false, so the caller
     * shows the "not correct" toast.
     */
    private boolean validatePassword() {
        try {
            Integer userId = validateLoginInput(passwordInput.getText().toString());
            if (Util.isSet(userId)) {
                App.setUserId(userId);
                selectedUser = App.getUser_2();
                return true;
            }
        } catch (Exception e) {
            crashlyticsLog(TAG, "validatePassword", e);
        }
        return false;
    }

    private void loginUser() {
        App.setUser(selectedUser);
    }

    /**
     * Clears the existing name list instead of replacing it, so an adapter already holding it sees
     * the new names. Names are added in userList order, so spinner position i matches
     * userList.get(i). If dao throws, the error is logged and the lists stay as they were before
     * that point.
     */
    private void refreshLists() {
        try {
            if (userSpinnerList != null){
                userSpinnerList.clear();
            }
            userList = dao.getUsers();
            for (UserEntity user : userList) {
                getUserSpinnerList().add(user.getName());
            }
        }catch (Exception e) {
            crashlyticsLog(TAG, "refreshLists", e);
        }
    }

    private AdapterView.OnItemSelectedListener userSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            processUserSpinner(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * The spinner position is used directly as an index into userList, so it relies on the order
     * that refreshLists builds.
     */
    private void processUserSpinner(int id) {
        selectedUser = null;
        selectedUser = userList.get(id);
    }

    /**
     * Creates the list lazily, so the adapter and refreshLists always share one instance.
     */
    public List<String> getUserSpinnerList() {
        if (userSpinnerList == null) {
            userSpinnerList = new ArrayList<String>();
        }
        return userSpinnerList;
    }
}
