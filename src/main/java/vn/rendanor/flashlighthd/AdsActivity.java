/*
 * An empty Activity subclass that adds no behavior of its own.
 */
package vn.rendanor.flashlighthd;

import android.app.Activity;

public class AdsActivity extends Activity {
}
