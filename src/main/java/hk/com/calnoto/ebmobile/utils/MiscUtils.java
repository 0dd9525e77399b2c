/*
 * Groups stateless helpers used across the app: converting dips, sp and pt to pixels through the
 * display metrics, alert dialogs, a network check, date parsing, turning bracket markup into
 * coloured spans, looking up video URLs over HTTP, and a character substitution routine. Most
 * helpers read resources through App.getAppContext(), so the application context must exist before
 * they run. Shared state is limited to a lazily created click-sound player, a two-digit number
 * formatter and the substitution table filled in the static initializer.
 */
package hk.com.calnoto.ebmobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

import hk.com.calnoto.ebmobile.App;
import hk.com.calnoto.ebmobile.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MiscUtils {
	private static final String TAG = "MiscUtils";
	/**
	 * Created on the first click and reused for every later one; nothing here releases it.
	 */
	private static MediaPlayer mButtonClickSound;
	public static float getDensity() {
		
		return App.getAppContext().getResources().getDisplayMetrics().density;
	}
	
	public static void playButtonClickSound(){
		if(mButtonClickSound == null)mButtonClickSound = MediaPlayer.create(App.getAppContext(), R.raw.click);
		// Each click restarts playback 400 ms into the clip rather than at the start.
		mButtonClickSound.seekTo(400);
		mButtonClickSound.start();
	}
	/**
	 * Lower-case month abbreviations; the position of a match is the zero-based Calendar month
	 * that parseDate passes to Calendar.set.
	 */
	private static final String[] months = new String[]{"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
	public static int pixelsFromDips(float dips)
	{
	    Resources r = App.getAppContext().getResources();
	    // Adding 0.5 before truncating rounds to the nearest pixel: 3 dips at density 1.5 is 4.5,
	    // plus 0.5 gives 5 rather than 4.
	    return (int) (dips * (r.getDisplayMetrics().density) + 0.5f);
	}
	public static int pixelsFromSps(float sps)
	{
	    Resources r = App.getAppContext().getResources();
	    // Unlike pixelsFromDips, this cast truncates without rounding, and the sp factor also
	    // follows the user's font scale.
	    return (int) TypedValue.applyDimension(
	            TypedValue.COMPLEX_UNIT_SP, sps,	            r.getDisplayMetrics());
	    
	}
	public static int pixelsFromPts(float pts)
	{
	    Resources r = App.getAppContext().getResources();

	    return (int) TypedValue.applyDimension(
	            TypedValue.COMPLEX_UNIT_PT, pts,
	            r.getDisplayMetrics());
	}
	/**
	 * Writes two lower-case hex digits per byte, high nibble first, and the do-while runs exactly
	 * twice as two_halfs goes 0 then 1. For byte 0xA3 (-93), the sign-extended int shifted by >>>
	 * 4 and masked with 0x0F gives 0x0A, so the output is 'a' then '3'.
	 */
	private static String convertToHex(byte[] data) {
	    StringBuilder buf = new StringBuilder();
	    for (byte b : data) {
	        int halfbyte = (b >>> 4) & 0x0F;
	        int two_halfs = 0;
	        do {
	            buf.append((0 <= halfbyte) && (halfbyte <= 9)
	                    ? (char) ('0' + halfbyte)
	                    : (char) ('a' + (halfbyte - 10)));
	            halfbyte = b & 0x0F;
	        } while(two_halfs++ < 1);
	    }
	    return buf.toString();
	}
	public static float getDistance(float x1, float y1, float x2, float y2){
		float dx = x1-x2;
		float dy = y1-y2;
		return (float) Math.sqrt(dx*dx + dy*dy);
	}
	
	public static void alert(Context context, int messageId){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
	
	public static void alert(Context context, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
	
	/**
	 * Same as alert, but setCancelable(false) means only OK can dismiss it.
	 */
	public static void alertModal(Context context, int messageId){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.ok, null);
		builder.setCancelable(false);
		builder.show();
	}
	
	/**
	 * Cannot be dismissed except by OK. OK finishes the activity and then ends the whole process
	 * with System.exit(0), so any other activities and background work stop too.
	 */
	public static void alertAndExit(final Activity context, int messageId){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(messageId);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface di, int which) {
				context.finish();
				System.exit(0);
			}
			
		});
		builder.show();
	}
	
	public static void showProgress(Context context){
	}
	
	/**
	 * Return true if either mobile or wifi network is online. Requires ACCESS_NETWORK_STATE permission
	 */
	public static boolean isNetworkOnline() {
		// Any exception from the connectivity service is logged and leaves isOnline false, so
		// errors read as offline.
		boolean isOnline = false;
		try{
			ConnectivityManager cm = (ConnectivityManager)App.getAppContext().getSystemService( Context.CONNECTIVITY_SERVICE);
			
			// Mobile is checked first. Wi-Fi is queried only when mobile is absent or not
			// CONNECTED, and a CONNECTING state counts as offline.
			NetworkInfo netMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(netMobile != null && netMobile.getState()==NetworkInfo.State.CONNECTED){
				isOnline  = true;
			}else{
				NetworkInfo netWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				isOnline = (netWifi != null && netWifi.getState()==NetworkInfo.State.CONNECTED);
			}
		}catch(Exception e){
			EBLog.e(TAG, "Error",e);
		}
		
		return isOnline;
	}
	
	public static Date parseDate(String date){
		// Null or empty input yields the current time rather than null.
		if(date == null || date.equals("")) return new Date();
		// e.g 26 Jun 2014
		String[] terms = date.split(" ");
		// Expects "day month year" separated by single spaces. A middle term of "Jun" gives month
		// index 5, and an unknown name leaves month 0 (January). Fewer than three terms, or a
		// non-numeric day or year, throws.
		int day = Integer.parseInt(terms[0]);
		int year = Integer.parseInt(terms[2]);
		int month = 0;
		for(int i=0;i<months.length;i++){
			if(terms[1].toLowerCase().equals(months[i])){
				month = i;
			}
		}
		
		EBLog.d(TAG, "parseDate date="+date+" --> day=" + day+" month=" + month+" year="+year);
		Calendar calendar = Calendar.getInstance();
		// The time of day is set to 00:00, but seconds and milliseconds keep the current clock
		// values from getInstance.
		calendar.set(year, month, day, 0, 0);
		return calendar.getTime();
	}
	
	// string format (yyyy-MM-dd HH:mm:ss.SSS)
	public static Date parseLongDate(String date){
		if(date == null || date.equals("")) return new Date();
	
		// A new formatter is built on every call. A parse failure is logged and returns null,
		// unlike empty input, which returns the current time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		try {
			return sdf.parse(date);
		} catch (ParseException e) {
			EBLog.e(TAG, "Cannot parse date="+date+ " reason "+e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Pads to at least two digits: 7 gives "07", 12 gives "12", and 123 stays "123".
	 */
	private static final NumberFormat mNumberFormat = new DecimalFormat("00");
	public static String formatNumber(int val){
		return mNumberFormat.format(val);
	}
	
	public static void append(SpannableStringBuilder builder, CharSequence text, Object what,int flags){
		// The length is recorded before appending, so the span covers exactly the new text:
		// appending "cd" to "ab" spans 2 to 4.
		int len = builder.length();
		builder.append(text);
		
		builder.setSpan(what, len, builder.length(), flags);
	}
	
	// parse styled string (e.g ((Abc)) {{473437}} [[:video]] )
	public static SpannableStringBuilder parseStyledString(String content){
		SpannableStringBuilder builder = new SpannableStringBuilder();
		
	
		// At each "((", "{{" or "[[" with a matching closer somewhere after it, the inner text is
		// appended in green, red or purple, and the markers are dropped. i jumps to the closer's
		// second character so the loop's i++ moves past it. For "x((ab))y": at i=1 the closer is
		// found at 5, "ab" is appended green, i becomes 6, and the next pass copies 'y'. Any other
		// character is copied one at a time.
		for(int i=0;i<content.length();i++){
			String prefix2 = content.substring(i, Math.min(i+2, content.length()-1));
			if(prefix2.equals("((") && content.indexOf("))", i+1) >= 0){
				int end = content.indexOf("))", i+1) ;
				MiscUtils.append(builder, content.substring(i+2, end), new ForegroundColorSpan(App.getAppContext().getResources().getColor(R.color.eb_green)),0);
				i = end+1;
			}else if(prefix2.equals("{{") && content.indexOf("}}", i+1) >= 0){
				int end = content.indexOf("}}", i+1) ;
				MiscUtils.append(builder, content.substring(i+2, end), new ForegroundColorSpan(App.getAppContext().getResources().getColor(R.color.eb_red)),0);
				i = end+1;
			}else if(prefix2.equals("[[") && content.indexOf("]]", i+1) >= 0){
				int end = content.indexOf("]]", i+1) ;
				MiscUtils.append(builder, content.substring(i+2, end), new ForegroundColorSpan(App.getAppContext().getResources().getColor(R.color.eb_purple)),0);
				i = end+1;
			}else{
				builder.append(content.charAt(i));
			}
		}
		
	
		
		
		return builder;
	}
	
	// parse styled string (e.g ((Abc)) {{473437}} [[:video]] )
	public static SpannableStringBuilder parseStyledString(String content, int color){
		SpannableStringBuilder builder = new SpannableStringBuilder();
		
	
		// Strips the same markers as the other overload but leaves the inner text unstyled, then
		// colours the whole result with the single given color.
		for(int i=0;i<content.length();i++){
			String prefix2 = content.substring(i, Math.min(i+2, content.length()-1));
			if(prefix2.equals("((") && content.indexOf("))", i+1) >= 0){
				int end = content.indexOf("))", i+1) ;
				builder.append(content.substring(i+2, end));
				i = end+1;
			}else if(prefix2.equals("{{") && content.indexOf("}}", i+1) >= 0){
				int end = content.indexOf("}}", i+1) ;
				builder.append(content.substring(i+2, end));
				i = end+1;
			}else if(prefix2.equals("[[") && content.indexOf("]]", i+1) >= 0){
				int end = content.indexOf("]]", i+1) ;
				builder.append(content.substring(i+2, end));
				i = end+1;
			}else{
				builder.append(content.charAt(i));
			}
		}
		
		builder.setSpan(new ForegroundColorSpan(color), 0, builder.length(), 0);
		
		
		return builder;
	}
	
	
	
	 /**
	  * Reads line by line and adds '\n' after each, so non-empty output always ends with a newline
	  * and CR LF endings become LF. A read error stops reading and returns what was collected so
	  * far. The stream is closed in every case.
	  */
	 private static String convertStreamToString(InputStream is){
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	        StringBuilder sb = new StringBuilder();
	 
	        String line = null;
	        try {
	            while ((line = reader.readLine()) != null) {
	                sb.append(line).append('\n');
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	 
	        return sb.toString();
	    }
	
	 /**
	  * Performs a blocking HTTP GET, so it must run off the main thread. The body, with newlines
	  * added, is returned only if it is at least 20 characters long; a shorter body, a bad URL or
	  * an I/O error yields null.
	  */
	 public static String getUrlVideoRTSPByIdv3(final String id){
	        try {
	        	 String urlVideo = "http://video-service.example/?type=video/mp4&id="+id;
	    		 URL videoUrl = new URL(urlVideo);
	    		 EBLog.d(TAG, videoUrl.toString());
	    		 
	    		 HttpURLConnection httpcon = (HttpURLConnection) videoUrl.openConnection();
	    		 InputStream response = httpcon.getInputStream();
	    		 String res = convertStreamToString(response);
	    		 int len = res.length();
	    		 if(len<20)
	    			 return null;
	    		 
	    		 return res;
	         }catch (MalformedURLException e) {
	             e.printStackTrace();
	         }catch (IOException e) {
	             e.printStackTrace();
	         }



	         return null;
	     }
	 public static String getUrlVideoRTSPById(String id){
		 // Builds a watch URL whose v parameter getUrlVideoRTSP then extracts back into the bare
		 // id.
		 String urlVideo = "http://www.youtube.com/watch?v="+id;
		 return getUrlVideoRTSP(urlVideo);
	 }
	 /**
	  * Extracts the id, fetches the video's feed XML in a blocking call, and scans its
	  * media:content elements. Each element that has a yt:format and a url makes that url the
	  * candidate. The first element with yt:format "1" returns at once; otherwise the last
	  * candidate is returned, or the input URL if there was none. Any exception also returns the
	  * input URL.
	  */
	 public static String getUrlVideoRTSP(String videoUrl){
		 
	     try{
	    	 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	 DocumentBuilder builder = factory.newDocumentBuilder();
	    	 // external entities resolve to nothing
	    	 builder.setEntityResolver(new EntityResolver() {
	    		 @Override
	    		 public InputSource resolveEntity(String publicId, String systemId) {
	    			 return new InputSource(new StringReader(""));
	    		 }
	    	 });
	    	 String id = extractYoutubeId(videoUrl);
	    	 URL gdata =  new URL("http://gdata.youtube.com/feeds/api/videos/"+id);
	    	 EBLog.d(TAG, gdata.toString());
	    	 HttpURLConnection httpcon = (HttpURLConnection) gdata.openConnection();
	    	 InputStream response = httpcon.getInputStream();
	    	 Document doc = builder.parse(response);
	    	 response.close();
	    	 httpcon.disconnect();
	    	 Element root = doc.getDocumentElement();
	    	 // The factory is not namespace-aware, so this matches the literal prefixed tag name.
	    	 NodeList items = root.getElementsByTagName("media:content");
	    	 String rtsp_url = videoUrl;


	    	 for(int i=0;i<items.getLength();++i ) 
	    	 {
	    		 Node item = items.item(i);
	    		 if(item == null) continue;
	    		 NamedNodeMap attrs = item.getAttributes();
	    		 HashMap<String,String> map = new HashMap<String, String>();
	    		 // Copies the attributes into a map keyed by their qualified names, such as
	    		 // "yt:format".
	    		 for(int x=0; x < attrs.getLength(); ++x ) {
	    			 Attr att = (Attr) attrs.item(x);
	    			 map.put(att.getName(), att.getValue());

	    		 }
	    		 if(!map.containsKey("yt:format"))
	    			 continue;
	    		 String format = map.get("yt:format"); 
	    		 if(map.containsKey("url"))
	    			 rtsp_url = map.get("url");
	    		 if(format.equals("1"))
	    			 return rtsp_url;
	    	 }
	    	 return rtsp_url;
	     }catch(Exception e)
	     {
	    	EBLog.e("Get Url Video RTSP Exception======>>",  e.toString());
	    	return videoUrl; 
	     }
	     
	     

	 }
	 
	/**
	 * Returns the value of the last v parameter in the query: a query of "v=abc&t=5" gives "abc".
	 * For a URL with no query that contains "embed", it returns the text after the final slash.
	 * Otherwise, or if parsing throws, the input string itself is returned.
	 */
	public static String extractYoutubeId(String url) throws MalformedURLException {
	    String id = null;
	    try {
	        String query = new URL(url).getQuery();

	        if (query != null) {
	            String[] params = query.split("&");
	            for (String row : params) {
	                String[] keyValue = row.split("=");
	                if (keyValue[0].equals("v")) {
	                    id = keyValue[1];
	                }
	            }
	        } else {
	            if (url.contains("embed")) {
	                id = url.substring(url.lastIndexOf("/") + 1);
	            }
	        }
	    } catch (Exception ex) {
	    	EBLog.e("Exception", ex.toString());
	    }
	    if(id == null){
	    	return url;
	    }
	    return id;
	}
	
	/**
	 * Index-to-character table for ebDecrypt, with 80 entries for keys 0 to 79, filled once in the
	 * static block below.
	 */
	private static HashMap<Integer, Character> mDecryptCharMap = new HashMap<Integer, Character>();

	static{
		mDecryptCharMap.put(0 , 'c');
		mDecryptCharMap.put(1 , '3');
		mDecryptCharMap.put(2 , 'D');
		mDecryptCharMap.put(3 , '1');
		mDecryptCharMap.put(4 , 'R');
		mDecryptCharMap.put(5 , 'F');
		mDecryptCharMap.put(6 , 'P');
		mDecryptCharMap.put(7 , '9');
		mDecryptCharMap.put(8 , 'e');
		mDecryptCharMap.put(9 , 'M');
		mDecryptCharMap.put(10, '[');
		mDecryptCharMap.put(11, 'U');
		mDecryptCharMap.put(12, 'j');
		mDecryptCharMap.put(13, 'I');
		mDecryptCharMap.put(14, 'N');
		mDecryptCharMap.put(15, 'f');
		mDecryptCharMap.put(16, 'O');
		mDecryptCharMap.put(17, 'Z');
		mDecryptCharMap.put(18, 'i');
		mDecryptCharMap.put(19, '0');
		mDecryptCharMap.put(20, 'Q');
		mDecryptCharMap.put(21, 'g');
		mDecryptCharMap.put(22, '+');
		mDecryptCharMap.put(23, 'm');
		mDecryptCharMap.put(24, 'h');
		mDecryptCharMap.put(25, 'k');
		mDecryptCharMap.put(26, 'x');
		mDecryptCharMap.put(27, 'S');
		mDecryptCharMap.put(28, 'J');
		mDecryptCharMap.put(29, '5');
		mDecryptCharMap.put(30, 'p');
		mDecryptCharMap.put(31, '*');
		mDecryptCharMap.put(32, ' ');
		mDecryptCharMap.put(33, 'u');
		mDecryptCharMap.put(34, 'X');
		mDecryptCharMap.put(35, '8');
		mDecryptCharMap.put(36, 'B');
		mDecryptCharMap.put(37, '}');
		mDecryptCharMap.put(38, '`');
		mDecryptCharMap.put(39, '-');
		mDecryptCharMap.put(40, 'r');
		mDecryptCharMap.put(41, 's');
		mDecryptCharMap.put(42, ',');
		mDecryptCharMap.put(43, 'L');
		mDecryptCharMap.put(44, 'q');
		mDecryptCharMap.put(45, 'A');
		mDecryptCharMap.put(46, 'H');
		mDecryptCharMap.put(47, '@');
		mDecryptCharMap.put(48, 'l');
		mDecryptCharMap.put(49, 'n');
		mDecryptCharMap.put(50, 'b');
		mDecryptCharMap.put(51, 'V');
		mDecryptCharMap.put(52, 'T');
		mDecryptCharMap.put(53, '.');
		mDecryptCharMap.put(54, 'C');
		mDecryptCharMap.put(55, '{');
		mDecryptCharMap.put(56, 'z');
		mDecryptCharMap.put(57, '4');
		mDecryptCharMap.put(58, 'Y');
		mDecryptCharMap.put(59, 'W');
		mDecryptCharMap.put(60, 't');
		mDecryptCharMap.put(61, 'G');
		mDecryptCharMap.put(62, 'v');
		mDecryptCharMap.put(63, '7');
		mDecryptCharMap.put(64, '2');
		mDecryptCharMap.put(65, '^');
		mDecryptCharMap.put(66, '/');
		mDecryptCharMap.put(67, 'a');
		mDecryptCharMap.put(68, 'w');
		mDecryptCharMap.put(69, '|');
		mDecryptCharMap.put(70, 'd');
		mDecryptCharMap.put(71, 'o');
		mDecryptCharMap.put(72, '_');
		mDecryptCharMap.put(73, '6');
		mDecryptCharMap.put(74, '\\');
		mDecryptCharMap.put(75, 'y');
		mDecryptCharMap.put(76, 'E');
		mDecryptCharMap.put(77, '~');
		mDecryptCharMap.put(78, ']');
		mDecryptCharMap.put(79, 'K');
	}

	/**
	 * Turns each character into an index: space becomes 0, '*' to '9' (42 to 57) become 1 to 16,
	 * and '@' to '~' (64 to 126) become 17 to 79. The index is shifted by the character's position
	 * and by key, wrapped into 0 to 79, and replaced through mDecryptCharMap. Characters outside
	 * those ranges are copied unchanged. For example, 'A' (65) at position 2 with key 10 gives
	 * index 18 + 2 + 10 = 30.
	 */
	public static String ebDecrypt(String src, int key){
		StringBuilder sb = new StringBuilder();
		for(int i=0;i< src.length();i++){
			char c = src.charAt(i);
			//' ': 32
			char val = Character.MAX_VALUE;
			if(c == 32){ //' '
				val = 0;
			}else if(c >= 42 && c<=57){
				val = (char)(c -41);
			}else if(c>=64 && c<=126){
				val = (char)(c-47);
			}
			
			if(val >=0 && val <= 79){
				val += i;
				val += key;
				// Repeated subtraction wraps the sum into 0 to 79: index 70 at position 5 with key
				// 100 sums to 175, which reduces to 95 and then 15.
				while(val>=80){
					val -= 80;
				}
				sb.append(mDecryptCharMap.get((int)val));
			}else{
				sb.append(src.charAt(i));
			}
		}
		
		return sb.toString();
	}
}
