/*
 * Tests the fuel-history screen that Home's fuel button opens. A search needs both date buttons
 * set. A successful search stores the entries in the FuelHistory table and lists them as rows. A
 * search that fails while the server is stopped hides the earlier rows and leaves the table empty.
 * Both tests log in driver 1 in Matrix mode and pick dates through the screen's real
 * DatePickerDialog.
 */
package com.driver.valuetech.driver_qimam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URI;
import java.time.LocalDate;

import schoolserver.SchoolServer;

public class FuelManagementTest extends AppTestCase {

    /** Taps a date button and picks the day in its date picker. */
    private static void pick(FuelManagement fuel, int button, LocalDate day) {
        // The picker is then fetched as the latest dialog, so this click must be what shows it;
        // idle lets the click's posted work run first.
        click(fuel.getWindow().getDecorView(), button);
        idle();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // DatePickerDialog months are zero-based while LocalDate months run 1 to 12, so a March
        // day goes in as month 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // Confirming sets the button text in LocalDate's yyyy-MM-dd form, which the caller
        // compares against toString().
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void fuelHistoryListsTheEntriesBetweenThePickedDates() {
        logIn("0500000001", "pass1", true, "1212");
        HomeActivity home = HomeActivityTest.startHome();
        click(home.getWindow().getDecorView(), R.id.fuel);
        assertTrue(home.isFinishing());
        FuelManagement fuel = Robolectric.buildActivity(FuelManagement.class, nextActivity(home)).setup().get();
        View root = fuel.getWindow().getDecorView();
        Button from = fuel.findViewById(R.id.frombtn);
        Button to = fuel.findViewById(R.id.tobtn);

        // With neither date set, only the from button is flagged; the to button gets its error
        // only on the next submit, once from is filled.
        click(root, R.id.submbtn);
        assertEquals("Enter Date", from.getError());
        assertEquals(Color.RED, from.getCurrentTextColor());
        LocalDate today = LocalDate.now();
        pick(fuel, R.id.frombtn, today.minusDays(10));
        assertEquals(today.minusDays(10).toString(), from.getText().toString());
        assertNull(from.getError());
        click(root, R.id.submbtn);
        assertEquals("Enter Date", to.getError());
        // No request is made while a date is missing, so nothing is stored yet.
        assertEquals(0, count("SELECT * FROM FuelHistory"));

        pick(fuel, R.id.tobtn, today);
        click(root, R.id.submbtn);
        waitUntil("the history", () -> fuel.findViewById(R.id.datalayout).getVisibility() == View.VISIBLE);
        // fuel entries 9, 5 and 2 days ago; the maintenance entry (12) and older ones are left out
        assertEquals(3, count("SELECT * FROM FuelHistory WHERE driver_id='1' AND id IN ('301','302','303')"));
        // The table holds exactly the three entries of this search and nothing else from the seed.
        assertEquals(3, count("SELECT * FROM FuelHistory"));
        RecyclerView rows = fuel.findViewById(R.id.fuel_history_recycler);
        assertEquals(3, rows.getAdapter().getItemCount());
        // Position 1 is the five-day-old entry, so the nine-day and two-day entries sit on either
        // side of it.
        View row = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(today.minusDays(5).toString(), text(row, R.id.date_tv));
        assertEquals("100", text(row, R.id.amount_given_tv));
        assertEquals("120.50", text(row, R.id.amount_spend_tv));
        // Balance is given minus spent: 100 − 120.50 = −20.50, and a negative balance is drawn in
        // red.
        assertEquals("-20.50", text(row, R.id.balance_tv));
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.balance_tv)).getCurrentTextColor());

        // Home finished itself when the fuel screen opened, so going back starts it again rather
        // than returning to it.
        fuel.onBackPressed();
        assertTrue(fuel.isFinishing());
        Intent back = nextActivity(fuel);
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void aSearchLeftWithoutAnswerShowsNoRowsOfTheSearchBefore() {
        logIn("0500000001", "pass1", true, "1212");
        HomeActivity home = HomeActivityTest.startHome();
        click(home.getWindow().getDecorView(), R.id.fuel);
        FuelManagement fuel = Robolectric.buildActivity(FuelManagement.class, nextActivity(home)).setup().get();
        View rows = fuel.findViewById(R.id.datalayout);
        LocalDate today = LocalDate.now();
        pick(fuel, R.id.frombtn, today.minusDays(10));
        pick(fuel, R.id.tobtn, today);
        click(fuel.getWindow().getDecorView(), R.id.submbtn);
        waitUntil("the history", () -> rows.getVisibility() == View.VISIBLE);
        Dialog progress = latestDialog();

        // The port is kept so the restarted server has the same URL that the school.server
        // property already holds.
        int port = URI.create(server.url()).getPort();
        // The finally block brings the server back even if the wait times out, because later tests
        // share this static server.
        server.stop();
        try {
            pick(fuel, R.id.frombtn, today.minusDays(40));
            pick(fuel, R.id.tobtn, today.minusDays(30));
            click(fuel.getWindow().getDecorView(), R.id.submbtn);
            // The progress dialog from the first search is reused, and the second search's failure
            // ends once it is hidden.
            waitUntil("the search", () -> !progress.isShowing());
        } finally {
            server = SchoolServer.start(port);
        }
        // The failed search hides the first search's rows and leaves the table empty, instead of
        // showing stale data.
        assertEquals(View.GONE, rows.getVisibility());
        assertEquals(0, count("SELECT * FROM FuelHistory"));
    }
}
