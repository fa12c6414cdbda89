/*
 * Integration test that drives a remote travel API through the Http helper. It registers a fresh
 * user, logs in, creates three tours, and asks the upload service to start a direct upload for the
 * first tour. It then posts a local photo as a multipart form to the storage endpoint, using the
 * form fields the service returned. State passes between tests only through static fields, because
 * JUnit 3 builds a new test-case instance for every test method. The numbered method names carry
 * the order the steps depend on: email before signup, session key before tour requests, upload
 * reply before the form post.
 */
package com.welreto.junittest;

import android.os.Environment;
import android.test.AndroidTestCase;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClientBuilder;

import com.welreto.triary.rest.Http;

import java.io.File;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Calendar;

import org.json.JSONObject;

public class DirectUpload extends AndroidTestCase {
    public static String server = "node.sample-host.example";
    public static String server_tour = "http://" + server + "/travelapi/Tour.svc/";
    public static String server_upload = "http://" + server + "/travelapi/Upload.svc/";
    public static String server_user = "http://" + server + "/travelapi/User.svc/";

    public static String test_user_hash = "this is test hash";
    public static String test_user_name = "Test Person";
    public static String test_user_email;
    public static String test_tour_title = "test tour #";
    public static String test_tour_summary = "my summary";
    public static int test_tour_access_level = 1;
    /**
     * Three request bodies, one per test tour, filled by generateTestTour and sent in index order
     * by test010_CreateTour; test_tour_id keeps each returned id at the matching index.
     */
    public static JSONObject[] req_test_tour = {new JSONObject(), new JSONObject(), new JSONObject()};
    public static String[] test_tour_id = {null, null, null};
    public static JSONObject[] req_test_update_tour = {new JSONObject(), new JSONObject(), new JSONObject()};
    public static JSONObject[] req_test_delete_tour = {new JSONObject(), new JSONObject(), new JSONObject()};

    /**
     * Set by test002Login and copied into every tour and upload request body.
     */
    public static String session_key;
    public static String my_uid;

    /**
     * Starts as an empty JSONObject and is replaced by the InitiateDirectUpload reply, whose
     * form.fields object test031DirectUpload reads.
     */
    public static JSONObject direct_upload_init_res = new JSONObject();

    /**
     * Builds a per-run email by hashing the current time's Date.toString() text with MD5 and
     * hex-encoding the digest; that text has one-second resolution, so runs in different seconds
     * get different addresses.
     */
    private void generateTestUser(){
        Calendar cal = Calendar.getInstance();
        String now = cal.getTime().toString();
        byte[] salt = now.getBytes();
        // Any exception here leaves test_user_email unchanged, which is null on a fresh run.
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(salt);
            byte byteHash[] = md5.digest();

            //convert the byte to hex format
            StringBuffer sb = new StringBuffer();
            for (byte b : byteHash) {
                // %02x prints each signed byte as two lowercase hex digits, so the 16-byte digest
                // becomes 32 characters and the email reads test, then 32 hex digits, then
                // @test.com.
                sb.append(String.format("%02x", b));
            }
            test_user_email = "test" + sb.toString() + "@test.com";
        } catch (Exception e) {

        }
    }

    /**
     * Reads session_key at call time, so it has to run after test002Login for the bodies to carry
     * the logged-in session. Tour 0 gets every field, tour 1 omits the dates, and tour 2 sends
     * only its access level; the levels are 1, 2 and 3.
     */
    private void generateTestTour(){
        try {
            req_test_tour[0].put("session_key", session_key);
            req_test_tour[0].put("title", test_tour_title + "0");
            req_test_tour[0].put("start_date", "2016.01.01");
            req_test_tour[0].put("end_date", "2016.01.20");
            req_test_tour[0].put("summary", test_tour_summary);
            req_test_tour[0].put("access_level", 1);

            req_test_tour[1].put("session_key", session_key);
            req_test_tour[1].put("title", test_tour_title + "0");
            req_test_tour[1].put("summary", test_tour_summary);
            req_test_tour[1].put("access_level", 2);

            req_test_tour[2].put("session_key", session_key);
            req_test_tour[2].put("access_level", 3);

            // Each update body changes a different field: title and start date, summary, or access
            // level.
            req_test_update_tour[0].put("session_key", session_key);
            req_test_update_tour[0].put("title", "udated:" + test_tour_title);
            req_test_update_tour[0].put("start_date", "2016.01.10");
            
            req_test_update_tour[1].put("session_key", session_key);
            req_test_update_tour[1].put("summary", "updated:" + test_tour_summary);
            
            req_test_update_tour[2].put("session_key", session_key);
            req_test_update_tour[2].put("access_level", 4);
            
            req_test_delete_tour[0].put("session_key", session_key);
            req_test_delete_tour[1].put("session_key", session_key);
            req_test_delete_tour[2].put("session_key", session_key);
        }catch (Exception e){

        }
    }

    /**
     * Only Exception is caught, so network or JSON errors are ignored, while an assertion failure,
     * being an Error, still fails the test.
     */
    public void test000Cleanup() throws Throwable {
        try {
            Http http = new Http();
            JSONObject res = http.Request(server_user + "TestCleanup", Http.HTTP_REQUEST_METHOD.GET, null);
            assertNotNull(res);
            assertEquals(0, res.getInt("status"));
        } catch (Exception e) {

        }
    }

    /**
     * Must run before test002CreateUser, which sends the generated email.
     */
    public void test001Init(){
        generateTestUser();
    }

    /**
     * Besides the credentials the body carries is_unit_test true, and a reply status of 0 is
     * treated as success.
     */
    public void test002CreateUser() throws Throwable {
        JSONObject req = new JSONObject();

        try {
            req.put("email", test_user_email);
            req.put("password_hash", test_user_hash);
            req.put("nick_name", test_user_name);
            req.put("is_unit_test", true);

            Http http = new Http();
            JSONObject res = http.Request(server_user, Http.HTTP_REQUEST_METHOD.POST, req.toString());

            assertNotNull(res);
            assertEquals(0, res.getInt("status"));
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Logs in with the same email and hash used at signup. Comparing with the text null catches a
     * reply whose session_key is JSON null, which org.json's getString returns as that string.
     */
    public void test002Login() throws Throwable {
        JSONObject req = new JSONObject();

        try {
            req.put("email", test_user_email);
            req.put("password_hash", test_user_hash);

            Http http = new Http();
            JSONObject res = http.Request(server_user + "Login", Http.HTTP_REQUEST_METHOD.POST, req.toString());

            assertNotNull(res);
            assertEquals(0, res.getInt("status"));

            session_key = res.getString("session_key");
            assertFalse(session_key.equals("null"));
        } catch (Exception e) {
            throw e;
        }
    }

    public void test003InitTestTours() throws Throwable {
        generateTestTour();
    }

    /**
     * Creates the three tours in index order, storing each returned tour_id at the same index so
     * the upload test can use tour 0.
     */
    public void test010_CreateTour() throws Throwable {
        try {
            Http http = new Http();

            for( int i = 0; i < 3; i++ ) {
                JSONObject res = http.Request(server_tour, Http.HTTP_REQUEST_METHOD.POST, req_test_tour[i].toString());
                assertNotNull(res);
                assertEquals(0, res.getInt("status"));
                test_tour_id[i] = res.getString("tour_id");
                assertTrue(test_tour_id[i] != null);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Asks the upload service to start a jpg upload for the first tour and keeps the whole reply,
     * since its form.fields object holds the values the next test posts.
     */
    public void test030InitUpload() throws Throwable {
        JSONObject req = new JSONObject();

        try {
            req.put("session_key", session_key);
            req.put("tour_id", test_tour_id[0]);
            req.put("file_ext", "jpg");

            Http http = new Http();
            direct_upload_init_res = http.Request(server_upload + "InitiateDirectUpload", Http.HTTP_REQUEST_METHOD.POST, req.toString());
            http.close();

            assertNotNull(direct_upload_init_res) ;
            assertEquals(0, direct_upload_init_res.getInt("status"));
        } catch (Exception e) {
            throw e;
        }
    }

    public void test031DirectUpload() throws Throwable {
        // The photo is read from the root of external storage, so the device or emulator needs
        // that file in place.
        String testFilePath = Environment.getExternalStorageDirectory().getPath() + "/tpi_sample_photo.jpg";
        // If test030InitUpload has not stored a reply, the field still holds the empty initial
        // object and getJSONObject throws JSONException.
        JSONObject fields = direct_upload_init_res.getJSONObject("form").getJSONObject("fields");

        // build objects
        final CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost httpPost = new HttpPost("http://sample-bucket.example/");

        // add fields
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Each text part copies the returned field of the same name unchanged; getString throws if
        // the reply lacks any of them.
        builder.addTextBody("key", fields.getString("key"));
        builder.addTextBody("acl", fields.getString("acl"));
        builder.addTextBody("X-Amz-Credential", fields.getString("X-Amz-Credential"));
        builder.addTextBody("X-Amz-Algorithm", fields.getString("X-Amz-Algorithm"));
        builder.addTextBody("X-Amz-Date", fields.getString("X-Amz-Date"));
        builder.addTextBody("Policy", fields.getString("Policy"));
        builder.addTextBody("X-Amz-Signature", fields.getString("X-Amz-Signature"));
        builder.addTextBody("success_action_status", fields.getString("success_action_status"));
        builder.addTextBody("x-amz-meta-uuid", fields.getString("x-amz-meta-uuid"));
        builder.addTextBody("Content-Type", fields.getString("Content-Type"));

        // add files
        builder.addBinaryBody("file",
                new File(testFilePath),
                ContentType.create(fields.getString("Content-Type")),
                "tpi_sample_photo.jpg");
        // The file part comes after every text field, and the returned Content-Type serves both as
        // a form field and as the file part's MIME type.
        httpPost.setEntity(builder.build());

        // execute the post
        HttpResponse http_res = httpClient.execute(httpPost);

        // get result
        int status_code = http_res.getStatusLine().getStatusCode();
        String url = null;
        // Any 2xx status passes, since integer division maps 201 to 2 and 302 to 3. With a non-2xx
        // status or no Location header, url stays null and the assertion below fails.
        if(status_code/100 == 2) {
            Header h = http_res.getFirstHeader("Location");
            if(h != null)
                url = URLDecoder.decode(h.getValue(), "UTF-8");

        }

        assertNotNull(url);
        assertFalse( url.isEmpty() );

        httpClient.close();
    }
}
