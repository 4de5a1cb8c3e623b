/*
 * Keeps one purchase record per extension number in SharedPreferences as seven keys prefixed
 * "item_NNN_", where NNN is the extension padded to three digits. create starts a record with a
 * random token and write saves it. read loads all seven keys, or clears the object when any key is
 * missing. findByCode scans the stored code keys and checks a user-entered code against a digest
 * of each token plus clef; the first match is loaded, marked unlocked and saved. An extension of
 * -1 means no record, and write, read and del then do nothing and return false.
 */
package com.jalrevan.pxsmsunlock2;

import android.app.Activity;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Date;
import java.util.Iterator;
import java.util.Map;


public class Pxsmsunlock_item {

	int extension;
	int prix;
	String token;
	String code;
	Date ttl;
	boolean unlock;
	int sent;
	int received;
	String clef;
	SharedPreferences preferences;
	Activity activity;

	public Pxsmsunlock_item(SharedPreferences preferences,String clef) {
		this.clef=clef;
		this.preferences=preferences;
		reset();
	}

	/**
	 * If a record is already stored for this extension and its ttl is before now, the object is
	 * reset and false is returned without writing. Otherwise, whether nothing was stored or the
	 * stored ttl is still in the future, the record is overwritten: new token, empty code, zero
	 * counters, locked.
	 */
	public boolean create(SharedPreferences preferences,String clef,int extension,int prix,Date ttl) {
		this.clef=clef;
		this.extension = extension;
		if (read()) {
			Date date = new Date(System.currentTimeMillis());
			if (this.ttl.compareTo(date) < 0) { reset(); return false; }
			}
		this.extension = extension;
		this.prix = prix;
		this.getToken();
		this.code="";
		this.ttl = ttl;
		this.sent=0;
		this.received=0;
		this.unlock=false;
		this.preferences=preferences;
		write();
		return true;
		}

	/**
	 * Setting extension to -1 is what makes write, read and del refuse afterwards.
	 */
	private void reset() {
		extension = -1;
		prix = -1;
		token = "";
		code = "";
		ttl = new Date(0);
		sent = 0;
		received = 0;
		unlock = false;
	}

	/**
	 * The local extension starts at -1 as a "not found" marker. The first key whose digits
	 * validate wins, and getAll gives no defined key order.
	 */
	public boolean findByCode(String code) {
		int extension = -1;
		Map<String, ?> contents = preferences.getAll();
		if (contents==null) return false;
		Iterator it = contents.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			if (!key.contains("cod")) continue;
			// keys look like "item_NNN_cod"; NNN is the extension
			int extension_test = Integer.valueOf((String)key.substring(5,8));
			if (codeisvalid(extension_test,code)) { extension=extension_test; break; }
			}
		if (extension != -1) {
			// This reloads every field from storage before unlock is set and saved.
			findByExtension(extension);
			unlock=true;
			write();
			return true;
			}
		else return false;
		}

	public boolean findByExtension(int extension) {
		this.extension = extension;
		if (!read()) {
			reset();
			return false;
		}
		return true;
	}

	public boolean write() {
		if (extension==-1) return false;
		String ext_string = String.format("%03d",extension);
		String prefixe = "item_"+ext_string+"_";
		SharedPreferences.Editor editor = preferences.edit();
		String var;
		var = prefixe+"prx";   editor.putInt(var, prix);
		var = prefixe+"tkn";   editor.putString(var,token);
		var = prefixe+"cod";   editor.putString(var,code);
		// java.sql.Date.toString gives yyyy-mm-dd, so only the day is kept, and read turns it back
		// into midnight of that day.
		var = prefixe+"ttl";   editor.putString(var,ttl.toString());
		var = prefixe+"snt";   editor.putInt(var,sent);
		var = prefixe+"rcv";   editor.putInt(var,received);
		var = prefixe+"ulk";   editor.putBoolean(var,unlock);
		editor.commit();
		return true;
	}

	/**
	 * Keys are checked in a fixed order. On the first missing key, checkVar resets every field,
	 * including ones already loaded, and read returns false.
	 */
	public boolean read() {
		if (extension==-1) return false;
		String ext_string = String.format("%03d",extension);
		String prefixe = "item_"+ext_string+"_";
		String var;
		var = prefixe+"prx";
		if (checkVar(var)) prix = preferences.getInt(var,-1);
		else return false;
		var = prefixe+"tkn";   
		if (checkVar(var)) token = preferences.getString(var,"");
		else return false;
		var = prefixe+"cod";   
		if (checkVar(var)) code = preferences.getString(var,"");
		else return false;
		var = prefixe+"ttl";   
		if (checkVar(var)) {
			String temp = preferences.getString(var,"");
			ttl=Date.valueOf(temp);
			}
		else return false;
		var = prefixe+"snt";   
		if (checkVar(var)) sent = preferences.getInt(var,0);
		else return false;
		var = prefixe+"rcv";   
		if (checkVar(var)) received = preferences.getInt(var,0);
		else return false;
		var = prefixe+"ulk";   
		if (checkVar(var)) unlock = preferences.getBoolean(var,false);
		else return false;
		return true;
	}

	/**
	 * Only the stored keys are removed; the in-memory fields keep their values.
	 */
	public boolean del() {
		if (extension==-1) return false;
		String ext_string = String.format("%03d",extension);
		String prefixe = "item_"+ext_string+"_";
		SharedPreferences.Editor editor = preferences.edit();
		String var;
		var = prefixe+"prx"; if (preferences.contains(var)) editor.remove(var);
		var = prefixe+"tkn"; if (preferences.contains(var)) editor.remove(var);
		var = prefixe+"cod"; if (preferences.contains(var)) editor.remove(var);
		var = prefixe+"ttl"; if (preferences.contains(var)) editor.remove(var);
		var = prefixe+"snt"; if (preferences.contains(var)) editor.remove(var);
		var = prefixe+"rcv"; if (preferences.contains(var)) editor.remove(var);
		var = prefixe+"ulk"; if (preferences.contains(var)) editor.remove(var);

		editor.commit();
		return true;
	}

	private Boolean checkVar(String var) {
		if (!preferences.contains(var)) { reset(); return false; }
		else return true;
		}

	public String dump() {
		String buffer="";
		// Extension 0 is labelled as the demo entry instead of showing its number.
		if (extension==0) buffer+="Unlock demo\n";
		else buffer+="Extension : "+extension+"\n";
		buffer+="Prix : "+display_prix()+"\n";
		buffer+="TTL : "+ttl+"\n";
		buffer+="Token : "+token+"\n";
		buffer+="Code : "+code+"\n";
		buffer+="Sent : "+sent+"\n";
		buffer+="Received : "+received+"\n";
		buffer+="Unlock : "+unlock+"\n";
		return buffer;
	}

	private boolean getToken() {  
		SecureRandom randomGenerator = new SecureRandom();
		// The token is a decimal from 0 to 99999999 with no zero padding, so it has one to eight
		// digits.
		this.token=Integer.toString(randomGenerator.nextInt(100000000));
		return true;
	}

	private String display_prix() {
		// prix is in cents: 150 gives "1,50€" and 5 gives "0,05€".
		String s_prix = (prix/100)+","+String.format("%02d",(prix%100))+"\u20ac"; 
		return s_prix;
	}

	// expected code: first three bytes of MD5(token + clef), each mod 100, as two digits
	private Boolean codeisvalid(int extension,String code) {
		// Returns false for an empty code, or when no token is stored for that extension.
		if (code.length()<=0) return false;
		String ext_string = String.format("%03d",extension);
		String var = "item_"+ext_string+"_tkn";
		String jeton = preferences.getString(var,"");
		if (jeton.length()==0) return false;
		String local_code="";		
		if (jeton.length()!=0) {
			String input = jeton+clef;
			MessageDigest messageDigest;
			try {
				messageDigest = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset, so the expected code depends on how
				// token plus clef encode.
				messageDigest.update(input.getBytes());
				byte[] passDigest = messageDigest.digest();
				for (int i=0;i<3 && i<passDigest.length;i++) {
					// Each byte is masked to 0–255 before the modulo, giving six digits in all;
					// bytes 0xFF, 0x05, 0x64 give "55", "05", "00", so "550500".
					int val = ((int)passDigest[i] & 0xFF) % 100;
					local_code+=String.format("%02d",val);
					}
				}
			catch (NoSuchAlgorithmException nsae) {}
			}
		Boolean valid;
		// If MD5 is unavailable, local_code stays empty and every code is rejected.
		if (local_code.length()==0) valid=false;
		else if (code.compareTo(local_code)==0) valid=true;
		else valid=false;
		return valid;
	}
}
