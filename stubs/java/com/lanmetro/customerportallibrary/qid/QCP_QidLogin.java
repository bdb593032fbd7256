// Stand-in for the cloud ID sign-in page of the customer portal: the sign-in service is not
// served, so this screen only tells the user and closes; no account is signed in.
package com.lanmetro.customerportallibrary.qid;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.customerportallibrary.R;

public class QCP_QidLogin extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, R.string.qid_signin_failed_server_error_message, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
