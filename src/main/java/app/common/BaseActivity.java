package app.common;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's AppCompat activities; the dialogs of app.common take it as their host.
 */
public class BaseActivity extends AppCompatActivity
{
}
