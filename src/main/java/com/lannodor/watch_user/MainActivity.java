/*
 * Shows the sign-in screen and posts a PasswordlessDto to the passwordless endpoint on a
 * background thread, returning to the UI thread to hide the progress bar and react. An empty code
 * field turns the request into a code request, followed only by a toast. A filled one expects the
 * token JSON, which SignIn stores before scheduling a RefreshTokenWorker to run after expiresIn
 * seconds, opening SettingsActivity and closing this screen.
 */
package com.lannodor.watch_user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passwordless sign-in: a phone number with no code asks the server to text a code; the phone
 * number with that code gets the token JSON, which is stored under "token".
 */
public class MainActivity extends AppCompatActivity {
    private static final String PASSWORDLESS_URL = "https://auth-dev.watchapp.example/api/account/passwordless";
    private MySharedPreferences mSp;
    private EditText username;
    private EditText pass;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        // Pads the root by the system bar insets, since edge-to-edge drawing otherwise puts
        // content under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        mSp = new MySharedPreferences(this);
        username = findViewById(R.id.username);
        pass = findViewById(R.id.pass);
        progressBar = findViewById(R.id.simpleProgressBar);
        Button login = findViewById(R.id.login);
        login.setOnClickListener(v -> Login());
    }

    private void Login() {
        String phone = username.getText().toString().trim();
        String code = pass.getText().toString().trim();
        // Both fields are trimmed first, so a code of only spaces counts as empty and asks for a
        // new code.
        PasswordlessDto dto = code.isEmpty() ? new PasswordlessDto(phone) : new PasswordlessDto(phone, code);
        progressBar.setVisibility(View.VISIBLE);
        // A new single-thread executor is made on each tap; HttpUtils blocks, so it cannot run on
        // the UI thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            String response = new HttpUtils().post(PASSWORDLESS_URL, dto.toJson());
            // The result goes back to the UI thread because views may only be changed there.
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                if (response == null)
                    Toast.makeText(this, code.isEmpty() ? "The code could not be sent" : "Sign-in failed", Toast.LENGTH_LONG).show();
                else if (code.isEmpty())
                    Toast.makeText(this, "A code was sent to " + phone, Toast.LENGTH_LONG).show();
                else
                    SignIn(response);
            });
        });
    }

    private void SignIn(String token) {
        try {
            // expiresIn is read before anything is stored, so a body that is not JSON or lacks it
            // leaves no token saved and shows the failure toast. E.g. expiresIn 3600 delays the
            // refresh by one hour.
            long expiresIn = new JSONObject(token).getLong("expiresIn");
            mSp.putStringIntoSharedPrefernces("token", token);
            WorkManager.getInstance(getApplicationContext()).enqueue(new OneTimeWorkRequest.Builder(RefreshTokenWorker.class)
                    .setInitialDelay(expiresIn, TimeUnit.SECONDS)
                    .build());
            startActivity(new Intent(this, SettingsActivity.class));
            // Finishing removes the sign-in screen, so Back from Settings does not return to it.
            finish();
        } catch (JSONException e) {
            Toast.makeText(this, "Sign-in failed", Toast.LENGTH_LONG).show();
        }
    }
}
