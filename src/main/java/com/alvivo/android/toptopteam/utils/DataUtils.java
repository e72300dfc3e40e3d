/*
 * Reads, deletes and refreshes JSON documents kept as named files in the app's private files
 * directory. refreshDataIfNeeded checks the file's age, fetches from a server when the file is
 * stale and overwrites it. getLocalData reads whatever copy is on disk. A null from a refresh can
 * mean the stored copy is still fresh, and that copy is then read with getLocalData.
 */
package com.alvivo.android.toptopteam.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class DataUtils {
	
	public static void deleteData(Context context, String fileName)
	{
		File directory = context.getFilesDir();
		File file = new File(directory, fileName);
		if (file.exists()) 
		{
			file.delete();
		}
	}

	/**
	 * Returns null when the file is missing or its bytes are not valid JSON. The exception is
	 * printed, not thrown.
	 */
	public static JSONObject getLocalData (Context context, String fileName) 
	{
		
		try 
		{
			File directory = context.getFilesDir();
			File file = new File(directory, fileName);
			if (file.exists()) 
			{
			    FileInputStream ifile = context.openFileInput(fileName);
			    byte[] buffer = new byte[ifile.available()];
			    ifile.read(buffer);
			    ifile.close();
			    String resStr = new String(buffer, "UTF-8");
			    return new JSONObject(resStr);
			}
					    
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
				
		return null;
	}
	
	/**
	 * Returns null without a network call when the file is younger than secondsLimit seconds.
	 * Example: with a limit of 3600 and a file written 600 s ago, 600 < 3600, so the result is
	 * null. A limit of 0 or less always fetches. Null is also returned when the fetch yields
	 * nothing, and then the file is left as it was.
	 */
	public static JSONObject refreshDataIfNeeded(Context context, String server, String fileName, int secondsLimit)
	{
		if (secondsLimit > 0)
		{
			try
			{
				File directory = context.getFilesDir();
				File file = new File(directory, fileName);
				if (file.exists()) 
				{
					Calendar calendario = Calendar.getInstance();
					calendario.setTime(new Date(file.lastModified()));
					// Both times are cut to whole seconds so their difference compares directly
					// with secondsLimit.
					long milis1 = calendario.getTimeInMillis() / 1000;
					Calendar calendario2 = Calendar.getInstance();
					calendario2.setTime(new Date());
					long milis2 = calendario2.getTimeInMillis() / 1000;
									
					// The local copy is still fresh enough, no refresh needed
					if ((milis2 - milis1) < secondsLimit)
					{
						return null;
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
				
		JSONParser jScriptParser = new JSONParser();
		JSONObject dictionary = jScriptParser.getJSONFromUrl(server);
		if (dictionary != null)
		{
			try
			{
				// MODE_PRIVATE replaces any earlier content of the file.
				FileOutputStream fOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				fOut.write(dictionary.toString().getBytes());
				fOut.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return dictionary;
	}
}
