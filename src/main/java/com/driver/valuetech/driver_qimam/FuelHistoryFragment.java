/*
 * Shows a driver's fuel payment history for a chosen date range. When the view is created, it
 * reads the driver id from the local DRIVER_LOGIN table and wires up three buttons. Two of them
 * open a shared date picker, which writes the chosen date back onto whichever button opened it.
 * The third checks that both dates are set and starts a background task. That task clears the
 * local FuelHistory table, fetches the range from the server, stores each returned entry as a row,
 * then lists the table through a cursor-backed RecyclerView adapter. The static picker target,
 * buttons and helper object are how the static picker fragment reaches this fragment's views.
 */
package com.driver.valuetech.driver_qimam;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.libs.CursorRecyclerViewAdapter;
import com.driver.valuetech.driver_qimam.libs.Jsonfunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuelHistoryFragment extends Fragment{
    RecyclerView recyclerView;
    LinearLayout datalayout;

    /********* SQL Obj Declaration ***********/
    SQLiteDatabase FuelDataBase;
    /**
     * Opens the app's local database, which holds both the DRIVER_LOGIN and FuelHistory tables.
     */
    DatabaseAdapter Fueladapter;

    /***** Class Obj Declaration *******/
    static CommonClass CC;

    public FuelHistoryFragment(){
        //Required empty public constructor
    }

    /**
     * Driver_Id stays empty when DRIVER_LOGIN has no rows, and is then sent as an empty path
     * segment in the request URL.
     */
    String response = "", Driver_Id= "";
    /**
     * Set to 1 by the from button and 2 by the to button; the picker writes to tobtn for any value
     * other than 1. It is static so the static SelectDateFragment can read it.
     */
    static int pickerTarget = 0;
    /**
     * Static so SelectDateFragment can set their text; each call to onCreateView replaces them
     * with the buttons of the newest view.
     */
    static Button frombtn,tobtn,submbtn;
    /**
     * Copied from the button texts on submit and placed into the request URL by getdetails.
     */
    String fromvalue ="", tovalue ="";

    /**
     * Created on first use by showProgressDialog and reused for every later request.
     */
    ProgressDialog authProgressDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fuel_payment_history, container, false);
        Fueladapter = new DatabaseAdapter(getActivity());
        FuelDataBase = Fueladapter.getWritableDatabase();


        CC = new CommonClass(getActivity());

        recyclerView = rootView.findViewById(R.id.fuel_history_recycler);
        frombtn = rootView.findViewById(R.id.frombtn);
        tobtn = rootView.findViewById(R.id.tobtn);
        submbtn = rootView.findViewById(R.id.submbtn);
        datalayout = rootView.findViewById(R.id.datalayout);

        // Only the first login row is read; its DRIVER_ID keys every request made from this
        // screen.
        Cursor driverCursor = FuelDataBase.rawQuery("SELECT * FROM DRIVER_LOGIN", null);
        if(driverCursor.getCount()!=0){
            driverCursor.moveToFirst();
            Driver_Id = driverCursor.getString(driverCursor.getColumnIndex("DRIVER_ID"));
        }
        driverCursor.close();
        frombtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the normal colour in case a failed submit had turned this text red.
                frombtn.setTextColor(getResources().getColor(R.color.btntextColor));
                pickerTarget = 1;
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getChildFragmentManager(), "DatePicker");

            }
        });
        tobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tobtn.setTextColor(getResources().getColor(R.color.btntextColor));
                pickerTarget = 2;
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getChildFragmentManager(), "DatePicker");

            }
        });
        submbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button labels double as the chosen dates; a label still equal to its
                // placeholder, in any letter case, means no date was picked.
                fromvalue = frombtn.getText().toString();
                tovalue = tobtn.getText().toString();
                if (fromvalue.equalsIgnoreCase("FROM DATE")) {
                    frombtn.setError("Enter Date");
                    frombtn.setTextColor(Color.RED);
                } else if (tovalue.equalsIgnoreCase("TO DATE")) {
                    tobtn.setError("Enter Date");
                    tobtn.setTextColor(Color.RED);
                } else {
                    // A fresh task is created per submit because an AsyncTask instance can only be
                    // executed once.
                    new RetrieveFuelDetailsFromServer().execute();
                }

            }
        });
        
        
        return rootView;
    }

    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;

    /**
     * onPreExecute and onPostExecute run on the UI thread, while doInBackground runs getdetails
     * off it, so the network call and inserts don't block the screen.
     */
    private class RetrieveFuelDetailsFromServer extends AsyncTask{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getResources().getString(R.string.fuel_retrieveal));
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Returns only after the table has been cleared and refilled, or left empty on
            // failure, so onPostExecute reads a settled table.
            getdetails();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            closeProgressbars();
            // Shows what FuelHistory holds after getdetails: the rows of the range just requested,
            // or none when the reply was missing or unreadable.
            Cursor cursor = FuelDataBase.rawQuery("SELECT * FROM FuelHistory", null);
            if(cursor.getCount()!= 0){
                datalayout.setVisibility(View.VISIBLE);
                // A new layout manager and adapter are made on each successful search; the cursor
                // is handed to the adapter and not closed here.
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);
                adapter = new RecyclingAdapter(getContext(), cursor);
                recyclerView.setAdapter(adapter);
            }
            else{
                datalayout.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getResources().getString(R.string.no_fuel_history), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Binds each FuelHistory row to a fuel_history_card, reading the row's columns by name.
     */
    private class RecyclingAdapter extends CursorRecyclerViewAdapter<ViewHolder> {
        public RecyclingAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(FuelHistoryFragment.this.getContext());
            View customView = inflater.inflate(R.layout.fuel_history_card, parent, false);
            return new ViewHolder(customView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {
            String date = cursor.getString(cursor.getColumnIndex("date"));
            String amount_given = cursor.getString(cursor.getColumnIndex("amount_given"));
            String amount_spend = cursor.getString(cursor.getColumnIndex("amount_spend"));
            String balance = cursor.getString(cursor.getColumnIndex("balance"));

            // An empty balance counts as 0.0 and is shown green with empty text; text that isn't a
            // number makes Double.valueOf throw during binding.
            double currentBalance = 0.0;
            if(!balance.equals("")){
                currentBalance = Double.valueOf(balance);
            }

            holder.date_tv.setText(date);
            holder.amount_given_tv.setText(amount_given);
            holder.amount_spend_tv.setText(amount_spend);
            // Zero counts as non-negative, so "0" is green, while "-12.5" parses to a negative
            // value and is shown red.
            if(currentBalance >= 0)
            {
                holder.balance_tv.setText(balance);
                holder.balance_tv.setTextColor(Color.GREEN);
            }else
            {
                holder.balance_tv.setText(balance);
                holder.balance_tv.setTextColor(Color.RED);
            }

        }

        @Override
        public long getItemId(int position) {
            // Uses the adapter position as the stable id rather than the row's own id column.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so RecyclerView never reuses a holder from one
            // position for another.
            return position;
        }
    }

    /**
     * Caches the card's four TextViews so binding doesn't look them up again for each row.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView date_tv,amount_given_tv,amount_spend_tv,balance_tv;
        public ViewHolder(View itemView) {
            super(itemView);
            date_tv = itemView.findViewById(R.id.date_tv);
            amount_given_tv = itemView.findViewById(R.id.amount_given_tv);
            amount_spend_tv = itemView.findViewById(R.id.amount_spend_tv);
            balance_tv = itemView.findViewById(R.id.balance_tv);
        }
    }
    /**
     * Runs on the background thread from RetrieveFuelDetailsFromServer; its exceptions are logged,
     * never rethrown, so the task always moves on to onPostExecute.
     */
    private void getdetails() {
        try {
            // Rows of an earlier search must not stand for this one if its reply doesn't come.
            FuelDataBase.delete("FuelHistory", null, null);
            Jsonfunctions jsonfunctions = new Jsonfunctions();
            // The range is sent as path segments in the yyyy-MM-dd form the picker writes; a null
            // reply is treated as a network failure below.
            String responsedata = jsonfunctions.makeServiceCall(Config.ip + "PettyCash_api/listPettycashForDriverByDate/driver_id/"+Driver_Id+"/from_date/"+fromvalue+"/to_date/"+tovalue+"/for/fuel", Jsonfunctions.GET);

            if (responsedata != null) {
                try {
                    JSONObject jsonObject = new JSONObject(responsedata);

                    // The table was cleared before the request, so if "result_arr" is missing it
                    // stays empty.
                    JSONArray jsonArray = jsonObject.getJSONArray("result_arr");
                    // Read after result_arr, so a reply lacking either key throws before any row
                    // is inserted.
                    response = jsonObject.getString("responsecode");

                    // Every entry must carry all eight keys; a missing key throws JSONException,
                    // which stops the loop but keeps the rows already inserted.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject fuelEntry = jsonArray.getJSONObject(i);
                        ContentValues fuel_cv = new ContentValues();

                        fuel_cv.put("id", fuelEntry.getString("id"));
                        fuel_cv.put("date", fuelEntry.getString("date"));
                        fuel_cv.put("driver_id", fuelEntry.getString("driver_id"));
                        fuel_cv.put("amount_given", fuelEntry.getString("amount_given"));
                        fuel_cv.put("amount_spend", fuelEntry.getString("amount_spend"));
                        fuel_cv.put("balance", fuelEntry.getString("balance"));
                        fuel_cv.put("invoice_doc", fuelEntry.getString("invoice_doc"));
                        fuel_cv.put("amount_for", fuelEntry.getString("amount_for"));

                        FuelDataBase.insert("FuelHistory", null, fuel_cv);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Shows the same string as both title and message of the alert.
                CC.showAlertWithTitle(getResources().getString(R.string.slow_internet), getResources().getString(R.string.slow_internet));
            }

        } catch (Exception e) {
            // Catches anything else thrown during the delete, request or insert steps.
            e.printStackTrace();
        }
    }

    /**
     * The message is applied only when the dialog is first created; later calls reopen the same
     * dialog with that first message. It cannot be cancelled, so it stays up until
     * closeProgressbars.
     */
    private void showProgressDialog(String message) {
        if (authProgressDialog == null) {
            authProgressDialog = new ProgressDialog(getActivity());
            authProgressDialog.setMessage(message);
            authProgressDialog.setIndeterminate(false);
            authProgressDialog.setCancelable(false);
        }
        authProgressDialog.show();

    }

    private void closeProgressbars() {
        if (authProgressDialog != null && authProgressDialog.isShowing()) {
            dismissWithCheck(authProgressDialog);
        }
    }
    /**
     * Unwraps the dialog's context to its base activity and dismisses only while that activity is
     * neither finishing nor, from API 17 where isDestroyed exists, destroyed; dismissing a dialog
     * whose window has gone can throw.
     */
    public void dismissWithCheck(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                        dismissWithTryCatch(dialog);
                } else {
                    if (!((Activity) context).isFinishing())
                        dismissWithTryCatch(dialog);
                }
            } else
                dismissWithTryCatch(dialog);
        }
    }
    /**
     * Dismiss errors are swallowed; clearing the parameter does not touch authProgressDialog, so
     * the field keeps the dialog for the next showProgressDialog.
     */
    public void dismissWithTryCatch(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (final Exception ignored) {
        } finally {
            dialog = null;
        }
    }



    /*****DatePicker CreateMethod******/
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * The picker opens on today's date each time, not on the date the button currently shows.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Picker months are zero-based
            month = month + 1;
            // Passes a one-based month, which populateSetDate relies on when building its text.
            populateSetDate(year, month, day);
        }

        public void populateSetDate(int year, int month, int day) {
            // Builds unpadded text; for example month 3 and day 7 end in "-3-7", which the
            // re-format below pads to "-03-07".
            String dateStr = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            Date date = null;
            try {
                // If parsing fails, date stays null and is still passed to formatDateToString.
                date = formatter.parse(dateStr);
                System.out.println(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // CC is the static helper set in onCreateView, so the picker depends on that fragment
            // having been created first.
            String pickedDate = CC.formatDateToString(date, "yyyy-MM-dd", null);
            // pickerTarget was set by whichever button opened this picker.
            if (pickerTarget == 1) {
                // Clearing the error removes the marker a failed submit left on this button.
                frombtn.setText(pickedDate);
                frombtn.setError(null);
            } else {
                tobtn.setText(pickedDate);
                tobtn.setError(null);
            }

        }
    }


}
