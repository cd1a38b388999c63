/*
 * Shows a camera QR scanner, checks each scan against the code saved in the "AppPassword"
 * preferences and, on a match, beeps and reports the driver's route-bus assignment to the server
 * on a background task. sendQr reads the current route from the local DRIVER_LOGIN table, picking
 * the pick-up or drop route by trip type. It maps that route to an assignment id through
 * DriverRoute, posts it, and leaves the reply code in the shared response field. onPostExecute
 * then opens the school location popup when the code is "1", or swaps in the offline QR fragment
 * otherwise. onPause and onResume stop and restart the camera, using cameraPaused.
 */
package com.driver.valuetech.driver_qimam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.google.zxing.Result;

import java.util.HashMap;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

public class QrFragment extends Fragment implements ZXingScannerView.ResultHandler {
    private ZXingScannerView zXingScannerView;
    MediaPlayer mediaPlayer;
    /* SoundPool holding the beep sound */
    SoundPool soundPool;
    /* Maps the sound ID to the loaded sound */
    HashMap<Integer, Integer> soundPoolMap;
    int soundID = 1;
    /**
     * Trip_Type comes from the fragment arguments. The route and id fields are filled by sendQr on
     * the background thread. response is written in doInBackground and read in onPostExecute.
     */
    String Trip_Type = "", PICKROUTE = "", Driver_Id = "", Bus_Id = "",
            DROPROUTE = "", response = "";
    SQLiteDatabase qrdb;
    DatabaseAdapter qrDbh;
    LinearLayout qrlayering;
    CommonClass cc;
    String QrCode = "";
    public static final String AppPasswordPreference = "AppPassword";
    AlertDialog dialog1;
    /** Set while the camera is stopped by onPause, so onResume starts it again. */
    boolean cameraPaused = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qrfragment, container, false);
        // The arguments must exist and carry "tripType". Only "Pick Up" (any letter case) selects
        // the pick-up route; every other value, including "", selects the drop route.
        Trip_Type = this.getArguments().getString("tripType");
        qrlayering = view.findViewById(R.id.qrlayering);
        qrDbh = new DatabaseAdapter(getActivity());
        qrdb = qrDbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        // Expected content of the scanned QR code
        QrCode = getActivity().getSharedPreferences(AppPasswordPreference, Context.MODE_PRIVATE).getString("QRCode", "YOUR_QR_CODE");
        // On API level 16 or lower no scanner, player or sound pool is created; the user sees a
        // toast and every activity in the task is finished.
        if (Build.VERSION.SDK_INT <= 16) {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_upload_qr), Toast.LENGTH_SHORT).show();
            getActivity().finishAffinity();
        } else {
            mediaPlayer = MediaPlayer.create(getActivity(), R.raw.beep);
            /* Create a SoundPool that allows 4 sounds to be played at a time */
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
            /* A HashMap of Integers and Integers so that we can add the sound and keep track of it's ID */
            soundPoolMap = new HashMap<Integer, Integer>();
            /* Load the beep sound (R.raw.beep) with priority 1 */
            soundPoolMap.put(soundID, soundPool.load(getActivity(), R.raw.beep, 1));
            // The result handler is set before the camera starts, so the first decoded code
            // reaches handleResult.
            zXingScannerView = new ZXingScannerView(getActivity().getApplicationContext());
            qrlayering.addView(zXingScannerView);
            zXingScannerView.setResultHandler(this);
            zXingScannerView.startCamera();
        }
        return view;
    }

    @Override
    public void handleResult(Result result) {
        // The whole decoded text must equal QrCode exactly, with case counted; a partial or
        // differently cased match is rejected.
        if (result.getText().equals(QrCode)) {
            // If the beep from an earlier scan is still playing, it is not restarted.
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            // On a match the preview is not resumed here. resumeCameraPreview is called only on
            // the mismatch path below.
            new sendQRStatToServer().execute();
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_qr), Toast.LENGTH_SHORT).show();
            // This re-arms the scanner so the next decoded code is passed to handleResult again.
            zXingScannerView.resumeCameraPreview(this);
        }
    }


    /**
     * The raw AsyncTask returns nothing useful. Its outcome travels through the response field,
     * set by sendQr and read in onPostExecute.
     */
    private class sendQRStatToServer extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A reply from an earlier scan must not decide this one.
            response = "";
        }


        @Override
        protected Object doInBackground(Object[] params) {
            sendQr();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The network call can finish after the fragment has left its activity. Without this
            // check, getActivity and getResources below would have no host.
            if (QrFragment.this.isAdded()) {
                Log.e("QrResponse", response);
                // response is "" when the request fails, throws, or returns no "responsecode".
                // Every reply other than "1" falls through to the offline fragment.
                if (response.equals("1")) {
                    Intent intent = new Intent(QrFragment.this.getContext(), SchoolLocationPopUpActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Bundle args = new Bundle();
                    args.putString("tripType", Trip_Type);
                    Fragment qrWithoutInternet = new QrWithoutInternet();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.qrlayer, qrWithoutInternet);
                    // Arguments are attached before the commit runs, so QrWithoutInternet can read
                    // "tripType" when it is created.
                    qrWithoutInternet.setArguments(args);
                    fragmentTransaction.addToBackStack(null);
                    // The swap goes through even if the activity has already saved its state,
                    // though then it is not kept across a restore.
                    fragmentTransaction.commitAllowingStateLoss();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_upload_qr), Toast.LENGTH_SHORT).show();

                }

            }
        }
    }

    private void sendQr() {
        try {
            // Only the first row is used. If the table is empty, routeId stays "" and Driver_Id
            // and Bus_Id keep their earlier values.
            String selectQuery = "SELECT * FROM DRIVER_LOGIN";
            Cursor cursor = qrdb.rawQuery(selectQuery, null);
            String routeId = "";
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                if (Trip_Type.equalsIgnoreCase("Pick Up")) {
                    Log.e("Pickup", "Pickup");
                    PICKROUTE = cursor.getString(cursor.getColumnIndex("PICKROUTE"));

                    routeId = PICKROUTE;
                    Log.e("ROuteId", routeId);
                    Driver_Id = cursor.getString(cursor.getColumnIndex("DRIVER_ID"));
                    Bus_Id = cursor.getString(cursor.getColumnIndex("BUS_ID"));

                } else {
                    DROPROUTE = cursor.getString(cursor.getColumnIndex("DROPROUTE"));

                    routeId = DROPROUTE;
                    Driver_Id = cursor.getString(cursor.getColumnIndex("DRIVER_ID"));
                    Bus_Id = cursor.getString(cursor.getColumnIndex("BUS_ID"));
                }
            }
            cursor.close();
            String aid = "";
            String route_query = "SELECT * FROM DriverRoute WHERE route_id=?";

            // If no DriverRoute row matches, aid stays "" and the request is still sent with an
            // empty assignment id.
            Cursor route_query_result = qrdb.rawQuery(route_query, new String[]{routeId});
            if (route_query_result.getCount() != 0) {
                route_query_result.moveToFirst();
                aid = route_query_result.getString(route_query_result.getColumnIndex("route_bus_ass_id"));
            }
            route_query_result.close();
            try {
                JSONObject params = new JSONObject();
                params.put("routebus_ass_id", aid);
                String result = cc.oKHttpPost("ArrivalDeparture_api/QRCheck", params.toString());
                Log.e("DriverAttendance_Url", result);
                // A null result leaves response as "", which onPostExecute treats as a failure.
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // For a reply such as {"responsecode":"1"}, response becomes "1". A
                        // numeric 1 is also turned into "1" by getString. If the key is missing,
                        // getString throws, and response stays "".
                        response = jsonObject.getString("responsecode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
                }
            } catch (Exception e) {
                Log.e("THis Exception", e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released while the fragment is not in the foreground. The flag tells
        // onResume to start it again.
        zXingScannerView.stopCamera();
        cameraPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first start is in onCreateView; this one follows a stop in onPause.
        if (cameraPaused) {
            cameraPaused = false;
            zXingScannerView.startCamera();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
