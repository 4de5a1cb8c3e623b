/*
 * Holds the settings for one unlock request and moves them between activities as Intent extras.
 * put_extra writes each field under a key of the same name, and get_extra reads the same keys back
 * from the activity's launching intent, so both sides must use matching key names. Both
 * constructors set method to "A4", version to "154" and os to 1.
 */
package com.jalrevan.pxsmsunlock2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Pxsmsunlock_params  {

	public String reference;
	public String clef;
	public boolean f_test;
	public String version;
	public String method;
	public String extension_id;
	public int os;
	
	
	public Pxsmsunlock_params() {
		this.method   = "A4";
		this.version  = "154";
		this.reference="";
		this.clef="";
		this.extension_id="";
		this.os=1;
		this.f_test=false;
		}

	/**
	 * extension_id starts empty here as well; only reference, clef and f_test come from the
	 * caller.
	 */
	public Pxsmsunlock_params(String reference,String clef,boolean f_test) {
		this.extension_id="";
		this.method   = "A4";
		this.version  = "154";
		this.reference=reference;
		this.clef=clef;
		this.f_test=f_test;
		this.os=1;
		}

	public void put_extra(Intent intent) {
		intent.putExtra("method", this.method);
		intent.putExtra("version", this.version);
		intent.putExtra("reference", this.reference);
		intent.putExtra("clef", this.clef);
		intent.putExtra("f_test", this.f_test);
		intent.putExtra("extension_id",this.extension_id);
		intent.putExtra("os",this.os);
		}

	/**
	 * Precondition: the activity must have been started with extras, since getExtras returns null
	 * otherwise. A missing string key gives null, a missing f_test gives false and a missing os
	 * gives 0.
	 */
	public void get_extra(Activity activity) {
		Bundle extras = activity.getIntent().getExtras();
		this.method    =extras.getString("method");
		this.version   =extras.getString("version");
		this.reference =extras.getString("reference");
		this.clef      =extras.getString("clef");
		this.f_test    =extras.getBoolean("f_test");
		this.extension_id=extras.getString("extension_id");
		this.os=extras.getInt("os");
		}
}
