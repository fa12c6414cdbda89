/*
 * Seeds a remote travel API with sample data through the Http helper. It resets test data,
 * registers three users, logs in as the third, and creates one place. It then creates ten
 * published tours, each with paragraphs spread over several days. The session key and place id
 * pass between steps in static fields because JUnit 3 makes a new instance per test method, and
 * the numbered names carry the order the steps depend on.
 */
package com.welreto.junittest;

import android.test.AndroidTestCase;
import android.util.Log;

import com.welreto.triary.rest.Http;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class GenerateTestData extends AndroidTestCase {
    /**
     * User requests go to the https base, while places, paragraphs and tours use plain http.
     */
    public String http_server = "http://www.sample-host.example/travelapi/";
    public String https_server = "https://www.sample-host.example/travelapi/";
    public String server_google_place = http_server + "GooglePlace.svc/";
    public String server_paragraph = http_server + "Paragraph.svc/";
    public String server_tour = http_server + "Tour.svc/";
    public String server_user = https_server + "User.svc/";
    public String test_hash = "test hash";

    public static String test_email_a = "testa@com.tw";
    public static String test_email_b = "testb@com.tw";
    public static String test_email_c = "testc@com.tw";
    public static String nick_a = "Nick A";
    public static String nick_b = "Nick B";
    public static String nick_c = "Nick C";

    /**
     * Filled by test11CreatePlace and test10Login, then read by tour and paragraph creation.
     */
    public static long place_id;
    public static String session_key;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }


    /**
     * Nothing is caught here, so a failed cleanup request or a nonzero status stops this test.
     */
    public void test00Cleanup( ) throws Throwable {
        Http http = new Http();
        JSONObject res = http.Request( server_user + "TestCleanup", Http.HTTP_REQUEST_METHOD.GET, null );
        assertNotNull( res );
        assertEquals( 0, res.getInt( "status" ) );
    }

    /**
     * One body object is reused for all three signups; each round overwrites the same four keys
     * before sending.
     */
    public void test01CreateUser( ) throws Throwable {
        JSONObject req = new JSONObject( );
        Http http = new Http( );

        req.put( "email", test_email_a );
        req.put( "password_hash", test_hash );
        req.put( "nick_name", nick_a );
        req.put( "is_unit_test", true );
        JSONObject res = http.Request( server_user, Http.HTTP_REQUEST_METHOD.POST, req.toString( ) );
        assertNotNull( res );
        assertEquals( 0, res.getInt( "status" ) );

        req.put( "email", test_email_b );
        req.put( "password_hash", test_hash );
        req.put( "nick_name", nick_b );
        req.put( "is_unit_test", true );
        res = http.Request( server_user, Http.HTTP_REQUEST_METHOD.POST, req.toString( ) );
        assertNotNull( res );
        assertEquals( 0, res.getInt( "status" ) );

        req.put( "email", test_email_c );
        req.put( "password_hash", test_hash );
        req.put( "nick_name", nick_c );
        req.put( "is_unit_test", true );
        res = http.Request( server_user, Http.HTTP_REQUEST_METHOD.POST, req.toString( ) );
        assertNotNull( res );
        assertEquals( 0, res.getInt( "status" ) );
    }

    /**
     * Logs in as the third user, so every place, tour and paragraph below is created under that
     * account.
     */
    public void test10Login( ) throws Throwable {
        JSONObject req = new JSONObject( );

        req.put( "email", test_email_c );
        req.put( "password_hash", test_hash );

        Http http = new Http( );
        JSONObject res = http.Request( server_user + "Login", Http.HTTP_REQUEST_METHOD.POST, req.toString( ) );

        assertNotNull( res );
        assertEquals( 0, res.getInt( "status" ) );

        session_key = res.getString( "session_key" );
    }

    /**
     * Registers a place with a fixed name and zero coordinates and keeps the returned numeric
     * place_id, which odd tours and every third paragraph attach.
     */
    public void test11CreatePlace( ) throws Throwable {
        // CreatePlace
        JSONObject req = new JSONObject( );
        JSONObject json_gp = new JSONObject( );

        json_gp.put( "place_id", "#xxxxx" );
        json_gp.put( "name", "San Diego X" );
        json_gp.put( "latitude", 0 );
        json_gp.put( "longitude", 0 );

        req.put( "session_key", session_key );
        req.put( "google_place", json_gp );
        req.put( "is_unit_test", true );

        Http http = new Http( );
        JSONObject res = http.Request( server_google_place, Http.HTTP_REQUEST_METHOD.POST, req.toString( ) );

        assertNotNull( res );
        assertEquals( 0, res.getInt( "status" ) );
        place_id = res.getLong( "place_id" );
    }

    /**
     * Creates ten tours, one per month. Calendar months are zero-based, so set(2014, i + 1, ...)
     * gives February 2014 for i = 0 and November for i = 9. Dates are formatted like 2014.02.01 to
     * 2014.02.05.
     */
    public void test20CreateTour( ) throws Throwable {

        // The same req is reused on every pass, but all four keys are overwritten each time, so
        // nothing carries over from the previous tour.
        JSONObject req = new JSONObject( );

        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy.MM.dd", Locale.US );
        for( int i = 0; i < 10; i ++ ) {
            Calendar c1 = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
            c1.set( 2014, i + 1, 1, 1, 0 );
            Calendar c2 = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
            c2.set( 2014, i + 1, 5, 1, 0 );

            req.put( "session_key", session_key );
            req.put( "title", "San Diego X Tour#" + i );
            req.put( "start_date", sdf.format( c1.getTime( ) ) );
            req.put( "end_date", sdf.format( c2.getTime( ) ) );
            Thread.sleep( 1000 );
            Http http = new Http( );
            JSONObject res = http.Request( server_tour, Http.HTTP_REQUEST_METHOD.POST, req.toString( ) );

            assertNotNull( res );
            assertEquals( 0, res.getInt( "status" ) );

            // The returned id must be positive; it is also appended to the tour URL for the update
            // below.
            long tour_id = res.getLong( "tour_id" );
            assertTrue(tour_id > 0);

            // Update tour
            JSONObject req2 = new JSONObject( );
            req2.put( "session_key", session_key );
            // Even tours get one cover photo only; odd tours get another cover photo plus the
            // place created earlier.
            if( i%2 == 0 ) {
                req2.put( "cover_photo", "http://p1.pichost.me/640/42/1657715.jpg" );
            }
            else {
                req2.put( "cover_photo", "http://p1.pichost.me/i/67/1917254.jpg" );
                req2.put( "place_id", place_id );
            }
            JSONObject res2 = http.Request( server_tour + tour_id, Http.HTTP_REQUEST_METHOD.PUT, req2.toString( ) );
            assertNotNull( res2 );
            assertEquals( 0, res2.getInt( "status" ) );

            // Request to publish
            JSONObject req3 = new JSONObject( );
            // After the update the tour is published by id, and then its paragraphs are created
            // from the same start and end calendars.
            req3.put( "session_key", session_key );
            req3.put( "tour_id", tour_id );
            JSONObject res3 = http.Request( server_tour + "Publish", Http.HTTP_REQUEST_METHOD.POST, req3.toString( ) );
            assertNotNull( res3 );
            assertEquals( 0, res3.getInt( "status" ) );

            // Create paragraphs
            createParagraphs( tour_id, c1, c2 );
        }

    }

    /**
     * Creates three paragraphs per day for a tour, walking one day at a time from start while end
     * is still after the current day.
     */
    private void createParagraphs( long tour_id, Calendar start, Calendar end ) throws Throwable {
        JSONObject req = new JSONObject( );
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy.MM.dd HH:mm:ss", Locale.US );

        Http http = new Http( );
        Calendar day = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
        // Copies start's date, hour and minute into a new calendar. The seconds and milliseconds
        // stay from getInstance(), so whether the day equal to end's date is reached also depends
        // on them.
        day.set( start.get( Calendar.YEAR ), start.get( Calendar.MONTH ), start.get( Calendar.DAY_OF_MONTH ), start.get( Calendar.HOUR_OF_DAY ), start.get( Calendar.MINUTE ) );
        do {
            Log.i( "createParagraphs", "day = " + day.getTime( ).toString( ) );

            for( int p = 1; p <= 3; p++ ) {
                // c refers to the same object as day, so each add moves day itself. Starting from
                // 01:00, a day's three paragraphs get 02:00, 03:00 and 04:00.
                Calendar c = day;
                c.add(Calendar.HOUR_OF_DAY, 1);
                req.put( "session_key", session_key );
                req.put( "tour_id", tour_id );
                req.put( "ts", sdf.format( c.getTime( ) ) );

                // req is shared across all iterations, so removing keys in the other branches
                // keeps one paragraph's fields out of the next request. Paragraph 1 carries photo
                // URLs, paragraph 2 a short comment, and paragraph 3 a multi-line comment plus the
                // place id.
                if( p == 1 ) req.put( "photo_urls", "http://hd.wallpaperswide.com/thumbs/landscape_2-t2.jpg;http://p1.pichost.me/i/33/1566091.jpg" );
                else req.remove( "photo_urls" );

                if( p == 2 ) req.put( "comment", "test comment" );
                else req.remove( "comment" );

                if( p == 3 ) {
                    req.put( "comment", "many\nline\ncomment\n\nvery\nlong\n\nhihi\nhi\nhi" );
                    req.put( "place_id", place_id );
                }
                else req.remove( "place_id" );

                JSONObject res = http.Request( server_paragraph, Http.HTTP_REQUEST_METHOD.POST, req.toString( ) );
                assertNotNull( res );
                assertEquals( 0, res.getInt( "status" ) );
                assertTrue( res.getLong( "paragraph_id" ) > 0 );
            }

            // Resets the hour to 01:00 before moving to the next day, undoing the three hours
            // added above. For a tour from Feb 1 to Feb 5 this gives paragraphs on Feb 1 through
            // Feb 4, and on the 5th only if end's leftover seconds are later.
            day.set( Calendar.HOUR_OF_DAY, 1 );
            day.add( Calendar.DAY_OF_MONTH, 1 );
        } while( end.after( day ) );
    }
}
