/*
 * Runs an SMS-based unlock flow for an app and keeps its per-feature state in SharedPreferences. A
 * caller passes an encoded extension string; it is checked and decoded into a reference, an
 * extension number and a tariff. Then initiate builds an encoded uplink text, sends it to a fixed
 * short number and registers three receivers for sent, delivered and incoming SMS. Reply codes are
 * found either by those receivers or by check_inbox, and check_code matches them against stored
 * items. The check_* methods report item state with a shared return scheme: -3 bad string, -2 no
 * item, -1 not yet, 1 done.
 */
package com.jalrevan.pxsmsunlock2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * Holds one Activity, one preferences file keyed by the app reference, and the receivers of the
 * last initiate call; every item lookup creates a fresh Pxsmsunlock_item over the same preferences
 * and clef.
 */
public class Pxsmsunlock_handler {

	/**
	 * Receiver for the SMS_SENT broadcast; it stays null until initiate registers it, and
	 * unregister skips it while it is null.
	 */
	private Pxsmsunlock_mo_snt mo_snt;
	private Pxsmsunlock_mo_rcv mo_rcv;
	/**
	 * Receiver for incoming SMS, bound to the extension being bought; it is registered only after
	 * the message has been handed to SmsManager.
	 */
	private Pxsmsunlock_mt_rcv mt_rcv;
	private Activity parent;
	public String methode;
	public String version;
	public String reference;
	public String imei;
	/**
	 * Key passed to every Pxsmsunlock_item; only the params constructor assigns it.
	 */
	public String clef;
	/**
	 * When true, uplink texts start with "SFUT ", get_tarif(String) always yields 1, reset is
	 * allowed to delete items, and dump output is enabled.
	 */
	public boolean f_test;
	SharedPreferences preferences;
	private boolean f_verbose;
	/**
	 * Written as one raw value into the uplink payload, so it must stay within 0..63 or rand_alpha
	 * emits '0' in its place.
	 */
	public int os;

	// Constructeur
	//---------------------------------------------------------------------------------------------
	public Pxsmsunlock_handler( Activity p, String m, String v, String r )
	{
		this.parent = p;						// Super activity
		this.methode = m;						// Methode d'obtention
		this.version = v;						// Version ex: "201"
		this.reference = r;						// Reference de l'appli
		this.mo_snt = null;						// Pas enregistré par défaut
		this.mo_rcv = null;						// Pas enregistré par défaut
		this.mt_rcv = null;						// Pas enregistré par défaut
		
		// Preferences de l'appli + recuperation IMEI du mobile
		String s;

		// The preferences file name includes the reference, so each reference keeps its own items
		// and counters ("fld", "sd", "sn").
		s = "pxsmsinapp_prefs_" + this.reference;
		this.preferences = this.parent.getSharedPreferences( s, 0 );
		// Fills imei before get_message reads it; get_message pads or cuts this value to 8 digits.
		get_imei();

		// Date du jour en Unix
		long now = ( System.currentTimeMillis() / 1000 );

		// Date d'installation. On positionne à now si 0 ou absent...
		s = "fld";
		// "fld" keeps the first-launch time in Unix seconds; it is written once and only replaced
		// when absent or 0, so later constructions keep the original value.
		if( (this.preferences.contains( s ) == false) || (this.preferences.getLong( s, 0 ) == 0) ){
			SharedPreferences.Editor ed = this.preferences.edit();
			ed.putLong( s, now );
			ed.commit();
		}
		
		// Est-ce du spam?
		long sd = -1;
		// "sd" holds the time of the previous construction; sd stays -1 when the key is absent,
		// which means the first run is counted below.
		s = "sd";
		if(this.preferences.contains(s)){
			long spam = this.preferences.getLong( s, 0 );
			// On garde l'ecart au SpamDate en secondes...
			sd = now - spam;
		}
		// On positionne le nouveau timestamp du SpamDate
		SharedPreferences.Editor ed = this.preferences.edit();
		ed.putLong( s, now );
		ed.commit();					
		// "sn" counts constructions that are at least an hour apart: if the previous run was 1000
		// s ago nothing changes, and if it was 4000 s ago "sn" goes up by one. "sd" is rewritten
		// on every run, so a steady series of runs less than an hour apart never increases the
		// count.
		if( ( sd < 0 ) || ( sd > 3600 ) ){
			// Hors spam
			s = "sn";
			long sp = this.preferences.getLong( s, 0 );
			sp += 1;
			ed.putLong( s, sp );
			ed.commit();					
		}
		
		if( this.f_test ){
			
			// Mode verbeux si f_test = true
			this.f_verbose = true;
		}
	}
	/**
	 * Does the same preference bookkeeping as the other constructor, but also copies clef, f_test
	 * and os from params, so this is the path where test and verbose mode can be switched on.
	 */
	public Pxsmsunlock_handler( Activity p, Pxsmsunlock_params params )
	{
		this.parent = p;						// Super activity
		this.methode = params.method;			// Methode d'obtention
		this.version = params.version;			// Version ex: "201"
		this.reference = params.reference;		// Reference de l'appli
		this.clef = params.clef;				// Clef
		this.f_test = params.f_test;			// Mode test
		this.os = params.os;
		
		this.mo_snt = null;						// Pas enregistré par défaut
		this.mo_rcv = null;						// Pas enregistré par défaut
		this.mt_rcv = null;						// Pas enregistré par défaut
		
		// Preferences de l'appli + recuperation IMEI du mobile
		String s;

		s = "pxsmsinapp_prefs_" + this.reference;
		this.preferences = this.parent.getSharedPreferences( s, 0 );
		get_imei();

		// Date du jour en Unix
		long now = ( System.currentTimeMillis() / 1000 );

		// Date d'installation. On positionne à now si 0 ou absent...
		s = "fld";
		if( (this.preferences.contains( s ) == false) || (this.preferences.getLong( s, 0 ) == 0) ){
			SharedPreferences.Editor ed = this.preferences.edit();
			ed.putLong( s, now );
			ed.commit();
		}
		
		// Est-ce du spam?
		long sd = -1;
		s = "sd";
		if(this.preferences.contains(s)){
			long spam = this.preferences.getLong( s, 0 );
			// On garde l'ecart au SpamDate en secondes...
			sd = now - spam;
		}
		// On positionne le nouveau timestamp du SpamDate
		SharedPreferences.Editor ed = this.preferences.edit();
		ed.putLong( s, now );
		ed.commit();					
		if( ( sd < 0 ) || ( sd > 3600 ) ){
			// Hors spam
			s = "sn";
			long sp = this.preferences.getLong( s, 0 );
			sp += 1;
			ed.putLong( s, sp );
			ed.commit();					
		}
		
		// f_verbose is the only gate for dump(); without it dump returns an empty string.
		if( this.f_test ){
			
			// Mode verbeux si f_test = true
			this.f_verbose = true;
		}
	}
	
	// Envoi d'un SMS uplink
	//---------------------------------------------------------------------------------------------
	private int initiate( int ext, int tarif )
	{
		// Creation de l'item
		Pxsmsunlock_item ii = new Pxsmsunlock_item( this.preferences, clef );
		// The item expires two hours from now: 3600*2*1000 ms.
		Date thirty_minutes = new Date( System.currentTimeMillis()+3600*2*1000 );
			// TTL de 2h
		int prix = get_prix( tarif );
		// The tariff is turned back into a price in cents before it is stored; an unknown tariff
		// such as 10 is stored as 499, which get_tarif(int) later maps to 12. If the item cannot
		// be created, -1 is returned and nothing is sent.
		if( ii.create( this.preferences, clef, ext, prix, thirty_minutes ) == false ){
			
			return -1;
		}

		// Construction et envoi du MO
		String destinationaddress = "5391";
		// Must run after create, because the text embeds the item's extension, price and token.
		String text = get_message( ii );
		
        PendingIntent sentPI,deliveredPI;
        // Both PendingIntents carry custom actions; they reach only the receivers registered just
        // below, so those registrations must stay ahead of sendTextMessage.
        sentPI = PendingIntent.getBroadcast( parent, 0, new Intent("SMS_SENT"), 0 );
        deliveredPI = PendingIntent.getBroadcast( parent, 0, new Intent("SMS_DELIVERED"), 0 );
		
		// Enregistrement temporaire des receivers
        this.mo_snt = new Pxsmsunlock_mo_snt( parent, this, ii );
		// Each call replaces the stored receiver references without unregistering the old ones, so
		// unregister should be called before initiating again.
		parent.registerReceiver( this.mo_snt, new IntentFilter("SMS_SENT") );
        this.mo_rcv = new Pxsmsunlock_mo_rcv( parent, this, ii );
		parent.registerReceiver( this.mo_rcv, new IntentFilter("SMS_DELIVERED") );
		SmsManager sm = SmsManager.getDefault();
		sm.sendTextMessage( destinationaddress, null, text, sentPI, deliveredPI );
		this.mt_rcv = new Pxsmsunlock_mt_rcv( parent, this, ext );
		// The incoming-SMS receiver gets the extension number instead of the item, presumably so
		// it can later match a reply through check_sms.
		parent.registerReceiver( this.mt_rcv, new IntentFilter("android.provider.Telephony.SMS_RECEIVED") );

		// 1 only means the message was handed to SmsManager; the sent and received results arrive
		// later through the receivers and can be polled with check_unlock_sent and
		// check_unlock_received.
		return 1;
	}
	/**
	 * Validates an encoded string for the main unlock: it must decode, carry extension 0 and match
	 * this handler's reference, otherwise -3 is returned.
	 */
	public int initiate_unlock( String sc )
	{
		int ext = get_extension( sc );
		if( ext < 0 ){
			
			return -3;
		}
		int tarif = get_tarif( sc );
		if( tarif < 0 ){
			
			return -3;
		}
		String ref = get_ref( sc );
		if( ref.length() == 0 ){
			
			return -3;
		}
		// Extension 0 is reserved for the full unlock; extensions 1..63 go through initiate_inapp.
		if( (ext != 0) || (this.reference.equals( ref ) == false) ){
			
			return -3;
		}
		
		return initiate( 0, tarif );
	}
	public int initiate_inapp( String sc )
	{
		int ext = get_extension( sc );
		if( ext < 0 ){
			
			return -3;
		}
		int tarif = get_tarif( sc );
		if( tarif < 0 ){
			
			return -3;
		}
		String ref = get_ref( sc );
		if( ref.length() == 0 ){
			
			return -3;
		}
		// In-app extensions are limited to 1..63, the same range that get_and_clear_inapp scans.
		if( (ext <= 0) || (ext > 63) || (this.reference.equals( ref ) == false) ){
			
			return -3;
		}
		
		return initiate( ext, tarif );
	}

	// Desenregistrement de tous les receivers
	//---------------------------------------------------------------------------------------------
	public void unregister()
	{
		// Each receiver is unregistered only if it was created; the fields are not reset to null,
		// so a second call without a new initiate would unregister the same receivers again.
		if( this.mo_snt != null ){
			this.parent.unregisterReceiver( this.mo_snt );
		}
		if( this.mo_rcv != null ){
			this.parent.unregisterReceiver( this.mo_rcv );
		}
		if( this.mt_rcv != null ){
			this.parent.unregisterReceiver( this.mt_rcv );
		}
	}

	// Report de code via INBOX
	//---------------------------------------------------------------------------------------------
	public int check_inbox( Context context )
	{
		// The Context argument is ignored; the query always runs against the parent Activity.
		return check_inbox();
	}
	public int check_inbox()
	{
		// Controle du contenu de la INBOX
		Uri allMessages = Uri.parse( "content://sms/inbox" );

		// Recuperation de tous les messages de la INBOX
		Cursor cur = this.parent.getContentResolver().query(allMessages, null, null, null, null);
		// The Activity manages the cursor's lifecycle, so the cursor is not closed here.
		this.parent.startManagingCursor(cur);
		if (cur.moveToFirst()){
			// Goes through every inbox row and passes each address and body to check_sms; the
			// individual results are dropped and the method always returns 0.
			for( int i=0; i<cur.getCount(); i++ ){
				String body = cur.getString(cur.getColumnIndexOrThrow("body")).toString();
				String s = cur.getString(cur.getColumnIndexOrThrow("address")).toString();
				check_sms( s, body );
			    cur.moveToNext();
			}
		}

		return 0;
	}

	// Report du code d'un SMS recu (INBOX ou reception)
	//---------------------------------------------------------------------------------------------
	int check_sms( String s, String body )
	{
		String str;
		int index;

				// A body counts only if it comes from the short number, contains "(ref:" +
				// reference + ")" and contains "saisir le code".
				if( s.compareTo( "5391" ) == 0 ){
					str = "(ref:" + this.reference + ")";
					index = body.indexOf( str, 0 );
					if( index != -1 ){
						str = "saisir le code";
						index = body.indexOf( str, 0 );
						if( index != -1 ){
							// On saute le libelle et le separateur qui suit
							String retour = body.substring( index + str.length() + 1, body.length() );
							if( retour.length() > 0 ){
								return check_code( retour );
							}
						}
					}
				}
		return -1;
	}

	// Construction du message uplink
	//---------------------------------------------------------------------------------------------
	private String get_message( Pxsmsunlock_item ii )
	{
	        // The generator is seeded with the current time and supplies both the token padding
	        // digits and the scrambling in rand_alpha.
	        Random randomizer = new Random( System.currentTimeMillis() );
	        String string;

	        string = "";
	        if( this.f_test )
	        	string += "SFUT ";
	        else
	        	string += "SFUN ";
	        // The readable prefix is the test or live marker and the method, each followed by a
	        // space; everything after it is the 103-character scrambled payload.
	        string += methode + " ";

	        // cs_src collects the payload as a flat list of small values, mostly single decimal
	        // digits, in a fixed order. The positions in the b64 table below are 1-based indexes
	        // into this list, so changing the order or the width of any field changes how every
	        // later index is read.
	        int cs_fxd = 0;
	        int[] cs_src = new int[255];
	        // reference: 5 chiffres
	        cs_src[cs_fxd++] = reference.charAt( 0 ) - '0';
	        cs_src[cs_fxd++] = reference.charAt( 1 ) - '0';
	        cs_src[cs_fxd++] = reference.charAt( 2 ) - '0';
	        cs_src[cs_fxd++] = reference.charAt( 3 ) - '0';
	        cs_src[cs_fxd++] = reference.charAt( 4 ) - '0';
	        // ext sur 2 chiffres
	        String s = String.format( "%02d", ii.extension );
	        cs_src[cs_fxd++] = s.charAt( 0 ) - '0';
	        cs_src[cs_fxd++] = s.charAt( 1 ) - '0';
	        // version sur 3 chiffres
	        cs_src[cs_fxd++] = version.charAt( 0 ) - '0';
	        cs_src[cs_fxd++] = version.charAt( 1 ) - '0';
	        cs_src[cs_fxd++] = version.charAt( 2 ) - '0';
	        int pxt = get_tarif( ii.prix );
	        // tarif sur 2 chiffres
	        s = String.format( "%02d", pxt );
	        cs_src[cs_fxd++] = s.charAt( 0 ) - '0';
	        cs_src[cs_fxd++] = s.charAt( 1 ) - '0';
	        // imei: 8 premiers chiffres, completes par des 0 a gauche si trop court
	        s = "";
	        // Takes 8 IMEI digits: a 5-digit IMEI becomes "000" plus its 5 digits, and a longer
	        // one is cut to its first 8 digits.
	        for( int i=this.imei.length(); i<8; i++ )
	        	s += "0";
	        for( int i=0; s.length() < 8; i++ )
	        	s += this.imei.charAt( i );
	        for( int i=0; i<s.length(); i++ )
	        	cs_src[cs_fxd++] = s.charAt( i ) - '0';
	        // longueur du token sur 2 chiffres
	        s = String.format( "%02d", ii.token.length() );
	        cs_src[cs_fxd++] = s.charAt( 0 ) - '0';
	        cs_src[cs_fxd++] = s.charAt( 1 ) - '0';
	        // token complete a 10 chiffres par des chiffres alea
	        s = "";
	        s += ii.token;
	        // The token is padded with random digits up to 10; because its real length is sent
	        // just before it, the padding can be told apart from the token.
	        for( int i=ii.token.length(); i<10; i++ ){
	        	s += Integer.toString( randomizer.nextInt( 10 ) );
	        }
	        for( int i=0; i<s.length(); i++ )
	        	cs_src[cs_fxd++] = s.charAt( i ) - '0';

	        // monoperso
	        TelephonyManager tm_networkcode = (TelephonyManager) this.parent.getSystemService( Context.TELEPHONY_SERVICE );
	        s = tm_networkcode.getNetworkOperator();
			// The operator code must fit 5 digits, otherwise "00000" is used; a longer value would
			// add more fields and shift every later index.
			if( (s == null) || (s.length() == 0) || (Integer.parseInt(s) > 99999) )
				s = "00000";
	        for( int i=0; i<s.length(); i++ )
	        	cs_src[cs_fxd++] = s.charAt( i ) - '0';					
	        
	        // wifi
	        WifiManager manager = (WifiManager) this.parent.getSystemService( Context.WIFI_SERVICE );
			int wifi_enabled = manager.getWifiState();
			// The Wi-Fi state is stored as one value, and anything above 9 becomes 0 so that it
			// stays a single digit.
			if( wifi_enabled > 9 )
				wifi_enabled = 0;
			cs_src[cs_fxd++] = wifi_enabled;

			// data_wifi_mode
	        ConnectivityManager connman = (ConnectivityManager) this.parent.getSystemService( Context.CONNECTIVITY_SERVICE );
	        NetworkInfo mWifi = connman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        cs_src[cs_fxd++] = (mWifi.isConnected()? 1:0);
	        	        
	        // data_telephony_mode
	        TelephonyManager tm_data = (TelephonyManager) this.parent.getSystemService( Context.TELEPHONY_SERVICE );
			int i = tm_data.getNetworkType();
			// The network type is written as two digits, for example 13 becomes "13", and values
			// above 99 become "00".
			if( i > 99 )
				s = "00";
			else
				s = String.format( "%02d", i );
	        for( i=0; i<s.length(); i++ )
	        	cs_src[cs_fxd++] = s.charAt( i ) - '0';

			// langue du phone
	        java.util.Locale l = java.util.Locale.getDefault();
	        s = l.getLanguage();
	        // A language code of 2 letters or fewer is turned into a base-26 number with 3 digits,
	        // for example "fr" gives 5*26+17 = 147; longer codes become "000".
	        if( s.length() > 2 )
	        	s = "000";
	        else
	        	s = String.format( "%03d", pays_to_val( s ) );
	        for( i=0; i<s.length(); i++ ){
	        	int a = s.charAt( i );
	        	a -= '0';
	        	cs_src[cs_fxd++] = a;
	        }

			// Pays du monoperso
	        s = tm_networkcode.getNetworkCountryIso();
	        // The same 3-digit encoding is applied to the network country code.
	        if( s.length() > 2 )
	        	s = "000";
	        else
	        	s = String.format( "%03d", pays_to_val( s ) );
	        for( i=0; i<s.length(); i++ ){
	        	int a = s.charAt( i );
	        	a -= '0';
	        	cs_src[cs_fxd++] = a;
	        }
			
	        // install_date
	        long d = get_date_install();
	        // The APK modification time is split into 6 values (day, month 1..12, year minus 2000,
	        // hour, minute, second); if the time is unknown, six zeros keep the field widths
	        // fixed.
	        if( d > 0 ){
	        	Date dd = new Date( 1000*d );
	        	Calendar cal = GregorianCalendar.getInstance();
	        	cal.setTime( dd );
	        	cs_src[cs_fxd++] = cal.get( Calendar.DAY_OF_MONTH );
	        	cs_src[cs_fxd++] = cal.get( Calendar.MONTH ) + 1;
	        	cs_src[cs_fxd++] = cal.get( Calendar.YEAR ) - 2000;
	        	cs_src[cs_fxd++] = cal.get( Calendar.HOUR_OF_DAY );
	        	cs_src[cs_fxd++] = cal.get( Calendar.MINUTE );
	        	cs_src[cs_fxd++] = cal.get( Calendar.SECOND );
	        }
	        else {
	        	cs_src[cs_fxd++] = 0;
	        	cs_src[cs_fxd++] = 0;
	        	cs_src[cs_fxd++] = 0;
	        	cs_src[cs_fxd++] = 0;
	        	cs_src[cs_fxd++] = 0;
	        	cs_src[cs_fxd++] = 0;
	        }

	        // first_lifetime_date 
	        s = "fld";
	        // Sends the first-launch date stored by the constructor, in the same 6-value layout; d
	        // is reused here as a seconds value.
	        if( (this.preferences.contains( s ) == true) && ((d = this.preferences.getLong( s, 0 )) > 0) ){
	        	Date dd = new Date( 1000*d );
	        	Calendar cal = GregorianCalendar.getInstance();
	        	cal.setTime( dd );
	        	cs_src[cs_fxd++] = cal.get( Calendar.DAY_OF_MONTH );
	        	cs_src[cs_fxd++] = cal.get( Calendar.MONTH ) + 1;
	        	cs_src[cs_fxd++] = cal.get( Calendar.YEAR ) - 2000;
	        	cs_src[cs_fxd++] = cal.get( Calendar.HOUR_OF_DAY );
	        	cs_src[cs_fxd++] = cal.get( Calendar.MINUTE );
	        	cs_src[cs_fxd++] = cal.get( Calendar.SECOND );
	        }
	        else {
	        	cs_src[cs_fxd++] = 0;
	        	cs_src[cs_fxd++] = 0;
	        	cs_src[cs_fxd++] = 0;
	        	cs_src[cs_fxd++] = 0;
	        	cs_src[cs_fxd++] = 0;
	        	cs_src[cs_fxd++] = 0;
	        }
	        
	        // spamming
	        s = "sn";
	        // The hourly launch count is capped at "99"; if "sn" is missing these two values are
	        // left out, but the constructor always writes "sn".
	        if( this.preferences.contains( s ) ){
	        	d = this.preferences.getLong( s, 0 );
	        	if( d > 99 ){
	        		cs_src[cs_fxd++] = 9;
	        		cs_src[cs_fxd++] = 9;
	        	}
	        	else {
	        		s = String.format( "%02d", d );
	        		cs_src[cs_fxd++] = s.charAt( 0 ) - '0';
	        		cs_src[cs_fxd++] = s.charAt( 1 ) - '0';
	        	}
	        }

	        //data_disabled, data_disconnected, data_activity
	        i = tm_data.getDataState();
	        // Data state and data activity become one value each, and values above 9 are replaced
	        // by 0.
	        cs_src[cs_fxd++] = (i > 9) ? 0 : i;
	        i = tm_data.getDataActivity();
	        cs_src[cs_fxd++] = (i > 9) ? 0 : i;
	        
	        // os
	        cs_src[cs_fxd++] = this.os;

	        // apilevel
	        i = Build.VERSION.SDK_INT;	
	        // Writes the API level as three digits, for example 23 gives 0, 2, 3.
	        cs_src[cs_fxd++] = i / 100;
	        cs_src[cs_fxd++] = ( i % 100 ) / 10;
	        cs_src[cs_fxd++] = i % 10;
	        
	        // Model name
	        s = Build.MODEL.toLowerCase();
	        s = "9360";						// Valeur de test fixe
	        int p = 0;
	        // Writes exactly 5 values: each character of s that appears in c36 adds its base-36
	        // value (0..35), characters not found are skipped, and once s runs out the rest is
	        // filled with 36.
	        for( i=0; p < 5 ; i++ ){
	        	String c36 = "0123456789abcdefghijklmnopqrstuvwxyz";
	        	int d36=0;
	        	if( i >= s.length() ){
	        		cs_src[cs_fxd++] = 36;
	        		p++;
	        	}
	        	else {
		        	// Cet octet correspond au caractere i dans s[]
		        	// Verifie si le caractere est dans c36[] et le met dans le cryptage
		        	for( int j=0; j< c36.length(); j++ ){
		        		if( c36.charAt( j ) == s.charAt( i ) ){
		        			break;
		        		}
		        		d36++;
		        	}
		        	if( d36 < c36.length() ){
		        		int c = Character.digit( s.charAt(i), 36 );
		        		cs_src[cs_fxd++] = c;
		        		p++;
		        	}
	        	}
	        }
	        
			// Calcul alpha64 à la volée...
			// 255 = alea, <0 = cs_src[-n-1] brouille, >0 = cs_src[n-1], 0 = fin
	        int[] b64 = new int[104]; 
					
			// Each entry picks one output character: 255 gives a random character, -n gives source
			// value n plus a random multiple of 10, +n gives source value n as it is, and 0 ends
			// the list. There are 103 entries before the 0 terminator, matching the array size of
			// 104.
			int index = 0;
	        b64[index++] = 255;
	        b64[index++] = -1;
	        b64[index++] = -2;
	        b64[index++] = 255;
	        b64[index++] = -3;
	        b64[index++] = 255;
	        b64[index++] = 255;
	        b64[index++] = -4;
	        b64[index++] = 255;
	        b64[index++] = -5;
	        b64[index++] = 255;
	        b64[index++] = 255;
	        b64[index++] = -6;
	        b64[index++] = 255;
	        b64[index++] = -7;
	        b64[index++] = 255;
	        b64[index++] = -8;
	        b64[index++] = -9;
	        b64[index++] = 255;
	        b64[index++] = -10;
	        b64[index++] = 255;
	        b64[index++] = 255;
	        b64[index++] = -11;
	        b64[index++] = -12;
	        b64[index++] = 255;
	        b64[index++] = 255;
	        b64[index++] = -13;
	        b64[index++] = -14;
	        b64[index++] = 255;
	        b64[index++] = -15;
	        b64[index++] = 255;
	        b64[index++] = -16;
	        b64[index++] = -17;
	        b64[index++] = 255;
	        b64[index++] = -18;
	        b64[index++] = 255;
	        b64[index++] = -19;
	        b64[index++] = 255;
	        b64[index++] = 255;
	        b64[index++] = -20;
	        b64[index++] = -21;
	        b64[index++] = 255;
	        b64[index++] = -22;
	        b64[index++] = 255;
	        b64[index++] = -23;
	        b64[index++] = 255;
	        b64[index++] = -24;
	        b64[index++] = 255;
	        b64[index++] = -25;
	        b64[index++] = 255;
	        b64[index++] = -26;
	        b64[index++] = 255;
	        b64[index++] = -27;
	        b64[index++] = 255;
	        b64[index++] = -28;
	        b64[index++] = 255;
	        b64[index++] = -29;
	        b64[index++] = 255;
	        b64[index++] = -30;
	        b64[index++] = 255;
	        b64[index++] = -31;
	        b64[index++] = 255;
	        b64[index++] = -32;
	        b64[index++] = -33;
	        b64[index++] = -34;
	        b64[index++] = -35;
	        b64[index++] = -36;
	        b64[index++] = -37;
	        b64[index++] = 38;
	        b64[index++] = 39;
	        b64[index++] = -40;
	        b64[index++] = -41;
	        b64[index++] = -42;
	        b64[index++] = -43;
	        b64[index++] = -44;
	        b64[index++] = -45;
	        b64[index++] = -46;
	        b64[index++] = -47;
	        b64[index++] = 48;
	        b64[index++] = 49;
	        b64[index++] = 50;
	        b64[index++] = 51;
	        b64[index++] = 52;
	        b64[index++] = 53;
	        b64[index++] = 54;
	        b64[index++] = 55;
	        b64[index++] = 56;
	        b64[index++] = 57;
	        b64[index++] = 58;
	        b64[index++] = 59;
	        b64[index++] = -60;
	        b64[index++] = -61;
	        b64[index++] = -62;
	        b64[index++] = -63;
	        b64[index++] = -64;
	        b64[index++] = -65;
	        b64[index++] = -66;
	        b64[index++] = -67;
	        b64[index++] = 68;
	        b64[index++] = 69;
	        b64[index++] = 70;
	        b64[index++] = 71;
	        b64[index++] = 72;
	        b64[index++] = 0;
	        // Adds one table character per entry until the 0 terminator is reached.
	        for( p=0; b64[p] != 0; p++ ){
	           	string += rand_alpha( cs_src, randomizer, b64[p] );
			}
		
    			        
	        return string;
	}

	// alpha(b64)
	//---------------------------------------------------------------------------------------------
	private char rand_alpha( int[] src, Random r, int id )
	{
		String table;
		int i;
		
		table = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
		
		// Maps one table entry to a character of the 64-symbol alphabet 0-9, a-z, A-Z, '-', '_'.
		// For example, id -3 with src[2] = 7 and a random draw of 4 gives 47, which is 'L'.
		if( id == 255 ){
			// Nombre alea entre 0 et 63
			i = r.nextInt( 64 );
		} 
		else if( id < 0 ){
			// On ajoute a la valeur source un multiple de 10 alea (0 a 50)
			i = r.nextInt( 6 );
			i *= 10;
			i += src[ -id - 1 ];
		}
		else {
			// Valeur source directe
			i = src[ id - 1 ];
		}
		// Any value above 63 becomes '0'; a scrambled digit is at most 9+50 = 59 and so always
		// fits.
		if( i > 63 )
			return '0';
		return table.charAt( i );
	}
	
	// pays_to_val()
	//---------------------------------------------------------------------------------------------
	private int pays_to_val( String s )
	{
        // Transcodage de la chaine langue/pays en un nombre base 26
        String id = s.toLowerCase();
        
        int ret=0;
        // Reads each letter as a base-36 digit minus 10 (a=0 .. z=25) and weights it by a power of
        // 26; a digit character would give a negative contribution.
        for( int i=0; i<id.length(); i++ ){
        	int c = java.lang.Character.digit( id.charAt( i ), 36 );
        	c -= 10;
        	ret += c * java.lang.Math.round( java.lang.Math.pow( 26, id.length()-i-1 ) );
        }
		 
		return ret;
	}

	// get_date_install()
	//---------------------------------------------------------------------------------------------
	private long get_date_install()
	{
		// The install date is taken as the last-modified time of the APK file, found through this
		// package's ApplicationInfo.sourceDir.
		final PackageManager pm = this.parent.getPackageManager();
		try {
			// Recuperation du package
			ApplicationInfo app = pm.getApplicationInfo( this.parent.getPackageName(), 0 );
			// Recuperation du chemin absolu vers le fichier APK
			String appFile = app.sourceDir;
			
			File file = new File( appFile );
			
			// File.lastModified is in milliseconds, so it is divided to give Unix seconds like the
			// other stored dates.
			return (file.lastModified()/1000);
		}
		catch( PackageManager.NameNotFoundException e ) {

		}
		
		// 0 means unknown, and get_message then writes six zero values.
		return 0;
	}
		
	// Fonction de verification du code SMS
	//---------------------------------------------------------------------------------------------
	public int check_code( String code )
	{
		// Creation de l'item
		Pxsmsunlock_item ii = new Pxsmsunlock_item( this.preferences, this.clef );
		
		// Si la passe n'existe pas...
		if( ii.findByCode( code ) == false ){
			
			// -1 means no stored item holds this code.
			return -1;
		}

		// The matched item's extension is returned, so 0 means the main unlock and 1..63 an in-app
		// item.
		return ii.extension;
	}
	
	// RAZ des items enregistres localement
	//---------------------------------------------------------------------------------------------
	public void reset()
	{
		// Only deletes anything in test mode; it tries extensions 0..63 with a new item each time
		// and deletes every one it finds.
		if( this.f_test ){
			
			for( int i=0; i<64; i++ ){
	 			Pxsmsunlock_item ii = new Pxsmsunlock_item( this.preferences, clef );
	 			if( ii.findByExtension( i ) ){
	 				ii.del();
	 			}
	 		}
		}
	}
	
	// Efface la donnees inapp pour l'ext
	//---------------------------------------------------------------------------------------------
	private int clear_item( int ext )
	{
 		// Returns -1 when no item exists for this extension, otherwise deletes it and returns 1.
 		Pxsmsunlock_item ii = new Pxsmsunlock_item( this.preferences, this.clef );
 		if( ii.findByExtension( ext ) == false ){
			
			return -1;
		}
		ii.del();

		return 1;
	}
	public int clear_inapp( String sc )
	{
		int ext = get_extension( sc );
		if( ext < 0 ){
			
			return -3;
		}
		String ref = get_ref( sc );
		if( ref.length() == 0 ){
			
			return -3;
		}
		// Uses the same checks as initiate_inapp, so extension 0 can never be cleared through this
		// path.
		if( (ext <= 0) || (ext > 63) || (this.reference.equals( ref ) == false) ){
			
			return -3;
		}
		
		return clear_item( ext );
	}
	
	// Verification si unlock inapp done
	//---------------------------------------------------------------------------------------------
	private int check_done( int ext )
	{
		// Creation de l'item
		Pxsmsunlock_item ii = new Pxsmsunlock_item( this.preferences, this.clef );
		// -2 means there is no item for this extension, -1 means it exists but is not unlocked,
		// and 1 means it is unlocked.
		if( ii.findByExtension( ext ) == false ){
			
			return -2;
		}
		
		if( ii.unlock == false ){
			
			return -1;
		}
		
		return 1;
	}
	public int check_unlock()
	{
		return check_done( 0 );
	}
	public int check_inapp( String sc )
	{
		int ext = get_extension( sc );
		if( ext < 0 ){
			
			return -3;
		}
		String ref = get_ref( sc );
		if( ref.length() == 0 ){
			
			return -3;
		}
		if( (ext <= 0) || (ext > 63) || (this.reference.equals( ref ) == false) ){
			
			return -3;
		}
		
		return check_done( ext );
	}
	
	// get_and_clear_inapp
	//---------------------------------------------------------------------------------------------
	public int get_and_clear_inapp()
	{
		// Keeps the last non-missing result, so if no item exists it returns -2, and if items
		// exist but none are unlocked it returns -1.
		int ret=-2;
		int i;

		// Stops at the first unlocked extension; if the loop ends without one, i is 64 and nothing
		// is cleared.
		for( i=1; i<64; i++ ){
			int r;
			if( (r=check_done( i )) != -2 )
				ret = r;
			if( r == 1 )
				break;
		}
		// The unlocked item is deleted and its extension number is returned instead of 1, so each
		// unlocked extension is handed out only once.
		if( i < 64 ){
			clear_item( i );
			ret = i;
		}

		return ret;
	}
	
	// Verification si unlock sent
	//---------------------------------------------------------------------------------------------
	private int check_sent( int ext )
	{
		// Creation de l'item
		Pxsmsunlock_item ii = new Pxsmsunlock_item( this.preferences, this.clef );
		if( ii.findByExtension( ext ) == false ){
			
			return -2;
		}
		
		// A negative sent field means the SMS_SENT result is not recorded yet.
		if( ii.sent < 0 ){
			
			return -1;
		}
		
		return 1;
	}
	public int check_unlock_sent()
	{
		return check_sent( 0 );
	}
	public int check_inapp_sent( String sc )
	{
		int ext = get_extension( sc );
		if( ext < 0 ){
			
			return -3;
		}
		String ref = get_ref( sc );
		if( ref.length() == 0 ){
			
			return -3;
		}
		if( (ext <= 0) || (ext > 63) || (this.reference.equals( ref ) == false) ){
			
			return -3;
		}
		
		return check_sent( ext );
	}
	
	// Verification si unlock received
	//---------------------------------------------------------------------------------------------
	private int check_received( int ext )
	{
		// Creation de l'item
		Pxsmsunlock_item ii = new Pxsmsunlock_item( this.preferences, this.clef );
		if( ii.findByExtension( ext ) == false ){
			
			return -2;
		}
		
		// A negative received field means the delivery result is not recorded yet.
		if( ii.received < 0 ){
			
			return -1;
		}
		
		return 1;
	}
	public int check_unlock_received()
	{
		return check_received( 0 );
	}
	public int check_inapp_received( String sc )
	{
		int ext = get_extension( sc );
		if( ext < 0 ){
			
			return -3;
		}
		String ref = get_ref( sc );
		if( ref.length() == 0 ){
			
			return -3;
		}
		if( (ext <= 0) || (ext > 63) || (this.reference.equals( ref ) == false) ){
			
			return -3;
		}
		
		return check_received( ext );
	}
	
	// get_sfr_url()
	//---------------------------------------------------------------------------------------------
	public String get_sfr_url( String product, String what )
	{
		String ref;
		
		ref = "http://games.example/e/SJUS_";
		// Only the exact strings "CGV" and "MORE" pick their own path segment; any other product,
		// including null, falls back to "GAME_". The what argument is not used.
		if( "CGV".equals( product ) ){
			ref += "CGV_" + this.reference;
		} else 
		if( "MORE".equals( product ) ){
			ref += "MORE_" + this.reference;
		} else {
			ref += "GAME_" + this.reference;
		}

		return ref;
	}
	
	// loadwebview()
	//---------------------------------------------------------------------------------------------
	public void loadwebview( Context context, String url )
	{
		// Opens the URL with whatever app handles ACTION_VIEW; startActivity is called on the
		// given Context and not on parent.
		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( url ) );
		context.startActivity( browse ); 
	}
	
	// dump()
	//---------------------------------------------------------------------------------------------
	public String dump()
	{
		String sret;

		sret = "";
		// Lists the device, the Android release, the IMEI and each stored item for extensions
		// 0..63, with a line between items.
		if( this.f_verbose == true ){
			sret += "Device: " + android.os.Build.MODEL + "\n";
			sret += "Android: v" + android.os.Build.VERSION.RELEASE + "\n";
			sret += "Imei: " + this.imei + "\n";
			for( int i=0; i<64; i++ ){
	 			Pxsmsunlock_item ii = new Pxsmsunlock_item( this.preferences, this.clef );
	 			if( ii.findByExtension( i ) ){
	 				sret += "------------------------\n";
	 				sret += ii.dump();
	 			}
	 		}
		}
		
		return sret;
	}
	
	// get_tarif()
	//---------------------------------------------------------------------------------------------
	private int get_tarif( int prix )
	{
		int tarif;
		
		tarif = 12;
		// Maps a price in cents to a tariff number; any price not listed, for example 499, gives
		// 12. get_prix maps the tariffs back the other way.
		switch( prix ){
		case 0:
			tarif = 1;
			break;
		case 50:
			tarif = 19;
			break;
		case 99:
			tarif = 8;
			break;
		case 100:
			tarif = 2;
			break;
		case 150:
			tarif = 3;
			break;
		case 299:
			tarif = 9;
			break;
		case 300:
			tarif = 4;
			break;
		case 399:
			tarif = 11;
			break;
		case 450:
			tarif = 5;
			break;
		case 500:
			tarif = 7;
			break;
		case 599:
			tarif = 14;
			break;
		case 600:
			tarif = 6;
			break;
		case 699:
			tarif = 18;
			break;
		case 700:
			tarif = 15;
			break;
		case 799:
			tarif = 16;
			break;
		case 999:
			tarif = 17;
			break;
		}
		return tarif;
	}
	
	// get_prix()
	//---------------------------------------------------------------------------------------------
	private int get_prix( int t )
	{
		int prix;
		
		prix = 499;
		// This is the inverse of get_tarif(int) for the listed tariffs; tariffs 10, 12 and 13, or
		// any other, give 499.
		switch( t ){
		case 1:
			prix = 0;
			break;
		case 2:
			prix = 100;
			break;
		case 3:
			prix = 150;
			break;
		case 4:
			prix = 300;
			break;
		case 5:
			prix = 450;
			break;
		case 6:
			prix = 600;
			break;
		case 7:
			prix = 500;
			break;
		case 8:
			prix = 99;
			break;
		case 9:
			prix = 299;
			break;
		case 11:
			prix = 399;
			break;
		case 14:
			prix = 599;
			break;
		case 15:
			prix = 700;
			break;
		case 16:
			prix = 799;
			break;
		case 17:
			prix = 999;
			break;
		case 18:
			prix = 699;
			break;
		case 19:
			prix = 50;
			break;
		}
		return prix;
	}
	
	// display_prix()
	//---------------------------------------------------------------------------------------------
	private String display_prix( int prix )
	{
		String s;
		
		// Formats cents with a comma and two decimals, for example 450 gives "4,50€".
		s = Integer.toString( prix / 100 ) + "," + String.format( "%02d", prix % 100 ) + "€";

		return s;
	}
	public String display_prix( String sc )
	{
		// Decodes the tariff from the string and then the price; a string that does not decode
		// gives tariff -1, which get_prix turns into 499.
		int p = get_prix( get_tarif( sc ) );
		return display_prix( p );
	}
	
	// get_extension()
	//---------------------------------------------------------------------------------------------
	public int get_extension( String sc )
	{
		// Decode extension id 
		String s = decode_extension_id( sc );
		
		// Renvoi le numero d'extension
		if( s.length() == 0 )
			return -1;
		else
			return Integer.parseInt( s.substring( 6, 8 ) );
	}
	
	// get_tarif()
	//---------------------------------------------------------------------------------------------
	private int get_tarif( String sc )
	{
		Date date;
		int tarif=1;

		// Test mode always gives tariff 1, which has price 0, without decoding the string.
		if( this.f_test ){
			tarif = 1;
			return tarif;
		}
		
		// Decode extension id 
		String s = decode_extension_id( sc );
		
		if( s.length() == 0 )
			tarif = -1;
		else {
			date = new Date( System.currentTimeMillis() );
			// java.sql.Date inherits the deprecated getMonth, which counts from 0. Even values
			// (January, March, ...) read positions 12..14 and odd ones read 9..11; a field that is
			// not numeric makes parseInt throw.
			int month = date.getMonth();
			if( month % 2 == 0 )
				tarif = Integer.parseInt( s.substring( 12, 14 ) ); // tarif2
			else
				tarif = Integer.parseInt( s.substring( 9, 11 ) ); // tarif1
		}
		
		return tarif;
	}
	
	// get_ref()
	//---------------------------------------------------------------------------------------------
	private String get_ref( String sc )
	{
		// Decode extension id 
		String s = decode_extension_id( sc );

		// Renvoi la ref
		if( s.length() == 0 )
			return "";
		else
			return s.substring( 0, 5 );
	}
	
	// decode_extension_id()
	//---------------------------------------------------------------------------------------------
	private String decode_extension_id( String sc )
	{
		// Returns "" whenever the string is shorter than 3 characters, fails the check characters
		// or decodes to fewer than 15 characters. Callers treat "" as invalid, and that is what
		// turns into the -3 results.
		String retour = "";	
			
		// Verifie que ca vaut au moins 3 car.
		if( sc.length() >= 3 ){							// au moins une car + 2 car de CRC32
			// Extrait le code base64 et les 2 car. de controle CRC32
			String debut = sc.substring( 0, sc.length()-2 );
			// The last two characters must equal, ignoring case, the first two hex digits of the
			// CRC32 of the rest of the string.
			String fin = sc.substring( sc.length()-2, sc.length() );
			
			// Calcul du CRC32 + codage de la fin			
			CRC32 crc32 = new CRC32();
	  		// CRC32 runs over the platform-default bytes of the body, with debut.length() as the
	  		// count; for an ASCII base64 body the byte count and the char count are the same.
	  		crc32.update( debut.getBytes(), 0, debut.length() );
	  		long crc = crc32.getValue();							
			if( fin.equalsIgnoreCase( String.format( "%08X", crc ).substring( 0, 2 ) ) == false )
				return "";
			
			//Decodage base64
			String s_base64 = new String( Pxsmsunlock_base64.decode( debut, 0 ) );						
			// Verifie la longueur minimale
			if( s_base64.length() < 15 )
				return "";
			// The decoded text is then read at fixed positions: reference 0..5, extension 6..8,
			// and the two tariffs at 9..11 and 12..14.
			retour = s_base64;
		}
	
		return retour;
	}
	
		
	// Recuperation IMEI du mobile
	//---------------------------------------------------------------------------------------------
	private void get_imei( )
	{
		// Reads the device ID through TelephonyManager; get_message expects it to be non-null and
		// made of digits.
		TelephonyManager tm_imei = (TelephonyManager) parent.getSystemService( Context.TELEPHONY_SERVICE );
		this.imei = tm_imei.getDeviceId();
	}
}
