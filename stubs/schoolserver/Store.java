// Stand-in for the school's server: the one store of that server. It holds the seed data (branch,
// drivers, buses, routes, students, notices, picnics, petty cash) and everything the app sends
// (attendance, trip times, positions, alerts, ...), and gives tests a few plain read methods.
package schoolserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class Store {

    /** The lists of what the app sent, by name; each entry is a JSON object. */
    public static final String[] LOGS = {
        "attendance", "trip_times", "driver_attendance", "positions", "near_alerts", "parent_alerts",
        "sudden_breaks", "breakdowns", "panics", "sync_status", "location_updates",
        "picnic_attendance", "picnic_positions", "picnic_completed"
    };

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    JSONObject branch;
    JSONArray drivers;
    JSONArray buses;
    JSONArray routes;
    JSONArray assignments;
    JSONArray students;
    JSONArray notices;
    JSONArray picnics;
    JSONArray pettyCash;
    JSONObject logs;

    Store() {
        reload();
    }

    /** Loads the seed again and forgets everything the app sent. */
    synchronized void reload() {
        try {
            JSONObject seed = new JSONObject(readSeed());
            branch = seed.getJSONObject("branch");
            drivers = seed.getJSONArray("drivers");
            buses = seed.getJSONArray("buses");
            routes = seed.getJSONArray("routes");
            assignments = seed.getJSONArray("assignments");
            students = seed.getJSONArray("students");
            notices = seed.getJSONArray("notices");
            picnics = seed.getJSONArray("picnics");
            pettyCash = seed.getJSONArray("petty_cash");
            LocalDate today = LocalDate.now();
            for (JSONObject picnic : each(picnics)) {
                picnic.put("from_date", today.plusDays(picnic.getInt("from_day")).format(DATE));
                picnic.put("to_date", today.plusDays(picnic.getInt("to_day")).format(DATE));
                picnic.put("completed_by", new JSONArray());
            }
            for (JSONObject entry : each(pettyCash)) {
                entry.put("date", today.minusDays(entry.getInt("days_ago")).format(DATE));
                entry.put("balance", new BigDecimal(entry.getString("amount_given"))
                        .subtract(new BigDecimal(entry.getString("amount_spend"))).toPlainString());
            }
            logs = new JSONObject();
            for (String name : LOGS) {
                logs.put(name, new JSONArray());
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("cannot load the school server's seed.json", e);
        }
    }

    private static String readSeed() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        }
        Path file = Paths.get("stubs", "schoolserver", "seed.json");
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    // ---- read methods for tests (each gives a copy) ----------------------------------------

    /** The server's today, yyyy-MM-dd. */
    public String today() {
        return LocalDate.now().format(DATE);
    }

    /** A driver with what the last login sent ("android_id", "gcm_id", "last_login"), or null. */
    public synchronized JSONObject driver(String driverId) {
        return copy(find(drivers, "driver_id", driverId));
    }

    /** A student with the current "latitude"/"langitude", or null. */
    public synchronized JSONObject student(String studentId) {
        return copy(find(students, "student_id", studentId));
    }

    /** Today's attendance record of a student on a route_bus_ass (any trip type), or null. */
    public synchronized JSONObject attendance(String routeBusAssId, String studentId) {
        for (JSONObject r : each(log("attendance"))) {
            if (r.optString("date").equals(today()) && r.optString("route_bus_ass_id").equals(routeBusAssId)
                    && r.optString("student_id").equals(studentId)) {
                return copy(r);
            }
        }
        return null;
    }

    /** Today's trip times (pickup/drop start/end, qr_checked_at) of a route_bus_ass, or null. */
    public synchronized JSONObject tripTimes(String routeBusAssId) {
        return copy(tripTimesRecord(today(), routeBusAssId, false));
    }

    /** Today's own attendance of a driver (in/out status and time), or null. */
    public synchronized JSONObject driverAttendance(String driverId) {
        for (JSONObject r : each(log("driver_attendance"))) {
            if (r.optString("att_date").equals(today()) && r.optString("emp_id").equals(driverId)) {
                return copy(r);
            }
        }
        return null;
    }

    /** One of the lists named in LOGS, oldest first. */
    public synchronized JSONArray records(String name) {
        try {
            return new JSONArray(log(name).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers for the endpoints (callers hold the lock) ---------------------------------

    JSONArray log(String name) {
        JSONArray list = logs.optJSONArray(name);
        if (list == null) {
            throw new IllegalArgumentException("no such list: " + name);
        }
        return list;
    }

    /** Appends an entry to a list, stamped with the server's time. */
    JSONObject append(String name, JSONObject entry) throws JSONException {
        entry.put("received_at", LocalDateTime.now().format(DATE_TIME));
        log(name).put(entry);
        return entry;
    }

    JSONObject driverById(String id) {
        return find(drivers, "driver_id", id);
    }

    JSONObject bus(String id) {
        return find(buses, "bus_id", id);
    }

    JSONObject route(String id) {
        return find(routes, "route_id", id);
    }

    JSONObject assignment(String id) {
        return find(assignments, "route_bus_ass_id", id);
    }

    JSONObject studentById(String id) {
        return find(students, "student_id", id);
    }

    /** The trip type ("1"/"2") of an assignment's route. */
    String tripType(JSONObject assignment) {
        JSONObject route = route(assignment.optString("route_id"));
        return route == null ? "" : route.optString("trip_type");
    }

    /** The students of an assignment in stop order. */
    JSONArray stops(JSONObject assignment) {
        JSONArray stops = assignment.optJSONArray("stops");
        return stops == null ? new JSONArray() : stops;
    }

    boolean onAssignment(JSONObject assignment, String studentId) {
        for (JSONObject stop : each(stops(assignment))) {
            if (stop.optString("student_id").equals(studentId)) {
                return true;
            }
        }
        return false;
    }

    /** The attendance record for (date, route_bus_ass, trip type, student), or null. */
    JSONObject attendanceRecord(String date, String rba, String tripType, String studentId) {
        for (JSONObject r : each(log("attendance"))) {
            if (r.optString("date").equals(date) && r.optString("route_bus_ass_id").equals(rba)
                    && r.optString("trip_type").equals(tripType) && r.optString("student_id").equals(studentId)) {
                return r;
            }
        }
        return null;
    }

    /** The trip-times record for (date, route_bus_ass), made with every time "0" if asked. */
    JSONObject tripTimesRecord(String date, String rba, boolean create) {
        for (JSONObject r : each(log("trip_times"))) {
            if (r.optString("date").equals(date) && r.optString("route_bus_ass_id").equals(rba)) {
                return r;
            }
        }
        if (!create) {
            return null;
        }
        try {
            JSONObject r = new JSONObject();
            r.put("date", date);
            r.put("route_bus_ass_id", rba);
            for (String key : new String[] {"pickup_start_time", "pickup_end_time", "drop_start_time",
                    "drop_end_time", "qr_checked_at"}) {
                r.put(key, "0");
            }
            log("trip_times").put(r);
            return r;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes the entries of a list that the test accepts. */
    void removeIf(String name, java.util.function.Predicate<JSONObject> test) {
        JSONArray list = log(name);
        for (int i = list.length() - 1; i >= 0; i--) {
            if (test.test(list.optJSONObject(i))) {
                list.remove(i);
            }
        }
    }

    static JSONObject find(JSONArray list, String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JSONObject item : each(list)) {
            if (item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    static Iterable<JSONObject> each(JSONArray list) {
        java.util.List<JSONObject> items = new java.util.ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    static JSONObject copy(JSONObject o) {
        if (o == null) {
            return null;
        }
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
