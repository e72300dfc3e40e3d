/*
 * Keeps up to 50 downloaded bitmaps as PNG files in private storage, keyed by URL, and evicts the
 * least recently used one. A HashMap gives lookup by URL, while a doubly linked list of the same
 * nodes orders them from most recent (first) to least recent (last). The list order and file names
 * are saved to a JSON index file on each add and clear, and the constructor rebuilds the list from
 * that file. Reads move a node to the front but do not save the index, so that order reaches disk
 * only at the next add or clear.
 */
package com.alvivo.android.toptopteam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageCache 
{	
	/**
	 * List node. Its previous is null only for first, and its next is null only for last.
	 */
	private class ImageNode
	{
		ImageNode next;
		ImageNode previous;
		String fileName;
		String url;
		
		public ImageNode(String url, String fileName)
		{
			this.url = url;
			this.fileName = fileName;
		}
	}
	
	private final int MAX_CAPACITY = 50;
	private final int MAX_ID = 9999999;
	
	private final String FILE_NAME = "imageCache";
	private final String INDEX_KEY = "CACHE_INDEX";
	private final String URL_KEY = "URL";
	private final String NAME_KEY = "FILE_NAME";
	
	/**
	 * Holds exactly the nodes reachable from first, so its size is the cache size.
	 */
	private Map<String,ImageNode> index;
	private ImageNode first;
	private ImageNode last;
	private Context context;
	
	
	public ImageCache(Context context)
	{
		this.context = context;
		first = null;
		last = null;
		index = new HashMap<String,ImageNode>();
		loadCache();
	}
	
	public void clear()
	{
		for (ImageNode image : index.values())
		{
			deleteBitmap(image.fileName);
		}
		index.clear();
		first = null;
		last = null;
		saveCache();
	}
	
	public boolean hasImage(String url)
	{
		return index.containsKey(url);
	}
	
	public Bitmap getImage(String url)
	{
		if (index.containsKey(url)) 
		{
			ImageNode image = index.get(url);
			// Move the requested node to the front of the usage list
			if (first != image)
			{
				// image is not first, so it has a previous node. Unlinking it here keeps the list
				// whole before it is moved to the front.
				image.previous.next = image.next;
				if (image.next != null)
				{
					image.next.previous = image.previous;
				}
				else
				{
					// Removing the tail node makes its predecessor the new tail.
					last = image.previous;
				}
				
				first.previous = image;
				image.next = first;
				image.previous = null;
				first = image;
			}
			
			// A file that is missing or unreadable on disk yields null even though the URL is
			// indexed.
			return getSavedBitmap(image.fileName);
		}		
		return null;
	}
	
	public void addImage(Bitmap bitmap, String url)
	{
		// A URL that is already cached is ignored, and the stored bitmap is not replaced.
		if (!index.containsKey(url)) 
		{
			ImageNode newImage = new ImageNode(url, createName());
			saveBitmap(bitmap, newImage.fileName);
			addNode(newImage);
			saveCache();
		}
	}

	/**
	 * Puts the node at the head and registers it in the map. When a 51st entry arrives, the tail
	 * node's file is deleted and the node is unlinked, bringing the count back to 50. loadCache
	 * also replays the saved entries through this method.
	 */
	private void addNode(ImageNode newImage) 
	{
		if (first != null)
		{
			newImage.next = first;
			first.previous = newImage;
		}
		
		first = newImage;
		if (last == null)
		{
			last = newImage;
		}
		
		index.put(newImage.url, newImage);
		
		// Evict the least recently used image when over capacity
		if (index.size() > MAX_CAPACITY)
		{
			deleteBitmap(last.fileName);
			index.remove(last.url);
			last = last.previous;
			last.next = null;
		}
	}
	
	public void saveBitmap(Bitmap bitmap, String fileName) 
	{
		try 
		{
		    FileOutputStream fOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		    // PNG is lossless, so the quality argument 100 has no effect on it.
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		    fOut.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void deleteBitmap(String fileName) 
	{
	    context.deleteFile(fileName);
	}
	
	public Bitmap getSavedBitmap(String fileName) 
	{
		try 
		{
		    FileInputStream ifile = context.openFileInput(fileName);
		    byte[] buffer = new byte[ifile.available()];
		    ifile.read(buffer);
		    ifile.close();
			return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	private String createName() 
	{
		Random random = new Random();
		// nextInt(MAX_ID) gives 0 to 9999998, so adding 1 yields names from 1.png to 9999999.png.
		int value = random.nextInt(MAX_ID) + 1;
		return value + ".png";
	}
	
	private void saveCache()
	{
		try
		{			
			// Written as {"CACHE_INDEX":[{"URL":...,"FILE_NAME":...},...]} in list order, most
			// recent first.
			JSONArray array= new JSONArray();
		    ImageNode image = first;
		    while ( image != null)
		    {
		    	JSONObject json = new JSONObject();
		    	json.put(URL_KEY, image.url);
		    	json.put(NAME_KEY, image.fileName);
		    	array.put(json);
		    	image = image.next;
		    }
		    
		    JSONObject json = new JSONObject();
		    json.put(INDEX_KEY, array);
		    FileOutputStream fOut = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
		    fOut.write(json.toString().getBytes());
		    fOut.close();
		    
		}
		 catch (Exception e)
		{
			
		}
	}
	
	private void loadCache()
	{		
		try
		{
			// If the index file is missing or malformed, the exception is swallowed and the cache
			// starts empty. Any nodes added before the failure are kept.
			FileInputStream ifile = context.openFileInput(FILE_NAME);
		    byte[] buffer = new byte[ifile.available()];
		    ifile.read(buffer);
		    ifile.close();
		    String resStr = new String(buffer, "UTF-8");
			JSONObject dictionary = new JSONObject(resStr);
			JSONArray array= dictionary.getJSONArray(INDEX_KEY);
		    // The index is saved most recent first, so it is added back from its end.
		    for (int i = array.length() - 1; i >= 0; i--)
		    {
		    	JSONObject jImage = array.getJSONObject(i);
		    	String url = jImage.getString(URL_KEY);
		    	String name = jImage.getString(NAME_KEY);
		    	addNode(new ImageNode(url, name));
		    }
		}
		catch (Exception ex)
		{
			
		}
	}
}
