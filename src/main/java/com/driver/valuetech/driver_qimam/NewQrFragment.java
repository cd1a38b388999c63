/*
 * Scans QR codes with the back camera, paints a green aiming frame on a transparent overlay
 * surface, and compares each scan with a code kept in shared preferences. On a match it beeps,
 * stops the camera and starts a background task. That task reads the driver's route from local
 * SQLite tables, posts the route-bus assignment id to the server, and keeps the reply's
 * responsecode in a field. On the UI thread, a code of "1" opens SchoolLocationPopUpActivity; any
 * other result swaps in QrWithoutInternet. The called flag keeps repeat detections from starting
 * more tasks until onResume clears it.
 */
package com.driver.valuetech.driver_qimam;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewQrFragment extends Fragment {

    /**
     * Created by showProgressDialog when a match starts the task, and closed by closeProgressbars;
     * it stays null until then.
     */
    ProgressDialog authProgressDialog;
    SQLiteDatabase qrdb;
    DatabaseAdapter qrDbh;
    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    SurfaceView camview, transparentView;
    SurfaceHolder surfaceHolder, holderTransparent;
    MediaPlayer mediaPlayer;

    SoundPool soundPool;
    HashMap<Integer, Integer> soundPoolMap ;
    int soundID = 1;
    String Trip_Type = "";
    public static final String AppPasswordPreference = "AppPassword";
    /**
     * Filled by sendQr from the first DRIVER_LOGIN row; Trip_Type decides whether PICKROUTE or
     * DROPROUTE is read.
     */
    String PICKROUTE = "", Driver_Id = "", Bus_Id = "", DROPROUTE = "";
    /**
     * Written on the worker thread by sendQr and read in onPostExecute; a failed request or parse
     * leaves it unchanged.
     */
    String response = "";
    int deviceWidth;
    /**
     * Edges of the aiming frame in pixels, set each time Draw runs.
     */
    float  RectLeft, RectTop, RectRight, RectBottom;
    String QrCode = "";
    /**
     * Set in the task's onPreExecute and cleared in onResume, so one matching code starts at most
     * one upload per visit.
     */
    Boolean called = false;
    CommonClass cc;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.new_qr_frament, container, false);
        // The fragment needs arguments carrying "tripType"; the same value is passed on to
        // QrWithoutInternet.
        Bundle b = getArguments();
        Trip_Type = b.getString("tripType");
        qrDbh = new DatabaseAdapter(getActivity());
        qrdb = qrDbh.getWritableDatabase();
        cc=new CommonClass(getActivity());
        SharedPreferences pref = getActivity().getSharedPreferences(AppPasswordPreference, 0);
        // The code that scans must equal, taken from preferences with a built-in default when none
        // is stored.
        QrCode = pref.getString("QRCode", "985ebe16f22f6c66b8cf54f815c56739");

        // On API 16 and older nothing below is built, so the camera, sound and player fields stay
        // null, which the null checks in onDestroy allow for.
        if (Build.VERSION.SDK_INT <= 16) {

            Toast.makeText(getActivity(), getResources().getString(R.string.error_upload_qr), Toast.LENGTH_SHORT).show();
            getActivity().finishAffinity();

        } else {

            mediaPlayer = MediaPlayer.create(getActivity(), R.raw.beep);
            // Up to four streams on the music stream; the loaded beep's sound id is kept in
            // soundPoolMap under soundID.
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
            soundPoolMap = new HashMap<>();
            soundPoolMap.put(soundID, soundPool.load(getActivity(), R.raw.beep, 1));

            camview = v.findViewById(R.id.camview);
            surfaceHolder = camview.getHolder();
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // Limiting the formats to QR_CODE means other barcode kinds never reach the processor.
            barcodeDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.QR_CODE).build();
            deviceWidth=getScreenWidth();
            transparentView = v.findViewById(R.id.TransparentView);
            // Puts the overlay above the camera surface so the frame drawn in Draw shows over the
            // preview.
            transparentView.setZOrderMediaOverlay(true);
            holderTransparent = transparentView.getHolder();
            // A transparent format lets only the painted stroke cover the preview.
            holderTransparent.setFormat(PixelFormat.TRANSPARENT);
            holderTransparent.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // When the detector can't work on this device, the screen falls back to
            // QrWithoutInternet; the camera source and callbacks below are still built.
            if (!barcodeDetector.isOperational()) {
                Bundle bundle = new Bundle();
                bundle.putString("tripType",Trip_Type);
                Fragment qrwithoutinternet=new QrWithoutInternet();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.qrlayer, qrwithoutinternet);
                qrwithoutinternet.setArguments(bundle);
                fragmentTransaction.addToBackStack(null);
                // Allows the replacement to commit even if the activity has already saved its
                // state.
                fragmentTransaction.commitAllowingStateLoss();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_upload_qr), Toast.LENGTH_SHORT).show();
            }

            // Feeds back-camera frames, at about 24 fps with autofocus and a requested 1920x1024
            // preview, into barcodeDetector, whose processor set below gets the results.
            cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector) .setFacing(CameraSource.CAMERA_FACING_BACK).setRequestedFps(24).setAutoFocusEnabled(true)
                    .setRequestedPreviewSize(1920, 1024)
                    .build();



            // The camera is started only once the preview surface exists, because
            // CameraSource.start needs a ready holder.
            camview.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {

                    // From API 23 the camera permission is checked at run time; without it the
                    // failure is only logged and no preview starts.
                    if (Build.VERSION.SDK_INT >= 23) {

                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                            try {
                                cameraSource.start(camview.getHolder());
                            } catch (IOException e) {
                                Log.e("CAMSource", "CAMERA SOURCE " + e.getMessage());
                            } catch (SecurityException ex) {
                                Log.e("CAMSource", "CAMERA SOURCE SECURITY ERROR " + ex.getMessage());
                            } catch (Exception e) {
                                Log.e("CAMSource", "CAMERA ERROR " + e.getMessage());
                                e.printStackTrace();
                            }

                        } else {

                            Log.e("No Permission", "No Permission");

                        }
                    }

                    else

                    {
                        // Below API 23 the permission is granted at install, so the camera starts
                        // directly.
                        try {
                            cameraSource.start(camview.getHolder());
                        } catch (IOException e) {
                            Log.e("CAMSource", "CAMERA SOURCE " + e.getMessage());
                        } catch (SecurityException ex) {
                            Log.e("CAMSource", "CAMERA SOURCE SECURITY ERROR " + ex.getMessage());
                        } catch (Exception e) {
                            Log.e("CAMSource", "CAMERA ERROR " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // The camera is let go with its surface; surfaceCreated opens it again.
                    cameraSource.stop();
                }


            });

            // The frame is painted when the overlay surface is created, since lockCanvas needs a
            // live surface.
            transparentView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    Draw();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }

            });
            // receiveDetections is called by the detector for each processed frame, not on the UI
            // thread.
            barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
                @Override
                public void release() {

                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {
                    final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                    // Only the first detected item is checked; with two codes in view, the one at
                    // index 0 decides.
                    if (barcodes.size() > 0) {

                        String result = barcodes.valueAt(0).displayValue;
                        Log.e("Result", result);

                        // The match is exact and case-sensitive against QrCode.
                        if (result.equals(QrCode)) {
                            if (!called) {

                                if (!mediaPlayer.isPlaying()) {
                                    mediaPlayer.start();
                                }

                                // Takes the overlay out of the media-overlay layer once a match is
                                // found.
                                transparentView.setZOrderMediaOverlay(false);


                                new sendQRStatToServer().execute();
                                // Stopping the camera means no further frames arrive while the
                                // upload runs.
                                cameraSource.stop();
                            }
                        }
                    }
                }
            });

        }

        return v;
    }

    /**
     * Runs on the task's worker thread. It resolves the route id from DRIVER_LOGIN, maps it to
     * route_bus_ass_id through DriverRoute, posts {"routebus_ass_id": id} to
     * ArrivalDeparture_api/QRCheck through cc, and stores the reply's responsecode in response.
     * Every exception is caught here, so the task always reaches onPostExecute.
     */
    private  void sendQr()
    {
        try
                {
            String DRIVERROUTE_ID = "";
            Cursor getdriver=qrdb.rawQuery("SELECT * FROM DRIVER_LOGIN",null);

            // With no DRIVER_LOGIN rows, DRIVERROUTE_ID stays empty; if DriverRoute then has no
            // matching row, an empty assignment id is posted.
            if(getdriver.getCount()!=0)
            {
                getdriver.moveToFirst();
                // The comparison ignores case, so "pick up" also takes this branch; every other
                // trip type reads DROPROUTE.
                if(Trip_Type.equalsIgnoreCase("Pick Up"))
                {

                    Log.e("Pickup","Pickup");
                    PICKROUTE = getdriver.getString(getdriver.getColumnIndex("PICKROUTE"));

                    DRIVERROUTE_ID = PICKROUTE;
                    Log.e("ROuteId",DRIVERROUTE_ID);
                    Driver_Id = getdriver.getString(getdriver.getColumnIndex("DRIVER_ID"));
                    Bus_Id = getdriver.getString(getdriver.getColumnIndex("BUS_ID"));





                }
                else {
                    DROPROUTE = getdriver.getString(getdriver.getColumnIndex("DROPROUTE"));
                    DRIVERROUTE_ID = DROPROUTE;
                    Driver_Id = getdriver.getString(getdriver.getColumnIndex("DRIVER_ID"));
                    Bus_Id = getdriver.getString(getdriver.getColumnIndex("BUS_ID"));

                }

            }
            getdriver.close();
            String Route_Bus_Assid="";
            // The route id is bound as a parameter, not spliced into the SQL.
            Cursor cursor = qrdb.rawQuery("SELECT * FROM DriverRoute WHERE route_id=?", new String[]{String.valueOf(DRIVERROUTE_ID)});
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();

                Route_Bus_Assid = cursor.getString(cursor.getColumnIndex("route_bus_ass_id"));
            }
            cursor.close();
            try {
                JSONObject json = new JSONObject();
                json.put("routebus_ass_id", Route_Bus_Assid);
                String qrCheckReply = cc.oKHttpPost("ArrivalDeparture_api/QRCheck", json.toString());
                Log.e("DriverAttendance_Url", qrCheckReply);
                try {


                    // A null reply leaves response as it was, so onPostExecute takes the fallback
                    // branch unless it already holds "1".
                    if (qrCheckReply != null) {
                        JSONObject jsonObj = new JSONObject(qrCheckReply);
                        // getString throws JSONException when the key is missing; that is caught
                        // below and response keeps its old value.
                        response=jsonObj.getString("responsecode");



                    } else {
                        Log.e("ServiceHandler", "Couldn't get any data from the url");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
                catch (Exception e)
                {
                    Log.e("THis Exception",e.getMessage());
                    e.printStackTrace();
                }


        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Reads the whole display width from system resources, not this fragment's view width.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
    /**
     * Paints the aiming frame once. For a 1080-pixel-wide screen: left 50, top 200, right
     * 50+1080-100 = 1030, bottom 600. That gives a 50-pixel margin on each side and a
     * 400-pixel-tall box.
     */
    private void Draw()
    {
        // Locks the whole overlay surface; unlockCanvasAndPost below shows the drawing and
        // releases the lock.
        Canvas canvas = holderTransparent.lockCanvas(null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);//Stroke- draw rectangle and line.
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(3);
        RectLeft=50;
        RectTop=200;
        RectRight= RectLeft+deviceWidth-100;
        RectBottom=RectTop+400;
        canvas.drawRect(new Rect((int)RectLeft,(int)RectTop,(int)RectRight,(int)RectBottom),paint);
        holderTransparent.unlockCanvasAndPost(canvas);
    }
    /**
     * Runs in three steps: onPreExecute sets the guard and shows the dialog, doInBackground runs
     * sendQr, and onPostExecute routes on the code.
     */
    private class sendQRStatToServer extends AsyncTask {

        @Override

        protected void onPreExecute() {
            called = true;
            showProgressDialog(getResources().getString(R.string.ending_trip));
        }

        @Override
        protected Object doInBackground(Object[] params) {

            sendQr();
         return null;
        }

        @Override

        protected void onPostExecute(Object result) {

             // The dialog is closed first, even when the fragment is no longer attached.
             closeProgressbars();

            // The network call may finish after the fragment is detached, when getActivity and
            // getResources are no longer usable.
            if(isAdded()){

                Log.e("QrResponse",response);
                // On "1", the popup is started and the hosting activity finishes, so going back
                // doesn't return to the scanner.
                if(response.equals("1"))
                {

                    Intent schoolLocationIntent = new Intent(getContext(),SchoolLocationPopUpActivity.class);
                    schoolLocationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(schoolLocationIntent);
                    getActivity().finish();
                }
               else {
                    // Any other code, including an empty response when no request succeeded, leads
                    // to QrWithoutInternet with the same trip type.
                    Bundle bundle = new Bundle();
                    bundle.putString("tripType", Trip_Type);
                    Fragment qrwithoutinternet = new QrWithoutInternet();
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.qrlayer, qrwithoutinternet);
                    qrwithoutinternet.setArguments(bundle);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_upload_qr), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    private void closeProgressbars() {
        if (authProgressDialog != null && authProgressDialog.isShowing()) {
            dismissWithCheck(authProgressDialog);
        }
    }
    /**
     * Takes the dialog's context one wrapper deep to find its activity, and dismisses only when
     * that activity isn't finishing or destroyed. isDestroyed exists only from JELLY_BEAN_MR1, so
     * older versions check isFinishing alone.
     */
    public void dismissWithCheck(Dialog dialog) {

        if (dialog != null && dialog.isShowing()) {
            Context w = ((ContextWrapper)dialog.getContext()).getBaseContext();
            if (w instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) w).isFinishing() && !((Activity) w).isDestroyed()) {
                        dismissWithTryCatch(dialog);
                    }
                } else {
                    if (!((Activity) w).isFinishing()) {
                        dismissWithTryCatch(dialog);
                    }
                }
            } else {
                dismissWithTryCatch(dialog);
            }
        }
    }


    /**
     * dismiss can throw when the dialog's window is no longer attached; such failures are ignored
     * so closing the dialog never crashes the screen.
     */
    public void dismissWithTryCatch(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (final IllegalArgumentException e) {
            // Do nothing.
        } catch (final Exception e) {
            // Do nothing.
        }
    }



    /**
     * Posted to the UI thread so it can be called from any thread. ProgressDialog.show builds and
     * shows an indeterminate, non-cancelable dialog; msg is used only by the fallback built when
     * that returns null.
     */
    private void showProgressDialog(final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.ending_trip), true, false);

                if (authProgressDialog == null) {
                    authProgressDialog = new ProgressDialog(getActivity());
                    authProgressDialog.setMessage(msg);
                    authProgressDialog.setIndeterminate(false);
                    authProgressDialog.setCancelable(false);
                }
                authProgressDialog.show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the guard lets a new match start another upload after the fragment comes back
        // into view.
        called = false;
    }

    @Override
    public void onDestroy() {
        // Closes the dialog before the fragment goes away so no window is left attached to the
        // activity, then lets go of the camera, the detector and the beep's players.
        closeProgressbars();
        // soundPool is created in the same branch as cameraSource, so a non-null cameraSource
        // means soundPool exists too.
        if (cameraSource != null) {
            cameraSource.release();
            soundPool.release();
        }
        // MediaPlayer.create gives null when the sound can't be opened.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        super.onDestroy();
    }











}
