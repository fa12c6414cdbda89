/*
 * Uploads a tour photo in two steps. initiateDirectUpload asks the upload service for a signed
 * form, then DirectUpload posts the photo with those form fields as a multipart request and
 * returns the stored file's URL. The caller must pass the first call's reply to the second. Both
 * return null when any step throws, and one shared instance holds the service URL.
 */
package com.welreto.triary.webctl;

import android.content.Context;
import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;
import ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClientBuilder;

import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.rest.Http;
import com.welreto.triary.util.Utility;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONObject;

public class UploadManager {

	private static final String LOG_TAG = "UploadManager";
	private static volatile UploadManager mInstance = null;
	private Context mContext = null;
	private String server;

	private UploadManager(Context context) {
		mContext = context;
		server = SettingsPreference.getInstance(mContext).getWebServiceSite()
				+ "travelapi/Upload.svc/";
	}

	/**
	 * Double-checked locking. The volatile field lets the unlocked first check see a fully built
	 * instance, and the second check inside the lock stops two threads from both creating one.
	 */
	public static UploadManager getInstance(Context context) {
		if (mInstance == null) {
			synchronized (UploadManager.class) {
				if (mInstance == null) {
					mInstance = new UploadManager(context);
				}
			}
		}
		return mInstance;
	}

	public JSONObject initiateDirectUpload(TourObj tourObj, PhotoObj photoObj) {
		JSONObject req = new JSONObject();
		JSONObject res = null;

		try {

			req.put("session_key",
					SettingsPreference.getInstance(mContext).getSessionKey());
			req.put("tour_id", tourObj.id);
			String fileExtension = "jpg";
			// The extension is the text after the last dot. It defaults to jpg when there is no
			// dot or the dot is the first character; for example, /photos/a.png gives png.
			int index = photoObj.path.lastIndexOf('.');
			if (index > 0) {
				fileExtension = photoObj.path.substring(index + 1);
			}
			req.put("file_ext", fileExtension);

			Http http = new Http();
			res = http.Request(server + "InitiateDirectUpload",
					Http.HTTP_REQUEST_METHOD.POST, req.toString());
			http.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}

		return res;
	}

	public String DirectUpload(JSONObject direct_upload_init_res,
			TourObj tourObj, PhotoObj photoObj, boolean bThumbnail) {

		String filePath = photoObj.path;
		String url = null;
		try {
			// Reads the signed fields from form.fields of the initiate reply; any missing field
			// throws, and the method returns null.
			JSONObject form = direct_upload_init_res.getJSONObject("form");
			JSONObject fields = form.getJSONObject("fields");

			CloseableHttpClient httpClient = HttpClientBuilder.create()
					.build();
			HttpPost httpPost = new HttpPost(
					"https://uploads.example/");

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.addTextBody("key", fields.getString("key"));
			builder.addTextBody("acl", fields.getString("acl"));
			builder.addTextBody("X-Amz-Credential",
					fields.getString("X-Amz-Credential"));
			builder.addTextBody("X-Amz-Algorithm",
					fields.getString("X-Amz-Algorithm"));
			builder.addTextBody("X-Amz-Date", fields.getString("X-Amz-Date"));
			builder.addTextBody("Policy", fields.getString("Policy"));
			builder.addTextBody("X-Amz-Signature",
					fields.getString("X-Amz-Signature"));
			builder.addTextBody("success_action_status",
					fields.getString("success_action_status"));
			builder.addTextBody("x-amz-meta-uuid",
					fields.getString("x-amz-meta-uuid"));
			builder.addTextBody("Content-Type",
					fields.getString("Content-Type"));
			// With bThumbnail, uploads the compressed bytes from Utility instead of the original
			// file. Both branches use the signed Content-Type and the photo name as the filename.
			if (bThumbnail) {
				byte[] bm = Utility.imageFileCompressBitmap(mContext, filePath);
				builder.addBinaryBody("file", bm,
						ContentType.create(fields.getString("Content-Type")),
						photoObj.name);
			} else {
				builder.addBinaryBody("file", new File(filePath),
						ContentType.create(fields.getString("Content-Type")),
						photoObj.name);
			}
			HttpEntity entity = builder.build();
			httpPost.setEntity(entity);

			HttpResponse http_res = httpClient.execute(httpPost);

			int status_code = http_res.getStatusLine().getStatusCode();
			// Integer division accepts any 2xx code: 201/100 is 2, while 302 gives 3. The URL
			// comes from the URL-decoded Location header; without that header, null is returned.
			if (status_code / 100 == 2) {
				Header h = http_res.getFirstHeader("Location");
				if (h != null) {
					url = URLDecoder.decode(h.getValue(), "UTF-8");
				}
			}

			httpClient.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return url;
	}

}
