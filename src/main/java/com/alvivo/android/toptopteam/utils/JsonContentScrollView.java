/*
 * Builds a vertical LinearLayout inside a given ScrollView and fills it with views described by
 * JSON. One mode renders a JSONArray of typed entries (titles, subtitles, text and images).
 * Another shows local bitmaps held in JSONObjects, each with a delete button that removes the
 * entry and redraws the list. A third shows images loaded by URL through the shared ImageCache.
 * Each load method clears the layout first, so calls replace content rather than append to it.
 * setColor and setHasPadding affect only views added afterwards.
 */
package com.alvivo.android.toptopteam.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvivo.android.toptopteam.CheckInActivity;
import com.alvivo.android.toptopteam.R;
import com.alvivo.android.toptopteam.ui.TouchImageView;
import com.alvivo.android.toptopteam.ui.UrlImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonContentScrollView
{
	private static final String SUBTITULO = "SUBTITULO";
	private static final String IMAGEN = "IMAGEN";
	private static final String TEXTO = "TEXTO";
	private static final String TITULO = "TITULO";
	private Activity context;
	private ImageCache cache;
	private LinearLayout layout;
	/**
	 * Read by loadContent to decide whether content images get 10-unit vertical margins.
	 */
	private boolean hasPadding = true;
	private int hMargin;
	private int color;
	/**
	 * The list last passed to loadImages(ArrayList, ...). Delete buttons remove entries from it by
	 * position.
	 */
	private ArrayList<JSONObject> data;

	public JsonContentScrollView (Activity context, ScrollView scrollView, ImageCache cache)
	{
		this.color = Color.BLACK;
		this.context = context;
		this.cache = cache;
		this.hMargin = UiUtils.toDP(context, 10);
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// A ScrollView takes a single direct child, so each scroll view gets one instance of this
		// class.
		scrollView.addView(layout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void setHasPadding(boolean hasPadding) 
	{
		this.hasPadding = hasPadding;
	}
	
	public void setColor(int color) 
	{
		this.color = color;
	}
	
	/**
	 * Each entry needs a TIPO string. TITULO, SUBTITULO and TEXTO also read CONTENIDO, and IMAGEN
	 * passes the whole entry to addImage. Unknown types are skipped. The try wraps the whole loop,
	 * so a malformed entry stops rendering of itself and every later entry, while earlier views
	 * stay in place.
	 */
	public void loadContent(JSONArray array)
	{
		layout.removeAllViews();
		try
		{
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject data = array.getJSONObject(i);
				String type = data.getString("TIPO");
				if (TITULO.equals(type))
				{
					addTitle(data.getString("CONTENIDO"));
				}
				else if (SUBTITULO.equals(type))
				{
					addSubtitle(data.getString("CONTENIDO"));
				}
				else if (IMAGEN.equals(type))
				{
					addImage(data, hasPadding);
				}
				else if (TEXTO.equals(type))
				{
					addText(data.getString("CONTENIDO"));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void loadImages(ArrayList<JSONObject> images, final CheckInActivity activity)
	{
		this.data = images;
		layout.removeAllViews();
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		try
		{
			// index counts every entry, including those without IMG, so it matches the entry's
			// position in images for the delete button.
			int index = 0;
			for (final JSONObject data : images)
			{
				if (data.has("IMG"))
				{
					// The IMG value must already be a Bitmap object, since it is cast directly.
					addImage((Bitmap)data.get("IMG"), index, activity);
				}
				index++;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void loadImages(JSONArray array)
	{
		layout.removeAllViews();
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		try
		{
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject data = array.getJSONObject(i);
				if (data.has("IMAGE"))
				{
					addImage(data.getString("IMAGE"));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	
	public void addTitle(String title)
	{	
		addTextLabel(title, Typeface.BOLD, 16, 10, false);
	}
	
	public void addSubtitle(String subtitle)
	{	
		addTextLabel(subtitle, Typeface.BOLD, 12, 10, false);
	}
	
	public void addDate(String date)
	{	
		addTextLabel(date, Typeface.ITALIC, 12, 5, true);
	}
	
	public void addText(String text)
	{	
		addTextLabel(text, Typeface.NORMAL, 12, 5, false);
	}
	
	public void addImage(String url) 
	{
		// A 50-unit spinner is placed above the image view and handed to it through
		// setProgressBar.
		ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(UiUtils.dpToPx(context,50), UiUtils.dpToPx(context,50));
		layout.addView(bar, params);
		
		UrlImageView imgView = new UrlImageView(context, null);
		imgView.setProgressBar(bar);
		imgView.setScaleType(ScaleType.FIT_XY);
		int margin = UiUtils.toDP(context, 10);
		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, margin, 0, margin);
		layout.addView(imgView, params);
		
		try 
		{
			UiUtils.loadImageUrl(cache, imgView, url);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the bitmap at full width, with its height set from the bitmap's own width and height,
	 * followed by a delete button. Pressing the button removes entry index from data, passes the
	 * list to activity.resetImages, then rebuilds the whole view so each remaining button gets its
	 * new position. Example: with three entries, deleting index 0 leaves two, which are redrawn as
	 * indexes 0 and 1.
	 */
	public void addImage(Bitmap bitmap, final int index, final CheckInActivity activity) 
	{	
		ImageView imgView = new ImageView(context, null);
		imgView.setScaleType(ScaleType.FIT_XY);
		imgView.setImageBitmap(bitmap);
		int margin = UiUtils.toDP(context, 10);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, margin, margin, 0);
		layout.addView(imgView, params);
		
		UiUtils.setImageHeight(context, imgView, bitmap.getWidth(), bitmap.getHeight());
		
		ImageButton btnEliminar = new ImageButton(context, null, R.attr.borderlessButtonStyle);
		btnEliminar.setImageResource(R.drawable.btn_eliminar);
		params = new LinearLayout.LayoutParams(UiUtils.dpToPx(context,170), UiUtils.dpToPx(context,42));
		params.setMargins(margin, 0, margin, margin);
		layout.addView(btnEliminar, params);
		
		btnEliminar.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View eliminar) 
			{
				data.remove(index);
				activity.resetImages(data);
				loadImages(data, activity);
			}
		});
	}
	
	/**
	 * Expects URL, WIDTH and HEIGHT keys. Loading starts before the sizes are read, so a missing
	 * size leaves the view loading but unsized.
	 */
	public void addImage(JSONObject data, boolean padding) 
	{
		TouchImageView imgView = new TouchImageView(context, null);
		imgView.setScaleType(ScaleType.FIT_XY);
		
		int margin = 0;
		if (padding)
		{
			margin = UiUtils.toDP(context, 10);
		}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, margin, 0, margin);
		layout.addView(imgView, params);
		
		try
		{
			UiUtils.loadImageUrl(cache, imgView, data.getString("URL"));
			
			int width = data.getInt("WIDTH");
			int height = data.getInt("HEIGHT");

			UiUtils.setImageHeight(context, imgView, width, height);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void addDivision()
	{
		// A full-width bar 4 units tall in the fixed colour #FE0002.
		View division = new View(context);
		division.setBackgroundColor(Color.parseColor("#FE0002"));
		LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UiUtils.toDP(context, 4));
		layout.addView(division, params);
	}
	
	/**
	 * textSize is in scaled pixels, the default unit of setTextSize. The vertical margin is
	 * converted with UiUtils.toDP, and the horizontal margin is the value fixed in the
	 * constructor.
	 */
	private void addTextLabel(String text, int style, int textSize, int verticalMargin, boolean underline)
	{
		TextView txt = new TextView(context);
		txt.setText(text);
		txt.setTextSize(textSize);
		txt.setTypeface(Typeface.defaultFromStyle(style));
		txt.setTextColor(color);
		// Adds 10 pixels of extra space between lines and keeps the normal multiplier of 1.
		txt.setLineSpacing(10, 1);

		if (underline)
		{
			txt.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		}
		
		int vMargin = UiUtils.toDP(context, verticalMargin);
		LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(hMargin, vMargin, hMargin, vMargin);
		layout.addView(txt, params);
	}
}
