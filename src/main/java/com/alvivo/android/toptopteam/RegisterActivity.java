/*
 * Collects four sign-up fields. next() refuses with an alert if any field is empty; otherwise it
 * stores the values through UserPreferences and opens CreatePinActivity. back() only closes the
 * screen.
 */
package com.alvivo.android.toptopteam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.alvivo.android.toptopteam.utils.UiUtils;
import com.alvivo.android.toptopteam.utils.UserPreferences;

/**
 * First sign-up step: the profile is kept in UserPreferences, and CreatePinActivity sends it with
 * the PIN.
 */
public class RegisterActivity extends AppCompatActivity {

    EditText nombreField, cedulaField, emailField, companyField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this);

        nombreField = (EditText) findViewById(R.id.campoNombre);
        cedulaField = (EditText) findViewById(R.id.campoCedula);
        emailField = (EditText) findViewById(R.id.campoEmail);
        companyField = (EditText) findViewById(R.id.campoCompany);
    }

    public void next(View v) {
        String nombre = nombreField.getText().toString();
        String cedula = cedulaField.getText().toString();
        String email = emailField.getText().toString();
        String company = companyField.getText().toString();
        // Only an empty field is refused; a field of spaces passes and is stored as typed.
        if (nombre.isEmpty() || cedula.isEmpty() || email.isEmpty() || company.isEmpty()) {
            UiUtils.showErrorAlert(this, R.string.alerta, R.string.debe_llenar_los_campos);
            return;
        }
        // The argument order is name, email, cedula, company, which differs from the order the
        // fields are read in.
        new UserPreferences(this).saveUserInfo(nombre, email, cedula, company);
        // This screen is not finished, so going back from the PIN step returns here with the
        // fields still filled.
        startActivity(new Intent(this, CreatePinActivity.class));
    }

    public void back(View v) {
        finish();
    }
}
