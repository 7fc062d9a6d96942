// Stand-in for androidx.appcompat:appcompat (AppCompatActivity), not the library: the app's
// activities only need ComponentActivity's lifecycle and activity-result support.
package androidx.appcompat.app;

import androidx.activity.ComponentActivity;

/**
 * Unlike the library, there is no AppCompat delegate, support action bar or fragment support.
 */
public class AppCompatActivity extends ComponentActivity {
}
