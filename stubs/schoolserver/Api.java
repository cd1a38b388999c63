// Stand-in for the school's server: the API endpoints the driver app calls. Each answer is computed
// from the Store, and what the app sends is kept there. Answers are {"responsecode": "1"|"2",
// "result_arr": [...]}: "1" = done / data present, "2" = unknown driver, route or picnic, or nothing.
package schoolserver;

import com.driver.valuetech.driver_qimam.commonclass.ApiCrypter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each "Controller/method" name to an endpoint that reads and changes the shared Store and
 * builds a JSON answer. A caller looks an endpoint up with endpoint(name) and runs it through
 * call, which holds the store's monitor while it works. Endpoints read parameters through get or
 * raw, so a missing value and "null" both arrive as "". Comma lists are split and lined up by
 * index with at, so the i-th id goes with the i-th status, time or coordinate. Answers come from
 * answer, list, done and nothing; an empty list also becomes "2", so the app sees an empty result
 * and an unknown id alike.
 */
final class Api {

    /** One endpoint: the request's parameters (path pairs, query and body, already decoded). */
    interface Endpoint {
        /**
         * Gets every request value in one flat map; a key prefixed "raw:" holds a body field as
         * typed, which only raw reads.
         */
        JSONObject call(Map<String, String> p) throws Exception;
    }

    private final Store store;
    /**
     * Keyed by the exact path text, so a lookup must match case and spelling; a name that is not
     * put here gets null from endpoint.
     */
    private final Map<String, Endpoint> endpoints = new HashMap<>();

    Api(Store store) {
        this.store = store;
        endpoints.put("Driver_Login_Api/Login", this::login);
        endpoints.put("GetRouteDetails_api/routeListForDriver", this::routeListForDriver);
        endpoints.put("AcademicYear_api/running_year", this::runningYear);
        endpoints.put("Settings_api/latestVersion", this::latestVersion);
        endpoints.put("GetRouteDetails_api/updateSyncStatus", this::updateSyncStatus);
        endpoints.put("GetRouteDetails_api/getRouteByDriver", this::getRouteByDriver);
        endpoints.put("Attendance_api/absentListForDriver", this::absentListForDriver);
        endpoints.put("GetRouteDetails_api/getDropRouteByDriver", this::getDropRouteByDriver);
        endpoints.put("ArrivalDeparture_api/arrivalDepartureStatus", this::arrivalDepartureStatus);
        endpoints.put("ArrivalDeparture_api/addArrivalDeparture", this::addArrivalDeparture);
        endpoints.put("ArrivalDeparture_api/QRCheck", this::qrCheck);
        endpoints.put("Attendance_api/staffAttendance", this::staffAttendance);
        endpoints.put("Attendance_api/insertAttendanceDriver", this::insertAttendanceDriver);
        endpoints.put("Attendance_api/insertLastAttendanceDriver", this::insertLastAttendanceDriver);
        endpoints.put("Attendance_api/updateStudentLocation", this::updateStudentLocation);
        endpoints.put("Attendance_api/deleteBusAttendance", this::deleteBusAttendance);
        endpoints.put("BusCoordinates_api/insertCoordinates", this::insertCoordinates);
        endpoints.put("BusCoordinates_api/triggerNearAlert", this::triggerNearAlert);
        endpoints.put("GetRouteDetails_api/alertParent", this::alertParent);
        endpoints.put("Incidents_api/recordSuddenBreak", this::recordSuddenBreak);
        endpoints.put("BusCoordinates_api/recordBusBreakdown", this::recordBusBreakdown);
        endpoints.put("SendPanicFromDriver_api/insert", this::panic);
        endpoints.put("GetRouteDetails_api/getPicnicForDriver", this::getPicnicForDriver);
        endpoints.put("GetRouteDetails_api/getPicnicStudentListForDriver", this::getPicnicStudentList);
        endpoints.put("GetRouteDetails_api/updatePicnicAttendanceStatus", this::updatePicnicAttendance);
        endpoints.put("GetRouteDetails_api/updatePicnicCompleted", this::updatePicnicCompleted);
        endpoints.put("DriverList_api/postPicnicCords", this::postPicnicCords);
        endpoints.put("PettyCash_api/listPettycashForDriverByDate", this::listPettyCash);
    }

    /** The endpoint for "Controller/method", or null. */
    Endpoint endpoint(String name) {
        return endpoints.get(name);
    }

    /** Runs an endpoint while holding the store's lock. */
    JSONObject call(Endpoint endpoint, Map<String, String> params) throws Exception {
        // Locking the store object makes calls through here run one at a time; many endpoints find
        // a record and then change it, and another call between those steps could create a
        // duplicate or see half an update.
        synchronized (store) {
            return endpoint.call(params);
        }
    }

    // ---- 1. Login and setup -----------------------------------------------------------------

    /** Its body is sent as typed (not URL-encoded), so the raw values are used when there. */
    private JSONObject login(Map<String, String> p) throws Exception {
        String mobile = raw(p, "Mobile");
        String password = raw(p, "Password");
        // The first driver whose mobile matches decides the outcome; an empty password skips every
        // driver, so the answer is then "2".
        for (JSONObject driver : Store.each(store.drivers)) {
            if (!driver.optString("mobile").equals(mobile) || password.isEmpty()) {
                continue;
            }
            // The stored plain password is encrypted with ApiCrypter and hex-encoded, then
            // compared without regard to case, so "AB12" and "ab12" from the app both match.
            String expected = ApiCrypter.bytesToHex(new ApiCrypter().encrypt(driver.optString("password")));
            if (!expected.equalsIgnoreCase(password)) {
                // A wrong password ends the search instead of trying a later driver with the same
                // mobile, and the answer is "2".
                break;
            }
            // Only a successful login records the device id, push id and login time on the driver
            // record.
            driver.put("android_id", raw(p, "android_id"));
            driver.put("gcm_id", raw(p, "GCM_ID"));
            driver.put("last_login", now());
            JSONObject item = new JSONObject();
            item.put("name", driver.optString("name"));
            item.put("driver_id", driver.optString("driver_id"));
            item.put("school_location", store.branch.optString("school_location"));
            item.put("photo", driver.optString("photo"));
            item.put("branch_id", store.branch.optString("branch_id"));
            item.put("division_id", store.branch.optString("division_id"));
            item.put("speed_limit", driver.optString("speed_limit"));
            item.put("school_fence", store.branch.optString("school_fence"));
            item.put("QRCode", driver.optString("QRCode"));
            item.put("modulePassword", driver.optString("modulePassword"));
            item.put("appPassword", driver.optString("appPassword"));
            return answer("1", new JSONArray().put(item));
        }
        return nothing();
    }

    private JSONObject routeListForDriver(Map<String, String> p) throws Exception {
        JSONArray items = new JSONArray();
        // assignmentsOf gives an empty list for an unknown driver, so list answers "2"; an
        // assignment whose route or bus cannot be found is skipped instead of being answered with
        // blank fields.
        for (JSONObject ass : assignmentsOf(get(p, "driver_id"))) {
            JSONObject route = store.route(ass.optString("route_id"));
            JSONObject bus = store.bus(ass.optString("bus_id"));
            if (route == null || bus == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("route_id", route.optString("route_id"));
            item.put("route_name", route.optString("route_name"));
            item.put("trip_type", route.optString("trip_type"));
            item.put("start_time", route.optString("start_time"));
            item.put("end_time", route.optString("end_time"));
            item.put("bus_id", bus.optString("bus_id"));
            item.put("plate_number", bus.optString("plate_number"));
            item.put("name", bus.optString("name"));
            item.put("route_bus_ass_id", ass.optString("route_bus_ass_id"));
            item.put("starting_point", route.optString("starting_point"));
            item.put("ending_point", route.optString("ending_point"));
            items.put(item);
        }
        return list(items);
    }

    private JSONObject runningYear(Map<String, String> p) throws Exception {
        // The store holds one branch, so any other branch_id, including a missing one, answers
        // "2".
        if (!store.branch.optString("branch_id").equals(get(p, "branch_id"))) {
            return nothing();
        }
        return answer("1", new JSONArray().put(new JSONObject().put("ac_id", store.branch.optString("ac_id"))));
    }

    private JSONObject latestVersion(Map<String, String> p) throws Exception {
        if (!store.branch.optString("branch_id").equals(get(p, "branch_id"))) {
            return nothing();
        }
        JSONObject item = new JSONObject().put("version_code", store.branch.optString("version_code"));
        return answer("1", new JSONArray().put(item));
    }

    private JSONObject updateSyncStatus(Map<String, String> p) throws Exception {
        // Only a known driver's sync is logged; pick keeps just the three named fields, and only
        // those that were sent.
        if (store.driverById(get(p, "user_id")) == null) {
            return nothing();
        }
        store.append("sync_status", pick(p, "user_id", "table_name", "user_type"));
        return done();
    }

    // ---- 2. Routes and students -------------------------------------------------------------

    private JSONObject getRouteByDriver(Map<String, String> p) throws Exception {
        // driversAssignment checks that the assignment belongs to the driver only when driver_id
        // is sent.
        JSONObject ass = driversAssignment(p, "route_bus_ass_id");
        if (ass == null) {
            return nothing();
        }
        String today = store.today();
        JSONArray items = new JSONArray();
        // number counts only stops whose student exists, so stop_number runs 1, 2, 3 without gaps
        // even when a student record is missing.
        int number = 0;
        for (JSONObject stop : Store.each(store.stops(ass))) {
            JSONObject s = store.studentById(stop.optString("student_id"));
            if (s == null) {
                continue;
            }
            number++;
            JSONObject item = new JSONObject();
            item.put("stop_name", s.optString("stop_name"));
            item.put("english_name", s.optString("english_name"));
            item.put("stop_time", stop.optString("stop_time"));
            // Joins id and user_type with "- ", e.g. student 17 of type 1 gives "17- 1".
            item.put("assigned_to", s.optString("student_id") + "- " + s.optString("user_type"));
            item.put("latitude", s.optString("latitude"));
            item.put("langitude", s.optString("langitude"));
            item.put("pickup_eta", stop.optString("pickup_eta"));
            item.put("drop_eta", stop.optString("drop_eta"));
            item.put("photo", s.optString("photo"));
            for (String key : new String[] {"first_name", "middle_name", "last_name", "door_number",
                    "Street_Name", "Area", "contact_num", "Landmark"}) {
                item.put(key, s.optString(key));
            }
            // landmark_img is left out entirely, not sent empty, when the student has none.
            if (!s.optString("landmark_img").isEmpty()) {
                item.put("landmark_img", s.optString("landmark_img"));
            }
            item.put("stop_number", number);
            item.put("cluster", "0");
            // The pickup state is taken from today's pickup records on any assignment, not only
            // this one.
            item.put("in_status", pickupInStatus(today, s.optString("student_id")));
            items.put(item);
        }
        return list(items);
    }

    /** Today's pickup in_status of a student from any pickup record: "1" if boarded anywhere. */
    private String pickupInStatus(String today, String studentId) {
        // Ignores "0" marks; a later mark replaces an earlier one, but "1" ends the scan. Marks 2
        // then 1 give "1", 1 then 2 give "1", 2 then 3 give "3", and no record gives "0".
        String status = "0";
        for (JSONObject r : Store.each(store.log("attendance"))) {
            if (r.optString("date").equals(today) && r.optString("trip_type").equals("1")
                    && r.optString("student_id").equals(studentId) && !r.optString("in_status").equals("0")) {
                status = r.optString("in_status");
                if (status.equals("1")) {
                    break;
                }
            }
        }
        return status;
    }

    /**
     * Each stop gets at most one item: a leave notice wins over today's mark, which wins over an
     * absence notice; a student with none of the three is left out.
     */
    private JSONObject absentListForDriver(Map<String, String> p) throws Exception {
        JSONObject ass = driversAssignment(p, "route_bus_ass_id");
        if (ass == null) {
            return nothing();
        }
        String today = store.today();
        String rba = ass.optString("route_bus_ass_id");
        String trip = store.tripType(ass);
        JSONArray items = new JSONArray();
        for (JSONObject stop : Store.each(store.stops(ass))) {
            String id = stop.optString("student_id");
            JSONObject leave = notice(id, "leave", trip);
            if (leave != null) {
                items.put(new JSONObject().put("assigned_id", id).put("leave_status", leave.optString("leave_status")));
                continue;
            }
            JSONObject mark = store.attendanceRecord(today, rba, trip, id);
            // A "0" or "3" record does not count as a mark here, so an absence notice can still
            // speak for that student.
            if (mark != null && isMark(mark.optString("in_status"))) {
                items.put(new JSONObject().put("assigned_id", id).put("update_by", "1")
                        .put("in_status", mark.optString("in_status")).put("out_status", mark.optString("out_status"))
                        .put("leave_status", "0"));
                continue;
            }
            JSONObject absence = notice(id, "absence", trip);
            if (absence != null) {
                items.put(new JSONObject().put("assigned_id", id).put("update_by", absence.optString("update_by"))
                        .put("in_status", absence.optString("in_status")).put("out_status", absence.optString("out_status"))
                        .put("leave_status", "0"));
            }
        }
        return list(items);
    }

    private JSONObject getDropRouteByDriver(Map<String, String> p) throws Exception {
        JSONObject ass = driversAssignment(p, "drop_route_bus_ass_id");
        // Drop students are answered only for a drop assignment (trip type "2"); a pickup
        // assignment answers "2".
        if (ass == null || !store.tripType(ass).equals("2")) {
            return nothing();
        }
        JSONArray items = new JSONArray();
        for (JSONObject stop : Store.each(store.stops(ass))) {
            String id = stop.optString("student_id");
            JSONObject n = notice(id, "drop", "2");
            JSONObject s = store.studentById(id);
            // Only students with a drop notice are listed; the others are left out, not answered
            // with blank statuses.
            if (n == null || s == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("student_id", id);
            item.put("student_name", name(s));
            item.put("in_status", n.optString("in_status"));
            item.put("out_status", n.optString("out_status"));
            item.put("status", n.optString("status"));
            items.put(item);
        }
        return list(items);
    }

    // ---- 3. Trip lifecycle, times and driver attendance -------------------------------------

    private JSONObject arrivalDepartureStatus(Map<String, String> p) throws Exception {
        JSONObject ass = store.assignment(get(p, "route_bus_ass_id"));
        if (ass == null) {
            return nothing();
        }
        // A trip_type in the request wins; when it is missing, the assignment's own type picks
        // which end time is checked.
        String trip = get(p, "trip_type").isEmpty() ? store.tripType(ass) : get(p, "trip_type");
        JSONObject times = store.tripTimesRecord(store.today(), ass.optString("route_bus_ass_id"), false);
        if (times == null) {
            return nothing();
        }
        String end = times.optString(trip.equals("1") ? "pickup_end_time" : "drop_end_time");
        // "1" means that trip's end time is set, "2" with the record means it has no end time yet;
        // with no record at all the answer is "2" and an empty list.
        return answer(isSet(end) ? "1" : "2", new JSONArray().put(Store.copy(times)));
    }

    private JSONObject addArrivalDeparture(Map<String, String> p) throws Exception {
        JSONObject ass = store.assignment(get(p, "route_bus_ass_id"));
        if (ass == null) {
            return nothing();
        }
        // A missing date means today, so the app can send the date only when it logs an earlier
        // day.
        String date = get(p, "date").isEmpty() ? store.today() : get(p, "date");
        JSONObject times = store.tripTimesRecord(date, ass.optString("route_bus_ass_id"), true);
        for (String key : new String[] {"pickup_start_time", "pickup_end_time", "drop_start_time", "drop_end_time"}) {
            // Only times that carry data overwrite, so "0" or empty leaves a stored time in place
            // and the start and end can arrive in separate calls.
            if (isSet(get(p, key))) {
                times.put(key, get(p, key));
            }
        }
        return answer("1", new JSONArray().put(Store.copy(times)));
    }

    private JSONObject qrCheck(Map<String, String> p) throws Exception {
        // Reads the key routebus_ass_id, spelled so, unlike the route_bus_ass_id of the other trip
        // endpoints.
        JSONObject ass = store.assignment(get(p, "routebus_ass_id"));
        if (ass == null) {
            return nothing();
        }
        JSONObject times = store.tripTimesRecord(store.today(), ass.optString("route_bus_ass_id"), true);
        times.put("qr_checked_at", now());
        return done();
    }

    private JSONObject staffAttendance(Map<String, String> p) throws Exception {
        String emp = get(p, "emp_id");
        if (store.driverById(emp) == null) {
            return nothing();
        }
        String date = get(p, "att_date").isEmpty() ? store.today() : get(p, "att_date");
        JSONObject record = null;
        // Keeps the last record in log order for that date and driver, so if two exist the later
        // one is updated.
        for (JSONObject r : Store.each(store.log("driver_attendance"))) {
            if (r.optString("att_date").equals(date) && r.optString("emp_id").equals(emp)) {
                record = r;
            }
        }
        if (record == null) {
            // A new record starts with "0" in every status and time, which isSet treats as not
            // set.
            record = store.append("driver_attendance", new JSONObject().put("att_date", date).put("emp_id", emp)
                    .put("in_status", "0").put("in_time", "0").put("out_status", "0").put("out_time", "0"));
        }
        if (isSet(get(p, "in_status"))) {
            record.put("in_status", get(p, "in_status"));
        }
        // in_time is written only once a day: in_time "07:10" and then "07:30" keep "07:10", while
        // in_status follows the latest call.
        if (!isSet(record.optString("in_time")) && isSet(get(p, "in_time"))) {
            record.put("in_time", get(p, "in_time"));
        }
        // Out is recorded only for out_status "1"; a later call with a new out_time replaces the
        // earlier one.
        if (get(p, "out_status").equals("1")) {
            record.put("out_status", "1");
            if (isSet(get(p, "out_time"))) {
                record.put("out_time", get(p, "out_time"));
            }
        }
        return done();
    }

    // ---- 4. Student attendance and student location -----------------------------------------

    private JSONObject insertAttendanceDriver(Map<String, String> p) throws Exception {
        JSONObject ass = store.assignment(get(p, "route_bus_ass_id"));
        if (ass == null) {
            return nothing();
        }
        // Same rule as arrivalDepartureStatus: the request's trip_type first, else the
        // assignment's.
        String trip = get(p, "trip_type").isEmpty() ? store.tripType(ass) : get(p, "trip_type");
        saveAttendance(p, ass, trip, false);
        return done();
    }

    private JSONObject insertLastAttendanceDriver(Map<String, String> p) throws Exception {
        String routeId = get(p, "route_id");
        String driverId = get(p, "driver_id");
        JSONObject ass = null;
        // The first assignment on the route is kept unless one with the driver's id follows, which
        // replaces it. With A (d1), B (d2), C (d2) on the route, driver d2 ends on C and driver d9
        // stays on A.
        for (JSONObject a : Store.each(store.assignments)) {
            if (a.optString("route_id").equals(routeId)
                    && (ass == null || a.optString("driver_id").equals(driverId))) {
                ass = a;
            }
        }
        if (ass == null) {
            return nothing();
        }
        String trip = get(p, "trip_type").isEmpty() ? store.tripType(ass) : get(p, "trip_type");
        // last is true, so students without a mark and with no record yet get no record.
        saveAttendance(p, ass, trip, true);
        String date = get(p, "Att_Date").isEmpty() ? store.today() : get(p, "Att_Date");
        // Flags as final every record of that day, assignment and trip, including ones saved by
        // earlier calls; the date is worked out as in saveAttendance so both touch the same
        // records.
        for (JSONObject r : Store.each(store.log("attendance"))) {
            if (r.optString("date").equals(date) && r.optString("route_bus_ass_id").equals(ass.optString("route_bus_ass_id"))
                    && r.optString("trip_type").equals(trip)) {
                r.put("final", true);
            }
        }
        return done();
    }

    /**
     * Upserts one record per listed student. A marked item (in_status not 0/3) sets both statuses; a
     * time, position or fence time of "0" keeps the stored one; reset_status 1 replaces everything.
     */
    private void saveAttendance(Map<String, String> p, JSONObject ass, String trip, boolean last) throws JSONException {
        String date = get(p, "Att_Date").isEmpty() ? store.today() : get(p, "Att_Date");
        String rba = ass.optString("route_bus_ass_id");
        // All lists are read by the same index; a shorter list gives "" through at. Stu_id "5,6"
        // with In_Status "1" leaves student 6 with "", which is not a mark.
        List<String> ids = split(get(p, "Stu_id"));
        List<String> in = split(get(p, "In_Status"));
        List<String> out = split(get(p, "Out_Status"));
        List<String> types = split(get(p, "user_type"));
        List<String> lats = split(get(p, "latitude"));
        List<String> lngs = split(get(p, "longitude"));
        List<String> inTimes = split(get(p, "In_Status_Time"));
        List<String> outTimes = split(get(p, "Out_Status_Time"));
        List<String> fences = split(get(p, "fence_in_time"));
        List<String> resets = split(get(p, "reset_status"));
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            // "", "0" and "-1" are placeholder ids and never get a record.
            if (id.isEmpty() || id.equals("0") || id.equals("-1")) {
                continue;
            }
            boolean reset = at(resets, i).equals("1");
            String inStatus = at(in, i);
            JSONObject r = store.attendanceRecord(date, rba, trip, id);
            if (r == null) {
                // On the last upload an unmarked student without a record is skipped; on other
                // uploads a record of zeros is still made, so it exists for later calls.
                if (!isMark(inStatus) && !reset && last) {
                    continue;
                }
                r = store.append("attendance", new JSONObject().put("date", date).put("route_bus_ass_id", rba)
                        .put("trip_type", trip).put("student_id", id).put("in_status", "0").put("out_status", "0")
                        .put("in_time", "0").put("out_time", "0").put("fence_in_time", "0")
                        .put("latitude", "0").put("longitude", "0").put("update_by", "1").put("final", false));
            }
            String type = at(types, i).trim();
            // "1" or "student" in any case gives "1"; every other value, including "", gives "2".
            r.put("user_type", type.equals("1") || type.equalsIgnoreCase("student") ? "1" : "2");
            r.put("reset_status", reset ? "1" : "0");
            // Statuses change only on a mark or a reset, so a later "0" never clears an earlier
            // "1".
            if (isMark(inStatus) || reset) {
                r.put("in_status", inStatus.isEmpty() ? "0" : inStatus);
                r.put("out_status", at(out, i).isEmpty() ? "0" : at(out, i));
            }
            String[][] values = {{"latitude", at(lats, i)}, {"longitude", at(lngs, i)}, {"in_time", at(inTimes, i)},
                {"out_time", at(outTimes, i)}, {"fence_in_time", at(fences, i)}};
            // A value with data always replaces the stored one; without data it is kept, or set
            // back to "0" on a reset.
            for (String[] v : values) {
                if (isSet(v[1])) {
                    r.put(v[0], v[1]);
                } else if (reset) {
                    r.put(v[0], "0");
                }
            }
            // received_at is refreshed on every upsert, whether or not anything else changed.
            r.put("received_at", now());
        }
    }

    private JSONObject updateStudentLocation(Map<String, String> p) throws Exception {
        List<String> ids = split(get(p, "student_id"));
        List<String> lats = split(get(p, "latitude"));
        List<String> lngs = split(get(p, "longitude"));
        for (int i = 0; i < ids.size(); i++) {
            JSONObject s = store.studentById(ids.get(i));
            String lat = at(lats, i);
            String lng = at(lngs, i);
            // isCoordinate rejects 0, so a "0,0" position from a device without a fix never
            // overwrites a student's location.
            if (s == null || !isCoordinate(lat, 90) || !isCoordinate(lng, 180)) {
                continue;
            }
            s.put("latitude", lat);
            // The longitude goes under "langitude", the key getRouteByDriver reads back, while the
            // log entry uses "longitude".
            s.put("langitude", lng);
            store.append("location_updates", new JSONObject().put("student_id", ids.get(i)).put("latitude", lat)
                    .put("longitude", lng).put("driver_name", get(p, "driver_name")));
        }
        return done();
    }

    private JSONObject deleteBusAttendance(Map<String, String> p) throws Exception {
        List<JSONObject> own = assignmentsOf(get(p, "driver_id"));
        if (own.isEmpty()) {
            return nothing();
        }
        String today = store.today();
        List<String> rbas = new ArrayList<>();
        for (JSONObject a : own) {
            rbas.add(a.optString("route_bus_ass_id"));
        }
        // Clears today's attendance and trip times of every assignment of the driver; other
        // drivers' records and other days stay.
        store.removeIf("attendance", r -> r.optString("date").equals(today) && rbas.contains(r.optString("route_bus_ass_id")));
        store.removeIf("trip_times", r -> r.optString("date").equals(today) && rbas.contains(r.optString("route_bus_ass_id")));
        return done();
    }

    // ---- 5. Locations, alerts, incidents, panic, breakdown ----------------------------------

    private JSONObject insertCoordinates(Map<String, String> p) throws Exception {
        String driverId = get(p, "driver_id");
        if (store.driverById(driverId) == null) {
            return nothing();
        }
        List<String> lats = split(get(p, "latitude"));
        // The request's longitude list is read under "langitude".
        List<String> lngs = split(get(p, "langitude"));
        List<String> speeds = split(get(p, "cur_speed"));
        // The latitude list drives the loop; a point with a missing or bad longitude is skipped,
        // while a missing speed is kept as "".
        for (int i = 0; i < lats.size(); i++) {
            if (!isCoordinate(lats.get(i), 90) || !isCoordinate(at(lngs, i), 180)) {
                continue;
            }
            // A fresh object per point, holding only the trip fields that were sent.
            JSONObject point = pick(p, "driver_id", "driver_name", "routebus_ass_id", "bus_id", "branch_id",
                    "ac_id", "trip_type");
            point.put("latitude", lats.get(i)).put("longitude", at(lngs, i)).put("speed", at(speeds, i));
            store.append("positions", point);
        }
        return done();
    }

    private JSONObject triggerNearAlert(Map<String, String> p) throws Exception {
        JSONObject ass = store.assignment(get(p, "route_bus_ass_id"));
        if (ass == null) {
            return nothing();
        }
        store.append("near_alerts", pick(p, "route_bus_ass_id", "trip_type", "driver_id", "route_id", "ac_id"));
        return done();
    }

    private JSONObject alertParent(Map<String, String> p) throws Exception {
        int sent = 0;
        // Ids that are not students are skipped; the answer is "2" only when no listed id was a
        // student.
        for (String id : split(get(p, "student_id"))) {
            if (store.studentById(id) != null) {
                store.append("parent_alerts", new JSONObject().put("student_id", id).put("alert_type", get(p, "alert_type")));
                sent++;
            }
        }
        return sent > 0 ? done() : nothing();
    }

    private JSONObject recordSuddenBreak(Map<String, String> p) throws Exception {
        if (store.driverById(get(p, "driver_id")) == null) {
            return nothing();
        }
        store.append("sudden_breaks", pick(p, "driver_id", "route_bus_ass_id", "date", "latitude", "longitude",
                "speed_from", "speed_to", "status", "ac_id"));
        return done();
    }

    /** The app puts the driver id in the bus_id segment; a bus id is accepted as well. */
    private JSONObject recordBusBreakdown(Map<String, String> p) throws Exception {
        // The value is tried first as a driver id, then as a bus id; a driver with no assignment
        // gives an empty bus_id.
        String id = get(p, "bus_id");
        JSONObject driver = store.driverById(id);
        String busId = "";
        if (driver != null) {
            List<JSONObject> own = assignmentsOf(id);
            busId = own.isEmpty() ? "" : own.get(0).optString("bus_id");
        } else if (store.bus(id) != null) {
            busId = id;
            // For a bus id the driver of the first assignment of that bus is used; a bus with none
            // gives an empty driver_id.
            for (JSONObject a : Store.each(store.assignments)) {
                if (a.optString("bus_id").equals(id)) {
                    driver = store.driverById(a.optString("driver_id"));
                    break;
                }
            }
        } else {
            return nothing();
        }
        store.append("breakdowns", new JSONObject().put("driver_id", driver == null ? "" : driver.optString("driver_id"))
                .put("bus_id", busId).put("status", get(p, "status")).put("branch_id", get(p, "branch_id")));
        return done();
    }

    private JSONObject panic(Map<String, String> p) throws Exception {
        // The key is DriverId, capitalised as the app sends it.
        if (store.driverById(get(p, "DriverId")) == null) {
            return nothing();
        }
        store.append("panics", pick(p, "MsgTo", "BusID", "DriverId", "route_id", "branch_id", "division_id"));
        return done();
    }

    // ---- 6. Picnic trips --------------------------------------------------------------------

    private JSONObject getPicnicForDriver(Map<String, String> p) throws Exception {
        String driverId = get(p, "driver_id");
        String acId = get(p, "ac_id");
        if (store.driverById(driverId) == null) {
            return nothing();
        }
        String today = store.today();
        List<JSONObject> found = new ArrayList<>();
        // to_date is compared with store.today() as text, so both must share one zero-padded
        // layout for a later day to sort later. A picnic drops out once this driver has completed
        // it, even while other drivers still see it.
        for (JSONObject picnic : Store.each(store.picnics)) {
            if (contains(picnic.optJSONArray("drivers"), driverId)
                    && picnic.optString("to_date").compareTo(today) >= 0
                    && (acId.isEmpty() || picnic.optString("ac_id").equals(acId))
                    && !completedBy(picnic, driverId)) {
                found.add(picnic);
            }
        }
        // from_date is both the sort key and an answered field, so it appears twice in the
        // argument list.
        return list(found, "from_date", "picnic_id", "title", "from_date", "to_date", "pickup_time", "drop_time",
                "latitude", "longitude");
    }

    private JSONObject getPicnicStudentList(Map<String, String> p) throws Exception {
        JSONObject picnic = Store.find(store.picnics, "picnic_id", get(p, "picnic_id"));
        if (picnic == null) {
            return nothing();
        }
        JSONArray items = new JSONArray();
        // Each entry carries the picnic's own status for that student; entries whose student is
        // gone are skipped.
        for (JSONObject entry : Store.each(picnic.optJSONArray("students"))) {
            JSONObject s = store.studentById(entry.optString("student_id"));
            if (s == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("picnic_id", picnic.optString("picnic_id"));
            item.put("student_id", s.optString("student_id"));
            for (String key : new String[] {"class_id", "section_id", "teacher_id", "class_name", "section_name"}) {
                item.put(key, s.optString(key));
            }
            item.put("status", entry.optString("status"));
            item.put("student_name", name(s));
            item.put("student_image", s.optString("photo"));
            items.put(item);
        }
        return list(items);
    }

    private JSONObject updatePicnicAttendance(Map<String, String> p) throws Exception {
        JSONObject picnic = Store.find(store.picnics, "picnic_id", get(p, "picnic_id"));
        if (picnic == null) {
            return nothing();
        }
        String picnicId = picnic.optString("picnic_id");
        String trip = get(p, "trip");
        List<String> ids = split(get(p, "student_id"));
        List<String> in = split(get(p, "in_status"));
        List<String> out = split(get(p, "out_status"));
        List<String> inTimes = split(get(p, "in_status_time"));
        List<String> outTimes = split(get(p, "out_status_time"));
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            if (id.isEmpty()) {
                continue;
            }
            JSONObject r = null;
            // The last matching record is updated, keyed by picnic, trip and student.
            for (JSONObject e : Store.each(store.log("picnic_attendance"))) {
                if (e.optString("picnic_id").equals(picnicId) && e.optString("trip").equals(trip)
                        && e.optString("student_id").equals(id)) {
                    r = e;
                }
            }
            if (r == null) {
                r = store.append("picnic_attendance", new JSONObject().put("picnic_id", picnicId).put("trip", trip)
                        .put("student_id", id).put("in_status_time", "0").put("out_status_time", "0"));
            }
            // Statuses and update_by are always overwritten, even with "", while the times below
            // change only when they carry data.
            r.put("in_status", at(in, i)).put("out_status", at(out, i)).put("update_by", get(p, "update_by"));
            if (isSet(at(inTimes, i))) {
                r.put("in_status_time", at(inTimes, i));
            }
            if (isSet(at(outTimes, i))) {
                r.put("out_status_time", at(outTimes, i));
            }
        }
        return done();
    }

    private JSONObject updatePicnicCompleted(Map<String, String> p) throws Exception {
        JSONObject picnic = Store.find(store.picnics, "picnic_id", get(p, "picnic_id"));
        String driverId = get(p, "driver_id");
        if (picnic == null || store.driverById(driverId) == null) {
            return nothing();
        }
        if (!completedBy(picnic, driverId)) {
            // getJSONArray needs the picnic to hold a completed_by array; completedBy above uses
            // optJSONArray and gives false without one.
            picnic.getJSONArray("completed_by").put(driverId);
        }
        // The completion is logged on every call, even when the driver was already listed.
        store.append("picnic_completed", new JSONObject().put("picnic_id", picnic.optString("picnic_id"))
                .put("driver_id", driverId));
        return done();
    }

    private JSONObject postPicnicCords(Map<String, String> p) throws Exception {
        if (store.driverById(get(p, "driver_id")) == null) {
            return nothing();
        }
        // Same point handling as insertCoordinates, but the keys here are lat and longi.
        List<String> lats = split(get(p, "lat"));
        List<String> lngs = split(get(p, "longi"));
        List<String> speeds = split(get(p, "cur_speed"));
        for (int i = 0; i < lats.size(); i++) {
            if (!isCoordinate(lats.get(i), 90) || !isCoordinate(at(lngs, i), 180)) {
                continue;
            }
            JSONObject point = pick(p, "picnic_id", "driver_id", "status", "added_on", "branch_id", "offline");
            point.put("latitude", lats.get(i)).put("longitude", at(lngs, i)).put("speed", at(speeds, i));
            store.append("picnic_positions", point);
        }
        return done();
    }

    // ---- 7. Fuel / petty cash ---------------------------------------------------------------

    private JSONObject listPettyCash(Map<String, String> p) throws Exception {
        String driverId = get(p, "driver_id");
        // date gives null for a missing or unreadable bound, and either null answers "2".
        LocalDate from = date(get(p, "from_date"));
        LocalDate to = date(get(p, "to_date"));
        if (store.driverById(driverId) == null || from == null || to == null) {
            return nothing();
        }
        String kind = get(p, "for");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : Store.each(store.pettyCash)) {
            // Stored dates are read as ISO dates, so each petty cash entry must hold one; a bad
            // one throws out of the endpoint.
            LocalDate d = LocalDate.parse(e.optString("date"));
            // The range is inclusive at both ends, and amount_for is matched without regard to
            // case.
            if (e.optString("driver_id").equals(driverId) && e.optString("amount_for").equalsIgnoreCase(kind)
                    && !d.isBefore(from) && !d.isAfter(to)) {
                found.add(e);
            }
        }
        return list(found, "date", "id", "date", "driver_id", "amount_given", "amount_spend", "balance",
                "invoice_doc", "amount_for");
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The assignment named by the key, if it is the driver's (when a driver_id is given). */
    private JSONObject driversAssignment(Map<String, String> p, String key) {
        JSONObject ass = store.assignment(get(p, key));
        String driverId = get(p, "driver_id");
        // Without driver_id any existing assignment is returned; with it, only that driver's.
        if (ass == null || (!driverId.isEmpty() && !ass.optString("driver_id").equals(driverId))) {
            return null;
        }
        return ass;
    }

    private List<JSONObject> assignmentsOf(String driverId) {
        List<JSONObject> own = new ArrayList<>();
        // An unknown driver gives an empty list even if assignments still name that id.
        if (store.driverById(driverId) == null) {
            return own;
        }
        for (JSONObject a : Store.each(store.assignments)) {
            if (a.optString("driver_id").equals(driverId)) {
                own.add(a);
            }
        }
        return own;
    }

    /** The notice of that kind for a student on that trip type ("" in the notice = both). */
    private JSONObject notice(String studentId, String kind, String trip) {
        // The first matching notice in store order wins; a notice with an empty trip_type matches
        // both pickup and drop.
        for (JSONObject n : Store.each(store.notices)) {
            String t = n.optString("trip_type");
            if (n.optString("kind").equals(kind) && n.optString("student_id").equals(studentId)
                    && (t.isEmpty() || t.equals(trip))) {
                return n;
            }
        }
        return null;
    }

    private static boolean completedBy(JSONObject picnic, String driverId) {
        return contains(picnic.optJSONArray("completed_by"), driverId);
    }

    private static boolean contains(JSONArray list, String value) {
        // A picnic without that array counts as containing nothing.
        if (list == null) {
            return false;
        }
        for (int i = 0; i < list.length(); i++) {
            if (list.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String name(JSONObject s) {
        StringBuilder b = new StringBuilder();
        for (String key : new String[] {"first_name", "middle_name", "last_name"}) {
            if (!s.optString(key).isEmpty()) {
                // Empty parts are skipped and the rest joined by single spaces, so first "Ann" and
                // last "Lee" with no middle name give "Ann Lee".
                b.append(b.length() == 0 ? "" : " ").append(s.optString(key));
            }
        }
        return b.toString();
    }

    /** A student mark that means something: boarded/present (1) or absent (2), not 0 or 3. */
    private static boolean isMark(String inStatus) {
        return !inStatus.isEmpty() && !inStatus.equals("0") && !inStatus.equals("3");
    }

    /** A sent value that carries data: not empty, "0" or "null". */
    private static boolean isSet(String value) {
        return !value.isEmpty() && !value.equals("0") && !value.equalsIgnoreCase("null");
    }

    private static boolean isCoordinate(String value, double limit) {
        try {
            double d = Double.parseDouble(value);
            // A number outside the limit, 0, NaN or infinity is refused, as is text that is not a
            // number: "91" fails for a latitude, "-45.5" passes.
            return !Double.isNaN(d) && d != 0 && Math.abs(d) <= limit;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static LocalDate date(String value) {
        try {
            // The pattern takes one- or two-digit months and days; any parse failure gives null
            // instead of an exception.
            return LocalDate.parse(value, DateTimeFormatter.ofPattern("yyyy-M-d"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A parameter, trimmed; "" when missing or "null". */
    static String get(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) {
            return "";
        }
        v = v.trim();
        // Every value is trimmed and "null" in any case is turned into "", so endpoints need no
        // null checks.
        return v.equalsIgnoreCase("null") ? "" : v;
    }

    /** A body field as sent, trimmed; else the decoded parameter (path or form). */
    private static String raw(Map<String, String> p, String key) {
        // A raw field is preferred when the key is present, even if its value is empty.
        return p.containsKey("raw:" + key) ? get(p, "raw:" + key) : get(p, key);
    }

    /** A comma list, each item trimmed; empty text gives an empty list. */
    private static List<String> split(String value) {
        List<String> items = new ArrayList<>();
        if (value.isEmpty()) {
            return items;
        }
        // The limit -1 keeps trailing empty items, so "1,,2," gives four items, "1", "", "2", "",
        // and keeps later lists lined up by index.
        for (String item : value.split(",", -1)) {
            items.add(item.trim());
        }
        return items;
    }

    private static String at(List<String> list, int i) {
        // Past the end of a list the value is "", which isSet and isMark treat as no data.
        return i < list.size() ? list.get(i) : "";
    }

    /** The named parameters that were sent, as an object. */
    private static JSONObject pick(Map<String, String> p, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : keys) {
            // Keys that were not sent are left out rather than stored as "".
            if (p.containsKey(key)) {
                o.put(key, get(p, key));
            }
        }
        return o;
    }

    private static String now() {
        return LocalDateTime.now().format(Store.DATE_TIME);
    }

    private static JSONObject answer(String code, JSONArray items) throws JSONException {
        return new JSONObject().put("responsecode", code).put("result_arr", items);
    }

    private static JSONObject list(JSONArray items) throws JSONException {
        // An empty list answers "2", so "nothing found" and "unknown id" are the same to the app.
        return answer(items.length() > 0 ? "1" : "2", items);
    }

    /** The records sorted by one key, each answered with the given keys as text. */
    private static JSONObject list(List<JSONObject> found, String sortKey, String... keys) throws JSONException {
        // Sorting compares the key as text, so the records must use one fixed layout for the order
        // to follow the values.
        found.sort((a, b) -> a.optString(sortKey).compareTo(b.optString(sortKey)));
        JSONArray items = new JSONArray();
        for (JSONObject record : found) {
            JSONObject item = new JSONObject();
            for (String key : keys) {
                item.put(key, record.optString(key));
            }
            items.put(item);
        }
        return list(items);
    }

    private static JSONObject done() throws JSONException {
        return answer("1", new JSONArray());
    }

    private static JSONObject nothing() throws JSONException {
        return answer("2", new JSONArray());
    }
}
