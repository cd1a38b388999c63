/*
 * Shows the stop rows stored for one student in the local SQLite table as a list of cards. Each
 * card is marked as the current stop, a stop still ahead, or a stop already passed, by comparing
 * it with the shared Config.Current_Student counter. onCreate reads the driver login row, the
 * student's rows and the trip type. The adapter then binds each row and shows Pick Up or drop-off
 * attendance text. Tapping the arrow on a passed stop resets that row, makes it the current stop,
 * restarts the location service and opens the trip map.
 */
package com.driver.valuetech.driver_qimam;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.driver.valuetech.driver_qimam.DB.DatabaseAdapter;
import com.driver.valuetech.driver_qimam.Service.SendLocationDataService;
import com.driver.valuetech.driver_qimam.commonclass.CommonClass;
import com.driver.valuetech.driver_qimam.commonclass.Config;
import com.driver.valuetech.driver_qimam.libs.CursorRecyclerViewAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;

public class StudentDetailActivity extends AppCompatActivity {

    //RecyclerView
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;
    DatabaseAdapter databaseAdapter;
    SQLiteDatabase database;
    CommonClass commonClass;
    String Trip_Type="",StudentId= "";
    String DRIVER_NAME="",Driver_Id="";
    /**
     * Zero-based list position of the current stop, taken as Config.Current_Student minus one; a
     * stop_number of 3 in Config gives position 2.
     */
    int Current_Student=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_student_detail);
        // The portrait lock applies only when the portrait_only resource is true, so other
        // configurations keep free rotation.
        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        databaseAdapter = new DatabaseAdapter(StudentDetailActivity.this);
        // This handle stays open for the activity's life because the card click handlers below
        // also write through it.
        database = databaseAdapter.getWritableDatabase();
        commonClass=new CommonClass(StudentDetailActivity.this);


        Bundle bundle = getIntent().getExtras();

        // A launch without extras makes getExtras() return null, so the getString call needs the
        // StudentId extra to be present.
        StudentId = bundle.getString("StudentId", "");
        //recycler view
        recyclerView=findViewById(R.id.student_recycler);

        // Only the first DRIVER_LOGIN row is read; an empty table leaves both driver fields as
        // empty strings.
        Cursor cursor_driver_name=database.rawQuery("SELECT * FROM DRIVER_LOGIN",null);
        if (cursor_driver_name.getCount() != 0)
        {
            cursor_driver_name.moveToFirst();

            DRIVER_NAME = cursor_driver_name.getString(cursor_driver_name.getColumnIndex("DRIVER_NAME"));
            Driver_Id = cursor_driver_name.getString(cursor_driver_name.getColumnIndex("DRIVER_ID"));
        }
        cursor_driver_name.close();

        // Rows with user_id 0 are excluded even if the id matches. This cursor is left open
        // because the adapter reads from it on every bind.
        Cursor cursor_student=database.rawQuery("SELECT * FROM StudentLocationDetails WHERE user_id != 0 AND user_id =?",new String[]{StudentId});

        if (cursor_student.getCount() != 0)
        {
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new RecyclerAdapter(StudentDetailActivity.this,cursor_student);
            recyclerView.setAdapter(adapter);
            Current_Student = Config.Current_Student;
            // Converts the 1-based stop number to a list position: Config.Current_Student 1
            // scrolls to position 0 and highlights the card whose stop_number is 1.
            Current_Student=Current_Student-1;
            Log.e("Current Student",String.valueOf(Current_Student));
            recyclerView.scrollToPosition(Current_Student);
            adapter.notifyDataSetChanged();
        }
        else
        {
            Toast.makeText(StudentDetailActivity.this, getResources().getString(R.string.no_student), Toast.LENGTH_SHORT).show();
        }

        // Only the first TRIP_TYPE row counts. If the table is empty, Trip_Type stays empty and
        // every card uses the drop-off wording. The adapter reads Trip_Type when it binds, which
        // happens in layout after onCreate returns.
        Cursor cursor_data_trip_type = database.rawQuery("SELECT * FROM TRIP_TYPE", null);
        if (cursor_data_trip_type.getCount() != 0)
        {
            cursor_data_trip_type.moveToFirst();
            Trip_Type = cursor_data_trip_type.getString(cursor_data_trip_type.getColumnIndex("TripType"));
        }
        cursor_data_trip_type.close();
    }
    /**
     * Binds one cursor row per card; the base class moves the cursor to the row before calling
     * onBindViewHolder.
     */
    private class RecyclerAdapter extends CursorRecyclerViewAdapter<ViewHolder>
    {

        public RecyclerAdapter(Context context, Cursor cursor)
        {
            super(context, cursor);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, Cursor cursor)
        {
            // UserId and UserType are captured as finals so the click listener updates exactly the
            // row this card shows.
            final String UserId = cursor.getString(cursor.getColumnIndex("user_id"));
            final String UserType = cursor.getString(cursor.getColumnIndex("user_type"));
            String studentName = cursor.getString(cursor.getColumnIndex("student_name"));
            int stop_number = cursor.getInt(cursor.getColumnIndex("stop_number"));
            String door_number = cursor.getString(cursor.getColumnIndex("door_number"));

            String Street_Name = cursor.getString(cursor.getColumnIndex("Street_Name"));
            String Area = cursor.getString(cursor.getColumnIndex("Area"));
            String Landmark = cursor.getString(cursor.getColumnIndex("Landmark"));
            String photo = cursor.getString(cursor.getColumnIndex("photo"));
            final String Status=cursor.getString(cursor.getColumnIndex("Status"));
            Log.e("IN_STATUS",Status);
            // The file path is Config.ImgPath with the photo column appended; the placeholder icon
            // shows until Picasso has loaded the file.
            File ImgPath = new File(Config.ImgPath + photo);
            Picasso.get()
                    .load(ImgPath)
                    .placeholder(R.mipmap.user_icon)
                    .into(holder.image_item);
            holder.tv_student_no.setText(getResources().getString(R.string.student_no) + " " + String.valueOf(stop_number));
            holder.tv_student_name.setText(getResources().getString(R.string.student_name) + " " + studentName);
            holder.tv_door_no.setText(getResources().getString(R.string.door_no) + " " + door_number);
            holder.tv_street_name.setText(getResources().getString(R.string.street_name) + " " + Street_Name);
            holder.tv_area.setText(getResources().getString(R.string.area) + " " + Area);
            holder.tv_landmark.setText(getResources().getString(R.string.landmark) + " " + Landmark);
            //current stop
            if (Current_Student == (stop_number-1)) {
                // Current stop: with Current_Student 2, the card whose stop_number is 3 is tinted,
                // and both the go-to arrow and the attendance label are hidden.
                holder.card_view_item.setBackgroundColor(getResources().getColor(R.color.testcolor));
                holder.goto_image.setVisibility(View.GONE);
                holder.attendance_item.setVisibility(View.GONE);
            }

            //stop still ahead on the trip
            else if (Current_Student < (stop_number-1))
            {
                // Stop ahead: stop_number minus one is greater than Current_Student, so there is
                // nothing to go back to or mark yet.
                holder.goto_image.setVisibility(View.GONE);

                holder.attendance_item.setVisibility(View.GONE);
            }

           //stop already passed
            else
            {
                // Passed stop: with Current_Student 2, stop_number 1 gives 0, which is less than
                // 2, so the arrow and attendance appear.
                holder.goto_image.setVisibility(View.VISIBLE);
                holder.attendance_item.setVisibility(View.VISIBLE);
            }

            // Sends the trip back to this stop. The location service is stopped, the row is reset,
            // Config.Current_Student is moved to this stop, the service is started again, and the
            // map opens.
            holder.goto_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent stop_location = new Intent(StudentDetailActivity.this, SendLocationDataService.class);
                    stopService(stop_location);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("Status", "1");
                    contentValues.put("In_Status", "2");
                    contentValues.put("Out_Status","2");
                    // Sets Status back to 1 and both In_Status and Out_Status to 2 on every row
                    // matching this user id and user type.
                    database.update("StudentLocationDetails", contentValues, "user_id =? AND user_type =?", new String[]{String.valueOf(UserId), String.valueOf(UserType)});
                    try {
                        //the tapped stop, pending again
                        Cursor cursor_trip_status = database.rawQuery("SELECT * FROM StudentLocationDetails WHERE Status= '1' AND user_id =? AND user_type =?", new String[]{String.valueOf(UserId), String.valueOf(UserType)});

                        // Right after the update, a zero count means no row matched the id and
                        // type pair, and only then does the trip-complete alert show.
                        if (cursor_trip_status.getCount() != 0) {
                            cursor_trip_status.moveToFirst();
                            Log.e("Student Id", cursor_trip_status.getString(cursor_trip_status.getColumnIndex("user_id")));
                            Config.firstAlertFlag = true;
                            String latitude = cursor_trip_status.getString(cursor_trip_status.getColumnIndex("latitude"));
                            String langitude = cursor_trip_status.getString(cursor_trip_status.getColumnIndex("langitude"));
                            int student_current = cursor_trip_status.getInt(cursor_trip_status.getColumnIndex("stop_number"));
                            // A stop_number of 0 keeps the previous Config value and only shows a
                            // toast; the service restart and map launch below still run.
                            if(student_current != 0){
                                Config.Current_Student = student_current;
                            }
                            else{
                                Toast.makeText(StudentDetailActivity.this,getResources().getString(R.string.no_student_data), Toast.LENGTH_SHORT).show();
                            }

                            Log.e("StudentPassed", String.valueOf((cursor_trip_status.getInt(cursor_trip_status.getColumnIndex("stop_number")))));
                            Intent intent = new Intent(StudentDetailActivity.this, SendLocationDataService.class);
                            // The service is started again only after Config.Current_Student and
                            // firstAlertFlag are set for the tapped stop.
                            ContextCompat.startForegroundService(StudentDetailActivity.this, intent);


                            // The map gets one comma-joined string; latitude "24.7" and langitude
                            // "46.6" become "24.7,46.6".
                            String send_location = latitude + "," + langitude;
                            Intent i = new Intent(StudentDetailActivity.this, TripMapActivity.class);
                            i.putExtra("location", send_location);
                            startActivity(i);
                            // Finishing removes this list from the back stack, so leaving the map
                            // does not return to these now stale cards.
                            finish();
                        } else {
                            commonClass.showAlertWithTitle(getResources().getString(R.string.trip), getResources().getString(R.string.trip_complete));
                        }
                    } catch (Exception exception) {
                        // Any failure in the query or launch is only shown as the
                        // exception's text. The row update above is not rolled back.
                        Toast.makeText(StudentDetailActivity.this, String.valueOf(exception), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Pick Up trips treat Status "2" as present and any other value as absent. Other trip
            // types split the values into "1" in bus, "2" out of bus, and anything else absent.
            if(Trip_Type.equalsIgnoreCase("Pick Up"))
            {
                if (Status.equals("2")) {
                    holder.attendance_item.setText("Present  ");
                    holder.attendance_item.setTextColor(Color.GREEN);
                } else{
                    holder.attendance_item.setText("Absent  ");
                    holder.attendance_item.setTextColor(Color.parseColor("#FF0000"));
                }
            }
            else{
                if (Status.equals("1")) {
                    holder.attendance_item.setText("In Bus  ");
                    holder.attendance_item.setTextColor(Color.parseColor("#000000"));
                }
                else if (Status.equals("2")){
                    holder.attendance_item.setText("Out Of Bus  ");
                    holder.attendance_item.setTextColor(Color.GREEN);
                }
                else{
                    holder.attendance_item.setText("Absent");
                    holder.attendance_item.setTextColor(Color.parseColor("#FF0000"));
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(StudentDetailActivity.this).inflate(R.layout.student_detail_view_card, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so it identifies a place in the list rather than a
            // student record.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own view type, so a holder created for
            // one position is never rebound to another.
            return position;
        }
    }


    /**
     * Holds the card's views, looked up once when the card layout is inflated, so each bind only
     * sets their text, colours and visibility.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image_item, goto_image;
        TextView tv_student_no, tv_student_name, tv_door_no, tv_street_name, tv_area, tv_landmark,attendance_item;
        LinearLayout outerlayer;
        CardView card_view_item;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            image_item = itemView.findViewById(R.id.image_item);
            goto_image = itemView.findViewById(R.id.goto_image);
            tv_student_no = itemView.findViewById(R.id.tv_student_no);
            tv_student_name = itemView.findViewById(R.id.tv_student_name);
            tv_door_no = itemView.findViewById(R.id.tv_door_no);
            tv_street_name = itemView.findViewById(R.id.tv_street_name);
            tv_area = itemView.findViewById(R.id.tv_area);
            tv_landmark = itemView.findViewById(R.id.tv_landmark);
            outerlayer = itemView.findViewById(R.id.outerlayer);
            attendance_item=itemView.findViewById(R.id.attendance_item);
            card_view_item=itemView.findViewById(R.id.card_view_item);
        }
    }
}
