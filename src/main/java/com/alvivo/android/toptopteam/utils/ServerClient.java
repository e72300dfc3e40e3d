/*
 * Wraps each server endpoint as a static method that packs its arguments into RequestParams and
 * posts them to a relative path through RestClient. The response goes to the caller's handler.
 * validateResponse is the shared check for a returned body: it parses the JSON into a map, and if
 * the map carries an ERROR entry or the body cannot be parsed, it shows an alert and reports
 * failure. Nothing here waits for the response or keeps state between calls.
 */
package com.alvivo.android.toptopteam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvivo.android.toptopteam.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServerClient 
{
	/**
	 * Paths are relative to RestClient's base URL.
	 */
	private static final String REGISTER_URL = "login";
	private static final String RECOVER_URL = "recoverPassw";
	private static final String LOGIN_URL = "recoverUser";
	private static final String TOKEN_URL = "saveToken";
	private static final String FACTURAR_URL = "facturar";
	private static final String SEND_NOTIF_URL = "sendNotif";
	private static final String SAVE_CHEKCIN_URL = "saveCheckIn";
	private static final String SAVE_PLACE_URL = "savePlace";
	private static final String UPDATE_PLACE_URL = "updatePlace";
	private static final String UPLOAD_PHOTO_URL = "uploadPhoto";
	
	
	/**
	 * The bitmap is compressed to JPEG at quality 60 and sent Base64-encoded in the attachment
	 * field. Base64.DEFAULT wraps its output every 76 characters, so the field contains line
	 * breaks.
	 */
	public static void UploadImg(Bitmap bitmap, String user, String photoId, AsyncHttpResponseHandler responseHandler)
	{		
		RequestParams params = new RequestParams();
		params.put("user", user);
		params.put("photoId", photoId);
		
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bao);
		byte [] ba = bao.toByteArray();
		String ba1 = Base64.encodeToString(ba, Base64.DEFAULT);
		params.put("attachment", ba1);
		
		RestClient.post(UPLOAD_PHOTO_URL, params, responseHandler);
	}
	
	
	public static void updatePlace(String id, String nombre, String contacto, AsyncHttpResponseHandler responseHandler)
	{		
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("nombre", nombre);
		params.put("contacto", contacto);
		RestClient.post(UPDATE_PLACE_URL, params, responseHandler);
	}
	
	public static void savePlace(String id, String nombre, String lat, String lon, String contacto, String company, AsyncHttpResponseHandler responseHandler)
	{		
		RequestParams params = new RequestParams();
		// With a null id the field is left out.
		if ( id != null)
		{
			params.put("id", id);
		}
		
		params.put("lat", lat);
		params.put("lon", lon);
		params.put("nombre", nombre);
		params.put("contacto", contacto);
		params.put("company", company);
		RestClient.post(SAVE_PLACE_URL, params, responseHandler);
	}
	
	public static void saveCheckIn(String user, String company, String idPlace, String comment, String tipo, ArrayList<JSONObject> images, AsyncHttpResponseHandler responseHandler)
	{		
		RequestParams params = new RequestParams();
		params.put("user", user);
		params.put("company", company);
		params.put("comment", comment);
		params.put("place", idPlace);
		params.put("tipo", tipo);
		// Images are sent as IMG1, IMG2 and so on, each carrying the entry's NAME value rather
		// than image data. An entry without NAME throws, is skipped and does not advance the
		// counter, so the numbers stay consecutive. Example: entries with, without and with NAME
		// give IMG1 and IMG2.
		if (images != null)
		{
			int index = 1;
			for (JSONObject image : images)
			{
				try
				{
					params.put("IMG"+index, image.get("NAME"));
					index++;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		RestClient.post(SAVE_CHEKCIN_URL, params, responseHandler);
	}
	
	public static void sendNotif(String msg, String user, String company, String contest, int iosPage, AsyncHttpResponseHandler responseHandler)
	{		
		RequestParams params = new RequestParams();
		params.put("msg", msg);
		params.put("user", user);
		params.put("company", company);
		params.put("iosPage", iosPage);
		// The string "0" omits the contest field. A null contest is not equal to "0", so it still
		// reaches the put call.
		if (!"0".equals(contest))
		{
			params.put("contest", contest);
		}
		RestClient.post(SEND_NOTIF_URL, params, responseHandler);
	}
	
	public static void facturar(String contest, String user, String fact, String monto, AsyncHttpResponseHandler responseHandler)
	{		
		RequestParams params = new RequestParams();
		params.put("contest", contest);
		params.put("user", user);
		params.put("factura", fact);
		params.put("monto", monto);
		RestClient.post(FACTURAR_URL, params, responseHandler);
	}
	
	public static void sendDeviceId(String user, String token, AsyncHttpResponseHandler handler)
	{
		RequestParams params = new RequestParams();
		params.put("user", user);
		// The token is sent under the deviceId field.
		params.put("deviceId", token);
		RestClient.post(TOKEN_URL, params, handler);
	}
	
	
	public static void registrar(String nombre, String cedula, String email, String company, String pin, AsyncHttpResponseHandler handler)
	{		
		RequestParams params = new RequestParams();
		params.put("nombre", nombre);
		params.put("cedula", cedula);
		params.put("email", email);
		params.put("company", company);
		params.put("pin", pin);
		RestClient.post(REGISTER_URL, params, handler);
	}
	
	public static void recoverUser(String email, String pin, AsyncHttpResponseHandler handler)
	{		
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("pin", pin);
		RestClient.post(LOGIN_URL, params, handler);
	}
	
	public static void recoverPin(String email, AsyncHttpResponseHandler handler)
	{		
		RequestParams params = new RequestParams();
		params.put("email", email);
		RestClient.post(RECOVER_URL, params, handler);
	}
	
	/**
	 * Returns true when the body parses as a JSON object with no ERROR key. An ERROR value is
	 * shown with its HTML markup removed through Html.fromHtml. Any exception, such as a null or
	 * non-JSON body or a non-string ERROR, shows the generic server error alert instead. In both
	 * failure cases the method returns false.
	 */
	public static boolean validateResponse(Context context, byte[] response)
	{
		try
    	{
    		String resStr = new String(response, "UTF-8");
    		
    		Gson gson = new Gson();
    		// The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds a
    		// HashMap<String, Object>.
    		Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
    		Map<String,Object> dictionary = gson.fromJson(resStr, type);
    		
    		if (dictionary.containsKey("ERROR"))
    		{
    			String error = (String) dictionary.get("ERROR");
    			UiUtils.showErrorAlert(context, "Error", Html.fromHtml(error).toString());
    			return false;
    		}
    	}
    	catch (Exception e)
    	{
    		UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
    		return false;
    	}
		return true;
	}
}
