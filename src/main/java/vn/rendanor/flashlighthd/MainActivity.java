/*
 * Main flashlight screen: it opens the camera, switches the torch on or off through the camera
 * parameters, and runs three modes picked from a grid: steady LED, twinkling and SOS. The blinking
 * modes are Runnables that repost themselves on one Handler. Seek bars set their pace, and each
 * Runnable checks loopActive first, so clearing that flag stops the loop. flashOn mirrors the
 * torch and decides whether the next step turns it on or off. A background UpdateTask started in
 * onCreate reports to onResult, which can offer a dialog; from it ApkDownloadTask downloads an APK
 * and opens the installer.
 */
package vn.rendanor.flashlighthd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vn.rendanor.flashlighthd.a.FunctionAdapter;
import vn.rendanor.flashlighthd.b.AppInfo;
import vn.rendanor.flashlighthd.d.UpdateMode;
import vn.rendanor.flashlighthd.d.UpdateTask;
import vn.rendanor.flashlighthd.d.Utils;

public class MainActivity extends BaseActivity implements View.OnClickListener, UpdateTask.Callback {

    /**
     * Static and read directly by downloadApk and installApk, which ignore the value handed to
     * execute.
     */
    private static String updateUrl = "";
    private Camera camera;
    private Camera.Parameters cameraParams;
    private boolean hasFlash;
    /**
     * Changed only by turnOnFlash and turnOffFlash, and only when the camera and its parameters
     * exist, so it stays false if the camera never opened.
     */
    private boolean flashOn;
    /**
     * Every blink Runnable checks this first; setting it false stops a running SOS or twinkle loop
     * at its next tick without removing the callback.
     */
    private boolean loopActive = true;
    private int selectedFunction = 0; // 0=LED, 1=Twinkling, 2=SOS
    private Button powerButton;
    private TextView percentText, temperatureText;
    private GridView functionGrid;
    private FunctionAdapter functionAdapter;
    private TypedArray functionIcons;
    private ImageView typeButton;
    private LinearLayout ledLayout, functionLayout, sosLayout, twinkleLayout;
    private SeekBar speedOnBar, speedOffBar, speedSosBar;
    private ToggleButton sosToggle, twinkleToggle;
    private Handler handler;
    private CheckBox loopCheckBox;
    private ProgressDialog progressDialog;
    //SOS params
    private int blinkDelay = 250; // in milleseconds
    private int sosLongDelay = 600; // in milleseconds
    /**
     * These are computed from blinkDelay in declaration order, so with 250 ms the short gap is
     * 150, the gap after each letter 500 and the pause after a full pattern 1000.
     */
    private int sosShortDelay = blinkDelay * 3 / 5; // in milleseconds
    private int sosMidDelay = blinkDelay * 2; // in milleseconds
    private int sosPauseDelay = blinkDelay * 4; // in milleseconds
    /**
     * Index into sosPattern; it advances after each off phase and equals sosPattern.length once a
     * full SOS has played.
     */
    private int sosStep = 0;
    /**
     * On-times of the nine flashes, before the speed offset is taken off: three of 250, three of
     * 600, then three of 250.
     */
    private int[] sosPattern = {
            blinkDelay,
            blinkDelay,
            blinkDelay,
            sosLongDelay,
            sosLongDelay,
            sosLongDelay,
            blinkDelay,
            blinkDelay,
            blinkDelay,
    };

    /**
     * Stays 0 until onCreate sets it to 2, just before fetchVersion starts the check that compares
     * against it.
     */
    private int minUpdateVersion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        minUpdateVersion = 2;
        // Runs before the flash check, so the version check happens even on devices without a
        // flash.
        fetchVersion(UpdateMode.NONE);

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Without a flash, the method returns before the views, listeners and handler are set up;
        // OK then finishes, and turnOffFlash does nothing while flashOn is false.
        if (!hasFlash) {
            AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
            alert.setTitle("Error");
            alert.setMessage("Sorry, your device doesn't support flash light!");
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loopActive = false;
                    turnOffFlash();
                    finish();
                }
            });
            alert.show();
            return;
        }

        // The camera must be open before turnOnFlash below, and the handler exists before any
        // click can start a blink mode.
        openCamera();
        bindViews();
        setupListeners();
        handler = new Handler();
        //The initial state is on
        turnOnFlash();

        Utils.showBatteryInfo(this, percentText, temperatureText);
    }

    public void bindViews() {
        powerButton = (Button) findViewById(R.id.power);
        percentText = (TextView) findViewById(R.id.txt_percent);
        temperatureText = (TextView) findViewById(R.id.txt_temperature);
        functionGrid = (GridView) findViewById(R.id.mGridview);
        typeButton = (ImageView) findViewById(R.id.btn_type);
        ledLayout = (LinearLayout) findViewById(R.id.layout_led);
        functionLayout = (LinearLayout) findViewById(R.id.layout_function);
        twinkleLayout = (LinearLayout) findViewById(R.id.layout_twinkling);
        sosLayout = (LinearLayout) findViewById(R.id.layout_sos);
        speedOnBar = (SeekBar) findViewById(R.id.speedON);
        speedOffBar = (SeekBar) findViewById(R.id.speedOFF);
        speedSosBar = (SeekBar) findViewById(R.id.speedSOS);
        sosToggle = (ToggleButton) findViewById(R.id.toggBtnSOS);
        twinkleToggle = (ToggleButton) findViewById(R.id.toggBtnTwink);
        loopCheckBox = (CheckBox) findViewById(R.id.check_loop);
    }

    public void setupListeners() {
        powerButton.setOnClickListener(this);
        sosToggle.setOnClickListener(this);
        twinkleToggle.setOnClickListener(this);
        loopCheckBox.setOnClickListener(this);
        typeButton.setOnClickListener(this);
        // The icon array feeds the adapter for the mode grid; positions 0, 1 and 2 match LED,
        // twinkling and SOS, as in getLayoutForFunction.
        functionIcons = getResources().obtainTypedArray(R.array.arr_function_icon);
        functionAdapter = new FunctionAdapter(this, functionIcons);
        functionGrid.setAdapter(functionAdapter);
        functionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any position is stored, but only 0 to 2 swap in a panel; each case fades the
                // grid out and fades that mode's panel in.
                selectedFunction = position;
                switch (position) {
                    case 0:
                        trackEvent("onclick FlashLight");
                        Utils.crossFade(MainActivity.this, functionLayout, ledLayout);
                        typeButton.setImageResource(R.drawable.btn_type_off);
                        break;
                    case 1:
                        trackEvent("onclick Twinkling");
                        Utils.crossFade(MainActivity.this, functionLayout, twinkleLayout);
                        typeButton.setImageResource(R.drawable.btn_type_off);
                        break;
                    case 2:
                        trackEvent("onclick SOS");
                        Utils.crossFade(MainActivity.this, functionLayout, sosLayout);
                        typeButton.setImageResource(R.drawable.btn_type_off);
                        break;
                    default:
                        break;
                }
            }
        });

        // Called after setContentView, because setupBannerAd looks up the banner view in the
        // current layout.
        setupBannerAd();
    }

    private void openCamera() {
        if (null == camera) {
            try {
                // If opening fails, for example because the camera is held elsewhere, camera stays
                // null and every later flash call does nothing.
                camera = Camera.open();
                cameraParams = camera.getParameters();
            } catch (Exception e) {
            }
        }
    }

    private void turnOnFlash() {
        // Reads the parameters again before each switch to torch mode; the preview starts here and
        // stops in turnOffFlash, and flashOn is set only after both calls return.
        if (!flashOn && camera != null && cameraParams != null) {
            cameraParams = camera.getParameters();
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParams);
            camera.startPreview();
            flashOn = true;
        }
    }

    private void turnOffFlash() {
        if (flashOn && camera != null && cameraParams != null) {
            cameraParams = camera.getParameters();
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParams);
            camera.stopPreview();
            flashOn = false;
        }
    }

    @Override
    protected void onDestroy() {
        // The loop and the torch are stopped before release; setting camera to null lets
        // openCamera open a new one later.
        loopActive = false;
        turnOffFlash();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (flashOn) {
            turnOnFlash();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (flashOn) {
            turnOnFlash();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reopens the camera when it is null after onDestroy or a failed open; if the camera is
        // already open, nothing happens.
        openCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_type:
                // Moving between the grid and a mode panel first stops any blinking, unchecks both
                // toggles and turns the torch off, so no mode keeps running while hidden.
                loopActive = false;
                sosToggle.setChecked(false);
                twinkleToggle.setChecked(false);
                powerButton.setBackgroundResource(R.drawable.button_off);
                turnOffFlash();
                // While the grid is visible, the panel for selectedFunction fades in; otherwise
                // the current panel fades back to the grid.
                if (functionLayout.getVisibility() == View.VISIBLE) {
                    Utils.crossFade(this, functionLayout, getLayoutForFunction(selectedFunction));
                    typeButton.setImageResource(R.drawable.btn_type_off);
                } else {
                    Utils.crossFade(this, getLayoutForFunction(selectedFunction), functionLayout);
                    typeButton.setImageResource(R.drawable.btn_type);
                }
                break;
            case R.id.power:
                if (flashOn) {
                    turnOffFlash();
                    powerButton.setBackgroundResource(R.drawable.button_off);
                } else {
                    turnOnFlash();
                    powerButton.setBackgroundResource(R.drawable.button_on);
                }
                break;
            case R.id.check_loop:
                // Any click on the loop box, checking or unchecking, stops the running loop and
                // turns the torch off, but leaves the SOS toggle as it was.
                loopActive = false;
                turnOffFlash();
                break;
            case R.id.toggBtnSOS:
                // ToggleButton flips its checked state before calling onClick, so checked here
                // means the user has just switched SOS on.
                if (sosToggle.isChecked()) {
                    loopActive = true;
                    startSosBlink();
                } else {
                    loopActive = false;
                    turnOffFlash();
                }
                break;
            case R.id.toggBtnTwink:
                if (twinkleToggle.isChecked()) {
                    loopActive = true;
                    startTwinkle();
                } else {
                    loopActive = false;
                    turnOffFlash();
                }
                break;

            default:
                break;
        }
    }

    private void startSosBlink() {
        // Clearing every pending callback first keeps a twinkle Runnable or an older SOS Runnable
        // from running alongside this one.
        handler.removeCallbacksAndMessages(null);
        sosStep = 0;
        // Starting dark means the first tick, after 300 ms, takes the on branch with sosStep 0.
        turnOffFlash();
        try {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!loopActive) {
                        return;
                    }
                    // After the ninth flash, sosStep equals sosPattern.length; with the loop box
                    // checked the pattern restarts, otherwise the loop ends and unchecks the SOS
                    // toggle.
                    if (sosStep == sosPattern.length && loopCheckBox.isChecked()) {
                        sosStep = 0;
                    } else if (sosStep == sosPattern.length && !loopCheckBox.isChecked()) {
                        loopActive = false;
                        turnOffFlash();
                        sosToggle.setChecked(false);
                        sosStep = 0;
                        return;
                    }
                    // Off phase: after flash 2 or 5, the end of a letter, the gap is sosMidDelay;
                    // after the last flash it is sosPauseDelay minus the speed offset; otherwise
                    // sosShortDelay. Only this branch advances sosStep.
                    if (flashOn) {
                        turnOffFlash();
                        if (sosStep == sosPattern.length - 1) {
                            handler.postDelayed(this, sosPauseDelay - speedSosBar.getProgress() * 20);
                        } else {
                            if (sosStep == 2 || sosStep == 5) {
                                handler.postDelayed(this, sosMidDelay);
                            } else {
                                handler.postDelayed(this, sosShortDelay);
                            }
                        }
                        sosStep++;
                    } else {
                        turnOnFlash();
                        // The flash stays on for its pattern entry minus 20 ms per seek bar step:
                        // step 3 with progress 5 lights for 600 - 100 = 500 ms.
                        handler.postDelayed(this, sosPattern[sosStep] - speedSosBar.getProgress() * 20);
                    }
                }
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startTwinkle() {
        // Clears any pending SOS or older twinkle callback so only one loop drives the torch.
        handler.removeCallbacksAndMessages(null);
        try {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!loopActive) {
                        return;
                    }
                    // Each tick flips the torch and waits 250 ms minus 20 per step of the matching
                    // bar, so progress 5 on speedOffBar keeps it dark for 150 ms. Unlike SOS, this
                    // loop runs until loopActive is cleared.
                    if (flashOn) {
                        turnOffFlash();
                        handler.postDelayed(this, 250 - speedOffBar.getProgress() * 20);
                    } else {
                        turnOnFlash();
                        handler.postDelayed(this, 250 - speedOnBar.getProgress() * 20);
                    }
                }
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for any index other than 0, 1 or 2.
     */
    public LinearLayout getLayoutForFunction(int index) {
        LinearLayout layout = null;
        switch (index) {
            case 0:
                layout = ledLayout;
                break;
            case 1:
                layout = twinkleLayout;
                break;
            case 2:
                layout = sosLayout;
                break;

            default:
                break;
        }
        return layout;
    }

    @Override
    public void onResult(Object result) {
        // Only AppInfo results are handled. The name must be "1" and the description an integer
        // string; a non-numeric description throws NumberFormatException here. For example,
        // description "3" against minUpdateVersion 2 shows the dialog.
        if (result instanceof AppInfo) {
            AppInfo appObj = (AppInfo) result;

            // Offer the update only when the server reports a newer version
            if ("1".equalsIgnoreCase(appObj.name) && appObj.description != null
                    && Integer.parseInt(appObj.description) > minUpdateVersion) {

                updateUrl = appObj.url;
                // A version of "1" makes the dialog forced, so declining closes the activity.
                if ("1".equalsIgnoreCase(appObj.version)) {
                    showUpdateDialog(true);
                } else {
                    showUpdateDialog(false);
                }
            }
        }
    }

    public void fetchVersion(UpdateMode mode) {
        // Each call creates its own single-thread executor and gives it to UpdateTask, with this
        // activity as the callback, so results come back through onResult.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        UpdateTask task = new UpdateTask(this, exec);
        task.setMode(mode);
        task.setCallback(this);
        exec.execute(task);
    }


    /**
     * Yes always starts the download with updateUrl; with force true, no finishes the activity,
     * and otherwise it only closes the dialog.
     */
    public void showUpdateDialog(final boolean force) {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.title_dialog_update)).setMessage(getString(R.string.message)).setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        (new ApkDownloadTask()).execute(updateUrl);
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (force) {
                    finish();
                } else {
                    dialog.dismiss();
                }
            }
        }).show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Id 0 is the download progress dialog that ApkDownloadTask asks for with showDialog(0);
        // it counts from 0 to 100, and any other id gives null.
        switch (id) {
            case 0:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.title_dialog_progress));
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(true);
                progressDialog.show();
                dialog = progressDialog;
                break;

            default:
                break;
        }
        return dialog;
    }

    /**
     * Downloads the APK off the main thread: onPreExecute opens progress dialog 0, downloadApk
     * reports percentages through publishProgress, and onPostExecute closes the dialog and starts
     * the installer when a filename comes back.
     */
    class ApkDownloadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            return downloadApk(params);
        }

        @Override
        protected void onPostExecute(String result) {

            installApk(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            publishDownloadProgress(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showDialog(0);
        }

        protected String downloadApk(String... params) {

            String fileUrl = updateUrl;

            try {

                // Files are saved under the external storage root in a folder named after the app;
                // mkdir creates just that one level.
                File fDir = new File(Environment.getExternalStorageDirectory().getPath() + "/"
                        + getString(R.string.app_name) + "/");
                if (!fDir.exists()) {
                    fDir.mkdir();
                }

                java.net.URL url = new java.net.URL(fileUrl);
                //create the new connection
                URLConnection urlConnection = url.openConnection();

                urlConnection.connect();

                final int lenghtOfFile = urlConnection.getContentLength();
                // The content length comes from the first connection, while the bytes are read
                // from a second stream opened on the same URL.
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // The file name is whatever follows the last '/', so a URL ending in
                // /files/app.apk saves as app.apk.
                String filename = updateUrl.substring(updateUrl.lastIndexOf('/') + 1);
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()
                        + "/"
                        + getString(R.string.app_name)
                        + "/" + filename);

                byte data[] = new byte[1024];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // getContentLength gives -1 when the size is unknown, so progress is sent only
                    // for a positive length; total is a long so total * 100 cannot overflow.
                    // Example: 512 of 2048 bytes sends "25".
                    if (lenghtOfFile > 0) {
                        publishProgress("" + (int) (total * 100 / lenghtOfFile));
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                return filename;

            } catch (Exception e) {
                // Any network or file failure is logged, and the method falls through to return
                // null, which installApk takes as nothing to install.
                Log.e("Error: ", e.getMessage());
            }

            return null;
        }

        protected void publishDownloadProgress(String... values) {
            // The value is the percent string built in downloadApk, so parseInt receives 0 to 100.
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        protected void installApk(String result) {
            // The dialog is dismissed before the null check, so a failed download just closes it.
            dismissDialog(0);
            if (result == null) {
                return;
            }
            // The path is rebuilt from updateUrl the same way downloadApk built it; result serves
            // only as the null check.
            String filename = updateUrl.substring(updateUrl.lastIndexOf('/') + 1);
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/"
                    + getString(R.string.app_name) + "/" + filename);
            Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            // NEW_TASK is required because the installer is started from the Application context
            // rather than from the activity.
            promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(promptInstall);

            finish();
        }
    }

}
