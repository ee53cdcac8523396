/*
 * Builds the HSEQ app's report payloads and reads its stored settings. getSJAJson and getIAJson
 * assemble JSON by string concatenation from SJA, Risk, IA and Checkpoint models, escaping text
 * through HSEQUtils.string2Json and converting dates with replaceUSDateFormatASDBFormat. The
 * receiver and option lookups parse JSON kept in SharedPreferencesHelper on every call, and each
 * returned list starts with a blank entry so that indexes line up with spinner positions. The rest
 * are Android helpers: field validation, toasts, reading text files, and copying bundled assets
 * into TARGET_BASE_PATH on external storage.
 */
package com.melnebex.hseq.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.roscopeco.ormdroid.Entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.HSEQUtils;
import no.melnebex.utils.SharedPreferencesHelper;

public class HSEQReportsUtils {
	/**
	 * Computed once when the class loads, so a later change of external storage location is not
	 * picked up; copyFile, copyFileOrDir and getTtfName all build their paths from it.
	 */
	static public final String TARGET_BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/HSEQ Report/";

	/**
	 * The current text is turned into a plain string by the concatenation, so any earlier styling
	 * is lost, and each call appends another red asterisk.
	 */
	public static void setMandatory(TextView tv) {
		tv.setText(Html.fromHtml("<html>" + tv.getText() + "<font color=red>"  + "&nbsp;*" + "</font></html>"));
	}
	
	/**
	 * A field is bad when an EditText holds only whitespace or a Spinner still shows position 0,
	 * its placeholder entry; other objects are logged and treated as valid.
	 */
	public static boolean badReportField(Object obj) {
		// getClass() is compared exactly, so subclasses of EditText or Spinner fall through to the
		// warning branch and pass as valid.
		if (obj.getClass() == EditText.class)
			return ((EditText)obj).getText().toString().trim().length() == 0;
		else if (obj.getClass() == Spinner.class)
			return ((Spinner)obj).getSelectedItemPosition() == 0;
		else
			Log.w(HSEQReportsUtils.class.getName(),"Unable to validate field");
		return false;
	}
	
	/**
	 * Splits on single spaces and proper-cases each word, e.g. "hello big WORLD" becomes
	 * "HelloBigWorld".
	 */
	public static String toCamelCase(String init) {
	    String ret = "";
	    String[] tmp = init.split(" ");
	    for (String word : tmp)
	      ret += toProperCase(word);
	    return ret;
	}
	/**
	 * Capitalizes accepting word first character
	 * and down casting rest of the word
	 * @param s - a word String Object
	 * @return - Properly casted word String Object
	 */
	static String toProperCase(String s) {
		// Needs at least one character, so input to toCamelCase with a leading or doubled space
		// throws StringIndexOutOfBoundsException.
		return s.substring(0, 1).toUpperCase() +
                        s.substring(1).toLowerCase();
	}
	
	public static boolean hasSDCard(){
		String status = Environment.MEDIA_MOUNTED;
		String state = Environment.getExternalStorageState();
		// The current storage state is checked against the mounted constant, and getSavingPath
		// uses the answer to choose between a path and null.
		if (status.endsWith(state)){
		return true;
		}else {
		return false;
		}
	}

	public static String getSavingPath(){

		StringBuffer sb = new StringBuffer();

		if(hasSDCard()){
		// Callers must handle null, which is returned when hasSDCard reports no mounted storage.
		return sb.append(Environment.getExternalStorageDirectory()).append("/data/.data/").toString();
		}else{
		return null;
		}	
	}
	
	public static void showToast(Context ctx, String msg)
	{
		Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG); 
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	// The casts assume the default toast view is a LinearLayout whose first child is the
    	// message TextView. Any other layout throws ClassCastException. A text toast on newer
    	// Android has no view, and then keeps the system's text size.
    	LinearLayout linearLayout = (LinearLayout) toast.getView();  
    	if (linearLayout != null) {
    		View child = linearLayout.getChildAt(0);  
    		((TextView) child).setTextSize(23);  
    	}
    	toast.show();  
	}
	
	public static String getContents(File aFile) 
	{
		StringBuilder contents = new StringBuilder();
		
		try 
		{
			// The whole file is read line by line, so its line endings come back as this
			// platform's separator.
			BufferedReader input =  new BufferedReader(new FileReader(aFile));
			try 
			{
				String line = null; 
				while (( line = input.readLine()) != null)
				{
					contents.append(line);
					// A separator is added after every line, including the last. On an IOException
					// null is returned, not what was read so far.
					contents.append(System.getProperty("line.separator"));
				}
			}
			finally 
			{
				input.close();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
		return contents.toString();
	}
	
    
    /**
     * Starts at the assets root (empty path) and lets copyFileOrDir walk the tree recursively.
     */
    public static void copyAssetsFilesToSdCard(Context ctx)
    {
    	copyFileOrDir("", ctx); // copy all files in assets folder in my project
    }
    
    /**
     * Directories are recognised by AssetManager.list returning entries; a path with no entries is
     * copied as a file, so an empty asset directory would also be treated as a file.
     */
    private static void copyFileOrDir(String path, Context ctx) 
    {
        AssetManager assetManager = ctx.getAssets();
        String assets[] = null;
        try {
            Log.i("tag", "copyFileOrDir() ");
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyFile(path, ctx);
            } else {
                String fullPath = TARGET_BASE_PATH + path;
                Log.i("tag", "path="+fullPath);
                File dir = new File(fullPath);
                // The prefix test is on the directory being visited, so an asset directory whose
                // path starts with images, sounds or webkit is neither created nor descended into;
                // its files are never copied.
                if (!dir.exists() && !path.startsWith("images") && !path.startsWith("sounds") && !path.startsWith("webkit"))
                    if (!dir.mkdirs())
                        Log.i("tag", "could not create dir "+fullPath);
                for (int i = 0; i < assets.length; ++i) {
                    String p;
                    if (path.equals(""))
                        p = "";
                    else 
                        p = path + "/";

                    // Children get a "/" separator except at the root, where "" plus "fonts" must
                    // stay "fonts" rather than "/fonts".
                    if (!path.startsWith("images") && !path.startsWith("sounds") && !path.startsWith("webkit"))
                    copyFileOrDir(p + assets[i], ctx);
                }
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
        }

    }

    /**
     * Copies one asset to the same relative path under TARGET_BASE_PATH; the parent directory must
     * already exist, which copyFileOrDir creates beforehand.
     */
    private static void copyFile(String filename, Context ctx) {
        AssetManager assetManager = ctx.getAssets();

        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try {
            Log.i("tag", "copyFile() "+filename);
            in = assetManager.open(filename);
            if (filename.endsWith(".jpg")) // the ".jpg" extension is dropped from the target name
                newFileName = TARGET_BASE_PATH + filename.substring(0, filename.length()-4);
            else
                newFileName = TARGET_BASE_PATH + filename;
            // FileOutputStream truncates an existing file, so each run overwrites earlier copies;
            // e.g. "logo.jpg" lands at TARGET_BASE_PATH + "logo".
            out = new FileOutputStream(newFileName);

            // Copies in 1 KB chunks, writing only the count returned by read so the final partial
            // chunk is not padded.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            Log.e("tag", "Exception in copyFile() of "+newFileName);
            Log.e("tag", "Exception in copyFile() "+e.toString());
        } finally {
            // After a failure the streams that are still open are closed here.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e("tag", "Exception in copyFile() "+e.toString());
            }
        }

    }

    /**
     * Creates the base directory if needed and returns the font's path whether or not the file is
     * there yet.
     */
    public static String getTtfName(){
		File file = new File(TARGET_BASE_PATH);
		if (! file.exists())
			file.mkdirs();
		return TARGET_BASE_PATH + "arialuni.ttf";
	}
	/**
	 * Turns a date such as "Mar 5, 2014" into "05.03.2014"; text that does not parse is returned
	 * unchanged, so bad input passes straight through into the JSON.
	 */
	public static String replaceUSDateFormatASDBFormat(String input) {
		
		// Without an explicit locale the month name is parsed in the device's default locale.
		SimpleDateFormat usDateFormat = new SimpleDateFormat("MMM d, yyyy");
		SimpleDateFormat dbDateFormat = new SimpleDateFormat("dd.MM.yyyy");

		try {
			Date date = usDateFormat.parse(input) ;
		    return dbDateFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return input;
		}
	}
	/**
	 * Returns its input unchanged.
	 */
	public static String replaceUSDateTimeFormatASDBFormat(String input) {
		return input;
	}

	/**
	 * Writes the header members, then a "subtasks" array only when the SJA has risks, so a bare
	 * SJA yields a single object ending in "status". The QRA flag swaps several key names:
	 * main_task/comments, sja_date/qra_date, title/process_step and
	 * potential_hazards/potential_risks.
	 */
	public static String getSJAJson(SJA sja, Context ctx) {

		StringBuffer json = new StringBuffer();
		
		json.append("{");
		{
			// Header
			json.append("\"uid\":\"");
			json.append(AppConfiguration.UID);
			json.append("\",");
			
			json.append("\"project_name\":\"");
			json.append(HSEQUtils.string2Json(sja.getProjectName()));
			json.append("\","); 
			
			// For a QRA the main task text is sent under "comments" rather than "main_task".
			json.append(sja.isQRA() ? "\"comments\":\"" : "\"main_task\":\"");
			json.append(HSEQUtils.string2Json(sja.getMainTask()));
			json.append("\","); 
			
			json.append("\"location\":\"");
			json.append(HSEQUtils.string2Json(sja.getLocation()));
			json.append("\","); 
			
			json.append("\"performed_by\":\"");
			json.append(HSEQUtils.string2Json(sja.getName()));
			json.append("\","); 
			
			json.append("\"participants\":\"");
			// Newlines become <Br/> before escaping, and a null value becomes an empty string
			// instead of failing.
			json.append(HSEQUtils.string2Json(sja.getParti() != null ? sja.getParti().replaceAll("\n", "<Br/>") : ""));
			json.append("\","); 
			
			json.append("\"conclusion\":\"");
			json.append(HSEQUtils.string2Json(sja.getConclusion() != null ? sja.getConclusion().replaceAll("\n", "<Br/>") : ""));
			json.append("\","); 
			
			json.append("\"risk_acceptable\":\"");
			// Only an isTotal of exactly 1 counts as acceptable; any other value, including 0,
			// sends "No".
			json.append(sja.getIsTotal() == 1 ? "Yes" : "No");
			json.append("\","); 
			
			
			// The date key depends on the QRA flag, and the value is converted to dd.MM.yyyy when
			// it parses.
			json.append(sja.isQRA() ? "\"qra_date\":\"" : "\"sja_date\":\"");
			json.append(HSEQReportsUtils.replaceUSDateFormatASDBFormat(sja.getDate()));
			json.append("\","); 

			json.append("\"status\":\"");
			json.append("Completed");
			json.append("\"");
		}
		
		// Risks belonging to this SJA's id are fetched with executeOrderBySort, and their list
		// order becomes task_order below.
		List<Risk> r_list = Entity.query(Risk.class).executeOrderBySort(sja.getId());

		// The header's last member has no trailing comma, so one is written here only when the
		// array follows.
		if (r_list.size() > 0) {
			json.append(","); // according the prior member to write out ','
			json.append("\"subtasks\": ");
			json.append("[");
			
			for (int i = 0; i < r_list.size(); i++) {

				Risk risk = r_list.get(i);
				// The first element opens with "{" and later ones with ",{", which keeps commas
				// only between array items.
				if (i == 0) {
					json.append("{"); // start risk
				} else {
					json.append(",{");
				}
				{
					
					json.append("\"uid\":\"");
					json.append(AppConfiguration.UID);
					json.append("\","); // according the prior member to write out ','
					
					json.append(sja.isQRA() ? "\"process_step\":\"" : "\"title\":\"");
					json.append(HSEQUtils.string2Json(risk.getSubtask()));
					json.append("\",");
					
					json.append(sja.isQRA() ? "\"potential_risks\":\"" : "\"potential_hazards\":\"");
					json.append(HSEQUtils.string2Json(risk.getDesc() != null ? risk.getDesc().replaceAll("\n", "<Br/>") : ""));
					json.append("\",");
					
					json.append("\"action_need\":\"");
					json.append(HSEQUtils.string2Json(risk.getWhichActions() != null ? risk.getWhichActions().replaceAll("\n", "<Br/>") : ""));
					json.append("\",");

					json.append("\"action_performed\":\"");
					// 0 means unanswered and sends "", 1 sends "Yes", and any other value sends
					// "No".
					json.append(risk.getActionPerformed() == 0 ? "" : (risk.getActionPerformed() == 1 ? "Yes" : "No"));
					json.append("\",");

					json.append("\"risk_value\":\"");
					// Codes 1, 2 and 3 map to green, yellow and red; anything else, such as 0 for
					// not set, sends an empty string. The same mapping is used for new_risk_value.
					json.append(risk.getRiskValue() == 1 ? "green" : (risk.getRiskValue() == 2 ? "yellow" : (risk.getRiskValue() == 3 ? "red" : "")));
					json.append("\",");
					
					json.append("\"new_risk_value\":\"");
					json.append(risk.getNewRiskValue() == 1 ? "green" : (risk.getNewRiskValue() == 2 ? "yellow" : (risk.getNewRiskValue() == 3 ? "red" : "")));
					json.append("\",");
					

					json.append("\"comments\":\"");
					json.append(HSEQUtils.string2Json(risk.getAttr1() != null ? risk.getAttr1().replaceAll("\n", "<Br/>") : ""));
					json.append("\",");

					json.append("\"task_order\":\"");
					// task_order is the zero-based list position, so the third risk sends "2".
					json.append(i+"");
					json.append("\"");
				}
				json.append("}"); // end of Risk item
			}
			json.append("]");
		}
		json.append("}"); // end of JSON
		return json.toString();
	}

	/**
	 * The checkpoints come from the caller rather than a query, and their order is kept. The
	 * status is "In Progress" as soon as any checkpoint answers 2 ("no"), otherwise "Completed";
	 * an empty list gives "Completed" and no checkpoints member.
	 */
	public static String getIAJson(IA ia, List<Checkpoint> c_list, Context ctx) {

		StringBuffer json = new StringBuffer();
		json.append("{");
		{
			// Header
			json.append("\"uid\":\"");
			json.append(AppConfiguration.UID);
			json.append("\",");
			
			// The receiver members appear only when automatic mail is on. Their values are written
			// as they are, without string2Json, and null becomes "".
			if (AppConfiguration.AUTOMAIL_ENABLED) {
				
				
				json.append("\"receiver_mail\":\"");
				json.append(ia.getEmailAddressReceiver() != null ? ia.getEmailAddressReceiver() : "");
				json.append("\",");
				
				json.append("\"setting_id\":\"");
				json.append(ia.getSettingIdReceiver() != null ? ia.getSettingIdReceiver() : "");
				json.append("\",");
			}
			
			json.append("\"company\":\"");
			json.append(HSEQUtils.string2Json(ia.getCompany()));
			json.append("\",");
			
			json.append("\"location\":\"");
			json.append(HSEQUtils.string2Json(ia.getLocation()));
			json.append("\",");
			
			json.append("\"performed_by\":\"");
			json.append(HSEQUtils.string2Json(ia.getName()));
			json.append("\",");
			
			
			json.append("\"participants\":\"");
			json.append(HSEQUtils.string2Json(ia.getParti().replaceAll("\n", "<Br/>")));
			json.append("\",");
			
			json.append("\"conclusion\":\"");
			json.append(HSEQUtils.string2Json(ia.getConclusion().replaceAll("\n", "<Br/>")));
			json.append("\",");
			
			json.append("\"inspection\":\"");
			json.append(ia.getDbId());
			json.append("\",");
			
			json.append("\"ia_date\":\"");
			json.append(HSEQReportsUtils.replaceUSDateFormatASDBFormat(ia.getDate()));
			json.append("\",");
			
			json.append("\"status\":\"");
			// Stops at the first checkpoint with value 2, since one "no" answer is enough to mark
			// the whole inspection in progress.
			String status = "Completed";
			for (int i = 0; i < c_list.size(); i++) {
				if (c_list.get(i).getCheckpoint() == 2) {
					status = "In Progress";
					break;
				}
			}
			json.append(status);
			// The comma only goes before a checkpoints list that follows.
			json.append(c_list.size() > 0 ? "\"," : "\"");
		}
		if (c_list.size() > 0) {
			json.append("\"checkpoints\": ");
			json.append("[");
			for (int i = 0; i < c_list.size(); i++) {

				Checkpoint c = c_list.get(i);

				if (i == 0) {
					json.append("{"); // start checkpoint
				} else {
					json.append(",{");
				}
				{
					
					json.append("\"uid\":\"");
					json.append(AppConfiguration.UID);
					json.append("\",");
					
					json.append("\"cp_id\":\"");
					// The checkpoint's db id is combined with its one-based position, so the first
					// entry uses i+1 = 1.
					json.append(c.getDbId() + (i+1));
					json.append("\",");


					json.append("\"cp_value\":\"");
					// Codes 1, 2 and 3 send yes, no and na; any other value sends "".
					json.append(c.getCheckpoint() == 1 ? "yes" : (c.getCheckpoint() == 2 ? "no" : (c.getCheckpoint() == 3 ? "na" : "")));
					json.append("\",");
					
					json.append("\"cause\":\"");
					// A cause is named only for "no" answers, as "cause" plus the one-based
					// cpIndex, e.g. cpIndex 0 gives "cause1"; other answers send "".
					if (c.getCheckpoint() == 2) {
						json.append("cause" + (c.getCpIndex()+1));
					} else {
						json.append("");
					}
					json.append("\",");


					json.append("\"comments\":\"");
					if (c.getComment() != null) {
						json.append(HSEQUtils.string2Json(c.getComment().replaceAll("\n", "<Br/>")));
					} else {
						json.append("");
					}
					json.append("\"");

				}
				json.append("}"); // end of check point
			}
			json.append("]");
		}
		json.append("}"); // end of JSON
		return json.toString();
	}

	/**
	 * return MailsList
	 */
	@SuppressWarnings("unchecked")
	public static List getReceiverList(SharedPreferencesHelper preferencesHelper) {
		
		// The stored receivers are parsed again from preferences on every call, so the result
		// reflects the latest saved JSON.
		String mails_array = preferencesHelper.getValue(SharedPreferencesHelper.EMAILS_JSON);
		List<Mails> mailsList = new ArrayList<Mails>();
		Mails blank_mail = new Mails();
		blank_mail.setEmail("");
		blank_mail.setSetting_id("");
		blank_mail.setFull_name("");
		// The blank entry sits at index 0 to match an empty first spinner choice. Its setting id
		// is "", so a lookup for "" finds this entry.
		mailsList.add(blank_mail); // add blank mail as default
		if (mails_array != null && mails_array.length() > 0) {
			
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonArray Jarray = parser.parse(mails_array).getAsJsonArray();

			if (Jarray.size() > 0) {
				for (int i = 0; i < Jarray.size(); i++) {
					Mails aMailItem = gson.fromJson(Jarray.get(i), Mails.class);
					mailsList.add(aMailItem);
				}
			}
		}
		return mailsList;
	}
	
	/**
	 * Returns the names in the same order as getReceiverList, blank first, so a spinner position
	 * indexes both lists alike.
	 */
	@SuppressWarnings("unchecked")
	public static List getReceiverFullNameList(SharedPreferencesHelper preferencesHelper) {
		
		String mails_array = preferencesHelper.getValue(SharedPreferencesHelper.EMAILS_JSON);
		
		List<String> mailsList = new ArrayList<String>();
		// Mirrors the blank Mails entry in getReceiverList so the two lists keep equal length.
		mailsList.add(""); // add blank name as default
		if (mails_array != null && mails_array.length() > 0) {
			
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonArray Jarray = parser.parse(mails_array).getAsJsonArray();

			if (Jarray.size() > 0) {
				for (int i = 0; i < Jarray.size(); i++) {
					Mails aMailItem = gson.fromJson(Jarray.get(i), Mails.class);
					mailsList.add(aMailItem.getFull_name());
				}
			}
		}
		return mailsList;
	}
	
	/**
	 * Returns "" for a null id, a null helper or an unknown id; an id of "" matches the blank
	 * entry, whose name is also "".
	 */
	public static String getFullNameBySettingId(String setting_id, SharedPreferencesHelper preferencesHelper){
		
		if (setting_id != null && preferencesHelper != null) {
			List<Mails> mailsList = getReceiverList(preferencesHelper);
			for (int i = 0; i < mailsList.size(); i++) {
				if (setting_id.equals(mailsList.get(i).getSetting_id())) {
					return mailsList.get(i).getFull_name();
				}
			}	
		} 
		return "";
	}
	
	/**
	 * The returned index counts the blank entry, so the first stored receiver is 1; -1 means no
	 * match or null arguments.
	 */
	public static int getReceiverIndexBySettingId(String setting_id, SharedPreferencesHelper preferencesHelper){
		
		if (setting_id != null && preferencesHelper != null) {
			List<Mails> mailsList = getReceiverList(preferencesHelper);
			for (int i = 0; i < mailsList.size(); i++) {
				if (setting_id.equals(mailsList.get(i).getSetting_id())) {
					return i;
				}
			}	
		} 
		return -1;
	}
	
	/**
	 * Searches a list the caller already holds instead of re-reading preferences; the helper is
	 * only checked for null and is not otherwise used.
	 */
	public static int getReceiverIndexBySettingId(List<Mails> mailsList, String setting_id, SharedPreferencesHelper preferencesHelper){
		
		if (setting_id != null && preferencesHelper != null) {
			for (int i = 0; i < mailsList.size(); i++) {
				if (setting_id.equals(mailsList.get(i).getSetting_id())) {
					return i;
				}
			}	
		} 
		return -1;
	}
	
	/**
	 * Finds the first template field whose column matches and returns its options behind a leading
	 * default HSEQOption; with no stored template, or no match, only that default comes back.
	 */
	public static List getOptionList(String column, SharedPreferencesHelper preferencesHelper, String formid){
		// default value
		List<HSEQOption> optionList = new ArrayList<HSEQOption>();
		optionList.add(new HSEQOption());
		
		String content = preferencesHelper.getValue("HSEQEditor");
		
		if (content == null || content.length() == 0) {
			return optionList;
		}
		
		JSONArray jArray = JSON.parseArray(content);
		
		for (int j = 0; j < jArray.size(); j++) {
			
			JSONObject jObj = jArray.getJSONObject(j);
			
			String tid = jObj.get("id").toString();
			
			// The parsing is (tid matches formid) or (formid is null), so a null formid accepts
			// every template and the first with a matching column wins.
			if (tid != null && tid.equals(formid) || formid == null) {
				
				JSONArray fields = jObj.getJSONArray("fields");
				
				if (fields.size() > 0) {
					
					for (int i = 0; i < fields.size(); i++) {
						
						JSONObject jo = (JSONObject) fields.get(i);
						
						HSEQField item = JSON.parseObject(jo.toJSONString(), HSEQField.class);
						
						// Options are rebuilt from raw JSON so that each one gets its "text" array
						// as HSEQLabel objects, which the plain parse of the field does not
						// attach.
						if (item.getColumn().equals(column)) {
							
							JSONArray options = (JSONArray) jo.get("options");
							
							if (options != null) {
								ArrayList<HSEQOption> opList = new ArrayList<HSEQOption>();
								
								for (int k = 0; k < options.size(); k++) {
									
									JSONObject op = options.getJSONObject(k);
									HSEQOption ho = JSON.parseObject(op.toJSONString(), HSEQOption.class);
									opList.add(ho);
									
									JSONArray ta = op.getJSONArray("text");
									ArrayList<HSEQLabel> hlabels = new ArrayList<HSEQLabel>();
									for (int z = 0; z < ta.size(); z++) {
										HSEQLabel tl = JSON.parseObject(ta.get(z).toString(), HSEQLabel.class);
										hlabels.add(tl);
									}
									ho.setLabels(hlabels);
								}
								item.setOptions(opList);
							}
							
							// Returns at the first matching column, so later templates or
							// duplicate columns are never read.
							optionList.addAll(item.getOptions());
							
							return optionList;
						}
					}
				}
			}
		}
		
		return optionList;
	}
	
	/**
	 * Builds display titles in the stored language. The list starts with "", followed by one title
	 * for each option that has a label in that language.
	 */
	public static List getTitleList(String column, SharedPreferencesHelper preferencesHelper, String formid){
		// default value
		List<String> titleList = new ArrayList<String>();
		titleList.add("");
		
		String content = preferencesHelper.getValue("HSEQEditor");
		
		if (content == null || content.length() == 0) {
			return titleList;
		}
		
		// The stored UI language is mapped to the language code used by the template labels before
		// matching.
		String dbLanguage = HSEQEditorUtils.getDBLanguage(preferencesHelper.getValue(SharedPreferencesHelper.LANGUAGE));
		
		List<HSEQOption> optionList = getOptionList(column, preferencesHelper, formid);
		
		for (int i = 0; i < optionList.size(); i++) {
			
			HSEQOption item = optionList.get(i);
			// An option without labels, or with none in dbLanguage, adds no title, so a title's
			// position need not equal its option's index.
			if (item.getLabels() != null) {
				for (int j = 0; j < item.getLabels().size(); j++) {
					HSEQLabel label = item.getLabels().get(j);
					if (label.getLanguage().equals(dbLanguage)) {
						titleList.add(label.getValue());
						break;
					}
				}
			}
		}
		
		return titleList;
		
	}
		
	/**
	 * Only the first template in the stored array is searched, whatever form the field belongs to.
	 */
	public static String getLableTitleByDbId(Context ctx, String column, SharedPreferencesHelper preferencesHelper){
		if (column == null) {
			return "";
		}	
		JSONArray jArray = JSON.parseArray(preferencesHelper.getValue("HSEQEditor"));
		// No template stored yet: there is no title to find.
		if (jArray == null) {
			return "";
		}

		// Fields are read from that first template alone; the label language is picked by
		// HSEQEditorUtils.getLanguageLabelByLabels from the parsed labels.
		JSONObject jObj = jArray.getJSONObject(0);

		JSONArray fields = jObj.getJSONArray("fields");
		
		if (fields.size() > 0) {
			
			for (int i = 0; i < fields.size(); i++) {
				
				JSONObject jo = (JSONObject) fields.get(i);
				
				HSEQField item = JSON.parseObject(jo.toJSONString(), HSEQField.class);
				
				// The first field with this column supplies the title, and a column that is not
				// found returns "".
				if (item.getColumn().equals(column)) {
					
					JSONArray labels = (JSONArray) jo.get("label");
					ArrayList<HSEQLabel> llist = new ArrayList<HSEQLabel>();
					
					for (int j = 0; j < labels.size(); j++) {
						HSEQLabel tl = JSON.parseObject(labels.getJSONObject(j).toJSONString(), HSEQLabel.class);
						llist.add(tl);
					}
					
					HSEQLabel label = HSEQEditorUtils.getLanguageLabelByLabels(ctx, llist);
					
					return label.getValue();
					
				}
			}
		}
		return "";
	}
	/**
	 * get option value by option db id
	 */
	public static String getValueByDbId(String column, String optionid, SharedPreferencesHelper preferencesHelper, String formid){
		
		// Returns the label of the option whose id equals optionid, in the language chosen by
		// getLanguageLabelByLabels, or "" when none matches.
		if (column == null || preferencesHelper == null) {
			return "";
		}
		
		List<HSEQOption> opList =  getOptionList(column, preferencesHelper,formid);
		for (int i = 0; i < opList.size(); i++) {
			HSEQOption hso = opList.get(i);
			if (optionid.equals(hso.getId()) && hso.getLabels() !=  null) {
				return HSEQEditorUtils.getLanguageLabelByLabels(preferencesHelper, hso.getLabels()).getValue();
			}
		}
		
		return "";
	}
	
	/**
	 * The index counts the leading default option from getOptionList, so it can be used directly
	 * as a spinner position; -1 means not found.
	 */
	public static int getIndexByDbOptionId(String column, String optionid, SharedPreferencesHelper preferencesHelper, String formid){
		
		if (column == null || preferencesHelper == null) {
			return -1;
		}
		
		List<HSEQOption> opList =  getOptionList(column, preferencesHelper, formid);
		for (int i = 0; i < opList.size(); i++) {
			HSEQOption hso = opList.get(i);
			if (optionid.equals(hso.getId())) {
				return i;
			}
		}
		
		return -1;
	}

	public static String getReportJson(Context ctx, Report report, String company, String project_name, String project_id) {
		

		
		return "";
	}

	/**
	 * Maps report type codes 1 to 6 to English titles, e.g. 4 gives "Accident"; any other code
	 * gives "".
	 */
	private static String getReportTitle(int report_type, Context ctx) {
		String rtt = "";
		
		switch (report_type) {
		case 1:
			rtt = "Non conformance";
			break;
		case 2:
			rtt = "Observation";
			break;
		case 3:
			rtt = "Improvement";
			break;
		case 4:
			rtt = "Accident";
			break;
		case 5:
			rtt = "Near miss";
			break;
		case 6:
			rtt = "Prevention";
			break;

		default:
			break;
		}
		return rtt;
	}

}
