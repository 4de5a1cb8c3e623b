// Stand-in for the SMS purchase gateway (short code 5391, a billing service). It reads the purchase SMS
// that the app sent, reports it sent and delivered, and, only when a test's own call set it to pay,
// replies as the operator would: the activation code of that purchase, by SMS and in the device's inbox.
// The code is the operator's: the first three bytes of MD5(token + merchant key), each mod 100, the
// token being read from the purchase message as the SMS purchase protocol lays it out.
package com.prinenor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowSmsManager;

public class SmsGateway {
	public static final String SHORT_CODE = "5391";
	private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
	/** Where the protocol puts each scrambled digit -n of the message: its first 63 characters. */
	private static final int[] LAYOUT = { 255, -1, -2, 255, -3, 255, 255, -4, 255, -5, 255, 255, -6, 255, -7, 255, -8, -9,
			255, -10, 255, 255, -11, -12, 255, 255, -13, -14, 255, -15, 255, -16, -17, 255, -18, 255, -19, 255, 255, -20, -21,
			255, -22, 255, -23, 255, -24, 255, -25, 255, -26, 255, -27, 255, -28, 255, -29, 255, -30, 255, -31, 255, -32 };

	private final Map<String, String> merchantKeys = new HashMap<String, String>();
	private boolean paying;

	/** The operator's record of a merchant: its reference and key. */
	public SmsGateway(String reference, String key) {
		merchantKeys.put(reference, key);
	}

	/** For tests only: the user's purchases are paid. */
	public void setPaying(boolean pay) {
		paying = pay;
	}

	/** Takes the SMS that the app sent to the short code, if any: reports it, and answers a paid purchase. Returns the code sent, or null. */
	public String deliver(Context context) throws Exception {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		if (sent == null || !SHORT_CODE.equals(sent.getDestinationAddress())) {
			return null;
		}
		sms.clearLastSentTextMessageParams();
		report(context, sent.getSentIntent());
		report(context, sent.getDeliveryIntent());
		String[] words = sent.getText().split(" ");
		if (!paying || words.length != 3 || !(words[0].equals("SFUN") || words[0].equals("SFUT"))) {
			return null;
		}
		String digits = digits(words[2]);
		String reference = digits.substring(0, 5);
		String key = merchantKeys.get(reference);
		if (key == null) {
			return null;
		}
		int tokenLength = Integer.parseInt(digits.substring(20, 22));
		String token = digits.substring(22, 22 + tokenLength);
		byte[] md5 = MessageDigest.getInstance("MD5").digest((token + key).getBytes());
		String code = String.format("%02d%02d%02d", (md5[0] & 0xff) % 100, (md5[1] & 0xff) % 100, (md5[2] & 0xff) % 100);
		String body = "Achat confirme (ref:" + reference + "), saisir le code " + code;

		ContentValues inbox = new ContentValues();
		inbox.put("address", SHORT_CODE);
		inbox.put("body", body);
		context.getContentResolver().insert(Uri.parse("content://sms/inbox"), inbox);
		Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
		received.putExtra("pdus", new Object[] { pdu(SHORT_CODE, body) });
		received.putExtra("format", "3gpp");
		context.sendBroadcast(received);
		return code;
	}

	private static void report(Context context, PendingIntent intent) throws PendingIntent.CanceledException {
		if (intent != null) {
			intent.send(context, Activity.RESULT_OK, null);
		}
	}

	/** The 32 first digits that the message carries, unscrambled. */
	private static String digits(String message) {
		char[] digits = new char[32];
		for (int p = 0; p < LAYOUT.length; p++) {
			if (LAYOUT[p] < 0) {
				digits[-LAYOUT[p] - 1] = (char) ('0' + ALPHABET.indexOf(message.charAt(p)) % 10);
			}
		}
		return new String(digits);
	}

	/** A GSM SMS-DELIVER PDU from the short code, its text in UCS-2. */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no SMSC
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(from.length());
		pdu.write(0x81);
		String padded = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x08); // UCS-2
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x21, 0x22, 0x00, 0x00, 0x00 }); // time stamp
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(ud.length);
		pdu.writeBytes(ud);
		return pdu.toByteArray();
	}
}
