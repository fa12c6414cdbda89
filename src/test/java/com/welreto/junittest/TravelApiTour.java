/*
 * Drives a remote travel REST service end to end from an Android test case. It registers a
 * throwaway user, logs in, then creates, reads, updates and deletes tours, places, paragraphs,
 * likes, flights, comments, place tips and place lists through the Http helper. State is kept in
 * static fields: the ids one test method gets back (tour, place, paragraph, flight, comment and
 * tip ids) go into parallel three-slot arrays that later methods read, and a method run before the
 * one that fills its slots sends empty strings or zeros. The numeric prefixes of the test names
 * follow this data flow: cleanup and user setup, then tours, places and paragraphs, then records
 * hanging off them. Each call checks that a JSON answer came back and that its "status" is 0 or an
 * expected ErrorCode value.
 */
package com.welreto.junittest;

import android.test.AndroidTestCase;

import com.welreto.triary.rest.Http;
import com.welreto.triary.webctl.ErrorCode;

import java.security.MessageDigest;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * JUnit 3 builds a new instance of this class for every test method, so only static fields carry
 * values from one method to the next; nothing here overrides setUp or tearDown.
 */
public class TravelApiTour extends AndroidTestCase {
    /**
     * Every endpoint URL below is built from this host once, during static initialisation in
     * declaration order, so reassigning server_addr later does not change them.
     */
    public static String server_addr = "server.example";
    public static String server = "http://" + server_addr + "/travelapi/";
    public static String server_https = "http://" + server_addr + "/travelapi/";
    /**
     * Endpoint roots end in a slash so a record id or an action name such as "Read", "Login",
     * "GetUserTours" or "Search" can be appended directly.
     */
    public static String server_user = server + "User.svc/";
    public static String server_tour = server + "Tour.svc/";
    public static String server_paragraph = server + "Paragraph.svc/";
    public static String server_tourlike = server + "TourLike.svc/";
    public static String server_paragraphlike = server + "ParagraphLike.svc/";
    public static String server_flight = server + "Flight.svc/";
    public static String server_tour_comment = server + "TourComment.svc/";
    public static String server_paragraph_comment = server + "ParagraphComment.svc/";
    public static String server_placetip = server + "PlaceTip.svc/";
    public static String server_vpr = server + "VisitedPlace.svc/";
    public static String server_wpr = server + "WannaVisitPlace.svc/";
    public static String server_google = server + "GooglePlace.svc/";
    public static String server_place = server + "Place.svc/";

    /**
     * Null until test003Login stores the key the server returns; every later request copies it
     * into its JSON body or into a "?session_key=" query string.
     */
    public static String session_key;
    /**
     * Filled by generateTestUser and read by test002CreateUser and test003Login.
     */
    public static String test_user_email;
    public static String test_user_hash = "this is test hash";
    public static String test_user_name = "Tester";
    public static long my_uid = 81;

    public static String test_tour_title = "test tour #";
    public static String test_tour_summary = "my summary";
    public static int test_tour_access_level = 1;
    /**
     * Create payloads for three tours; test010 sends slot i and stores the returned id in
     * test_tour_id[i].
     */
    public static JSONObject[] req_test_tour = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    /**
     * Server-assigned tour ids in the same slot order; test025 deletes tour 2, while tours 0 and 1
     * back the paragraphs, likes, flights and comments created later.
     */
    public static String[] test_tour_id = {
            "",
            "",
            "",
    };

    /**
     * Partial update payloads; test015 sends all three, one after another, to tour 1.
     */
    public static JSONObject[] req_test_update_tour = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    /**
     * Delete payloads, given only the session key at first; test025 adds a tour_id to each.
     */
    public static JSONObject[] req_test_delete_tour = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    /**
     * Paragraph create payloads, all tied to tour 0 by test040; slot i links to place i.
     */
    public static JSONObject [] req_test_paragraph = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    /**
     * Paragraph ids from test041, in slot order; paragraph 2 is deleted in test044.
     */
    public static String[] test_paragraph_id = {
            "",
            "",
            "",
    };
    public static JSONObject []req_test_update_paragraph = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    /**
     * Tour like payloads; slot 2 repeats slot 1's tour so test052 can send a second like for the
     * same tour.
     */
    public static JSONObject []req_test_tourlike = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    /**
     * Like ids from test051; slot 2 is never filled and keeps its empty string.
     */
    public static String []test_tourlike_id = {
            "",
            "",
            "",
    };
    /**
     * Paragraph like payloads, laid out the same way as the tour likes: slot 2 repeats slot 1's
     * paragraph.
     */
    public static JSONObject []req_test_paragraphlike = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    public static String []test_paragraphlike_id = {
            "",
            "",
            "",
    };
    /**
     * Flight create payloads, all on tour 0; test082 resends them unchanged to provoke
     * EC_FLIGHT_EXIST.
     */
    public static JSONObject []req_test_flight = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    /**
     * Flight number for each slot; the update payloads reuse it with "_u" appended.
     */
    public static String []req_test_flight_number = {
            "BR27",
            "BR28",
            "BR29",
    };
    /**
     * Flight ids read with getInt and widened to long; 0 until test081 fills a slot.
     */
    public static long []test_flight_id = {
            0,
            0,
            0,
    };
    public static JSONObject []req_test_update_flight = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    public static JSONObject []req_test_tour_comment = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    public static JSONObject []req_test_paragraph_comment = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    /**
     * Comment texts; slot i is posted both as a tour comment and as a paragraph comment.
     */
    public static String []req_test_comment = {
            "good",
            "nice",
            "fuck",
    };
    public static String []test_tour_comment_id = {
            "",
            "",
            "",
    };
    public static String []test_paragraph_comment_id = {
            "",
            "",
            "",
    };
    /**
     * Place tip payloads; slot i attaches text i to place i.
     */
    public static JSONObject []req_test_placetip = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    public static String []req_test_placetip_text = {
            "good",
            "nice",
            "fuck",
    };
    /**
     * Tip ids read with getInt; slot 2 is the tip deleted by test104_DeletePlaceTip.
     */
    public static long []test_placetip_id = {
            0,
            0,
            0,
    };
    /**
     * Visited place payloads; slot i names place i.
     */
    public static JSONObject []req_test_vpr = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    /**
     * Wanted place payloads, built the same way as the visited place payloads.
     */
    public static JSONObject []req_test_wpr = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    /**
     * Place create payloads; each wraps a nested place object under the "google_place" key.
     */
    public static JSONObject []req_test_google_place = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),

    };
    /**
     * External place ids; slot i goes into the nested object of payload i, and slot 1 is used
     * again as a lookup key in test032.
     */
    public static String [] req_test_google_place_id = {
            "gp_id1",
            "gp_id2",
            "gp_id3",
    };
    public static JSONObject [] req_test_google_place_update = {
            new JSONObject(),
            new JSONObject(),
            new JSONObject(),
    };
    /**
     * Server-assigned place ids kept as strings from test031, then read by paragraphs, tips and
     * both place lists.
     */
    public static String [] test_place_id = {
            "",
            "",
            "",
    };

    private void generateTestUser()
    {
        Calendar cal = Calendar.getInstance();
        String date = cal.getTime().toString();
        // getBytes uses the platform default charset; the digest only needs the same input to give
        // the same output.
        byte[] salt = date.getBytes();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(salt);
            byte[] tmp = md5.digest();
            StringBuffer stringBuffer = new StringBuffer();
            // "%02x" prints a byte's unsigned value as two hex digits (-1 becomes "ff", 10 becomes
            // "0a"), so the 16-byte digest always yields 32 characters.
            for(byte b:tmp)
            {
                stringBuffer.append(String.format("%02x", b));
            }
            // If MD5 lookup throws, the catch below drops the exception and test_user_email keeps
            // its previous value, which is null on the first call.
            test_user_email = "test" + stringBuffer.toString() + "@test.com";
        }catch (Exception e)
        {
        }
    }

    /**
     * Copies the session_key current at call time into every tour payload, so it has to run after
     * test003Login; a later key does not reach these objects unless a test puts it again, as
     * test014, test015 and test025 do.
     */
    private void generateTestTour()
    {
        try {
            /* test create tour */
            req_test_tour[0].put("session_key", session_key);
            // Slot 0 carries every field, including the start and end dates.
            req_test_tour[0].put("title", test_tour_title + "0");
            req_test_tour[0].put("start_date", "2016.01.01");
            req_test_tour[0].put("end_date", "2016.01.20");
            req_test_tour[0].put("summary", test_tour_summary);
            req_test_tour[0].put("access_level", 1);

            // Slot 1 has the same title as slot 0 but no dates, so two tours with the same title
            // get created.
            req_test_tour[1].put("session_key", session_key);
            req_test_tour[1].put("title", test_tour_title + "0");
            req_test_tour[1].put("summary", test_tour_summary);
            req_test_tour[1].put("access_level", 2);

            // Slot 2 carries only the key and an access level.
            req_test_tour[2].put("session_key", session_key);
            req_test_tour[2].put("access_level", 3);

            // Each update payload changes a different field set (title with start date, then
            // summary, then access level); applying all three to one tour layers the changes.
            req_test_update_tour[0].put("session_key", session_key);
            req_test_update_tour[0].put("title", "udated:" + test_tour_title);
            req_test_update_tour[0].put("start_date", "2016.01.10");

            req_test_update_tour[1].put("session_key", session_key);
            req_test_update_tour[1].put("summary", "updated:" + test_tour_summary);

            req_test_update_tour[2].put("session_key", session_key);
            req_test_update_tour[2].put("access_level", 4);

            // These objects get tour_id values only in test025.
            req_test_delete_tour[0].put("session_key", session_key);
            req_test_delete_tour[1].put("session_key", session_key);
            req_test_delete_tour[2].put("session_key", session_key);
        }catch (Exception e)
        {

        }
    }

    /**
     * GET to the cleanup action with no body. Any Exception, such as a JSONException for a missing
     * "status", is caught and dropped, so the test passes. Assertion failures are Errors in JUnit
     * 3, so catch (Exception) does not catch them and they still fail the test. Most later tests
     * behave the same way.
     */
    public void test000Cleanup() throws Throwable
    {
        try {
            Http h = new Http();

            JSONObject response = h.Request(server_user + "TestCleanup", Http.HTTP_REQUEST_METHOD.GET, null);
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }


    /**
     * Only sets test_user_email; the two user tests that follow read it.
     */
    public void test001Init()
    {
        /* generate test values */
        generateTestUser();
    }

    public void test002CreateUser() throws Throwable
    {
        JSONObject request = new JSONObject();

        try {
            request.put("email", test_user_email);
            request.put("password_hash", test_user_hash);
            request.put("nick_name", test_user_name);
            // The is_unit_test flag is sent along with the user fields; what the server does with
            // it cannot be seen here.
            request.put("is_unit_test", true);

            Http h = new Http();

            JSONObject response = h.Request(server_user, Http.HTTP_REQUEST_METHOD.POST, request.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {
            // Rethrown so a network or JSON failure fails the test, which is not what the
            // swallowing catch blocks of most later tests do.
            throw e;
        }
    }

    public void test003Login() throws Throwable
    {
        JSONObject request = new JSONObject();

        try {

            request.put("email", test_user_email);
            request.put("password_hash", test_user_hash);

            Http h = new Http();

            JSONObject response = h.Request(server_user + "Login", Http.HTTP_REQUEST_METHOD.POST, request.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));

            // Every later request reads this static key, so a failed login leaves them all sending
            // null.
            session_key = response.getString("session_key");
            // org.json's getString returns a JSON null as the text "null", so this catches a login
            // answer with no real key.
            assertFalse(session_key.equals("null"));
        }catch (Exception e)
        {
            throw e;
        }
    }

    public void test004InitTestTours() throws Throwable
    {
        // Kept as its own test so the payloads are built only after test003Login has stored
        // session_key.
        generateTestTour();
    }

    public void test010_CreateTour() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // The loop stops at the first failure; the slots after it keep their empty ids.
            for (int i = 0; i < 3; i++) {
                response = h.Request(server_tour, Http.HTTP_REQUEST_METHOD.POST, req_test_tour[i].toString());
                assertNotNull(response);

                assertEquals(0, response.getInt("status"));
                test_tour_id[i] = response.getString("tour_id");
                // An empty id would make later URLs end at the bare endpoint root.
                assertTrue(test_tour_id[i].length() > 0);
            }
        }catch (Exception e)
        {
            throw e;
        }
    }


    public void test014_UpdateNonExistTour() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            for (int i = 0; i < 3; i++) {
                // Puts the key again in case session_key changed after generateTestTour ran.
                req_test_update_tour[i].put("session_key", session_key);
            }

            for (int i = 0; i < 3; i++) {
                // The + 100 is string concatenation after the id text, so an id of "57" gives the
                // path "Tour.svc/57100"; each of the three payloads is expected to get
                // EC_TOUR_DOES_NOT_EXIST.
                response = h.Request(server_tour + test_tour_id[1] + 100, Http.HTTP_REQUEST_METHOD.PUT, req_test_update_tour[i].toString());
                assertNotNull(response);

                assertEquals(ErrorCode.EC_TOUR_DOES_NOT_EXIST, response.getInt("status"));
            }
        }catch (Exception e)
        {

        }
    }

    public void test015_UpdateTour() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            for (int i = 0; i < 3; i++) {
                req_test_update_tour[i].put("session_key", session_key);
            }

            for (int i = 0; i < 3; i++) {
                // All three updates go to tour 1 in slot order, so they are applied one after
                // another.
                response = h.Request(server_tour + test_tour_id[1], Http.HTTP_REQUEST_METHOD.PUT, req_test_update_tour[i].toString());
                assertNotNull(response);

                assertEquals(0, response.getInt("status"));
            }
        }catch (Exception e)
        {

        }
    }


    public void test025_DeleteTour() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // All three delete payloads get their tour_id, but only slot 2 is sent below.
            for (int i = 0; i < 3; i++) {
                req_test_delete_tour[i].put("session_key", session_key);
                req_test_delete_tour[i].put("tour_id", test_tour_id[i]);
            }

            // The key goes both in the query string and in the JSON body of the DELETE.
            response = h.Request(server_tour + test_tour_id[2] + "?session_key=" + session_key, Http.HTTP_REQUEST_METHOD.DELETE, req_test_delete_tour[2].toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test030_InitGooglePlace() throws Throwable
    {
        try {
            for (int i = 0; i < 3; i++) {
                // Each nested place gets its own external id, a type string such as "types0", and
                // coordinates that grow with i.
                JSONObject google_place = new JSONObject();
                google_place.put("place_id", req_test_google_place_id[i]);
                google_place.put("name", "hahah");
                google_place.put("types", "types" + i);
                // For i = 0, 1, 2 this gives latitudes 0.3, 0.6 and about 0.9 (floating point) and
                // longitudes 0.5, 1.0 and 1.5.
                google_place.put("latitude", 0.3*(i+1));
                google_place.put("longitude", 0.5*(i+1));

                req_test_google_place[i].put("session_key", session_key);
                req_test_google_place[i].put("google_place", google_place);
                req_test_google_place[i].put("is_unit_test", true);

                // The update payloads carry a fixed timestamp and slot-numbered photo and comment
                // texts.
                req_test_google_place_update[i].put("session_key", session_key);
                req_test_google_place_update[i].put("ts", "2016.01.05 11:22:33");
                req_test_google_place_update[i].put("photo_urls", "update photo_urls #" + i);
                req_test_google_place_update[i].put("comment", "update comment #" + i);
                req_test_google_place_update[i].put("place_id", 4);
            }
        }catch (Exception e)
        {

        }

    }

    public void test031_addGooglePlace() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            for (int i = 0; i < 3; i++) {
                response = h.Request(server_google, Http.HTTP_REQUEST_METHOD.POST, req_test_google_place[i].toString());
                assertNotNull(response);

                assertEquals(0, response.getInt("status"));
                // The id is stored even before later slots are posted; a failure stops the loop
                // and leaves "" in the remaining slots.
                test_place_id[i] = response.getString("place_id");
            }
        }catch (Exception e)
        {

        }
    }

    public void test032_readGooglePlace() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // First lookup uses the id the server assigned to place 0.
            JSONObject req2 = new JSONObject();
            req2.put("session_key", session_key);
            req2.put("place_id", test_place_id[0]);
            response = h.Request(server_google + "Read", Http.HTTP_REQUEST_METHOD.POST, req2.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));


            // Second lookup uses the external id of place 1 under the key "google_place_id"
            // instead.
            JSONObject req3 = new JSONObject();
            req3.put("session_key", session_key);
            req3.put("google_place_id", req_test_google_place_id[1]);
            response = h.Request(server_google + "Read", Http.HTTP_REQUEST_METHOD.POST, req3.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test033_searchGooglePlace() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // The search point (0.65, 1.2) lies between the coordinates given to place 1 (0.6,
            // 1.0) and place 2 (about 0.9, 1.5).
            JSONObject req_search_opt = new JSONObject();
            req_search_opt.put("latitude", 0.65);
            req_search_opt.put("longitude", 1.2);
            // This request carries no session_key and goes to server_place, not to server_google.
            JSONObject req = new JSONObject();
            req.put("geo_search_option", req_search_opt);
            response = h.Request(server_place + "Search", Http.HTTP_REQUEST_METHOD.POST, req.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));

        }catch (Exception e)
        {

        }
    }


    public void test040_InitParagraph() throws Throwable
    {
        try {
            for (int i = 0; i < 3; i++) {
                req_test_paragraph[i].put("session_key", session_key);
                req_test_paragraph[i].put("tour_id", test_tour_id[0]);
                req_test_paragraph[i].put("ts", "2016.01.11 22:33:44");
                // The photo list has spaces around entries, empty entries between doubled
                // semicolons and a trailing ";;".
                req_test_paragraph[i].put("photo_urls", " url#1; url#2 ;url#3 ;;url#4;;http://hi.jpg;;");
                req_test_paragraph[i].put("comment", "comment #" + i);
                req_test_paragraph[i].put("place_id", test_place_id[i]);

                req_test_update_paragraph[i].put("session_key", session_key);
                req_test_update_paragraph[i].put("ts", "2016.01.12 11:22:33");
                req_test_update_paragraph[i].put("photo_urls", "update photo_urls #" + i);
                req_test_update_paragraph[i].put("comment", "update comment #" + i);
                // Each update payload moves its paragraph to place 2.
                req_test_update_paragraph[i].put("place_id", test_place_id[2]);
            }
        }catch (Exception e)
        {

        }
    }

    public void test041_CreateParagraph() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            for (int i = 0; i < 3; i++) {
                response = h.Request(server_paragraph, Http.HTTP_REQUEST_METHOD.POST, req_test_paragraph[i].toString());
                assertNotNull(response);

                assertEquals(0, response.getInt("status"));
                // Slot i receives paragraph i's id only when its status check passes; otherwise
                // the loop ends there.
                test_paragraph_id[i] = response.getString("paragraph_id");
            }
        }catch (Exception e)
        {

        }
    }

    public void test042_ReadParagraph() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            JSONObject req2 = new JSONObject();
            req2.put("session_key", session_key);
            req2.put("paragraph_id", test_paragraph_id[0]);
            response = h.Request(server_paragraph + "Read", Http.HTTP_REQUEST_METHOD.POST, req2.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test043_UpdateParagraph() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // Only paragraph 0 is updated, with update payload 0.
            response = h.Request(server_paragraph + test_paragraph_id[0], Http.HTTP_REQUEST_METHOD.PUT, req_test_update_paragraph[0].toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test044_DeleteParagraph() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // DELETE sends no body; paragraph 2 is identified by the path and the key by the query
            // string.
            response = h.Request(server_paragraph + test_paragraph_id[2] + "?session_key=" + session_key, Http.HTTP_REQUEST_METHOD.DELETE, null);
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test050_InitTourLike() throws Throwable
    {
        try {
            // Slots 0 and 1 like tours 0 and 1.
            for (int i = 0; i < 2; i++) {
                req_test_tourlike[i].put("session_key", session_key);
                req_test_tourlike[i].put("tour_id", test_tour_id[i]);
            }

            // Slot 2 names tour 1 again, the same tour as slot 1.
            req_test_tourlike[2].put("session_key", session_key);
            req_test_tourlike[2].put("tour_id", test_tour_id[1]);
        }catch (Exception e)
        {

        }
    }

    public void test051_CreateTourLike() throws Throwable
    {
        try {
            Http h = new Http();

            JSONObject response;

            // Only the first two payloads are sent here; slot 2 is kept for the repeat in test052.
            for (int i = 0; i < 2; i++) {
                response = h.Request(server_tourlike, Http.HTTP_REQUEST_METHOD.POST, req_test_tourlike[i].toString());
                assertNotNull(response);

                assertEquals(0, response.getInt("status"));
                test_tourlike_id[i] = response.getString("tour_like_id");
            }
        }catch (Exception e)
        {

        }

    }

    public void test052_CreateTheSameTourLike() throws Throwable
    {
        try {
            Http h = new Http();

            JSONObject response;

            response = h.Request(server_tourlike, Http.HTTP_REQUEST_METHOD.POST, req_test_tourlike[2].toString());
            assertNotNull(response);

            // Sending a like that already exists is expected to succeed with status 0.
            assertEquals(0, response.getInt("status"));

        }catch (Exception e)
        {

        }

    }

    public void test053_ReadTourLike() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            JSONObject req2 = new JSONObject();
            req2.put("session_key", session_key);
            // Likes are read per tour, here for tour 0.
            req2.put("tour_id", test_tour_id[0]);
            response = h.Request(server_tourlike + "Read", Http.HTTP_REQUEST_METHOD.POST, req2.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test054_DeleteTourLike() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // The path carries tour 1's id, not a like id, so the like is removed by tour for the
            // current user's session.
            response = h.Request(server_tourlike + test_tour_id[1] + "?session_key=" + session_key, Http.HTTP_REQUEST_METHOD.DELETE, null);
            assertNotNull(response);
            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test055_DeleteNonexistTourLike() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // Same request as test054; a second delete of the same like is still expected to
            // return status 0.
            response = h.Request(server_tourlike + test_tour_id[1] + "?session_key=" + session_key, Http.HTTP_REQUEST_METHOD.DELETE, null);
            assertNotNull(response);
            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test060_InitParagraphLike() throws Throwable
    {
        try {
            // Slots 0 and 1 like paragraphs 0 and 1; slot 2 below repeats paragraph 1.
            for (int i = 0; i < 2; i++) {
                req_test_paragraphlike[i].put("session_key", session_key);
                req_test_paragraphlike[i].put("paragraph_id", test_paragraph_id[i]);
            }

            req_test_paragraphlike[2].put("session_key", session_key);
            req_test_paragraphlike[2].put("paragraph_id", test_paragraph_id[1]);
        }catch (Exception e)
        {

        }
    }

    public void test061_CreateParagraphLike() throws Throwable
    {
        try {
            Http h = new Http();

            JSONObject response;

            // Only slots 0 and 1 are posted; their ids go into test_paragraphlike_id.
            for (int i = 0; i < 2; i++) {
                response = h.Request(server_paragraphlike, Http.HTTP_REQUEST_METHOD.POST, req_test_paragraphlike[i].toString());
                assertNotNull(response);

                assertEquals(0, response.getInt("status"));
                test_paragraphlike_id[i] = response.getString("paragraph_like_id");
            }
        }catch (Exception e)
        {

        }

    }

    public void test062_CreateTheSameParagraphLike() throws Throwable
    {
        try {
            Http h = new Http();

            JSONObject response;

            response = h.Request(server_paragraphlike, Http.HTTP_REQUEST_METHOD.POST, req_test_paragraphlike[2].toString());
            assertNotNull(response);

            // A repeated paragraph like is expected to return status 0.
            assertEquals(0, response.getInt("status"));

        }catch (Exception e)
        {

        }

    }

    public void test063_ReadParagraphLike() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            JSONObject req2 = new JSONObject();
            req2.put("session_key", session_key);
            req2.put("paragraph_id", test_paragraph_id[0]);
            response = h.Request(server_paragraphlike + "Read", Http.HTTP_REQUEST_METHOD.POST, req2.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test064_DeleteParagraphLike() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // As with tour likes, the path carries the paragraph id rather than a like id.
            response = h.Request(server_paragraphlike + test_paragraph_id[1] + "?session_key=" + session_key, Http.HTTP_REQUEST_METHOD.DELETE, null);
            assertNotNull(response);
            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test065_DeleteNonexistParagraphLike() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // Repeats the previous delete and still expects status 0.
            response = h.Request(server_paragraphlike + test_paragraph_id[1] + "?session_key=" + session_key, Http.HTTP_REQUEST_METHOD.DELETE, null);
            assertNotNull(response);
            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test070_GetMyTours() throws Throwable
    {
        /* generate test values */
        generateTestUser();

        JSONObject request = new JSONObject();
        try {
            request.put("session_key", session_key);

            Http h = new Http();

            // Lists the tours of the user that session_key belongs to.
            JSONObject response = h.Request(server_user + "GetUserTours", Http.HTTP_REQUEST_METHOD.POST, request.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test071_GetMyTourLikes() throws Throwable
    {
        /* generate test values */
        generateTestUser();

        JSONObject request = new JSONObject();
        try {
            request.put("session_key", session_key);

            Http h = new Http();

            // Lists the tour likes of the session's user.
            JSONObject response = h.Request(server_user + "GetUserTourLikes", Http.HTTP_REQUEST_METHOD.POST, request.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test080_InitFlight() throws Throwable
    {
        try {
            for (int i = 0; i < 3; i++) {
                req_test_flight[i].put("session_key", session_key);
                // Each create payload uses a date span of 0 and flight number i, all under tour 0.
                req_test_flight[i].put("flight_date_span", 0);
                req_test_flight[i].put("flight_number", req_test_flight_number[i]);
                req_test_flight[i].put("tour_id", test_tour_id[0]);
                req_test_update_flight[i].put("session_key", session_key);
                req_test_update_flight[i].put("flight_date_span", test_tour_id[0]);
                // Update numbers append "_u", e.g. "BR27" becomes "BR27_u".
                req_test_update_flight[i].put("flight_number", req_test_flight_number[i] + "_u");
            }
        }catch (Exception e)
        {

        }
    }

    public void test081_CreateFlight() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            for (int i = 0; i < 3; i++) {
                response = h.Request(server_flight, Http.HTTP_REQUEST_METHOD.POST, req_test_flight[i].toString());
                assertNotNull(response);

                assertEquals(0, response.getInt("status"));
                // getInt fails with a JSONException if "flight_id" is absent or not numeric; that
                // exception is swallowed and the slot stays 0.
                test_flight_id[i] = response.getInt("flight_id");
            }
        }catch (Exception e)
        {

        }
    }

    public void test082_CreateExistFlight() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            for (int i = 0; i < 3; i++) {
                // Resends the exact payloads of test081, so each one should clash with a flight
                // created there.
                response = h.Request(server_flight, Http.HTTP_REQUEST_METHOD.POST, req_test_flight[i].toString());
                assertNotNull(response);

                assertEquals(ErrorCode.EC_FLIGHT_EXIST, response.getInt("status"));
            }
        }catch (Exception e)
        {

        }
    }

    public void test083_ReadFlight() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            JSONObject req2 = new JSONObject();
            req2.put("session_key", session_key);
            // The flight is read by its numeric id from slot 0.
            req2.put("flight_id", test_flight_id[0]);
            response = h.Request(server_flight + "Read", Http.HTTP_REQUEST_METHOD.POST, req2.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test084_UpdateFlight() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // The loop starts at 1, so only flights 1 and 2 are updated and flight 0 keeps its
            // created values.
            for (int i = 1; i < 3; i++) {
                response = h.Request(server_flight + test_flight_id[i], Http.HTTP_REQUEST_METHOD.PUT, req_test_update_flight[i].toString());
                assertNotNull(response);

                assertEquals(0, response.getInt("status"));
            }
        }catch (Exception e)
        {

        }
    }

    public void test085_DeleteFlight() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // A stored id of 12, for example, gives the path "Flight.svc/12?session_key=...".
            response = h.Request(server_flight + test_flight_id[2] + "?session_key=" + session_key, Http.HTTP_REQUEST_METHOD.DELETE, null);
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }

    }

    public void test086_DeleteNonExistFlight() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // The path id is fixed at 0, and the expected answer is EC_FLIGHT_DOES_NOT_EXIST.
            response = h.Request(server_flight + "0?session_key=" + session_key, Http.HTTP_REQUEST_METHOD.DELETE, null);
            assertNotNull(response);

            assertEquals(ErrorCode.EC_FLIGHT_DOES_NOT_EXIST, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test090_InitReply() throws Throwable
    {
        try {
            for (int i = 0; i < 3; i++) {
                // Every comment goes to tour 0 and paragraph 0; only the text differs between
                // slots.
                req_test_tour_comment[i].put("session_key", session_key);
                req_test_tour_comment[i].put("tour_id", test_tour_id[0]);
                req_test_tour_comment[i].put("comment", req_test_comment[i]);

                req_test_paragraph_comment[i].put("session_key", session_key);
                req_test_paragraph_comment[i].put("paragraph_id", test_paragraph_id[0]);
                req_test_paragraph_comment[i].put("comment", req_test_comment[i]);
            }
        }catch (Exception e)
        {

        }
    }

    public void test091_CreateReply() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            for (int i = 0; i < 3; i++) {
                response = h.Request(server_tour_comment, Http.HTTP_REQUEST_METHOD.POST, req_test_tour_comment[i].toString());
                assertNotNull(response);

                assertEquals(0, response.getInt("status"));
                // Tour comment ids are kept for the delete in test094.
                test_tour_comment_id[i] = response.getString("comment_id");
            }

            // Paragraph comments are posted only after all three tour comments succeed, because a
            // failure above ends the try block.
            for (int i = 0; i < 3; i++) {
                response = h.Request(server_paragraph_comment, Http.HTTP_REQUEST_METHOD.POST, req_test_paragraph_comment[i].toString());
                assertNotNull(response);

                assertEquals(0, response.getInt("status"));
                test_paragraph_comment_id[i] = response.getString("comment_id");
            }
        }catch (Exception e)
        {

        }
    }

    public void test092_ReadReply() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            JSONObject req2 = new JSONObject();
            req2.put("session_key", session_key);
            req2.put("tour_id", test_tour_id[0]);
            // Tour comments are read for tour 0, then paragraph comments for paragraph 0.
            response = h.Request(server_tour_comment + "Read", Http.HTTP_REQUEST_METHOD.POST, req2.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));

            JSONObject req3 = new JSONObject();
            req3.put("session_key", session_key);
            req3.put("paragraph_id", test_paragraph_id[0]);
            response = h.Request(server_paragraph_comment + "Read", Http.HTTP_REQUEST_METHOD.POST, req3.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));

        }catch (Exception e)
        {

        }
    }

    public void test094_DeleteReply() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // Deletes the third comment of each kind; comments 0 and 1 remain.
            response = h.Request(server_tour_comment + test_tour_comment_id[2] + "?session_key=" + session_key, Http.HTTP_REQUEST_METHOD.DELETE, null);
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));

            response = h.Request(server_paragraph_comment + test_paragraph_comment_id[2] + "?session_key=" + session_key, Http.HTTP_REQUEST_METHOD.DELETE, null);
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test096_ReadParagraph() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            JSONObject req2 = new JSONObject();
            req2.put("session_key", session_key);
            req2.put("paragraph_id", test_paragraph_id[0]);
            // Reads paragraph 0 again after its comments and likes have been changed.
            response = h.Request(server_paragraph + "Read", Http.HTTP_REQUEST_METHOD.POST, req2.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test097_ReadTour() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            JSONObject req2 = new JSONObject();
            req2.put("session_key", session_key);
            req2.put("tour_id", test_tour_id[0]);
            // Reads tour 0 after comments, likes and flights were added to it.
            response = h.Request(server_tour + "Read", Http.HTTP_REQUEST_METHOD.POST, req2.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test100_InitPlaceTip() throws Throwable
    {
        try {
            for (int i = 0; i < 3; i++) {
                // Tip i goes to place i with text i.
                req_test_placetip[i].put("session_key", session_key);
                req_test_placetip[i].put("place_id", test_place_id[i]);
                req_test_placetip[i].put("tip", req_test_placetip_text[i]);
            }
        }catch (Exception e)
        {

        }
    }

    public void test101_CreatePlaceTip() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            for (int i = 0; i < 3; i++) {
                response = h.Request(server_placetip, Http.HTTP_REQUEST_METHOD.POST, req_test_placetip[i].toString());
                assertNotNull(response);

                assertEquals(0, response.getInt("status"));
                // Tip ids are numbers here, read with getInt, unlike the string ids of tours and
                // paragraphs.
                test_placetip_id[i] = response.getInt("place_tip_id");
            }
        }catch (Exception e)
        {

        }
    }

    public void test102_PlaceTip() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            JSONObject req2 = new JSONObject();
            req2.put("session_key", session_key);
            // Tips are read per place, here for place 0.
            req2.put("place_id", test_place_id[0]);
            response = h.Request(server_placetip + "Read", Http.HTTP_REQUEST_METHOD.POST, req2.toString());
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test104_DeletePlaceTip() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // Tip 2 is deleted by its own id.
            response = h.Request(server_placetip + test_placetip_id[2] + "?session_key=" + session_key, Http.HTTP_REQUEST_METHOD.DELETE, null);
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test100_InitVisitedPlace() throws Throwable
    {
        try {
            for (int i = 0; i < 3; i++) {
                req_test_vpr[i].put("session_key", session_key);
                // Marks each of the three places as visited.
                req_test_vpr[i].put("place_id", test_place_id[i]);
            }
        }catch (Exception e)
        {

        }
    }

    public void test101_CreateVisitedPlace() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            for (int i = 0; i < 3; i++) {
                // No id is kept from the answers; the delete below uses the place id instead.
                response = h.Request(server_vpr, Http.HTTP_REQUEST_METHOD.POST, req_test_vpr[i].toString());
                assertNotNull(response);

                assertEquals(0, response.getInt("status"));
            }
        }catch (Exception e)
        {

        }
    }

    public void test104_DeleteVisitedPlace() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // The visited entry is removed by place id, here place 2.
            response = h.Request(server_vpr + test_place_id[2] + "?session_key=" + session_key, Http.HTTP_REQUEST_METHOD.DELETE, null);
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    public void test110_InitWannaPlace() throws Throwable
    {
        try {
            for (int i = 0; i < 3; i++) {
                req_test_wpr[i].put("session_key", session_key);
                // Marks each of the three places as wanted.
                req_test_wpr[i].put("place_id", test_place_id[i]);
            }
        }catch (Exception e)
        {

        }
    }

    public void test111_CreateWannaPlace() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            for (int i = 0; i < 3; i++) {
                // As with visited places, only the status is checked and no id is stored.
                response = h.Request(server_wpr, Http.HTTP_REQUEST_METHOD.POST, req_test_wpr[i].toString());
                assertNotNull(response);

                assertEquals(0, response.getInt("status"));
            }
        }catch (Exception e)
        {

        }
    }

    public void test114_DeleteWannaPlace() throws Throwable
    {
        try {
            Http h = new Http();
            JSONObject response;

            // The wanted entry for place 2 is removed by place id.
            response = h.Request(server_wpr + test_place_id[2] + "?session_key=" + session_key, Http.HTTP_REQUEST_METHOD.DELETE, null);
            assertNotNull(response);

            assertEquals(0, response.getInt("status"));
        }catch (Exception e)
        {

        }
    }

    /**
     * There is no try block here, so any exception thrown by the requests propagates and fails the
     * test.
     */
    public void test120_HeadAfterPostSendsNothing() throws Throwable
    {
        Http h = new Http();
        // The continent endpoint is built from the literal path rather than a field, and gets an
        // empty JSON object as its body.
        assertEquals(0, h.Request(server + "continent.svc/Read", Http.HTTP_REQUEST_METHOD.POST, "{}").getInt("status"));
        // HEAD has no JSON answer: the POST before it must not be sent again in its place
        assertNull(h.Request(server_tour, Http.HTTP_REQUEST_METHOD.HEAD, null));
        // Both requests go through the same Http instance, which is closed only after both are
        // done.
        h.close();
    }
}
