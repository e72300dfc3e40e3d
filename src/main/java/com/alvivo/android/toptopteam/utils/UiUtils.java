/*
 * Static helpers shared by the activities: image fix-ups (EXIF rotation, halving, width-based
 * scaling and a centre crop), custom action bar setup, size conversions and dialogs. Image loading
 * goes through an ImageCache. loadImageUrl shows a cached bitmap at once. Otherwise it records the
 * URL on the target view, shows its progress bar and starts a DownloadImageTask, which fetches the
 * image off the UI thread, stores it in the cache and, back on the UI thread, draws it only if the
 * view's URL still matches. setActionBar must run first, since it inflates the bar view and hides
 * its three buttons; the set*ActionBar helpers each reveal one button on that view and wire its
 * click.
 */
package com.alvivo.android.toptopteam.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.alvivo.android.toptopteam.NotifsHistoryActivity;
import com.alvivo.android.toptopteam.R;
import com.alvivo.android.toptopteam.SettingsActivity;
import com.alvivo.android.toptopteam.ui.UrlImage;
import com.alvivo.android.toptopteam.ui.UrlImageView;

import java.net.URL;

@SuppressWarnings("deprecation")
public class UiUtils 
{
	/**
	 * Reads the EXIF orientation from filePath, rotates the bitmap upright to match, then halves
	 * both sides; e.g. a 4000x3000 bitmap tagged ROTATE_90 becomes 3000x4000, then 1500x2000.
	 * Throws if the file's EXIF cannot be read.
	 */
	public static Bitmap prepareImage(Context context, Bitmap bitmap, String filePath) throws Exception {
		ExifInterface exif = new ExifInterface(filePath);

		// The default 0 and any orientation other than the three rotations fall through the
		// switch, leaving the bitmap unrotated before the halving.
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

		// Sizes are taken before the switch because rotateImage copies that region from the
		// unrotated source bitmap.
		int bitmapW = bitmap.getWidth();
		int bitmapH = bitmap.getHeight();
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			bitmap = rotateImage(bitmap, 90, bitmapW, bitmapH);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			bitmap = rotateImage(bitmap, 180, bitmapW, bitmapH);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			bitmap = rotateImage(bitmap, 270, bitmapW, bitmapH);
			break;
		}
		// resize
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, false);
	}

	/**
	 * Copies the w x h region at the origin through a rotation of degree, with filtering on;
	 * passing the full size keeps the whole image, and width and height swap for 90 and 270.
	 */
	public static Bitmap rotateImage(Bitmap bitmap, float degree, int w, int h) {
		Matrix mtx = new Matrix();
		mtx.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
	}
	
	/** Establece la action_bar en el actionbar
	 * @return La vista inflada de la action bar */
	public static View setActionBar(ActionBar bar, LayoutInflater inflater, boolean requiresLogo, Context context) {

		// Title, logo, home and up are all turned off so that only the custom view is shown.
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayUseLogoEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView(inflater.inflate(R.layout.action_bar, null));

		// All three buttons start hidden; callers reveal the ones they need with the set*ActionBar
		// helpers below.
		View view = bar.getCustomView();
		(view.findViewById(R.id.notifsButton)).setVisibility(View.INVISIBLE);
		(view.findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
		(view.findViewById(R.id.settingsButton)).setVisibility(View.INVISIBLE);

		return view;
	}

	/**
	 * Width is a quarter of the screen width minus dpToPx(40), and height is 80% of that; e.g. a
	 * 1080px screen with dpToPx(40)=80 gives 190x152. RelativeLayout params replace the old ones,
	 * so the button's parent is expected to be a RelativeLayout.
	 */
	public static void setButtonSize(Activity activity, Button button) {
		int width = (getScreenWidth(activity) / 4) - UiUtils.dpToPx(activity, 40) ;
		double height = width * 0.8;

		RelativeLayout.LayoutParams buttonParam;
		buttonParam = new RelativeLayout.LayoutParams(width, (int) height);
		button.setLayoutParams(buttonParam);
	}



	/**
	 * Reveals the settings button on the view returned by setActionBar and opens SettingsActivity
	 * when it is clicked.
	 */
	public static void setSettingsActionBar(View view, final Activity context) {
		Button button = (Button) (view.findViewById(R.id.settingsButton));
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Abrir activity settings
				Intent i = new Intent(context, SettingsActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
	}

	/**
	 * Clicking finishes the given activity, returning to whatever is below it in the back stack.
	 */
	public static void setBackActionBar(View view, final Activity context) {
		Button button = (Button) (view.findViewById(R.id.backButton));
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.finish();
			}
		});
	}

	/**
	 * Same pattern as setSettingsActionBar but opens NotifsHistoryActivity; the button is returned
	 * so callers can change it further.
	 */
	public static Button setNotifsActionBar(View view, final Activity context) {
		Button button = (Button) (view.findViewById(R.id.notifsButton)); 
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Abrir notifs
				Intent i = new Intent(context, NotifsHistoryActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
		return button;
	}

	/**
	 * Converts a dp value to pixels with TypedValue and the display's density scale, truncating
	 * the fraction; e.g. 10 dp at density 2.0 gives 20 px.
	 */
	public static int toDP(Context context, int dp) {
		Resources r = context.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	/**
	 * Scales by the screen's measured horizontal dpi divided by 160, then rounds; e.g. 40 dp with
	 * xdpi 320 gives 80 px.
	 */
	public static int dpToPx(Activity context, int dp) {
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		return Math.round(dp*(metrics.xdpi/DisplayMetrics.DENSITY_DEFAULT));  
	}

	public static int getScreenWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	/**
	 * Sets the view to the full screen width and a height that keeps the imageW:imageH ratio; e.g.
	 * a 400x300 source on a 1080px screen gives 1080x810. Integer division truncates, imageW must
	 * be non-zero, and the view must already have layout params.
	 */
	public static void setImageHeight(Activity activity, ImageView image, int imageW, int imageH) {
		int width = getScreenWidth(activity);
		int height = (imageH*width)/imageW;

		ViewGroup.LayoutParams pImageGroup = image.getLayoutParams();
		pImageGroup.width = width;
		pImageGroup.height = height;
		image.setLayoutParams(pImageGroup);
	}

	/**
	 * Same as the overload above, but uses a caller-given width instead of the screen width.
	 */
	public static void setImageHeight(ImageView image, int imageW, int imageH, int width) {
		int height = (imageH*width)/imageW;

		ViewGroup.LayoutParams pImageGroup = image.getLayoutParams();
		pImageGroup.width = width;
		pImageGroup.height = height;
		image.setLayoutParams(pImageGroup);
	}

	/**
	 * The URL is stored on the view before the download starts, so the task can later tell whether
	 * the view has since been given another image.
	 */
	public static void loadImageUrl(ImageCache cache, UrlImage v, String url) {		
		Bitmap image = cache.getImage(url);
		if(image != null) {
			v.setImageBitmap(image);
			v.hideProgressBar();
		} else {
			v.setUrl(url);
			v.showProgressBar();
			new DownloadImageTask(v, cache).execute(url);
		}
	}
	
	/**
	 * Sized variant that scales to width and then crops the centre to height, on both the cached
	 * and the downloaded path. The cache keeps the unscaled bitmap, so every call redoes the
	 * resize and the cut.
	 */
	public static void loadImageUrl(ImageCache cache, UrlImage v, String url, int width, int height) {		
		Bitmap image = cache.getImage(url);
		if(image != null) {
			v.setImageBitmap(cut(resize(image,width), height));
			v.hideProgressBar();
		} else {
			v.setUrl(url);
			v.showProgressBar();
			new DownloadImageTask(v, cache, true, width, height).execute(url);
		}
	}

	/**
	 * Prefetch only: the task has no view, so it fills the cache and draws nothing. It is skipped
	 * when the URL is already cached.
	 */
	public static void loadImageUrlToCache(ImageCache cache, String url) {
		if(!cache.hasImage(url)) new DownloadImageTask(cache).execute(url);
	}

	/**
	 * Fetches one URL on a background thread and decodes it to a bitmap. When fileName is set, the
	 * result goes to saveBitmap; otherwise it is added to the cache under the URL. A null bmImage
	 * means the task draws nothing.
	 */
	private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		ImageCache imageCache;
		UrlImage bmImage;
		String fileName;
		String url;
		boolean cut;
		int width;
		int height;

		public DownloadImageTask(ImageCache cache, String fileName) {
			this(cache);
			this.fileName = fileName;
		}

		public DownloadImageTask(ImageCache cache) {
			this(null,cache);
		}

		public DownloadImageTask(UrlImage bmImage, ImageCache cache) {
			this(bmImage, cache, false, 0, 0);
		}

		public DownloadImageTask(UrlImage bmImage, ImageCache cache, boolean _cut, int _width, int _height) {
			imageCache = cache;
			this.bmImage = bmImage;
			cut = _cut;
			width = _width;
			height = _height;
		}

		protected Bitmap doInBackground(String... urls) {
			// Only the first URL is used. It is kept in a field so that onPostExecute can compare
			// it with the view's current URL.
			url = urls[0];
			Bitmap mIcon11 = null;
			// A failure while opening or decoding is logged, and the bitmap stays null.
			try {
				java.io.InputStream in = new URL(url).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}

			// This runs on the background thread, so the cache writes happen off the UI thread.
			if(fileName != null) {
				imageCache.saveBitmap(mIcon11, fileName);	
			} else imageCache.addImage(mIcon11, url);
			return mIcon11;
		}

		protected void onPostExecute(Bitmap result) { 
			// Prefetch tasks have no view and stop here.
			if(bmImage == null) return;
			// Skips the update when the view now holds another URL, so a reused view does not show
			// an old image.
			if(bmImage.getUrl() == url) {
				// A sized load shows the download scaled and cropped as the cached path does.
				bmImage.setImageBitmap(cut && result != null ? cut(resize(result, width), height) : result);
				bmImage.hideProgressBar();
			}
		}
	}

	/**
	 * Shows a cancelable dialog with an OK button around the banner layout. The banner image loads
	 * through loadImageUrl, so it can appear after the dialog is already on screen.
	 */
	public static void showBannerDialog(Activity activity, String url, ImageCache cache, LayoutInflater inflater) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setCancelable(true)
				.setNeutralButton(R.string.ok_label, null)
				.create();
		View bannerView = inflater.inflate(R.layout.banner_dialog, null);
		UrlImageView bannerImage = (UrlImageView) bannerView.findViewById(R.id.bannerImage);
		UiUtils.loadImageUrl(cache, bannerImage, url);
		dialog.setView(bannerView);
		dialog.show();
	}

	//Se muestra un mensaje con información sencilla.
	public static void showInfoDialog(Context context, int title, int message){
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(true)
		.setNeutralButton(R.string.ok_label, null)
		.show();
	}	

	//Se muestra un mensaje con información sencilla.
	public static void showInfoDialog(Context context, String title, String message){
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(true)
		.setNeutralButton(R.string.ok_label, null)
		.show();
	}	


	//Se muestra un mensaje con avisos
	public static void showErrorAlert(Context context, String title, String message){
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(true)
		.setNeutralButton(R.string.ok_label,null)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}	

	//Se muestra un mensaje con avisos
	public static void showErrorAlert(Context context, int title, int message){
		// Resolves both string resources and then calls the String overload.
		showErrorAlert(context, context.getResources().getString(title), context.getResources().getString(message));
	}	

	// Show sending data dialog
	public static ProgressDialog showSendingDataDialog(Context context) {
		// The caller owns the returned dialog and has to dismiss it when the sending finishes.
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(context.getResources().getString(R.string.sending_data_title));
		dialog.setMessage(context.getResources().getString(R.string.sending_data_msg));
		dialog.show();
		return dialog;
	}

	// Resize bitmap to width
	public static Bitmap resize(Bitmap src, int width) {
		// Keeps the aspect ratio with unfiltered scaling; e.g. 800x600 resized to width 400 gives
		// 400x300.
		int w = src.getWidth();
		int h = src.getHeight();
		int height = (h*width)/w;
		return Bitmap.createScaledBitmap(src, width, height, false);
	}

	// Cut bitmap to height on center
	public static Bitmap cut(Bitmap src, int height) {
		// Takes a full-width strip of the given height, centred vertically; e.g. height 300 from a
		// 500-high bitmap starts at top 100. height must not exceed the bitmap's height, or
		// createBitmap throws.
		int h = src.getHeight();
		int top = (h-height)/2;
		return Bitmap.createBitmap(src,0,top,src.getWidth(),height);
	}
	
	/**
	 * Shows the page at url inside a dialog, with a progress bar that stays visible until the page
	 * finishes loading.
	 */
	public static void showPolicyWithUrl(String url, final Activity activity) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.alert_dialog_terms, null);
		WebView webView =(WebView) view.findViewById(R.id.termsWebView);
		final ProgressBar termsBar = (ProgressBar) view.findViewById(R.id.termsProgress);
		termsBar.setVisibility(View.VISIBLE);
		
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url1) {
		         super.onPageFinished(view, url1);
		         // Hides the bar when the WebView reports the page as finished.
		         termsBar.setVisibility(View.GONE);
			}
		});
		
		new AlertDialog.Builder(activity)
        .setPositiveButton(activity.getString(R.string.ok_label), null)
        .setView(view)
        .create().show();
	}

}
