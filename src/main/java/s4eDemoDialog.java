/*
 * Shows a modal dialog built from a banner image, localized text and the app icon, all taken from
 * the APK, and reports the pressed button to native code through s4eDemoDialog_Complete. The
 * translation map, banner drawable, icon and locale are static and persist across calls. Banner
 * and icon are fetched only while still unset, and the text asset is read whenever isTxtLoaded is
 * false. The type argument chooses text, button labels and result codes. The dialog is created and
 * shown on the UI thread of LoaderActivity.m_Activity.
 */
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class s4eDemoDialog
{
	private static final boolean DEBUG = false;

	private static Drawable imageDrawable = null;
	private static Drawable icon = null;
	
	public static final void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		} catch (Exception e)
		{
		}
	}
	
	/**
	 * Returns {width, height} in pixels from the default display's metrics.
	 */
	private static final int[] getScreenSize()
	{
		int[] result = new int[] { 0, 0 };
		
		DisplayMetrics metrics = new DisplayMetrics();
		LoaderActivity.m_Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		result[0] = metrics.widthPixels;
		result[1] = metrics.heightPixels;
		
		return result;
	}
	
	/**
	 * Chooses the larger banner asset on screens at least 1024 pixels wide; for example, 1280
	 * gives demo_ad_1024.jpg and 800 gives demo_ad.jpg.
	 */
	private static final String getBannerPath()
	{
		int scrW = getScreenSize()[0];
		return (scrW >= 1024) ? "demo_ad_1024.jpg" : "demo_ad.jpg";
	}
	
	/**
	 * Decodes the stream into a BitmapDrawable and returns null when decoding fails or yields no
	 * bitmap; the stream is closed in every case.
	 */
	private static Drawable createJpgImage( InputStream isImg )
	{
		Drawable image = null;
		try
		{
			Bitmap bmp = BitmapFactory.decodeStream( isImg );

			if ( bmp != null )
				image = new BitmapDrawable( bmp );
		}
		catch ( Throwable th )
		{
			th.printStackTrace();
		}
		finally
		{
			try
			{
				isImg.close();
			} catch (Exception e)
			{
			}
		}

		return image;		
	}
	
	/**
	 * Loads the banner asset into imageDrawable; a missing asset leaves it null, which later
	 * suppresses the whole dialog.
	 */
	private static void prepareBanner()
	{
		try
		{
			String banner = getBannerPath();
			if (banner != null)
				imageDrawable = createJpgImage( new BufferedInputStream( LoaderActivity.m_Activity.getAssets().open( banner ) ) );
			sleep(500);
		}
		catch ( Exception e )
		{
			imageDrawable = null;
			e.printStackTrace();
		}
	}
	
	private static Map<String, String> translation_ = new HashMap<String, String>();
	private static boolean isTxtLoaded = false;
	
	private static String locale = "en";
	
	/**
	 * Looks up text with fallbacks: param_locale, then param_en, then plain param, then an empty
	 * string. With locale ru and param header, the keys header_ru, header_en and header are tried
	 * in that order.
	 */
	public static String getStringByParam( String param )
	{
		String key = param  + "_" + locale;
		
		String result = translation_.get( key );

		if ( result == null )
		{
			key = param + "_en";
			result = translation_.get( key );		
		}
		
		if ( result == null )
		{
			result = translation_.get( param );
		}
		
		if ( result == null )
		{
			result = "";
		}
		
		return result;
	}
	
	public void s4eDemoDialogShow(boolean rus, final int type)
	{
		// locale is static and only ever set to ru here, so a later call with rus false keeps ru.
		if(rus)
			locale = "ru";
		
		if ( !isTxtLoaded )
		{
			DataInputStream dis = null;

			try
			{
				InputStream is = LoaderActivity.m_Activity.getAssets().open( "demo_my.dat" );

				// each entry has the form "key: caption"
				for ( dis = new DataInputStream( is ); dis.available() > 0; )
				{
					// Text before the first colon is the key, and the caption starts two
					// characters after it, skipping the colon and one space. For example, "header:
					// Demo" gives key header and caption Demo. A record without a colon throws,
					// and the catch abandons the remaining records.
					String tmp = dis.readUTF();
					int colon = tmp.indexOf( ':' );
					String key = tmp.substring( 0, colon );
					String caption = tmp.substring( colon + 2 );
					translation_.put( key, caption );
				}
			}
			catch ( Exception e )
			{
			}
			finally
			{
				try
				{
					if ( dis != null )
						dis.close();
				}
				catch ( Exception e )
				{
				}
			}
		}
		
		if (imageDrawable == null)
			prepareBanner();
		
		if (icon == null)
		{
			try {
			PackageManager pm = LoaderActivity.m_Activity.getPackageManager();
			ApplicationInfo ai = pm.getPackageInfo(LoaderActivity.m_Activity.getApplicationContext().getPackageName(), 0).applicationInfo;
			icon = ai.loadIcon(pm);
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder( LoaderActivity.m_Activity );
		// Without a banner nothing is built or shown, and s4eDemoDialog_Complete is not called for
		// this request.
		if (imageDrawable != null)
		{
			TextView tv = null;
			int imgW = 0, imgH = 0, maxImgW = 0, maxImgH = 0;
			boolean isLandscape = false;
			try
			{
				DisplayMetrics metrics = new DisplayMetrics();
				LoaderActivity.m_Activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				maxImgW = metrics.widthPixels;
				maxImgH = metrics.heightPixels;
				// The longer screen side decides the layout axis, and the limits are 80% of the
				// screen, so 1280x720 is landscape with limits 1024x576. If metrics fail, the
				// layout goes horizontal with no minimum height.
				isLandscape = maxImgW >= maxImgH;
				maxImgW *= 0.8f;
				maxImgH *= 0.8f;
			}
			catch ( Throwable th )
			{
				th.printStackTrace();
				maxImgH = 0;
				isLandscape = true;
			}

			LinearLayout ll = new LinearLayout( LoaderActivity.m_Activity );
			ll.setOrientation( isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL );
			String s = "";
			if (type == 2)
				s = getStringByParam("body_unlock");
			else
				s = getStringByParam("body");
			
			if ( s != null && s.length() > 0 )
			{
				tv = new TextView( LoaderActivity.m_Activity );
				tv.setMovementMethod( new ScrollingMovementMethod() );
				tv.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );	
				tv.setTypeface( Typeface.SERIF, Typeface.BOLD );
				tv.setText(s);
				
			}

			ll.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );

			ImageView iv = new ImageView( LoaderActivity.m_Activity );
			iv.setAdjustViewBounds( true );

			try
			{
				if ( imageDrawable != null )
				{
					imgW = ( (BitmapDrawable) imageDrawable ).getBitmap().getWidth();
					imgH = ( (BitmapDrawable) imageDrawable ).getBitmap().getHeight();
				}
				else
				{
					imgW = imgH = 1;
				}
			}
			catch ( Throwable th )
			{
				System.out.println( "DCall th=" + th );
				th.printStackTrace();
				imgW = imgH = 1;
			}
			
			// very wide banners get half the height
			maxImgH /= ( imgH != 0 && imgW / imgH >= 4 ) ? 2 : 1;

			// The limits become the layout minimums. With the halving above, a 1024x200 banner
			// (ratio 5 by integer division) turns 576 into 288, while an 800x300 banner (ratio 2)
			// keeps 576.
			ll.setMinimumWidth( maxImgW );
			ll.setMinimumHeight( maxImgH );

			if ( tv != null )
				tv.setPadding( 15, 15, 15, 15 );

			iv.setScaleType( ImageView.ScaleType.FIT_CENTER );

			if ( imageDrawable != null )
				iv.setImageDrawable( imageDrawable );

			// Weights 2 and 1 give the image two thirds and the text one third of the space along
			// the layout axis; size 0 on that axis lets the weights decide.
			if ( isLandscape )
			{
				ll.addView( iv, new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.FILL_PARENT, 2) );

				if ( tv != null )
					ll.addView( tv, new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.FILL_PARENT, 1 ) );
			}
			else
			{
				ll.addView( iv, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 0, 2 ) );

				if ( tv != null )
					ll.addView( tv, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, 0, 1 ) );
			}

			ll.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

			
			
			builder.setView( ll );

			if (icon != null)
				builder.setIcon(icon);
				
			builder.setTitle(getStringByParam("header"));

			final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int whichButton )
				{
					// Result codes: type 0 maps the positive button to 3 and the negative to 1,
					// and any other type maps them to 2 and 0.
					switch ( whichButton )
					{
						case DialogInterface.BUTTON_POSITIVE:
							if (type == 0)
								s4eDemoDialog_Complete(3);
							else
								s4eDemoDialog_Complete(2);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							if (type == 0)
								s4eDemoDialog_Complete(1);
							else
								s4eDemoDialog_Complete(0);
							break;
						default:
							break;
					}
				}
			};

			// Type 0 uses the exit text on the negative button, type 2 shows only an OK button,
			// and other types use the play text. Every type except 2 adds the purchase button.
			if (type == 0)
				builder.setNegativeButton(getStringByParam("exit"), buttonListener);
			else 
				if (type == 2)
					builder.setNegativeButton("OK", buttonListener);
				else
					builder.setNegativeButton(getStringByParam("play"), buttonListener);
			if (type != 2)
				builder.setPositiveButton(getStringByParam("purchase"), buttonListener);
			
			builder.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
				}
			});

			// With cancel disabled here and for outside touches below, neither the back key nor
			// taps beside the dialog close it, so it ends through a button.
			builder.setCancelable(false);
			// Dialog creation and display are posted to the UI thread, and this method returns
			// without waiting for the user.
			LoaderActivity.m_Activity.runOnUiThread( new Runnable()
			{
				public void run()
				{
					AlertDialog dlg = builder.create();
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
				}
			} );    	
		}
	}
	
	/**
	 * Implemented in native code; it receives the result code chosen in the button listener.
	 */
	public static native void s4eDemoDialog_Complete(int btnResult);
}
