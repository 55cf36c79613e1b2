/*
 * Static helpers for an Android app: turning photos upright from EXIF data, formatting dates,
 * times, durations and amounts, building a day's schedule text from JSON, mapping day names
 * between English and the forms senin to minggu, showing dialogs and snackbars, and simple string
 * checks. Several methods share the "counter-book" preference, a JSON object whose keys are the
 * uppercased first letters of titles and whose values map each title to true; the string "0" means
 * nothing is stored. markBookCounted, clearCounterEntry and removeCounterEntry read that object,
 * change it and write the whole string back, while isBookCounted and getCounterSize only read it.
 * secondsUntil and isBeforeNow compare a yyyy-MM-dd HH:mm:ss string with the current time.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.dalvotix.patient.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Returns bitmap turned upright according to the EXIF orientation of filePath. After a
     * successful transform the input bitmap is recycled and a new one returned, so callers must
     * use only the returned bitmap afterwards. When no change is needed, the orientation is not
     * one of the handled cases, or memory runs out, the same input bitmap comes back untouched.
     */
    public static Bitmap correctOrientation(String filePath, Bitmap bitmap) {
        int rotation = getExifRotation(filePath);
        if (rotation != ExifInterface.ORIENTATION_NORMAL) {
            Matrix matrix = new Matrix();
            // Each EXIF case maps to a matrix: a turn of 90, 180 or -90 degrees, while the
            // mirrored cases add a horizontal mirror through postScale(-1, 1). For example,
            // TRANSPOSE is a 90 degree turn followed by a mirror.
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                        matrix.postScale(-1, 1);
                        break;
                    // Values outside the handled cases, such as ORIENTATION_UNDEFINED, leave the
                    // image as it is.
                    default:
                        return bitmap;
            }
            try {
                Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The source is recycled only after the copy exists, so a failing createBitmap
                // never leaves the caller without a usable bitmap.
                if (bitmap.isRecycled()==false)
                    bitmap.recycle();
                return bmRotated;
            }
            catch(OutOfMemoryError e) {
                e.printStackTrace();
                // When memory runs out during the copy, the original is returned still unrecycled,
                // so it can be shown unrotated.
                return bitmap;
            }
        }
        else
            return bitmap;
    }

    /**
     * Returns the raw EXIF orientation tag value, one of the ExifInterface.ORIENTATION_*
     * constants, not degrees; correctOrientation turns it into a transform. Every reflective
     * failure is logged and ORIENTATION_NORMAL is returned. The same value is returned on SDK
     * levels below ECLAIR.
     */
    public static int getExifRotation(String imgPath){
        int rotation = ExifInterface.ORIENTATION_NORMAL;
        try {
            // android.media.ExifInterface, looked up through reflection.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                Class<?> exifClass = Class.forName("android.media.ExifInterface");
                Constructor<?> exifConstructor = exifClass.getConstructor(new Class[]{java.lang.String.class});
                // An IOException from the constructor, e.g. for an unreadable path, surfaces here
                // as InvocationTargetException and is caught below.
                Object exifInstance = exifConstructor.newInstance(new Object[]{imgPath});
                Method getAttributeInt = exifClass.getMethod("getAttributeInt", new Class[]{java.lang.String.class, Integer.TYPE});
                Field tagOrientationField = exifClass.getField("TAG_ORIENTATION");
                String tagOrientation = (String) tagOrientationField.get(null);
                // ORIENTATION_NORMAL is passed as the default, so a file without an orientation
                // tag reads as normal.
                rotation = (Integer) getAttributeInt.invoke(exifInstance, new Object[]{tagOrientation, ExifInterface.ORIENTATION_NORMAL});
            }
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        } catch(SecurityException e) {
            e.printStackTrace();
        } catch(NoSuchMethodException e) {
            e.printStackTrace();
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        } catch(InstantiationException e) {
            e.printStackTrace();
        } catch(IllegalAccessException e) {
            e.printStackTrace();
        } catch(InvocationTargetException e) {
            e.printStackTrace();
        } catch(NoSuchFieldException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * month is zero-based as in GregorianCalendar, so month 0 prints the first month's full name.
     * The month name comes from the device's default locale, and the day is padded to two digits.
     */
    public static String formatDate(int year,int month,int day)
	{
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("dd MMMM yyyy");
		
		GregorianCalendar cal = new GregorianCalendar(year,month,day);
		
		return simpleDateformat.format(cal.getTime());
	}
	
	/**
	 * Builds the text for one day from data, an array of objects that each hold a day name and a
	 * time array of slots. The text spans from the first slot's mulai to the last slot's selesai.
	 * It gets the R.string.full suffix when no slot has a positive sisa_slot.
	 */
	public static String getScheduleText(Context context,String day,JSONArray data)
	{
		JSONObject daySchedule = new JSONObject();
		
		// The loop does not stop at a match, so when several entries share the day the last one
		// wins; case is ignored.
		for (int a = 0;a<data.length();a++)
		{
			if (data.optJSONObject(a).optString("day").equalsIgnoreCase(day))
			{
				daySchedule = data.optJSONObject(a);
			}
		}	
		
		// With no match, daySchedule stays the empty object created above, isNull("day") is true,
		// and "-" is returned.
		if (!daySchedule.isNull("day"))
		{
			JSONArray times = daySchedule.optJSONArray("time");
			String from = "";
			String to = "";
			boolean hasFreeSlot = false;
			for (int a = 0;a<times.length();a++)
			{
				if (a == 0)
				{
					// Times are integers of the form hhmm: 830 gives hour 8 and minute 30, printed
					// as "08:30 WIB". The % 60 wraps a minute part above 59, so 875 gives 08:15.
					int hour = times.optJSONObject(a).optInt("mulai")/100;
					int minute = (times.optJSONObject(a).optInt("mulai")-(hour*100))%60;
					from = (String.valueOf(hour).length() == 1 ? "0"+String.valueOf(hour) : String.valueOf(hour))+":"+(String.valueOf(minute).length() == 1 ? "0"+String.valueOf(minute) : String.valueOf(minute))+" WIB";
				}
				// A single-slot array enters both branches, so from and to come from the same
				// entry.
				if (a == times.length()-1)
				{
					int hour = times.optJSONObject(a).optInt("selesai")/100;
					int minute = (times.optJSONObject(a).optInt("selesai")-(hour*100))%60;
					to = (String.valueOf(hour).length() == 1 ? "0"+String.valueOf(hour) : String.valueOf(hour))+":"+(String.valueOf(minute).length() == 1 ? "0"+String.valueOf(minute) : String.valueOf(minute))+" WIB";
				}
				
				// One slot with a positive sisa_slot is enough to leave out the full marker.
				if (daySchedule.optJSONArray("time").optJSONObject(a).optInt("sisa_slot") > 0)
				{
					hasFreeSlot = true;
				}
			}
			String result = from+" - "+to;
			
			// Check number of slot
			if (!hasFreeSlot && times.length() > 0)
			{
				// An empty time array gives " - " with no marker, because the length check skips
				// it.
				result += " ("+context.getResources().getString(R.string.full)+")";
			}
			
			return result;
		}
		else
		{
			return "-";
		}
	}
	
	/**
	 * Formats with German grouping, so 1500000.0 gives "Rp 1.500.000" and 1500.5 gives "Rp
	 * 1.500,5". The default NumberFormat instance keeps at most three fraction digits.
	 */
	public static String formatRupiah(Double number)
	{
		String str = "Rp ";
		NumberFormat format = NumberFormat.getInstance(Locale.GERMANY);
		
		str = str + format.format(number);
		
		return str;
	}
	
	public static String toStringOrEmpty(Object obj){
		if(obj == null){
			return "";
		}
		return obj.toString();
	}
	
	/**
	 * timestamp is milliseconds since the epoch as a decimal string; anything else makes
	 * Long.valueOf throw NumberFormatException. The hh pattern prints the hour on the 12-hour
	 * clock.
	 */
	public static String formatTimestamp(String timestamp){
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.valueOf(timestamp));
		return simpleDateformat.format(cal.getTime());
	}
	
	/**
	 * The output depends on the "language" preference, which defaults to "en": "en" in any case
	 * gives "Monday" to "Sunday", and any other value gives the capitalised forms "Senin" to
	 * "Minggu". Input is matched, ignoring case, against the names senin through minggu.
	 */
	public static String translateDayToEnglish(String day,SharedPreferences prefs)
	{
		String language = prefs.getString("language", "en");
		
		if (language.equalsIgnoreCase("en"))
		{
			if (day.equalsIgnoreCase("senin"))
			{
				day = "Monday";
			}
			else if (day.equalsIgnoreCase("selasa"))
			{
				day = "Tuesday";
			}	
			else if (day.equalsIgnoreCase("rabu"))
			{
				day = "Wednesday";
			}	
			else if (day.equalsIgnoreCase("kamis"))
			{
				day = "Thursday";
			}	
			else if (day.equalsIgnoreCase("jumat"))
			{
				day = "Friday";
			}	
			else if (day.equalsIgnoreCase("sabtu"))
			{
				day = "Saturday";
			}
			else if (day.equalsIgnoreCase("minggu"))
			{
				day = "Sunday";
			}
			else
			{
				// Unrecognised input, including English day names, gives an empty string in both
				// branches.
				day = "";
			}
		}
		else
		{
			if (day.equalsIgnoreCase("senin"))
			{
				day = "Senin";
			}
			else if (day.equalsIgnoreCase("selasa"))
			{
				day = "Selasa";
			}	
			else if (day.equalsIgnoreCase("rabu"))
			{
				day = "Rabu";
			}	
			else if (day.equalsIgnoreCase("kamis"))
			{
				day = "Kamis";
			}	
			else if (day.equalsIgnoreCase("jumat"))
			{
				day = "Jumat";
			}	
			else if (day.equalsIgnoreCase("sabtu"))
			{
				day = "Sabtu";
			}
			else if (day.equalsIgnoreCase("minggu"))
			{
				day = "Minggu";
			}
			else
			{
				day = "";
			}
		}
		
		return day;
	}
	
	/**
	 * Joins without spaces, so ["a","b","c"] gives "a,b,c" and an empty list gives "".
	 */
	public static String joinWithComma(ArrayList<String> data)
	{
		StringBuilder buffer = new StringBuilder();
		
		for (int loop=0;loop<data.size();loop++)
		{
			if (loop == data.size()-1)
			{
				buffer.append(data.get(loop));
			}
			else
			{
				buffer.append(data.get(loop));
				buffer.append(",");
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * delimiter is a regular expression for String.split, so a dot must be escaped to split on
	 * dots. Trailing empty pieces are dropped: "a,b,," split on "," gives [a, b]. The returned
	 * ArrayList can be resized.
	 */
	public static ArrayList<String> splitToList(String text,String delimiter)
	{
		return new ArrayList<String>(Arrays.asList(text.split(delimiter)));
	}

	/**
	 * Shows message with a single neutral OK button. The message and the label are each wrapped in
	 * a CustomTypefaceSpan built with "HelveticaNeue", and the dialog is shown at once.
	 */
	public static void showNeutralDialog(Context context,String message,DialogInterface.OnClickListener clickListener)
	{
		SpannableString text = new SpannableString(message);
		text.setSpan(new CustomTypefaceSpan(context,"HelveticaNeue"), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		SpannableString ok = new SpannableString("OK");
		ok.setSpan(new CustomTypefaceSpan(context,"HelveticaNeue"), 0, ok.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		AlertDialog dialog = new AlertDialog.Builder(context)
		.setMessage(text)
		.setNeutralButton(ok, clickListener)
		.create();
		
	    dialog.show();
	}
	
	/**
	 * Login prompt whose two labels come from R.string.login and R.string.later. Unlike the other
	 * dialogs here, they are set as plain strings without the typeface span.
	 */
	public static void showLoginDialog(Context context,String message,DialogInterface.OnClickListener positive,DialogInterface.OnClickListener negative)
	{	
		AlertDialog dialog = new AlertDialog.Builder(context)
		.setMessage(message)
		.setPositiveButton(context.getResources().getString(R.string.login), positive)
		.setNegativeButton(context.getResources().getString(R.string.later), negative)
		.create();
		
	    dialog.show();
	}
	
	/**
	 * The parameter order is negativeText before positiveText and negativeListener before
	 * positiveListener, while the builder attaches the positive button first. The message and both
	 * labels get the "HelveticaNeue" span.
	 */
	public static void showTwoButtonDialog(Context context,String message,String negativeText,String positiveText,DialogInterface.OnClickListener negativeListener,DialogInterface.OnClickListener positiveListener)
	{
		SpannableString span = new SpannableString(message);
		span.setSpan(new CustomTypefaceSpan(context,"HelveticaNeue"), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		SpannableString positiveSpan = new SpannableString(positiveText);
		positiveSpan.setSpan(new CustomTypefaceSpan(context,"HelveticaNeue"), 0, positiveSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		SpannableString negativeSpan = new SpannableString(negativeText);
		negativeSpan.setSpan(new CustomTypefaceSpan(context,"HelveticaNeue"), 0, negativeSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		AlertDialog dialog = new AlertDialog.Builder(context)
		.setMessage(span)
		.setPositiveButton(positiveSpan, positiveListener)
		.setNegativeButton(negativeSpan, negativeListener)
		.create();
		
	    dialog.show();
	}
	
	/**
	 * Same as showTwoButtonDialog, plus a title that is set as plain text without the span.
	 */
	public static void showTitledDialog(Context context,String message,String negativeText,String positiveText,String title,DialogInterface.OnClickListener negativeListener,DialogInterface.OnClickListener positiveListener)
	{
		SpannableString span = new SpannableString(message);
		span.setSpan(new CustomTypefaceSpan(context,"HelveticaNeue"), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		SpannableString positiveSpan = new SpannableString(positiveText);
		positiveSpan.setSpan(new CustomTypefaceSpan(context,"HelveticaNeue"), 0, positiveSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		SpannableString negativeSpan = new SpannableString(negativeText);
		negativeSpan.setSpan(new CustomTypefaceSpan(context,"HelveticaNeue"), 0, negativeSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(span)
		.setPositiveButton(positiveSpan, positiveListener)
		.setNegativeButton(negativeSpan, negativeListener)
		.create();
		
	    dialog.show();
	}	
	
	/**
	 * Records title in "counter-book" under the group for its uppercased first letter, so "harry"
	 * is stored as {"H":{"harry":true}}. Null or empty titles are ignored. Titles are kept as
	 * given, so "Harry" and "harry" are separate entries in the same group.
	 */
	public static void markBookCounted(SharedPreferences prefs,String title)
	{
		boolean marked = false;
		
		if (title != null && !title.equalsIgnoreCase(""))
		{
			String letter = title.substring(0, 1).toUpperCase();
			String counter = prefs.getString("counter-book", "0");
			JSONObject theData = new JSONObject();
			JSONObject subData = new JSONObject();
			
			// "0" is the default that means nothing is stored; theData and subData then stay the
			// empty objects created above.
			if (!counter.equalsIgnoreCase("0"))
			{
				try 
				{
					theData = new JSONObject(counter);
					
					subData = theData.optJSONObject(letter);
					if (subData != null)
					{
						marked = subData.optBoolean(title, false);
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			
			// subData is null only when the stored data parsed but held no group for this letter,
			// so an empty group is added before the title goes into it.
			if (subData == null)
			{
				try 
				{
					theData.put(letter, new JSONObject());
					
					subData = theData.optJSONObject(letter);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			
			// An already marked title needs no write, so the preference is saved only when
			// something changes.
			if (!marked)
			{
				try 
				{
					subData.put(title, true);
					theData.put(letter, subData);
					
					prefs.edit().putString("counter-book", theData.toString()).apply();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void showSnackbar(View view,String message)
	{
    	Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
	}
	
	/**
	 * Both conditions must hold: a non-empty "email" preference and "login_status" set to true;
	 * either one alone gives false.
	 */
	public static boolean isLoggedIn(SharedPreferences prefs)
	{
		return !prefs.getString("email", "").equalsIgnoreCase("") && prefs.getBoolean("login_status",false) ? true : false;
	}
	
	/**
	 * dateStr must start with yyyy-MM-dd, at least ten characters with any separators at indexes 4
	 * and 7; anything after, such as a time part, is ignored. Returns the full weekday name for
	 * that date.
	 */
	public static String getDayName(String dateStr)
	{
    	int year = Integer.valueOf(dateStr.substring(0,4));
    	int month = Integer.valueOf(dateStr.substring(5,7));
    	int day = Integer.valueOf(dateStr.substring(8,10));
    	
    	Date date = new Date();
    	SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd", 
                new Locale("id")
        );
    	
    	try 
    	{
			// The parts are rejoined without zero padding, so month 3 becomes "3", which the MM
			// and dd patterns still read. If parsing fails, date keeps the current time and
			// today's weekday is returned.
			date = format.parse(year+"-"+month+"-"+day);
		} 
    	catch (ParseException e1) 
    	{
			e1.printStackTrace();
		}
    	
    	GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta"), 
                new Locale("id")
        );
    	
    	// android.text.format.DateFormat renders "EEEE" as the full day name in the device's
    	// default locale.
    	return (String) DateFormat.format(
                "EEEE", 
                date
        );
	}
	
	/**
	 * title must be non-empty, because its first character picks the group. Returns false when
	 * nothing is stored, when the letter's group is missing or when the title is absent, since any
	 * failure along the lookup is caught.
	 */
	public static boolean isBookCounted(SharedPreferences prefs,String title)
	{
		boolean marked = false;
		String counter = prefs.getString("counter-book", "0");
		String letter = title.substring(0, 1).toUpperCase();
		
		try 
		{
			marked = new JSONObject(counter).optJSONObject(letter).optBoolean(title, false);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return marked;
	}
	
	/**
	 * Maps English day names, in any case, to the lowercase forms senin through minggu that
	 * translateDayToEnglish accepts; anything else gives "".
	 */
	public static String translateDayToIndonesian(String day)
	{
		day = day.equalsIgnoreCase("monday") ? "senin" : day.equalsIgnoreCase("tuesday") ? "selasa" : day.equalsIgnoreCase("wednesday") ? "rabu" : day.equalsIgnoreCase("thursday") ? "kamis" : day.equalsIgnoreCase("friday") ? "jumat" : day.equalsIgnoreCase("saturday") ? "sabtu" : day.equalsIgnoreCase("sunday") ? "minggu" : "";
		
		return day;
	}
	
	/**
	 * Empties the letter group of the given key and keeps the other groups.
	 * Nothing changes when it is "0" or fails to parse.
	 */
	public static void clearCounterEntry(SharedPreferences prefs,String key)
	{
		String counter = prefs.getString("counter-book", "0");
		
		if (!counter.equalsIgnoreCase("0"))
		{
			try 
			{
				JSONObject theData = new JSONObject(counter);
				// put replaces the group with an empty object, or adds one when key was absent,
				// and the whole object is written back.
				theData.put(key, new JSONObject());
				prefs.edit().putString("counter-book", theData.toString()).apply();
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * title must be non-empty. Its letter group stays stored even when this removes its last title.
	 */
	public static void removeCounterEntry(SharedPreferences prefs,String title)
	{
		String counter = prefs.getString("counter-book", "0");
		String letter = title.substring(0,1).toUpperCase();
		
		if (!counter.equalsIgnoreCase("0"))
		{
			try 
			{
				JSONObject theData = new JSONObject(counter);
				JSONObject subData = theData.optJSONObject(letter);
				if (subData != null)
				{
					// Removing a title that is not in the group changes no data, but the
					// preference is still rewritten.
					subData.remove(title);
					theData.put(letter, subData);
					prefs.edit().putString("counter-book", theData.toString()).apply();
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Counts the titles in the group named key, so {"H":{"a":true,"b":true}} with key "H" gives 2.
	 * The stored "0", which fails to parse, and a missing group are both caught and give 0.
	 */
	public static int getCounterSize(SharedPreferences prefs,String key)
	{
		String counter = prefs.getString("counter-book", "0");
		int size = 0;
		
		try 
		{
			JSONObject theData = new JSONObject(counter);
			size = theData.optJSONObject(key).length();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return size;
	}
	
	/**
	 * Returns seconds from now until time ("yyyy-MM-dd HH:mm:ss"), negative once it has passed.
	 * The current time is read on the 12-hour clock and rebuilt as 24-hour. This relies on the
	 * AM/PM marker being two characters after a space. A time that fails to parse leaves targetDate
	 * null, and the subtraction then throws.
	 */
	public static long secondsUntil(String time)
	{
		DateFormat format = new DateFormat();
		// The current time uses hh plus the a marker, ending for example in "03:15:20 PM"; the
		// steps below turn it into the HH form that time uses.
		String now = format.format("yyyy-MM-dd hh:mm:ss a", new Date()).toString();
		
		// Get am pm
		boolean pm = now.substring(now.length()-2, now.length()).equalsIgnoreCase("PM") ? true : false;
		
		// Get hour
		String rest = "";
		String hh = "";
		String[] temp = null;
		int hour24 = 0;
		if (pm)
		{
			rest = now.substring(0, now.length()-3);
			// With the marker and its space cut off, rest ends in hh:mm:ss, so the characters from
			// length-8 to length-6 are the two hour digits.
			hh = rest.substring(rest.length()-8, rest.length()-6);
			
			// 12 PM stays 12 and every other PM hour adds 12, so "03" becomes 15.
			hour24 = hh.equalsIgnoreCase("12") ? 12 : 12+Integer.valueOf(hh);
			
			temp = rest.split(" ");
			// replaceFirst swaps the first occurrence of the hour digits in the time part, so
			// "03:15:20" becomes "15:15:20".
			temp[1] = temp[1].replaceFirst(hh, String.valueOf(hour24));
			
			now = temp[0]+" "+temp[1];
		}
		else
		{
			rest = now.substring(0, now.length()-3);
			hh = rest.substring(rest.length()-8, rest.length()-6);
			hour24 = Integer.valueOf(hh);
			// 12 AM becomes hour 0 and is written unpadded, as in "0:05:00", which the HH pattern
			// still parses.
			hour24 = hour24 == 12 ? 0 : hour24;
			
			temp = rest.split(" ");
			temp[1] = temp[1].replaceFirst(hh, String.valueOf(hour24));
			
			now = temp[0]+" "+temp[1];
		}
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date nowDate = null;
		Date targetDate = null;
		
		try 
		{
			// Both strings are read with the same pattern in the device's default time zone.
			nowDate = simpleDateFormat.parse(now);
			targetDate = simpleDateFormat.parse(time);				
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
	    }
		
		long difference = targetDate.getTime()-nowDate.getTime();
		long elapsedHours = difference / 3600000L;
		long elapsedMinutes = difference / 60000L % 60L;
		long elapsedSeconds = difference / 1000L % 60L;
		
		// Long division truncates toward zero, so 1999 ms ahead gives 1 and 1999 ms past gives -1.
		return difference/1000;
	}
	
	/**
	 * Normalises a time to hh:mm by dropping colons and left-padding to four digits: "9:30"
	 * becomes "0930", then "09:30", and "5" becomes "00:05".
	 */
	public static String formatTime(String time)
	{
		String modified = time.replace(":","");
		
		if (modified.length() == 1)
		{
			modified = "000"+modified;
		}
		
		if (modified.length() == 2)
		{
			modified = "00"+modified;
		}
		
		if (modified.length() == 3)
		{
			modified = "0"+modified;
		}
		
		// Only the first four digits are kept, so "08:30:00" gives "08:30". The input must be
		// non-empty after colons are removed, because an empty string reaches this substring call
		// unpadded.
		modified = modified.substring(0,2)+":"+modified.substring(2,4);
		
		return modified;
	}
	
	/**
	 * Converts the current time the same way secondsUntil does, then returns true only when time,
	 * in yyyy-MM-dd HH:mm:ss form, is strictly earlier than now to the second.
	 */
	public static boolean isBeforeNow(String time)
	{
		DateFormat format = new DateFormat();
		String now = format.format("yyyy-MM-dd hh:mm:ss a", new Date()).toString();
		
		// Get am pm
		boolean pm = now.substring(now.length()-2, now.length()).equalsIgnoreCase("PM") ? true : false;
		
		// Get hour
		String rest = "";
		String hh = "";
		String[] temp = null;
		int hour24 = 0;
		if (pm)
		{
			rest = now.substring(0, now.length()-3);
			hh = rest.substring(rest.length()-8, rest.length()-6);
			
			hour24 = hh.equalsIgnoreCase("12") ? 12 : 12+Integer.valueOf(hh);
			
			temp = rest.split(" ");
			temp[1] = temp[1].replaceFirst(hh, String.valueOf(hour24));
			
			now = temp[0]+" "+temp[1];
		}
		else
		{
			rest = now.substring(0, now.length()-3);
			hh = rest.substring(rest.length()-8, rest.length()-6);
			hour24 = Integer.valueOf(hh);
			hour24 = hour24 == 12 ? 0 : hour24;
			
			temp = rest.split(" ");
			temp[1] = temp[1].replaceFirst(hh, String.valueOf(hour24));
			
			now = temp[0]+" "+temp[1];
		}
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date nowDate = null;
		Date targetDate = null;
		
		try 
		{
			nowDate = simpleDateFormat.parse(now);
			targetDate = simpleDateFormat.parse(time);				
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
	    }
		
		return targetDate.before(nowDate);
	}
	
	public static boolean isValidEmail(String target) {
		// The whole string must match: a local part of word characters, dots and hyphens, then @,
		// then one or more labels that each end in a dot, then a final part of 2 to 4 letters in
		// any case. A final part such as com passes, while one of five or more letters fails.
		String pattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		Pattern emailPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		Matcher matcher = emailPattern.matcher(target);
		return matcher.matches();
	}
	
	/**
	 * secondsText is a count of seconds, so 3725 gives "01:02:05". Hours are not capped, so 360000 gives
	 * "100:00:00".
	 */
	public static String formatDuration(String secondsText)
	{
		Long seconds = Long.valueOf(secondsText);
		Long minutes = Long.valueOf(0);
		Long hours = Long.valueOf(0);
		
		// Whole hours are taken first, then whole minutes from what is left, so 59 gives
		// "00:00:59".
		hours = seconds/3600;
		seconds = seconds - hours * 3600;
		minutes = seconds/60;
		seconds = seconds - minutes * 60;
		
		String h = hours < 10 ? "0"+hours : String.valueOf(hours);
		String m = minutes < 10 ? "0"+minutes : String.valueOf(minutes);
		String s = seconds < 10 ? "0"+seconds : String.valueOf(seconds);
		
		return h+":"+m+":"+s;
	}
	
	/**
	 * Capitalises the first non-whitespace character of each word with Character.toTitleCase and
	 * lowercases the rest, so "hELLO   wORLD" gives "Hello   World". Whitespace is kept as it is,
	 * and null returns null.
	 */
	public static String toTitleCase(String str) 
	{
        if(str == null) 
        {
            return null;
        }
        boolean space = true;
        StringBuilder builder = new StringBuilder(str);
        final int len = builder.length();

        for(int i = 0; i < len; ++i) 
        {
            char c = builder.charAt(i);
            if(space) 
            {
                if(!Character.isWhitespace(c)) 
                {
                    // Convert to title case and switch out of whitespace mode.
                    builder.setCharAt(i, Character.toTitleCase(c));
                    space = false;
                }
            } 
            else if(Character.isWhitespace(c)) 
            {
                // Any whitespace character, including tabs and newlines, starts a new word.
                space = true;
            } 
            else 
            {
                builder.setCharAt(i, Character.toLowerCase(c));
            }
        }
        return builder.toString();
    }
}
