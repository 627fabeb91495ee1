/*
 * Answers device queries from the game: screen size, storage paths and free space, network state,
 * package and build names, SIM operator, an APK checksum and a persistent device ID. Most methods
 * go through the Activity returned by Game.getActivity(), so that Activity must exist before they
 * are called. The ID lives in a static cache backed by a file on external storage.
 * getDeviceUniqueString fills that cache from the file or from a new random UUID and writes it
 * back. Both directions use the length-prefixed UTF helpers at the end of the class.
 */
package com.jalrorel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import com.jalrorel.hcsdk.Game;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class s4eDeviceInfo
{
	/**
	 * Takes the width from getScreenSize, already swapped to match the current orientation;
	 * s4eDeviceGetRealHeight returns the matching height.
	 */
	public int s4eDeviceGetRealWidth()
	{
		return getScreenSize().x;
	}
	
	public int s4eDeviceGetRealHeight()
	{	
		return getScreenSize().y;
	}
	
	/**
	 * Returns null when the platform reports no external storage directory.
	 */
	public String s4eDeviceGetSdCardPath()
	{
		File f = Environment.getExternalStorageDirectory();
		if (f != null)
			return f.getPath();
		else
			return null;
	}
	
	/**
	 * Passing null asks for the app's own external files directory; null comes back when that
	 * storage is unavailable.
	 */
	public String s4eDeviceExternalFilesDir()
	{
		File f = Game.getActivity().getExternalFilesDir(null);
		if (f!= null)
			return f.getPath();
		else
			return null;
	}
	
	/**
	 * Packs two CRC-32 values into one long: the low 32 bits are the stored CRC of classes.dex
	 * inside the installed APK, and the high 32 bits are the CRC-32 of the first signing
	 * certificate. Any failure along the way yields 0.
	 */
	public long s4eDeviceGetCRC()
	{
		long crc = 0;
		
		try {
			 String packageName = Game.getActivity().getPackageName();
			 PackageManager pm = Game.getActivity().getPackageManager();
			 
			 ApplicationInfo appinfo = pm.getApplicationInfo(packageName, 0);
			 String sourceDir = appinfo.sourceDir;

			 
			 // crc
			 ZipFile zip = new ZipFile(sourceDir);
			 // getEntry returns null when the entry is absent; the following getCrc then throws
			 // and the catch returns 0.
			 ZipEntry entry = zip.getEntry("classes.dex");
		     crc = entry.getCrc();
		     zip.close();
			 
		     
		     // certificate crc
		     byte[] sigArr = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
		     CRC32 crc32 = new CRC32();
		     crc32.update(sigArr, 0, sigArr.length);
		     long val = crc32.getValue(); 
		     

		     // Example: certificate CRC 0x0000ABCD and dex CRC 0x12345678 give 0x0000ABCD12345678;
		     // the dex value fits the low half because ZipEntry CRCs are unsigned 32-bit values.
		     val = val << 32;
		     crc |= val;
		} catch (Exception e) {
			 e.printStackTrace();
			 crc = 0;
		}
        return crc;	
	}
	
	/**
	 * Maps the null that getDeviceUniqueString returns, when no valid ID could be read or
	 * generated, to an empty string.
	 */
	public String s4eDeviceGetID()
	{
		String id = getDeviceUniqueString(Game.getActivity());
		if (id != null)
		{
			return id;
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Returns the SIM operator code as reported by TelephonyManager, or null if the lookup throws.
	 */
	public String s4eDeviceGetSMSC()
	{
		String operator = null;
		try{
			TelephonyManager tManager  = (TelephonyManager)Game.getActivity().getSystemService(Context.TELEPHONY_SERVICE); 
			operator = tManager.getSimOperator();
			Log.e("SMSC TEST", "SMSC: " + operator);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return operator;
	}
	
	public String s4eDeviceGetPackageName()
	{
		return Game.getActivity().getPackageName();
	}
	
	public String s4eDeviceGetSysId()
	{
		return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
	}
	
	/**
	 * Reads a string from the application's manifest meta-data. It returns an empty string when
	 * there is no meta-data or a lookup fails, and null when the key is absent or not a string.
	 */
	private String s4eDeviceGetManifestParamater(String param_name)
	{
		Activity activityMain = Game.getActivity();
		String ret = "";
		try {
			PackageManager pm = activityMain.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(activityMain.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo == null)
				return ret;

			Bundle b = appInfo.metaData;
			if (b == null) {
				return ret;
			}
			ret = b.getString(param_name);
		} catch (Exception e) {
			Log.e("HCIFREE", "Failed to load meta-data for param " + param_name + ", error: " + e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Counts only a fully connected active network, so a network still connecting gives false
	 * here, unlike s4eDeviceGetNetworkConnectionInfo.
	 */
	public boolean s4eDeviceCheckInternetConnection()
	{
		ConnectivityManager connectivity = (ConnectivityManager)Game.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivity.getActiveNetworkInfo();
		if ( ni == null || !ni.isConnected() )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Returns available bytes on external storage when inSdcard is true, otherwise on the internal
	 * data partition.
	 */
	public long s4eDeviceGetFreeSpace(boolean inSdcard)
    {
        if (inSdcard)
        {
            Log.v( "GET FREE SPACE", "External Free Space:" );
            return getExternalFreeSpace();
        }
        else
        {
            Log.v( "GET FREE SPACE", "Internal Free Space:" );
            return getInternalFreeSpace();
        }
    }
	
	/**
	 * Builds "connected;type;typeName;subtype;subtypeName", where connecting networks count as
	 * connected. With no active network the defaults remain, giving "0;2;;-1;". Returns null if
	 * any call throws.
	 */
	public String s4eDeviceGetNetworkConnectionInfo()
	{
		String result = null;
		try
		{
			boolean connected = false;
			int	 networkType = 2;
			String networkTypeName = "";
			int networkSubtype = -1;
			String networkSubtypeName = "";
			ConnectivityManager connectivity = (ConnectivityManager)Game.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivity.getActiveNetworkInfo();
			// Checking ni reference for null is necessary!
			connected =  ni != null && ni.isConnectedOrConnecting();
			if ( connected ) 
			{
				networkType = ni.getType();
				networkTypeName = ni.getTypeName();
				networkSubtype = ni.getSubtype();
				networkSubtypeName = ni.getSubtypeName();
			}
			result = "";
			result = result + (connected ? "1" : "0");
			result = result + ";" + networkType;
			result = result + ";" + networkTypeName;
			result = result + ";" + networkSubtype;
			result = result + ";" + networkSubtypeName;
		}
		catch(Exception e)
		{
			Log.e("s4eDeviceInfo", "s4eDeviceGetNetworkConnectionInfo exc: " + e);
		}
		
		Log.v("s4eDeviceInfo", "s4eDeviceGetNetworkConnectionInfo: '" + result + "'");
		return result;
	}
	
	
	
	/**
	 * Tries the Display methods getRawWidth and getRawHeight by reflection, which include system
	 * bars. If either lookup or call fails, it falls back to getWidth and getHeight.
	 */
	private Point getScreenSize()
	{
		Log.e("RESOLUTION TEST", "RESOLUTION START");
		Activity main = Game.getActivity();
        Display display = main.getWindowManager().getDefaultDisplay();
        int width, height;
        try
        {
            Method mGetRawH = Display.class.getMethod( "getRawHeight" );
            Method mGetRawW = Display.class.getMethod( "getRawWidth" );
            //returns actual screen resolution - including status or soft navigation bars
            width = (Integer) mGetRawW.invoke( display );
            height = (Integer) mGetRawH.invoke( display );
            
            // fix width/height according to config
	        int orientation = main.getResources().getConfiguration().orientation;
	        // The raw pair is swapped where needed to agree with the configured orientation:
	        // portrait forces width <= height and landscape width >= height, so raw 1920x1080 in
	        // portrait becomes 1080x1920. Other orientations and the fallback values are left as
	        // they are.
	        if (orientation == Configuration.ORIENTATION_PORTRAIT) 
	        {
	        	if (width > height)
	        	{
	        		int tmp = width;
	        		width = height;
	        		height = tmp;
	        	}
	        } 
	        else 
	        {
	        	if (orientation == Configuration.ORIENTATION_LANDSCAPE) 
	        	{
	        		if (width < height)
	        		{
	        			int tmp = width;
	            		width = height;
	            		height = tmp;
	        		}	        		
	        	}	        	
	        }            
        }
        catch ( Exception ex )
        {
        	ex.printStackTrace();
            width = display.getWidth();  // deprecated
            height = display.getHeight();  // deprecated
        }
        
        Log.e("RESOLUTION TEST", "RESOLUTION END: SIZE: " + width + " " + height);
        return new Point(width, height);
	}
	
	private long getExternalFreeSpace()
    {
        return getSpaceForFile(Environment.getExternalStorageDirectory().getPath());
    }
	
	public long getInternalFreeSpace()
	{
        return getSpaceForFile(Environment.getDataDirectory().getPath());
	}
	
	/**
	 * Multiplies in long because block count times block size can exceed int range: 1,000,000
	 * blocks of 4096 bytes is 4,096,000,000, above 2,147,483,647.
	 */
	private long getSpaceForFile(String path)
	{
		StatFs stat = new StatFs(path);
        long freeSpace = (long)stat.getAvailableBlocks() * stat.getBlockSize();
        Log.v("GET FREE SPACE", "freeSpace = " + freeSpace);
        return freeSpace;
	}
	
	
	
	//--------------------------------------------
	/**
	 * return the id stored on external storage, or a newly generated and stored one, or null
	 */
	public static final String getDeviceUniqueString(Context ctx) {
		// Touches storage only while the cache holds no valid ID; once it is valid, later calls
		// return the cached value directly.
		if (!isValidID(getDeviceUniqueString_cache)) {
			try {
				// try to read uuid file
				File uuidF = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separatorChar+SHARED_DIR, getDeviceUniqueString_FILE);
				if (uuidF.exists())
				{
					// The file holds the two-byte length prefix written by string2UtfBytes with
					// putLen true, so it is read back with hasLen true.
					byte[] uuidByte = readFromFile(uuidF);
					getDeviceUniqueString_cache = utfBytes2String(uuidByte, true);
				}
				System.out.println("gDUS-file1: " + getDeviceUniqueString_cache);
				// A valid ID from the file is returned without rewriting it.
				if (isValidID(getDeviceUniqueString_cache))
					return getDeviceUniqueString_cache;

			}catch(Exception e){e.printStackTrace();}

			// generate a new id
			if (!isValidID(getDeviceUniqueString_cache))
				getDeviceUniqueString_cache = generateDeviceID(ctx);

			// Only a valid ID is saved. A failed write is logged, and the ID still stays in the
			// cache for this process.
			if (isValidID(getDeviceUniqueString_cache))
			{
				try{
					// save to file
					File uuidF = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separatorChar+SHARED_DIR, getDeviceUniqueString_FILE);
					writeToFile(uuidF, string2UtfBytes(getDeviceUniqueString_cache, true));
				}catch(Exception e){e.printStackTrace();}
			}

			System.out.println("gDUS-final: " + getDeviceUniqueString_cache);
		}
		// An invalid cache is reset to null so callers get null rather than an unusable value.
		if (!isValidID(getDeviceUniqueString_cache))	
			getDeviceUniqueString_cache = null;
		return getDeviceUniqueString_cache;
	}
	/**
	 * Rejects null, strings shorter than three characters after trimming, and one fixed value.
	 */
	private static final boolean isValidID(final String uuid) 
	{
		return uuid != null && uuid.trim().length() > 2 && !"9774d56d682e549c".equals(uuid);
	}
	/**
	 * A random UUID string is 36 characters, so it passes isValidID; null is returned only if
	 * generation throws.
	 */
	private static final String generateDeviceID(Context ctx) 
	{
		         try 
		         {
		        		 String uuid = UUID.randomUUID().toString();
		        		 System.out.println("gDUS-gen: " + uuid);
		        		 if (isValidID(uuid))
		        			 return uuid;
		         } 
		         catch (Exception e) 
		         {
		        	 e.printStackTrace();
		         }
		         return null;
	}
	
	/**
	 * Shared by all instances and calls; it stays null until the first successful read or
	 * generation.
	 */
	private static String getDeviceUniqueString_cache = null;
    private static final String getDeviceUniqueString_FILE   = new String(new byte[] {104, 99, 68, 73, 68, 107, 101, 101, 112});
    private static final String SHARED_DIR  = new String(new byte[] {104, 101, 114, 111, 99, 114, 97, 102, 116});
	
    /**
     * Reads the whole file into one array sized from its length.
     */
    private static byte[] readFromFile(File f) throws IOException {
    	RandomAccessFile r = new RandomAccessFile(f, "r");
    	byte[] buffer = new byte[(int) r.length()];
    	r.readFully(buffer);
    	r.close();
    	return buffer;
    }
    
    /**
     * Creates missing parent directories and the file, then overwrites any earlier content with
     * data.
     */
    private static void writeToFile(File f, byte[] data) throws IOException {
    	File dir = f.getParentFile();
    	if (dir != null && !dir.exists())
    		dir.mkdirs();
    	if (!f.exists())
    		f.createNewFile();
    	FileOutputStream fos = null;
    	try{
    		fos = new FileOutputStream(f);
    		fos.write(data);
    		fos.flush();
    	}finally{
    		if(fos!=null){try{fos.close();}catch(Exception e){}}
    	}
    }
    
    /**
     * writeUTF emits a two-byte big-endian length followed by modified UTF-8, and putLen false
     * cuts those two bytes off. Example: "abc" gives {0, 3, 97, 98, 99}, or {97, 98, 99} without
     * the length. Null is treated as an empty string.
     */
    public static byte[] string2UtfBytes(final String src, final boolean putLen) {
	   final String as = ( src == null ? "" : src );
	   final java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
	   final java.io.DataOutputStream dos = new java.io.DataOutputStream(bos);
	   byte[] result = null;
	   try{
		   dos.writeUTF( as );
		   result = bos.toByteArray();
		   dos.close();
		   bos.close();
	   }catch(IOException e){
	   }
	   if (!putLen) {
		   final byte[] new_result = new byte[ result.length-2 ];
		   System.arraycopy( result, 2, new_result, 0, new_result.length );
		   result = new_result;
	   }
	   return result;
   }
   
   /**
    * Inverse of string2UtfBytes: when hasLen is false, the two length bytes are rebuilt from the
    * array length before readUTF. Example: {97, 98, 99} becomes {0, 3, 97, 98, 99} and decodes to
    * "abc". Null input gives an empty string; malformed data gives null.
    */
   public static String utfBytes2String(final byte[] data, final boolean hasLen) {
	   if ( data == null ) return "";
	   final byte[] dataNew;
	   if (!hasLen) {
		   final int len = data.length;
		   dataNew = new byte[ data.length + 2 ];
		   dataNew[0] = (byte)((len >> 8) & 0xFF);
		   dataNew[1] = (byte)(len & 0xFF);
		   System.arraycopy( data, 0, dataNew, 2, data.length );
	   } else dataNew = data;
	   String resultStr = null;
	   try {
		   final java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.ByteArrayInputStream(dataNew));
		   resultStr = dis.readUTF();
	   }catch (final java.io.IOException e) {e.printStackTrace();}
	   return resultStr;
   }	
}
